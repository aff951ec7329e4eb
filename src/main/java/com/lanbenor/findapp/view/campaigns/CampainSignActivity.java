/*
 * Collects a phone number to register the user in one campaign and sends it to the server.
 * onCreate reads the campaign id from the intent. initDisplay prefills the nickname and phone from
 * a stored user-info result and raises the keyboard on the phone field. The commit menu item
 * checks the number and calls signCampaign. On a 200 reply, the activity posts
 * SignCampaignSuccess, which CampaignFragment uses to hide that row's sign button, and then
 * closes.
 */
package com.lanbenor.findapp.view.campaigns;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.bean.prot30.Response.CampaignListResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserDetailResponse;
import com.lanbenor.findapp.event.SignCampaignSuccess;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.InputMethodUtil;

import de.greenrobot.event.EventBus;

public class CampainSignActivity extends SherlockFragmentActivity {

	private static final String				TAG	= TagUtil.getTag(CampainSignActivity.class);
	private MenuItem						mClearMenuItem;

	private AQuery							aq;

	private ImageOptions					previewOptions;
	private ImageOptions					avatarOptions;
	private ListViewUtils<CampaignInfo,CampaignListResponse>	mListViewUtils;
	public String campaignId;
	/**
	 * Keeps the last sign-up request so signCampaign can tell whether one is still in flight.
	 */
	BaseProtocol<SimpleResponse> request;

	public boolean onCreateOptionsMenu(Menu menu) {

		mClearMenuItem = menu.add(0, 0, 0, getResources().getString(R.string.commit));
		mClearMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mClearMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the length is checked. An empty field or, say, a 10-character entry shows a
				// toast and sends nothing, while any 11 characters pass. Each branch returns true
				// to mark the click handled.
				CharSequence mobile=aq.id(R.id.campaign_sign_mobile_edit).getText();
				if(TextUtils.isEmpty(mobile)){
					CommonUtil.toast(0,"请输入手机号码！");
					return true;
				}
				if(mobile.length()!=11){
					CommonUtil.toast(0, "输入手机号码格式不正确！");
					return true;
				}
				signCampaign(mobile.toString());
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ok;
		switch (item.getItemId()) {
		// Home is enabled as up in initDisplay, so tapping it closes the screen.
		case android.R.id.home:
			finish();
			ok = true;
			break;
		default:
			ok = super.onOptionsItemSelected(item);
			break;
		}
		return ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campain_sign);
		aq = new AQuery(this);
		campaignId=getIntent().getStringExtra("campaignId");
		initDisplay();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores a placeholder entry before the superclass saves the rest of the state.
		outState.putString("FIX_ANDROID_BUG_19917", "dummy");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initDisplay() {
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(R.string.campain_sign));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		BaseProtocol<UserDetailResponse> userInfoRequest = YidumiServerApi.getUserInfo(GlobalConstants.MemberId);
		// No request is executed here. Only what getCacheResult returns is used, and with nothing
		// returned the nickname is blank and the phone field stays empty.
		UserDetailResponse result = userInfoRequest.getCacheResult(0L);
		if(result!=null&&result.data!=null){
			aq.id(R.id.campaign_sign_nick_text).text(result.data.nickName);
			if(!TextUtils.isEmpty(result.data.phone)){
				aq.id(R.id.campaign_sign_mobile_edit).text(result.data.phone);
			}
		}else{
			aq.id(R.id.campaign_sign_nick_text).text("");
		}
		// Posted with a 200 ms delay, so the keyboard request runs after onCreate has returned
		// rather than during it.
		AQUtility.postDelayed(new Runnable(){

			@Override
			public void run() {
				InputMethodUtil.showSoftInput(aq.id(R.id.campaign_sign_mobile_edit).getView());	
			}
		
		}, 200L);
		
	}
	

	
	private void signCampaign(String mobile) {
		// A new request is built only when none exists or the last one has finished, so repeated
		// taps while one is pending send nothing.
		if(request==null||request.getFinished()){
			request=YidumiServerApi.signCampaign(campaignId, mobile);
			request.callback(new AjaxCallback<SimpleResponse>(){
				@Override
				public void callback(String url, SimpleResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "getConfig() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
					if (result != null) {
						// Any code other than 200 toasts the server's status text and leaves the
						// screen open for another try. A null result shows nothing.
						if(result.code != 200){
							CommonUtil.toast(0, result.status);
						}else{
							CommonUtil.toast(0, "报名成功！");
							// The event carries this screen's campaignId, which CampaignFragment
							// matches against its list items.
							EventBus.getDefault().post(new SignCampaignSuccess(campaignId));
							finish();
						}
					}
				}
			});
			request.execute(aq);
		}
	}
}
