/*
 * Shows a paged, pull-to-refresh list of forum subjects from the server and puts create, search
 * and settings items in the action bar. onCreateView inflates the layout and wires the list in
 * initDisplay. initData then builds one reusable request whose callback passes each page through
 * showList into SubjectListAdapter, and getData only re-arms that same request with a new offset
 * and limit. Pull-down clears the adapter and loads from offset 0; pull-up loads from the count
 * already held until it reaches the server total. The create and detail screens are opened for a
 * result, and a returned "isFinished" flag reloads the list.
 */
package com.lanbenor.findapp.view.subject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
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
import com.lanbenor.findapp.utils.SelfUpdateUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.search.SearchSubjectActivity;
import com.lanbenor.findapp.view.yidu.YiDuFragment;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

import java.util.ArrayList;

public class SubjectFragment extends SherlockFragment {
	
	private final static String TAG = TagUtil.getTag(YiDuFragment.class);

	/**
	 * Request code shared by the create screen and the detail screen; onActivityResult checks only
	 * this code before deciding whether to reload.
	 */
	private static final int REQUESTCODEREFRENSH = 1;
	
	/**
	 * Bundle keys under which an item click hands the flattened subject, its Android apps and its
	 * smart devices to SubjectDetailActivity.
	 */
	public static final String SER_KEY_SUBJECTID = "subjectId";
	public static final String SER_KEY_LESSSUBJECT = "LessSubjectInfo";
	public static final String SER_KEY_ANDROIDAPPS = "AndroidApps";
	public static final String SER_KEY_SMARTDEVICES = "SmartDevices";
	/**
	 * Page size for every request; after two full pages the next pull-up asks for offset 30, limit
	 * 15.
	 */
	private static final int PAGE_NUM = 15;

	private MainActivity mActivity;
	/**
	 * mInflater and mMenu are set in onCreateOptionsMenu and stay null until then;
	 * createSettingMenuItem needs both.
	 */
	private MenuInflater mInflater;
	private Menu mMenu;

	private AQuery aq;

	private PullToRefreshListView listview;
	/**
	 * Holds the loaded items and the server total; its count doubles as the offset of the next
	 * page.
	 */
	private SubjectListAdapter adapter;

