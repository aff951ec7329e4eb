/*
 * Shows a full-screen, swipeable pager of issued pictures, one fragment per IssuePicInfo, with an
 * overlay for the current picture: author, text, linked app and device, comment count, and share,
 * delete, save and subscribe buttons. Data comes from the list passed in the intent by start().
 * When only an "imgId" extra is present, it comes from a single-picture detail request instead.
 * Both paths end in initDisplay() and then initData(), which prepares the paged list request that
 * getData() runs as the user swipes. The activity and its adapter share mList, and the overlay
 * buttons act on mCurIssuePicInfo, which is reset on each page change. EventBus registration spans
 * onCreate to onDestroy so that deletion, new-comment and finished-save events update the screen
 * on the main thread.
 */
package com.lanbenor.findapp.view.picset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.InitActivity;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicInfoReponse;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicListRespense;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.event.AddIssuePicCommentEvent;
import com.lanbenor.findapp.event.IssuePicDelEvent;
import com.lanbenor.findapp.event.SaveFileOk;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.protocol.YidumiServerApi.Cat;
import com.lanbenor.findapp.protocol.YidumiServerApi.ShareMode;
import com.lanbenor.findapp.utils.FileUtils;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.UmengShare;
import com.lanbenor.findapp.view.JsObject;
import com.lanbenor.findapp.view.comment.IssuePicCommentActivity;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.user.MyPicSetActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.findapp.widget.LoadingDialog;
import com.lanbenor.findapp.widget.PopupMenu;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;
import com.zijunlin.Zxing.Demo.encoding.EncodingHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IssuePicDetailActivity extends SherlockFragmentActivity{
	private final static String TAG = TagUtil.getTag(IssuePicDetailActivity.class);
	private AQuery aq;
	/**
	 * Backing list for the pager, read and changed by the adapter's addData and removeData; it
	 * stays null until the intent or the detail request supplies it.
	 */
	private List<IssuePicInfo> mList;
	/**
	 * Index of the selected page. getIntentData resets it to 0 when it falls outside 0 to mTotal -
	 * 1.
	 */
	private int mIdx;
	/**
	 * Total shown in the "n/total" counter. It is raised to at least the passed list size and
	 * reset to the adapter count after a deletion.
	 */
	private int mTotal;
	/**
	 * Paged list request built once by initData and re-executed by getData with a new range each
	 * time; null until initData runs.
	 */
	private BaseProtocol<IssuePicListRespense> mRequest;
	private ViewPager pager;
	private IssuePicDetailFragmentPagerAdapter pagerAdapter;
	/**
	 * Remembers whether the description overlay was last shown, so each newly selected page keeps
	 * the user's toggle.
	 */
	private boolean bShowDesc = true;
	private ImageOptions iconOptions;
	private ImageOptions avatarOptions;
	public ImageOptions previewOptions;
	/**
	 * Picture the overlay and all its click handlers currently act on; null until a list is
	 * available.
	 */
	private IssuePicInfo mCurIssuePicInfo;
	private BaseProtocol<SimpleResponse> deleteIssuePicRequest;
	private String tagId;
	private String userId;
	private BaseProtocol<SimpleResponse> requestSubscribe;
	private BaseProtocol<SimpleResponse> requestUnSubscribe;
	private LoadingDialog loadingDialog;
	/**
	 * Picture id from the "imgId" extra, used only when no list was passed.
	 */
	private String mImgId;
	/**
	 * Read from the "push_type" extra; the value 1 makes isAppOnForeground report false.
	 */
	private int push_type = -1;
	/**
	 * Read from the "backToExit" extra; the value 1 makes back press call InitActivity.exit.
	 */
	private int backToExit;
	/**
	 * True while a CopyFileThread copy runs; it is cleared by the SaveFileOk handler or by the
	 * thread itself when the copy fails.
	 */
	private boolean bDowning = false;
	
	/**
	 * Packs the list, start position and total into the intent. A null list, tagId or userId is
	 * left out, so getIntentData reads null for it; "imgId" is not set here.
	 */
	public static void start(Context c, ArrayList<IssuePicInfo> addIssuePics, int idx, int total, String tagId, String userId) {
		Intent start = new Intent(c, IssuePicDetailActivity.class);
		if (addIssuePics != null) {
			start.putExtra("issuePicList", addIssuePics);
		}
		start.putExtra("idx", idx);
		start.putExtra("total", total);
		if (tagId != null) {
			start.putExtra("tagId", tagId);
		}
		if (userId != null) {
			start.putExtra("userId", userId);
		}
		c.startActivity(start);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issuepicdetail);
		aq = new AQuery(this);
		// Registration here pairs with unregister in onDestroy; the onEventMainThread methods
		// receive events only while registered.
		EventBus.getDefault().register(this);
		this.iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_icon_default, true);
		this.avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
		this.previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
		// Must run before the mList check below, because it fills mList and mImgId from the
		// extras.
		getIntentData();
		push_type = getIntent().getIntExtra("push_type", -1);
		backToExit = getIntent().getIntExtra("backToExit", 0);
		// Fetched before getIssuePicDetail, whose callback cancels the dialog or switches it to
		// its retry state.
		loadingDialog = (LoadingDialog)aq.id(R.id.loadingDialog).getView();
		// A passed list is shown at once; otherwise a single picture is fetched by id. With
		// neither extra, only the bare layout is shown.
		if (mList != null) {
			initDisplay();
			initData();
		} else if (mImgId != null) {
			loadingDialog.show();
			getIssuePicDetail(aq, mImgId);
		}
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Builds the pager over mList and wires the back button; it needs mList to be non-null, which
	 * both callers ensure.
	 */
	private void initDisplay() {
		getSupportActionBar().hide();
		aq.id(R.id.issuepic_detail_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IssuePicDetailActivity.this.onBackPressed();
			}
		});
		if (mList != null && mIdx < mList.size()) {
			mCurIssuePicInfo = mList.get(mIdx);
		}
		pager = (ViewPager)aq.id(R.id.issuepic_detail_pager).getView();
		pagerAdapter = new IssuePicDetailFragmentPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
				
			}

			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// When the previous list request has finished, asks for 20 more items starting at
				// the current list size. This happens when moving forward with mTotal 0, or
				// whenever the previously selected index plus one is below mTotal. For example,
				// with mTotal 30 and mIdx 5, 6 < 30 triggers getData(mList.size(), 20, ...).
				if ((position > mIdx && mTotal == 0
						|| mIdx + 1 < mTotal)
						&& mRequest != null && mRequest.getFinished()) {
					getData(mList.size(), 20, GlobalConstants.DefaultCacheRefreshTime);
				}
				// Updated after the fetch check, so that check compares against the previously
				// selected index.
				mIdx = position;
				if (position <= mList.size()) {
					mCurIssuePicInfo = mList.get(position);
					showTopBar();
					showBottomButton();
					showIssuePicDesc(bShowDesc);
				}
			}
		});
		// For mIdx 0 the pager is already on page 0 and onPageSelected is not relied on, so the
		// overlay is drawn directly below; other start indices are drawn by the listener.
		pager.setCurrentItem(mIdx);
		if (mIdx == 0) {
			showTopBar();
			showBottomButton();
			showIssuePicDesc(bShowDesc);
		}
	}
	
	private void getIntentData() {
		// Unchecked cast of the serialized list extra; it is null when start() received a null
		// list.
		mList = (List<IssuePicInfo>)getIntent().getSerializableExtra("issuePicList");
		mIdx = getIntent().getIntExtra("idx", 0);
		mTotal = getIntent().getIntExtra("total", 0);
		tagId = getIntent().getStringExtra("tagId");
		userId = getIntent().getStringExtra("userId");	
		mImgId = getIntent().getStringExtra("imgId");
		// Example: a 12-item list with total 0 gives mTotal 12; an idx of 15 with that total is
		// then reset to 0.
		if (mList != null && mTotal < mList.size()) {
			mTotal = mList.size();
		}
		if (mIdx >= mTotal || mIdx < 0) {
			mIdx = 0;
		}
	}
	
	/**
	 * Fetches one picture by id and turns it into a one-item list before building the display, so
	 * the rest of the activity works the same as with a passed list.
	 */
	private void getIssuePicDetail(final AQuery aq, final String imgId) {
		final BaseProtocol<IssuePicInfoReponse> request = YidumiServerApi.getIssuePicDetail(imgId);
		request.callback(new AjaxCallback<IssuePicInfoReponse>(){
			@Override
			public void callback(String url,
					IssuePicInfoReponse result, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(IssuePicDetailActivity.TAG, "getIssuePicDetail() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				if (result != null) {
					loadingDialog.cancel();
					// A response without data shows the server's status text and never builds the
					// pager.
					if (result.data == null) {
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
					} else {
						mList = new ArrayList<IssuePicInfo>();
						mList.add(result.data);
						mTotal = mList.size();
						mIdx = 0;
						initDisplay();
						initData();						
					}
				} else {				
					// A null result puts the loading dialog into its failed state, and its retry
					// click calls this method again with the same id.
					loadingDialog.fail(new LoadingDialog.ClickListener() {
						@Override
						public void onClick() {
							getIssuePicDetail(aq, imgId);
						}
					});
				}
			}			
		}).execute(aq, -1l);
	}

	public ImageOptions getPreviewImageOptions() {
		return previewOptions;
	}

	/**
	 * Flips the description layout based on its current visibility and records the new state in
	 * bShowDesc, so later page changes keep it.
	 */
	public void toggleIssuePicDesc() {
		Log.i(TAG, "toggleIssuePicDesc");
		View bottom = aq.id(R.id.issuepic_detail_desc_layout).getView();
		if (bottom.getVisibility() != View.VISIBLE) {
			bShowDesc = true;
			aq.id(R.id.issuepic_detail_desc_layout).visible();
		} else {
			bShowDesc = false;
			aq.id(R.id.issuepic_detail_desc_layout).gone();
		}
	}
	
	/**
	 * Redraws the description overlay for mCurIssuePicInfo: visibility first, then author, text,
	 * first linked app and first device. Each field is set only when its value is non-null.
	 */
	private void showIssuePicDesc(boolean bShow) {
		if (bShow) {
			aq.id(R.id.issuepic_detail_desc_layout).visible();
		} else {
			aq.id(R.id.issuepic_detail_desc_layout).gone();
		}
		if (mCurIssuePicInfo != null) {
			if (mCurIssuePicInfo.user != null) {
				// On the user's own picture the subscribe toggle and its spinner are hidden.
				if (GlobalConstants.isMyself(mCurIssuePicInfo.user.id)) {
					aq.id(R.id.issuepic_detail_scribe_image).gone();
					aq.id(R.id.issuepic_detail_scribe_loading).gone();
				} else {
					showScribeButton();
				}
				BitmapUtil.loadImageEx(aq.id(R.id.issuepic_detail_user_image), YidumiServerApi.getImageUrl(mCurIssuePicInfo.user.avatar), avatarOptions);
				if (mCurIssuePicInfo.user.nickName != null) {
					aq.id(R.id.issuepic_detail_nick_txt).text(mCurIssuePicInfo.user.nickName);
				}
				// The "view their picture set" link is hidden for the user's own picture, and when
				// this pager already lists that author's pictures (userId matches the author id,
				// ignoring case).
				if (GlobalConstants.isMyself(mCurIssuePicInfo.user.id) || userId != null && userId.equalsIgnoreCase(mCurIssuePicInfo.user.id)) {
					aq.id(R.id.issuepic_detail_viewpicset_text).gone();
				} else {
					aq.id(R.id.issuepic_detail_viewpicset_text).visible().text("查看TA的图集");
				}
				// Listeners are re-bound on every page change and read mCurIssuePicInfo at click
				// time, so they open the current author.
				aq.id(R.id.issuepic_detail_viewpicset_text).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						IssuePicDetailActivity.this.startActivity(new Intent(IssuePicDetailActivity.this, MyPicSetActivity.class)
							.putExtra("userId", mCurIssuePicInfo.user.id));
					}
				});
				aq.id(R.id.issuepic_detail_desc_top_user_layout).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						IssuePicDetailActivity.this.startActivity(new Intent(IssuePicDetailActivity.this, UserCenterActivity.class)
						.putExtra("userId", mCurIssuePicInfo.user.id));
					}
				});
			}
			if (mCurIssuePicInfo.content != null) {
				aq.id(R.id.issuepic_detail_content_text).text(mCurIssuePicInfo.content);
			}
			// Only the first Android app is shown, but a tap passes the whole app list, the img
			// category and the picture id to JsObject.downloadAndroidApps.
			if (mCurIssuePicInfo.apps != null && mCurIssuePicInfo.apps.android != null
					&& mCurIssuePicInfo.apps.android.size() > 0) {
				final AndroidApps androidApp = mCurIssuePicInfo.apps.android.get(0);
				if (androidApp.icon != null) {
					String url = YidumiServerApi.getImageUrl(androidApp.icon);
					BitmapUtil.loadImageEx(aq.id(R.id.issuepic_detail_appicon_image), url, iconOptions);
				}
				if (androidApp.name != null) {
					aq.id(R.id.issuepic_detail_appdesc_txt).text(androidApp.name);
				}
				aq.id(R.id.issuepic_detail_desc_app_layout).visible().clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						JsObject.downloadAndroidApps(IssuePicDetailActivity.this, androidApp.id, androidApp.apkUrl, mCurIssuePicInfo.apps.android, Cat.img, mCurIssuePicInfo.id);
					}
				});
			} else {
				aq.id(R.id.issuepic_detail_desc_app_layout).gone();
			}
			// Only the first smart device is shown, and a tap opens its product detail screen.
			if (mCurIssuePicInfo.smartDevices != null && mCurIssuePicInfo.smartDevices.length > 0) {
				if (mCurIssuePicInfo.smartDevices[0].icon != null) {
					String url = YidumiServerApi.getImageUrl(mCurIssuePicInfo.smartDevices[0].icon);
					BitmapUtil.loadImageEx(aq.id(R.id.issuepic_detail_producticon_image), url, iconOptions);
				}
				if (mCurIssuePicInfo.smartDevices[0].name != null) {
					aq.id(R.id.issuepic_detail_productdesc_txt).text(mCurIssuePicInfo.smartDevices[0].name);
				}
				aq.id(R.id.issuepic_detail_desc_product_layout).visible().clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ProductDetailActivity.start(IssuePicDetailActivity.this, mCurIssuePicInfo.smartDevices[0].id, mCurIssuePicInfo.smartDevices[0], null, null);
					}
				});
			} else {
				aq.id(R.id.issuepic_detail_desc_product_layout).gone();
			}
		}
	}
	
	private void showTopBar() {
		// Shows the one-based position over the total; for example, mIdx 4 and mTotal 12 give
		// "5/12".
		aq.id(R.id.issuepic_detail_idx_txt).text(new StringBuilder().append(mIdx + 1).append("/").append(mTotal).toString());
	}
	
	/**
	 * Sets up the bottom bar for the current picture: delete on the user's own pictures, save on
	 * others, plus share, issue and comment buttons that read mCurIssuePicInfo at click time.
	 */
	private void showBottomButton() {
		if (mCurIssuePicInfo != null) {
			if (mCurIssuePicInfo.user != null) {	
				if (GlobalConstants.isMyself(mCurIssuePicInfo.user.id)) {
					aq.id(R.id.issuepic_detail_del_layout).visible();
					aq.id(R.id.issuepic_detail_del_layout).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The confirmation dialog cannot be dismissed by back press or an
							// outside touch; only its positive button calls deleteIssuePic with
							// the current picture id.
							AlertDialog.Builder builder = new AlertDialog.Builder(IssuePicDetailActivity.this);
							builder.setTitle("")
								.setMessage("\n主人~删除此晒图，将不能恢复了哦~\n确认删除吗？\n")
								.setCancelable(false);
							builder.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteIssuePic(mCurIssuePicInfo.id);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("不，点错了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog alert = builder.create();
							alert.setCanceledOnTouchOutside(false);							
							alert.show();
						}
					});
					aq.id(R.id.issuepic_detail_down_layout).visible();
				} else {
					aq.id(R.id.issuepic_detail_down_layout).visible();
					aq.id(R.id.issuepic_detail_down_layout).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// bDowning blocks a second copy until SaveFileOk arrives from the copy
							// thread, or the copy fails.
							if (bDowning) {
								CommonUtil.toast(Toast.LENGTH_SHORT, "正在下载！请稍候...");
							} else if (GlobalConstants.DefaultDownloadDirectory == null) {
								CommonUtil.toast(Toast.LENGTH_SHORT, "没有sd卡，无法保存！");							
							} else if (mCurIssuePicInfo.coverfigure == null) {
								CommonUtil.toast(Toast.LENGTH_SHORT, "图片为空，无法保存！");							
							} else {
								// The save target is the download directory plus the name
								// FileUtils.getName derives from coverfigure.
								String name = FileUtils.getName(mCurIssuePicInfo.coverfigure, "/");
								File saveFile = new File(new StringBuilder()
									.append(GlobalConstants.DefaultDownloadDirectory)
									.append("/")
									.append(name)
									.toString());
								String url = YidumiServerApi.getImageUrl(mCurIssuePicInfo.coverfigure);
								// Copies the AQuery cache file for the cover URL instead of
								// downloading again. If the image is not cached yet, a toast asks
								// the user to wait.
								File cachefile = aq.getCachedFile(url);
								if (cachefile != null) {
									// Set before the thread starts, so a second tap during the
									// copy hits the first branch above.
									bDowning = true;
									new CopyFileThread(cachefile.getAbsolutePath(), saveFile.getAbsolutePath()).start();
								} else {
									CommonUtil.toast(Toast.LENGTH_SHORT, "图片未加载完毕，请稍候...");
								} 
							}
						}
					});
					aq.id(R.id.issuepic_detail_del_layout).gone();
				}
			}
			// The share layer starts hidden and is shown only by the share button; initShareLayout
			// wires the buttons inside it.
			initShareLayout("分享此图片到...");
			aq.id(R.id.issuepic_detail_share_layout).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					aq.id(R.id.issuepic_detail_share_layer_layout).visible();
				}
			});
			aq.id(R.id.issuepic_detail_issuepic_layout).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Issuing a picture needs a non-empty MemberId and a non-default registered
					// user; otherwise the register screen opens.
					if (!TextUtils.isEmpty(GlobalConstants.MemberId) && !GlobalConstants.register.isDefaultUser) {
						Intent intent = new Intent(IssuePicDetailActivity.this, IssuePicActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(IssuePicDetailActivity.this, RegisterActivity.class);
						startActivity(intent);
					}
				}
			});
			showCommentCount();
			aq.id(R.id.issuepic_detail_comment_layout).clicked(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					IssuePicDetailActivity.this.startActivity(new Intent(IssuePicDetailActivity.this, IssuePicCommentActivity.class)
						.putExtra("issuePicId", mCurIssuePicInfo.id));
				}
			});
		}
	}
	
	private void showCommentCount() {
		// The badge is shown only for a positive count and is hidden when the picture has no
		// comments object.
		if (mCurIssuePicInfo != null && mCurIssuePicInfo.comments != null && mCurIssuePicInfo.comments.count > 0) {
			aq.id(R.id.issuepic_detail_comment_count).visible().text("" + mCurIssuePicInfo.comments.count);
		} else {
			aq.id(R.id.issuepic_detail_comment_count).gone();
		}
	}
	
	/**
	 * Deletes the picture on the server and, only on code 200, posts IssuePicDelEvent, which
	 * onEventMainThread handles by removing it from the pager. The request runs on an AQuery built
	 * from AQUtility's context rather than this activity's aq.
	 */
	private void deleteIssuePic(final String imgId) {
		deleteIssuePicRequest = YidumiServerApi.deleteIssuePic(imgId);
		deleteIssuePicRequest.callback(new AjaxCallback<SimpleResponse>() {
			@Override
			public void callback(String url, SimpleResponse result,
					AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i("deleteIssuePic", "callback return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				if (result == null) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
				} else if (result != null) {
					if (result.code != 200) {
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
					} else {
						CommonUtil.toast(Toast.LENGTH_SHORT, "删除晒图成功！");
						EventBus.getDefault().post(new IssuePicDelEvent(imgId));
					}
				}
			}
		}).execute(new AQuery(AQUtility.getContext()));
	}
	
	/**
	 * Every platform button shares and then hides the share layer, except face2face, which leaves
	 * the layer open while its QR popup is anchored to the tapped button.
	 */
	private void initShareLayout(String title) {
		if (title != null) {
			aq.id(R.id.share_top_text).text(title);
		}
		aq.id(R.id.share_cancel_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				aq.id(R.id.issuepic_detail_share_layer_layout).gone();
			}
		});
		aq.id(R.id.share_weixincircle_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postShare(v, ShareMode.weixincircle);
				aq.id(R.id.issuepic_detail_share_layer_layout).gone();
			}
		});
		aq.id(R.id.share_qq_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postShare(v, ShareMode.qq);
				aq.id(R.id.issuepic_detail_share_layer_layout).gone();
			}
		});
		aq.id(R.id.share_weibo_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postShare(v, ShareMode.weibo);
				aq.id(R.id.issuepic_detail_share_layer_layout).gone();
			}
		});
		aq.id(R.id.share_face2face_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postShare(v, ShareMode.face2face);
			}
		});
		aq.id(R.id.share_weixin_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				postShare(v, ShareMode.weixin);
				aq.id(R.id.issuepic_detail_share_layer_layout).gone();
			}
		});
	}
	
	private void postShare(View anchor, ShareMode shareMode) {
		// Uses the picture content as both title and text, with the picture's share URL; the cover
		// image is used when present, otherwise the app icon.
		final UmengShare mUmengShare = new UmengShare(IssuePicDetailActivity.this, mCurIssuePicInfo.content, YidumiServerApi.getImageShareUrl(mCurIssuePicInfo.id), mCurIssuePicInfo.content);
		if (mCurIssuePicInfo.coverfigure != null) {
			mUmengShare.setImage(YidumiServerApi.getImageUrl(mCurIssuePicInfo.coverfigure));
		} else {
			mUmengShare.setImage(R.drawable.app_icon);
		}
		mUmengShare.setCat(Cat.img);
		mUmengShare.setId(mCurIssuePicInfo.id);
		SHARE_MEDIA shareMedia = null;
		switch (shareMode) {
		case weixincircle:
			mUmengShare.setShareContent(null);
			shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case qq:
			mUmengShare.setShareContent(null);
			shareMedia = SHARE_MEDIA.QQ;
			break;
		case weibo:
			// For SINA the text is the content followed directly by the share URL; the other
			// platforms clear the text with null.
			mUmengShare.setShareContent(new StringBuilder()
				.append(mCurIssuePicInfo.content)
				.append(YidumiServerApi.getImageShareUrl(mCurIssuePicInfo.id))
				.toString());
			shareMedia = SHARE_MEDIA.SINA;
			break;
		case face2face:
			PopupMenu menu = new PopupMenu(this);
			menu.setHeaderTitle("请扫描二维码查看此图片");
			try {
				String url = YidumiServerApi.getImageShareUrl(mCurIssuePicInfo.id);
				// Encodes the share URL plus fixed query parameters as a QR code, passing 260 to
				// the encoder, and shows it in a popup. An encoding failure shows a toast instead.
				menu.add(EncodingHandler.createQRCodeEcoupon(
					new StringBuilder()
					.append(url)
					.append("&isappinstalled=0&show=1&shared=1")
					.toString(), 260));
				menu.show(anchor);
			} catch (WriterException e) {
				CommonUtil.toast(Toast.LENGTH_SHORT, "无法显示二维码");
			}
			// Records the face-to-face share directly. shareMedia stays null, so no platform share
			// is posted for this mode.
			if (mCurIssuePicInfo.id != null) {
				UmengShare.userShare(Cat.img, mCurIssuePicInfo.id, ShareMode.face2face);
			}
			break;
		case weixin:
			mUmengShare.setShareContent(null);
			shareMedia = SHARE_MEDIA.WEIXIN;
			break;
		default:
			break;
		}
		if (shareMedia != null) {
			mUmengShare.postShare(shareMedia);
		}
	}
	
	/**
	 * Shows the subscribe toggle only when the author's type is above 1. The image reflects
	 * hasSub, and a tap shows the spinner and sends the opposite request.
	 */
	private void showScribeButton() {
		aq.id(R.id.issuepic_detail_scribe_loading).gone();
		if (mCurIssuePicInfo.user.type > 1) {
			if (mCurIssuePicInfo.hasSub) {
				aq.id(R.id.issuepic_detail_scribe_image).visible().image(R.drawable.yidu_sort_unscribe).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						aq.id(R.id.issuepic_detail_scribe_loading).visible();
						unsubscribe(aq, mCurIssuePicInfo.user);
					}
				});
			} else {
				aq.id(R.id.issuepic_detail_scribe_image).visible().image(R.drawable.yidu_sort_scribe).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						aq.id(R.id.issuepic_detail_scribe_loading).visible();
						subscribe(aq, mCurIssuePicInfo.user);
					}
				});
			}
		} else {
			aq.id(R.id.issuepic_detail_scribe_image).gone();
		}
	}
	
	/**
	 * Updates the local flag, redraws the toggle and posts a sticky TagChangeEvent, so subscribers
	 * registered later still receive the change.
	 */
	private void setScribe(String authorId, boolean hasScribe) {
		mCurIssuePicInfo.hasSub = hasScribe;
		showScribeButton();
		EventBus.getDefault().postSticky(new TagChangeEvent(authorId, true));
	}
	
	/**
	 * Builds the paged list request for the tag and user but does not execute it. getData, called
	 * from onPageSelected, runs it with a range, and each successful response is appended to
	 * mList.
	 */
	private void initData() {
		mRequest = YidumiServerApi.getTagIssuePics(tagId, userId,
			null);
		mRequest.callback(new AjaxCallback<IssuePicListRespense>() {
			@Override
			public void callback(String url, IssuePicListRespense result,
					AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i("IssuePicListRespense", "callback return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				}
				// A non-200 HTTP status shows a network error; otherwise non-null results are
				// appended and the pager refreshed.
				if (status.getCode() != 200) {
					CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");	
				} else if (result != null && result.data != null
						&& result.data.results != null) {
					pagerAdapter.addData(result.data.results);	
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Runs only when no list request is in flight. addRange sets the offset and limit on the same
	 * request object; with 12 items loaded, offset 12 and limit 20 request the next 20.
	 */
	public void getData(int offset, int limit, long expire) {
		if (mRequest == null || mRequest.getFinished()) {
			YidumiServerApi.addRange(this.mRequest, offset, limit);
			this.mRequest.execute(aq, expire);
		}
	}
	
	/**
	 * Pager adapter backed directly by the activity's mList, so any change there needs
	 * notifyDataSetChanged.
	 */
	public class IssuePicDetailFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public IssuePicDetailFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addData(List<IssuePicInfo> results) {
			mList.addAll(results);			
		}

		/**
		 * Linear search by id. When no id matches, idx ends equal to the list size and nothing is
		 * removed; for example, 3 items with no match give idx 3, which is skipped.
		 */
		public void removeData(String eventImgId) {
			int idx = 0;
			for (IssuePicInfo info : mList) {
				if (info.id.equals(eventImgId)) {
					break;
				}
				idx++;
			}
			if (idx >= 0 && idx < mList.size()) {
				mList.remove(idx);
			}
		}
		

		/**
		 * POSITION_NONE makes the pager rebuild every fragment on notifyDataSetChanged, so removed
		 * pictures disappear from the screen.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		/**
		 * Returns null when the position is outside the list or the entry is null.
		 */
		@Override
		public Fragment getItem(int position) {
			IssuePicDetailFragment detailFragment = null;
			if (position >= 0 && position < getCount() && mList != null) {
				IssuePicInfo image = mList.get(position);
				if (image != null) {
					detailFragment = IssuePicDetailFragment.newInstance(image);					
				}
			}
			return detailFragment;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}
	}

	/**
	 * Taps are ignored while a previous subscribe request is in flight. Any non-null result is
	 * shown as a toast and marks the author as subscribed.
	 */
	private void subscribe(final AQuery aq, final UserInfo item) {
		if (requestSubscribe == null || requestSubscribe.getFinished()) {
			requestSubscribe = YidumiServerApi.subscribeAuthor(item.id);
			requestSubscribe.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					aq.id(R.id.issuepic_detail_scribe_loading).gone();
					if (result == null) {
						CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
					} else {
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						setScribe(item.id, true);
					}
				}
			});
			requestSubscribe.execute(aq);
		}
	}
	
	/**
	 * Mirrors subscribe: ignored while in flight, and any non-null result marks the author as
	 * unsubscribed.
	 */
	private void unsubscribe(final AQuery aq, final UserInfo item) {
		if (requestUnSubscribe == null || requestUnSubscribe.getFinished()) {
			requestUnSubscribe = YidumiServerApi.unsubscribeAuthor(item.id);
			requestUnSubscribe.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					aq.id(R.id.issuepic_detail_scribe_loading).gone();
					if (result == null) {
						CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
					} else {
						CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
						setScribe(item.id, false);
					}
				}
			});
			requestUnSubscribe.execute(aq);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mCurIssuePicInfo == null) {
			super.onBackPressed();
		} else {
			if (backToExit == 1) {
				InitActivity.exit(this);
			} else {
				if (!isAppOnForeground(aq.getContext())) {
				    // APP开始进入前台启动前的操作
				    startMainApplication();
				} else {
					super.onBackPressed();
				}
			}
		}
	}
	
	// Opened from a push notification (push_type 1) means the app was not in the foreground
	private boolean isAppOnForeground(Context context) {
		if (push_type == 1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Launches InitActivity in a new task; this activity is not finished here.
	 */
	private void startMainApplication() {
		Intent intent = new Intent();  
	    intent.setClass(aq.getContext(), InitActivity.class);  
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);  
	}
	
	/**
	 * Removes the deleted picture, recomputes the total from the adapter, updates the counter and
	 * rebuilds the pager pages.
	 */
	public void onEventMainThread(IssuePicDelEvent event) {
        Log.i(TAG, "onEventMainThread " + event);
        pagerAdapter.removeData(event.imgId);
        mTotal = pagerAdapter.getCount();
        showTopBar();
        pagerAdapter.notifyDataSetChanged();
	}
	
	public void onEventMainThread(AddIssuePicCommentEvent event) {
        Log.i(TAG, "onEventMainThread " + event);
        // Only the current picture's local count is incremented, and only when it has a comments
        // object; the badge is then redrawn.
        if (mCurIssuePicInfo != null && mCurIssuePicInfo.comments != null) {
        	mCurIssuePicInfo.comments.count++;
        }
        showCommentCount();
	}
	
	/**
	 * Delivered on the main thread after CopyFileThread posts it. It reports the destination path
	 * and allows the next save.
	 */
	public void onEventMainThread(SaveFileOk event) {
        Log.i(TAG, "onEventMainThread " + event);
        CommonUtil.toast(Toast.LENGTH_LONG, "下载图片到" + event.mDstPath);
        bDowning = false;
	}

	/**
	 * Inner, non-static thread, so it can clear the activity's bDowning when the copy fails.
	 */
	public class CopyFileThread extends Thread {
		String srcPath;
		String dstPath;
		public CopyFileThread(String srcPath, String dstPath) {
			this.srcPath = srcPath;
			this.dstPath = dstPath;
		}
		
		@Override
		public void run() {
			try {
				FileUtils.copyFile(srcPath, dstPath);
				// Posted only after copyFile returns without throwing, so the success toast never
				// appears for a failed copy.
				EventBus.getDefault().post(new SaveFileOk(dstPath));
			} catch (Exception e) {
				e.printStackTrace();
				// A failed copy allows the next save to try again.
				bDowning = false;
			}
		}
	}	
}
