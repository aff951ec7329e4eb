/*
 * Styles an activity's Sherlock action bar and adds or removes action items with fixed ids for
 * search, subscribe, write article and post picture. Each add method creates its item, always
 * shows it, and starts another screen when it is tapped. The matching remove method deletes the
 * item by the same id. The write-article and post-picture items first check
 * GlobalConstants.MemberId and register.isDefaultUser. Users with no member id, or marked as
 * default, are sent to RegisterActivity instead.
 */
package com.lanbenor.findapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.issue.WriteArticleActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.search.SearchArticleActivity;
import com.lanbenor.findapp.view.subscribe.SubscribeTagActivity;

/**
 * 
 *增加common menu
 *
 */
public class ActionBarUtil {

	/**
	 * Item ids sit in the range 8001 to 8009, which removeAllMenu sweeps. A new id outside that
	 * range would survive that call.
	 */
	public static final int SearchMenuItemId = 8001;

	public static final int CommentMenuItemId = 8002;

	public static final int SubscribeMenuItemId = 8003;

	public static final int PeopleInfoMenuItemId = 8004;

	public static final int ArticleMenuItemId = 8005;

	public static final int SendArticleMenuItemId = 8006;

	public static final int IssuePicMenuItemId = 8009;

	/**
	 * Only SherlockActivity and SherlockFragmentActivity yield an action bar. Any other activity
	 * leaves actionBar null, so nothing is changed.
	 */
	public static void setActionBar(Activity activity,int iconId,String title,boolean... display){
		ActionBar actionBar = null;
		if(activity instanceof SherlockActivity){
			actionBar = ((SherlockActivity)activity).getSupportActionBar();
		}else if(activity instanceof SherlockFragmentActivity){
			actionBar = ((SherlockFragmentActivity)activity).getSupportActionBar();
		}
		if(actionBar!=null){
			actionBar.setIcon(iconId);
			actionBar.setTitle(title);
			actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.main_actionbar_bg));
			// With no display argument, or true as the first one, the bar is shown. False leaves
			// its current visibility as it is.
			if(display.length==0||display[0]) {
				actionBar.show();
			}
		}
	}
	/**
	 * cls optionally overrides which screen the search item opens. Only the first class passed is
	 * used.
	 */
	public static void addSearch(final Context context,Menu menu,final Class<?>... cls){
		MenuItem item = menu.add(Menu.NONE,
				ActionBarUtil.SearchMenuItemId, Menu.NONE, "搜索");
		item.setIcon(R.drawable.main_actionbar_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// With no varargs, cls is an empty array, so the length check falls back to
				// SearchArticleActivity.
				Intent intent = new Intent(context,(cls!=null&&cls.length>0)?cls[0]:SearchArticleActivity.class);
				context.startActivity(intent);
				return true;
			}
		});
	}
	public static void removeSearch(Menu menu){
		menu.removeItem(SearchMenuItemId);
	}
	
	public static void addSubscribe(final Context context,Menu menu){
		MenuItem item = menu.add(Menu.NONE,
				ActionBarUtil.SubscribeMenuItemId, Menu.NONE, "订阅");
		item.setIcon(R.drawable.main_actionbar_subscribe);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(context,SubscribeTagActivity.class);
				context.startActivity(intent);
				return true;
			}
		});
	}
	
	public static void removeSubscribe(Menu menu){
		menu.removeItem(SubscribeMenuItemId);
	}
	
	public static void addArticle(final Context context,Menu menu){
		MenuItem item = menu.add(Menu.NONE,
				ActionBarUtil.ArticleMenuItemId, Menu.NONE, "写文章");
		item.setIcon(R.drawable.main_actionbar_write_article);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Only a non-empty member id belonging to a non-default user may write. Here
				// context must be an Activity, or the cast throws ClassCastException. Request code
				// 1 reports back to that activity's onActivityResult.
				if (!TextUtils.isEmpty(GlobalConstants.MemberId)&&!GlobalConstants.register.isDefaultUser){
					Intent intent = new Intent(context,WriteArticleActivity.class);
					((Activity) context).startActivityForResult(intent,1);
				}else{
					Intent intent = new Intent(context,RegisterActivity.class);
					context.startActivity(intent);
				}
				return true;
			}
		});
	}
	
	public static void removeArticle(Menu menu){
		menu.removeItem(ArticleMenuItemId);
	}
	
	public static void addIssuePic(final Context context,Menu menu){
		MenuItem item = menu.add(Menu.NONE,
				ActionBarUtil.IssuePicMenuItemId, Menu.NONE, "晒图");
		item.setIcon(R.drawable.main_actionbar_issuepic);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Uses the same login gate and request code 1 as addArticle, but opens
				// IssuePicActivity.
				if (!TextUtils.isEmpty(GlobalConstants.MemberId)&&!GlobalConstants.register.isDefaultUser){
					Intent intent = new Intent(context,IssuePicActivity.class);
					((Activity) context).startActivityForResult(intent,1);
				}else{
					Intent intent = new Intent(context,RegisterActivity.class);
					context.startActivity(intent);
				}
				return true;
			}
		});
	}
	
	public static void removeIssuePic(Menu menu){
		menu.removeItem(IssuePicMenuItemId);
	}
	
	/**
	 * Calls removeItem for every id from 8001 to 8009 inclusive, nine calls in all. This includes
	 * 8007 and 8008, which this class never assigns.
	 */
	public static void removeAllMenu(Menu menu){
		for(int i = SearchMenuItemId;i<=IssuePicMenuItemId;i++){
			menu.removeItem(i);
		}
	}
}
