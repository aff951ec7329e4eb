package com.lanbenor.findapp.view.about;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.main.ShareAppItem;
import com.lanbenor.findapp.bean.main.ShareUrlListItem;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.AndroidAppsResponse;
import com.lanbenor.findapp.bean.prot30.Response.ShareUrlResponse;
import com.lanbenor.findapp.event.DownloadChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.UmengShare;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.FormatUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended apps (GET apps/android, tag APPLST_ID) with the DownloadManager button on each row,
 * and sharing a chosen set of the installed apps: ShareAppAdapter lists them, getShareUrl turns
 * the choice into a link, UmengShare posts it.
 */
public class AppsActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(AppsActivity.class);

	private AQuery aq;

	private ListViewUtils<AndroidApps, AndroidAppsResponse> mListViewUtils;

	private ImageOptions iconOptions;

	private ShareAppAdapter shareAppAdapter;

	private UmengShare mUmengShare;

	BaseProtocol<ShareUrlResponse> shareRequest;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps);
		aq = new AQuery(this);
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "精品推荐");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_icon_default, false);

		mListViewUtils = new ListViewUtils<AndroidApps, AndroidAppsResponse>(this, null, aq.getView(),
				R.layout.appdetail_download_list_item, YidumiServerApi.getApps(GlobalConstants.dftAppLstId, null),
				new ListViewUtils.Callback<AndroidApps, AndroidAppsResponse>() {

					@Override
					public String getId(AndroidApps itemInfo) {
						return itemInfo.id;
					}

					@Override
					public void itemClick(int position, AndroidApps itemInfo) {
					}

					@Override
					public void drawItemView(AQuery aq, AndroidApps app, int position, View convertView, ViewGroup parent) {
						aq.id(R.id.appdetail_download_item_title).text(app.name);
						aq.id(R.id.appdetail_download_item_size).text(FormatUtil.formatLength(app.size, 2));
						aq.id(R.id.appdetail_download_item_securitydesc).text(app.desc);
						aq.id(R.id.appdetail_download_item_securityicon).gone();
						aq.id(R.id.appdetail_download_item_icon).image(R.drawable.main_list_item_icon_default);
						String url = YidumiServerApi.getImageUrl(app.icon);
						if (!aq.shouldDelay(position, convertView, parent, url)) {
							BitmapUtil.loadImageEx(aq.id(R.id.appdetail_download_item_icon), url, iconOptions);
						}
						if (GlobalConstants.enableDownApp) {
							DownloadManager.getInstance().setDownloadButton((ImageButton) aq.id(R.id.appdetail_download).getView(),
									app, YidumiServerApi.Cat.appstore, null);
						} else {
							aq.id(R.id.appdetail_download).gone();
						}
					}

					@Override
					public void getListDataStart(int offset, int limit) {
					}

					@Override
					public void getListDataFinished(String url, AndroidAppsResponse result, AjaxStatus status) {
					}

					@Override
					public CommonListHeader getListHeader(AndroidAppsResponse result) {
						return result != null ? result.data : null;
					}

					@Override
					public List<AndroidApps> getListData(AndroidAppsResponse result) {
						return result != null && result.data != null ? result.data.results : null;
					}
				});
		mListViewUtils.initDisplay();
		mListViewUtils.initData();

		aq.id(R.id.apps_share_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap opens the grid of installed apps, the second shares the chosen ones.
				if (shareAppAdapter == null) {
					shareAppAdapter = new ShareAppAdapter(AppsActivity.this);
					aq.id(R.id.apps_share_grid).adapter(shareAppAdapter);
				}
				if (aq.id(R.id.apps_share_grid).getView().getVisibility() != View.VISIBLE) {
					aq.id(R.id.apps_share_grid).visible();
					aq.id(R.id.apps_share_button).text("分享所选应用");
				} else {
					shareSelected();
				}
			}
		});
		aq.id(R.id.apps_share_grid).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareAppItem item = shareAppAdapter.getItem(position);
				item.isSelected = !item.isSelected;
				shareAppAdapter.notifyDataSetChanged();
			}
		});

		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Every download event redraws the button of the app's row, if that row is visible.
	 */
	public void onEventMainThread(DownloadChangeEvent event) {
		if (event.appDetail != null && event.appDetail.id != null) {
			mListViewUtils.getAdapter().refreshViewById(event.appDetail.id);
		}
	}

	private void shareSelected() {
		final ArrayList<ShareUrlListItem> apps = new ArrayList<ShareUrlListItem>();
		for (ShareAppItem item : shareAppAdapter.getList()) {
			if (item.isSelected) {
				apps.add(new ShareUrlListItem(item.packageName, item.versionCode));
			}
		}
		if (apps.isEmpty()) {
			CommonUtil.toast(0, "请选择要分享的应用");
			return;
		}
		if (shareRequest != null && !shareRequest.getFinished()) {
			return;
		}
		shareRequest = YidumiServerApi.getShareUrl(apps);
		shareRequest.callback(new AjaxCallback<ShareUrlResponse>() {
			@Override
			public void callback(String url, ShareUrlResponse result, AjaxStatus status) {
				if (AQUtility.isDebug())
					Log.i(TAG, "getShareUrl() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
				if (result == null) {
					CommonUtil.toast(0, "网络错误");
				} else if (result.data == null) {
					CommonUtil.toast(0, result.status);
				} else {
					share(result.data.share_url, apps);
				}
			}
		});
		shareRequest.execute(aq);
	}

	private void share(String shareUrl, final ArrayList<ShareUrlListItem> apps) {
		final SHARE_MEDIA[] medias = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA };
		mUmengShare = new UmengShare(this, "推荐应用", shareUrl, "我在用的这些应用，推荐你也用！");
		mUmengShare.setImage(R.drawable.app_icon);
		new AlertDialog.Builder(this).setTitle("分享到...")
				.setItems(new String[] { "微信好友", "微信朋友圈", "QQ", "新浪微博" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mUmengShare.postShare(medias[which]);
						StatUtil.onEvent_apps_share(AppsActivity.this, apps, medias[which].toString());
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		// Back closes the grid of installed apps first.
		if (aq.id(R.id.apps_share_grid).getView().getVisibility() == View.VISIBLE) {
			aq.id(R.id.apps_share_grid).gone();
			aq.id(R.id.apps_share_button).text("分享我的应用");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mUmengShare != null) {
			mUmengShare.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}
}
