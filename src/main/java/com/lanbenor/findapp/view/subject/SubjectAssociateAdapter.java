/*
 * Backs a list of apps and smart devices. Both source types are flattened into AssociateBean rows
 * holding id, name, image and tag. Subclasses append rows through addItems, and getView binds each
 * row's title and icon with AQuery, loading remote icons through BitmapUtil with one shared
 * default-icon option set.
 */
package com.lanbenor.findapp.view.subject;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.subject.LessAndroidApp;
import com.lanbenor.findapp.bean.subject.SmartDevices;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关APP和智能硬件的列表adapter
 * 
 */
public class SubjectAssociateAdapter extends BaseAdapter {

	/**
	 * 列表项javabean，同时代表APP和智能硬件
	 * 
	 */
	class AssociateBean {
		/**
		 * app或硬件的id
		 */
		public String id;
		/**
		 * 显示的名称
		 */
		public String name;
		/**
		 * 显示的图标
		 */
		public String img;
		/**
		 * 额外标识（记录其对应的url）
		 */
		public String tag;

		public AssociateBean(LessAndroidApp androidApps) {
			this.id = androidApps.id;
			this.name = androidApps.name;
			this.img = androidApps.icon;
			// An app keeps its apk URL as the tag.
			this.tag = androidApps.apkUrl;
		}

		public AssociateBean(SmartDevices smartDevices) {
			this.id = smartDevices.id;
			this.name = smartDevices.name;
			// Devices use their screenshot as the displayed image and carry no tag.
			this.img = smartDevices.screenshot;
			this.tag = null;
		}
	}

	private AQuery aq;
	private List<AssociateBean> listAssociateBean;
	private ImageOptions iconOptions;

	public SubjectAssociateAdapter(Context context) {
		aq = new AQuery(context);
		listAssociateBean = new ArrayList<AssociateBean>();
		iconOptions = BitmapUtil.getLoadImageOptionsEx(
				R.drawable.commentapp_icon_user, false);
	}

	/**
	 * 提供给子类使用，用来拓展的
	 * 
	 * @param listItems
	 */
	protected void addItems(List<AssociateBean> listItems) {
		this.listAssociateBean.addAll(listItems);
	}

	@Override
	public int getCount() {
		// Returns the row count, 0 when the list is empty.
		return (listAssociateBean != null && listAssociateBean.size() > 0) ? listAssociateBean
				.size() : 0;
	}

	@Override
	public AssociateBean getItem(int position) {
		// Out-of-range positions yield null instead of throwing: with 3 rows, position 3 gives
		// null, and getView then returns the row unbound.
		return (position >= 0 && position < getCount()) ? listAssociateBean
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		view = aq.inflate(convertView, R.layout.subject_app_item, parent);
		AssociateBean data = getItem(position);

		if (data != null) {
			// Points the shared AQuery at this row so the following id() lookups find views inside
			// it rather than in another row.
			aq.recycle(view);
			// 显示标题
			if (!TextUtils.isEmpty(data.name)) {
				aq.id(R.id.subject_app_title).text(data.name);
			} else {
				// Clearing the text keeps a reused row from showing a previous item's name; the
				// icon branch below falls back to the default drawable for the same reason.
				aq.id(R.id.subject_app_title).text("");
			}
			// 显示图标
			if (!TextUtils.isEmpty(data.img)) {
				String url = YidumiServerApi.getImageUrl(data.img);
				BitmapUtil.loadImageEx(aq.id(R.id.subject_app_icon), url,
						iconOptions);
			} else {
				aq.id(R.id.subject_app_icon).image(R.drawable.commentapp_icon_user);
			}
		}

		return view;
	}
}
