/*
 * Lets the user search apps on the server by keyword and pick up to five of them, then hands the
 * picked list back to the caller. onCreate builds the two adapters. initDisplay then wires the
 * search box and the pull-to-refresh list, and initData builds the one shared request whose
 * callback sends every reply to showData. Checkbox clicks in the results call selectApp, which
 * rebuilds the horizontal bar of picks; tapping an icon in that bar calls delete, which unchecks
 * the app in the results. Picks arrive in the "selectedApps" extra and go back in the same extra
 * through returnResult, on the home button or the back key.
 */
package com.lanbenor.findapp.view.issue;

import android.content.Context;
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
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
import com.lanbenor.findapp.bean.prot30.Response.AndroidAppsResponse;
import com.lanbenor.findapp.protocol.BaseUrlParmProtocol;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.HorizonListView;

import java.util.ArrayList;

/**
 * 选择应用界面
 * 
 * @packagename com.lanbenor.findapp.view.issue
 * 
 */
public class DocSelectAppActivity extends SherlockFragmentActivity implements DocSelectAppsAdapter.SelectApp, DocSelectedAppsAdapter.DeleteInterface{

	/**
	 * Log tag 标识
	 */
	private static final String TAG = TagUtil.getTag(DocSelectAppActivity.class);
	/**
	 * 一页搜索的元素的个数
	 */
	private static final int PAGE_NUM = 10;

	/**
	 * Shared query helper, used for view lookups and as the context handed to request.execute.
	 */
	private AQuery aq;
	private PullToRefreshListView listView;
	/**
	 * Adapter for the search results; it also holds the set of checked apps.
	 */
	private DocSelectAppsAdapter selectAppsAdapter;
	/**
	 * Created once in initData and reused for every search and page: searchKey sets its keyword,
	 * and getData only changes its range.
	 */
	private BaseProtocol<AndroidAppsResponse> request;
	/**
	 * Backs the horizontal bar of apps picked so far; its count is what the results adapter checks
	 * against the limit of five, through selectedCount.
	 */
	private DocSelectedAppsAdapter docSelectedAppsAdapter;
	private HorizonListView selectedAppListView;

