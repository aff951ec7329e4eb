/*
 * Shows a pull-to-refresh list of a user's fans and lets the viewer subscribe to or unsubscribe
 * from each listed user. onCreate reads the target user id from the intent and registers with the
 * EventBus. It then builds a ListViewUtils bound to the fans request, whose callback draws each
 * row through drawItem and wires the row button to subscribe or unsubscribe depending on hasSub.
 * Each of those sends one request at a time and, on any non-null response, posts a TagChangeEvent.
 * This activity receives that event in onEventMainThread and reloads the first page, so the
 * buttons show the new state.
 */
package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserListResponse;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserFansActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(MyArticlesActivity.class);
	
	/**
	 * Comes from the "userId" intent extra. When it is null, the request falls back to
	 * GlobalConstants.MemberId. It also chooses the title in initDisplay.
	 */
	public String userId;
	private ListViewUtils<UserInfo, UserListResponse> mListViewUtils;  
	
	private AQuery aq;
	private ImageOptions avatarOptions,previewOptions;
	/**
	 * Holds the last request of each kind, so a new one is not started while the previous one is
	 * still running.
	 */
	private BaseProtocol<SimpleResponse> requestSubscribe,requestUnSubscribe;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	 @Override
	    protected void onCreate(Bundle aSavedInstanceState)
	    {
	        super.onCreate(aSavedInstanceState);
	        setContentView(R.layout.yidu_ptrlist_layout);
	        
	        aq = new AQuery(this);
	        userId = getIntent().getStringExtra("userId");
	        
	        // Registered before the list loads so that TagChangeEvents posted by the row buttons
	        // reach onEventMainThread; the unregister in onDestroy pairs with it.
	        EventBus.getDefault().register(this);
	        initDisplay();
	        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
	        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
	        mListViewUtils = new ListViewUtils<UserInfo, UserListResponse>(this, null, aq.getView(), R.layout.fans_item, YidumiServerApi.getUserFans(
              (userId==null)?GlobalConstants.MemberId:userId, null),new ListViewUtils.Callback<UserInfo, UserListResponse>(){
              @Override
              public String getId(UserInfo itemInfo) {
                  return itemInfo.id;
              }
              @Override
              public void itemClick(int aIndex,UserInfo itemInfo) {
            	  UserCenterActivity.start(UserFansActivity.this, itemInfo.id);
              }
              @Override
              public void drawItemView(final AQuery aq,final UserInfo itemInfo, int aIndex,View alConvertView, ViewGroup list) {
            	  drawItem(aq, itemInfo, aIndex, alConvertView, list,avatarOptions);
            	  // The click listener set here replaces any listener a recycled row view had, so
            	  // the button always acts on this row's item: a user already subscribed to gets
            	  // an unsubscribe action, any other user a subscribe action.
            	  if (itemInfo.hasSub){
            		  aq.id(R.id.fans_item_subscribe_button).image(R.drawable.fans_unsubscribe).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unsubscribe(aq, itemInfo);
						}
					});
            	  } else {
            		  aq.id(R.id.fans_item_subscribe_button).image(R.drawable.fans_subscribe).clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								subscribe(aq, itemInfo);
							}
						});
            	  }
              }
              @Override
              public void getListDataStart(int offset, int limit) {
              }
              @Override
              public void getListDataFinished(String url, UserListResponse object, AjaxStatus status){
              }
    			@Override
    			public CommonListHeader getListHeader(UserListResponse reponse) {
    				// A null response yields a null header instead of throwing.
    				return reponse!=null?reponse.data:null;
    			}
    			@Override
    			public List<UserInfo> getListData(UserListResponse reponse) {
    				// A null response, or one without data, yields a null list instead of
    				// throwing.
    				return (reponse!=null && reponse.data!=null)?reponse.data.results:null;
    			}
          });
	        mListViewUtils.initDisplay();
	        mListViewUtils.initData();
	    }
	 
	 /**
	  * Fills one fans row from a UserInfo. Only type 3 shows the badge image. A type of 0 or 1
	  * (any value <= 1) makes the subscribe button invisible, which keeps its space in the layout.
	  * So type 2 shows the button without the badge, and type 3 shows both. The button background
	  * follows hasSub.
	  */
	 public static void drawItem(final AQuery aq,final UserInfo item, int aIndex, View alConvertView, ViewGroup list,
			 ImageOptions avatarOptions) {
		 final String preview_url = YidumiServerApi.getImageUrl(item.avatar);
		 final boolean loadOnlyFromMemory = false;
		 BitmapUtil.loadImageEx(aq.id(R.id.fans_item_icon_image), preview_url, avatarOptions, loadOnlyFromMemory);
		 if (item.type==3){
			 aq.id(R.id.fans_item_biga_image).visible();
		 } else {
			 aq.id(R.id.fans_item_biga_image).gone();
		 }
		 if (item.type<=1){
			 aq.id(R.id.fans_item_subscribe_button).invisible();
		 } else {
			 aq.id(R.id.fans_item_subscribe_button).visible();
			 if (item.hasSub){
				 aq.id(R.id.fans_item_subscribe_button).background(R.drawable.fans_unsubscribe);
			 } else {
				 aq.id(R.id.fans_item_subscribe_button).background(R.drawable.fans_subscribe);
			 }
		 }

		 aq.id(R.id.fans_item_name_text).text(item.nickName);

		 // A null or empty signature shows the placeholder string, so a recycled row never keeps
		 // the previous user's signature.
		 if (!TextUtils.isEmpty(item.signature))
			 aq.id(R.id.fans_item_signature_text).text(item.signature);
		 else 
			 aq.id(R.id.fans_item_signature_text).text(Utils.getString(R.string.i_has_not_signature));
	 }
	 @Override
	    public void onDestroy()
	    {
		 EventBus.getDefault().unregister(this);
	        super.onDestroy();
	    }
	 
	 private void initDisplay() {
			ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(GlobalConstants.isMyself(userId)?R.string.my_fans:R.string.her_fans));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	 
	 private void subscribe(final AQuery aq, final UserInfo item) {
			// A tap is ignored while the previous subscribe request is still pending. Once it has
			// finished, a new one may start for any row.
			if ( requestSubscribe == null || requestSubscribe.getFinished() ){
				aq.id(R.id.fans_item_subscribe_loading).visible();
				requestSubscribe = YidumiServerApi.subscribeAuthor(item.id);
				requestSubscribe.callback(new AjaxCallback<SimpleResponse>() {
					@Override
					public void callback(String url, SimpleResponse object,
							AjaxStatus status) {
						aq.id(R.id.fans_item_subscribe_loading).gone();
						// A null response is treated as a network failure. Any non-null response
						// shows its status text and posts the change event, whatever that status
						// says.
						if ( object == null ){
							CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
						} else {
							CommonUtil.toast(Toast.LENGTH_SHORT, object.status);
							// true marks a new subscription; the event reaches onEventMainThread,
							// which reloads the list.
							EventBus.getDefault().post(new TagChangeEvent(item.id, true));
						}
					}
				});
				requestSubscribe.execute(aq);
			}
		}
		
		private void unsubscribe(final AQuery aq, final UserInfo item) {
			// Uses the same single-request guard as subscribe, but tracked in its own field, so a
			// subscribe and an unsubscribe can be in flight at the same time.
			if ( requestUnSubscribe == null || requestUnSubscribe.getFinished() ){
				aq.id(R.id.fans_item_subscribe_loading).visible();
				requestUnSubscribe = YidumiServerApi.unsubscribeAuthor(item.id);
				requestUnSubscribe.callback(new AjaxCallback<SimpleResponse>() {
					@Override
					public void callback(String url, SimpleResponse object,
							AjaxStatus status) {
						aq.id(R.id.fans_item_subscribe_loading).gone();
						if ( object == null ){
							CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
						} else {
							CommonUtil.toast(Toast.LENGTH_SHORT, object.status);
							// false marks the removal of the subscription.
							EventBus.getDefault().post(new TagChangeEvent(item.id, false));
						}
					}
				});
				requestUnSubscribe.execute(aq);
			}
		}
	 
		public void onEventMainThread(TagChangeEvent e){ 
			Log.i(TAG, "onEventMainThread "+e);
			// Reloads only the first page. It does so for any TagChangeEvent posted on the bus,
			// not just those from this screen's buttons.
			mListViewUtils.reloadFirstPage();
		}
}
