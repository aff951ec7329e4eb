/*
 * Lets the user search the server for apps and pick one to attach to a post being composed. The
 * post's type, title, content, image path, chosen products and chosen apps travel between screens
 * as intent extras. onCreate builds the views in initDisplay, then initData creates the single
 * paged request whose callback feeds showData; key-press search, pull-down and pull-up all reuse
 * that request, changing only its "q" param and range. The search-results adapter and the
 * selected-apps strip stay in step through the selectApp, selectedCount and delete callbacks. Next
 * forwards the state to SelectProductActivity, while Back and Up return the current selection
 * through returnResult.
 */
package com.lanbenor.findapp.view.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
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
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.AndroidAppsList;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.Response.AndroidAppsResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.HorizonListView;

import java.util.ArrayList;

public class SelectAppActivity extends SherlockActivity implements SelectAppsAdapter.SelectApp,
        SelectedAppsAdapter.DeleteInterface {
    private static final String TAG = TagUtil.getTag(SelectProductActivity.class);
    /**
     * Both the first page of a search and each pull-up load ask for this many rows.
     */
    private static final int PAGE_NUM = 10;// page item count
    /**
     * Request code used when opening SelectProductActivity; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQUESTCODEADDAPP = 1;

    private PullToRefreshListView listView;
    private HorizonListView selectedAppListView;
    private AQuery aq;
    private SelectAppsAdapter selectAppsAdapter;
    private SelectedAppsAdapter selectedAppsAdapter;
    /**
     * One request object serves every page. Its finished flag gates getData so only one load runs
     * at a time, and its "q" param holds the current keyword.
     */
    private BaseProtocol<AndroidAppsResponse> request;

    private int type;
    private String title;
    private String content;
    private String imgfile;
    /**
     * Only initData reads this from the incoming intent; it is then passed on unchanged to the
     * next screen and to the result.
     */
    private boolean willPreview = false;

    private ArrayList<ProductInfo> productLists;// 从ISSUE传过来的产品列表
    /**
     * Replaced whenever getIssueParm reads an intent; initData and onActivityResult copy it into
     * both adapters.
     */
    private ArrayList<AndroidApps> listObj;// 已经选过的应用列表

    /* action bar */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The Up arrow acts like Back: the current selection is set as the result before the
        // screen finishes.
        if (itemId == android.R.id.home) {
            returnResult(false);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When at least one reqCode is given, only the first is used, with startActivityForResult, so
     * the caller receives returnResult's intent. Otherwise no result is expected. The isFinished
     * extra is always false here.
     */
    public static void start(Activity activity, int type, String title, String content,
                             String imagePath,
                             ArrayList<AndroidApps> apps, ArrayList<ProductInfo> products, int... reqCode) {
        Intent intent = new Intent(activity, SelectAppActivity.class);
        putExtra(intent, type, title, content, imagePath, apps, products, false);

        if (reqCode != null && reqCode.length > 0) {
            activity.startActivityForResult(intent, reqCode[0]);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Writes the keys that getIssueParm and initData read back. Both lists are read with
     * getSerializableExtra and cast, so they must be ArrayLists.
     */
    public static void putExtra(Intent intent, int type, String title,
                                String content, String imagePath,
                                ArrayList<AndroidApps> apps, ArrayList<ProductInfo> products,
                                boolean isFinished) {
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("imgfile", imagePath);
        intent.putExtra("selectedApps", apps);
        intent.putExtra("selectedProducts", products);
        intent.putExtra("isFinished", isFinished);
    }

    /**
     * Overwrites the fields from the intent. A missing extra leaves the string or list null and
     * type 0. willPreview is not read here. Returns the isFinished flag.
     */
    private boolean getIssueParm(Intent intent) {
        type = intent.getIntExtra("type", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        imgfile = intent.getStringExtra("imgfile");
        productLists = (ArrayList<ProductInfo>) intent
                .getSerializableExtra("selectedProducts");
        listObj = (ArrayList<AndroidApps>) intent
                .getSerializableExtra("selectedApps");
        return intent.getBooleanExtra("isFinished", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_select_layout);
        aq = new AQuery(this);
        selectAppsAdapter = new SelectAppsAdapter(this);
        selectedAppsAdapter = new SelectedAppsAdapter(this);
        // The listeners installed by initDisplay use request, which initData assigns. Both run
        // inside onCreate, so request is set before any user event can reach them.
        initDisplay();
        initData();
    }

    private void initDisplay() {
        getIssueParm(getIntent());

        // The layout's finish button is hidden; this screen moves on only through Next.
        aq.id(R.id.btn_finish).gone();

        aq.id(R.id.searchKey).getEditText().setHint("搜索应用名称");
        aq.id(R.id.searchKey).getEditText()
                .setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // 设置下一步按钮的监听
        aq.id(R.id.btn_next)
                .visible()
                .clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SelectAppActivity.this,
                                SelectProductActivity.class);
                        intent.putExtra("type", type);
                        intent.putExtra("title", title);
                        intent.putExtra("willPreview", willPreview);
                        intent.putExtra("content", content);
                        intent.putExtra("imgfile", imgfile);

                        // The selection is copied into a new list, so the next screen gets a
                        // snapshot rather than the adapter's list.
                        ArrayList<AndroidApps> appList = new ArrayList<AndroidApps>();
                        appList.addAll(selectedAppsAdapter.getItems());
                        intent.putExtra("selectedApps", appList);
                        intent.putExtra("selectedProducts", productLists);
                        // The result comes back in onActivityResult under REQUESTCODEADDAPP.
                        startActivityForResult(intent, REQUESTCODEADDAPP);
                    }
                });

        aq.id(R.id.btn_previous).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnResult(false);
                finish();
            }
        });

        // 初始化actionbar
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "关联应用");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final AutoCompleteTextView searchKey = (AutoCompleteTextView) aq
                .id(R.id.searchKey).getView();
        searchKey.setSelection(searchKey.length());// 将光标移至文字末尾
        searchKey.setCursorVisible(true);
        searchKey.setFocusableInTouchMode(true);
        searchKey.setFocusable(true);
        searchKey.requestFocus();
        searchKey.setThreshold(1);

        searchKey.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter is consumed on both its down and up events, but the search is posted only
                // on ACTION_DOWN, so one press runs one search. The keyboard is hidden on both
                // events.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {
                        @Override
                        public void run() {
                            searchKey(searchKey.getText().toString());
                        }
                    });
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(
                                v.getApplicationWindowToken(), 0);
                    }

                    handled = true;
                }
                return handled;
            }
        });

        listView = (PullToRefreshListView) aq.id(R.id.selectApp_lv).getView();
        listView.getRefreshableView().setAdapter(selectAppsAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // With an empty keyword nothing is requested. onRefreshComplete is posted rather
                // than called directly, so it runs after this refresh callback returns.
                if (TextUtils.isEmpty(searchKey.getText().toString())){
                    CommonUtil.toast(0, "请先输入关键字");
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                } else{

                    // Old rows are cleared only when no load is in progress. If one is running,
                    // getData below also does nothing, but the new keyword is still stored for the
                    // next call.
                    if (request.getFinished()) {
                        selectAppsAdapter.clearItems();
                        selectAppsAdapter.notifyDataSetChanged();
                    }
                    request.params("q", searchKey.getText().toString());
                    getData(0, PAGE_NUM, -1L);
                }
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (TextUtils.isEmpty(searchKey.getText().toString())){
                    CommonUtil.toast(0, "请先输入关键字");
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                } else if (selectAppsAdapter.getCount() >= selectAppsAdapter.getTotal()) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    CommonUtil.toast(0, "已经到底了!");
                } else {
                    // The next page starts at the current row count. It uses the cache refresh
                    // time constant as its expiry, unlike the first page, which passes -1L.
                    getData(selectAppsAdapter.getCount(), PAGE_NUM,
                            GlobalConstants.DefaultCacheRefreshTime);
                }
            }
        });

        selectedAppListView = (HorizonListView) aq.id(R.id.selectedApp_lv)
                .getView();
        selectedAppListView.setAdapter(selectedAppsAdapter);
        // Initial state shows the tip and hides the selected-apps strip; initData shows the strip
        // again if apps were passed in.
        selectedAppListView.setPageMode(HorizonListView.PageMode.ALIGN_CENTER);
        aq.id(R.id.textViewTip).text("请搜索需要添加的应用");
        aq.id(R.id.selectedApp_lv).gone();
        aq.id(R.id.textViewTip).visible();
    }

    /**
     * Always asks for the first page and executes without checking the finished flag, unlike
     * getData. An empty key only shows the tip and leaves the list cleared.
     */
    private void searchKey(String key) {
        selectAppsAdapter.clearItems();// 清除之前的搜索结果
        selectAppsAdapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(key)) {
            request.params("q", key);
            YidumiServerApi.addRange(this.request, 0, PAGE_NUM);
            this.request.execute(aq, -1L);
        } else {
            aq.id(R.id.textViewTip).visible();
        }
    }

    private void getData(int offset, int limit, long expire) {
        if (request.getFinished()) {
            YidumiServerApi.addRange(this.request, offset, limit);
            this.request.execute(aq, expire);
        }
    }

    /**
     * Applies one page of results. A page is appended only when its offset equals the current row
     * count. For example, with 10 rows loaded, a page at offset 10 is added, while a repeat of
     * offset 0 is ignored and only closes the refresh header. A null result or a null list shows a
     * network-error toast.
     */
    private void showData(AndroidAppsList result) {
        if (result != null && result.results != null) {
            if (result.results.size() == 0) {// 未搜索到应用
                // An empty page replaces the list with the not-found tip, and also hides the
                // selected-apps strip, only when it is a first page or the list is empty. An empty
                // later page keeps the rows already shown.
                if (result.offset == 0 || selectAppsAdapter.getCount() <= 0) {
                    selectAppsAdapter.clearItems();// 清除之前的搜索结果
                    selectAppsAdapter.notifyDataSetChanged();
                    aq.id(R.id.textViewTip).text("未搜索到应用");
                    aq.id(R.id.textViewTip).visible();
                    aq.id(R.id.selectedApp_lv).gone();
                }
                listView.onRefreshComplete();
            } else {
                aq.id(R.id.textViewTip).gone();
                
                selectAppsAdapter.setTotal(result.total);
                Log.d(TAG, "offset = " + result.offset + "selectAppsAdapter.getCount() = " + selectAppsAdapter.getCount());
                //兼容双url的bug
                if(result.offset == selectAppsAdapter.getCount()){
                    selectAppsAdapter.addItems(result.results);
                    selectAppsAdapter.notifyDataSetChanged();
                    Log.d(TAG, "total = " + selectAppsAdapter.getTotal() + "selectAppsAdapter.getCount() = " + selectAppsAdapter.getCount());
                    if (selectAppsAdapter.getCount() >= selectAppsAdapter.getTotal()) {
                        // Once every row is loaded, only pull-down stays enabled; otherwise
                        // pull-up is re-enabled for the next page.
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        Log.d(TAG, "PullToRefreshBase.Mode.BOTH");
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }

                    // Here the refresh header closes after 500 ms; the other paths close it at
                    // once.
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 500);
                } else {
                    listView.onRefreshComplete();
                }
            }
        } else {
            Toast.makeText(this, "网络错误！", Toast.LENGTH_SHORT).show();
            listView.onRefreshComplete();
        }
    }

    /**
     * Builds the request with null arguments; the keyword and range are set later, per search. The
     * callback runs after each execute and passes the response's data to showData, or null when
     * the whole response is null.
     */
    private void initData() {
        request = YidumiServerApi.getApps(null, null);
        request.callback(new AjaxCallback<AndroidAppsResponse>() {
            @Override
            public void callback(String url, AndroidAppsResponse result,
                                 AjaxStatus status) {
                if (AQUtility.isDebug())
                    Log.i(TAG, "searchApps() return from " + status.getSource()
                            + ".\n" + new Gson().toJson(result));

                request.getFinished();
                showData(result != null ? result.data : null);
            }
        });

        // 读取传入的参数
        Intent getIntent = this.getIntent();
        // Rereads the extras that getIssueParm already set, and adds willPreview, which only this
        // method reads.
        title = getIntent.getStringExtra("title");
        content = getIntent.getStringExtra("content");
        imgfile = getIntent.getStringExtra("imgfile");
        willPreview = getIntent.getBooleanExtra("willPreview", false);
        productLists = (ArrayList<ProductInfo>) getIntent
                .getSerializableExtra("selectedProducts");
        listObj = (ArrayList<AndroidApps>) getIntent
                .getSerializableExtra("selectedApps");

        // The incoming apps fill the strip and also become the search adapter's selection, so
        // matching rows draw checked.
        if (listObj != null) {
            selectedAppsAdapter.clearItems();
            selectedAppsAdapter.addItems(listObj);
            selectAppsAdapter.addSelectedItems(listObj);
        }
        selectedAppsAdapter.notifyDataSetChanged();
        // The strip starts hidden in initDisplay and is shown only when apps came in.
        if (selectedAppsAdapter.getCount() > 0) {
            aq.id(R.id.selectedApp_lv).visible();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        StatUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatUtil.onResume(this);
    }

    @Override
    public int selectedCount() {
        return selectedAppsAdapter.getCount();
    }

    /**
     * With isFinish true the intent carries only that flag. Otherwise it carries the full state,
     * including a copy of the current selection, so the caller can restore it; selectedProducts is
     * left out when null. The result code is RESULT_OK in both cases.
     */
    private void returnResult(boolean isFinish) {
        Intent intent = new Intent();
        if (isFinish) {
            intent.putExtra("isFinished", isFinish);
        } else {
            ArrayList<AndroidApps> appList = new ArrayList<AndroidApps>();
            appList.addAll(selectedAppsAdapter.getItems());

            intent.putExtra("type", type);
            intent.putExtra("selectedApps", appList);
            if (productLists != null) {
                intent.putExtra("selectedProducts", productLists);
            }
            intent.putExtra("title", title);
            intent.putExtra("willPreview", willPreview);
            intent.putExtra("content", content);
            intent.putExtra("imgfile", imgfile);
            intent.putExtra("isFinished", isFinish);
        }
        setResult(RESULT_OK, intent);
    }

    @Override
    public void selectApp(final ArrayList<AndroidApps> appList) {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                selectedAppsAdapter.clearItems();
                selectedAppsAdapter.addItems(appList);
                selectedAppsAdapter.notifyDataSetChanged();
                if (selectedAppsAdapter.getCount() > 0) {
                    aq.id(R.id.selectedApp_lv).visible();
                } else {
                    aq.id(R.id.selectedApp_lv).gone();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        returnResult(false);
        finish();
        super.onBackPressed();
    }

    @Override
    public void delete(AndroidApps app) {
        selectAppsAdapter.deleteItem(app);
        selectAppsAdapter.notifyDataSetChanged();
        selectedAppsAdapter.notifyDataSetChanged();
        if (selectedAppsAdapter.getCount() > 0) {
            aq.id(R.id.selectedApp_lv).visible();
        } else {
            aq.id(R.id.selectedApp_lv).gone();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODEADDAPP) {
            boolean isFinished = data.getBooleanExtra("isFinished", false);
            // When the next screen reports isFinished, this screen passes only that flag back and
            // closes too, so the whole chain of screens unwinds.
            if (isFinished) {
                returnResult(isFinished);
                finish();
            } else {
                // Otherwise the returned state replaces the fields, and the selection is restored
                // in both adapters, as in initData.
                getIssueParm(data);
                if (listObj != null) {
                    selectedAppsAdapter.clearItems();
                    selectedAppsAdapter.addItems(listObj);
                    selectAppsAdapter.addSelectedItems(listObj);
                }
                if (data.hasExtra("selectedProducts") && data.getSerializableExtra("selectedProducts") != null) {
                    productLists = (ArrayList<ProductInfo>) data
                            .getSerializableExtra("selectedProducts");
                }

                selectedAppsAdapter.notifyDataSetChanged();
                if (selectedAppsAdapter.getCount() > 0) {
                    aq.id(R.id.selectedApp_lv).visible();
                }
            }
        }
    }
}
