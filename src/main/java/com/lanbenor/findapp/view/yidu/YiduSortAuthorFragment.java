/*
 * Shows a ranked list of users for one channel tag inside a fragment. The channel comes from the
 * argument bundle, and onCreateView builds a ListViewUtils that pages users from the tag query and
 * hands each row to drawItem. Each row shows a rank, an avatar, a nickname and a subscribe toggle.
 * Tapping the toggle sends a subscribe or unsubscribe request; the reply updates the adapter's
 * UserInfo flag, redraws the toggle on the row if it is shown, and posts a TagChangeEvent. The two
 * request fields are shared state, and a new request starts only when neither earlier one is still
 * running.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class YiduSortAuthorFragment extends Fragment {
	private static final String TAG = TagUtil.getTag(YiduSortAuthorFragment.class);
	
	private static final int PAGE_NUM = 15;
	
	private AQuery aq;
	private Activity mActivity;
	private ChannelInfo mChannelInfo;

	private ImageOptions avatarOptions;
	private ImageOptions previewOptions;	
	
	/**
	 * Backgrounds for the first three ranks. drawItem indexes this array by position, so positions
	 * 0 to 2 use these images and every later row uses the generic background.
	 */
	private static final int[] sortImgArr = {
		R.drawable.yidu_sort_bg_1,
		R.drawable.yidu_sort_bg_2,
		R.drawable.yidu_sort_bg_3};
	
	public YiduSortAuthorFragment() {

	}

	/**
	 * Stores the channel under the "channelInfo" key that onCreate reads back. Because it goes
	 * through setArguments, the framework can hand it back when it recreates the fragment.
	 */
	public static YiduSortAuthorFragment newInstance(final ChannelInfo channelInfo) {
		final YiduSortAuthorFragment f = new YiduSortAuthorFragment();
		final Bundle args = new Bundle();
		args.putSerializable("channelInfo", channelInfo);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mChannelInfo stays null when no arguments were set, and onCreateView then reads tagId
		// from it, so the fragment has to be created through newInstance.
		mChannelInfo = (getArguments() != null) ? (ChannelInfo) getArguments().getSerializable("channelInfo") : null;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		mActivity = getActivity();
		final View swipeView = inflater.inflate(R.layout.yidu_ptrlist_layout, container, false);
		// aq is bound to this root, and the same object is reused later: showScribeMark points it
		// at a single row, and the requests run through it.
		aq = new AQuery(mActivity, swipeView);
        
		avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
		
		// A new list helper is built on each view creation. The user id is the row key that
		// getViewById and getItemPosById look up later.
		mListViewUtils = new ListViewUtils<UserInfo, UserListResponse>(
				getActivity(),
				this,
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
        		// A row tap opens that user's page. The subscribe image has its own listener, set
        		// in drawItem.
        		UserCenterActivity.start(getActivity(), itemInfo.id);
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
		// server's status text. In both cases the flag and the image stay unchanged.
		if (result == null) {
			CommonUtil.toast(0, "网络错误！");
		} else if (result.code != 200) {
			CommonUtil.toast(0, result.status);
		} else {
			// The flag is updated before the redraw, so a row drawn again later through drawItem
			// also shows the new state.
			changeScribeFlag(data, isSub);
			
			// When no view is found for this id, only the flag changes.
			View viewCur = mListViewUtils.getAdapter().getViewById(data.id);
			if (viewCur != null) {
				// This points the shared aq at the row's view, so the id lookup below finds the
				// toggle inside that row.
				aq.recycle(viewCur);
				if (isSub) {
					// Once subscribed, the row shows the unsubscribe image, which matches the
					// hasSub branch in drawItem.
					aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_unscribe);
				} else {
					aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_scribe);
				}
			}
		}
	}

	// update the flag only
	private void changeScribeFlag(UserInfo data, boolean isSub) {
		// The item is looked up by id, so the flag is set on the adapter's own item. When getItem
		// returns null, nothing changes.
		int idx = mListViewUtils.getAdapter().getItemPosById(data.id);
		UserInfo userInfo = mListViewUtils.getAdapter().getItem(idx);
		
		if (userInfo != null) {
			userInfo.hasSub = isSub; 
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// keeps the saved state non-empty as a platform bug workaround
	    outState.putString("FIX_ANDROID_BUG_19917", "dummy");
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Created in onCreateView. The subscribe helpers reach the adapter through this field.
	 */
	private ListViewUtils<UserInfo, UserListResponse> mListViewUtils;	
	
	/**
	 * Fills one row. The position chooses the rank background and the 1-based rank text. For
	 * example, position 0 shows "1" on the first rank image, and position 5 shows "6" on the
	 * generic image.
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

		// A subscribed user gets the unsubscribe image, and any other user gets the subscribe
		// image.
		if (userInfo.hasSub) {
			aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_unscribe);
		} else {
			aq.id(R.id.yidu_item_subscribe_image).image(R.drawable.yidu_sort_scribe);
		}
        
		aq.id(R.id.yidu_item_subscribe_image).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is read from the adapter at click time, so hasSub reflects any change
				// made after this row was drawn.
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
	 * Holds the most recent request of each kind. isSubscribeFinished checks both fields, so only
	 * one toggle request runs at a time.
	 */
	private BaseProtocol<SimpleResponse> scribeRequest, unscribeRequest;
	
	private void scribe(final UserInfo userInfo) {
		// A tap made while either request is still running does nothing.
		if (isSubscribeFinished()) {
			scribeRequest = YidumiServerApi.subscribeAuthor(userInfo.id);			
			scribeRequest.callback(new AjaxCallback<SimpleResponse>() {
				public void callback(String url, final SimpleResponse result, AjaxStatus status) { 
					if (AQUtility.isDebug()) {			        	
			            Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
						            
		            // A null result does nothing here. Otherwise showScribeMark checks the code,
		            // and the event is posted whatever the code was.
		            if (result != null) {
	            		showScribeMark(userInfo, result, true);
	            		EventBus.getDefault().post(new TagChangeEvent(userInfo.id, true));
		            }
				}
				
			});
			
			scribeRequest.execute(aq);
			// The global flag is set as soon as the request is sent, before any reply arrives.
			GlobalConstants.UserInfoNeedUpdate = true;
		}
	}
	
	/**
	 * Works like scribe, but it posts the event before updating the row.
	 */
	private void unscribe(final UserInfo userInfo) {
		if (isSubscribeFinished()) {
			unscribeRequest = YidumiServerApi.unsubscribeAuthor(userInfo.id);
	
			unscribeRequest.callback(new AjaxCallback<SimpleResponse>() {
				public void callback(String url, final SimpleResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {		        	
			            Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
			            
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
	 * True when each request field is either unset or holds a finished request.
	 */
	private boolean isSubscribeFinished() {
		return (scribeRequest == null || scribeRequest.getFinished() ) &&
			(unscribeRequest == null || unscribeRequest.getFinished() );
	}
	
}