	/**
	 * init menu from menu file
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * attact menu event
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The up button sets the current picks as the result first, so the caller gets them just
		// as with the back key.
		switch (item.getItemId()) {
		case android.R.id.home:
			returnResult();
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_selectapp_layout);

		aq = new AQuery(this);
		selectAppsAdapter = new DocSelectAppsAdapter(this);
		docSelectedAppsAdapter = new DocSelectedAppsAdapter(this);
		initDisplay();
		initData();
	}

	/**
	 * 初始化界面，包括ActionBar以及listView
	 */
	private void initDisplay() {
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "选择应用/游戏");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final AutoCompleteTextView searchKey = (AutoCompleteTextView) aq.id(R.id.searchKey).getView();
		// 将光标移至文字末尾
		searchKey.setSelection(searchKey.length());
		searchKey.setCursorVisible(true);
		searchKey.setFocusableInTouchMode(true);
		searchKey.setFocusable(true);
		searchKey.requestFocus();
		// A threshold of 1 lets the field offer suggestions after a single typed character.
		searchKey.setThreshold(1);
		searchKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchKey.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter is consumed on both key down and key up, so it triggers nothing else, but
				// the search is posted only once, on the down event; the keyboard is hidden in
				// both cases.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// 执行搜索动作
					if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {
						@Override
						public void run() {
							searchKey(searchKey.getText().toString());
						}
					});

					InputMethodManager inputMethodManager = ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
					if (inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					result = true;
				}
				return result;
			}
		});
		listView = (PullToRefreshListView) aq.id(R.id.selectApp_lv).getView();
		listView.getRefreshableView().setAdapter(selectAppsAdapter);

		// 添加上拉刷新事件
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without a keyword no request is made, and the refresh spinner is ended through a
				// post to the list.
				if (TextUtils.isEmpty(searchKey.getText().toString())) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请先输入关键字");
					listView.post(new Runnable() {

						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
					return;
				}
				// 清空所有数据，重新发送请求
				selectAppsAdapter.clearItems();
				// Clearing first leaves the count at 0, so the reply with offset 0 matches in
				// showData. No "q" is set here, so the request reuses the keyword last set by
				// searchKey.
				getData(0, PAGE_NUM, -1L);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up needs a keyword just like pull-down.
				if (TextUtils.isEmpty(searchKey.getText().toString())) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "请先输入关键字");
					listView.post(new Runnable() {

						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
					return;
				}
				// 已经到底了
				if (selectAppsAdapter.getCount() >= selectAppsAdapter.getTotal()) {
					// Nothing more to fetch once count reaches total, e.g. 23 of 23. Otherwise the
					// next page starts at the current count: with 10 loaded and PAGE_NUM 10, it
					// asks for 10 items from offset 10.
					listView.post(new Runnable() {

						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
					CommonUtil.toast(Toast.LENGTH_SHORT, "已经到底了!");
					return;
				}

				// 刷新获取数据
				getData(selectAppsAdapter.getCount(), PAGE_NUM, GlobalConstants.DefaultCacheRefreshTime);
			}
		});

		// 已选择的应用列表
		selectedAppListView = (HorizonListView) aq.id(R.id.selectedApp_lv).getView();
		// Picks are shown centred in a horizontal list.
		selectedAppListView.setAdapter(docSelectedAppsAdapter);
		// 设置居中显示
		selectedAppListView.setPageMode(HorizonListView.PageMode.ALIGN_CENTER);
		aq.id(R.id.textViewTip).text("请搜索需要添加的应用或游戏");
		// The bar stays hidden until initData or selectApp finds at least one pick.
		aq.id(R.id.selectedApp_lv).gone();
		aq.id(R.id.textViewTip).visible();

	}

	/**
	 * 请求接口获取搜索结果
	 * 
	 * @param key
	 *            搜索的关键字
	 */
	private void searchKey(String key) {
		// Old results are cleared before sending, so the reply at offset 0 lines up with a count
		// of 0 in showData.
		selectAppsAdapter.clearItems();
		selectAppsAdapter.notifyDataSetChanged();
		if (!TextUtils.isEmpty(key)) {
			((BaseUrlParmProtocol) request).urlParams("q", key);
			// The cast gives access to urlParams for the "q" keyword; request comes from initData,
			// so a search relies on onCreate having finished.
			YidumiServerApi.addRange(request, 0, PAGE_NUM);
			request.execute(aq, -1L);
		} else {
			// An empty keyword sends nothing and only shows the tip again.
			aq.id(R.id.textViewTip).visible();
		}
	}

	/**
	 * Sends only when request exists and getFinished returns true; otherwise nothing is sent and
	 * the pull waits on the reply already pending.
	 */
	private void getData(int start, int currentCount, long cacheTime) {
		if (request != null && request.getFinished()) {
			YidumiServerApi.addRange(request, start, currentCount);
			request.execute(aq, -1L);
		}
	}

	/**
	 * 显示搜索结果
	 * 
	 * @param result
	 *            服务器返回的搜索结果
	 */
	private void showData(AndroidAppsResponse result) {
		// A null reply, or one without data or results, is reported as a network error.
		if (result != null && result.data != null && result.data.results != null) {
			// For an empty page, the results are wiped only on a fresh search (offset 0) or when
			// nothing is shown yet; an empty later page leaves the loaded rows in place.
			if (0 == result.data.results.size()) {
				// 如果是刷新状态，已经出现了搜索结果则直接不处理，等于0的情况表示结果已经搜索完全
				if (result.data.offset == 0 || selectAppsAdapter.getCount() <= 0) {
					selectAppsAdapter.clearItems();
					selectAppsAdapter.notifyDataSetChanged();
					aq.id(R.id.textViewTip).text("未搜索到应用");
					aq.id(R.id.textViewTip).visible();
					aq.id(R.id.selectedApp_lv).gone();
				}
				listView.onRefreshComplete();
			} else {
				aq.id(R.id.textViewTip).gone();
				selectAppsAdapter.setTotal(result.data.total);

				Log.d(TAG, "offset = " + result.data.offset + "selectAppsAdapter.getCount() = " + selectAppsAdapter.getCount());
				// 只处理当前正确的元素
				if (result.data.offset == selectAppsAdapter.getCount()) {
					// A page is appended only when its offset equals the rows already shown, so a
					// late reply for another offset is dropped and rows are never duplicated.
					// Example: 10 shown and a reply at offset 10 is appended; a reply at offset 0
					// is dropped.
					selectAppsAdapter.addItems(result.data.results);
					selectAppsAdapter.notifyDataSetChanged();
					Log.d(TAG, "total = " + selectAppsAdapter.getTotal() + "selectAppsAdapter.getCount() = " + selectAppsAdapter.getCount());
					// 已经到底了
					if (selectAppsAdapter.getCount() >= selectAppsAdapter.getTotal()) {
						// Once every item in total is loaded, pull-up is switched off and only
						// pull-down stays. For example, 23 of 23 loaded gives PULL_FROM_START,
						// while 20 of 23 gives BOTH.
						listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						Log.d(TAG, "PullToRefreshBase.Mode.BOTH");
						listView.setMode(PullToRefreshBase.Mode.BOTH);
					}

					// 延迟500ms关闭，保证个数更新正常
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

	@SuppressWarnings("unchecked")
	private void initData() {

		// Built once with null arguments; searchKey and getData fill in its URL parameters later.
		request = YidumiServerApi.getApps(null, null);
		// 增加回调
		@SuppressWarnings("rawtypes")
		AjaxCallback<AndroidAppsResponse> cb = new AjaxCallback<AndroidAppsResponse>() {
			@Override
			public void callback(String url, final AndroidAppsResponse res, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "searchApps() return from " + status.getSource() + ".\n" + new Gson().toJson(res));
				}
				request.getFinished();
				// Every reply, from a search or from paging, goes through showData.
				showData(res);
			}
		};
		request.callback(cb);

		// 将选择的App添加进来
		ArrayList<AndroidApps> listObj = (ArrayList<AndroidApps>) getIntent().getSerializableExtra("selectedApps");
		// Earlier picks fill the bar and also preset the checked set, so the same apps show as
		// checked in the results.
		if (listObj != null) {
			docSelectedAppsAdapter.clearItems();
			docSelectedAppsAdapter.addItems(listObj);
			selectAppsAdapter.addSelectedItems(listObj);
		}
		docSelectedAppsAdapter.notifyDataSetChanged();

		// initDisplay hid the bar, so it is shown only when there are picks.
		if (docSelectedAppsAdapter.getCount() > 0) {
			aq.id(R.id.selectedApp_lv).visible();
		}
	}

	// 统计相关
	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}

	// 统计相关
	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}

	@Override
	public int selectedCount() {
		// The results adapter compares this with its limit before checking another app.
		return docSelectedAppsAdapter.getCount();
	}

	@Override
	public void selectApp(final ArrayList<AndroidApps> appList) {
		AQUtility.post(new Runnable() {

			@Override
			public void run() {
				docSelectedAppsAdapter.clearItems();
				docSelectedAppsAdapter.addItems(appList);
				docSelectedAppsAdapter.notifyDataSetChanged();
				if (docSelectedAppsAdapter.getCount() > 0) {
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

	public void onBackPressed() {
		// Picks are set as the result before finishing, so the back key keeps them as well.
		returnResult();
		super.onBackPressed();
	};

	/**
	 * 选择好的应用集，添加到activity请求intent中
	 */
	private void returnResult() {
		// 执行选择的结果,选择的应用列表
		Intent intent = new Intent();
		// getItems returns the adapter's backing list, so its items are copied into a fresh
		// ArrayList for the extra.
		ArrayList<AndroidApps> appList = new ArrayList<AndroidApps>();
		appList.addAll(docSelectedAppsAdapter.getItems());
		intent.putExtra("selectedApps", appList);
		setResult(RESULT_OK, intent);

		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the window token of the view that currently has focus.
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The bar adapter has already removed the app from its own list before calling this. Here the
	 * app is only dropped from the checked set, so its result row unchecks, and then both lists
	 * are redrawn.
	 */
	@Override
	public void delete(AndroidApps app) {
		selectAppsAdapter.deleteItem(app);
		selectAppsAdapter.notifyDataSetChanged();
		docSelectedAppsAdapter.notifyDataSetChanged();
		
		if (docSelectedAppsAdapter.getCount() > 0) {
			aq.id(R.id.selectedApp_lv).visible();
		} else {
			aq.id(R.id.selectedApp_lv).gone();
		}
	}
}
