/*
 * Shows a pageable, searchable list of users in a pull-to-refresh list, backed by
 * SubscribeUserAdapter. One request object serves both the plain listing and the search; getData
 * and getSearchData set its query and range and run it, but only when no earlier run is still
 * pending. Clearing the list to reload while a fetch is in flight sets reloadPending; the late
 * reply is then discarded and the first page is fetched again. Replies append a page, and the
 * reported total decides whether pulling up can load more. Coming back from a user's document list
 * with RESULT_OK reloads from the first page.
 */
package com.lanbenor.findapp.view.subscribe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.UserListResponse;
import com.lanbenor.findapp.bean.prot30.UserList;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

public class SubscribeUserFragment extends SherlockFragment{

    private static final String TAG = TagUtil.getTag(SubscribeUserFragment.class);
    /**
     * Page size for every fetch, both the first page and pull-up paging.
     */
    private static final int PAGE_NUM = 15;
    /**
     * Request code for the document-list screen, matched in onActivityResult.
     */
    private static final int PAGE_RETURN = 1;
    private AQuery aq;
    private PullToRefreshListView listview;
    private SubscribeUserAdapter adapter;
    private BaseProtocol<UserListResponse> request;
    private String searchText;
    private boolean bShowSearchResult;
    /**
     * Set when the list is cleared for a new first page while a fetch is in flight: that fetch's
     * reply is skipped and the first page is requested again.
     */
    private boolean reloadPending;
    private String mUserId;
    private EditText searchview;
    private LoadingDialog loadingDialog;

    public SubscribeUserFragment() {
    }

