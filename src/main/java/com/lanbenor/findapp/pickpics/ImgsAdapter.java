/*
 * List adapter that shows image paths as thumbnail rows, each with a checkbox. A row's checkbox is
 * checked when its path appears in selectedLst. Taps are not handled here. They are passed to the
 * OnItemClickClass callback along with the position and that row's checkbox, so the caller decides
 * what selection means.
 */
package com.lanbenor.findapp.pickpics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class ImgsAdapter extends BaseAdapter {
	private AQuery aq;
	private ImageOptions previewOptions;
	Context context;
	List<String> data;
	List<String> selectedLst;
	OnItemClickClass onItemClickClass;
	Util util;
	List<View> holderlist;

	public ImgsAdapter(Context context, List<String> data,OnItemClickClass onItemClickClass, List<String> selectedLst) {
		this.context = context;
		this.data = data;
		this.selectedLst = selectedLst;
		this.onItemClickClass = onItemClickClass;
		util = new Util(context);
		holderlist = new ArrayList<View>();
		aq = new AQuery(context);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.imgbg, true);
	}
	
	/**
	 * Only swaps the list reference; the view is not refreshed here, so the caller has to trigger
	 * notifyDataSetChanged to show the new list.
	 */
	public void setList(List<String> data){
		this.data = data;
	}

	@Override
	public int getCount() {
		// data must be non-null here, since a null list throws on size().
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// AQuery reuses convertView when it fits the imgsitem layout and inflates a new row
		// otherwise. A null path leaves the inflated row unbound.
		rowView = aq.inflate(rowView, R.layout.imgsitem, parent);
		String path = (String)getItem(position);
		if (path != null) {
		      // Makes the row the root for the id() lookups that follow. Without it, those lookups
		      // would not search inside this row.
		      aq.recycle(rowView);
			  BitmapUtil.loadImageEx(aq.id(R.id.imageView1), path, previewOptions);
		      // The checkbox is recomputed on every bind, so a reused row does not carry over the
		      // checked state of the path it showed before.
		      aq.id(R.id.checkBox1).checked(selectedLst != null && selectedLst.contains(path));
			  // A new listener replaces the old one on each bind, so the captured position and
			  // checkbox always match the current path.
			  rowView.setOnClickListener(new OnPhotoClick(position, aq.id(R.id.checkBox1).getCheckBox()));
		}
		return rowView;

	}

	class OnPhotoClick implements View.OnClickListener {
		int position;
		CheckBox checkBox;
		public OnPhotoClick(int position,CheckBox checkBox) {
			this.position = position;
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View v) {
			// The tap is dropped when either the list or the callback is null.
			if(data!=null&&onItemClickClass!=null){
				onItemClickClass.OnItemClick(v,position,checkBox);
			}
		}
	}
	
	public interface OnItemClickClass{
		public void OnItemClick(View v,int position,CheckBox checkBox);
	}

}
