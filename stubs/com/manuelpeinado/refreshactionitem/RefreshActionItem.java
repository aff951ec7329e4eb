package com.manuelpeinado.refreshactionitem;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.lanbenor.findapp.R;

/**
 * Stand-in for the RefreshActionItem library (com.manuelpeinado.refreshactionitem), with the
 * members the app calls: an action view (menu android:actionViewClass) whose button, id
 * refresh_button as in the library's layout, shows its menu item's icon and hands clicks to the
 * listener.
 */
public class RefreshActionItem extends FrameLayout implements View.OnClickListener {

	public interface RefreshActionListener {
		void onRefreshButtonClick(RefreshActionItem sender);
	}

	private final ImageView mButton;
	private RefreshActionListener mListener;

	/**
	 * The constructor the menu inflater calls for an action view class.
	 */
	public RefreshActionItem(Context context) {
		super(context);
		mButton = new ImageView(context);
		mButton.setId(R.id.refresh_button);
		mButton.setScaleType(ImageView.ScaleType.CENTER);
		mButton.setOnClickListener(this);
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenuItem(MenuItem item) {
		mButton.setImageDrawable(item.getIcon());
		mButton.setContentDescription(item.getTitle());
	}

	public void setRefreshActionListener(RefreshActionListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onRefreshButtonClick(this);
		}
	}
}
