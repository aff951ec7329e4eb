/*
 * Download manager screen. It loads every stored AndroidApps record from the ORMLite database,
 * lists them in reverse query order through DownloadAdapter, and keeps rows current from EventBus
 * events. Change, delete, stopping and progress events each update only the affected row; network
 * events resume all downloads or show a toast. The action bar's edit item puts visible rows into
 * selection mode (adapter.state 1), the delete item confirms and removes the selected entries, and
 * back leaves selection mode before closing the screen. The database helper and sticky EventBus
 * registration taken in onCreate are both released in onDestroy.
 */
package com.lanbenor.findapp.view.appstore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.event.DownloadChangeEvent;
import com.lanbenor.findapp.event.DownloadDeleteEvent;
import com.lanbenor.findapp.event.DownloadProgressEvent;
import com.lanbenor.findapp.event.DownloadStopingEvent;
import com.lanbenor.findapp.event.NetStateChangedEvent;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.database.DatabaseHelper;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadActivity extends SherlockActivity {
	
	private final static String TAG = TagUtil.getTag(DownloadActivity.class);
	private AQuery aq;
	private DownloadAdapter adapter;
	/**
	 * DAO keyed by the String id; set to null in onDestroy once the helper is released.
	 */
	private RuntimeExceptionDao<AndroidApps, String> database;
	private ListView listView;
	/**
	 * Both menu items are null until onCreateOptionsMenu runs.
	 */
	MenuItem mMenuItemEdit;
	MenuItem mMenuItemDelete;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		mMenuItemEdit = menu.add("编辑");
		mMenuItemEdit.setIcon(R.drawable.actionbar_edit_btn);
		mMenuItemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mMenuItemEdit.setVisible(true);
		
		mMenuItemEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) 
			{
				mMenuItemEdit.setVisible(false);
				mMenuItemDelete.setVisible(true);
				
				// Only rows currently attached to the ListView get their cover and delete buttons
				// shown here; the mode itself is recorded in adapter.state.
				for (int i = 0; i < listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);
	                AQuery _aq = new AQuery(child);
	                _aq.id(R.id.download_item_cover_btn).visible();
	                _aq.id(R.id.download_item_deleteButton).visible();
				}
				adapter.state = 1;

				return true;
			}
		});
		
		mMenuItemDelete = menu.add("删除");
		mMenuItemDelete.setIcon(R.drawable.actionbar_delete_btn);
		mMenuItemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mMenuItemDelete.setVisible(false);
		
		mMenuItemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) 
			{
				// Deletion always goes through the confirmation in showDialog.
				showDialog();
				return true;
			}
		});
		
		
		// This final check decides the starting visibility, overriding the earlier
		// setVisible(true): with any entries edit shows and delete hides, and with none both are
		// hidden.
		List<AndroidApps> downloadList = adapter.getList();

		if(downloadList != null && downloadList.size() != 0)
		{
			mMenuItemEdit.setVisible(true);
			mMenuItemDelete.setVisible(false);
		}
		else
		{
			mMenuItemEdit.setVisible(false);
			mMenuItemDelete.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// In selection mode with a non-empty list, back restores the menu items and hides the row
		// buttons with invisible, which keeps their layout space, instead of closing the activity.
		if(adapter.state == 1 && listView.getCount() != 0)
		{
			mMenuItemDelete.setVisible(false);
			mMenuItemEdit.setVisible(true);
			for (int i = 0; i < listView.getChildCount(); i++) {
				View child = listView.getChildAt(i);
                AQuery _aq = new AQuery(child);
                _aq.id(R.id.download_item_cover_btn).invisible();
                _aq.id(R.id.download_item_deleteButton).invisible();
			}
			adapter.state = 0;
		}
		else
			super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		 // Home closes the screen, and super is still called for any default handling.
		 if(item.getItemId() == android.R.id.home){
            this.finish();
        }
		 return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_layout);
		
		aq = new AQuery(this);
		
		adapter = new DownloadAdapter(this);
		
		// listView must be set before initDisplay attaches the adapter and before the menu and
		// back handlers walk its children.
		listView = aq.id(R.id.download_list).getListView();
		
		// Paired with OpenHelperManager.releaseHelper in onDestroy.
		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		
		database = helper.getRuntimeExceptionDao(AndroidApps.class);
		
		initDisplay();
		
		initData();
		
		// Registered last, so sticky events delivered at registration find the adapter already
		// filled by initData.
		EventBus.getDefault().registerSticky(this);
		
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);

		// database doubles as the flag that the helper is still held, so it is released at most
		// once.
		if (database != null) {
			OpenHelperManager.releaseHelper();
			database = null;
		}
		
		super.onDestroy();
	}
	
	private void initDisplay() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "下载管理");
        listView.setAdapter(adapter);	
	}
	
	private void initData() {
		List<AndroidApps> downloadList = database.queryForAll();
		
		// The list is shown in the opposite order to what queryForAll returns.
		Collections.reverse(downloadList);
		
		if (AQUtility.isDebug()) {
			Log.i(TAG, "queryForAll() return "+downloadList.size()+".\n" + new Gson().toJson(downloadList));
		}
		
        adapter.setList(downloadList);
        // An empty result shows the placeholder image instead of rows.
        if(downloadList == null || downloadList.size() == 0)
        {
			aq.id(R.id.download_no_list_img).visible();
		}
        else
        	aq.id(R.id.download_no_list_img).invisible();

	}
	
	public void onEventMainThread(DownloadChangeEvent event) {
		AndroidApps appDetail = event.appDetail;
		if (null != appDetail && null != appDetail.id) {
			
			
			if (AQUtility.isDebug()) {
				Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(id=" + appDetail.id + ",name=" + appDetail.name + "))");
			}
			//更改下载按钮
			if (event instanceof DownloadDeleteEvent) {
				// When the last row is removed, the placeholder appears and both menu items are
				// hidden, leaving nothing to edit.
				adapter.removeItem(appDetail);	
				if(adapter.getCount() <= 0)
				{
					aq.id(R.id.download_no_list_img).visible();
					mMenuItemEdit.setVisible(false);
					mMenuItemDelete.setVisible(false);
				}
			}
			else if (event instanceof DownloadStopingEvent){
				// Stopping events disable the row; every other DownloadChangeEvent falls through
				// to changeItem.
				adapter.disableItem(appDetail, listView);
			}
			else {
				adapter.changeItem(appDetail, listView);
			}
		}
	}
	
	public void onEventMainThread(DownloadProgressEvent event) {
		AndroidApps appDetail = event.appDetail;
		
		
		// Progress is applied only to entries not yet marked finished; others are skipped.
		if (null != appDetail && null != appDetail.id && false == appDetail.finished) {
			
			
			
			if (AQUtility.isDebug()) {
				Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(id=" + appDetail.id + ",name=" + appDetail.name + ",current=" + event.current + ",max=" + event.max + "))");
			}
			//更改进度事件
			adapter.progressItem(appDetail, event.current, event.max, listView);
		}
	}
	
	public void onEventMainThread(NetStateChangedEvent event) {
		if (event.isConnected) {
			// Reconnecting resumes all downloads through the adapter; on disconnect this handler
			// only shows a toast saying all downloads stopped.
			adapter.resumeAll();
		}
		else {
			CommonUtil.toast(Toast.LENGTH_SHORT, "全部下载已停止");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void showDialog()
	{
		// With no list there is nothing to select, so no dialog appears.
		if(adapter.getList() == null)
			return;
		// The selection is captured now, and confirming deletes exactly this snapshot.
		final List<AndroidApps> delete = new ArrayList<AndroidApps>();
		for(AndroidApps item : adapter.getList())
		{
			if(item.isSelect)
			{
				delete.add(item);
			}
		}
		// With nothing selected, only an informational dialog with a single OK button is shown.
		if(delete.size() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
			builder.setMessage("没有程序被选中！");
			builder.setTitle("提示");
			// Not cancelable, so the dialog closes only through its buttons.
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		    {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		      }
		    });
			builder.create().show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
			builder.setMessage("是否删除所选程序？");
			builder.setTitle("提示");
			builder.setCancelable(false);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		    {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  	// Removal is handed to the adapter; DownloadDeleteEvent handling then updates
		    	  	// the placeholder and menu items when the list empties.
		    	  	adapter.deleteSelected(delete);
		      }
		    });
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		    {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		      }
		    });
			builder.create().show();
		}
	}
}
