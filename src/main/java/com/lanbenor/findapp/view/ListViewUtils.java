/*
 * Binds a paged pull-to-refresh list to a server request and its response cache. The caller
 * constructs it, optionally configures headers, cache time and mode, then calls initDisplay (finds
 * the views, builds the adapter, wires listeners) before initData (creates the response handler,
 * shows the cached first page and fetches when stale), because initData uses the views and
 * adapter. Pulling down reloads offset 0, and pulling up requests the next page starting at the
 * loaded count. Each response passes through Callback into showList, which appends a page only
 * when its header offset matches the items already loaded. The item helpers edit loaded or cached
 * items and redraw visible rows.
 */
package com.lanbenor.findapp.view;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the list item type and ProtReponse the response type; Callback extracts the header, items
 * and ids from a response and draws each row.
 */
public class ListViewUtils<T, ProtReponse> {
	/**
	 * 默认分页的每页数据量，如果修改每页数据量就不应该使用本默认值
	 */
	public static final int PAGE_SIZE = 20;
	private static final String TAG = TagUtil.getTag(ListViewUtils.class);
	ListViewUtils<T, ProtReponse>.YiduAdapter<T> mAdapter;
	PullToRefreshListView mListView;
	YidumiServerApi<ProtReponse> mRequest;
	Callback<T, ProtReponse> mCallback;
	private ImageView noDataView;
	AQuery aq;
	Activity mActivity;
	int mPageSize = PAGE_SIZE;
	int mItemLayoutId;
	Fragment mFragment;
	/***
	 * 第一项的对象，用来判断刷新时有多少条新纪录
	 */
	T mFirstItem;
	List<View> mHeaderList;
	View mContentView;
	LoadingDialog mLoadingDialog;
	/**
	 * Maximum cache age used for the first load, pull-up paging and the failure retry; pull-down
	 * and reloadFirstPage pass -1 instead.
	 */
	long mCacheTime;
	/**
	 * Assigned only in initData, so setRequest should be called after initData.
	 */
	AjaxCallback<ProtReponse> mRequestCallback;
	PullToRefreshBase.Mode mMode;
	/**
	 * Only stops showList from switching to PULL_FROM_START once everything is loaded; showList
	 * still switches to BOTH while more pages remain.
	 */
	boolean bPullEnd;
	/**
	 * One-shot flag set by reloadFirstPage and cleared by the next successful response, forcing
	 * that response to replace the list.
	 */
	boolean bCleanList;
	/**
	 * When set, initData registers the handler but neither shows the cache nor fetches; the caller
	 * must call getData or reloadFirstPage itself.
	 */
	boolean bWaitGetData;

	public ListViewUtils(Activity mActivity, Fragment fragment, View contentView,
			int layoutId, BaseProtocol<ProtReponse> request,
			Callback<T, ProtReponse> callback) {
		this.mActivity = mActivity;
		mFragment = fragment;
		this.mContentView = contentView;
		this.mCallback = callback;
		this.mItemLayoutId = layoutId;
		// The request must actually be a YidumiServerApi, or this cast throws ClassCastException.
		this.mRequest = (YidumiServerApi<ProtReponse>) request;
		this.mPageSize = PAGE_SIZE;
		this.mFirstItem = null;
		this.mHeaderList = new ArrayList<View>();
		this.mCacheTime = GlobalConstants.DefaultCacheRefreshTime;
		this.mMode = PullToRefreshBase.Mode.BOTH;
		this.bPullEnd = false;
		this.bCleanList = false;
		this.bWaitGetData = false;
	}

	public ListViewUtils addListHeader(View header) {
		if (null != header) {
			mHeaderList.add(header);
		}
		return this;
	}

	public ListViewUtils cacheTime(long cacheTime) {
		this.mCacheTime = cacheTime;
		return this;
	}

	public ListViewUtils mode(PullToRefreshBase.Mode mode) {
		this.mMode = mode;
		// Before initDisplay the list view is null, so the mode is only stored here and applied
		// later by initDisplay.
		if (null != mListView) {
			mListView.setMode(mMode);
		}
		return this;
	}

