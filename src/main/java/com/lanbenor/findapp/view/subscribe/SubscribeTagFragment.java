/*
 * Shows a pull-to-refresh list of tags: the user's article tags when no user id is given,
 * otherwise the subscribed tags of that user. One request object built in initData is reused for
 * every page, and getData sends it only when the previous fetch has finished, setting offset and
 * limit each time. Pulling up loads the next PAGE_NUM items until the count reaches the server
 * total. Pulling down, or returning RESULT_OK from a tag's document list, clears the list and
 * reloads the first page through changeSubscription. reloadPending covers a reload asked for while
 * a fetch is still in flight.
 */
package com.lanbenor.findapp.view.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.TagListResponse;
import com.lanbenor.findapp.bean.prot30.TagList;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

public class SubscribeTagFragment extends SherlockFragment {

	private AQuery aq;
	private String mUserId;
	private SubscribeTagAdapter adapter;
	private LoadingDialog loadingDialog;
	private BaseProtocol<TagListResponse> request;
	private PullToRefreshListView listview;
	/**
	 * Set when the list is cleared for a new first page while a fetch is in flight: that fetch's
	 * reply is skipped and the first page is requested again.
	 */
	private boolean reloadPending;
	private final static String TAG = TagUtil.getTag(SubscribeTagFragment.class);
	private final static int PAGE_RETURN = 1;  
	private final static int PAGE_NUM = 15;
	
	public SubscribeTagFragment(String userId) {
		this.mUserId = userId;
		Bundle args = new Bundle();
		args.putString("userId", userId);
		setArguments(args);
	}
	public SubscribeTagFragment() {
		//显示自己的订阅列表
		this.mUserId = null;
	}

	/*
	 * 常规函数
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment the system recreates gets its user back from the arguments.
		if (getArguments() != null) mUserId = getArguments().getString("userId");
		View view = inflater.inflate(R.layout.subscribetag_layout, container, false);
        aq = new AQuery(getActivity(), view);
		adapter = new SubscribeTagAdapter(getActivity());
        initDisplay();
        initData();

		return view;
	}
	
	/*
	 * 事件处理函数
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PAGE_RETURN) {
				changeSubscription();
			}
		}
	}	
	
	private void initDisplay(){
		loadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();
		listview = (PullToRefreshListView)aq.id(R.id.subscription_list).getView();

		//show
		listview.setAdapter(adapter);
		adapter.setParent(listview.getRefreshableView());
		//Click
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(aq.getContext(), SubscribeDocListActivity.class);
				// Subtracts one to turn the click position into the adapter index, since the list
				// counts one header row before the data.
				intent.putExtra("tagId", adapter.getItem(position-1).id);
				intent.putExtra("title", adapter.getItem(position-1).name);
				intent.putExtra("isSub", adapter.getItem(position-1).hasSub);
				// The reply comes back in onActivityResult under PAGE_RETURN.
				startActivityForResult(intent, PAGE_RETURN);
			}
		});
		//refresh
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	changeSubscription();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				// When every item is loaded, the spinner is stopped and nothing is fetched.
				if(adapter.getCount() >= adapter.getSize()){
					// Posted so that onRefreshComplete runs after the current refresh callback
					// returns.
					listview.post(new Runnable() {

						@Override
						public void run() {
							listview.onRefreshComplete();
						}
						
					});
					CommonUtil.toast(Toast.LENGTH_SHORT, "已经到底了!");
				}
				else{
					// The next page starts at the current count. For example, with 30 items
					// loaded, offset 30 and limit 15 fetch items 30 to 44.
					getData(adapter.getCount(), PAGE_NUM, -1);
				}
            }

        });
		
		
	}
	
	private void initData(){
		if (TextUtils.isEmpty(mUserId)) {
			request = YidumiServerApi.getArticleTags(true,null);
		} else {
			request = YidumiServerApi.getSubscribesTags(mUserId);
		}
		request.callback(new AjaxCallback<TagListResponse>() {

			@Override
			public void callback(String url, TagListResponse result, AjaxStatus status) {
				if(AQUtility.isDebug()) Log.i(TAG, "getUserRecommendBlogList() return from " + status.getSource() + ".\n" + new Gson().toJson(result));

				Log.i(TAG, url);
				// Stops the pull indicator whatever the outcome.
				listview.onRefreshComplete();
				if (reloadPending) {
					reloadPending = false;
					// Posted so the first page is requested after this callback has returned.
					listview.post(new Runnable() {
						@Override
						public void run() {
							changeSubscription();
						}
					});
					return;
				}
				
				if(result == null){
					if(loadingDialog != null){
						// On failure the loading view offers a retry, which clears the list and
						// fetches the first page again.
						loadingDialog.fail(new LoadingDialog.ClickListener() {
							@Override
							public void onClick() {
								adapter.clearItems();
								getData(0, PAGE_NUM, -1);
							}
						});
					}
				}
				else{
					loadingDialog.cancel();
					// A reply arriving after the fragment has left its activity is dropped.
					if(SubscribeTagFragment.this.getActivity() != null) showList(result.data, false);
				}
			}
			
		});
		
		getData(0, PAGE_NUM, -1);
	}
	
	
	private void getData(int offset, int limit, long expire){
		// A call made while a fetch is in flight is ignored, and changeSubscription handles that
		// case through reloadPending.
		if(request.getFinished()){
			loadingDialog.show();
			YidumiServerApi.addRange(request, offset, limit);
			request.execute(aq,expire);
		}
	}
	

    
	/**
	 * A null results list only shows an error toast, and a total of 0 leaves the list unchanged.
	 */
	private void showList(final TagList result, boolean bClean){
		if(result.results == null){
			CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
		}
		else{
			if(bClean) adapter.clearItems();
			if(result.total != 0){
				adapter.setSize(result.total);
				adapter.addItems(result.results);
				adapter.notifyDataSetChanged();
				// Pull-up stays enabled only while items remain. For example, a total of 40 with
				// 30 loaded gives BOTH, while 40 loaded allows only pull-down.
				if(adapter.getCount() >= adapter.getSize()){
					listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				else{
					listview.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
		}
	}
	
	/**
	 * Blanks the pull label and loading drawable of the top refresh header.
	 */
	public static void setPullToRefreshText(PullToRefreshListView view) {
		view.getLoadingLayoutProxy(true, false).setPullLabel(" ");
		view.getLoadingLayoutProxy(true, false).setLoadingDrawable(null);
	}
	
	/**
	 * lifecircle onResume
	 */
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
	 * 清空列表并重新加载第一页
	 */
	public void changeSubscription(){
		adapter.clearItems();
		// If a fetch is in flight, getData below is ignored, so the flag makes that fetch's reply
		// discard itself and request the first page again.
		reloadPending = !request.getFinished();
		getData(0, PAGE_NUM, -1);   
	}
}
