/*
 * Backs a ListView of tags, each row showing a name, the newest article title, an icon and a pair
 * of add/chosen buttons that send a subscribe or unsubscribe request for that tag. Two request
 * objects are built once in initData with their callbacks and are reused, and a new request is
 * sent only while both are finished. The row in progress is kept in indexCur and dataCur. The
 * callback hides that row's spinner, and on code 200 flips the tag's hasSub, redraws the row if it
 * is still on screen, sets the activity result and posts a sticky TagChangeEvent. setParent must
 * be called before rows can be located on screen.
 */
package com.lanbenor.findapp.view.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.TagInfo;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.user.PeopleSubscribeActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SubscribeTagAdapter extends BaseAdapter {
	private final static String TAG = TagUtil.getTag(SubscribeTagAdapter.class);
	private AQuery aq;
	private ArrayList<TagInfo> dataList;
	private ImageOptions imageOptions;
	private boolean waitStart = false;// 防止多次点击
	/**
	 * Adapter position of the row whose request is pending, or -1 when none is. getView reads it
	 * to keep the spinner on that row after the view is recycled.
	 */
	private int indexCur = -1;
	private TagInfo dataCur;
	private int nSubTagCount;
	/**
	 * Total item count reported by the server, kept apart from dataList's size so the fragment can
	 * tell whether more pages remain.
	 */
	private int listSize;
	private BaseProtocol<SimpleResponse> requestSubTag;
	private BaseProtocol<SimpleResponse> requestUnsubTag;
	private ListView mParent;
	private Activity mActivity;
	
	public SubscribeTagAdapter(Activity activity) {
		aq = new AQuery(activity);
		dataList = new ArrayList<TagInfo>();
		imageOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_rank_default, false);
		mActivity = activity;
		nSubTagCount = 0;
		listSize = 0;
		initData();  
	}
	
	public void setParent(ListView parent){
		mParent = parent;
	}
	
	private void initData(){
		// Both requests start with an empty tag and get the real tag id through urlParams on each
		// click.
		requestSubTag = YidumiServerApi.subscribeTag("");
		requestUnsubTag = YidumiServerApi.unsubscribeTag("");
		requestSubTag.callback(new AjaxCallback<SimpleResponse>() {
			
			public void callback(String url, SimpleResponse result, AjaxStatus status) {
				if(AQUtility.isDebug()) Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));

				// Runs before the result is checked so the spinner also goes away on failure. It
				// finds the row through indexCur, so it must come before showResult resets that
				// index.
				hideProgressBar(null);
				
				if(result == null){
					CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
					// Clearing the index stops getView from redrawing the spinner on that row.
					indexCur = -1;
				}
				else{
					if(result.code != 200){
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						indexCur = -1;
					} else{
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						showResult(result, true);
						refreshCache(true);
					}
				}
			}
		});
		requestUnsubTag.callback(new AjaxCallback<SimpleResponse>() {
			
			public void callback(String url, SimpleResponse result, AjaxStatus status) {
				if(AQUtility.isDebug()) Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));

				hideProgressBar(null);
				
				if(result == null){
					CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
					indexCur = -1;
				}
				else{
					if(result.code != 200){
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						indexCur = -1;
					} else{
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						showResult(result, false);
						refreshCache(false);
					}
				}
			}
		});
	}

	public void refreshCache(boolean subTag){
		TagChangeEvent tagEvent = new TagChangeEvent("", false);
		EventBus.getDefault().postSticky(tagEvent);
	}
	private void subTag(final TagInfo data, final View convertView){
		if(waitStart){
			Log.w(TAG, "subTag wait start! return");
			return;
		}
		else{
			waitStart = true;
			// With no member id the click opens RegisterActivity instead of sending anything.
			if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
				Intent intent = new Intent(convertView.getContext(), RegisterActivity.class);
				convertView.getContext().startActivity(intent);
				waitStart = false;
			}
			else if(requestUnsubTag.getFinished() && requestSubTag.getFinished()){
				// The row tag holds the position string written in getView.
				indexCur = Integer.valueOf(convertView.getTag().toString());
				dataCur = data;
				((YidumiServerApi)requestSubTag).urlParams("tags", data.id);
				aq.recycle(convertView);
				showProgressBar(convertView);
				requestSubTag.execute(aq, -1);
				waitStart = false;
			}
			else{
				Log.w(TAG, "subTag wait finished! return");
				waitStart = false;
			}
		}
	}
	
	/**
	 * Mirrors subTag, using the unsubscribe request and its callback.
	 */
	private void unsubTag(final TagInfo data, final View convertView){
		if(waitStart){
			Log.w(TAG, "unsubTag wait start! return");
			return;
		}
		else{
			waitStart = true;
			if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
				Intent intent = new Intent(convertView.getContext(), RegisterActivity.class);
				convertView.getContext().startActivity(intent);
				waitStart = false;
			} 
			else if(requestUnsubTag.getFinished() && requestSubTag.getFinished()){
				indexCur = Integer.valueOf(convertView.getTag().toString());
				dataCur = data;
				((YidumiServerApi)requestUnsubTag).urlParams("tags", data.id);
				aq.recycle(convertView);
				showProgressBar(convertView);
				requestUnsubTag.execute(aq, -1);
				waitStart = false;
			}
			else{
				Log.w(TAG, "subTag wait finished! return");
				waitStart = false;
			}
		}
	}
	
	/**
	 * Maps an adapter position to the visible ListView child, or null when that row is off screen.
	 * For example, position 3 with 1 header gives i = 4. With the first visible position at 2 and
	 * 6 children, 4 lies in [2, 8), so child 4 - 2 = 2 is returned.
	 */
	private View findView(int position){
		if(mParent == null || position < 0) return null;
		int i = position + mParent.getHeaderViewsCount();
        final int start = mParent.getFirstVisiblePosition();
        final int cnt = mParent.getChildCount();

		if (i >= start && i < start + cnt) {
			return mParent.getChildAt(i - start);
		} else {
			return null;
		}
	}      
	
	private void showProgressBar(View view){    
		// A null view falls back to the row of the pending request.
		if(view == null) view = findView(indexCur);
		if(view != null){
			aq.recycle(view);
			aq.id(R.id.subscription_loading).visible();
		}
	}
	
	private void hideProgressBar(View view){
		if(view == null) view = findView(indexCur);
		if(view != null){
			aq.recycle(view);
			aq.id(R.id.subscription_loading).gone();
		}
	}
	
	/**
	 * Applies a successful reply to the tag saved in dataCur, then clears the pending state.
	 */
	private void showResult(final SimpleResponse result, boolean is_subscribed){
		TagInfo data = dataCur;
		// The row is touched only if the item at indexCur is still the same object. If the list
		// was cleared or refilled meanwhile, only the TagInfo's hasSub changes.
		View viewCur = getItem(indexCur) == data ? findView(indexCur) : null;
		indexCur = -1;
		dataCur = null;
		data.hasSub = is_subscribed;
		if(viewCur != null){
			aq.recycle(viewCur);
			if(data.hasSub){
				aq.id(R.id.subscription_btn_add).getView().setVisibility(View.INVISIBLE);
				aq.id(R.id.subscription_btn_choosed).getView().setVisibility(View.VISIBLE);
				nSubTagCount ++;
			}
			else{
				aq.id(R.id.subscription_btn_add).getView().setVisibility(View.VISIBLE);
				aq.id(R.id.subscription_btn_choosed).getView().setVisibility(View.INVISIBLE);
			}
		}
		if (mActivity != null ){
			// Tells the activity that started this screen that subscriptions changed.
			mActivity.setResult(PeopleSubscribeActivity.RESULT_TAGCHANGED);
		}
	}
	
	/**
	 * Appends the page and then recounts hasSub over the whole list, not just the new items. For
	 * example, 2 subscribed among the old items plus 1 among the new gives 3.
	 */
	public void addItems(List<TagInfo> list){
		dataList.addAll(list);
		nSubTagCount = 0;
		for(int i = 0; i < dataList.size(); i++){
			TagInfo data = getItem(i);
			if(data.hasSub){
				nSubTagCount ++;
			}
		}
	}
	
	public void setSize(int size){
		listSize = size;
	}
	
	public int getSize() {
		return listSize;
	}
	
	public ArrayList<TagInfo> getList(){
		return dataList;
	}
	
	/**
	 * Also resets the server total, so a pull-up after clearing sees count 0 against size 0.
	 */
	public void clearItems() {
		dataList.clear();
		listSize = 0;
	}
	
	@Override
	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public TagInfo getItem(int position) {
		return (position >= 0 && position < getCount()) ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = aq.inflate(convertView, R.layout.subscription_list_item, parent);
		final TagInfo data = getItem(position);
		if (data != null) {                                                  
			// Stores the position as a string so the click handlers can recover the row's index.
			view.setTag(String.valueOf(position));
			aq.recycle(view);
			showInfo(data, view);
			showImage(data, position, view, parent);
	        // A recycled view may hold another row's spinner state, so it is set on every bind.
	        if(position == indexCur){
	        	aq.id(R.id.subscription_loading).visible();
	        }
	        else{
				aq.id(R.id.subscription_loading).gone();
	        }
		} 
		return view;
	}

	private void showInfo(final TagInfo data, final View convertView) {
		aq.id(R.id.subscription_item_text).text(data.name);
		if(data.newestArticle != null){
			aq.id(R.id.subscription_count_text).text("最新文章: " + data.newestArticle.title);
		}
		else{
			aq.id(R.id.subscription_count_text).text("");
		}
		
		// Listeners are rebound on each bind and capture this row's TagInfo and view.
		aq.id(R.id.subscription_btn_add).clicked(new View.OnClickListener() {
			
			public void onClick(View v) {
				subTag(data, convertView);
			}
		});
		
		aq.id(R.id.subscription_btn_choosed).clicked(new View.OnClickListener() {
			
			public void onClick(View v) {
				unsubTag(data, convertView);
			}
		});
	}

	private void showImage(final TagInfo data, final int position, final View convertView, final ViewGroup parent) {
		String url = YidumiServerApi.getImageUrl(data.icon);
		// When AQuery reports that the load should wait, for example while the list is flinging,
		// the icon is not loaded on this bind.
		if (!aq.shouldDelay(position, convertView, parent, url)) {
			BitmapUtil.loadImageEx(aq.id(R.id.subscription_item_icon), url, imageOptions);
		}
		// INVISIBLE rather than GONE keeps both buttons' space in the layout so the row does not
		// shift when they swap.
		if(data.hasSub){
			aq.id(R.id.subscription_btn_add).getView().setVisibility(View.INVISIBLE);
			aq.id(R.id.subscription_btn_choosed).getView().setVisibility(View.VISIBLE);
		}
		else{
			aq.id(R.id.subscription_btn_add).getView().setVisibility(View.VISIBLE);
			aq.id(R.id.subscription_btn_choosed).getView().setVisibility(View.INVISIBLE);
		}
	}

}
