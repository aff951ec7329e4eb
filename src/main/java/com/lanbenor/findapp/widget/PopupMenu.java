package com.lanbenor.findapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small popup with a header title above the pictures added to it, such as the face-to-face QR
 * code. A touch outside it, or back, closes it.
 */
public class PopupMenu {

	private Context mContext;
	private LinearLayout mContentView;
	private TextView mTitleView;
	private PopupWindow mPopupWindow;

	public PopupMenu(Context context) {
		mContext = context;
		int padding = dp(12);
		mContentView = new LinearLayout(context);
		mContentView.setOrientation(LinearLayout.VERTICAL);
		mContentView.setGravity(Gravity.CENTER_HORIZONTAL);
		mContentView.setPadding(padding, padding, padding, padding);

		mTitleView = new TextView(context);
		mTitleView.setTextColor(0xff333333);
		mTitleView.setTextSize(16);
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setVisibility(View.GONE);
		mContentView.addView(mTitleView);

		mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets outside touches dismiss the popup.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void setHeaderTitle(String title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds a picture below the title and the pictures added before, at its own pixel size.
	 */
	public void add(Bitmap bitmap) {
		ImageView imageView = new ImageView(mContext);
		imageView.setImageBitmap(bitmap);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(8);
		mContentView.addView(imageView, params);
	}

	/**
	 * Shows the popup next to anchor, below it when there is room, above it otherwise.
	 */
	public void show(View anchor) {
		mPopupWindow.showAsDropDown(anchor);
	}

	/**
	 * Shows the popup in the middle of anchor's window.
	 */
	public void showInWindow(View anchor) {
		mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	private int dp(int value) {
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
