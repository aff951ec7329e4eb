package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicListRespense;
import com.lanbenor.findapp.event.IssuePicDelEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.yidu.YiduIssuePicFragment;
import com.lanbenor.framework.util.BitmapUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 我的图集列表页面
 */
public class MyPicSetActivity extends SherlockFragmentActivity {
    /**
     * Log tag for this screen, used when a picture-set deletion event arrives.
     */
    private static final String TAG = TagUtil.getTag(MyPicSetActivity.class);
    private AQuery aq;

    private ListViewUtils<IssuePicInfo, IssuePicListRespense> mListViewUtils;

    /**
     * Taken from the "userId" extra. When it is null, the list request and the detail screen both
     * fall back to GlobalConstants.MemberId.
     */
    public String userId;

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

        // Must be read before initDisplay and the list request, since both depend on it.
        userId = getIntent().getStringExtra("userId");
        aq = new AQuery(this);
        // Paired with the unregister in onDestroy. Until then the bus delivers IssuePicDelEvent to
        // onEventMainThread.
        EventBus.getDefault().register(this);
        initDisplay();

        // These are created before the list is built because drawItemView reads both fields for
        // every row.
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

        // The request URL is fixed here with the resolved user id. Showing another user needs a
        // new ListViewUtils.
        mListViewUtils = new ListViewUtils<IssuePicInfo, IssuePicListRespense>(this, null,
                aq.getView(), R.layout.yidu_item_issuepic,
                YidumiServerApi
                        .getTagIssuePics(null, userId == null ? GlobalConstants.MemberId : userId, null),
                new ListViewUtils.Callback<IssuePicInfo, IssuePicListRespense>() {

                    @Override
                    public String getId(IssuePicInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, IssuePicInfo itemInfo) {
                        // Passes the whole loaded list and its size, so the detail screen can page
                        // through the same items with the same fallback user id.
                        IssuePicDetailActivity.start(MyPicSetActivity.this,
                                mListViewUtils.getAdapter().getList(), position,
                                mListViewUtils.getAdapter().getSize(), null,
                                userId == null ? GlobalConstants.MemberId : userId);
                    }

                    @Override
                    public void drawItemView(AQuery aq, IssuePicInfo itemInfo, int position,
                            View convertView, ViewGroup parent) {
                        YiduIssuePicFragment.drawItem(aq, itemInfo, position, convertView, parent,
                                avatarOptions, previewOptions);
                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {

                    }

                    @Override
                    public void getListDataFinished(String url, IssuePicListRespense result,
                            AjaxStatus status) {

                    }

                    @Override
                    public CommonListHeader getListHeader(
                            IssuePicListRespense response) {
                        // A missing response yields null instead of throwing.
                        return response != null ? response.data : null;
                    }

                    @Override
                    public List<IssuePicInfo> getListData(IssuePicListRespense response) {
                        return response != null && response.data != null ? response.data.results
                                : null;
                    }

                }).cacheTime(-1l);
        mListViewUtils.initDisplay();
        mListViewUtils.initData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the saved-state Bundle non-empty, the workaround named by the key. The value is
        // never read in this class.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDisplay() {
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(
                GlobalConstants.isMyself(userId) ? R.string.my_picset : R.string.her_picset));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * EventBus finds this method by its name and runs it on the main thread. Any IssuePicDelEvent
     * reloads the list from the first page, whichever picture set was deleted.
     */
    public void onEventMainThread(IssuePicDelEvent event) {
        Log.i(TAG, "onEventMainThread " + event);
        mListViewUtils.reloadFirstPage();
    }
}
