/*
 * Shows the picked apps as rounded icons and removes one when its icon is tapped. The tap drops
 * the app from this adapter's list first and then tells the host through DeleteInterface. The host
 * is the Activity passed in, must implement that interface, and redraws the lists.
 */
package com.lanbenor.findapp.view.issue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;

/**
 * 用于显示已经选择的应用或游戏列表的Adapter
 * 
 * @packagename com.lanbenor.findapp.view.issue
 * 
 */
public class DocSelectedAppsAdapter extends BaseAdapter {
	/**
	 * Globel data context
	 */
	private AQuery aq;

	/**
	 * Picked apps; the host refills it with clearItems followed by addItems.
	 */
	private ArrayList<AndroidApps> dataList;

	/**
	 * The item of The ImageView
	 */
	private ImageOptions iconOptions;

	public DocSelectedAppsAdapter(Activity acty) {
		aq = new AQuery(acty);
		iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.appinfo_icon, false);
		iconOptions.round = 8;
		iconOptions.policy = AQuery.CACHE_PERSISTENT;
		dataList = new ArrayList<AndroidApps>();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clearItems() {
		dataList.clear();
	}

	public void addItems(ArrayList<AndroidApps> list) {
		dataList.addAll(list);
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	public ArrayList<AndroidApps> getItems() {
		return dataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// recycle points aq at this row, so the following id lookups find this row's views.
		convertView = aq.inflate(convertView, R.layout.document_selectedapp_item, parent);
		aq.recycle(convertView);
		final AndroidApps appDetail = dataList.get(position);

		String url = YidumiServerApi.getImageUrl(appDetail.icon);
		aq.id(R.id.appIcon).image(R.drawable.appinfo_icon);
		BitmapUtil.loadImageEx(aq.id(R.id.appIcon), url, iconOptions);
		
		aq.id(R.id.appIcon).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removal comes before the host call, so the host already sees the smaller count
				// inside delete.
				dataList.remove(appDetail);
				((DeleteInterface)(aq.getContext())).delete(appDetail);
			}
		});
		return convertView;
	}

	/**
	 * delete the selected item
	 * 
	 */
	public interface DeleteInterface {
		void delete(AndroidApps app);
	}
}
