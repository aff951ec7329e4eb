/*
 * Shows a paged list of campaigns for one user, read from the "userId" intent extra and falling
 * back to the signed-in member when that extra is missing. onCreate sets up the action bar and
 * prepares the preview image options. It then gives ListViewUtils a getUserCampaigns request plus
 * a callback that supplies item ids, row drawing, click handling, and the header and item list of
 * each response. Tapping a row opens the campaign detail screen with the campaign's url and
 * object. Unlike the articles screen, it adds no options-menu items of its own and does not listen
 * for bus events.
 */
package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.CampaignListResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.campaigns.CampaignDetailActivity;
import com.lanbenor.findapp.view.campaigns.CampaignFragment;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

public class MyCampaignsActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(MyCampaignsActivity.class);

    private AQuery aq;

    /**
     * Owner of the listed campaigns; null selects GlobalConstants.MemberId for the request.
     */
    public String userId;

    private ListViewUtils<CampaignInfo, CampaignListResponse> mListViewUtils;

    private ImageOptions avatarOptions;
    private ImageOptions previewOptions;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yidu_ptrlist_layout);

        aq = new AQuery(this);
        userId = getIntent().getStringExtra("userId");

        initDisplay();
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
        // previewOptions is set just above so it exists by the time the callback draws rows. A
        // null extra is replaced by the member id, so the request always names a user.
        mListViewUtils = new ListViewUtils<CampaignInfo, CampaignListResponse>(this, null, aq.getView(), R.layout.campaign_item,
                YidumiServerApi.getUserCampaigns(userId == null ? GlobalConstants.MemberId : userId, null),
                new ListViewUtils.Callback<CampaignInfo, CampaignListResponse>() {

                    @Override
                    public String getId(CampaignInfo itemInfo) {
                        return itemInfo.id;
                    }

                    // Opens the detail screen with the campaign's url together with the already
                    // loaded campaign object.
                    @Override
                    public void itemClick(int position, CampaignInfo itemInfo) {
                        CampaignDetailActivity.start(MyCampaignsActivity.this, itemInfo.url, itemInfo);
                    }

                    @Override
                    public void drawItemView(AQuery aq, CampaignInfo itemInfo, int position,
                                             View convertView, ViewGroup parent) {

                        // Every row is drawn by CampaignFragment.drawItem with this activity as
                        // context and the shared preview options.
                        CampaignFragment.drawItem(MyCampaignsActivity.this, aq, itemInfo, position, convertView, parent, previewOptions);

                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {

                    }

                    @Override
                    public void getListDataFinished(String url, CampaignListResponse result, AjaxStatus status) {

                    }

                    // Returns null for a missing response, and getListData also returns null for a
                    // missing data part, so a failed load yields null rather than an exception
                    // here.
                    @Override
                    public CommonListHeader getListHeader(CampaignListResponse campaignListResponse) {
                        return campaignListResponse != null ? campaignListResponse.data : null;
                    }

                    @Override
                    public List<CampaignInfo> getListData(CampaignListResponse campaignListResponse) {
                        return campaignListResponse != null && campaignListResponse.data != null ? campaignListResponse.data.results : null;
                    }
                });
        // Settings come first, then the list display, then the first page request.
        mListViewUtils.cacheTime(-1);
        mListViewUtils.initDisplay();
        mListViewUtils.initData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one placeholder string entry to the outgoing state before the superclass saves its
        // own, so the saved bundle is never empty.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * The back icon plus home-as-up enables the up button, which onOptionsItemSelected turns into
     * finish().
     */
    private void initDisplay() {
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(R.string.my_campains));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initData() {
    }

}
