/*
 * Hosts the app's main screen: a content area that switches between channel fragments, a left
 * sliding menu listing those channels, and a right sliding panel with the user's profile, score
 * bar and shortcut actions. onCreate builds the adapters, the sliding menu, both panels and the
 * first channel, registers for EventBus events and may schedule a comment reminder. The options
 * menu then installs the action-bar button that opens the right panel; its icon is highlighted or
 * reset by changeApptopic from several places. Several events, the right panel opening and
 * onRestart all funnel into getUserInfo, whose server result is drawn by showUserInfo and
 * scoreProcess.
 */
package com.lanbenor.findapp.view.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.ChannelInfo;
import com.lanbenor.findapp.bean.main.FunctionItem;
import com.lanbenor.findapp.bean.prot30.LevelInfo;
import com.lanbenor.findapp.bean.prot30.Response.UserDetailResponse;
import com.lanbenor.findapp.bean.prot30.UserDetailInfo;
import com.lanbenor.findapp.event.ArticleAddEvent;
import com.lanbenor.findapp.event.ArticleDeleteEvent;
import com.lanbenor.findapp.event.CommentChangeEvent;
import com.lanbenor.findapp.event.IssuePicAddEvent;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.event.RefreshActionItemEvent;
import com.lanbenor.findapp.event.SignCampaignSuccess;
import com.lanbenor.findapp.event.SubjectAddEvent;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.LayoutUtil;
import com.lanbenor.findapp.utils.SelfUpdateUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.about.FeedbackActivity;
import com.lanbenor.findapp.view.about.MoreActivity;
import com.lanbenor.findapp.view.campaigns.CampaignFragment;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.issue.WriteArticleActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.product.ProductFragment;
import com.lanbenor.findapp.view.splash.CoverActivity;
import com.lanbenor.findapp.view.subject.SubjectFragment;
import com.lanbenor.findapp.view.subscribe.SubscribeFragment;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.findapp.view.user.UserInfoActivity;
import com.lanbenor.findapp.view.yidu.ADActivity;
import com.lanbenor.findapp.view.yidu.RemindCommentDialog;
import com.lanbenor.findapp.view.yidu.YiDuFragment;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.widget.SlidingLayer;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class MainActivity extends SherlockFragmentActivity {
	public static final int PAGE_NUM = 15;
	private static final String TAG = TagUtil.getTag(MainActivity.class);

	private AQuery aq;

	public SlidingMenu slidingMenu;
	
	public SlidingLayer slidingView;

	private MainChannelAdapter channelAdapter;
	private FunctionAdapter functionAdapter;
	
	/**
	 * Channel order sets the order of the left menu, and index 0 is the channel shown and titled
	 * at startup; each class must be a Fragment with a public no-argument constructor, because
	 * changeMainFragment creates it by reflection.
	 */
	public static final ChannelInfo[] channels = new ChannelInfo[] {
		new ChannelInfo("一度", R.drawable.yidu, YiDuFragment.class),	
		new ChannelInfo("订阅", R.drawable.subscribe, SubscribeFragment.class),	
		new ChannelInfo("酷品", R.drawable.product, ProductFragment.class),	
		new ChannelInfo("话题", R.drawable.subject, SubjectFragment.class),
		new ChannelInfo("活动", R.drawable.campaigns, CampaignFragment.class)
	};
	
	/**
	 * Stays null until onCreateOptionsMenu runs, so changeApptopic calls made before then have no
	 * effect.
	 */
	public RefreshActionItem mRefreshActionItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		ActionBarUtil.addArticle(MainActivity.this, menu);
		ActionBarUtil.addSearch(MainActivity.this, menu);
		createSettingMenuItem(menu, getSupportMenuInflater(), MainActivity.this);
		// Runs after createSettingMenuItem so mRefreshActionItem already exists when the
		// first-launch highlight is applied.
		dealFirstMainActivity();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The activity passed in must be a MainActivity, since it is cast to one to store the action
	 * view and reach its sliding menu; any other activity throws ClassCastException. The existing
	 * item is removed before inflating so repeated menu creation does not add a second button.
	 */
	public static void createSettingMenuItem(Menu menu, MenuInflater inflater, final Activity activity) {
		menu.removeItem(R.id.apptopic_button);
		inflater.inflate(R.menu.apptopic, menu);
		MenuItem item = menu.findItem(R.id.apptopic_button);

		item.setTitle("设置");
		item.setIcon(R.drawable.main_actionbar_apptopic);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		((MainActivity)activity).mRefreshActionItem = (RefreshActionItem)item.getActionView();
		((MainActivity)activity).mRefreshActionItem.setMenuItem(item);
		((MainActivity)activity).mRefreshActionItem.setRefreshActionListener(new RefreshActionItem.RefreshActionListener() {
			@Override
			public void onRefreshButtonClick(RefreshActionItem sender) {
				((MainActivity)activity).slidingMenu.showSecondaryMenu();
			}
		});
		
		// A newly updated client starts with the highlighted icon, which is reset when the right
		// panel opens.
		if (SelfUpdateUtil.isNewClient()) {
			((MainActivity)activity).changeApptopic(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		switch (item.getItemId()) {
		// The home icon, enabled as "up" in initDisplay, opens or closes the sliding menu instead
		// of navigating up.
		case android.R.id.home:
			slidingMenu.toggle();
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);

		// Runs before the adapters and panels are built, so the user data they read is set up
		// first.
		CoverActivity.initUserBaseInfo();
		
		aq = new AQuery(this);
		channelAdapter = new MainChannelAdapter(this, channels);
		functionAdapter = new FunctionAdapter(this);

		initData();
		
		initDisplay();
		
		// Registered here and unregistered in onDestroy, so the onEventMainThread handlers receive
		// events only while this activity exists.
		EventBus.getDefault().register(this);
		
		// An activity started with exit_login set to true skips the comment reminder entirely.
		boolean is_exit_login = getIntent().getBooleanExtra("exit_login", false);
		
		if (!is_exit_login) {
			final String lastArticleId = SharedPreferencesUtil.getString("v3_lastDownBlogId", "v3_lastDownBlogId", null);
			final String appName = SharedPreferencesUtil.getString("v3_lastDownBlogId", "v3_lastDownBlogAppName", "");
			boolean needRemind = false;
			// A reminder is possible only if both a stored article id and an app name are present.
			if (!TextUtils.isEmpty(lastArticleId) && !TextUtils.isEmpty(appName)) {
				long lastQueryBlogTime = SharedPreferencesUtil.getLong("v3_lastDownBlogId", "v3_lastQueryBlogTime", 0L);
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int days = cal.get(Calendar.DAY_OF_YEAR);
				
				int last_year = 0;
				int last_days = 0;
				// With no stored query time, last_year stays 0, so the current year is always
				// greater and a reminder is due.
				if (lastQueryBlogTime > 0) {
					cal.setTimeInMillis(lastQueryBlogTime);
					last_year = cal.get(Calendar.YEAR);
					last_days = cal.get(Calendar.DAY_OF_YEAR);
				}
				
				// remind at most once a day
				if (year > last_year || days > last_days) {
					needRemind = true;
				}
			} 
		
			if (needRemind) {
				// The dialog opens after a 3 second delay rather than during onCreate.
				AQUtility.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new RemindCommentDialog(MainActivity.this, lastArticleId, appName).show();
					}
				}, 3000L);
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops events from reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
	    super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// An open share layer is closed when the screen pauses.
		if (slidingView != null && slidingView.isOpened()) {
			slidingView.closeLayer(true);
		}
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads user info when the activity comes back from being stopped, so the panel reflects
		// changes made on other screens.
		getUserInfo();
	}

	private void initDisplay() {
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_icon, channels[0].name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Shows the first channel before the sliding menu is attached.
		changeMainFragment(channels[0]);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		// SLIDING_WINDOW attaches the menu to the whole window, so the action bar slides together
		// with the content.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.main_channel);
		slidingMenu.setSecondaryMenu(R.layout.function_layout);
		slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Opening the right panel resets the highlighted action-bar icon and triggers a
				// user info reload.
				changeApptopic(false);
				getUserInfo();
				// The flag is cleared at once, so this branch runs once each time some other code
				// sets it.
				if (GlobalConstants.UserInfoNeedUpdate) {
					GlobalConstants.UserInfoNeedUpdate = false;
					BaseProtocol<UserDetailResponse> requestUserInfo = YidumiServerApi.getUserInfo(null);
					requestUserInfo.setCacheExpired(-1L);
				}
			}
		});

		// These run after both menu layouts are set, so the id lookups can reach the views those
		// layouts add.
		initChannelPannel();
		initFunctionPannel();
		
		slidingView = (SlidingLayer) findViewById(R.id.main_bottomMenu);
		// Dragging is disabled, so the bottom layer opens only when code calls openLayer, as the
		// share button does.
		slidingView.setSlidingEnabled(false);
	}
	
	private void initFunctionPannel() {
		aq.id(R.id.function_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		aq.id(R.id.function_setup).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterUserInfoActivity();
			}
		});
		aq.id(R.id.function_issuepic_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				issuepicOnClick();
			}
		});
		aq.id(R.id.function_writearticle_button).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				writearticleOnClick();
			}
		});
		
		aq.id(R.id.function_list).adapter(functionAdapter).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FunctionItem item = functionAdapter.getItem(position);
				// The item with id 0 also resets the action-bar icon highlight before the adapter
				// handles the click.
				if (item.id == 0) {
					changeApptopic(false);
				}
				functionAdapter.onItemClick(item, position, view, parent);
			}
		});
		aq.id(R.id.function_top).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMyHomePage();
			}
		});
		aq.id(R.id.function_home).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMyHomePage();
			}
		});
		aq.id(R.id.function_qrcode).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterCaptureActivity();
			}
		});
		aq.id(R.id.function_feedback).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterFeedbackActivity();
			}
		});
		
		aq.id(R.id.function_share).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity mMainActivity = (MainActivity)aq.getContext();
				// The share fragment replaces whatever occupies the bottom layout, so repeated
				// taps do not stack fragments.
				FragmentTransaction ft = mMainActivity.getSupportFragmentManager().beginTransaction();
				ShareFragment mShare = new ShareFragment(null);
				ft.replace(R.id.main_bottomLayout, mShare);
				ft.show(mShare);
				ft.commit();
				
				// Forces the transaction to run now so the fragment is attached before the layer
				// starts opening.
				mMainActivity.getSupportFragmentManager().executePendingTransactions();
				mMainActivity.slidingView.openLayer(true);
			}
		});
		
		aq.id(R.id.function_more).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterMoreActivity();
			}
		});
		
		// The panel first shows cached user info with getCacheResult(0L), so it is not empty
		// before a network reply arrives; a null cache result only clears the signature text.
		BaseProtocol<UserDetailResponse> requestUserInfo = YidumiServerApi.getUserInfo(GlobalConstants.MemberId);
		UserDetailResponse cacheResult = requestUserInfo.getCacheResult(0L);
		showUserInfo(cacheResult);
	}
	
	/**
	 * A type above 1 counts as a registered user with nickname and signature, and type 3 also
	 * shows the extra badge view. Other types get a guest display: the nickname, or a fixed prefix
	 * plus the id when the nickname is null. The avatar loads only when its URL is non-empty.
	 */
	private void showUserInfo(UserDetailResponse detailResponse) {
		if (detailResponse != null && detailResponse.data != null) {
			UserDetailInfo userDetailInfo = detailResponse.data;
			// The adapter gets the new user details before any other part of the panel is updated.
			functionAdapter.setUserInfo(userDetailInfo);
			if (userDetailInfo.type > 1) {
				aq.id(R.id.function_user_name).text(userDetailInfo.nickName);
				if (!TextUtils.isEmpty(userDetailInfo.signature)) {
					aq.id(R.id.function_user_sign).text(userDetailInfo.signature);
				} else {
					aq.id(R.id.function_user_sign).text("我还没有想好签名哦~嘻嘻!");					
				}
				
				if (userDetailInfo.type == 3) {
					aq.id(R.id.function_user_biga).visible();
				} else {
					aq.id(R.id.function_user_biga).invisible();
				}
			} else {
				aq.id(R.id.function_user_name).text(userDetailInfo.nickName != null ? userDetailInfo.nickName : ("游客" + userDetailInfo.id));
				aq.id(R.id.function_user_sign).text("点击头像注册或登录");
			}
			
			ImageOptions iconOptions = BitmapUtil.getLoadImageOptionsEx(0, 0, false);
			String icon_url = YidumiServerApi.getImageUrl(userDetailInfo.avatar);
			if (!TextUtils.isEmpty(icon_url)) {
				BitmapUtil.loadImageEx(aq.id(R.id.function_user_icon), icon_url, iconOptions);
			}
			scoreProcess(userDetailInfo.level);
		}  else {
			aq.id(R.id.function_user_sign).text("");
		}
	}
	
	/**
	 * Builds a two-part progress bar. leftScore is the score earned inside the current level and
	 * rightScore is nextLevelScore; the texts show the clamped values, and the weights split the
	 * bar in proportion to the total. A null level leaves the level icon and bar as they were.
	 */
	public void scoreProcess(final LevelInfo level) {
		BitmapUtil.getLoadImageOptionsEx(0, 0, false);
		if(level != null) {
			// The level drawable must be a level-list, since the current level number picks the
			// image shown.
			aq.id(R.id.people_level).getImageView().setImageLevel(level.current);
			aq.id(R.id.people_up).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(aq.getContext(),ADActivity.class);
					intent.putExtra("url", GlobalConstants.ServerYzlArticle + "/yidumi/score.html");
					startActivity(intent);
				}
			});
			
			// Example: score 150, currentLevelScore 100, nextLevelScore 50 gives leftScore 50,
			// rightScore 50 and totalScore 100.
			int leftScore = level.score - level.currentLevelScore;
			int rightScore = level.nextLevelScore;
			// totalScore is computed before the clamping below, so it still includes any negative
			// part.
			int totalScore = leftScore + rightScore;
			
			if(leftScore < 0)
				leftScore = 0;
			if(rightScore < 0)
				rightScore = 0;
			
			aq.id(R.id.leftarea).visible();
			aq.id(R.id.rightarea).visible();
			// A side under 2 points hides the other area and gives the remaining one its
			// full-style background; the leftScore check runs second, so its choices are applied
			// last.
			if (rightScore < 2) {
				aq.id(R.id.leftarea).background(R.drawable.integration_progress_style_left_full);
				aq.id(R.id.rightarea).gone();
			} else {
				aq.id(R.id.leftarea).background(R.drawable.integration_progress_style_left);
			}
			if (leftScore < 2) {
				aq.id(R.id.rightarea).background(R.drawable.integration_progress_style_right_full);
				aq.id(R.id.leftarea).gone();
			} else {
				aq.id(R.id.rightarea).background(R.drawable.integration_progress_style_right);
			}
			
			aq.id(R.id.leftareatext).text(leftScore + "");
			aq.id(R.id.rightareatext).text(rightScore + "");
			
			// Scaling by 100 before the integer division keeps the weight to whole percent steps;
			// in the example, 5000/100 and 5000/100 give weights of 50 and 50.
			leftScore *= 100;
			rightScore *= 100;
			
			LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams)aq.id(R.id.leftarea).getView().getLayoutParams();
			LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams)aq.id(R.id.rightarea).getView().getLayoutParams();
			// A zero total leaves the weights from the layout unchanged instead of dividing by
			// zero.
			if (totalScore != 0) {
				lpLeft.weight = leftScore/totalScore;
				lpRight.weight = rightScore/totalScore;
			}
		}
	}
	
	private void enterCaptureActivity() 
	{
		Intent intent = new Intent(aq.getContext(), CaptureActivity.class);
		startActivity(intent);
	}
	
	private void enterFeedbackActivity()
	{
		Intent intent = new Intent(aq.getContext(), FeedbackActivity.class);
		startActivity(intent);
	}
	
	private void enterMoreActivity()
	{
		Intent intent = new Intent(aq.getContext(), MoreActivity.class);
		startActivity(intent);
	}
	
	private void enterMyHomePage() 
	{
		// Only a non-null member id that is not the default user opens the user center; otherwise
		// the register screen opens.
		if (GlobalConstants.MemberId != null && !GlobalConstants.register.isDefaultUser) {
			Intent intent = new Intent(aq.getContext(), UserCenterActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(aq.getContext(), RegisterActivity.class);
			startActivity(intent);
		}
	}
	
	private void enterUserInfoActivity() 
	{
		// The same signed-in check as enterMyHomePage, passing the member id so the info screen
		// knows which user to show.
		if (GlobalConstants.MemberId != null && !GlobalConstants.register.isDefaultUser) {
			Intent intent = new Intent(aq.getContext(), UserInfoActivity.class);
			intent.putExtra("userId", GlobalConstants.MemberId);
			startActivity(intent);
		} else {
			Intent intent = new Intent(aq.getContext(), RegisterActivity.class);
			startActivity(intent);
		}
	}
	
	private void initChannelPannel() {
		
		aq.id(R.id.channel_list).adapter(channelAdapter).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Only views currently attached have children; getChildAt returns null past that
				// range, which the null check skips. Each row's tag must hold its position as a
				// decimal string, because it is parsed and compared with the clicked position to
				// highlight that row and clear the others.
				for (int i = 0; i < parent.getCount(); i++) {
					View v = parent.getChildAt(i);
					if (v != null) {
						if (position == Integer.valueOf(v.getTag().toString()).intValue()) {
							v.setBackgroundColor(getResources().getColor(R.color.channel_bg_clr));
						} else {
							v.setBackgroundColor(0);
						}
					}
				}
				
				// The adapter also records the selection, so rows it creates later can show the
				// right background.
				channelAdapter.setSelectedIndex(position);
				
				ChannelInfo item = channelAdapter.getItem(position);
				ActionBarUtil.setActionBar(MainActivity.this, R.drawable.main_actionbar_icon, item.name);
				changeMainFragment(item);
				// Closes the menu so the newly selected channel is visible.
				slidingMenu.showContent();
			}
		});
	}
	
	private void issuepicOnClick() {
		// TextUtils.isEmpty treats an empty member id like a missing one, so both go to the
		// register screen.
		if (!TextUtils.isEmpty(GlobalConstants.MemberId) && !GlobalConstants.register.isDefaultUser) {
			Intent intent = new Intent(this, IssuePicActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}
	}
	
	private void writearticleOnClick() {
		if (!TextUtils.isEmpty(GlobalConstants.MemberId) && !GlobalConstants.register.isDefaultUser) {
			Intent intent = new Intent(this, WriteArticleActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Each first-run flag is read with a default of true and set to false right away, so each tip
	 * shows only on the first launch that reaches here.
	 */
	private void dealFirstMainActivity() {
		boolean isFirstMainActivity = SharedPreferencesUtil.getBoolean("v3_isFirstMainActivity", "v3_isFirstMainActivity", true);
		if (isFirstMainActivity) {
			changeApptopic(true);
			SharedPreferencesUtil.setBoolean("v3_isFirstMainActivity", "v3_isFirstMainActivity", false);
		}
		
		boolean isFirstFunction = SharedPreferencesUtil.getBoolean("v3_isFirstFunction", "v3_isFirstFunction", true);
		if (isFirstFunction) {
			SharedPreferencesUtil.setBoolean("v3_isFirstFunction", "v3_isFirstFunction", false);
			aq.id(R.id.function_highlight_image).image(R.drawable.function_tip_content);
			aq.id(R.id.function_highlight_texttip).image(R.drawable.function_tip_content_text);
			aq.id(R.id.function_highlight_tip).visible();
			aq.id(R.id.function_highlight_tip).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aq.id(R.id.function_highlight_tip).gone();
				}
			});
		}
	}
	
	/**
	 * Shows a one-time hint over the main list that hides on tap or by itself after 3 seconds,
	 * whichever comes first.
	 */
	private void dealFirstSubscribe() {
		boolean isFirstSubTip = SharedPreferencesUtil.getBoolean("v3_isFirstSubscribeTip", "v3_isFirstSubscribeTip", true);
		if (isFirstSubTip) {
			SharedPreferencesUtil.setBoolean("v3_isFirstSubscribeTip", "v3_isFirstSubscribeTip", false);
			aq.id(R.id.mainlist_highlight_image).image(R.drawable.main_subtip_image);
			aq.id(R.id.mainlist_highlight_tip).visible();
			aq.id(R.id.mainlist_highlight_tip).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aq.id(R.id.mainlist_highlight_tip).gone();
				}
			});
			
			AQUtility.postDelayed(new Runnable() {
				@Override
				public void run() {
					aq.id(R.id.mainlist_highlight_tip).gone();
				}
			}, 3000L);
		}
	}
	
	/**
	 * Same one-time hint as dealFirstSubscribe with a different image, aligned to the parent's
	 * right edge; both share the same highlight views.
	 */
	private void dealFirstWriteArticle() {
		boolean isFirstSubTip = SharedPreferencesUtil.getBoolean("v3_isFirstWriteArtileTip", "v3_isFirstWriteArtileTip", true);
		if (isFirstSubTip) {
			SharedPreferencesUtil.setBoolean("v3_isFirstWriteArtileTip", "v3_isFirstWriteArtileTip", false);
			aq.id(R.id.mainlist_highlight_image).image(R.drawable.commit_article_hint);
			LayoutUtil.setRelativeLayoutParmsRule(aq.id(R.id.mainlist_highlight_image).getView(), RelativeLayout.ALIGN_PARENT_RIGHT);
			aq.id(R.id.mainlist_highlight_tip).visible();
			aq.id(R.id.mainlist_highlight_tip).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aq.id(R.id.mainlist_highlight_tip).gone();
				}
			});
			
			AQUtility.postDelayed(new Runnable() {
				@Override
				public void run() {
					aq.id(R.id.mainlist_highlight_tip).gone();
				}
			}, 3000L);
		}
	}
	
	/**
	 * Fragments are tagged with their class name, so each channel has at most one instance, and
	 * switching only hides and shows, keeping each fragment's state. Every known channel fragment
	 * is hidden first, then the chosen one is shown, or created and added when it does not exist
	 * yet.
	 */
	private void changeMainFragment(ChannelInfo rankListItem) {
		FragmentManager manager = getSupportFragmentManager();

		Fragment findByTagFragment = manager.findFragmentByTag(rankListItem.clazz.getName());
		if(findByTagFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			for(ChannelInfo item : channels){
				Fragment f = manager.findFragmentByTag(item.clazz.getName());
				if (f != null) {
					ft.hide(f);
				}
			}
			ft.show(findByTagFragment);
			ft.commit();
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			for(ChannelInfo item : channels){
				Fragment f = manager.findFragmentByTag(item.clazz.getName());
				if (f != null) {
					ft.hide(f);
				}
			}
			
			Fragment fragment = null;
			try {
				// If reflection fails the error is only printed, and the commit still hides the
				// other channels, leaving the content area empty.
				fragment = (Fragment) rankListItem.clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (fragment != null) {
				ft.add(R.id.mainlist_layout, fragment, rankListItem.clazz.getName());
			}
			ft.commit();
		}
	}

	public void initData() {
		// The false flag is passed on to the update check made at startup.
		SelfUpdateUtil.checkClientUpdate(aq, false);
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 makes the first press always show
	 * the toast.
	 */
	private long backPressTime = 0;
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits; for example, presses 1500 ms apart exit, while
		// presses 2500 ms apart only show the toast again and restart the window.
		if ((System.currentTimeMillis() - backPressTime) > 2000L) {
			Toast.makeText(this, "再按一次退出程序!", Toast.LENGTH_SHORT).show();
			backPressTime = System.currentTimeMillis();
		} else {
			InitActivity.exit(this);
		}
	}
	
	/**
	 * Each of these handlers only reloads user info, because the changes they report can alter
	 * counts or score shown in the right panel; EventBus calls onEventMainThread methods on the
	 * main thread, so they can touch views directly.
	 */
	public void onEventMainThread(MarkChangeEvent event) {
		getUserInfo();
	}
	
	public void onEventMainThread(CommentChangeEvent event) {
		getUserInfo();
	}
	
	public void onEventMainThread(UpdateUserInfoEvent event) {
		getUserInfo();
	}
	
	public void onEventMainThread(ArticleAddEvent event) {
		getUserInfo();
	}  
	
	public void onEventMainThread(ArticleDeleteEvent event) {
		getUserInfo();
	}
	
	public void onEventMainThread(SignCampaignSuccess event) {
		getUserInfo();
	}
	
	public void onEventMainThread(SubjectAddEvent event) {
		getUserInfo();
	}
	
	public void onEventMainThread(IssuePicAddEvent event) {
		getUserInfo();
	}
	
	private void getUserInfo() {
		BaseProtocol<UserDetailResponse> requestUserInfo = YidumiServerApi.getUserInfo(null);
		// A null result leaves the panel unchanged; otherwise the list is refreshed and
		// showUserInfo redraws the profile and score bar.
		requestUserInfo.callback(new AjaxCallback<UserDetailResponse>() {
			@Override
			public void callback(String url, UserDetailResponse result, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					// In debug builds the reply is logged as JSON together with its source.
					Log.i(TAG, "getUserInfo() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				if (result != null) {
					functionAdapter.notifyDataSetChanged();
					showUserInfo(result);
				}
			}
		});
		// The request is sent with -1 as its cache argument, the same value the right-panel
		// listener passes to setCacheExpired.
		requestUserInfo.execute(aq, -1L);
	}
	
	/**
	 * true shows the highlighted icon and false the normal one; before the options menu exists
	 * this does nothing.
	 */
	public void changeApptopic(boolean isChange) {
		if (mRefreshActionItem != null) {
			ImageView icon = (ImageView)mRefreshActionItem.findViewById(R.id.refresh_button);
			if (isChange) {
				icon.setImageResource(R.drawable.main_actionbar_apptopic_h);
			} else {
				icon.setImageResource(R.drawable.main_actionbar_apptopic);
			}
		}
	}
	
	public void onEventMainThread(RefreshActionItemEvent event) {
		// Only state 1 highlights the icon; other states leave it as it is.
		if (event.state == 1) {
			changeApptopic(true);
		}
	}
}