    /**
     * The id is also stored in the arguments so onCreateView can restore it when the system
     * recreates the fragment through the empty constructor.
     */
    public SubscribeUserFragment(String userId) {
        mUserId = userId;
        Bundle args = new Bundle();
        args.putString("userId", userId);
        setArguments(args);
            }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system recreates gets its user back from the arguments.
        if (getArguments() != null) mUserId = getArguments().getString("userId");
        View view=inflater.inflate(R.layout.subscribeuser_layout, container, false);
        aq = new AQuery(getActivity(), view);
        adapter = new SubscribeUserAdapter(getActivity());
        bShowSearchResult = false;
        initDisplay();
        initData();
        return view;
    }

    /**
     * If a fetch is running, the getData or getSearchData call below does nothing; reloadPending
     * makes the callback repeat the first-page request once that fetch returns.
     */
    private void startSearch() {
        adapter.clearItems();
        reloadPending = !request.getFinished();
        searchText = searchview.getText().toString().trim();
        if (TextUtils.isEmpty(searchText)) {
            getData(0, PAGE_NUM, -1);
        } else {
            getSearchData(0, PAGE_NUM, -1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks PAGE_RETURN, which matches the code 1 passed to startActivityForResult in the
        // item click handler.
        if (resultCode == Activity.RESULT_OK && requestCode == PAGE_RETURN) {
            changeSubscription();
        }
    }
    private void initDisplay() {
        loadingDialog=(LoadingDialog) aq.id(R.id.loadingDialog).getView();

        searchview = (EditText)aq.id(R.id.subscription_textview).getView();
        searchview.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Both the down and up Enter events are consumed and both hide the keyboard, but
                // only the down event starts a search, so one key press runs one search.
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            startSearch();
                        }
                    });
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    result = true;
                }
                return result;
            }
        });

        listview = (PullToRefreshListView)aq.id(R.id.subscription_list).getView();

        listview.setAdapter(adapter);
        adapter.setParent(listview.getRefreshableView());
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                        intent.setClass(aq.getContext(), SubscribeDocListActivity.class);
                // Subtracting 1 accounts for the list header, which takes list position 0 ahead of
                // the adapter's items.
                intent.putExtra("userId", adapter.getItem(position-1).id);
                intent.putExtra("title", adapter.getItem(position-1).nickName);
                intent.putExtra("isSub", adapter.getItem(position-1).hasSub);
                startActivityForResult(intent, 1);
            }
        });
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                changeSubscription();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With every row loaded, the pull is ended at once; onRefreshComplete is posted so
                // it runs after this listener returns.
                if (adapter.getCount() >= adapter.getSize()) {
                    listview.post(new Runnable() {
                        @Override
                        public void run() {
                            listview.onRefreshComplete();
                        }
                    });
                    CommonUtil.toast(0, "已经到底了!");
                } else {
                    // The next page continues the current mode, starting at the number of rows
                    // already loaded.
                    if (bShowSearchResult) {
                        getSearchData(adapter.getCount(), PAGE_NUM, -1);
                    } else {
                        getData(adapter.getCount(), PAGE_NUM, -1);
                    }
                }
            }
        });
    }

    private void initData() {
        // Without a user id the fragment lists users in general; with one it lists that user's
        // subscribed users. The choice is fixed for the fragment's lifetime.
        if (TextUtils.isEmpty(mUserId)) {
            request = YidumiServerApi.getUsersByTag(null, null);
        } else {
            request = YidumiServerApi.getSubscribesUsersByTag(mUserId);        }
        request.callback(new AjaxCallback<UserListResponse>() {
            @Override
            public void callback(String url, final UserListResponse result, AjaxStatus status) {
                if (AQUtility.isDebug()) Log.i(TAG, "getUserRecommendBlogList() return from " + status.getSource() + ".\n" + new Gson().toJson(result));

                listview.onRefreshComplete();
                // This reply belongs to a list that has since been cleared, so it is dropped. The
                // reload is posted so it runs after this callback returns, when the request
                // reports finished and can run again.
                if (reloadPending) {
                    reloadPending = false;
                    listview.post(new Runnable() {
                        @Override
                        public void run() {
                            changeSubscription();
                        }
                    });
                    return;
                }
                // A failed fetch leaves the list as it was and offers a retry that refetches the
                // first page in the current mode.
                if (result == null) {
                    if (loadingDialog != null) {
                        loadingDialog.fail(new LoadingDialog.ClickListener() {
                            @Override
                            public void onClick() {
                                adapter.clearItems();
                                if (bShowSearchResult) {
                                    getSearchData(0, PAGE_NUM, -1);
                                } else {
                                    getData(0, PAGE_NUM, -1);
                                }
                            }
                        });
                    }
                    return;
                } else {
                    loadingDialog.cancel();
                }

                // Skips the update when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    showList(result.data, false);
                }
            }
        });
        getData(0, PAGE_NUM, -1);

    }

    private void getData(int offset, int limit, long expire) {
        // The mode is recorded here, so later paging, retries and a pending reload follow the
        // same kind of query.
        bShowSearchResult = false;
        // A call made while a fetch is pending is silently ignored, apart from the mode change
        // above.
        if (request.getFinished()) {
            loadingDialog.show();
            ((YidumiServerApi) request).urlParams("q", "");
            YidumiServerApi.addRange(request, offset, limit);
            request.execute(aq, expire);
        }
    }

    private void getSearchData(int offset, int limit, long expire) {
        bShowSearchResult = true;
        if (request.getFinished()) {
            loadingDialog.show();

            ((YidumiServerApi) request).urlParams("q", searchText);
            YidumiServerApi.addRange(request, offset, limit);
            request.execute(aq, expire);
        }
    }

    /**
     * Results are appended unless bClean is set; the callback always passes false because clearing
     * happens before the request starts.
     */
    private void showList(UserList result, boolean bClean) {
        aq.id(R.id.subject_no_list_img).visible();
        if (result.results == null) {
            CommonUtil.toast(0, "网络错误！");
        } else {
            if(bClean) {
                adapter.clearItems();
            }

            // With zero results, for example an unmatched search, the empty image stays visible
            // for 3 seconds before the plain listing is reloaded.
            if(result.total == 0){
                AQUtility.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bShowSearchResult = false;
                        changeSubscription();
                    }
                }, 3000);
            } else {
                // Sets the mode from loaded count against total. For example, with total 40, after
                // the first page of 15 the count is below 40, so pull-up stays on; once 40 rows
                // are loaded only pull-down remains.
                adapter.setSize(result.total);
                adapter.addItems(result.results);
                adapter.notifyDataSetChanged();
                if (adapter.getCount() >= adapter.getSize()) {
                    listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    listview.setMode(PullToRefreshBase.Mode.BOTH);
                }
                aq.id(R.id.subject_no_list_img).gone();
            }
        }
    }

    /**
     * The flags select only the start, or pull-down, loading layout, whose label is blanked and
     * whose icon is removed.
     */
    public static void setPullToRefreshText(PullToRefreshListView pullToRefresh){
        pullToRefresh.getLoadingLayoutProxy(true, false).setPullLabel(" ");
        pullToRefresh.getLoadingLayoutProxy(true, false).setLoadingDrawable(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("", "");
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the first page in whichever mode was last used; a fetch still in flight is handled
     * through reloadPending, as in startSearch.
     */
    public void changeSubscription(){
        adapter.clearItems();
        reloadPending = !request.getFinished();
        if (!bShowSearchResult) {
            getData(0, PAGE_NUM, -1);
        } else {
            getSearchData(0, PAGE_NUM, -1);
        }
    }
}
