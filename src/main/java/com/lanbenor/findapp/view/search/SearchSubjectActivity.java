/*
 * Shows a searchable list of subjects from the forum named by GlobalConstants.dftForumId. onCreate
 * builds a ListViewUtils around the subject request from YidumiServerApi, with a callback that
 * draws rows through MySubjectActivity.drawItem and unwraps each SubjectListResponse into its
 * header and results. Pressing Enter in the header edit box puts the text on that same request as
 * "q" and reloads from the first page. The header button finishes the activity.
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
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.SubjectListResponse;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.findapp.view.user.MySubjectActivity;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

public class SearchSubjectActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(SearchArticleActivity.class);
	private AQuery aq;

	private ListViewUtils<SubjectInfo, SubjectListResponse> mListViewUtils;

	private ImageOptions avatarOptions;
	private ImageOptions previewOptions;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		getSupportActionBar().hide();
		aq = new AQuery(this);

		// Avatar options must exist before the list helper is built, because drawItemView hands
		// this field to the row renderer.
		avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

		// The request passed here is the one later returned by getRequest(), so the search
		// parameter set in the key listener is carried by every load that follows.
		mListViewUtils = new ListViewUtils<SubjectInfo, SubjectListResponse>(this, null, aq.getView(), R.layout.subject_listview_item, YidumiServerApi
				.getSubjects(GlobalConstants.dftForumId, null, null), new ListViewUtils.Callback<SubjectInfo, SubjectListResponse>() {

			@Override
			public String getId(SubjectInfo itemInfo) {
				return itemInfo.id;
			}

			@Override
			public void itemClick(int position, SubjectInfo subjectInfo) {
				// A null item is ignored, so a tap on a row without data opens nothing.
				if (subjectInfo != null) {
					SubjectDetailActivity.start(aq.getContext(), subjectInfo);
				}

			}

			@Override
			public void drawItemView(AQuery aq, SubjectInfo itemInfo, int position, View convertView, ViewGroup parent) {
				MySubjectActivity.drawItem(aq, itemInfo, position, convertView, parent, avatarOptions);
			}

			@Override
			public void getListDataStart(int offset, int limit) {

			}

			@Override
			public void getListDataFinished(String url, SubjectListResponse result, AjaxStatus status) {

			}

			@Override
			public CommonListHeader getListHeader(SubjectListResponse subjectListResponse) {
				// The data object serves as the paging header; a null response yields null instead
				// of an exception.
				return subjectListResponse != null ? subjectListResponse.data : null;

			}

			@Override
			public List<SubjectInfo> getListData(SubjectListResponse subjectListResponse) {
				// Both levels are null-checked. For example, a reply whose data is null gives a
				// null list instead of throwing.
				return (subjectListResponse != null && subjectListResponse.data != null) ? subjectListResponse.data.results : null;

			}

		});
		// These flags are set before initData so they take effect on the very first load.
		mListViewUtils.setWaitGetData();
		mListViewUtils.setPullEnd(true);

		// Header views are wired before the helper's display and data setup run.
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
	 * Configures the search header: the hint and search IME action on the edit box, the Enter
	 * handler, the clear button bound to the same field, and the back-style button that finishes
	 * the screen.
	 */
	private void initDisplay() {

		aq.id(R.id.search_header_edit).getEditText().setHint("搜索话题");
		aq.id(R.id.search_header_edit).getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		aq.id(R.id.search_header_edit).getEditText().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Down and up events for Enter are both consumed. The search is posted only on
				// down, so each press reloads once, while the keyboard-hide step runs for both
				// events.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {
						@Override
						public void run() {
							// With no text entered, nothing is requested and the list keeps its
							// current content.
							if (aq.id(R.id.search_header_edit).getText().length() == 0) {

							} else {
								// The query is stored on the shared request before reloading, so
								// page one is fetched with the new "q" value.
								mListViewUtils.getRequest().urlParams("q", aq.id(R.id.search_header_edit).getText().toString());
								mListViewUtils.reloadFirstPage();
							}
						}
					});
					InputMethodManager im1 = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (im1.isActive()) {
						im1.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					return true;
				} else {
					// Returning false for other keys lets the edit box process normal typing.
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
