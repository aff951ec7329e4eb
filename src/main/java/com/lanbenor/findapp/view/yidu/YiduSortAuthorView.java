/*
 * Builds the ranked user list for one channel tag as a plain object rather than a fragment. The
 * constructor inflates and fills the layout at once, and getView hands that view to a host, which
 * adds it to its own container. Rows show a rank, an avatar, a nickname and a subscribe toggle. A
 * toggle tap sends a request, and the reply updates the adapter's flag and the shown row and posts
 * a TagChangeEvent. The two request fields ensure that only one toggle request runs at a time.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserListResponse;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class YiduSortAuthorView {
	private static final String TAG = TagUtil.getTag(YiduSortAuthorView.class);
	
	private static final int PAGE_NUM = 15;
	
	private AQuery aq;
	private Activity mActivity;
	private ChannelInfo mChannelInfo;
	private View mView;
	private ImageOptions avatarOptions;
	private ImageOptions previewOptions;	
	private ListViewUtils<UserInfo, UserListResponse> mListViewUtils;	
	
	private static final int[] sortImgArr = {
		R.drawable.yidu_sort_bg_1,
		R.drawable.yidu_sort_bg_2,
		R.drawable.yidu_sort_bg_3};
	
	/**
	 * Both fields must be set before onCreateView runs, because it reads mChannelInfo.tagId and
	 * builds AQuery on mActivity.
	 */
	public YiduSortAuthorView(Activity activity, ChannelInfo channelInfo) {
		mChannelInfo = channelInfo;
		mActivity = activity;
		
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent is null, so no layout params from a parent are applied while inflating.
		mView = onCreateView(inflater, null, null);
	}

	/**
	 * Returns the single view built in the constructor, so every call gives the same instance.
	 */
	public View getView() {
		return mView;
	}
	
	/**
	 * Called only from the constructor, with a null container and a null saved state.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final View swipeView = inflater.inflate(R.layout.yidu_ptrlist_layout, container, false);
		aq = new AQuery(mActivity, swipeView);
        
		avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
		
		// A null is passed in the fragment slot because no fragment owns this list.
		mListViewUtils = new ListViewUtils<UserInfo, UserListResponse>(
				mActivity,
				null,
				swipeView,
				R.layout.yidu_item_author,
				YidumiServerApi.getUsersByTag("" + mChannelInfo.tagId, null),
				new ListViewUtils.Callback<UserInfo, UserListResponse>() {
			
			@Override
			public void drawItemView(AQuery aq, final UserInfo itemInfo, final int position, View convertView, ViewGroup parent) {
				drawItem(aq, itemInfo, position);
			}

			@Override
			public String getId(UserInfo itemInfo) {
				return itemInfo.id;
			}

			@Override
			public void itemClick(int position, UserInfo itemInfo) {
        		// A row tap opens the user's page with the activity passed to the constructor.
        		UserCenterActivity.start(mActivity, itemInfo.id);
			}

			@Override
			public void getListDataStart(int offset, int limit) {
				
			}

			@Override
			public void getListDataFinished(String url, UserListResponse result, AjaxStatus status) {

			}

			@Override
			public CommonListHeader getListHeader(UserListResponse response) {
				return response != null ? response.data : null;
			}
			
			@Override
			public List<UserInfo> getListData(UserListResponse response) {
				// A null response or null data gives a null list instead of throwing.
				return (response != null) && (response.data != null) ? 
						response.data.results : null;
			} 
		});

		mListViewUtils.initDisplay();
        mListViewUtils.initData();     		
        
		return swipeView;
	}
	
	/**
	 * 是否显示订阅标记
	 */
	private void showScribeMark(UserInfo data, SimpleResponse result, boolean isSub) {
		// A null result shows a fixed network-error toast, and a code other than 200 shows the
		// server's status text. Neither case changes the flag or the image.
		if (result == null) {
			CommonUtil.toast(0, "网络错误！");
		} else if (result.code != 200) {
			CommonUtil.toast(0, result.status);
		} else {
			changeScribeFlag(data, isSub);
			
			// When no view is found for this id, only the cached flag changes, and drawItem shows
			// it the next time the row is drawn.
			View viewCur = mListViewUtils.getAdapter().getViewById(data.id);
			if (viewCur != null) {
				// Points the shared aq at the row, so the lookup below finds the toggle inside
				// that row.
				aq.recycle(viewCur);
				if (isSub) {
					aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_unscribe);
				} else {
					aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_scribe);
				}
			}
		}
	}

	// update the flag only
	private void changeScribeFlag(UserInfo data, boolean isSub) {
		// The item is looked up by id, so the adapter's own copy gets the flag. When getItem
		// returns null, nothing changes.
		int idx = mListViewUtils.getAdapter().getItemPosById(data.id);
		UserInfo userInfo = mListViewUtils.getAdapter().getItem(idx);
		
		if (userInfo != null) {
			userInfo.hasSub = isSub; 
		}
	}
	
	/**
	 * Positions 0 to 2 get their own rank backgrounds and later positions get the generic one. The
	 * rank text is position plus one, so position 7 shows "8".
	 */
	private void drawItem(AQuery aq, final UserInfo itemInfo, final int position) {
		final UserInfo userInfo = itemInfo;
		
		if (position < sortImgArr.length) {
			aq.id(R.id.yidu_item_author_sortbg_image).image(sortImgArr[position]);
		} else {
			aq.id(R.id.yidu_item_author_sortbg_image).image(R.drawable.yidu_sort_bg_x);
		}
		aq.id(R.id.yidu_item_author_sortno_text).text("" + (position+1));
		
		BitmapUtil.loadImageEx(aq.id(R.id.yidu_item_author_image), 
				YidumiServerApi.getImageUrl(userInfo.avatar), 
				avatarOptions);

		aq.id(R.id.yidu_item_author_text).text(userInfo.nickName);

		// The image offers the opposite action: a subscribed user shows the unsubscribe image.
		if (userInfo.hasSub) {
			aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_unscribe);
		} else {
			aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_scribe);
		}
        
		aq.id(R.id.yidu_item_subscribe_image).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is read from the adapter when the tap happens, so a flag changed after
				// drawing is respected.
				UserInfo info = mListViewUtils.getAdapter().getItem(position);
				if (info.hasSub) {
					unscribe(info);
				} else {
					scribe(info);
				}
			}
		});
	}
	
	/**
	 * Holds the most recent request of each kind, and both are checked before a new request is
	 * sent.
	 */
	private BaseProtocol<SimpleResponse> scribeRequest, unscribeRequest;
	
	private void scribe(final UserInfo userInfo) {
		// A tap made while either request is still running is dropped.
		if (isSubscribeFinished()) {
			scribeRequest = YidumiServerApi.subscribeAuthor(userInfo.id);			
			scribeRequest.callback(new AjaxCallback<SimpleResponse>() {
				public void callback(String url, final SimpleResponse result, AjaxStatus status) { 
					if (AQUtility.isDebug()) {			        	
			            Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
						            
		            // The event is posted for any non-null reply, whether or not its code was 200.
		            if (result != null) {
	            		showScribeMark(userInfo, result, true);
	            		EventBus.getDefault().post(new TagChangeEvent(userInfo.id, true));
		            }
				}
				
			});
			
			scribeRequest.execute(aq);
			// The global flag is set when the request is sent, not when the reply arrives.
			GlobalConstants.UserInfoNeedUpdate = true;
		}
	}
	
	private void unscribe(final UserInfo userInfo) {
		if (isSubscribeFinished()) {
			unscribeRequest = YidumiServerApi.unsubscribeAuthor(userInfo.id);
	
			unscribeRequest.callback(new AjaxCallback<SimpleResponse>() {
				public void callback(String url, final SimpleResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {		        	
			            Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
			            
		            // The order is the reverse of scribe: the event is posted before the row is
		            // updated.
		            if (result != null) {
	            		EventBus.getDefault().post(new TagChangeEvent(userInfo.id, false));
	            		showScribeMark(userInfo, result, false);
		            }
				}
				
			});
			
			unscribeRequest.execute(aq);
			GlobalConstants.UserInfoNeedUpdate = true;
		}
	}	
	
	/**
	 * True when each request field is either unset or finished.
	 */
	private boolean isSubscribeFinished() {
		return (scribeRequest == null || scribeRequest.getFinished() ) &&
			(unscribeRequest == null || unscribeRequest.getFinished() );
	}

}
