/*
 * Adapter variant that wraps SmartDevices records as AssociateBean rows (screenshot as image, no
 * tag) and appends them to the shared list in SubjectAssociateAdapter.
 */
package com.lanbenor.findapp.view.subject;

import android.content.Context;

import com.lanbenor.findapp.bean.subject.SmartDevices;

import java.util.ArrayList;
import java.util.List;

public class SubjectDevicesAdapter extends SubjectAssociateAdapter {

	/**
	 * 加载共用
	 * 
	 * @param listItems
	 *            需要加入的数据
	 */
	public void addDevicesItems(List<SmartDevices> listItems) {
		// Null or empty input leaves the list unchanged.
		if (listItems != null && listItems.size() > 0) {
			List<AssociateBean> list = new ArrayList<AssociateBean>();
			for (SmartDevices device : listItems) {
				list.add(new AssociateBean(device));
			}
			addItems(list);
		}
	}

	public SubjectDevicesAdapter(Context context) {
		super(context);
	}

}