	public ListViewUtils setPullEnd(boolean bPullEnd) {
		this.bPullEnd = bPullEnd;
		if (bPullEnd) {
			mode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
		return this;
	}

	public ListViewUtils setRequest(YidumiServerApi<ProtReponse> api) {
		this.mRequest = api;
		// Re-registers the handler so the new request's responses reach showList like the old
		// request's did.
		this.mRequest.callback(mRequestCallback);
		return this;
	}

	public ListViewUtils setWaitGetData() {
		bWaitGetData = true;
		return this;
	}

	public void setPageSize(int size) {
		mPageSize = size;
	}

	public int getPageSize() {
		return mPageSize;
	}

	public YidumiServerApi<ProtReponse> getRequest() {
		return mRequest;
	}

	public ListViewUtils.Callback<T, ProtReponse> getCallback() {
		return mCallback;
	}

	public PullToRefreshListView getListView() {
		return mListView;
	}

	public LoadingDialog getLoadingDialog() {
		return mLoadingDialog;
	}

	public ListViewUtils<T, ProtReponse>.YiduAdapter<T> getAdapter() {
		return mAdapter;
	}

	public List<View> getHeaderList() {
		return mHeaderList;
	}

	public T getFirstItem() {
		return mFirstItem;
	}

	/**
	 * The content view must contain yidu_ptrlist, loadingDialog and yidu_no_list_img; headers are
	 * attached before setAdapter.
	 */
	public void initDisplay() {
		aq = new AQuery(mActivity, mContentView);
		mListView = (PullToRefreshListView)aq.id(R.id.yidu_ptrlist).getView();
		mLoadingDialog = (LoadingDialog)aq.id(R.id.loadingDialog).getView();
		noDataView = (ImageView)aq.id(R.id.yidu_no_list_img).getView();
		mAdapter = new YiduAdapter<T>(mActivity, mListView.getRefreshableView(),
				mItemLayoutId, mCallback);
		if (mHeaderList.size() > 0) {
			for (View header : mHeaderList) {
				mListView.getRefreshableView().addHeaderView(header);
			}
		}
		mListView.setAdapter(mAdapter);
		mListView.setMode(mMode);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				mAdapter.getList();
				// Converts the ListView position to a data index, e.g. with 2 headers row position
				// 2 becomes 0; a tap on a header gives a negative index, and getItem then returns
				// null.
				final int pos = position
						- mListView.getRefreshableView().getHeaderViewsCount();
				mCallback.itemClick(pos, mAdapter.getItem(pos));

			}
		});
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getData(0, mPageSize, -1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// getSize is the server total, so once the loaded count reaches it no
						// request is made; the refresh indicator is ended through post so that
						// this runs after the listener returns.
						if (mAdapter.getCount() >= mAdapter.getSize()) {
							mListView.post(new Runnable(){
								@Override
								public void run() {
									mListView.onRefreshComplete();
								}
							});
							CommonUtil.toast(0, "已经到底了!");
						} else {
							// The next page starts at the loaded count: with 40 items loaded and a
							// page size of 20, this requests offset 40, size 20.
							getData(mAdapter.getCount(), mPageSize,
									mCacheTime);
						}
					}
				});
	}

	public void initData() {
		// Notifies the callback first and ends the refresh indicator. On a non-200 code it
		// switches the loading dialog to a retry of the first page. On success it shows the list
		// only when there is no fragment or the fragment is still attached to an activity.
		mRequestCallback = new AjaxCallback<ProtReponse>() {

			@Override
			public void callback(String url, ProtReponse jobject,
								 AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i("ProtReponse", "callback return from "
							+ status.getSource() + ".\n"
							+ new Gson().toJson(jobject));
				}
				mCallback.getListDataFinished(url, jobject, status);

				mListView.onRefreshComplete();

				if (status.getCode() != 200) {
					CommonUtil.toast(0, "网络错误！");
					if (null != mLoadingDialog) {
						mLoadingDialog
								.fail(new LoadingDialog.ClickListener() {
									@Override
									public void onClick() {
										getData(0, mPageSize,
												mCacheTime);
									}
								});
					}
				} else {
					mLoadingDialog.cancel();
					if (mFragment == null || mFragment.getActivity() != null) {
						boolean bClean = false;
						// A first-page URL contains "offset=0" past index 0, so that page replaces
						// the list instead of being appended.
						if (null != url && url.indexOf("offset=0") > 0) {
							bClean = true;
						}
						if (bCleanList) {
							bCleanList = false;
							bClean = true;
						}
						showList(jobject, bClean);
					}
				}
			}

		};

		mRequest.callback(mRequestCallback);

		// Shows the cached first page right away. If the cache time is zero or negative or the
		// cache has expired, it clears the list again, fetches fresh data and shows the loading
		// dialog.
		if (!bWaitGetData) {
			ProtReponse reponse = mRequest.getCacheResult(0);
			if (!isNull(reponse)) {
				showList(reponse, false);
			}
			if (mCacheTime <= 0 || mRequest.isCacheExpired(mCacheTime)) {
				clearListView();
				mRequest.execute(aq, -1);
				mLoadingDialog.show();
			}
		}
	}

	/**
	 * Walks cached pages 1 to 19 (offsets 20 to 380 with PAGE_SIZE) and marks each one expired. It
	 * stops at the first page with no cached result and leaves page 0 untouched. It also leaves
	 * the request's range on the last page it tried.
	 */
	public void clearCache() {
		for (int i=1; i<20; i++) {
			YidumiServerApi.addRange(mRequest, i*PAGE_SIZE, PAGE_SIZE);
			if (null == mRequest.getCacheResult(0)) {
				break;
			}
			mRequest.setCacheExpired(-1);
		}
	}

	public void clearListView() {
		mAdapter.clearItems();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Passes -1 as the expiry and sets bCleanList, so the response replaces the list even when its
	 * URL lacks "offset=0".
	 */
	public void reloadFirstPage() {
		bCleanList = true;
		getData(0, mPageSize, -1);
	}

	/**
	 * Silently ignored while a previous request is unfinished. For offset 0 it remembers the
	 * current first item so getUpdateCount can count new records.
	 */
	public void getData(int offset, int size, long expire) {
		if (mRequest.getFinished()) {
			mCallback.getListDataStart(offset, size);
			if (offset == 0) {
				mFirstItem = mAdapter.getItem(0);
			} else {
				mFirstItem = null;
			}
			YidumiServerApi.addRange(mRequest, offset, size);
			mRequest.execute(aq, expire);
		}
	}

	/**
	 * Returns how many items precede the remembered first item, e.g. an old first item A and a new
	 * page [C, B, A] give 2. It returns 0 when nothing is remembered, mPageSize when a non-empty
	 * page lacks A, and -1 for an empty page.
	 */
	private int getUpdateCount(List<T> array) {
		int i = 0;
		for (T lotteryInfo : array) {
			if (null == mFirstItem || equal(lotteryInfo, mFirstItem)) {
				return i;
			}
			i++;
		}
		if (i > 0) {
			i = mPageSize;
		} else {
			i = -1;
		}

		return i;
	}

	private void showList(ProtReponse reponse, boolean bClean) {
		// Stays visible on every early return (null header, zero total, offset mismatch) and is
		// hidden only after items are appended.
		noDataView.setVisibility(View.VISIBLE);
		if (isNull(reponse)) {
			return;
		}
		if (bClean) {
			mAdapter.clearItems();
		}
		if (totalZero(reponse)) {
			if (bClean) {
				mAdapter.setSize(0);
				mAdapter.notifyDataSetChanged();
			}
			return;
		}
		CommonListHeader header = mCallback.getListHeader(reponse);
		// The total is updated even when the page is then discarded.
		mAdapter.setSize(header.total);
		// Drops stale or out-of-order pages: with 20 items loaded, a response whose header offset
		// is 40 is ignored.
		if (header.offset != mAdapter.getCount()) {
			return;
		}
		if (bClean) {
			getUpdateCount(mCallback.getListData(reponse));
		}
		mAdapter.addItems(mCallback.getListData(reponse));
		mAdapter.notifyDataSetChanged();
		// Pull-up stays enabled only while items remain to be loaded.
		if (mAdapter.getCount() >= mAdapter.getSize()) {
			if (!bPullEnd) {
				mMode = PullToRefreshBase.Mode.PULL_FROM_START;
			}
		} else {
			mMode = PullToRefreshBase.Mode.BOTH;
		}
		mListView.setMode(mMode);
		noDataView.setVisibility(View.GONE);
	}

	public boolean isNull(ProtReponse reponse) {
		// A null header from the callback marks the response as empty.
		return mCallback.getListHeader(reponse) == null;
	}

	public boolean totalZero(ProtReponse reponse) {
		CommonListHeader header =  mCallback.getListHeader(reponse);
		return header == null || header.total == 0;
	}

	public boolean equal(T data1, T data2) {
		// Ids are compared case-insensitively; getId must not return null for data1.
		if (mCallback.getId(data1).equalsIgnoreCase(mCallback.getId(data2))) {
			return true;
		}

		return false;
	}

	public boolean firstItemEqual(ProtReponse reponse, T data) {
		List<T> list = mCallback.getListData(reponse);
		if (null != list && list.size() > 0) {
			return equal(list.get(0), data);
		}
		return false;
	}

	/**
	 * 修改指定位置的数据内容
	 * @param position 数据位置
	 * @param cacheItem 数据修改接口
	 * @return true:表示修改了原始数据；false：未修改原始数据
	 */
	public boolean modifyCacheItem(int position, ListViewUtils.Item<T> cacheItem) {
		boolean bModify = false;
		if (null == cacheItem) {
			return bModify;
		}
		// A zero or negative page size is reset to the default so the division and modulo below
		// cannot fail.
		if (mPageSize <= 0) {
			mPageSize = PAGE_SIZE;
		}
		// Maps a list position into its cached page: with a page size of 20, position 45 reads the
		// page at offset 40, index 5. Only the object inside the cached response changes, and
		// nothing is written back to the cache.
		int pos = position % mPageSize;
		ProtReponse reponse = getCacheResult(position);
		if (null != reponse) {
			List<T> array = mCallback.getListData(reponse);
			if (null != array) {
		if (pos < array.size()) {
            bModify = cacheItem.modify(array.get(pos));
		}
	}
}
		return bModify;
	}

	public T getCacheItem(int position) {
		if (mPageSize <= 0) {
			mPageSize = PAGE_SIZE;
		}
		int pos = position % mPageSize;
		ProtReponse reponse = getCacheResult(position);
		T t = null;
		if (null != reponse) {
			List<T> array = mCallback.getListData(reponse);
			t = array.get(pos);
		}
		return t;
	}

	public int getCacheResultPos(int position) {
		if (mPageSize <= 0) {
			mPageSize = PAGE_SIZE;
		}
		return position % mPageSize;
	}

	/**
	 * Rounds the position down to its page start (45 becomes 40 with size 20) and points the
	 * request's range there, so that range stays set after the call.
	 */
	public ProtReponse getCacheResult(int position) {
		if (mPageSize <= 0) {
			mPageSize = PAGE_SIZE;
		}
		int page = position / mPageSize;
		page *= mPageSize;
		YidumiServerApi.addRange(mRequest, page, mPageSize);
		return mRequest.getCacheResult(0);
	}

	/**
	 * Uses the same page rounding as getCacheResult, but stores the response for that range.
	 */
	public boolean setCacheResult(int position, ProtReponse reponse) {
		if (mPageSize <= 0) {
			mPageSize = PAGE_SIZE;
		}
		int page = position / mPageSize;
		page *= mPageSize;
		YidumiServerApi.addRange(mRequest, page, mPageSize);
		return mRequest.setCacheResult(reponse);
	}

	public static interface Item<T> {
		/**
		 * 修改数据中的内容
		 * @param data	原始数据
		 * @return	true:表示修改了原始数据；false：未修改原始数据
		 */
		boolean modify(T data);
	}

	public static interface ItemView<T> {

		/**
		 * 绘制对应的视图
		 * @param data	修改后的数据
		 * @param view	待绘制的视图
		 */
		void draw(T data, View view);
	}

	/**
	 * 修改数据Item并刷新指定ID的选项ItemView
	 * @param id 数据ID
	 * @param item 数据修改接口
	 * @param itemView 视图绘制接口
	 * @return 修改数据ID存在有效性，true表示修改的数据在数据列表中；否则，修改的数据不在数据列表中
	 */
	public boolean refreshItemView(String id, Item<T> item, ItemView<T> ... itemView) {
		boolean bFind = false;
		// Searches only the items already loaded; -1 means the id was not found.
		int pos = mAdapter.getItemPosById(id);
		if (pos >= 0) {
			bFind = true;
			refreshItemViewByPos(pos, item, itemView);
		}
		return bFind;
	}

	/**
	 * 修改数据Item并刷新指定数据列表位置的选项ItemView
	 * @param pos 数据列表位置
	 * @param item 数据修改接口
	 * @param itemView 视图绘制接口
	 * @return true:表示修改了原始数据；false：未修改原始数据
	 */
	public boolean refreshItemViewByPos(int pos, Item<T> item, ItemView<T> ... itemView) {
		boolean bModify = false;
		bModify = modifyItem(pos, item);
		if (bModify) {
			if (null != itemView && itemView.length > 0) {
				// Only the first ItemView is used, and it receives a null view when the row is
				// off-screen.
				itemView[0].draw(mAdapter.getItem(pos), mAdapter.getViewByIdx(pos));
			} else {
				// Redraws through Callback.drawItemView, which is skipped when the row is
				// off-screen.
				mAdapter.refreshViewByPos(pos);
			}
		}
		return bModify;
	}

	/**
	 * 根据数据Id修改数据列表中的内容
	 * @param id 数据Id
	 * @param item 数据修改接口
	 * @return true:表示修改了原始数据；false：未修改原始数据
	 */
	public boolean modifyItem(String id, ListViewUtils.Item<T> item) {
		// An unknown id gives -1, getItem returns null, and the method returns false.
		return modifyItem(mAdapter.getItemPosById(id), item);
	}

	/**
	 * 根据数据列表位置修改数据项目
	 * @param position 数据列表位置
	 * @param item 数据修改接口
	 * @return true:表示修改了原始数据；false：未修改原始数据
	 */
	public boolean modifyItem(int position, ListViewUtils.Item<T> item) {
		boolean bModify = false;
		if (null == item) {
			return bModify;
		}
		if (mPageSize <= 0) {
			mPageSize = PAGE_SIZE;
		}
			// An out-of-range position gives null, so item.modify is not called.
			T data = mAdapter.getItem(position);
		if (null != data) {
            bModify = item.modify(data);
		}
		return bModify;
	}

	public interface Callback<T, ProtReponse> {

		void getListDataStart(int offset, int limit);

		void getListDataFinished(String url, ProtReponse jobject,
								 AjaxStatus status);

		void itemClick(int position, T data);
	
		/**
		 * May return null; the list then treats the response as empty.
		 */
		CommonListHeader getListHeader(ProtReponse reponse);
	
		List<T> getListData(ProtReponse reponse);
	
		String getId(T data);

		void drawItemView(AQuery aq, T jobject, int position,
						  View convertView, ViewGroup parent);
	}

	/**
	 * Holds the loaded items and, separately, the server total. getCount counts loaded items, and
	 * positions are data indices that exclude header views.
	 */
	public class YiduAdapter<T> extends BaseAdapter {

		private ArrayList<T> dataList;
		private AQuery aq;
		private Activity mActivity;
		private int listSize = 0;
		private int mItemLayoutId;
		private ListView mListView;
		ListViewUtils.Callback<T, ProtReponse> mCallback;
		public YiduAdapter(Activity context, ListView listView, int itemLayoutId, ListViewUtils.Callback<T, ProtReponse> callback) {
			dataList = new ArrayList<T>();
			mActivity = context;
			mListView = listView;
			mItemLayoutId = itemLayoutId;
			mCallback = callback;
			aq = new AQuery(mActivity);
		}
	
		public ArrayList<T> getList() {
			return dataList;
		}

		public void setSize(int size) {
			listSize = size;
		}

		public int getSize() {
			return listSize;
		}

		public void clearItems() {
			dataList.clear();
			// Also resets the total, so pull-up reports the end until the next response sets it
			// again.
			listSize = 0;
		}

		public void addItems(List<T> array) {
			dataList.addAll(array);
		}

		public int getCount() {
			return dataList != null ? dataList.size() : 0;
		}

		public T getItem(int position) {
			return position >= 0 && position < getCount()
					? dataList.get(position)
					: null;
		}

		public long getItemId(int id) {
			return id;
		}

		public View getViewById(String id) {
			return getViewByIdx(getItemPosById(id));
		}

		/**
		 * Converts a data index to a child index: with 1 header and the first visible position at
		 * 5, index 10 maps to child 6. Rows outside the visible range return null.
		 */
		public View getViewByIdx(int idx) {
			if (idx < 0) {
				return null;
			}
			if (mListView.getHeaderViewsCount() + idx < mListView
					.getFirstVisiblePosition()) {
				return null;
			}
			if (mListView.getHeaderViewsCount() + idx >= mListView
					.getFirstVisiblePosition() + mListView.getChildCount()) {
				return null;
			}
			return mListView.getChildAt(mListView.getHeaderViewsCount() + idx - mListView
					.getFirstVisiblePosition());
		}

		/**
		 * Linear, case-insensitive search that returns the first match.
		 */
		public int getItemPosById(String id) {
			int i = 0;
			for (T data : dataList) {
				if (mCallback.getId(data)
						.equalsIgnoreCase(id)) {
					return i;
				}
				i++;
			}
			return -1;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			// aq.inflate can reuse convertView; drawing happens only for positions that hold an
			// item.
			View view = aq.inflate(convertView,mItemLayoutId, parent);
			T data = getItem(position);
			if (data != null) {
				aq.recycle(view);
				mCallback.drawItemView(aq, data, position, view, parent);
			}
			return view;
		}

		public void refreshViewById(String id) {
			int pos = getItemPosById(id);
			if (pos >= 0) {
				refreshItemView(getItem(pos), pos, getViewByIdx(pos));
			}
		}

		public void refreshViewByPos(int position) {
			if (position >= 0) {
				refreshItemView(getItem(position), position, getViewByIdx(position));
			}
		}

		private void refreshItemView(T data, int position, View convertView) {
			if (data != null && convertView != null && position >= 0) {
				aq.recycle(convertView);
				// Passes the ListView as the parent, because there is no getView call here to
				// supply one.
				mCallback.drawItemView(aq, data, position, convertView, mListView);
			}
		}
	}
}
