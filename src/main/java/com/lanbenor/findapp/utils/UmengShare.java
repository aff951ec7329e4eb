package com.lanbenor.findapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.protocol.YidumiServerApi.Cat;
import com.lanbenor.findapp.protocol.YidumiServerApi.ShareMode;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Shares a title, a link, a text and a picture to one platform through Umeng social. A share that
 * went through is reported to the server for the cat and id set, when there is an id.
 */
public class UmengShare {

	private static final String TAG = TagUtil.getTag(UmengShare.class);

	private final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);

	private Activity mActivity;
	private String mTitle;
	private String mUrl;
	private String mContent;
	private String mShareContent;
	private UMImage mImage;
	private Cat mCat;
	private String mId;

	public UmengShare(Activity activity, String title, String url, String content) {
		mActivity = activity;
		mTitle = title;
		mUrl = url;
		mContent = content;
	}

	public void setImage(String url) {
		mImage = new UMImage(mActivity, url);
	}

	public void setImage(int resId) {
		mImage = new UMImage(mActivity, resId);
	}

	public void setCat(Cat cat) {
		mCat = cat;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Text shared in place of the content given to the constructor; null goes back to that
	 * content.
	 */
	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public void postShare(SHARE_MEDIA media) {
		mController.setShareContent(mShareContent != null ? mShareContent : mContent);
		mImage.setTitle(mTitle);
		mImage.setTargetUrl(mUrl);
		mController.setShareMedia(mImage);
		mController.postShare(mActivity, media, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				Log.i(TAG, "postShare " + mTitle + " " + mUrl);
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode) {
				if (eCode == 200) {
					CommonUtil.toast(0, "分享成功");
					if (mId != null) {
						userShare(mCat, mId, getShareMode(platform));
					}
				} else {
					CommonUtil.toast(0, "分享失败[" + eCode + "]");
				}
			}
		});
	}

	/**
	 * Hands the answer of a platform's sign-in, which a share may need, to its SSO handler.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Tells the server that the user shared the item id of cat through shareMode.
	 */
	public static void userShare(Cat cat, String id, ShareMode shareMode) {
		BaseProtocol<SimpleResponse> protocol = YidumiServerApi.userShare(cat, id, shareMode);
		protocol.callback(new AjaxCallback<SimpleResponse>() {
			@Override
			public void callback(String url, SimpleResponse object, AjaxStatus status) {
				if (AQUtility.isDebug()) {
					Log.i(TAG, "userShare return from " + status.getSource() + ".\n"
							+ new Gson().toJson(object));
				}
			}
		});
		protocol.execute(new AQuery(AQUtility.getContext()));
	}

	private static ShareMode getShareMode(SHARE_MEDIA platform) {
		switch (platform) {
		case QQ:
		case QZONE:
			return ShareMode.qq;
		case SINA:
			return ShareMode.weibo;
		case WEIXIN:
			return ShareMode.weixin;
		case WEIXIN_CIRCLE:
			return ShareMode.weixincircle;
		default:
			return ShareMode.none;
		}
	}
}
