/*
 * Runs a subject search screen: a search box in the action bar and a pull-to-refresh list of
 * results that pages in 15 at a time. Every page fetch reuses the single request built in
 * initData, with the current searchText as its "q" parameter, and getData sends it only when the
 * previous send has finished. The shared callback appends a page only when its offset equals the
 * adapter's current count. When a search is submitted while a send is still running, searchPending
 * makes the callback drop that response and resend. Submitted queries are saved to a string set in
 * shared preferences, and tapping a result opens SubjectDetailActivity for a result that can
 * trigger a reload.
 */
package com.lanbenor.findapp.view.subject;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.actionbarsherlock.widget.SearchView.OnSuggestionListener;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.Response.SubjectListResponse;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.bean.prot30.SubjectList;
import com.lanbenor.findapp.bean.subject.LessAndroidApp;
import com.lanbenor.findapp.bean.subject.LessSubjectInfo;
import com.lanbenor.findapp.bean.subject.SmartDevices;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class SubjectSearchActivity extends SherlockActivity implements
		OnSuggestionListener, OnQueryTextListener {

	private static final String TAG = TagUtil.getTag(SubjectSearchActivity.class);
	/**
	 * Page size for every fetch, and the offset step of pull-up paging.
	 */
	private static final int PAGE_NUM = 15;
	/**
	 * Request code given to startActivityForResult for the detail screen and matched in
	 * onActivityResult.
	 */
	private static final int REQUESTCODEREFRENSH = 1;
	
	private PullToRefreshListView listview;
	private BaseProtocol<SubjectListResponse> request;
	private SubjectListAdapter adapter;
	private AQuery aq;
	
	private Set<String> autoCompleteSet = null;
	private QuerySuggestionsAdapter suggestion;
	private LoadingDialog loadingDialog;
	private String searchText = "";
	private SearchView searchView;
	/**
	 * Set by startSearch when a search arrives while the request is still busy, so the callback
	 * resends instead of showing stale results.
	 */
	private boolean searchPending = false;

	public static final String SER_KEY_LESSSUBJECT = "LessSubjectInfo";
	public static final String SER_KEY_SMARTDEVICES = "SmartDevices";
	public static final String SER_KEY_ANDROIDAPPS = "AndroidApps";
	
	public class QuerySuggestionsAdapter extends CursorAdapter {

		public QuerySuggestionsAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}

		/**
		 * Inflates the suggestion row layout; bindView casts the returned view straight to a
		 * TextView, so that layout's root must be a TextView.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View v = inflater.inflate(
					R.layout.searchassistants_list_item, parent, false);

			return v;

		}

		/*
		 * Bind
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view;
			// This column name matches SearchManager.SUGGEST_COLUMN_TEXT_1, the text column of the
			// cursors built in this class.
			final int textIndex = cursor.getColumnIndex("suggest_text_1");
			tv.setText(cursor.getString(textIndex));
		}

		/**
		 * System call this method when user typing. This method collects the
		 * stored search histories matching the constraint; no cursor is returned.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String query = constraint == null ? "" : constraint.toString();
			List<String> stringArrayList = new ArrayList<String>();
			// The stored history is re-read on every keystroke, so queries saved by startSearch
			// show up without restarting.
			autoCompleteSet = SharedPreferencesUtil.getStringSet("v3_MobileMagazine", "searchHistories", autoCompleteSet);
			if(autoCompleteSet == null) {
				autoCompleteSet = new HashSet<String>();
			}
			for (String item : autoCompleteSet) {
				// Substring match: an empty or null constraint becomes "" and matches every stored
				// entry.
				if (item.contains(query)) {
					stringArrayList.add(item);
				}
			}

			Log.d(TAG, "runQueryOnBackgroundThread = Ok");
			return null;

		}
	}

	/**
	 * The adapter must exist before initDisplay binds it to the list, and initData builds the
	 * request that the refresh listeners and searches use.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subject_layout);
		aq = new AQuery(this);
		adapter = new SubjectListAdapter(this);
		initDisplay();
		initData();
	}

	/**
	 * Returning true with no items inflated leaves the action bar showing only the custom search
	 * view.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			searchView.clearFocus();
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUESTCODEREFRENSH:
			// A null result intent counts as not finished, so backing out of the detail screen
			// leaves the list as it is.
			boolean isFinished = data != null && data.getBooleanExtra("isFinished", false);
			if(isFinished) {
				// The list is cleared first so the reloaded page at offset 0 matches the empty
				// adapter's count in showData.
				adapter.clearItems();
				getData(0,PAGE_NUM);
			}
			break;
		}
	}

	@SuppressLint("InlinedApi")
	private void initDisplay() {

		// The hint below is drawn white at 16 dip through spans, since the query hint accepts
		// styled text.
		ActionBarUtil.setActionBar(SubjectSearchActivity.this, R.drawable.main_actionbar_back, "查找");
		ActionBar bar=getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true); 
		bar.setDisplayShowTitleEnabled(false);
		searchView = new SearchView(bar.getThemedContext());
		searchView.setIconified(false);
		String hint = "搜索话题";
		SpannableStringBuilder ssb = new SpannableStringBuilder(hint);
		ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0,
				hint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new AbsoluteSizeSpan(16, true), 0, hint.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		searchView.setQueryHint(ssb);
		bar.setCustomView(searchView);
		bar.setDisplayShowCustomEnabled(true);

		// To set the listener
		suggestion = getSuggestions();
		searchView.setSuggestionsAdapter(suggestion);
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);

		// Views are looked up through AQuery against the layout set in onCreate.
		loadingDialog=(LoadingDialog) aq.id(R.id.loadingDialog).getView();
		listview=(PullToRefreshListView) aq.id(R.id.subject_list).getView();
		listview.setFocusable(true);
		listview.setFocusableInTouchMode(true);
		listview.requestFocus();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter index is the clicked position minus one, because the pull-to-refresh
				// list counts a header row.
				SubjectInfo subjectInfo = adapter.getItem(position-1);
				if(subjectInfo != null) {
					Intent intent = new Intent(aq.getContext(), SubjectDetailActivity.class);
					Bundle bundle=new Bundle();
					// Every field falls back to an empty string, zero or the raw flag, so
					// LessSubjectInfo never receives null for a missing user, content or reply.
					String uuid = TextUtils.isEmpty(subjectInfo.id)?"":subjectInfo.id;
					String userId = ((subjectInfo.user!=null)&&(!TextUtils.isEmpty(subjectInfo.user.id)))?subjectInfo.user.id:"";
					String autoName = ((subjectInfo.user!=null)&&(!TextUtils.isEmpty(subjectInfo.user.nickName)))?subjectInfo.user.nickName:"";
					String headPath = ((subjectInfo.user!=null)&&(!TextUtils.isEmpty(subjectInfo.user.avatar)))?subjectInfo.user.avatar:"";
					int userType = (subjectInfo.user == null)?0:subjectInfo.user.type;
					String imageUrl = (subjectInfo.content == null || (TextUtils.isEmpty(subjectInfo.content.img))) ? "" : subjectInfo.content.img;
					String content = (subjectInfo.content == null || (TextUtils.isEmpty(subjectInfo.content.p))) ? "" : subjectInfo.content.p;
					String title = TextUtils.isEmpty(subjectInfo.title)?"":subjectInfo.title;
					boolean isBoutiqueSubjects = (subjectInfo.top);
					boolean excellentSubjects = (subjectInfo.essence);
					boolean isCollect = (subjectInfo.isCollected);
					int replyCount = (subjectInfo.reply == null)?0:subjectInfo.reply.count;
					bundle.putParcelable(SER_KEY_LESSSUBJECT, new LessSubjectInfo(uuid, userId, autoName, headPath, userType, imageUrl, content, title, isBoutiqueSubjects, 
							excellentSubjects, replyCount, isCollect));
					
					ArrayList<LessAndroidApp> lessAndroidApps = new ArrayList<LessAndroidApp>();
					// Both lists are always put in the bundle, empty when the subject has no apps
					// or devices, so the detail screen can read them without a null check.
					if((subjectInfo.apps!=null)&&(subjectInfo.apps.android != null)) {
						for(AndroidApps androidApps: subjectInfo.apps.android) {
							lessAndroidApps.add(new LessAndroidApp(androidApps));
						}
					}
					bundle.putParcelableArrayList(SER_KEY_ANDROIDAPPS, lessAndroidApps);
					
					ArrayList<SmartDevices> smartDevices = new ArrayList<SmartDevices>();
					if(subjectInfo.smartDevices!=null) {
	                    for(ProductInfo productInfo: subjectInfo.smartDevices) {
	                         smartDevices.add(new SmartDevices(productInfo.id, productInfo.name, productInfo.icon));
	                    }
					}
                   bundle.putParcelableArrayList(SER_KEY_SMARTDEVICES, smartDevices);
					intent.putExtras(bundle);
					startActivityForResult(intent,REQUESTCODEREFRENSH);
				}
			}
		});
		listview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from offset 0, but the adapter is not cleared here, so the
				// response is appended only if the list is already empty.
				getData(0, PAGE_NUM);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			   // getSize holds the server's total from the last page; for example with total 40
			   // and 40 items shown nothing more is fetched.
			   if(adapter.getCount()>=adapter.getSize()) {
				   // Ending the refresh is posted so it runs after this listener returns rather
				   // than during it.
				   listview.post(new Runnable() {
					@Override
					public void run() {
						listview.onRefreshComplete();
					}
					 });
				   CommonUtil.toast(0, "已经到底了!");
			   }else {
				   // The next page starts at the current count, e.g. 30 items shown requests
				   // offset 30, limit 15.
				   getData(adapter.getCount(), PAGE_NUM);
			   }
			}
		});
	}
	
	private void initData() {
		// One request object serves the whole screen; getData only changes its query and range
		// before each send.
		request = YidumiServerApi.getSubjects(GlobalConstants.dftForumId, null, null);
		request.callback(new AjaxCallback<SubjectListResponse>(){
			public void callback(String url, SubjectListResponse object,
					AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "getNewestList() return from " + status.getSource() + ".\n" + new Gson().toJson(object));
				}
				// The loading dialog and refresh indicator are cleared on every response, even one
				// that is then discarded.
				loadingDialog.cancel();
				listview.onRefreshComplete();
				// A response to a request made before the latest search is skipped and that search is sent.
				if (searchPending) {
					searchPending = false;
					loadingDialog.show();
					// The resend is posted so getData runs after this callback has returned rather
					// than inside it.
					listview.post(new Runnable() {
						@Override
						public void run() {
							getData(0, PAGE_NUM);
						}
					});
					return;
				}
				if (object != null) {
					showData(object.data);
				}
			}			
		});
	}
	
	private void getData(int offset, int limit) {
		// While a send is in flight, further calls are dropped; startSearch records that case in
		// searchPending so the search is not lost.
		if (request.getFinished()) {
			((YidumiServerApi) request).urlParams("q", searchText);
			YidumiServerApi.addRange(request, offset, limit);
			request.execute(aq, -1L);
		}
	}
	
	private void showData(SubjectList object) {
		// An empty list shows the no-results image before any other check, including for a failed
		// response.
		if (adapter.getCount() <= 0) {
			aq.id(R.id.subject_no_list_img).visible();
		}
		if (object == null || object.results == null) {
			Toast.makeText(this, "网络错误！", Toast.LENGTH_SHORT).show();
			return;
		}

		// An empty page leaves the list untouched and shows the no-results image only when nothing
		// is listed.
		if (object.results.size() == 0) {	
			int offset = object.offset;
			if (adapter.getCount() <= 0) {
				aq.id(R.id.subject_no_list_img).visible();
			}
			return;
		}

		// Only a page that continues the list exactly is appended: with 15 items shown, a page at
		// offset 15 is added, while a late page at offset 0 is ignored.
		if (object.offset == adapter.getCount()) {
			adapter.setSize(object.total);
			adapter.addItems(new ArrayList<SubjectInfo>(object.results));
			adapter.notifyDataSetChanged();
			aq.id(R.id.subject_no_list_img).gone();
			return;
		}
	}
	
	public void startSearch() {
		searchText = searchView.getQuery().toString();
        
        // An empty query only shows a prompt; no request is made and nothing is saved to history.
        if (searchText == null || searchText.length() == 0) {
        	Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
            return; 
        }

        loadingDialog.show();
  		// Clearing before the send makes the first page's offset 0 equal the adapter count, which
  		// showData requires.
  		adapter.clearItems();
  		// Must be evaluated before getData, which silently skips the send when the request is
  		// still busy.
  		searchPending = !request.getFinished();
  	    getData(0,PAGE_NUM);
  	    
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		
        // The stored set is re-read before adding so the saved history keeps entries written
        // elsewhere.
        autoCompleteSet = SharedPreferencesUtil.getStringSet("v3_MobileMagazine", "searchHistories", autoCompleteSet);
        if(autoCompleteSet == null) {
        	autoCompleteSet = new HashSet<String>();
        }
		if(!autoCompleteSet.contains(searchText)) {
			autoCompleteSet.add(searchText);
		}
		SharedPreferencesUtil.setStringSet("v3_MobileMagazine", "searchHistories", autoCompleteSet);
		
		// Swapping in a null cursor empties the suggestion drop-down after a search.
		suggestion.changeCursor(null);
		
	
	    aq.id(R.id.subject_no_list_img).invisible();
	}

	/**
	 * initiate the suggestion
	 */
	private QuerySuggestionsAdapter getSuggestions() {
		// An empty cursor with the _id and text columns the suggestion adapter reads.
		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1 };
		MatrixCursor c = new MatrixCursor(columns);
		Log.d(TAG, " getSuggestions = Ok");
		return new QuerySuggestionsAdapter(this, c);
	}

	/**
	 * Builds a suggestion cursor from the given texts.
	 */
	private Cursor getNewCursor(String[] textArray) {
		String[] columns = { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1 };
		MatrixCursor c = new MatrixCursor(columns);
		Log.d(TAG, "len=" + textArray.length);
		// Row ids start at 1: {"a","b"} yields rows (1,"a") and (2,"b").
		for (int i = 1; i <= textArray.length; i++) {
			Log.d(TAG, "len=" + textArray.length + "i = " + i);
			c.addRow(new String[] { String.valueOf(i), textArray[i - 1] });
		}
		Log.d(TAG, "getNewCursor = Ok");
		return c;
	}

	//////////////////////// Listener//////////////////////

	public boolean onQueryTextChange(String newText) {
		return false;
	}

	public boolean onQueryTextSubmit(String query) {
		// The search is posted so it runs after this listener returns; returning false leaves the
		// SearchView's own submit handling in place.
		AQUtility.post(new Runnable() {
	         @Override
	         public void run() {
	        	 startSearch();
	         }
         });
		return false;
	}

	/**
	 * when select the suggestion, the method will executed
	 */
	public boolean onSuggestionSelect(int position) {

		return false;
	}

	/**
	 * when click the suggestion
	 */
	public boolean onSuggestionClick(int position) {
		// The CursorAdapter returns its cursor positioned at the clicked row.
		Cursor c = (Cursor) suggestion.getItem(position);
		String query = c.getString(c
				.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		// Passing false sets the text without submitting, so startSearch runs only once, from the
		// next line.
		searchView.setQuery(query, false);
		startSearch();

		// Returning true marks the click as handled so the SearchView does not apply its own
		// suggestion action.
		return true;
	}
}
