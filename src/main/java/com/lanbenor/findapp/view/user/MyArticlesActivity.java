/*
 * Shows a paged list of articles written by one user, taken from the "userId" intent extra or,
 * when that extra is absent, from the signed-in member's id. onCreate sets up the action bar and
 * then gives ListViewUtils a server request and a callback. ListViewUtils loads the pages and asks
 * the callback for item ids, row drawing, click handling and how to pull the header and item list
 * out of each response. The activity stays registered on the default EventBus from onCreate until
 * onDestroy, and any article add or delete event reloads the first page.
 */
package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.event.ArticleAddEvent;
import com.lanbenor.findapp.event.ArticleDeleteEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.findapp.view.yidu.YiduRankFragment;
import com.lanbenor.framework.util.BitmapUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyArticlesActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(MyArticlesActivity.class);

    private AQuery aq;

    /**
     * Owner of the listed articles; null means the signed-in member, and both the request and the
     * add-article menu treat null as viewing one's own list.
     */
    public String userId;

    private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;

    private ImageOptions avatarOptions;
    private ImageOptions iconOptions;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-article action appears only for one's own list: either no user id was passed or
        // the passed id belongs to the current member.
        if (userId == null || GlobalConstants.isMyself(userId)) {
            ActionBarUtil.addArticle(this, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yidu_ptrlist_layout);

        aq = new AQuery(this);
        userId = getIntent().getStringExtra("userId");

        // Registered before the list is built so that add and delete events are received from the
        // start; the matching unregister is in onDestroy, and without it the bus would keep
        // referring to this activity after it has finished.
        EventBus.getDefault().register(this);

        initDisplay();
        iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_icon_default, true);
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
        // A null extra falls back to GlobalConstants.MemberId, so the request always names a user.
        // The request is fixed here at creation, and later reloads go through this same
        // ListViewUtils instance.
        mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(this, null, aq.getView(), R.layout.yidu_list_item,
                YidumiServerApi.getTagArticles(null, userId == null ? GlobalConstants.MemberId : userId, null),
                new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {

                    @Override
                    public String getId(ArticleInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, ArticleInfo itemInfo) {
                        ArticleActivity.start(MyArticlesActivity.this, itemInfo.id, itemInfo, null, null, true);
                    }

                            // Row drawing is delegated to YiduRankFragment.drawItem; the final
                            // flag is the negation of isMyself(userId), so it differs between
                            // one's own list and another user's.
                            @Override
                    public void drawItemView(AQuery aq, ArticleInfo itemInfo, int position,
                                             View convertView, ViewGroup parent) {
                        //带Tag
                        YiduRankFragment.drawItem(aq, itemInfo, position, convertView, parent, avatarOptions, previewOptions, !GlobalConstants.isMyself(userId));

                    }

                            @Override
                            public void getListDataStart(int offset, int limit) {

                            }

                    @Override
                    public void getListDataFinished(String url, ArticleListResponse result, AjaxStatus status) {

                    }

                    // Returns null for a missing response, and getListData also returns null when
                    // the data part is missing, so a failed load hands ListViewUtils null instead
                    // of throwing here.
                    @Override
                    public CommonListHeader getListHeader(ArticleListResponse articleListResponse) {
                        return articleListResponse != null ? articleListResponse.data : null;
                    }

                    @Override
                    public List<ArticleInfo> getListData(ArticleListResponse articleListResponse) {
                        return articleListResponse != null && articleListResponse.data != null ? articleListResponse.data.results : null;
                    }
                });
        // Cache time is configured before any request is made, and initData runs last, after the
        // list display has been initialised.
        mListViewUtils.cacheTime(-1);
        mListViewUtils.initDisplay();
        mListViewUtils.initData();
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    private void initDisplay() {
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(R.string.my_articles));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * EventBus delivers this on the main thread, so the list can be reloaded directly. Adding and
     * deleting both trigger the same first-page refresh rather than editing single rows.
     */
    public void onEventMainThread(ArticleAddEvent event) {

        Log.i(TAG, "OnEventMainThread " + event);
        mListViewUtils.reloadFirstPage();
    }

    public void onEventMainThread(ArticleDeleteEvent event) {

        Log.i(TAG, "OnEventMainThread " + event);
        mListViewUtils.reloadFirstPage();
    }
}
