/*
 * Shows one discussion subject (author, text, image, linked apps and devices) above a paged list
 * of replies, and lets the user favourite the subject, post replies, rate replies and download
 * linked apps. Callers use start, which flattens a SubjectInfo into parcelable extras. onCreate
 * reads those extras; if it gets only a "subjectId" extra, it fetches the subject first and
 * converts it with the same helpers. initDisplay builds the header and listeners, then initData
 * creates the single reply request that getData, replyRefresh and agree all reuse with new ranges.
 * A broadcast receiver, registered for the activity's lifetime, toasts the name of each finished
 * download.
 */
package com.lanbenor.findapp.view.subject;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectDetailResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectReplyResponse;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.bean.prot30.SubjectReplyList;
import com.lanbenor.findapp.bean.subject.LessAndroidApp;
import com.lanbenor.findapp.bean.subject.LessSubjectInfo;
import com.lanbenor.findapp.bean.subject.SmartDevices;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.InputMethodUtil;
import com.lanbenor.framework.widget.SlidingLayer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * 话题详情类
 */
public class SubjectDetailActivity extends SherlockFragmentActivity implements
		OnIndicateAttitude {

	/**
	 * Log tag for the debug-only response dumps written by the request callbacks.
	 */
	private static final String TAG = TagUtil.getTag(SubjectDetailActivity.class);

	/**
	 * Extras keys written by start and read back in onCreate; both sides must use the same
	 * constants.
	 */
	public static final String SER_KEY_ANDROIDAPPS = "AndroidApps";

	public static final String SER_KEY_SMARTDEVICES = "SmartDevices";

	public static final String SER_KEY_LESSSUBJECT = "LessSubjectInfo";

	/**
	 * Replies fetched per page; pull-down, pull-up, replyRefresh and agree all request this many.
	 */
	private static final int PAGE_NUM = 15;

	private ArrayList<LessAndroidApp> androidAppsList;
	private ArrayList<SmartDevices> smartDevicesList;
	private LessSubjectInfo lessSubjectInfo;
	/**
	 * Filled only from the "subjectId" extra; onCreate uses it when no parcelled subject was
	 * passed, and fetches the subject by this id.
	 */
	private String subjectId;
	/**
	 * Set from the local favourite ids each time the menu item is built; the click handler uses it
	 * to choose collect or uncollect, and the success callbacks flip it.
	 */
	private boolean isCollected = false;

	private SubjectReplyListAdapter replyAdapter;
	private SubjectAppsAdapter appAdapter;
	private SubjectDevicesAdapter deviceAdapter;

	private PullToRefreshListView listview;

	private ImageOptions avatarIconOptions;
	private ImageOptions previewIconOptions;

	private AQuery aq;
	/**
	 * Recycled onto the reply list header view in initDisplay, so its id lookups resolve inside
	 * the header rather than in the activity layout.
	 */
	private AQuery aqHead;

	private SubjectReplyFragment mReply;
	/**
	 * While false, finishing a close of the sliding layer toggles the soft keyboard again; both
	 * editor openers set it false and toggle the keyboard on, while replyRefresh, replyCancel and
	 * back set it true before closing.
	 */
	private boolean isShowInput = false;

	public SlidingLayer slidingView;
	private ViewGroup slidingMask;
	/**
	 * Sent to the caller as the "isFinished" result extra; only replyRefresh sets it true.
	 */
	private boolean willRefresh = false;
	/**
	 * From the "push_type" extra, default -1; the value 1 makes isAppOnForeground return false, so
	 * back relaunches InitActivity.
	 */
	private int push_type = -1;
	/**
	 * From the "backToExit" extra, default 0; the value 1 makes back call InitActivity.exit after
	 * leaving this screen.
	 */
	private int backToExit = 0;

	/**
	 * The one reply-list request, built by initData; every reload reuses it with a new range, so
	 * getData, replyRefresh and agree depend on initData having run first.
	 */
	private BaseProtocol<SubjectReplyResponse> request;

	private LoadingDialog loadingDialog;

	/**
	 * Holds the service from the last download started here; the receiver fetches the service
	 * itself when this is still null.
	 */
	DownloadManager manager;
	DownloadCompleteReceiver receiver;

	/**
	 * 启动话题详情界面
	 * 
	 * @param context
	 *            上下文
	 * @param subjectInfo
	 *            SubjectInfo对象
	 */
	public static void start(Context context, SubjectInfo subjectInfo) {
		// Packs the subject as three extras under the SER_KEY constants: a LessSubjectInfo and two
		// possibly empty lists. onCreate takes the path that needs no network fetch when it
		// receives them.
		Intent intent = new Intent(context, SubjectDetailActivity.class);
		Bundle bundle = new Bundle();
		LessSubjectInfo lessSubjectInfo = getLessSubjectInfo(subjectInfo);
		bundle.putParcelable(SubjectDetailActivity.SER_KEY_LESSSUBJECT,	lessSubjectInfo);
		ArrayList<LessAndroidApp> list = getAndroidApps(subjectInfo);
		bundle.putParcelableArrayList(SubjectDetailActivity.SER_KEY_ANDROIDAPPS,list);
		ArrayList<SmartDevices> list1 = getSmartDevices(subjectInfo);
		bundle.putParcelableArrayList(SubjectDetailActivity.SER_KEY_SMARTDEVICES, list1);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * 生成LessSubjectInfo对象
	 * 
	 * @param subjectInfo
	 *            SubjectInfo对象
	 * @return LessSubjectInfo LessSubjectInfo对象
	 */
	private static LessSubjectInfo getLessSubjectInfo(SubjectInfo subjectInfo) {
		// Each string field becomes "" when missing, and userType and replyCnt become 0 when user
		// or reply is null, so the display code only needs isEmpty checks.
		String id = null;
		if (TextUtils.isEmpty(subjectInfo.id)) {
			id = "";
		} else {
			id = subjectInfo.id;
		}

		String userId = null;
		if (subjectInfo.user != null && !TextUtils.isEmpty(subjectInfo.user.id)) {
			userId = subjectInfo.user.id;
		} else {
			userId = "";
		}
		String nickName = null;
		if (subjectInfo.user != null && !TextUtils.isEmpty(subjectInfo.user.nickName)) {
			nickName = subjectInfo.user.nickName;
		} else {
			nickName = "";
		}
		String avatar = null;
		if (subjectInfo.user != null && !TextUtils.isEmpty(subjectInfo.user.avatar)) {
			avatar = subjectInfo.user.avatar;
		} else {
			avatar = "";
		}
		int userType = 0;
		if (subjectInfo.user != null) {
			userType = subjectInfo.user.type;
		}
		String imgurl = null;
		if (subjectInfo.content != null && !TextUtils.isEmpty(subjectInfo.content.img)) {
			imgurl = subjectInfo.content.img;
		} else {
			imgurl = "";
		}
		String content = null;
		if (subjectInfo.content != null && !TextUtils.isEmpty(subjectInfo.content.p)) {
			content = subjectInfo.content.p;
		} else {
			content = "";
		}
		String title = null;
		if (TextUtils.isEmpty(subjectInfo.title)) {
			title = "";
		} else {
			title = subjectInfo.title;
		}
		boolean isTop = subjectInfo.top;
		boolean isEssence = subjectInfo.essence;
		// The favourite flag comes from the locally kept id set, not from the server data.
		boolean myFav = IdsUtils.isMyFavSubject(subjectInfo.id);
		int replyCnt = 0;
		if (subjectInfo.reply == null) {
			replyCnt = 0;
		} else {
			replyCnt = subjectInfo.reply.count;
		}

		return new LessSubjectInfo(id, userId, nickName, avatar, userType,
				imgurl, content, title, isTop, isEssence, replyCnt, myFav);
	}

	/**
	 * 生成智能设备列表
	 * @param subjectInfo
	 *            SubjectInfo对象
	 * @return ArrayList SmartDevices集合
	 */
	private static ArrayList<SmartDevices> getSmartDevices(
			SubjectInfo subjectInfo) {
		// Returns an empty list rather than null when there are no devices, so the bundle and the
		// adapter always receive a list.
		ArrayList<SmartDevices> list = new ArrayList<SmartDevices>();
		if (subjectInfo.smartDevices == null) {
		    return list ;
		}
		for (ProductInfo item : subjectInfo.smartDevices) {
			SmartDevices smartItem = new SmartDevices(item.id, item.name,item.icon);
			list.add(smartItem);
		}
		return list;
	}

	/**
	 * 生成APP列表
	 * 
	 * @param subjectInfo
	 *            SubjectInfo对象
	 * @return ArrayList LessAndroidApp集合
	 */
	private static ArrayList<LessAndroidApp> getAndroidApps(SubjectInfo subjectInfo) {
		ArrayList<LessAndroidApp> list = new ArrayList<LessAndroidApp>();
		// Both the apps container and its android list may be null; either case gives an empty
		// list.
		if (subjectInfo.apps == null || subjectInfo.apps.android == null) {
		    return list;
		}
		for (AndroidApps item : subjectInfo.apps.android) {
			LessAndroidApp androidItem= new LessAndroidApp(item);
			list.add(androidItem);
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subjectdetail_layout);

		// Reads the extras written by start. When the activity was launched some other way, these
		// may be null and only "subjectId" may be present.
		Intent intent = getIntent();
		androidAppsList = intent.getExtras().getParcelableArrayList(
				SER_KEY_ANDROIDAPPS);
		smartDevicesList = intent.getExtras().getParcelableArrayList(
				SER_KEY_SMARTDEVICES);
		lessSubjectInfo = (LessSubjectInfo) intent.getExtras().getParcelable(
				SER_KEY_LESSSUBJECT);
		subjectId = intent.getExtras().getString("subjectId");
		push_type = getIntent().getIntExtra("push_type", -1);
		backToExit = getIntent().getIntExtra("backToExit", 0);

		// Placeholder drawables shown while the avatar and preview images load.
		avatarIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.commentapp_icon_user,false);
		previewIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default,false);

		aq = new AQuery(this);
		aqHead = new AQuery(this);

		appAdapter = new SubjectAppsAdapter(this);
		deviceAdapter = new SubjectDevicesAdapter(this);
		replyAdapter = new SubjectReplyListAdapter(this);

		// The loading dialog is a view inside this layout, so it can show a retry state in place.
		loadingDialog = (LoadingDialog) aq.id(R.id.loadingDialog).getView();

		// The parcelled subject wins when present; otherwise the subject is fetched by id. With
		// neither extra, nothing is displayed or requested.
		if (lessSubjectInfo != null) {
			initDisplay();
			initData();
		} else if (subjectId != null) {
			loadingDialog.show();
			getSubjectDetail(subjectId);
		}
		// Receives every download-complete broadcast while the activity lives, including downloads
		// not started here; onDestroy unregisters it.
		receiver = new DownloadCompleteReceiver();
		IntentFilter intentFilter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		if (receiver != null) {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Saved by onCreateOptionsMenu so that addFav can rebuild the item after the subject has
	 * loaded asynchronously.
	 */
	private Menu mMenu;

	/**
	 * 添加收藏按钮的方法
	 */
	public void addFav() {
		// Does nothing until the menu exists, and leaves the menu empty while the subject is
		// unknown. It runs from onCreateOptionsMenu and again after getSubjectDetail fills
		// lessSubjectInfo, so whichever happens second produces the item.
		if (mMenu != null) {
			mMenu.clear();
			if (lessSubjectInfo != null) {
				final MenuItem mi = mMenu.add("收藏");
				// Re-reads the local favourite set on every rebuild, so the icon matches the
				// stored state.
				isCollected = IdsUtils.isMyFavSubject(lessSubjectInfo.subjectId);
				if (isCollected) {
					mi.setIcon(R.drawable.subject_faved);
				} else {
					mi.setIcon(R.drawable.subject_fav);
				}
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (isCollected) {
							BaseProtocol<SimpleResponse> request = YidumiServerApi
									.uncollect(YidumiServerApi.Cat.subject,
											lessSubjectInfo.subjectId);
							request.callback(new AjaxCallback<SimpleResponse>() {

								@Override
								public void callback(String url,
										SimpleResponse result, AjaxStatus status) {
									if (AQUtility.isDebug()) {
										Log.i(TAG, "getNewestList() return from "
												+ status.getSource() + ".\n"
												+ new Gson().toJson(result));
									}
									// A null result means the request itself failed, and the
									// status message is shown; a non-null result that fails the
									// check below changes nothing and shows no message.
									if (result == null) {
										CommonUtil.toast(0, status.getMessage());
									} else if (result.code == 200
											&& result.status.equals("Ok")) {
										mi.setIcon(R.drawable.subject_fav);
										isCollected = false;
										IdsUtils.removeMyFavSubject(lessSubjectInfo.subjectId);
										// Other screens are told of the change through this
										// EventBus post; lessSubjectInfo carries the subject id.
										EventBus.getDefault().post(
												new MarkChangeEvent(
														lessSubjectInfo, false));
										CommonUtil.toast(1, "取消收藏成功！");
									}
								}
							});
							request.execute(aq, -1);
						} else {
							BaseProtocol<SimpleResponse> request = YidumiServerApi
									.collect(YidumiServerApi.Cat.subject, lessSubjectInfo.subjectId);
							request.callback(new AjaxCallback<SimpleResponse>() {

								@Override
								public void callback(String url,
										SimpleResponse result, AjaxStatus status) {
									if (AQUtility.isDebug()) {
										Log.i(TAG, "getNewestList() return from "
												+ status.getSource() + ".\n"
												+ new Gson().toJson(result));
									}
									if (result == null) {
										CommonUtil.toast(0, status.getMessage());
									} else if (result.code == 200) {
										mi.setIcon(R.drawable.subject_faved);
										isCollected = true;
										IdsUtils.addMyFavSubject(lessSubjectInfo.subjectId);
										EventBus.getDefault().post(
												new MarkChangeEvent(
														lessSubjectInfo, true));
										CommonUtil.toast(1, "收藏成功！");
									}
								}
							});
							request.execute(aq, -1);
						}
						// Returns false, so the menu framework keeps processing the click after
						// this handler.
						return false;
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		addFav();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 获取文件名
	 * @param pathandname
	 *            文件路径
	 * @return String 文件名
	 */
	private String getFileName(String pathandname) {
		// Cuts out the text between the last slash and the last dot, e.g.
		// "/sdcard/Download/app.v2.apk" gives "app.v2"; the result is null if either character is
		// absent.
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}
	}

	/**
	 * 请求服务器数据并绘图形界面
	 * 
	 * @param subjectId
	 *            话题ID
	 */
	private void getSubjectDetail(final String subjectId) {
		// A null id sends no request and leaves the loading dialog showing.
		if (subjectId != null) {
			BaseProtocol<SubjectDetailResponse> request = YidumiServerApi.getSubjectDetail(subjectId);
			request.callback(new AjaxCallback<SubjectDetailResponse>() {
				@Override
				public void callback(String url, SubjectDetailResponse result,AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "getSubjectDetail() return from "+ status.getSource() + ".\n"+ new Gson().toJson(result));
					}
					if (result != null) {
						loadingDialog.cancel();
						// The server answered without data; its status is toasted and the screen
						// stays empty.
						if (result.data == null) {
							CommonUtil.toast(0, result.status);
						} else {
							// Uses the same conversions as start, so both entry paths give
							// initDisplay and initData the same data.
							androidAppsList = getAndroidApps(result.data);
							smartDevicesList = getSmartDevices(result.data);
							lessSubjectInfo = getLessSubjectInfo(result.data);
							addFav();
							initDisplay();
							initData();
						}
					} else {
						// On a network failure the dialog offers a retry that repeats this call
						// with the same id.
						loadingDialog.fail(new LoadingDialog.ClickListener() {
							@Override
							public void onClick() {
								getSubjectDetail(subjectId);
							}
						});
						CommonUtil.toast(0, "网络错误");
					}
				}
			}).execute(aq, -1);
		}
	}

	/**
	 * 初始化主界面显示
	 */
	private void initDisplay() {
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "话题");
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);

		// The header is inflated and bound to aqHead before any aqHead lookups below.
		View headerView = aq.inflate(null,R.layout.subject_detail_replay_head,null);
		aqHead.recycle(headerView);

		listview = (PullToRefreshListView) aq.id(R.id.subject_detail_replay_list).getView();

		ListView mList = listview.getRefreshableView();
		// The header is added before setAdapter, which older ListView versions require.
		mList.addHeaderView(headerView);
		listview.setAdapter(replyAdapter);

		appAdapter.addAppsItems(androidAppsList);
		deviceAdapter.addDevicesItems(smartDevicesList);

		// Time and attitude count start hidden in the header.
		aqHead.id(R.id.subject_detail_time).gone();
		aqHead.id(R.id.subject_detail_attitude_count).gone();

		aqHead.id(R.id.subject_detail_apps).adapter(appAdapter);
		aqHead.id(R.id.subject_detail_devices).adapter(deviceAdapter);

		if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.name)) {
			aqHead.id(R.id.subject_detail_username).text(lessSubjectInfo.name);
		}

		if (lessSubjectInfo != null) {
			aqHead.id(R.id.subject_detail_attitude_count).text(lessSubjectInfo.replyCnt + "");
		}

		if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.p)) {
			aqHead.id(R.id.subject_detail_content).text(lessSubjectInfo.p);
		}

		if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.avatar)) {
			String url = YidumiServerApi.getImageUrl(lessSubjectInfo.avatar);
			BitmapUtil.loadImageEx(aqHead.id(R.id.subject_detail_avatar), url,avatarIconOptions);
		}

		if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.img)) {
			String resUrl = YidumiServerApi.getImageUrl(lessSubjectInfo.img);
			BitmapUtil.loadImageEx(aqHead.id(R.id.subject_detail_preview), resUrl,previewIconOptions);
		} else {
			aqHead.id(R.id.subject_detail_preview).gone();
		}

		slidingView = (SlidingLayer) findViewById(R.id.subject_detail_bottomMenu);
		// Dragging is disabled, so the layer opens and closes only through the code in this
		// activity.
		slidingView.setSlidingEnabled(false);
		slidingMask = (ViewGroup) findViewById(R.id.subject_detail_bottomMask);
		slidingView.setOnInteractListener(new SlidingLayer.OnInteractListener() {
			@Override
			public void onOpen() {
				slidingMask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onClose() {
				slidingMask.setVisibility(View.GONE);

			}

			@Override
			public void onOpened() {
			}

			@Override
			public void onClosed() {
				// Closes that were not started by replyRefresh, replyCancel or back (for example a
				// tap on the mask) leave this false, so the keyboard toggled on when the editor
				// opened is toggled again.
				if (!isShowInput) {
					InputMethodUtil.toggleSoftInput();
				}
			}
		});

		slidingMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingView.closeLayer(true);
			}
		});

		// 发表跟帖
		aq.id(R.id.subject_detail_replay_edit).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap puts a new editor fragment into the bottom layout; "action" false with
				// no "replyTo" marks a reply to the subject itself. The activity passes itself as
				// the OnIndicateAttitude.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mReply = new SubjectReplyFragment(SubjectDetailActivity.this);
				Bundle args = new Bundle();
				if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.subjectId)) {
					args.putString("subjectId", lessSubjectInfo.subjectId);
				}
				args.putBoolean("action", false);
				mReply.setArguments(args);
				ft.replace(R.id.subject_detail_bottomLayout, mReply);
				ft.commit();

				// Marks the open as editor-driven and clears any pending refresh result before the
				// layer slides up.
				isShowInput = false;
				willRefresh = false;
				slidingView.openLayer(true);
				InputMethodUtil.toggleSoftInput();
			}
		});

		// 设置refresh监听
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clears the adapter and reloads from offset 0; getData skips the request if one
				// is still running.
				replyAdapter.clearItems();
				getData(0, PAGE_NUM, -1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// getSize holds the server total set in showList. With a total of 30 and 30 rows
				// loaded, no request is made. onRefreshComplete is posted so that it runs after
				// this refresh callback returns.
				if (replyAdapter.getCount() >= replyAdapter.getSize()) {	
					listview.post(new Runnable() {
						@Override
						public void run() {
							listview.onRefreshComplete();
						}
					});
					CommonUtil.toast(0, "已经到底了!");
				} else {
					// The next offset is the loaded count; after one page of 15 rows, this
					// requests 15 more starting at 15.
					getData(replyAdapter.getCount(), PAGE_NUM, -1);
				}
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			    // The code treats the first two list positions as rows ahead of the replies, one
			    // of them being the subject header added above, so it subtracts 2 to get the
			    // adapter index.
			    position = position -2 ;
				if (replyAdapter.getItem(position) == null)
					return;
				String replyId = replyAdapter.getItem(position).id;
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mReply = new SubjectReplyFragment(SubjectDetailActivity.this);
				Bundle args = new Bundle();
				if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.subjectId)) {
					args.putString("subjectId", lessSubjectInfo.subjectId);
				}
				if (!TextUtils.isEmpty(replyId)) {
					args.putString("replyTo", replyId);
				}
				// "action" true together with "replyTo" (when the reply has an id) opens the
				// editor as a reply to that reply.
				args.putBoolean("action", true);
				mReply.setArguments(args);

				ft.replace(R.id.subject_detail_bottomLayout, mReply);
				ft.commit();

				isShowInput = false;
				willRefresh = false;
				slidingView.openLayer(true);
				InputMethodUtil.toggleSoftInput();
			}
		});

		aqHead.id(R.id.subject_detail_avatar).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the author's user centre only when the subject carries a user id.
				if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.userId)) {
					UserCenterActivity.start(aq.getContext(),lessSubjectInfo.userId);
				}
			}
		});

		aqHead.id(R.id.subject_detail_apps).getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Downloads run only when the global switch allows them; otherwise a tap
						// does nothing.
						if (GlobalConstants.enableDownApp) {
															
						    //下载文件的目录  
						    File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);  
						    
						    //判断SDCARD是否存在//判断文件是否存在　　　　　　　　//判断是不是目录//判断目录是否可写
						    if(!file.exists() || !file.isDirectory() || !file.canWrite()) {
						    	CommonUtil.toast(0, "sdcard无效或没有插入!");
						    	return;
						    } 	
							// The APK address is built from the tapped app's tag.
							String url = YidumiServerApi.getApkUrl(appAdapter.getItem(position).tag);
																
							Uri content_url = Uri.parse(url);
							manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

							DownloadManager.Request request = new DownloadManager.Request(content_url);
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
									| DownloadManager.Request.NETWORK_MOBILE);
							// The download may use Wi-Fi or mobile data, but not roaming, and
							// notifies on progress and on completion.
							request.setAllowedOverRoaming(false);
							// 设置文件类型
							MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
							// The MIME type is guessed from the URL's file extension.
							String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
							request.setMimeType(mimeString);
							request.setShowRunningNotification(true);
							request.setVisibleInDownloadsUi(true);
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

							//sdcard的目录下的download文件夹
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
									appAdapter.getItem(position).name + ".apk");
							 
							// The file is saved in the public Downloads directory as the app name
							// plus ".apk", and the notification title uses the same name.
							request.setTitle("话题应用下载 - "+ appAdapter.getItem(position).name);
							// The returned download id is not kept; the receiver identifies the
							// file from the broadcast's own id.
							manager.enqueue(request);
							CommonUtil.toast(1,"开始下载" + appAdapter.getItem(position).name);
						}
					}
				});

		aqHead.id(R.id.subject_detail_devices).getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Opens the product page by the tapped device's id, with the other three
						// arguments null.
						ProductDetailActivity.start(SubjectDetailActivity.this,deviceAdapter.getItem(position).id,null, null, null);
					}
				});
	}

	/**
	 * 返回前一个页面，并将是否刷新页面信息发送过去刷新页面
	 */
	private void returnResult() {
		// Only willRefresh is reported back; the result code is always RESULT_OK.
		Intent it = new Intent();
		it.putExtra("isFinished", willRefresh);
		setResult(Activity.RESULT_OK, it);
	}

	@Override
	public void onBackPressed() {
		// The result is set first, so the caller gets it whether back closes the layer or leaves
		// the screen.
		returnResult();
		if (slidingView != null) {
			// An open reply layer absorbs the back press: it closes without toggling the keyboard,
			// and the activity stays.
			if (slidingView.isOpened()) {
				isShowInput = true;
				slidingView.closeLayer(true);
				return;
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
		// After leaving, "backToExit" 1 exits through InitActivity; otherwise the push_type check
		// decides whether to relaunch the main entry.
		if(backToExit == 1){
			InitActivity.exit(this);
		}else if (!isAppOnForeground(aq.getContext())) {
			startMainApplication();
		}

	}

	/**
	 * Looks only at push_type: false when it is 1, true for every other value.
	 */
	private boolean isAppOnForeground(Context context) {
		if (push_type == 1) {
			return false;
		} else {
			return true;
		}
	}

	private void startMainApplication() {
		Intent intent = new Intent();
		intent.setClass(aq.getContext(), InitActivity.class);
		// NEW_TASK is added because the launch happens while this activity is finishing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 请求服务器数据并将数据返回UI主线程显示
	 */
	private void initData() {
		// Without a subject id, no request is created, and the later reloads that use the shared
		// request will fail.
		if (lessSubjectInfo != null && !TextUtils.isEmpty(lessSubjectInfo.subjectId)) {
			request = YidumiServerApi.getSubjectReplys(lessSubjectInfo.subjectId,2);
			request.callback(new AjaxCallback<SubjectReplyResponse>() {
				@Override
				public void callback(String url, SubjectReplyResponse result, AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "getNewestList() return from " + status.getSource() + ".\n"+ new Gson().toJson(result));
					}
					// Every response ends the pull refresh, hides the dialog and adds the empty
					// placeholder; showList removes the placeholder only when replies arrive.
					listview.onRefreshComplete();
					loadingDialog.cancel();
					replyAdapter.addEmptyItem();
					if (result == null) {
						CommonUtil.toast(0, "网络错误！");
					} else if (result.code != 200) {
						CommonUtil.toast(0, "获取回复列表失败:" + result.status);
					}else {
						showList(result.data);
					}
				}
			});
			// Loads the first page by applying the range to the request just configured.
			getData(0, PAGE_NUM, -1);
		}
	}

	/**
	 * 获取新的数据
	 * 
	 * @param offset
	 *            数据条数的起点
	 * @param number
	 *            数据条数
	 * @param expire
	 *            设置返回数据的有效期时间
	 */
	private void getData(int offset, int number, long expire) {
		// Skips the call while the previous execution of the shared request is still running, so
		// overlapping pulls do not stack requests.
		if (request.getFinished()) {
			loadingDialog.show();
			// The range is written into the shared request before each execute, so the offset
			// passed here replaces the previous one.
			YidumiServerApi.addRange(request, offset, number);
			request.execute(aq, expire);
		}
	}

	/**
	 * 将服务器返回的数据填充到bean对象中并更新listview的信息
	 * 
	 * @param result
	 *            已经从服务器获得的返回数据
	 */
	private void showList(SubjectReplyList result) {
		// The "no replies" image is shown first and hidden only when a non-empty page arrives, so
		// an empty page leaves it visible.
		aq.id(R.id.subject_no_list_img).visible();
		if (result != null && result.results != null) {
			if (result.results.size() != 0) {
				replyAdapter.removeEmptyItem();
				// The server total is stored so the pull-up handler can tell when all replies have
				// been loaded.
				replyAdapter.setSize(result.total);
				replyAdapter.addItems(result.results);
				replyAdapter.notifyDataSetChanged();
				aq.id(R.id.subject_no_list_img).gone();
			}
		} else {
			CommonUtil.toast(0, "网络错误！");
		}
	}

	/**
	 * 回复刷新
	 */
	@Override
	public void replyRefresh() {
		// Called after a reply was posted: it closes the layer without toggling the keyboard,
		// marks the caller for refresh and reloads from the start.
		isShowInput = true;
		willRefresh = true;
		slidingView.closeLayer(true);
		replyAdapter.clearItems();
		// Reloads from offset 0, since the list was cleared.
		YidumiServerApi.addRange(request, 0, PAGE_NUM);
		// Executes directly, without the getFinished check that getData makes.
		request.execute(aq, -1);
	}

	/**
	 * 取消回复
	 */
	@Override
	public void replyCancel() {
		// Closes the editor layer without a refresh result and without toggling the keyboard.
		isShowInput = true;
		willRefresh = false;
		slidingView.closeLayer(true);
	}

	/**
	 * 对回复发表态度
	 */
	@Override
	public void agree(String messageId) {
		// Sends a positive attitude for the given reply. On success the reply list is cleared and
		// reloaded from offset 0 through the shared request, so the new count appears.
		BaseProtocol<SimpleResponse> requestAttitude = YidumiServerApi.addSubjectReplyAttitude(messageId,true);
		requestAttitude.callback(new AjaxCallback<SimpleResponse>() {

			@Override
			public void callback(String url, SimpleResponse result,	AjaxStatus status) {
				aq.id(R.id.progressAttitude).gone();
				if (result != null) {
					if (result.code != 200) {
						// A non-200 result shows the server status; a null result shows nothing
						// apart from hiding the progress view.
						CommonUtil.toast(0, result.status);
					} else {
						CommonUtil.toast(0, "发表态度成功！");
						replyAdapter.clearItems();
						YidumiServerApi.addRange(SubjectDetailActivity.this.request, 0,PAGE_NUM);
						SubjectDetailActivity.this.request.execute(aq, -1);
					}
				}
			}

		});
		requestAttitude.execute(aq, -1);
		// The progress view is shown after the request starts and hidden by the callback whatever
		// the outcome.
		aq.id(R.id.progressAttitude).visible();
	}

	/**
	 * Matches each completed download by id in DownloadManager and toasts its bare file name.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the download-complete action is handled, which is also the only one the
			// registered filter lets through.
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
				myDownloadQuery.setFilterById(downId);
				// Uses the manager stored when a download was started from this screen, or fetches it.
				if (manager == null) {
					manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				}
				Cursor myDownload = manager.query(myDownloadQuery);
				// moveToFirst is false when no row matches the id, including the -1 fallback, and
				// then no toast is shown.
				if (myDownload.moveToFirst()) {
					int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					String fileName = myDownload.getString(fileNameIdx);
					if (fileName != null) {
						// Reduces the stored path to the bare file name, e.g.
						// ".../Download/MyApp.apk" becomes "MyApp".
						fileName = getFileName(fileName);
						CommonUtil.toast(1,fileName + "下载完成");
					}
				}
				// The cursor is closed whether or not a row was found.
				myDownload.close();
			}
		}
	}
}
