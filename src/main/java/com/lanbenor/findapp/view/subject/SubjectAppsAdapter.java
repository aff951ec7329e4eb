/*
 * Adapter variant that takes LessAndroidApp records, wraps each in an AssociateBean (id, name,
 * icon, apk URL as tag) and appends them to the list kept by SubjectAssociateAdapter.
 */
package com.lanbenor.findapp.view.subject;

import android.content.Context;

import com.lanbenor.findapp.bean.subject.LessAndroidApp;

import java.util.ArrayList;
import java.util.List;

public class SubjectAppsAdapter extends SubjectAssociateAdapter {

	public SubjectAppsAdapter(Context context) {
		super(context);
	}

	/**
	 * 加载共用
	 * 
	 * @param listItems
	 */
	public void addAppsItems(List<LessAndroidApp> listItems) {
		// Null or empty input adds nothing.
		if (listItems != null && listItems.size() > 0) {
			List<AssociateBean> list = new ArrayList<AssociateBean>();
			for (LessAndroidApp androidApp : listItems) {
				list.add(new AssociateBean(androidApp));
			}
			addItems(list);
		}
	}

}
