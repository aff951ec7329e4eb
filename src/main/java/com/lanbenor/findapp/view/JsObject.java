/*
 * Turns JSON strings from page-script callbacks into native actions: opening screens, fetching
 * detail records before opening them, starting app downloads, and toggling author or tag
 * subscriptions. Each public handler parses its argument with jsonToMap and reads typed fields
 * with getString and getBoolean. It returns early when a required field is missing or enable is
 * false, then acts through mContext. Either the article info or the product info is set, depending
 * on the constructor, and appDownload and mistakeOnClick branch on which one. Subscription
 * handlers share four request fields that stop overlapping requests, and on a reply they clear
 * cached lists and post a sticky TagChangeEvent.
 */
package com.lanbenor.findapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ArticleAndroidApps;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.ArticleShareInfo;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.bean.prot30.ProductShareInfo;
import com.lanbenor.findapp.bean.prot30.Response.CampaignInfoResponse;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicInfoReponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectDetailResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserListResponse;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.campaigns.CampaignDetailActivity;
import com.lanbenor.findapp.view.comment.ArticleCommentActivity;
import com.lanbenor.findapp.view.comment.MistakeListActivity;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.findapp.view.yidu.ADActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsObject {
	private final static String TAG = TagUtil.getTag(JsObject.class);
	private static final boolean debug = false;
	/**
	 * The four request fields are kept so a new request is only sent when the earlier one of the
	 * same pair is null or finished; authors use requestSubscribe/requestUnSubscribe, tags use
	 * requestSubTag/requestUnsubTag.
	 */
	private BaseProtocol<SimpleResponse> requestSubscribe;
	private BaseProtocol<SimpleResponse> requestSubTag;
	private BaseProtocol<SimpleResponse> requestUnSubscribe;
	private BaseProtocol<SimpleResponse> requestUnsubTag;
	/**
	 * Checked by every handler before it acts; while false, handlers return without effect, though
	 * most still parse their JSON first.
	 */
	private boolean enable = true;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	private Context mContext;
	/**
	 * Exactly one of these two is set by the constructors, the other is null.
	 */
	private ArticleShareInfo mArticleDetailInfo;
	private ProductShareInfo mProductDetailInfo;

	public JsObject(Context context, ArticleShareInfo Info) {
		mContext = context;
		mArticleDetailInfo = Info;
		mProductDetailInfo = null;

	}

	public JsObject(Context context, ProductShareInfo Info) {
		mContext = context;
		mArticleDetailInfo = null;
		mProductDetailInfo = Info;

	}

	@Override
	public String toString() {
		return "WebViewJavascriptBridge";
	}

	// 头像回调
	public void personalCallback(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final String id = getString(map, "id");
		if (id == null) {
			return;
		}
		if (!enable) {
			return;
		}
		AQUtility.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, UserCenterActivity.class);
				intent.putExtra("userId", id);
				mContext.startActivity(intent);
			}
		});
	}

	// 订阅人回调
	public void authorClickCallback(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final String id = getString(map, "id");
		final Boolean is_sub = getBoolean(map, "hasSub");
		String nickName = getString(map, "nickName");
		if (id == null || nickName == null || is_sub == null) {
			return;
		}
		if (!enable) {
			return;
		}
		AQUtility.post(new Runnable() {

			@Override
			public void run() {
				if (!is_sub) {
					subscribeAuthor(id);
				} else {
					unsubscribeAuthor(id);
				}

			}
		});
	}

	// 订阅标签回调
	public void tagsClickCallback(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final String id = getString(map, "id");
		final Boolean is_sub = getBoolean(map, "hasSub");
		String name = getString(map, "name");
		if (id == null || name == null || is_sub == null) {
			return;
		}
		if (!enable) {
			return;
		}
		if (!is_sub) {
			subscribeTag(id);
		} else {
			unsubscribeTag(id);
		}
	}

	// 报错回调
	public void modifyArticleCallback(String jsonStr) {
		if (!enable) {
			return;
		}
		AQUtility.post(new Runnable() {

			@Override
			public void run() {
				mistakeOnClick();
			}
		});

	}

	// 评论回调
	public void commentCallback(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final String articleId = getString(map, "articleId");
		if (articleId == null) {
			return;
		}
		if (!enable) {
			return;
		}
		Intent intent = new Intent(mContext, ArticleCommentActivity.class);
		intent.putExtra("articleId", articleId);
		mContext.startActivity(intent);
	}

	// App下载回调
	public void appDownload(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		String id = getString(map, "id");
		String apkUrl = getString(map, "apkUrl");
		if (id == null && apkUrl == null) {
			return;
		}

		if (!enable) {
			return;
		}
		String objId = null;
		YidumiServerApi.Cat cat = YidumiServerApi.Cat.article;
		List<AndroidApps> appsLst = null;
		ArticleAndroidApps apps = null;
		// Article info is used only when its android block exists; otherwise product info is
		// tried, and cat switches to product so the download is tied to the right kind of object.
		if (mArticleDetailInfo != null && mArticleDetailInfo.android != null) {
			objId = mArticleDetailInfo.id;
			apps = mArticleDetailInfo.android.apps;
			cat = YidumiServerApi.Cat.article;
		} else if (mProductDetailInfo != null) {
			objId = mProductDetailInfo.id;
			apps = mProductDetailInfo.apps;
			cat = YidumiServerApi.Cat.product;
		}
		// With neither info usable, or an empty app list, nothing is downloaded.
		if (apps != null && apps.android != null
				&& apps.android.size() != 0) {
			appsLst = apps.android;
		} else {
			return;
		}
		downloadAndroidApps(mContext, id, apkUrl, appsLst, cat, objId);

	}

	/**
	 * A purely numeric id selects an entry from appsLst by id; any other id, including null, falls
	 * back to opening apkUrl in a browser. For example id "123" with a matching entry starts the
	 * managed download, while id null and apkUrl set opens the browser.
	 */
	public static void downloadAndroidApps(Context context, String id,
			String apkUrl, List<AndroidApps> appsLst, YidumiServerApi.Cat cat, String objId) {

		// Global switch: when downloads are disabled, neither path runs.
		if (GlobalConstants.enableDownApp == false) {
			return;
		}

		if (checkIsNum(id)) {
			AndroidApps android = null;
			for (AndroidApps _android : appsLst) {
				if (_android.id.equals(id)) {
					android = _android;
					break;
				}
			}
			if (android != null) {
				// The button is never shown; DownloadManager binds it to the app, and performClick
				// fires the click behaviour the manager attached, which starts the download.
				ImageButton downloadBtn = new ImageButton(context);
				DownloadManager.getInstance().setDownloadButton(downloadBtn,
						android, cat, objId);
				downloadBtn.performClick();
			} else {
				// Reached when the numeric id matches no entry in the list.
				CommonUtil.toast(0, "AppId出错");
			}

		} else {
			// 调系统默认浏览器打开
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(YidumiServerApi.getApkUrl(apkUrl));
			String scheme = content_url.getScheme();
			// Only http and https links go to the browser; any other scheme, or none, returns
			// without notice.
			if (!"http".equalsIgnoreCase(scheme)
					&& !"https".equalsIgnoreCase(scheme)) {
				return;
			}
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(content_url);
			context.startActivity(intent);
		}

	}

	/**
	 * Whole-string check for one or more digits: "0042" gives true, "12a", "-1" and the empty
	 * string give false, and null gives false without reaching the regex.
	 */
	private static boolean checkIsNum(String args) {
		boolean flag = false;
		if (args != null) {
			Pattern p;
			try {
				p = Pattern.compile("[\\d]+");
				Matcher m = p.matcher(args);
				flag = m.matches();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	// 产品跳转回调
	public void productCallback(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final String url = getString(map, "url");
		if (url == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// Only a member with an id who is not the default user reaches the URL; anyone else is
		// sent to registration instead.
		if (!TextUtils.isEmpty(GlobalConstants.MemberId) && !GlobalConstants.register.isDefaultUser) {
			Intent intent = new Intent(mContext, ADActivity.class);
			intent.putExtra("url", url);
			mContext.startActivity(intent);
		}else{
			Intent intent = new Intent(mContext, RegisterActivity.class);
			mContext.startActivity(intent);
		}
	}

	// 文章回调
	public void articleDetail(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		String id = getString(map, "id");
		if (id == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// Only the id is passed; the three other arguments are null.
		ArticleActivity.start(mContext, id, null, null, null);

	}

	// 照片集回调
	public void sharedImgDetail(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		String id = getString(map, "id");
		if (id == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// Goes through a server fetch; the detail screen opens only after the reply arrives.
		JsObject.getIssuePicDetail(mContext, id);
	}

	// 设备回调
	public void deviceDetail(String jsonStr) {

		Map<String, Object> map = jsonToMap(jsonStr);
		String id = getString(map, "id");
		if (id == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// The id here opens a product detail screen.
		ProductDetailActivity.start(mContext, id, null, null, null);

	}

	/**
	 * The JSON argument is ignored; like productCallback, a signed-in non-default member goes to
	 * picture posting and anyone else to registration.
	 */
	public void shareImg(String jsonStr) {
		if (!enable) {
			return;
		}
		if (!TextUtils.isEmpty(GlobalConstants.MemberId) && !GlobalConstants.register.isDefaultUser) {
		Intent intent = new Intent(mContext, IssuePicActivity.class);
		mContext.startActivity(intent);
		}else{
			Intent intent = new Intent(mContext, RegisterActivity.class);
			mContext.startActivity(intent);
		}

	}

	// 活动回调
	public void campaignDetail(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final String id = getString(map, "id");
		if (id == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// The campaign record is fetched first; the screen opens in the reply callback.
		JsObject.getCampaignDetail(mContext, id);
	}

	// 专题回调
	public void forumThread(String jsonStr) {

		Map<String, Object> map = jsonToMap(jsonStr);
		final String id = getString(map, "id");
		if (id == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// Opens a subject screen after its detail is fetched.
		JsObject.getSubjectDetail(mContext, id);
	}

	// 表态回调
	public void attitudesCallback(String jsonStr) {
		Map<String, Object> map = jsonToMap(jsonStr);
		final Boolean scored = getBoolean(map, "scored");
		final String attId = getString(map, "attId");
		if (attId == null) {
			return;
		}
		if (!enable) {
			return;
		}
		// A missing or non-boolean scored reads as null and is treated like false, so only an
		// explicit true shows the toast; no other action is taken.
		if (Boolean.TRUE.equals(scored)) {
			CommonUtil.toast(0, "亲 您已发表过态度了哦");
		}

	}

	/**
	 * Copies only top-level keys; values keep their org.json types, so nested objects stay
	 * JSONObject or JSONArray and numbers stay numeric. Invalid JSON yields null, which getString
	 * and getBoolean treat like a missing key.
	 */
	private Map<String, Object> jsonToMap(String jsonStr) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = String.valueOf(it.next());
				Object value = jsonObject.get(key);
				data.put(key, value);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Returns a value only when it is a String; {"id":5} gives null here, so numeric ids count as
	 * missing.
	 */
	private String getString(Map<String, Object> map, String key) {
		if (map == null) {
			return null;
		}
		if (map.size() == 0) {
			return null;
		}
		return map.get(key) instanceof String ? (String) map.get(key) : null;
	}

	/**
	 * Returns a value only when it is a real JSON boolean; the string "true" gives null.
	 */
	private Boolean getBoolean(Map<String, Object> map, String key) {
		if (map == null) {
			return null;
		}
		if (map.size() == 0) {
			return null;
		}
		return map.get(key) instanceof Boolean ? (Boolean) map.get(key) : null;
	}

	/**
	 * 从cache中删除订阅的标签
	 */
	private void delSubscriptionTagCache() {
		// Builds the request for this member's subscribed tags and calls setCacheExpired(-1L) on
		// it, for the entry that the tag list request stores.
		YidumiServerApi.getSubscribesTags(GlobalConstants.MemberId)
				.setCacheExpired(-1L);
	}

	/**
	 * 从某些cache中删除订阅用户数据
	 */
	private void delSubscriptionUserCache() {
		// Walks pages of 20 by passing offset i*20 to addRange, from 20 when i is 1 up to 380 when
		// i is 19. The loop stops at the first page whose cache lookup returns null, since later
		// pages are not cached either.
		BaseProtocol<UserListResponse> authorRequest = YidumiServerApi
				.getSubscribesUsersByTag(GlobalConstants.MemberId, 0, 20);
		for (int i = 1; i < 20; i++) {
			YidumiServerApi.addRange(authorRequest, i * 20, 20);
			// 删除到没有cache的page就退出，因为后面的page也不存在
			if (null == authorRequest.getCacheResult(0L)) {
				break;
			}
			authorRequest.setCacheExpired(-1L);
		}
	}

	/**
	 * Acts only with article info. mContext is cast to Activity, so this object must have been
	 * built with an Activity context; the result comes back under request code 1.
	 */
	private void mistakeOnClick() {
		if (mArticleDetailInfo != null) {
			Intent intent = new Intent(mContext, MistakeListActivity.class);
			intent.putExtra(ArticleInfo.class.getName(),
					ArticleActivity.getmArticleInfo(mArticleDetailInfo));
			((Activity) mContext).startActivityForResult(intent, 1);
		}
	}

	/**
	 * A null id sends no request.
	 */
	public static void getIssuePicDetail(final Context context, String imgId) {
		if (imgId != null) {
			BaseProtocol<IssuePicInfoReponse> request = YidumiServerApi
					.getIssuePicDetail(imgId);
			request.callback(
					new AjaxCallback<IssuePicInfoReponse>() {
						@Override
						public void callback(String url,
								IssuePicInfoReponse result, AjaxStatus status) {
							if (AQUtility.isDebug()) {
								Log.i(TAG, "getIssuePicDetail() return from "
										+ status.getSource() + ".\n"
										+ new Gson().toJson(result));
							}
							// A null result is reported as a network error; a reply without data
							// shows the server's status text; otherwise the single picture is
							// wrapped in a one-item list for the detail screen.
							if (result != null) {
								if (result.data == null) {
									CommonUtil.toast(0, result.status);
								} else {
									ArrayList<IssuePicInfo> lst = new ArrayList<IssuePicInfo>();
									lst.add(result.data);
									IssuePicDetailActivity.start(context, lst,
											0, 1, null, null);
								}
							} else {
								CommonUtil.toast(0, "网络错误");
							}
						}
					}).execute(new AQuery(context), -1L);
		}
	}

	/**
	 * A null id sends no request; on success the campaign screen gets both the record's url and
	 * the record itself.
	 */
	public static void getCampaignDetail(final Context context,
			String campaignId) {
		if (campaignId != null) {
			BaseProtocol<CampaignInfoResponse> request = YidumiServerApi
					.getCampaignDetail(campaignId);
			request.callback(
					new AjaxCallback<CampaignInfoResponse>() {
						@Override
						public void callback(String url,
								CampaignInfoResponse result, AjaxStatus status) {
							if (AQUtility.isDebug()) {
								Log.i(TAG, "getCampaignDetail() return from "
										+ status.getSource() + ".\n"
										+ new Gson().toJson(result));
							}
							// Same handling as getIssuePicDetail: a null result is a network
							// error, and missing data shows the status text.
							if (result != null) {
								if (result.data == null) {
									CommonUtil.toast(0, result.status);
								} else {
									CampaignDetailActivity
											.start(context, result.data.url,
													result.data);
								}
							} else {
								CommonUtil.toast(0, "网络错误");
							}
						}
					}).execute(new AQuery(context), -1L);
		}
	}

	/**
	 * A null id sends no request; a reply with data opens the subject screen with that record.
	 */
	public static void getSubjectDetail(final Context context, String subjectId) {
		if (subjectId != null) {
			BaseProtocol<SubjectDetailResponse> request = YidumiServerApi
					.getSubjectDetail(subjectId);
			request.callback(
					new AjaxCallback<SubjectDetailResponse>() {
						@Override
						public void callback(String url,
								SubjectDetailResponse result, AjaxStatus status) {
							if (AQUtility.isDebug()) {
								Log.i(TAG, "getSubjectDetail() return from "
										+ status.getSource() + ".\n"
										+ new Gson().toJson(result));
							}
							if (result != null) {

								if (result.data == null) {
									CommonUtil.toast(0, result.status);
								} else {
									SubjectDetailActivity.start(context,
											result.data);
								}
							} else {
								CommonUtil.toast(0, "网络错误");
							}
						}
					}).execute(new AQuery(context), -1L);
		}
	}

	/**
	 * 关注用户
	 * 
	 * @param authorId
	 */
	private void subscribeAuthor(final String authorId) {
		// A click while either author request is still running is dropped without notice, so a
		// subscribe and an unsubscribe for authors never overlap.
		if ((requestSubscribe == null || requestSubscribe.getFinished())
				&& (requestUnSubscribe == null || requestUnSubscribe
						.getFinished())) {
			requestSubscribe = YidumiServerApi.subscribeAuthor(authorId);
			requestSubscribe
					.callback(new AjaxCallback<SimpleResponse>() {
						@Override
						public void callback(String url,
								SimpleResponse result, AjaxStatus status) {
							// Any non-null reply is treated as done: its status is shown, the
							// subscribed-user pages are cleared from cache, and a sticky
							// TagChangeEvent with true lets other screens update.
							if (null == result) {
								CommonUtil.toast(0, "网络错误！");
							} else {
								CommonUtil.toast(0, result.status);
								delSubscriptionUserCache();
								EventBus.getDefault().postSticky(
										new TagChangeEvent(authorId, true));

							}
						}
					});
			// Runs with the context from AQUtility.getContext rather than mContext.
			requestSubscribe.execute(new AQuery(AQUtility.getContext()));
		}
	}

	/**
	 * 取消订阅用户
	 * 
	 * @param authorId
	 */
	private void unsubscribeAuthor(final String authorId) {
		// Uses the same guard as subscribeAuthor, so both author requests must be idle.
		if ((requestSubscribe == null || requestSubscribe.getFinished())
				&& (requestUnSubscribe == null || requestUnSubscribe
						.getFinished())) {
			requestUnSubscribe = YidumiServerApi.unsubscribeAuthor(authorId);
			requestUnSubscribe.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					// On reply, the user cache is cleared and a sticky TagChangeEvent with false
					// is posted.
					if (null == result) {
						CommonUtil.toast(0, "网络错误！");
					} else {
						CommonUtil.toast(0, result.status);
						delSubscriptionUserCache();
						EventBus.getDefault().postSticky(
								new TagChangeEvent(authorId, false));
					}
				}
			});
			requestUnSubscribe.execute(new AQuery(AQUtility.getContext()));
		}
	}

	/**
	 * 订阅标签
	 * 
	 * @param tagId
	 */
	private void subscribeTag(final String tagId) {
		// Shares its guard with unsubscribeTag; author requests do not block tag requests.
		if ((requestSubTag == null || requestSubTag.getFinished())
				&& (requestUnsubTag == null || requestUnsubTag.getFinished())) {
			requestSubTag = YidumiServerApi.subscribeTag(tagId);
			requestSubTag.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "return from " + status.getSource() + ".\n"
								+ new Gson().toJson(result));
					}
					// A tag change clears both the subscribed-tag cache and the subscribed-user
					// pages before the sticky event with true is posted.
					if (null == result) {
						CommonUtil.toast(0, "网络错误！");
					} else {
						CommonUtil.toast(0, result.status);
						delSubscriptionTagCache();
						delSubscriptionUserCache();
						EventBus.getDefault().postSticky(
								new TagChangeEvent(tagId, true));

					}
				}
			});
			requestSubTag.execute(new AQuery(AQUtility.getContext()));
		}
	}

	/**
	 * 取消订阅标签
	 * 
	 * @param tagId
	 */
	private void unsubscribeTag(final String tagId) {
		// Same guard as subscribeTag, so both tag requests must be idle before a new one is sent.
		if ((requestSubTag == null || requestSubTag.getFinished())
				&& (requestUnsubTag == null || requestUnsubTag.getFinished())) {
			requestUnsubTag = YidumiServerApi.unsubscribeTag(tagId);
			requestUnsubTag.callback(new AjaxCallback<SimpleResponse>() {
				@Override
				public void callback(String url, SimpleResponse result,
						AjaxStatus status) {
					if (AQUtility.isDebug()) {
						Log.i(TAG, "return from " + status.getSource() + ".\n"
								+ new Gson().toJson(result));
					}
					// A non-null reply clears both caches and posts a sticky TagChangeEvent with
					// false; a null reply only shows the network error toast.
					if (null == result) {
						CommonUtil.toast(0, "网络错误！");
					} else {
						CommonUtil.toast(0, result.status);
						delSubscriptionTagCache();
						delSubscriptionUserCache();
						EventBus.getDefault().postSticky(
								new TagChangeEvent(tagId, false));
					}
				}
			});
			requestUnsubTag.execute(new AQuery(AQUtility.getContext()));
		}
	}
}
