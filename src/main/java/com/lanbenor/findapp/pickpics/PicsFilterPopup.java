/*
 * Shows a list of image folders from `locallist` in a `PopupWindow` and, when a row is tapped,
 * closes the popup and posts a `PickpicsSelectFolderEvent` carrying that row's position. `init`
 * inflates the list layout, picks the anchor and parent views and fills the adapter from
 * `getListData`. `open` builds a new window each time, so `close` and `isOpend` do nothing useful
 * until `open` has run. When a separate parent view was given, it is made visible while the popup
 * shows and hidden again on dismissal, fading in and out through alpha animations.
 */
package com.lanbenor.findapp.pickpics;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.event.PickpicsSelectFolderEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PicsFilterPopup {

	private ViewGroup popView;

	private PopupWindow myPopupWindow;

	private Context mContext;

	private AQuery aq;
	private ViewGroup parentView;
	private ViewGroup dockView;

	List<FileTraversal> locallist;

	ListView listView;

	private ViewGroup anchorView;

	public PicsFilterPopup(Activity activity, ViewGroup parent,
			List<FileTraversal> locallist) {
		// A null anchor makes `init` fall back to the parent view, or to the window's decor view
		// when the parent is also null.
		init(activity, null, parent, locallist);
	}

	public PicsFilterPopup(Activity activity, ViewGroup anchor,
			ViewGroup parentView, List<FileTraversal> locallist) {
		init(activity, anchor, parentView, locallist);
	}

	public void init(Activity activity, ViewGroup anchor, ViewGroup parent,
			List<FileTraversal> locallist) {
		mContext = activity;
		this.locallist = locallist;
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = (ViewGroup) mLayoutInflater.inflate(R.layout.imgfilelist,
				null);

		// The decor view is the fallback for both anchor and parent; with this constructor and a
		// null parent, both end up as the decor view.
		dockView = (ViewGroup) activity.getWindow().getDecorView();
		if (anchor != null) {
			anchorView = anchor;
		} else {
			anchorView = parent != null ? parent : dockView;
		}
		// With a null parent, `parentView` equals `dockView`, so every visibility toggle below is
		// skipped and the decor view is never hidden.
		if (parent != null) {
			parentView = parent;
		} else {
			parentView = dockView;
		}

		aq = new AQuery(activity);

		ImgFileListAdapter listAdapter = new ImgFileListAdapter(activity,
				getListData());

		listView = (ListView) popView.findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The posted position indexes `locallist` directly, because `getListData` builds
				// rows in the same order.
				PicsFilterPopup.this.close();
				EventBus.getDefault().post(
						new PickpicsSelectFolderEvent(position));
			}
		});

	}

	/**
	 * Builds one map per folder with keys `filecount`, `imgpath` and `filename`, in `locallist`
	 * order; a null list yields an empty list and so an empty popup.
	 */
	private List<HashMap<String, String>> getListData() {
		List<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
		if (locallist != null) {
			for (int i = 0; i < locallist.size(); i++) {

				HashMap<String, String> map = new HashMap<String, String>();
				// For a folder holding 12 entries this stores "12" followed by a fixed suffix.
				map.put("filecount",
						new StringBuilder(String.valueOf(
								locallist.get(i).filecontent.size())).append(
								"张").toString());
				// The folder's first entry serves as the row's thumbnail path.
				map.put("imgpath", (this.locallist.get(i).filecontent.get(0) == null ? null
						: this.locallist.get(i).filecontent.get(0)));
				map.put("filename", this.locallist.get(i).filename);
				listdata.add(map);

			}
		}

		return listdata;
	}

	/**
	 * `dismiss` also fires the listener set in `open`, which runs the fade and hide steps as well.
	 */
	public void close() {
		if (myPopupWindow != null && myPopupWindow.isShowing()) {
			if (parentView != dockView)
				parentView.setVisibility(View.GONE);
			dismissAnimation();
			myPopupWindow.dismiss();
		}
	}

	/**
	 * 锚点
	 */
	public void open(int left, int top, int width, int height) {
		// The window is recreated on every open; the `true` argument makes it focusable so it
		// takes touch input.
		myPopupWindow = new PopupWindow(popView, width,
				height, true);
		myPopupWindow.setBackgroundDrawable(new ColorDrawable(0xFFEFEFEF));
		// Any exception while showing is printed and swallowed, leaving the popup possibly
		// unshown.
		try {
			myPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			myPopupWindow.setOutsideTouchable(true);

			myPopupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							dismissAnimation();
							if (parentView != dockView)
								parentView.setVisibility(View.GONE);
						}
					});
			if (parentView != dockView)
				parentView.setVisibility(View.VISIBLE);
			// On API 19 and above, the popup drops below `anchorView` and the `left` and `top`
			// arguments are ignored; older versions place it at `left`/`top` with top-left
			// gravity, using `parentView` for the window.
			if (Build.VERSION.SDK_INT >= 19) {
				myPopupWindow.showAsDropDown(anchorView);
			} else {
				myPopupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.LEFT, left,
						top);
			}

			popupAnimation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false before the first `open`.
	 */
	public boolean isOpend() {
		return myPopupWindow != null ? myPopupWindow.isShowing() : false;
	}

	private void popupAnimation() {
		// Fades `parentView` from 0 to 0.8 alpha over 500 ms; `dismissAnimation` runs the reverse.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.8f);
		alphaAnimation.setDuration(500);
		parentView.startAnimation(alphaAnimation);
	}

	private void dismissAnimation() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0f);
		alphaAnimation.setDuration(500);
		parentView.startAnimation(alphaAnimation);
	}
}
