/*
 * Binds the search result rows (icon, name, checkbox) and keeps its own list of checked apps. A
 * checkbox click adds or removes the app within a limit of five, then hands the whole list to the
 * host through SelectApp. The host is the Activity given to the constructor and must implement
 * SelectApp. The host can preset the checked list with addSelectedItems or drop an app with
 * deleteItem.
 */
package com.lanbenor.findapp.view.issue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示应用或游戏选择列表的Adapter
 * 
 * @packagename com.lanbenor.findapp.view.issue
 * 
 */
public class DocSelectAppsAdapter extends BaseAdapter {
	/**
	 * Globel data context
	 */
	private AQuery aq;

	/**
	 * Result rows, in the order pages were appended.
	 */
	private ArrayList<AndroidApps> dataList;

	/**
	 * Checked apps; rows are matched against this list with contains and remove, which compare
	 * through AndroidApps equals.
	 */
	private ArrayList<AndroidApps> selectAppList;

	/**
	 * The item of The ImageView
	 */
	private ImageOptions iconOptions;

	/**
	 * Server-reported number of all matches; compared with getCount to tell whether more pages
	 * remain.
	 */
	private int total;

	public DocSelectAppsAdapter(Activity acty) {
		aq = new AQuery(acty);
		iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.appinfo_icon, false);
		// Same rounded, persistently cached icon settings as the bar of picks.
		iconOptions.round = 8;
		iconOptions.policy = AQuery.CACHE_PERSISTENT;
		dataList = new ArrayList<AndroidApps>();
		selectAppList = new ArrayList<AndroidApps>();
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

	public void addItems(List<AndroidApps> list) {
		dataList.addAll(list);
	}

	public void addSelectedItems(ArrayList<AndroidApps> list) {
		selectAppList.clear();
		selectAppList.addAll(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row views are reused, so the listener and the checked state are set again for every
		// position.
		convertView = aq.inflate(convertView, R.layout.document_selectapp_item, parent);
		final AndroidApps appCheck = dataList.get(position);
		aq.recycle(convertView);

		String url = YidumiServerApi.getImageUrl(appCheck.icon);
		aq.id(R.id.appIcon).image(R.drawable.appinfo_icon);
		BitmapUtil.loadImageEx(aq.id(R.id.appIcon), url, iconOptions);
		aq.id(R.id.caption).text(appCheck.name);

		aq.id(R.id.selectButton).getCheckBox().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) v).isChecked();
				if (isChecked) {
					// The limit uses the host's count of picks, not this list. With four picked, a
					// fifth is added; with five, the box is unchecked again.
					if (((SelectApp) aq.getContext()).selectedCount() < 5) {
						// 添加元素
						selectAppList.add(appCheck);
					} else {
						CommonUtil.toast(Toast.LENGTH_SHORT, "已经选择了五个应用，不可再选");
						((CheckBox) v).setChecked(false);
					}
				} else {
					// 取消选择时移除元素
					if (((SelectApp) aq.getContext()).selectedCount() < 6 && ((SelectApp) aq.getContext()).selectedCount() > 0) {
						// The app is removed only while the host's count is between 1 and 5.
						selectAppList.remove(appCheck);
					}
				}
				((SelectApp) aq.getContext()).selectApp(selectAppList);
			}
		});

		// setChecked does not fire the OnClickListener, so binding the row never changes the
		// selection.
		if (selectAppList.contains(appCheck)) {
			aq.id(R.id.selectButton).getCheckBox().setChecked(true);
		} else {
			aq.id(R.id.selectButton).getCheckBox().setChecked(false);
		}
		return convertView;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Called by the host when an app is removed from the bar of picks.
	 */
	public void deleteItem(AndroidApps appCheck) {
		selectAppList.remove(appCheck);
	}

	/**
	 * 点击选择按钮选择app后，execute this interface to do something
	 * 
	 */
	public interface SelectApp {
		/**
		 * 当前已选择的个数
		 * 
		 * @return 选择元素的个数
		 */
		int selectedCount();

		/**
		 * 执行选择app事件
		 * 
		 * @param appList
		 *            已选择的App的集合
		 */
		void selectApp(ArrayList<AndroidApps> appList);
	}
}
