/*
 * Shows the same image-folder list inside a `SlidingLayer` that is added to a parent view on
 * `open` and removed on `close`; tapping a row closes the layer and posts a
 * `PickpicsSelectFolderEvent` with the row position. The constructor configures the layer, loads
 * the list layout into it, fills the adapter and wires the row click. The caller's
 * `OnInteractListener` is handed to the layer for its interaction callbacks.
 */
package com.lanbenor.findapp.pickpics;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.event.PickpicsSelectFolderEvent;
import com.lanbenor.framework.widget.SlidingLayer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PicsFilterSlidingLayer {

	private SlidingLayer topLayer;

	private Context mContext;

	private AQuery aq;
	private ViewGroup parentView;
	private ViewGroup dockView;

	List<FileTraversal> locallist;

	ListView listView;

	private SlidingLayer.OnInteractListener mListener;

	public PicsFilterSlidingLayer(Activity activity, ViewGroup parent,
			SlidingLayer.OnInteractListener listener,
			List<FileTraversal> locallist) {
		mContext = activity;
		mListener = listener;
		this.locallist = locallist;

		// With a null parent, the layer is added to the window's decor view.
		dockView = (ViewGroup) activity.getWindow().getDecorView();
		if (parent != null) {
			parentView = parent;
		} else {
			parentView = dockView;
		}

		topLayer = new SlidingLayer(mContext);
		topLayer.setContent(R.layout.imgfilelist);
		topLayer.setMaskMode(3, 1.0f, 0.8f);
		topLayer.setStickMode(5);
		// Tapping the layer does not close it, so closing goes through `close`, either directly or
		// via a row click.
		topLayer.setCloseOnTapEnabled(false);
		topLayer.setOnInteractListener(listener);
		aq = new AQuery(activity);

		ImgFileListAdapter listAdapter = new ImgFileListAdapter(activity,
				getListData());

		// The list is looked up inside the layer because `setContent` placed the layout there.
		listView = (ListView) topLayer.findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PicsFilterSlidingLayer.this.close();
				EventBus.getDefault().post(
						new PickpicsSelectFolderEvent(position));
			}
		});

	}

	/**
	 * Row building matches the popup variant: keys `filecount`, `imgpath` and `filename` in
	 * `locallist` order, so a click position maps back to a folder index.
	 */
	private List<HashMap<String, String>> getListData() {
		List<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
		if (locallist != null) {
			for (int i = 0; i < locallist.size(); i++) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("filecount",
						new StringBuilder(String.valueOf(
								locallist.get(i).filecontent.size())).append(
								"张").toString());
				map.put("imgpath", (this.locallist.get(i).filecontent.get(0) == null ? null
						: this.locallist.get(i).filecontent.get(0)));
				map.put("filename", this.locallist.get(i).filename);
				listdata.add(map);

			}
		}

		return listdata;
	}

	public void close() {
		// The guard ensures the layer is removed only while it is open; the removal follows right
		// after the animated close is started.
		if (topLayer.isOpened()) {
			topLayer.closeLayer(true);
			parentView.removeView(topLayer);
		}
	}

	/**
	 * 锚点
	 */
	public void open(int left, int top, int width, int height) {
		// The open check keeps the layer from being added to the parent twice, since `addView`
		// rejects a view that already has a parent.
		if (!topLayer.isOpened()) {
			parentView.addView(topLayer, width, height);
			// Lays the layer out directly at the given rectangle, e.g. `left` 0, `top` 100,
			// `width` 300, `height` 400 gives the bounds (0,100)-(300,500).
			topLayer.layout(left, top, left + width, top + height);
			topLayer.openLayer(true);
		}
	}

	/**
	 * `topLayer` is set in the constructor, so in practice this reports the layer's open state.
	 */
	public boolean isOpend() {
		return topLayer != null ? topLayer.isOpened() : false;
	}

}
