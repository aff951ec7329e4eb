/*
 * Lists campaigns in a paged list driven by ListViewUtils. ListViewUtils is given the
 * campaign-list request and a callback that pulls the header and items out of each response, draws
 * rows through drawItem and opens CampaignDetailActivity on a tap. While alive, the fragment is
 * subscribed to EventBus. When a SignCampaignSuccess event arrives, it marks the matching campaign
 * as registered so its row no longer shows the sign button. The options menu is rebuilt with a
 * search action and the settings item once the fragment has an activity.
 */
package com.lanbenor.findapp.view.campaigns;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.CampaignListResponse;
import com.lanbenor.findapp.event.SignCampaignSuccess;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.search.SearchCampaignsActivity;
import com.lanbenor.framework.util.BitmapUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CampaignFragment extends SherlockFragment {
	private static final String		TAG	= TagUtil.getTag(CampaignFragment.class);
	private AQuery					aq;
	private Activity				mActivity;
	private MenuInflater			mInflater;
	private Menu					mMenu;

	private ImageOptions			previewOptions;
	private ImageOptions			avatarOptions;
	private com.lanbenor.findapp.view.ListViewUtils<CampaignInfo,CampaignListResponse>	mListViewUtils;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		mInflater = inflater;
		// mActivity is set in onCreateView, so a menu request before the view exists only reaches
		// the superclass call.
		if (mActivity != null) {
			ActionBarUtil.removeAllMenu(mMenu);
			ActionBarUtil.addSearch(getActivity(), mMenu, SearchCampaignsActivity.class);
			MainActivity.createSettingMenuItem(mMenu, mInflater, getActivity());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.campaigns, container, false);

		aq = new AQuery(mActivity, view);

		// The check prevents a second registration when the view is recreated for the same
		// instance; the single unregister happens in onDestroy.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

		// The list is built over getCampaigns(null, null), and initDisplay and initData are called
		// right after construction to show it.
		mListViewUtils = new ListViewUtils<CampaignInfo,CampaignListResponse>(getActivity(), this, view, R.layout.campaign_item,
				YidumiServerApi.getCampaigns(null, null), new ListViewUtils.Callback<CampaignInfo,CampaignListResponse>() {
					@Override
					public CommonListHeader getListHeader(CampaignListResponse result) {
						// Both accessors return null for a failed request instead of throwing.
						// getListData also returns null when the response has no data block.
						return result != null ? result.data : null;
					}

					@Override
					public List<CampaignInfo> getListData(CampaignListResponse result) {
						return ((result != null && result.data != null) ? result.data.results : null);
					}

					@Override
					public void getListDataStart(int offset, int limit) {

					}

					@Override
					public void getListDataFinished(String url, CampaignListResponse result, AjaxStatus status) {

					}

					@Override
					public void drawItemView(AQuery aq, CampaignInfo object, int position, View convertView, ViewGroup parent) {

						CampaignFragment.drawItem(mActivity, aq, object, position, convertView, parent, previewOptions);
					}

					@Override
					public void itemClick(int position, CampaignInfo itemInfo) {
						// Passes both the URL and the campaign, so the detail screen shows the
						// page directly and its share fragment has the campaign.
						CampaignDetailActivity.start(aq.getContext(), itemInfo.url, itemInfo);
					}

					@Override
					public String getId(CampaignInfo item) {
						// Returns the same campaign id that SignCampaignSuccess carries into
						// refreshItemView below.
						return item.id;
					}

				});
		mListViewUtils.initDisplay();
		mListViewUtils.initData();
		return view;
	}

	// 绘制活动列表项
	public static void drawItem(Context activity, AQuery aq, CampaignInfo item, int position,
			View convertView, ViewGroup parent, ImageOptions previewOptions) {
		final String preview_url = YidumiServerApi.getImageUrl(item.coverfigure);
		boolean loadOnlyFromMemory = false;
		BitmapUtil.loadImageEx(aq.id(R.id.campaign_item_image), preview_url, previewOptions, loadOnlyFromMemory);
		aq.id(R.id.campaign_item_title_text).text(item.name);
		// Statuses 2 and 3 always show the signed layout with the registration count, using 0 when
		// reg is null. Any other value takes the default branch, where the layout appears only if
		// reg.status is 1. For example, status 5 with reg.status 0 hides both the layout and the
		// button.
		switch (item.status) {
		case 2:
			aq.id(R.id.campaign_item_status_text).text(Utils.getString(R.string.in_progress));
			aq.id(R.id.campaign_item_signed_layout).visible();
			aq.id(R.id.campaign_item_signed_text).text(Utils.getString(R.string.has_signed));
			aq.id(R.id.campaign_item_signnum_text).text((item.reg!=null?item.reg.count:0)+"");
			aq.id(R.id.campaign_item_sign_button).gone();
			break;
		case 3:
			aq.id(R.id.campaign_item_status_text).text(Utils.getString(R.string.finished));
			aq.id(R.id.campaign_item_signed_layout).visible();
			aq.id(R.id.campaign_item_signed_text).visible().text(Utils.getString(R.string.signed_num));
			if(item.reg!=null){
				aq.id(R.id.campaign_item_signnum_text).visible().text(""+item.reg.count);
			}else{
				aq.id(R.id.campaign_item_signnum_text).visible().text("0");
			}
			aq.id(R.id.campaign_item_sign_button).gone();
			break;
		default:
			aq.id(R.id.campaign_item_status_text).text(Utils.getString(R.string.not_start));
			if(item.reg!=null&&item.reg.status==1){
				aq.id(R.id.campaign_item_sign_button).gone();
				aq.id(R.id.campaign_item_signed_layout).visible();
				aq.id(R.id.campaign_item_signed_text).text(Utils.getString(R.string.has_signed));
				aq.id(R.id.campaign_item_signnum_text).text(""+item.reg.count);				
			}else{
				aq.id(R.id.campaign_item_signed_layout).gone();
				aq.id(R.id.campaign_item_sign_button).gone();
			}
			break;
		}
		// whetherReg is set by onEventMainThread after a successful sign-up and forces the button
		// hidden whatever the status.
		if(item.whetherReg){
			aq.id(R.id.campaign_item_sign_button).gone();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a placeholder entry to the state bundle before the superclass writes its own.
		outState.putString("FIX_ANDROID_BUG_19917", "dummy");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * EventBus delivers each SignCampaignSuccess here on the main thread. modify marks the item
	 * with the event's id as registered and returns true to report the change.
	 */
	public void onEventMainThread(final SignCampaignSuccess event){
		mListViewUtils.refreshItemView(event.campaignId, new ListViewUtils.Item<CampaignInfo>(){

			@Override
			public boolean modify(CampaignInfo object) {
				object.whetherReg=true;
				return true;
			}
			
		});
	}
}