	/**
	 * A single request object reused for every page; its callback is attached once in initData.
	 */
	private BaseProtocol<SubjectListResponse> request;
	private LoadingDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        setHasOptionsMenu(true);
		// The host must be MainActivity, because slidingMenu and mRefreshActionItem are read from
		// it.
		mActivity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.subject_layout, container, false);
		this.aq = new AQuery(mActivity, view);
		adapter = new SubjectListAdapter(mActivity);
		
		// initDisplay must run first: getData shows loadingDialog and the callback completes
		// listview, so both must already be looked up.
		initDisplay();
		
		initData();
		
		
        // Runs only when the options menu was created before this view. Items are removed by id
        // before being added again, so a second pass does not duplicate them.
        if (mMenu != null && mInflater != null) {
            mMenu.removeItem(8003);
            mMenu.removeItem(8005);
            mMenu.removeItem(8001);
            mMenu.removeItem(R.id.apptopic_button);
            addCreate(mMenu);
            addSearch(mMenu);
            createSettingMenuItem();
        }
		
		return view;
	}

    /**
     * Adds the create item with id 8005. A click opens SubjectCreateActivity only when a member id
     * is set and the registered user is not the default one; otherwise it opens RegisterActivity
     * without waiting for a result.
     */
    public void addCreate(Menu menu) {
        MenuItem mi = menu.add(0, 8005, 0, "创建话题");
        mi.setIcon(R.drawable.main_actionbar_write_article);
	    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem item) {
	    		if(!TextUtils.isEmpty(GlobalConstants.MemberId)&&!GlobalConstants.register.isDefaultUser){
					Intent intent = new Intent(aq.getContext(), SubjectCreateActivity.class);
					startActivityForResult(intent, REQUESTCODEREFRENSH);	
				}
				else{
					Intent intent = new Intent(aq.getContext(), RegisterActivity.class);
					aq.getContext().startActivity(intent);	
				}
			return true;
            }
        });
    }

    /**
     * Adds the search item with id 8001; a click opens SearchSubjectActivity, and no result is
     * awaited.
     */
    public void addSearch(Menu menu) {
        MenuItem mi = menu.add(0, 8001, 0, "查找话题");
        mi.setIcon(R.drawable.main_actionbar_search);
	    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(aq.getContext(), SearchSubjectActivity.class);
				aq.getContext().startActivity(intent);
			return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu and inflater are stored first so that createSettingMenuItem can use them. Items
        // are added here only when onCreateView has already set mActivity; otherwise onCreateView
        // adds them later.
        mMenu = menu;
        mInflater = inflater;
        if (mActivity != null) {
            menu.removeItem(8005);
            menu.removeItem(8001);
            menu.removeItem(R.id.apptopic_button);
            addCreate(mMenu);
            addSearch(mMenu);
            createSettingMenuItem();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
            // The home button toggles the host's sliding menu; any other id falls through to the
            // superclass.
            mActivity.slidingMenu.toggle();
            return true;
        default:
        	
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the apptopic menu resource, restyles its item and installs the item's action view
     * as the activity's shared RefreshActionItem. Pressing that button opens the secondary sliding
     * menu. The method dereferences mMenu, mInflater and mActivity, so both callers reach it only
     * after checking that these are set.
     */
    private void createSettingMenuItem() 
    {
        mInflater.inflate(R.menu.apptopic, mMenu);

        MenuItem item = mMenu.findItem(R.id.apptopic_button);
        
        item.setTitle("设置");
        item.setIcon(R.drawable.main_actionbar_apptopic);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The cast requires the menu resource to declare a RefreshActionItem as this item's action
        // view.
        mActivity.mRefreshActionItem = (RefreshActionItem)item.getActionView();
        mActivity.mRefreshActionItem.setMenuItem(item);
        mActivity.mRefreshActionItem.setRefreshActionListener(new RefreshActionItem.RefreshActionListener() 
        {
            @Override
            public void onRefreshButtonClick(RefreshActionItem sender) 
            {
            	mActivity.slidingMenu.showSecondaryMenu();
            }
        });
        
        if(SelfUpdateUtil.isNewClient())
        {
        	mActivity.changeApptopic(true);
        }
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds one entry to outState before the superclass saves its own state, so the bundle is
		// never left without keys.
		outState.putString("FIX_ANDROID_BUG_19917", "dummy");
		
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    private void initDisplay() {
    	
    	loadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();
    	
		listview = (PullToRefreshListView) aq.id(R.id.subject_list).getView();
		listview.setFocusable(true);
		listview.setFocusableInTouchMode(true);
		listview.requestFocus();
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list's header row sits at position 0, so list position 1 is adapter item 0.
				// A tap on the header becomes -1, getItem returns null, and nothing happens.
				SubjectInfo subjectInfo = adapter.getItem(position - 1);
				if (subjectInfo != null) {
			        Intent intent = new Intent(aq.getContext(), SubjectDetailActivity.class);
			        Bundle bundle = new Bundle();
			        
					// Each value is flattened to a non-null primitive or string: a missing field,
					// or a missing user, content or reply object, becomes "" or 0 before
					// LessSubjectInfo is built.
					String subjectId = TextUtils.isEmpty(subjectInfo.id)?"":subjectInfo.id;
					String userId = subjectInfo.user==null||TextUtils.isEmpty(subjectInfo.user.id)?"":subjectInfo.user.id;
					String nickName = subjectInfo.user==null||TextUtils.isEmpty(subjectInfo.user.nickName)?"":subjectInfo.user.nickName;
					String avatar = subjectInfo.user==null||TextUtils.isEmpty(subjectInfo.user.avatar)?"":subjectInfo.user.avatar;
					int userType = subjectInfo.user==null?0:subjectInfo.user.type;
					String media = subjectInfo.content==null||TextUtils.isEmpty(subjectInfo.content.img)?"":subjectInfo.content.img;
					String content = subjectInfo.content==null||TextUtils.isEmpty(subjectInfo.content.p)?"":subjectInfo.content.p;
					String title = TextUtils.isEmpty(subjectInfo.title)?"":subjectInfo.title;
					boolean top = subjectInfo.top;
					boolean essence = subjectInfo.essence;
					boolean isCollected = subjectInfo.isCollected;
					int replyCount = subjectInfo.reply==null?0:subjectInfo.reply.count;
					LessSubjectInfo lessSubjectInfo = new LessSubjectInfo(subjectId, userId, nickName, avatar, userType, media, content, title, top, essence, replyCount, isCollected);

					bundle.putParcelable(SER_KEY_LESSSUBJECT, lessSubjectInfo);
					
					// Both lists are always put into the bundle, and they are empty when the
					// subject has no apps or devices.
					ArrayList<LessAndroidApp> androidApps = new ArrayList<LessAndroidApp>();
					if(subjectInfo.apps != null && subjectInfo.apps.android != null){
						for(AndroidApps item : subjectInfo.apps.android)
						{
							androidApps.add(new LessAndroidApp(item));
						}
					}
					bundle.putParcelableArrayList(SER_KEY_ANDROIDAPPS, androidApps);
					
					ArrayList<SmartDevices> smartDevices = new ArrayList<SmartDevices>();
					if(subjectInfo.smartDevices != null){
						for(ProductInfo item : subjectInfo.smartDevices)
						{
							smartDevices.add(new SmartDevices(item.id, item.name, item.icon));
						}	    					
					}
					bundle.putParcelableArrayList(SER_KEY_SMARTDEVICES, smartDevices);

	                intent.putExtras(bundle);
					// Opened for a result so the detail screen can send back "isFinished" and
					// trigger a full reload.
					startActivityForResult(intent, REQUESTCODEREFRENSH);						
				}
			}
		});

		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// clearItems also resets the stored total to 0, and then the first page is
				// requested.
				adapter.clearItems();
				getData(0, PAGE_NUM, -1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Once the loaded count reaches the total that showList stored, no request is
				// sent. The refresh indicator is closed in a runnable posted to the list, which
				// runs after this callback returns.
				if(adapter.getCount() >= adapter.getSize()){
		            listview.post(new Runnable() {  
		                @Override  
		                public void run() {  

		                	listview.onRefreshComplete();  
		                }  
		            });
		            CommonUtil.toast(0, "已经到底了!");
				}
				else{
					// The next offset is the loaded count: with 15 of 40 loaded, this asks for
					// offset 15, limit 15.
					getData(adapter.getCount(), PAGE_NUM, -1);
				}
				
			}
		});
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (requestCode == REQUESTCODEREFRENSH) 
    	{
			// A null intent, as after a plain back press, counts as not finished, so the list is
			// kept as it is.
			boolean isFinished = data != null && data.getBooleanExtra("isFinished", false);
			if(isFinished){
				adapter.clearItems();
				getData(0, PAGE_NUM, -1);					
			}
	    }
    }
	
	private void initData() {
		

		// Builds the subject request for the default forum once; every page reuses this object.
		request = YidumiServerApi.getSubjects(GlobalConstants.dftForumId, null, null);

		// 回调函数
		request.callback(new AjaxCallback<SubjectListResponse>() {
			@Override
			public void callback(String url, SubjectListResponse result,
					AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "getNewestList() return from "
							+ status.getSource() + ".\n"
							+ new Gson().toJson(result));
				}
				// Every response closes the pull indicator, whether it succeeded or failed.
				listview.onRefreshComplete();
				// A null result shows the failure view. Its retry reloads from the count already loaded.
				if (result == null) {
					if (loadingDialog != null) {
						loadingDialog.fail(new LoadingDialog.ClickListener() {

							@Override
							public void onClick() {
								getData(adapter.getCount(), PAGE_NUM, -1);
							}
						});
					}

				} else {
					// A non-null result always dismisses the dialog. A code other than 200 toasts
					// the status, and code 200 with a status other than "Ok" changes nothing.
					loadingDialog.cancel();
					if (result.code != 200) {
						CommonUtil.toast(0, "提交失败！ " + result.status);
					}
					else if(result.code == 200 && result.status.equals("Ok")) {
						showList(result.data);
					}

				}
			}
		});

		// Loads the first page as soon as the callback is in place.
		getData(0, PAGE_NUM, -1);
	}

	/**
	 * Does nothing while the previous execution is still running, so a pull made during a load is
	 * dropped. Otherwise it shows the dialog, writes the offset and limit into the shared request
	 * and executes it with the given expire.
	 */
	private void getData(int offset, int limit, long expire) {
		if (request.getFinished()) {
			loadingDialog.show();
			
			YidumiServerApi.addRange(request, offset, limit);

			
			request.execute(aq, expire);
		}
	}

	/**
	 * The empty-list image is shown first and hidden only when the page has results. Each page
	 * replaces the adapter's total with result.total and appends its items. An empty page leaves
	 * the image visible, and a null list or results only toasts a network error.
	 */
	private void showList(SubjectList result) {
		aq.id(R.id.subject_no_list_img).visible();
		if(result != null && result.results != null){
			if(result.results.size() != 0){
				adapter.setSize(result.total);
				adapter.addItems(new ArrayList<SubjectInfo>(result.results));
				adapter.notifyDataSetChanged();	
			    aq.id(R.id.subject_no_list_img).gone();
			}
		}
		else{
			CommonUtil.toast(0, "网络错误！");
		}



	}
	

}
