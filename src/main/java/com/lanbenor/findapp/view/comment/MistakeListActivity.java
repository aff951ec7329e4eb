/*
 * Shows the paginated list of comments for the article passed in the launching intent, and lets
 * the user back a comment or argue against it. One request object is built in initData and reused
 * for every page: getData sets its range and runs it, and its callback passes each response to
 * showList, which appends to the adapter or replaces its contents. A pull-down sets isWillClear so
 * the next response replaces the list, and a pull-up asks for the next page starting at the
 * adapter's current count until that count reaches the server total. Tapping an entry puts a
 * MistakeListSupportFragment into the bottom SlidingLayer, which the fragment reaches through the
 * public slidingView and adapter fields.
 */
package com.lanbenor.findapp.view.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleComment;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.Response.ArticleCommentListReponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;

public class MistakeListActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(MistakeListActivity.class);

    /**
     * Page size for every request; a pull-up asks for the next 15 items after those already
     * loaded.
     */
    private static final int PAGE_NUM = 15;

    /**
     * Result codes given to the caller: RESULT_BACK when leaving through the action bar home
     * button, RESULT_FINDMISTAKE when leaving through the find button.
     */
    public static final int RESULT_BACK = 1;
    public static final int RESULT_FINDMISTAKE = 2;

    private AQuery aq;

    private ArticleInfo mArticleInfo;

    private PullToRefreshListView listview;
    public MistakeListAdapter adapter;

    /**
     * Dimming overlay shown while the bottom layer is open; tapping it closes the layer.
     */
    private ViewGroup slidingMask;

    public SlidingLayer slidingView;
    private MistakeListSupportFragment mSupport;

    LoadingDialog loadingDialog;

    // net request
    private BaseProtocol<ArticleCommentListReponse> request;

    /**
     * Set by a pull-down so that showList empties the adapter before adding the next response;
     * showList clears it again.
     */
    boolean isWillClear;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sets the result before finish so the caller can tell a home-button exit from the find
        // button.
        if (item.getItemId() == android.R.id.home) {
            this.setResult(RESULT_BACK);
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mistakelist_layout);

        aq = new AQuery(this);
        adapter = new MistakeListAdapter(this);

        // initDisplay must run first, because initData reads mArticleInfo, which initDisplay sets,
        // and its callback uses the list view.
        this.initDisplay();

        this.initData();
    }

    private void initDisplay() {
        mArticleInfo = (ArticleInfo) this.getIntent().getSerializableExtra(ArticleInfo.class.getName());

        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "找茬");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        slidingView = (SlidingLayer) findViewById(R.id.mistakelist_bottomMenu);
        // Dragging is switched off, so the layer opens only when an entry is tapped and closes
        // through the mask, the fragment's buttons, back or onPause.
        slidingView.setSlidingEnabled(false);
        slidingMask = (ViewGroup) findViewById(R.id.mistakelist_bottomMask);
        slidingView.setOnInteractListener(new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpen() {
                slidingMask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClose() {
                slidingMask.setVisibility(View.GONE);
            }

            @Override
            public void onClosed() {
            }
        });
        slidingMask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slidingView.closeLayer(true);
            }
        });

        aq.id(R.id.mistakelist_findbtn).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MistakeListActivity.this.setResult(RESULT_FINDMISTAKE);
                MistakeListActivity.this.finish();
            }
        });

        listview = (PullToRefreshListView) aq.id(R.id.mistakelist_list).getView();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list counts positions one higher than the adapter does, so
                // the position is shifted down by one. If the result is out of range, for example
                // -1, getItem returns null and the tap is ignored.
                position -= 1;
                ArticleComment data = adapter.getItem(position);
                if (data != null) {
                    // Entries with status 2 cannot be backed or opposed, so a toast appears and no
                    // panel opens.
                    if (data.status == 2) {
                        Toast.makeText(aq.getContext(), "该找茬已被屏蔽，不能进行支持和反对哦~", Toast.LENGTH_SHORT).show();
                    } else {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // A new fragment is built for each tap, so its requests and buttons are
                        // bound to the comment that was tapped.
                        mSupport = new MistakeListSupportFragment(data);
                        ft.replace(R.id.mistakelist_bottomLayout, mSupport);
                        ft.commit();
                        slidingView.openLayer(true);
                    }
                }
            }
        });

        // set pull refresh listener
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Marks the next response as a replacement and asks for the first page again.
                isWillClear = true;
                getData(0, PAGE_NUM, -1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // All server items are already loaded, for example 30 of 30. The refresh is ended
                // through post, so it runs after this listener returns, and no request is sent.
                if (adapter.getCount() >= adapter.getSize()) {

                    listview.post(new Runnable() {

                        @Override
                        public void run() {
                            listview.onRefreshComplete();
                        }
                    });
                    CommonUtil.toast(0, "已经到底了!");
                } else {
                    // The offset is the number of items loaded so far: with 15 loaded, this asks
                    // for items from 15 on, 15 at most.
                    getData(adapter.getCount(), PAGE_NUM, -1);
                }
            }
        });
    }

    private void initData() {
        this.isWillClear = false;

        loadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();

        request = YidumiServerApi.getArticleFindMistake(mArticleInfo.id);
        request.callback(new AjaxCallback<ArticleCommentListReponse>() {
            @Override
            public void callback(String url, ArticleCommentListReponse result, AjaxStatus status) {
                // In debug mode, the response is logged as JSON together with the source
                // AjaxStatus reports.
                if (AQUtility.isDebug()) {
                    Gson gson = new Gson();
                    Log.i(TAG,
                            "getNewestList() return from " + status.getSource() + ".\n" + gson.toJson(result));
                }

                // Every response, failed ones included, closes the loading dialog and ends the
                // pull animation.
                loadingDialog.cancel();
                listview.onRefreshComplete();
                showList(result);
            }
        });
        // The loading dialog appears for the first load only when the global flag is on; the
        // callback cancels it in any case.
        if (GlobalConstants.DefaultShowProgressDialog) {
            loadingDialog.show();
        }
        this.getData(0, PAGE_NUM, -1);

    }

    /**
     * get data from server, only when the previous request has finished
     * 
     * @param offset
     *            the offset
     * @param need
     *            page will see item number
     * @param expire
     *            cache time
     */
    private void getData(int offset, int need, long expire) {
        // A call is dropped while the shared request is still in flight, so quick repeated pulls
        // send only one request at a time.
        if (request != null && request.getFinished()) {
            YidumiServerApi.addRange(this.request, offset, need);
            this.request.execute(aq, expire);
        }
    }

    private void showList(ArticleCommentListReponse result) {
        // On a pull-down the list is emptied even if the response then turns out to be null.
        if (isWillClear) {
            isWillClear = false;
            adapter.clearItems();
        }
        // The empty-list image is shown first and hidden only when a page is actually added.
        aq.id(R.id.mistakelist_no_list_img).visible();
        if (result != null && result.data != null && result.data.results != null) {
            if (result.data.results.size() == 0) {
                int offset = result.data.offset;
            } else {
                // A page is added only if its offset equals the number of items already loaded.
                // With 30 loaded, a late response for offset 15 is discarded and nothing is
                // duplicated; after a clear the count is 0, so offset 0 matches. The server total
                // is stored here for the pull-up check.
                if (result.data.offset == adapter.getCount()) {
                    adapter.setSize(result.data.total);
                    adapter.addItems(result.data.results);
                    adapter.notifyDataSetChanged();
                    aq.id(R.id.mistakelist_no_list_img).gone();
                }
            }
        } else {
            // A null response, or one missing data or results, is reported as a network error
            // toast.
            CommonUtil.toast(0, "网络错误！");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes an open bottom panel when the activity leaves the foreground.
        if (slidingView != null && slidingView.isOpened()) {
            slidingView.closeLayer(true);
        }
        StatUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatUtil.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open bottom panel first; only when the panel is already closed does it
        // leave the activity.
        if (slidingView != null) {
            if (slidingView.isOpened()) {
                slidingView.closeLayer(true);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

}
