/*
 * Shows a user's profile page: a header with name, level, signature, avatar, three counters and a
 * subscribe button, above a paged list of that user's articles. onCreate resolves the user id,
 * builds the list through ListViewUtils with the header attached, and then initData fills the
 * header from a cached response before the network reply arrives through showResult. The single
 * profile request stored in request is reused by getData, by onRestart and by the EventBus
 * handlers, so it is built before the activity registers for sticky events. The subscribe and
 * unsubscribe calls swap the button icon, reload the profile and post a TagChangeEvent.
 */
package com.lanbenor.findapp.view.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserDetailResponse;
import com.lanbenor.findapp.bean.prot30.UserDetailInfo;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.event.CommentChangeEvent;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.event.MistakeChangeEvent;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.findapp.view.yidu.YiduRankFragment;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserCenterActivity extends SherlockFragmentActivity {
	private static final String TAG = TagUtil.getTag(UserCenterActivity.class);

	/**
	 * Placeholder-image options, shared by the header avatar and by every list row drawn through
	 * YiduRankFragment.drawItem.
	 */
	private ImageOptions avatarOptions, previewOptions;

	private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;

	/**
	 * The profile currently on screen; it stays null until a cached or network response arrives,
	 * which is why the click handlers test it first.
	 */
	private UserDetailInfo mUserInfo;
	public RefreshActionItem mRefreshActionItem;

	/**
	 * After initHeader calls recycle on the header view, id lookups through this instance resolve
	 * inside that header.
	 */
	AQuery aq;

	// 请求
	private BaseProtocol<UserDetailResponse> request;
	/**
	 * These are kept between taps so that a tap made while a request is still running does not
	 * start a second one.
	 */
	private BaseProtocol<SimpleResponse> requestSubscribe;
	private BaseProtocol<SimpleResponse> requestUnSubscribe;

	/**
	 * Taken from the "userId" extra; when the extra is absent it falls back to
	 * GlobalConstants.MemberId, so the page shows the signed-in member.
	 */
	private String userId;

	public static void start(Context context, String userId) {
		context.startActivity(new Intent(context, UserCenterActivity.class)
				.putExtra("userId", userId));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_layout);
		aq = new AQuery(this);
		userId = getIntent().getStringExtra("userId");
		if (userId == null) {
			userId = GlobalConstants.MemberId;
		}

		getSupportActionBar().hide();

		avatarOptions = BitmapUtil.getLoadImageOptionsEx(
				R.drawable.usericon_default, true);
		previewOptions = BitmapUtil.getLoadImageOptionsEx(
				R.drawable.main_list_item_img_default, true);

		// aq.getView() is evaluated as a constructor argument before initHeader recycles aq, so
		// the list receives the activity's root view and not the header.
		mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(
				this,
				null,
				aq.getView(),
				R.layout.yidu_list_item,
				YidumiServerApi.getTagArticles(null,
						(userId == null) ? GlobalConstants.MemberId : userId,
						null),
				new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {
					@Override
					public List<ArticleInfo> getListData(
							ArticleListResponse result) {
						// A response without data yields null rather than an empty list.
						if (result != null && result.data != null) {
							return result.data.results;
						}
						return null;
					}

					@Override
					public CommonListHeader getListHeader(
							ArticleListResponse result) {
						if (result != null) {
							return result.data;
						}
						return null;
					}

					@Override
					public void drawItemView(AQuery aq, ArticleInfo item,
							int position, View convertView, ViewGroup parent) {
						// 如果不是我自己的，就要按内容中心的风格来显示。
						boolean isContentMode = !GlobalConstants
								.isMyself(userId);
						YiduRankFragment.drawItem(aq, item, position,
								convertView, parent, avatarOptions,
								previewOptions, isContentMode);
					}

					@Override
					public void itemClick(int position, ArticleInfo item) {

						// The last argument passes whether this page belongs to the signed-in
						// member.
						ArticleActivity
								.start(UserCenterActivity.this,
										item.id,
										item,
										null,
										null,
										GlobalConstants.isMyself(UserCenterActivity.this.userId));
					}

					@Override
					public void getListDataFinished(String url,
							ArticleListResponse response, AjaxStatus status) {

					}

					@Override
					public void getListDataStart(int offset, int limit) {

					}

					@Override
					public String getId(ArticleInfo item) {
						return item.id;
					}
				}).addListHeader(initHeader());
		// The list starts loading articles here, while initData below loads the profile as a
		// separate request.
		mListViewUtils.initDisplay();
		mListViewUtils.initData();

		initData();
		// registerSticky runs after initData so that a sticky event delivered at once finds
		// request already built.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private View initHeader() {
		View headerView = aq.inflate(null, R.layout.usercenter_header, null);
		aq.recycle(headerView);

		aq.id(R.id.function_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		aq.id(R.id.function_setup).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Settings only open for users whose type is above 1; for example, a type 2
				// profile opens UserInfoActivity and a type 1 profile ignores the tap.
				if (mUserInfo != null && mUserInfo.type > 1) {
					Intent i = new Intent(UserCenterActivity.this,
							UserInfoActivity.class);
					i.putExtra("userId", userId);
					// Request code 1 is the one onActivityResult tests before finishing this page.
					startActivityForResult(i, 1);
				}
			}
		});

		String actionbarTitle = (GlobalConstants.isMyself(userId)) ? "我的个人主页"
				: "Ta的个人主页";
		aq.id(R.id.function_title_text).visible().text(actionbarTitle);
		// On one's own page the signature can be edited and the subscribe button is hidden.
		if (GlobalConstants.isMyself(userId)) {
			aq.id(R.id.people_sign).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(),
							ModifyActivity.class);
					intent.putExtra("title", "修改签名");
					if (mUserInfo != null && !TextUtils.isEmpty(mUserInfo.signature)) {
						intent.putExtra("content", mUserInfo.signature);
					}
					startActivity(intent);
				}
			});

			aq.id(R.id.people_subscribe_btn).gone();
		} else {
			aq.id(R.id.people_subscribe_btn).visible()
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
		}
		// Each counter opens its list only when the loaded count is above zero; a count of 0 or a
		// missing block leaves the tap without effect.
		aq.id(R.id.people_fans_layout).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserInfo != null && mUserInfo.fans != null
						&& mUserInfo.fans.count > 0) {
					Intent intent = new Intent(aq.getContext(),
							UserFansActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});

		aq.id(R.id.people_subscribe_layout).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserInfo != null && mUserInfo.subs != null
						&& mUserInfo.subs.count > 0) {
					Intent intent = new Intent(aq.getContext(),
							PeopleSubscribeActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});

		aq.id(R.id.people_picset_layout).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserInfo != null && mUserInfo.imgs != null
						&& mUserInfo.imgs.count > 0) {
					Intent intent = new Intent(aq.getContext(),
							MyPicSetActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});

		return headerView;
	}

	/**
	 * 先显示缓存中的数据，再请求新的数据
	 */
	private void initData() {
		// 建立请求
		request = YidumiServerApi.getUserInfo(userId);
		// The same callback serves every later execute of this request, so each refresh goes
		// through showResult.
		request.callback(new AjaxCallback<UserDetailResponse>() {
			@Override
			public void callback(String url, UserDetailResponse result,
					AjaxStatus status) {

				if (AQUtility.isDebug()) {
					Log.i(TAG, "getUserInfo() return from " + status.getSource()
							+ ".\n" + new Gson().toJson(result));
				}

				if (result != null && result.data != null) {
					showResult(result.data);
				} else {
					CommonUtil.toast(0, "网络错误！");
				}
			}
		});
		// 然后尝试读取缓存的数据
		UserDetailResponse data = request.getCacheResult(0L);

		if (data != null && data.data != null) {
			showResult(data.data);
		}

		// When the network reply fails or has no data, a toast appears and the header keeps
		// whatever the cache showed.
		request.execute(aq, -1);
	}

	/**
	 * 显示结果
	 * 
	 * @param data
	 */
	private void showResult(UserDetailInfo data) {
		// Every header field is redrawn from this object, which the click handlers also read.
		mUserInfo = data;
		aq.id(R.id.people_name).text(mUserInfo.nickName);
		// The level drawable is indexed from zero, so current level 3 selects image level 2.
		if (mUserInfo.level != null) {
			aq.id(R.id.people_level).getImageView()
					.setImageLevel(mUserInfo.level.current - 1);
		}

		if (!TextUtils.isEmpty(mUserInfo.signature)) {
			aq.id(R.id.people_sign).text(mUserInfo.signature);
		} else {
			aq.id(R.id.people_sign).text(
					Utils.getString(R.string.i_has_not_signature));
		}

		// Only type 3 shows this badge; other types set it invisible rather than gone, so the
		// layout keeps its place.
		if (mUserInfo.type == 3) {
			aq.id(R.id.people_user_biga).visible();
		} else {
			aq.id(R.id.people_user_biga).invisible();
		}

		String pic_url = YidumiServerApi.getImageUrl(mUserInfo.avatar);

		// When the resolved URL is null or blank, a fixed default icon is shown instead of loading
		// an image.
		if (pic_url != null && !pic_url.trim().equals("")) {
			BitmapUtil.loadImage(aq.id(R.id.people_head), pic_url, avatarOptions);
		} else {
			aq.id(R.id.people_head).image(R.drawable.function_icon_default);
		}

		// A missing counter block is shown as 0.
		aq.id(R.id.people_fans_sum).text(
				((mUserInfo.fans != null) ? mUserInfo.fans.count : 0) + "");
		aq.id(R.id.people_subscribe_sum).text(
				((mUserInfo.subs != null) ? mUserInfo.subs.count : 0) + "");
		aq.id(R.id.people_picset_sum).text(
				((mUserInfo.imgs != null) ? mUserInfo.imgs.count : 0) + "");
		if (!GlobalConstants.isMyself(userId)) {
			// On another user's page the button is hidden for type 1, and otherwise its icon
			// reflects hasSub: the unsubscribe image when already subscribed.
			if (mUserInfo.type == 1) {
				aq.id(R.id.people_subscribe_btn).invisible();
			} else {
				aq.id(R.id.people_subscribe_btn).visible();
				if (mUserInfo.hasSub) {
					aq.id(R.id.people_subscribe_btn).image(
							R.drawable.usercenter_unsubscribe);
				} else {
					aq.id(R.id.people_subscribe_btn).image(
							R.drawable.usercenter_subscribe);
				}
			}
		} else {
			aq.id(R.id.people_subscribe_btn).invisible();
		}
		// 订阅
		aq.id(R.id.people_subscribe_btn).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mUserInfo.hasSub) {
					subscribe(mUserInfo);
				} else {
					unSubscribe(mUserInfo);
				}
			}
		});
	}

	/**
	 * 此事件是当修改了我的个人信息后发出来的数据，此时需要更新一下内存中的数据。
	 * 
	 * @param event
	 */
	public void onEventMainThread(UpdateUserInfoEvent event) {
		// The signed-in member id is sent as the "_user" parameter before the profile request runs
		// again.
		if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
			request.params("_user", GlobalConstants.MemberId);
		}
		request.execute(aq, -1);
	}

	public void onEventMainThread(MarkChangeEvent event) {
		// Mark, comment and mistake changes only reload the profile when this page belongs to the
		// signed-in member; the comparison ignores case.
		if (userId.equalsIgnoreCase(GlobalConstants.MemberId)) {
			getData();
		}
	}

	public void onEventMainThread(CommentChangeEvent event) {
		if (userId.equalsIgnoreCase(GlobalConstants.MemberId)) {
			getData();
		}
	}

	public void onEventMainThread(MistakeChangeEvent event) {
		if (userId.equalsIgnoreCase(GlobalConstants.MemberId)) {
			getData();
		}
	}

	/**
	 * Re-executes the stored profile request; its callback then refreshes the header through
	 * showResult.
	 */
	public void getData() {
		request.execute(aq, -1);
	}

	/**
	 * 只有从设置页面返回，才需要执行结束本页面的操作。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the settings page started with code 1 closes this page;
		// other results leave it open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	/**
	 * 订阅达人
	 */
	private void subscribe(final UserInfo item) {
		// A new request is built only when none exists or the previous one has finished.
		if (requestSubscribe == null || requestSubscribe.getFinished()) {
			requestSubscribe = YidumiServerApi.subscribeAuthor(item.id);
			requestSubscribe.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url,
						com.lanbenor.findapp.bean.prot30.Response.SimpleResponse result,
						AjaxStatus status) {
					if (result == null) {
						CommonUtil.toast(0, "网络错误！");
					} else {
						// The icon is swapped right away from the reply, and getData then reloads
						// the profile so hasSub and the counters follow.
						CommonUtil.toast(0, result.status);
						aq.id(R.id.people_subscribe_btn).image(
								R.drawable.usercenter_unsubscribe);
						getData();

						// Other screens learn through EventBus that this author is now subscribed
						// (true) or unsubscribed (false).
						EventBus.getDefault().post(
								new TagChangeEvent(item.id, true));
					}
				}
			});
			requestSubscribe.execute(aq);
		}
	}

	/**
	 * 取消订阅达人
	 */
	private void unSubscribe(final UserInfo item) {
		if (requestUnSubscribe == null || requestUnSubscribe.getFinished()) {
			requestUnSubscribe = YidumiServerApi.unsubscribeAuthor(item.id);
			requestUnSubscribe.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url,
						com.lanbenor.findapp.bean.prot30.Response.SimpleResponse result,
						AjaxStatus status) {
					if (result == null) {
						CommonUtil.toast(0, "网络错误！");
					} else {
						CommonUtil.toast(0, result.status);
						aq.id(R.id.people_subscribe_btn).image(
								R.drawable.usercenter_subscribe);
						getData();

						EventBus.getDefault().post(
								new TagChangeEvent(item.id, false));
					}
				}
			});
			requestUnSubscribe.execute(aq);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatUtil is paired with onResume below so each visible period of this page is recorded.
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}

	@Override
	protected void onRestart() {
		// Returning to this page after it was stopped reloads the profile, so changes made on
		// other screens appear.
		super.onRestart();
		// 重新加载用户信息。
		getData();
	}
}
