package com.lanbenor.findapp.view.subject;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleComment;
import com.lanbenor.findapp.bean.prot30.SubjectReplyInfo;
import com.lanbenor.findapp.view.comment.ArticleCommentActivity;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题回复列表. Holds the loaded replies plus the server's total, and draws each reply as a
 * comment row (quoted replies as floors, picture, like count); the like button calls
 * SubjectDetailActivity.agree.
 */
public class SubjectReplyListAdapter extends BaseAdapter {

	private static final Gson gson = new Gson();
	private SubjectDetailActivity mActivity;
	private ArrayList<SubjectReplyInfo> dataList;
	private AQuery aq;
	private int listSize;
	/**
	 * A blank row shown while no reply is loaded, so the list (and the subject header in it) is
	 * not taken as empty.
	 */
	private boolean hasEmptyItem;
	private ImageOptions avatarIconOptions;
	private ImageOptions previewIconOptions;

	public SubjectReplyListAdapter(SubjectDetailActivity activity) {
		super();
		this.mActivity = activity;
		this.aq = new AQuery(activity);
		this.listSize = 0;
		this.dataList = new ArrayList<SubjectReplyInfo>();
		avatarIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.commentapp_icon_user, false);
		previewIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, false);
	}

	public void setSize(int listSize) {
		this.listSize = listSize;
	}

	public int getSize() {
		return listSize;
	}

	public void clearItems() {
		dataList.clear();
		listSize = 0;
	}

	public void addItems(List<SubjectReplyInfo> list) {
		dataList.addAll(list);
	}

	public void addEmptyItem() {
		hasEmptyItem = true;
	}

	public void removeEmptyItem() {
		hasEmptyItem = false;
	}

	@Override
	public int getCount() {
		return (dataList.isEmpty() && hasEmptyItem) ? 1 : dataList.size();
	}

	@Override
	public SubjectReplyInfo getItem(int position) {
		// Null outside the range and for the blank row.
		if (position >= 0 && position < dataList.size()) {
			return dataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SubjectReplyInfo data = getItem(position);
		if (data == null) {
			return new View(mActivity);
		}
		View view = aq.inflate(convertView, R.layout.comment_item, parent);
		aq.recycle(view);
		// A reply has the fields of a comment under the same names, so the comment row code draws
		// it; only the like button is pointed at the topic's own attitude route.
		ArticleCommentActivity.drawItem(mActivity, aq,
				gson.fromJson(gson.toJson(data), ArticleComment.class), position, view, parent,
				avatarIconOptions, previewIconOptions);
		aq.id(R.id.comment_item_agreecnt_layout).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.agree(data.id);
			}
		});
		return view;
	}

}
