/*
 * Backs the subject list with an in-memory list that grows one page at a time, plus a separate
 * total that the server reports. SubjectFragment uses getCount as the next offset and compares it
 * with getSize to stop paging. getView binds one shared AQuery to each row in turn and sets every
 * view in both branches, so a reused row never shows an earlier subject's values.
 */
package com.lanbenor.findapp.view.subject;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;

public class SubjectListAdapter extends BaseAdapter {

	/**
	 * Grows only through addItems and is emptied only through clearItems.
	 */
	private ArrayList<SubjectInfo> dataList;
	private AQuery aq;
	/**
	 * The server-reported total, not the number of loaded items; it is 0 after clearItems until
	 * the next page arrives.
	 */
	private int listSize;
	private ImageOptions avatarIconOptions;
	private ImageOptions mediaIconOptions;
	
	public SubjectListAdapter(Activity context) {
		super();
		this.aq = new AQuery(context);
		this.listSize = 0;
		this.dataList = new ArrayList<SubjectInfo>();
		// Image options are built once with the placeholder icons and reused for every row.
		avatarIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.commentapp_icon_user, false);
		mediaIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.subject_media_flag_img, false);
	}
	
    /**
     * Returns the live backing list, so changes made by the caller affect the adapter directly.
     */
    public ArrayList<SubjectInfo> getList(){
    	return dataList;
    }
    
    public void setSize(int listSize){
    	this.listSize = listSize;
    }
    
    public int getSize(){
    	return listSize;
    }
    
    public void clearItems(){
    	dataList.clear();
    	listSize = 0;
    }

	public void addItems(ArrayList<SubjectInfo> list) {
		dataList.addAll(list);
	}

	@Override
	public int getCount() {
		return (dataList != null) ? dataList.size():0;
	}

	@Override
	public SubjectInfo getItem(int position) {
		// Returns null for any out-of-range position; the fragment relies on this when a click
		// lands on the header row.
		if(position >= 0 && position < getCount()){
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
		// aq.inflate reuses convertView when it can. aq.recycle then points the shared AQuery at
		// this row, so the aq.id calls below address this row's views.
		View view = aq.inflate(convertView, R.layout.subject_listview_item, parent);		
		SubjectInfo data = getItem(position);
		if (data != null) {
			aq.recycle(view);
			
		    if(!TextUtils.isEmpty(data.title))
		    	aq.id(R.id.subject_item_content).text(data.title);
		    else
		    	aq.id(R.id.subject_item_content).text("");
		    
		    if(data.user!=null&&!TextUtils.isEmpty(data.user.nickName))
		    	aq.id(R.id.subject_item_username).text(data.user.nickName);
		    else
		    	aq.id(R.id.subject_item_username).text("");
		    
		    if(data.reply != null)
		    	aq.id(R.id.subject_item_replay_count).text(data.reply.count + "回复");
		    else
		    	aq.id(R.id.subject_item_replay_count).text("0回复");
		    
		    if(data.user!=null&&!TextUtils.isEmpty(data.user.avatar))
		    {
		    	String url = YidumiServerApi.getImageUrl(data.user.avatar);
		    	// While the list is flinging and the image is not yet cached, shouldDelay returns
		    	// true and the placeholder is shown instead of starting a download.
		    	if (!aq.shouldDelay(position, view, parent, url)) {
					BitmapUtil.loadImageEx(aq.id(R.id.subject_item_avatar), url, avatarIconOptions);
		    	} else {
		    		aq.id(R.id.subject_item_avatar).image(R.drawable.commentapp_icon_user);
		    	}
		    }
		    else
		    	aq.id(R.id.subject_item_avatar).image(R.drawable.commentapp_icon_user);

		    
		    // Top takes priority over essence: a subject flagged as both shows only the top icon.
		    if(data.top)
		    {
		    	aq.id(R.id.subject_item_hot).visible();
		    	aq.id(R.id.subject_item_hot).image(R.drawable.subject_item_top);
		    	
		    }
		    else if (data.essence) 
		    {
		    	aq.id(R.id.subject_item_hot).visible();
		    	aq.id(R.id.subject_item_hot).image(R.drawable.subject_item_fine);
			}
		    else
		    {
		    	aq.id(R.id.subject_item_hot).gone();
			}
		    
			// The media flag appears only when the content carries a non-empty image path.
			if (data.content != null && !TextUtils.isEmpty(data.content.img)) {
				aq.id(R.id.subject_media_flag).visible();
				aq.id(R.id.subject_media_flag).image(R.drawable.subject_media_flag_img);
			}
			else {
				aq.id(R.id.subject_media_flag).gone();
			}
		}
		return view;
	}

}
