/*
 * Shows a searchable product list. onCreate builds a ListViewUtils that is bound to the product
 * request from YidumiServerApi, with a callback that supplies item ids, draws rows through
 * ProductListFragment.drawItem and unwraps each ProductListResponse into its header and result
 * list. initDisplay wires the header edit box so that pressing Enter stores the typed text as the
 * "q" parameter on that same request and reloads from the first page. The header button closes the
 * screen.
 */
package com.lanbenor.findapp.view.search;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.Response.ProductListResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.product.ProductListFragment;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

public class SearchProductActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(SearchProductActivity.class);
	private AQuery aq;

	private ImageOptions avatarOptions;

	private ListViewUtils<ProductInfo, ProductListResponse> mListViewUtils;

	private ImageOptions previewOptions;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		getSupportActionBar().hide();
		aq = new AQuery(this);

		// Built before the list helper, because drawItemView reads this field for every row it
		// renders.
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

		// The helper keeps this request object and hands it back through getRequest(), so a query
		// parameter added in the key listener stays on the request for the reload and for later
		// pages.
		mListViewUtils = new ListViewUtils<ProductInfo, ProductListResponse>(this, null, aq.getView(), R.layout.product_list_item, YidumiServerApi.getProducts(null, null), new
				ListViewUtils.Callback<ProductInfo, ProductListResponse>() {

					@Override
					public String getId(ProductInfo itemInfo) {
						return itemInfo.id;
					}

					@Override
					public void itemClick(int position, ProductInfo itemInfo) {
						// Passes both the id and the already-loaded item to the detail screen; the
						// last two arguments are left null.
						ProductDetailActivity.start(SearchProductActivity.this, itemInfo.id, itemInfo, null, null);
					}

					@Override
					public void drawItemView(AQuery aq, ProductInfo itemInfo, int position, View convertView, ViewGroup parent) {
						ProductListFragment.drawItem(aq, itemInfo, position, convertView, parent, previewOptions, false);
					}

					@Override
					public void getListDataStart(int offset, int limit) {
					}

					@Override
					public void getListDataFinished(String url, ProductListResponse result, AjaxStatus status) {
					}

					@Override
					public CommonListHeader getListHeader(ProductListResponse productListResponse) {
						// The response's data object doubles as the paging header; a null response
						// gives a null header instead of throwing.
						return productListResponse != null ? productListResponse.data : null;
					}

					@Override
					public List<ProductInfo> getListData(ProductListResponse productListResponse) {
						// Both the response and its data are checked. For example, a reply whose
						// data is null returns a null list rather than dereferencing it.
						return (productListResponse != null && productListResponse.data != null) ? productListResponse.data.results : null;
					}

				});
		// Both flags are set before initData at the end of onCreate, so they already apply to the
		// first load.
		mListViewUtils.setWaitGetData();
		mListViewUtils.setPullEnd(true);

		// Order matters: this activity's header views are wired first, then the helper's own
		// views, then its first data request.
		initDisplay();
		mListViewUtils.initDisplay();
		mListViewUtils.initData();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// fix android bug 19917
		outState.putString("FIX_ANDROID_BUG_19917", "dummy");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets up the shared search layout: the hint and search IME action on the edit box, the Enter
	 * handler, the clear button tied to the same edit box, and the header button that finishes the
	 * activity.
	 */
	private void initDisplay() {

		aq.id(R.id.search_header_edit).getEditText().setHint("搜索酷品");
		aq.id(R.id.search_header_edit).getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		aq.id(R.id.search_header_edit).getEditText().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter arrives as a down event and an up event. Both are consumed by returning
				// true, but the search is posted only on down, so one press gives one reload,
				// while the keyboard-hide step runs on each event.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {
						@Override
						public void run() {
							// Empty text makes no request and leaves the current list as it is.
							if (aq.id(R.id.search_header_edit).getText().length() == 0) {

							} else {
								// The query goes onto the shared request first, so reloadFirstPage
								// fetches page one with the new "q" value.
								mListViewUtils.getRequest().urlParams("q", aq.id(R.id.search_header_edit).getText().toString());
								mListViewUtils.reloadFirstPage();
							}
						}
					});
					InputMethodManager im1 = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The hide call is made only while the input method reports itself active.
					if (im1.isActive()) {
						im1.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					return true;
				} else {
					// Other keys return false so the edit box still handles ordinary typing.
					return false;
				}

			}
		});
		Utils.setClearEditButton(aq, R.id.search_header_edit_clear_button, R.id.search_header_edit);

		aq.id(R.id.search_header_button_layout).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
