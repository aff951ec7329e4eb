/*
 * Reads the tag or author id and the starting subscription state from the Intent, then hands
 * paging, loading and row drawing to ListViewUtils. Its callback supplies row ids, clicks, the
 * list header and each page's items from an ArticleListResponse. The action-bar item calls
 * changeSubscription. On a 200 reply that method flips isSub, retitles the item, sets RESULT_OK
 * and posts a TagChangeEvent so other screens can react.
 */
package com.lanbenor.findapp.view.subscribe;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.findapp.view.yidu.YiduRankFragment;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Articles of one tag ("tagId") or one author ("userId"), titled by "title", with a menu action
 * that subscribes or unsubscribes ("isSub" is the starting state). A change sets RESULT_OK.
 */
public class SubscribeDocListActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(SubscribeDocListActivity.class);
	private AQuery aq;
	private String tagId;
	private String userId;
	/**
	 * Current subscription state. It picks the menu title and whether the next tap subscribes or
	 * unsubscribes.
	 */
	private boolean isSub;
	/**
	 * Kept between taps so an unfinished request can be detected.
	 */
	private BaseProtocol<SimpleResponse> request;
	private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;
	private ImageOptions avatarOptions, previewOptions;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title reflects isSub when the menu is built; later changes are applied to mi by
		// setTitle in the reply callback.
		final MenuItem mi = menu.add(isSub ? "取消订阅" : "订阅");
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				changeSubscription(mi);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yidu_ptrlist_layout);
		aq = new AQuery(this);
		// When both ids are present, changeSubscription acts on tagId.
		tagId = getIntent().getStringExtra("tagId");
		userId = getIntent().getStringExtra("userId");
		isSub = getIntent().getBooleanExtra("isSub", false);
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
		mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(this, null, aq.getView(), R.layout.yidu_list_item,
				YidumiServerApi.getTagArticles(tagId, userId, null),
				new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {

					@Override
					public String getId(ArticleInfo itemInfo) {
						return itemInfo.id;
					}

					@Override
					public void itemClick(int position, ArticleInfo itemInfo) {
						ArticleActivity.start(SubscribeDocListActivity.this, itemInfo.id, itemInfo, null, null);
					}

					@Override
					public void drawItemView(AQuery aq, ArticleInfo itemInfo, int position, View convertView, ViewGroup parent) {
						YiduRankFragment.drawItem(aq, itemInfo, position, convertView, parent, avatarOptions, previewOptions, true);
					}

					// Nothing extra is done when a page starts or finishes loading.
					@Override
					public void getListDataStart(int offset, int limit) {
					}

					@Override
					public void getListDataFinished(String url, ArticleListResponse result, AjaxStatus status) {
					}

					@Override
					public CommonListHeader getListHeader(ArticleListResponse result) {
						// A null response, from a network or parse failure, gives no header.
						return result != null ? result.data : null;
					}

					@Override
					public List<ArticleInfo> getListData(ArticleListResponse result) {
						// A null response or null data gives a null item list for that page.
						return result != null && result.data != null ? result.data.results : null;
					}
				});
		// Display set-up comes before the first page is requested.
		mListViewUtils.initDisplay();
		mListViewUtils.initData();
	}

	/**
	 * Subscribes to the tag or author, or unsubscribes when already subscribed. A tap while the
	 * previous request runs is dropped.
	 */
	private void changeSubscription(final MenuItem mi) {
		// BaseProtocol.getFinished is also true for a request that never ran, so the first tap
		// always sends.
		if (request == null || request.getFinished()) {
			if (tagId != null) {
				// A subscribed state sends the unsubscribe call, and an unsubscribed state sends
				// the subscribe call.
				request = isSub ? YidumiServerApi.unsubscribeTag(tagId) : YidumiServerApi.subscribeTag(tagId);
			} else {
				request = isSub ? YidumiServerApi.unsubscribeAuthor(userId) : YidumiServerApi.subscribeAuthor(userId);
			}
			request.callback(new AjaxCallback<SimpleResponse>() {

				@Override
				public void callback(String url, SimpleResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "changeSubscription() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
					}
					// BaseProtocol.transform returns null on an unreadable reply, so null covers
					// both network and format failures.
					if (result == null) {
						CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
					} else {
						// The server's status text is shown for every reply, whether or not it
						// succeeded.
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						if (result.code == 200) {
							// The state changes only on code 200. Any other code leaves isSub and
							// the menu title as they were.
							isSub = !isSub;
							mi.setTitle(isSub ? "取消订阅" : "订阅");
							setResult(RESULT_OK);
							// The event carries the tag id, or the user id when the screen lists
							// an author, together with the new state.
							EventBus.getDefault().post(new TagChangeEvent(tagId != null ? tagId : userId, isSub));
						}
					}
				}
			});
			// Per BaseProtocol.execute, a negative expiry turns on the file cache but always goes
			// to the network.
			request.execute(aq, -1);
		}
	}
}
