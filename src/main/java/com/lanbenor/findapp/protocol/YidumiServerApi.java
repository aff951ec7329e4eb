/*
 * Builds request objects for a versioned JSON REST backend, and assembles page URLs for articles,
 * devices, shared images and campaigns. Each static factory creates a YidumiServerApi typed by its
 * response class. The constructor stamps client, device, screen, version and optional token query
 * parameters, and the url override prefixes every path with /v3. The factory then sets the HTTP
 * method, the path, query parameters and an optional Gson-written JSON body, and returns the
 * protocol without executing it. Paging goes through addRange, and Cat values become path segments
 * through getCatType or origin numbers through getOrigin. The static URL helpers read
 * GlobalConstants (server roots, device data, token, member id) at call time and add query strings
 * through genCommonUrlParm or genShareUrlParm.
 */
package com.lanbenor.findapp.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.bean.main.ShareUrlListItem;
import com.lanbenor.findapp.bean.prot30.Response.AndroidAppsResponse;
import com.lanbenor.findapp.bean.prot30.Response.ArticleCommentListReponse;
import com.lanbenor.findapp.bean.prot30.Response.ArticleDetailResponse;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.bean.prot30.Response.ArticleShareInfoReponse;
import com.lanbenor.findapp.bean.prot30.Response.CampaignInfoResponse;
import com.lanbenor.findapp.bean.prot30.Response.CampaignListResponse;
import com.lanbenor.findapp.bean.prot30.Response.CarouselsResponse;
import com.lanbenor.findapp.bean.prot30.Response.ClientConfigResponse;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicInfoReponse;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicListRespense;
import com.lanbenor.findapp.bean.prot30.Response.MessageListResponse;
import com.lanbenor.findapp.bean.prot30.Response.ProductDetailResponse;
import com.lanbenor.findapp.bean.prot30.Response.ProductListResponse;
import com.lanbenor.findapp.bean.prot30.Response.ProductShareInfoResponse;
import com.lanbenor.findapp.bean.prot30.Response.RegisterResultResponse;
import com.lanbenor.findapp.bean.prot30.Response.ResultIdResponse;
import com.lanbenor.findapp.bean.prot30.Response.ShareUrlResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectDetailResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectListResponse;
import com.lanbenor.findapp.bean.prot30.Response.SubjectReplyResponse;
import com.lanbenor.findapp.bean.prot30.Response.TagListResponse;
import com.lanbenor.findapp.bean.prot30.Response.UpgradeResponse;
import com.lanbenor.findapp.bean.prot30.Response.UploadImageResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserDetailResponse;
import com.lanbenor.findapp.bean.prot30.Response.UserListResponse;
import com.lanbenor.findapp.protocol.postdata.PostArticleComment;
import com.lanbenor.findapp.protocol.postdata.PostClickApps;
import com.lanbenor.findapp.protocol.postdata.PostCreateSubject;
import com.lanbenor.findapp.protocol.postdata.PostIssuePic;
import com.lanbenor.findapp.protocol.postdata.PostIssuePicComment;
import com.lanbenor.findapp.protocol.postdata.PostLoginInfo;
import com.lanbenor.findapp.protocol.postdata.PostModifyUserInfo;
import com.lanbenor.findapp.protocol.postdata.PostPurchaseOrigin;
import com.lanbenor.findapp.protocol.postdata.PostRegisterInfo;
import com.lanbenor.findapp.protocol.postdata.PostSignCampaign;
import com.lanbenor.findapp.protocol.postdata.PostStringContentInfo;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.PackageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.entity.InputStreamEntity;

/**
 * T is the response class handed to the base constructor along with option. Optional query filters
 * need urlParams from BaseUrlParmProtocol, so factories that hold the result as BaseProtocol cast
 * back before adding them.
 */
public class YidumiServerApi<T> extends BaseUrlParmProtocol<T> {
	
	/**
	 * Used by the URL helpers below, which log each URL they assemble at info level; early returns
	 * for blank or absolute input are not logged.
	 */
	private static final String TAG = TagUtil.getTag(YidumiServerApi.class);
	
	/**
	 * Sharing channels; getShareMode turns each into the integer sent as the channel parameter of
	 * userShare, e.g. weibo becomes 4 and none becomes 0.
	 */
	public static enum ShareMode {
		none,
		weixincircle,
		qq,
		weibo,
		face2face,
		weixin
	};
	
	/**
	 * getCatType maps these to path segments for collection and share routes, and getOrigin maps
	 * them to the origin number posted with purchases and app clicks. search and appstore have no
	 * segment of their own and fall back to articles.
	 */
	public static enum Cat{ 
		article, product, subject, img, campaign, search, appstore;
	};
	
	/**
	 * login sends ordinal() + 1, so declaration order fixes the wire value: password 1, weixin 2,
	 * qq 3, weibo 4. Inserting or reordering constants changes what the server receives.
	 */
	public static enum LoginType { 
		password, weixin, qq, weibo; 
	}
	
	/**
	 * Channel numbers returned by getShareMode; face2face maps to SM_QCODE and qq maps to
	 * SM_QQZONE.
	 */
	private static final int SM_WXCIRCLE = 1;
	private static final int SM_WEIXIN = 2;
	private static final int SM_QQZONE = 3;
	private static final int SM_WEIBO = 4;
	private static final int SM_QCODE = 5;
	private static final int SM_QQ = 6;	
	private static final int SM_SMS = 7;

	/**
	 * Sent as _client on every API request and in every page URL built by genCommonUrlParm.
	 */
	public static final int _client = 7;
	
	
	/**
	 * Every request starts with the same four query parameters, read from GlobalConstants when the
	 * object is built, so later changes only affect requests constructed afterwards. _cver here is
	 * the numeric version code, whereas page URLs from genCommonUrlParm carry the version name.
	 */
	public YidumiServerApi(Class<T> type, int... option) {
		super(type, option);
		
		urlParams(
				"_client", _client,
				"_device", GlobalConstants.PhoneModel,
				"_screen", GlobalConstants.PhoneResolution,
				"_cver", PackageUtil.getAppVersionCode()
		);
		// The token is sent only once it has been set; requests built before that go out without
		// _token.
		if (!TextUtils.isEmpty(GlobalConstants.device_token)) {
			urlParams("_token", GlobalConstants.device_token);
		}
	}
	
	/**
	 * Every factory passes a path beginning with a slash, so url("/users/me") reaches the base
	 * class as /v3/users/me.
	 */
	@Override
	public BaseProtocol<T> url(String url) {
		return super.url("/v3" + url);
	}
	
	/**
	 * API requests use this root; the image and page helpers below use the other roots in
	 * GlobalConstants instead.
	 */
	@Override
	protected String getRootUrl() {
		return GlobalConstants.ServerYzlApi;
	}

	/**
	 * Delegates unchanged; expire, when given, is passed straight through to the base execution.
	 */
	@Override
	public boolean execute(AQuery aq, long... expire) {
		return super.execute(aq, expire);
	}
	
	// 参数可选
	public static void addRange(BaseProtocol protocol, int... range) {
		// Treats range as (offset, limit): addRange(p, 40, 20) adds offset=40 and limit=20,
		// addRange(p, 40) adds only offset, and a null or empty range adds nothing. Values past
		// the second are ignored. The cast means the protocol passed in must be a
		// BaseUrlParmProtocol, as every object built in this class is.
		if (range != null && range.length > 0) {
			((BaseUrlParmProtocol) protocol).urlParams("offset", range[0]);
			if (range.length > 1) {
				((BaseUrlParmProtocol) protocol).urlParams("limit", range[1]);
			}
		}
	}
	
	// 上传图片
	public static BaseProtocol<UploadImageResponse> uploadImage(File fileToUpload, String contentType) {
		// If the file cannot be opened, the stack trace is printed and is stays null; the other
		// overload then returns the request with no body attached. The stream opened here is
		// handed on and is not closed in this class.
		FileInputStream is = null;
		try {
			is = new FileInputStream(fileToUpload);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return uploadImage(is, fileToUpload.length(), contentType);
	}
	
	// 上传图片
	public static BaseProtocol<UploadImageResponse> uploadImage(InputStream is, long length, String contentType) {
		// length becomes the entity's content length and contentType its Content-Type, so the
		// length must describe the bytes the stream will supply.
		BaseProtocol<UploadImageResponse> protocol = new YidumiServerApi<UploadImageResponse>(UploadImageResponse.class).
				url("/upload/img");
		// With a null stream no entity is attached, and the protocol is returned with only the
		// path and common parameters.
		if (is != null) {
			InputStreamEntity en = new InputStreamEntity(is, length);
			en.setContentType(contentType);
			protocol.postEntity(en);
		}
		return protocol;
	}

	// 获取升级版本信息
	// GET: /client/android/upgrade
	public static BaseProtocol<UpgradeResponse> getVersionInfo() {
		BaseProtocol<UpgradeResponse> protocol =  new YidumiServerApi<UpgradeResponse>(UpgradeResponse.class).
				method(AQuery.METHOD_GET).
				url("/client/android/upgrade");
		return protocol;
	}

	// 获取客户端配置信息
	// GET: /client/android/config
	public static BaseProtocol<ClientConfigResponse> getClientConfig() {
		BaseProtocol<ClientConfigResponse> protocol =  new YidumiServerApi<ClientConfigResponse>(ClientConfigResponse.class).
				method(AQuery.METHOD_GET).
				url("/client/android/config");
		return protocol;
	}

	// 注册 
	// POST: /users/register
	public static BaseProtocol<RegisterResultResponse> register(int cat, String name, String nick, String pwd, String local) {
		// The body is the Gson JSON of PostRegisterInfo, which also carries the IMEI, IMSI and
		// device token read from GlobalConstants at call time. cat is passed through as the caller
		// gives it, unlike login, which derives its number from LoginType.
		BaseProtocol<RegisterResultResponse> protocol =  new YidumiServerApi<RegisterResultResponse>(RegisterResultResponse.class).
				url("/users/register");
		String postString = new Gson().
				toJson(new PostRegisterInfo(name, nick, pwd, cat, GlobalConstants.PhoneImei, GlobalConstants.SimImsi, local, GlobalConstants.device_token));
		// postString sends the body as UTF-8 text with an application/json content type; every
		// JSON-posting factory in this class uses the same encoding and type.
		protocol.postString(postString, "UTF-8", "application/json");
		return protocol;
	}
	
	// 登陆
	// POST: /users/login
	public static BaseProtocol<RegisterResultResponse> login(LoginType cat, String name, String pwd) {
		BaseProtocol<RegisterResultResponse> protocol =  new YidumiServerApi<RegisterResultResponse>(RegisterResultResponse.class).
				url("/users/login");
		// The same device identifiers as in register go along with the credentials, read from
		// GlobalConstants at call time.
		protocol.postString(new Gson().
				toJson(new PostLoginInfo(name, pwd, cat.ordinal() + 1, GlobalConstants.PhoneImei, GlobalConstants.SimImsi, GlobalConstants.device_token)), "UTF-8", "application/json");
		return protocol;
	}

	// 修改资料
	// POST: /users/me
	public static BaseProtocol<SimpleResponse> modifyUserInfo(String nick, String signature, String birth, Boolean male, String email, String cellphone, String avatar) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				url("/users/me");
		// male is tri-state: null leaves the gender field null, which a default Gson instance
		// leaves out of the JSON; true sends 1 and false sends 2.
		protocol.postString(new Gson().
				toJson(new PostModifyUserInfo(nick, signature, birth, male == null ? null : (male ? 1 : 2), email, cellphone, avatar)), "UTF-8", "application/json");
		return protocol;
	}

	// 取得用户信息
	// GET: /users/{user}
	public static BaseProtocol<UserDetailResponse> getUserInfo(String user) {
		
		// A null user falls back to the signed-in member id from GlobalConstants; any other value,
		// including an empty string, goes into the path as is.
		if (user == null) {
			user = GlobalConstants.MemberId;
		}
		BaseProtocol<UserDetailResponse> protocol =  new YidumiServerApi<UserDetailResponse>(UserDetailResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user);
		return protocol;
	}
	
	// 取得系统消息
	// GET: /users/me/messages
	public static BaseProtocol<MessageListResponse> getUserMessages(int... range) {
		// Paging is added after the path is set; without range arguments no offset or limit is
		// sent.
		BaseProtocol<MessageListResponse> protocol =  new YidumiServerApi<MessageListResponse>(MessageListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/me/messages");
		addRange(protocol, range);
		return protocol;
	}
	
	// 删除已读系统消息
	// DELETE: /users/me/messages
	public static BaseProtocol<SimpleResponse> delUserMessages() {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_DELETE).
				url("/users/me/messages");
		return protocol;
	}

	// 提交反馈
	// POST: /users/me/feedback
	public static BaseProtocol<SimpleResponse> feedback(String desc) {
		// PostStringContentInfo wraps a single text field; addSubjectReply posts the same body
		// class.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				url("/users/me/feedback");
		protocol.postString(new Gson().
				toJson(new PostStringContentInfo(desc)), "UTF-8", "application/json");
		return protocol;
	}

	// 收藏
	// POST: /users/me/{cat}/collections
	public static BaseProtocol<SimpleResponse>  collect(Cat cat, String targetid) {  	// article product subject img campaign
		// The target id travels as a query parameter. uncollect uses the same route with
		// METHOD_DELETE.
		String type;
		type = getCatType(cat);
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("id", targetid).
				method(AQuery.METHOD_POST).
				url("/users/me/" + type + "/collections");
		return protocol;
	}

	/**
	 * subject gives forum_threads, img imgs, campaign campaigns and product devices. Every other
	 * value, including article, search, appstore and null, gives articles.
	 */
	private static String getCatType(Cat cat) {
		String type;
		if (cat == Cat.subject) {
			type = "forum_threads";
		} else if (cat == Cat.img) {
			type = "imgs";
		} else if (cat == Cat.campaign) {
			type = "campaigns";
		} else if (cat ==  Cat.product) {
			type = "devices";
		} else {
			type = "articles";
		}
		return type;
	}

	// 取消收藏
	// DELETE: /users/me/{cat}/collections
	public static BaseProtocol<SimpleResponse>  uncollect(Cat cat, String targetid) {  	// article product subject img campaign
		String type;
		type = getCatType(cat);
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("id", targetid).
				method(AQuery.METHOD_DELETE).
				url("/users/me/" + type + "/collections");
		return protocol;
	}
	
	// 取得用户活动列表 (默认为自己)
	// GET: /users/{user}/campaigns
	public static BaseProtocol<CampaignListResponse> getUserCampaigns(String user, int... range) {
		// Same null-means-current-member rule as getUserInfo.
		if (user == null) {
			user = GlobalConstants.MemberId;
		}
		BaseProtocol<CampaignListResponse> protocol =  new YidumiServerApi<CampaignListResponse>(CampaignListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/campaigns");
		addRange(protocol, range);
		return protocol;
	}

	// 分享
	// POST: /users/me/{cat}/share
	public static BaseProtocol<SimpleResponse>  userShare(Cat cat, String targetid, ShareMode shareMode) {
		// The target id and the channel number from getShareMode both travel as query parameters.
		// For example, sharing an image to weibo posts id and channel=4 to
		// /v3/users/me/imgs/share.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("id", targetid, "channel", getShareMode(shareMode)).
				method(AQuery.METHOD_POST).
				url("/users/me/" + getCatType(cat) + "/share");
		return protocol;
	}
	
	public static int getShareMode(ShareMode shareMode) {
		// Any value not matched below, including none and null, yields 0.
		int mode = 0;
		if (shareMode == ShareMode.weixincircle) {
			mode = SM_WXCIRCLE;
		} else if (shareMode == ShareMode.weixin) {
			mode = SM_WEIXIN;
		} else if (shareMode == ShareMode.qq) {
			// qq maps to channel 3.
			mode = SM_QQZONE; 	
		} else if (shareMode == ShareMode.weibo) {
			mode = SM_WEIBO;
		} else if (shareMode == ShareMode.face2face) {
			mode = SM_QCODE;
		} else {
			mode = 0;
		}
		return mode;
	}
	
	// 收藏文章列表
	// GET: /users/{user}/articles/collections
	public static BaseProtocol<ArticleListResponse> getCollectArticles(String user, int... range) {
		// Same null-user rule as getUserInfo; status=1 is added after paging and is also sent by
		// getTagArticles.
		if (user == null) {
			user = GlobalConstants.MemberId;
		}
		BaseProtocol<ArticleListResponse> protocol =  new YidumiServerApi<ArticleListResponse>(ArticleListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/" + getCatType(Cat.article) + "/collections");
		addRange(protocol, range);
		((BaseUrlParmProtocol) protocol).urlParams("status", 1);
		return protocol;
	}

	// 收藏产品列表
	// GET: /users/{user}/devices/collections
	public static BaseProtocol<ProductListResponse> getCollectProducts(String user, int... range) {
		if (user == null) {
			user = GlobalConstants.MemberId;
		}
		BaseProtocol<ProductListResponse> protocol =  new YidumiServerApi<ProductListResponse>(ProductListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/" + getCatType(Cat.product) + "/collections");
		addRange(protocol, range);
		return protocol;
	}
	
	// 收藏主题列表
	// GET: /users/{user}/forum_threads/collections
	public static BaseProtocol<SubjectListResponse> getCollectSubjects(String user, int... range) {
		if (user == null) {
			user = GlobalConstants.MemberId;
		}
		BaseProtocol<SubjectListResponse> protocol =  new YidumiServerApi<SubjectListResponse>(SubjectListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/" + getCatType(Cat.subject) + "/collections");
		addRange(protocol, range);
		return protocol;
	}
	
	// 搜索粉丝
	// GET: /users
	public static BaseProtocol<UserListResponse> getUserFans(String user, int... range) {
		// user is sent as a query parameter on the general /users listing, not placed in the path.
		BaseProtocol<UserListResponse> protocol =  new YidumiServerApi<UserListResponse>(UserListResponse.class).
				urlParams("user", user).
				method(AQuery.METHOD_GET).
				url("/users");
		addRange(protocol, range);
		return protocol;
	}

	// 按标签搜索用户
	// GET: /users
	public static BaseProtocol<UserListResponse> getUsersByTag(String tag, String q, int... range) {
		BaseProtocol<UserListResponse> protocol =  new YidumiServerApi<UserListResponse>(UserListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users");
		// tag is added only when non-empty, but q is passed to urlParams unconditionally, even
		// when null or empty.
		if (!TextUtils.isEmpty(tag)) {
			((BaseUrlParmProtocol) protocol).urlParams("tag", tag);
		}
		((BaseUrlParmProtocol) protocol).urlParams("q", q);
		addRange(protocol, range);
		return protocol;
	}

	// 获取被关注名人列表
	// GET: /users/{user}/subscribes/users
	public static BaseProtocol<UserListResponse> getSubscribesUsersByTag(String user, int... range) {
		// user goes into the path without the null fallback the collection lists use.
		BaseProtocol<UserListResponse> protocol =  new YidumiServerApi<UserListResponse>(UserListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/subscribes/users");
		addRange(protocol, range);
		return protocol;
	}

	// 关注达人文章列表
	// GET: /users/{user}/subscribes
	public static BaseProtocol<ArticleListResponse> getSubscribesArticles(String user) {
		BaseProtocol<ArticleListResponse> protocol =  new YidumiServerApi<ArticleListResponse>(ArticleListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/subscribes");
		return protocol;
	}

	// 有订阅的标签列表
	// GET: /users/{user}/subscribes/tags
	public static BaseProtocol<TagListResponse> getSubscribesTags(String user) {
		BaseProtocol<TagListResponse> protocol =  new YidumiServerApi<TagListResponse>(TagListResponse.class).
				method(AQuery.METHOD_GET).
				url("/users/" + user + "/subscribes/tags");
		return protocol;
	}

	// 订阅标签
	// POST: /users/me/subscribes
	public static BaseProtocol<SimpleResponse> subscribeTag(String tags) {
		// subscribeTag and subscribeAuthor share this route, and the server tells them apart by
		// whether "tags" or "users" is sent. The unsubscribe pair does the same with METHOD_DELETE.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("tags", tags).
				method(AQuery.METHOD_POST).
				url("/users/me/subscribes");
		return protocol;
	}

	// 关注达人
	// POST: /users/me/subscribes
	public static BaseProtocol<SimpleResponse> subscribeAuthor(String users) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("users", users).
				method(AQuery.METHOD_POST).
				url("/users/me/subscribes");
		return protocol;
	}

	// 取消订阅标签
	// DELETE: /users/me/subscribes
	public static BaseProtocol<SimpleResponse> unsubscribeTag(String tags) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("tags", tags).
				method(AQuery.METHOD_DELETE).
				url("/users/me/subscribes");
		return protocol;
	}

	// 取消关注达人
	// DELETE: /users/me/subscribes
	public static BaseProtocol<SimpleResponse> unsubscribeAuthor(String users) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("users", users).
				method(AQuery.METHOD_DELETE).
				url("/users/me/subscribes");
		return protocol;
	}

	// 浏览所有文章
	// GET: /articles
	public static BaseProtocol<ArticleListResponse> getTagArticles(String tag, String user, String keyword, int... range) {
		// Each of tag, user and keyword is added only when non-empty, while status=1 is always
		// sent.
		BaseProtocol<ArticleListResponse> protocol =  new YidumiServerApi<ArticleListResponse>(ArticleListResponse.class).
				method(AQuery.METHOD_GET).
				url("/articles");
		if (!TextUtils.isEmpty(tag)) {
			((BaseUrlParmProtocol) protocol).urlParams("tag", tag);
		}
		if (!TextUtils.isEmpty(user)) {
			((BaseUrlParmProtocol) protocol).urlParams("user", user);
		}
		((BaseUrlParmProtocol) protocol).urlParams("status", 1);
		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		addRange(protocol, range);
		return protocol;
	}
	
	// 浏览所有文章标签
	// GET: /articles/tags
	public static BaseProtocol<TagListResponse> getArticleTags(Boolean subscribe, String keyword, int... range) {
		// subscribe is a Boolean so that null omits be_sub entirely, while both true and false are
		// sent.
		BaseProtocol<TagListResponse> protocol =  new YidumiServerApi<TagListResponse>(TagListResponse.class).
				method(AQuery.METHOD_GET).
				url("/articles/tags");
		if (subscribe != null) 
			((BaseUrlParmProtocol) protocol).urlParams("be_sub", subscribe);

		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		
		addRange(protocol, range);
		return protocol;
	}

	// 文章分享信息
	// GET: /articles/{id}/shared
	public static BaseProtocol<ArticleShareInfoReponse> getArticleShareInfo(String articleid) {
		BaseProtocol<ArticleShareInfoReponse> protocol =  new YidumiServerApi<ArticleShareInfoReponse>(ArticleShareInfoReponse.class).
				method(AQuery.METHOD_GET).
				url("/articles/" + articleid + "/shared");
		return protocol;
	}

	// 文章详细信息
	// GET: /articles/{id}
	public static BaseProtocol<ArticleDetailResponse> getArticleDetail(String articleid) {
		BaseProtocol<ArticleDetailResponse> protocol =  new YidumiServerApi<ArticleDetailResponse>(ArticleDetailResponse.class).
				method(AQuery.METHOD_GET).
				url("/articles/" + articleid);
		return protocol;
	}

	// 评论
	// POST: /articles/{id}/comments
	public static BaseProtocol<SimpleResponse> addComment(String articleid, String txt, String replyid) {
		// addComment and findMistake post PostArticleComment to the same route. The third argument
		// is 1 here and 2 there, matching the type filter used by getArticleComments and
		// getArticleFindMistake. Only this path passes replyid, and only findMistake passes an
		// image URL.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/articles/" + articleid + "/comments");
		protocol.postString(new Gson().
				toJson(new PostArticleComment(txt, articleid, 1, null, replyid)), "UTF-8", "application/json");
		return protocol;
	}

	// 找错
	// POST: /articles/{id}/comments
	public static BaseProtocol<SimpleResponse> findMistake(String articleid, String txt, String imgurl) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/articles/" + articleid + "/comments");
		protocol.postString(new Gson().
				toJson(new PostArticleComment(txt, articleid, 2, imgurl, null)), "UTF-8", "application/json");
		return protocol;
	}

	// 顶评论
	// POST: /articles/comments/{id}/attitude
	public static BaseProtocol<SimpleResponse> addCommentAttitude(String commentid, boolean up) {		// 1:up -1:down
		// addIssuePicCommentAttitude and addSubjectReplyAttitude use the same att encoding; only
		// the route differs.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("att", up ? 1 : -1).
				method(AQuery.METHOD_POST).
				url("/articles/comments/" + commentid + "/attitude");
		return protocol;
	}

	// 评论列表
	// GET: /articles/{id}/comments
	public static BaseProtocol<ArticleCommentListReponse> getArticleComments(String articleid, int... range) {
		// Comments and mistake reports share one route, and this type parameter decides which of
		// the two lists is requested.
		BaseProtocol<ArticleCommentListReponse> protocol =  new YidumiServerApi<ArticleCommentListReponse>(ArticleCommentListReponse.class).
				urlParams("type", 1).			// 1 comment   2 mistake
				method(AQuery.METHOD_GET).
				url("/articles/" + articleid + "/comments");
		addRange(protocol, range);
		return protocol;
	}

	// 找错列表
	// GET: /articles/{id}/comments
	public static BaseProtocol<ArticleCommentListReponse> getArticleFindMistake(String articleid, int... range) {
		BaseProtocol<ArticleCommentListReponse> protocol =  new YidumiServerApi<ArticleCommentListReponse>(ArticleCommentListReponse.class).
				urlParams("type", 2).			// 1 comment   2 mistake
				method(AQuery.METHOD_GET).
				url("/articles/" + articleid + "/comments");
		addRange(protocol, range);
		return protocol;
	}
	
	// 文章轮播广告
	// GET: /articles/carousel
	public static BaseProtocol<CarouselsResponse> getArticleCarousel(String tag) {
		// tag is added without the emptiness check the list factories apply.
		BaseProtocol<CarouselsResponse> protocol =  new YidumiServerApi<CarouselsResponse>(CarouselsResponse.class).
				urlParams("tag", tag).
				method(AQuery.METHOD_GET).
				url("/articles/carousel");
		return protocol;
	}

	// 删除文章
	// DELETE: /articles/{id}
	public static BaseProtocol<SimpleResponse> deleteArticle(String articleid) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_DELETE).
				url("/articles/" + articleid);
		return protocol;
	}
	
	// 晒图列表
	// GET: /imgs
	public static BaseProtocol<IssuePicListRespense> getTagIssuePics(String tag, String user, String keyword, int... range) {
		// tag, user and keyword are each skipped when empty; no status filter is sent, unlike the
		// article list.
		BaseProtocol<IssuePicListRespense> protocol =  new YidumiServerApi<IssuePicListRespense>(IssuePicListRespense.class).
				method(AQuery.METHOD_GET).
				url("/imgs");
		if (!TextUtils.isEmpty(tag)) {
			((BaseUrlParmProtocol) protocol).urlParams("tag", tag);
		}
		if (!TextUtils.isEmpty(user)) {
			((BaseUrlParmProtocol) protocol).urlParams("user", user);
		}
		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		addRange(protocol, range);
		return protocol;
	}
	
	// 晒图信息
	// GET: /imgs/{id}
	public static BaseProtocol<IssuePicInfoReponse> getIssuePicDetail(String imgid) {
		BaseProtocol<IssuePicInfoReponse> protocol =  new YidumiServerApi<IssuePicInfoReponse>(IssuePicInfoReponse.class).
				method(AQuery.METHOD_GET).
				url("/imgs/" + imgid);
		return protocol;
	}

	// 评论
	// POST: /imgs/{id}/comments
	public static BaseProtocol<SimpleResponse> addIssuePicComment(String imgid, String txt, String replyid) {
		// Body holds txt and replyid; addReplyReply posts the same body class to forum threads.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/imgs/" + imgid + "/comments");
		protocol.postString(new Gson().
				toJson(new PostIssuePicComment(txt, replyid)), "UTF-8", "application/json");
		return protocol;
	}
	
	// 顶评论
	// POST: /imgs/comments/{id}/attitude
	public static BaseProtocol<SimpleResponse> addIssuePicCommentAttitude(String commentid, boolean up) {		// 1:up -1:down
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("att", up ? 1 : -1).
				method(AQuery.METHOD_POST).
				url("/imgs/comments/" + commentid + "/attitude");
		return protocol;
	}
	
	// 评论列表
	// GET: /imgs/{id}/comments
	public static BaseProtocol<ArticleCommentListReponse> getIssuePicComments(String imgid) {
		// addRange is not called, so no offset or limit is sent.
		BaseProtocol<ArticleCommentListReponse> protocol =  new YidumiServerApi<ArticleCommentListReponse>(ArticleCommentListReponse.class).
				method(AQuery.METHOD_GET).
				url("/imgs/" + imgid + "/comments");
		return protocol;
	}
	
	// 发布晒图
	// POST: /imgs
	public static BaseProtocol<ResultIdResponse> issuePic(String txt, String url, String[] apps, String[] ids) {
		// Body is PostIssuePic built from the text, the image url and the two arrays;
		// createSubject posts a similar shape to a forum.
		BaseProtocol<ResultIdResponse> protocol =  new YidumiServerApi<ResultIdResponse>(ResultIdResponse.class).
				method(AQuery.METHOD_POST).
				url("/imgs");
		protocol.postString(new Gson().
				toJson(new PostIssuePic(txt, url, apps, ids)), "UTF-8", "application/json");
		return protocol;
	}

	// 删除晒图
	// DELETE: /imgs/{id}
	public static BaseProtocol<SimpleResponse> deleteIssuePic(String imgid) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_DELETE).
				url("/imgs/" + imgid);
		return protocol;
	}

	// 所有产品的列表图片
	// GET: /devices
	public static BaseProtocol<ProductListResponse> getProducts(String tag, String keyword, int... range) {
		// Short form: user, sort, status and brand are null, so the emptiness checks in the full
		// overload skip them, and only tag, keyword and paging can apply.
		return getProducts(tag, null, null, null, null, keyword, range);
	}
	
	// 所有产品的列表图片
	// GET: /devices
	public static BaseProtocol<ProductListResponse> getProducts(String tag, String user, String sort, String status, String brand, String keyword, int... range) {
		BaseProtocol<ProductListResponse> protocol =  new YidumiServerApi<ProductListResponse>(ProductListResponse.class).
				method(AQuery.METHOD_GET).
				url("/devices");
		if (!TextUtils.isEmpty(tag)) {
			((BaseUrlParmProtocol) protocol).urlParams("tag", tag);
		}
		if (!TextUtils.isEmpty(user)) {
			((BaseUrlParmProtocol) protocol).urlParams("user", user);
		}
		if (!TextUtils.isEmpty(sort)) {
			((BaseUrlParmProtocol) protocol).urlParams("sort", sort);
		}
		// The status argument is sent under the parameter name sale.
		if (!TextUtils.isEmpty(status)) {
			((BaseUrlParmProtocol) protocol).urlParams("sale", status);
		}
		if (!TextUtils.isEmpty(brand)) {
			((BaseUrlParmProtocol) protocol).urlParams("brand", brand);
		}
		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		addRange(protocol, range);
		return protocol;
	}
	
	// 产品轮播广告
	// GET: /devices/carousel
	public static BaseProtocol<CarouselsResponse> getProductCarousel(String tag) {
		// As with the article carousel, tag is always passed, even when empty.
		BaseProtocol<CarouselsResponse> protocol =  new YidumiServerApi<CarouselsResponse>(CarouselsResponse.class).
				urlParams("tag", tag).
				method(AQuery.METHOD_GET).
				url("/devices/carousel");
		return protocol;
	}

	// 分享产品的信息
	// GET: /devices/{id}/shared
	public static BaseProtocol<ProductShareInfoResponse> getProductShareInfo(String productid) {
		BaseProtocol<ProductShareInfoResponse> protocol =  new YidumiServerApi<ProductShareInfoResponse>(ProductShareInfoResponse.class).
				method(AQuery.METHOD_GET).
				url("/devices/" + productid + "/shared");
		return protocol;
	}
	
	// 产品信息
	// GET: /devices/{id}
	public static BaseProtocol<ProductDetailResponse> getProductDetail(String productid) {
		BaseProtocol<ProductDetailResponse> protocol =  new YidumiServerApi<ProductDetailResponse>(ProductDetailResponse.class).
				method(AQuery.METHOD_GET).
				url("/devices/" + productid);
		return protocol;
	}

	// 购买
	// POST: /devices/{id}/purchase
	public static BaseProtocol<SimpleResponse> productPurchase(String productid, Cat cat, String catid) {
		// The body pairs the origin number from getOrigin with catid; for example, Cat.img yields
		// origin 2.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/devices/" + productid + "/purchase");
		protocol.postString(new Gson().
				toJson(new PostPurchaseOrigin(getOrigin(cat), catid)), "UTF-8", "application/json");
		return protocol;
	}

	/**
	 * subject gives 4, img 2, search 5 and product 3. Every other category (article, campaign,
	 * appstore, null) gives 1. The initial 1 is always overwritten by one of the branches.
	 */
	private static int getOrigin(Cat cat) {
		int origin = 1;
		if (cat == Cat.subject) {
			origin = 4;
		} else if (cat == Cat.img) {
			origin = 2;
		} else if (cat == Cat.search) {
			origin = 5;
		} else if (cat == Cat.product) {
			origin = 3;
		} else {
			origin = 1;
		}
		return origin;
	}
	
	// 主题的列表图片
	// GET: /forums/{forum}
	public static BaseProtocol<SubjectListResponse> getSubjects(String forum, String user, String keyword, int... range) {
		// forum goes into the path unchecked, while user and keyword are optional query filters.
		BaseProtocol<SubjectListResponse> protocol =  new YidumiServerApi<SubjectListResponse>(SubjectListResponse.class).
				method(AQuery.METHOD_GET).
				url("/forums/" + forum);
		if (!TextUtils.isEmpty(user)) {
			((BaseUrlParmProtocol) protocol).urlParams("user", user);
		}
		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		addRange(protocol, range);
		return protocol;
	}
	
	// 主题信息
	// GET: /forums/threads/{id}
	public static BaseProtocol<SubjectDetailResponse> getSubjectDetail(String topicid) {
		BaseProtocol<SubjectDetailResponse> protocol =  new YidumiServerApi<SubjectDetailResponse>(SubjectDetailResponse.class).
				method(AQuery.METHOD_GET).
				url("/forums/threads/" + topicid);
		return protocol;
	}
	
	// 回复列表
	// GET: /forums/threads/{id}/messages
	public static BaseProtocol<SubjectReplyResponse> getSubjectReplys(String topicid, int type, String... q) {
		// type is sent as a query parameter; no offset or limit is added.
		BaseProtocol<SubjectReplyResponse> protocol =  new YidumiServerApi<SubjectReplyResponse>(SubjectReplyResponse.class).
				method(AQuery.METHOD_GET).
				url("/forums/threads/" + topicid + "/messages");
		((BaseUrlParmProtocol) protocol).urlParams("type", type);
		return protocol;
	}
	
	// 主题新建
	// POST: /forums/{forum}/threads
	public static BaseProtocol<ResultIdResponse> createSubject(String forum, String title, String content, String imgurl, String[] apps, String[] ids) {
		// The forum's thread route receives a PostCreateSubject JSON body with title, content, an
		// image url and the two arrays.
		BaseProtocol<ResultIdResponse> protocol =  new YidumiServerApi<ResultIdResponse>(ResultIdResponse.class).
				method(AQuery.METHOD_POST).
				url("/forums/" + forum + "/threads");
		protocol.postString(new Gson().
				toJson(new PostCreateSubject(title, content, imgurl, apps, ids)), "UTF-8", "application/json");
		return protocol;
	}

	// 回复主题
	// POST: /forums/threads/{id}/messages
	public static BaseProtocol<SimpleResponse> addSubjectReply(String topicid, String txt) {
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/forums/threads/" + topicid + "/messages");
		protocol.postString(new Gson().
				toJson(new PostStringContentInfo(txt)), "UTF-8", "application/json");
		return protocol;
	}

	// 回复主题中的回复
	// POST: /forums/threads/{id}/messages
	public static BaseProtocol<SimpleResponse> addReplyReply(String topicid, String txt, String replyid) {
		// Uses PostIssuePicComment, the same body class as image comments, so this differs from
		// addSubjectReply only by carrying replyid.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/forums/threads/" + topicid + "/messages");
		protocol.postString(new Gson().
				toJson(new PostIssuePicComment(txt, replyid)), "UTF-8", "application/json");
		return protocol;
	}

	// 顶评论
	// POST: /forums/messages/{id}/attitude
	public static BaseProtocol<SimpleResponse> addSubjectReplyAttitude(String messageid, boolean up) {		// 1:up -1:down
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				urlParams("att", up ? 1 : -1).
				method(AQuery.METHOD_POST).
				url("/forums/messages/" + messageid + "/attitude");
		return protocol;
	}

	// 活动的列表图片
	// GET: /campaigns
	public static BaseProtocol<CampaignListResponse> getCampaigns(String tag, String keyword, int... range) {
		// tag and keyword are each skipped when empty, then paging is applied.
		BaseProtocol<CampaignListResponse> protocol =  new YidumiServerApi<CampaignListResponse>(CampaignListResponse.class).
				method(AQuery.METHOD_GET).
				url("/campaigns");
		if (!TextUtils.isEmpty(tag)) {
			((BaseUrlParmProtocol) protocol).urlParams("tag", tag);
		}
		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		addRange(protocol, range);
		return protocol;
	}

	// 活动详细信息
	// GET: /campaigns/{id}
	public static BaseProtocol<CampaignInfoResponse> getCampaignDetail(String campaignId) {
		BaseProtocol<CampaignInfoResponse> protocol =  new YidumiServerApi<CampaignInfoResponse>(CampaignInfoResponse.class).
				method(AQuery.METHOD_GET).
				url("/campaigns/" + campaignId);
		return protocol;
	}

	// 活动报名
	// POST: /campaigns/{id}/registration
	public static BaseProtocol<SimpleResponse> signCampaign(String campaignId, String phone) {
		// The phone number is the only body field.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/campaigns/" + campaignId + "/registration");
		protocol.postString(new Gson().
				toJson(new PostSignCampaign(phone)), "UTF-8", "application/json");
		return protocol;
	}
	
	// 所有Android App的列表图片
	// GET: /apps/android
	public static BaseProtocol<AndroidAppsResponse> getApps(String tag, String keyword, int... range) {
		// tag and keyword are each skipped when empty, then paging is applied.
		BaseProtocol<AndroidAppsResponse> protocol =  new YidumiServerApi<AndroidAppsResponse>(AndroidAppsResponse.class).
				method(AQuery.METHOD_GET).
				url("/apps/android");
		if (!TextUtils.isEmpty(tag)) {
			((BaseUrlParmProtocol) protocol).urlParams("tag", tag);
		}
		if (!TextUtils.isEmpty(keyword)) {
			((BaseUrlParmProtocol) protocol).urlParams("q", keyword);
		}
		addRange(protocol, range);
		return protocol;
	}

	// App的点击来历
	// POST: /apps/android/{id}
	public static BaseProtocol<SimpleResponse> clickApps(String appid, int appstore, Cat cat, String catid) {
		// appstore is sent as given, while cat becomes an origin number through getOrigin, e.g.
		// Cat.subject posts origin 4.
		BaseProtocol<SimpleResponse> protocol =  new YidumiServerApi<SimpleResponse>(SimpleResponse.class).
				method(AQuery.METHOD_POST).
				url("/apps/android/" + appid);
		protocol.postString(new Gson().
				toJson(new PostClickApps(appstore, getOrigin(cat), catid)), "UTF-8", "application/json");
		return protocol;
	}

	// 获取App URL
	// GET: /apps/share/url
	public static BaseProtocol<ShareUrlResponse> getShareUrl(ArrayList<ShareUrlListItem> apps) {
		// The list goes as one apps value: each item's toString followed by a pipe, with the last
		// pipe removed, so three items give a|b|c. A null or empty list adds no apps value, so
		// deleteCharAt never runs on an empty builder. The value is set through params rather than
		// urlParams.
		BaseProtocol<ShareUrlResponse> protocol =  new YidumiServerApi<ShareUrlResponse>(ShareUrlResponse.class).
				method(AQuery.METHOD_GET).
				url("/apps/share/url");
		if (apps != null && apps.size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (ShareUrlListItem app: apps) {
				sb.append(app.toString()).append("|");
			}
			sb.deleteCharAt(sb.length() - 1);
			protocol.params("apps", sb.toString());
		}
		return protocol;
	}
	
	/**
	 * Writes the delimiter before every token except the first, e.g. (", ", {1, 2, 3}) gives 1, 2,
	 * 3. An empty array gives an empty string, a null array throws NullPointerException in the
	 * loop, and null tokens are appended as the text null.
	 */
	public static String stringJoin(CharSequence delim, Object[] tokens) {
	    StringBuilder sb = new StringBuilder();
	    boolean firstTime = true;
	    for (Object token: tokens) {
	        if (firstTime) {
	            firstTime = false;
	        } else {
	            sb.append(delim);
	        }
	        sb.append(token);
	    }
	    return sb.toString();
	}
	
	// 获得新版图片
	public static String getImageUrl(String url) {
		// Blank input returns null, and absolute http or https URLs are returned trimmed but
		// otherwise untouched. Any other value is a path under ServerYzlImage: " /img/a.png" is
		// trimmed, loses its leading slash and becomes ServerYzlImage +
		// "/img/a.png?_client=7&_device=...".
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		url = url.trim();
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		String rawurl = GlobalConstants.ServerYzlImage + "/" + url + genCommonUrlParm(true);
		Log.i(TAG, "[url] getImageUrl -->" + rawurl);
		return rawurl;
	}

	// 获得新版程序
	public static String getApkUrl(String url) {
		// Follows the same rules as getImageUrl, including the ServerYzlImage root and the common
		// query string; only the log text differs.
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		url = url.trim();
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		String rawurl = GlobalConstants.ServerYzlImage + "/" + url + genCommonUrlParm(true);
		Log.i(TAG, "[url] getApkUrl -->" + rawurl);
		return rawurl;
	}
	
	// 追加用户信息
	private static String genCommonUrlParm(boolean first, String... uri) {
		// first picks ? or & for the opening _client pair, so callers pass true when the base URL
		// has no query yet. Extra pairs come straight after _client, followed by device, screen,
		// version name, the token if set and the member id if set. Values are appended verbatim,
		// not URL-encoded.
		StringBuilder sb = new StringBuilder();
		if (!first) {
			sb.append("&_client=");
		} else {
			sb.append("?_client=");
		}
		sb.append(_client);
		
		// uri is read as name/value pairs; the i + 1 < length test drops an odd trailing element,
		// so ("id", "5", "x") adds only id=5.
		if (uri != null && uri.length >= 2) {
			for (int i = 0; i + 1 < uri.length; i += 2) {
				sb.append("&");
				sb.append(uri[i]);
				sb.append("=");
				sb.append(uri[i + 1]);
			}
		}

		sb.append("&_device=");
		sb.append(GlobalConstants.PhoneModel);
		sb.append("&_screen=");
		sb.append(GlobalConstants.PhoneResolution);
		sb.append("&_cver=");
		sb.append(PackageUtil.getAppVersionName());
		if (!TextUtils.isEmpty(GlobalConstants.device_token)) {
			sb.append("&_token=");
			sb.append(GlobalConstants.device_token);
		}

		// userid is added only when a member is signed in.
		if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
			sb.append("&userid=");
			sb.append(GlobalConstants.MemberId);
		}
		return sb.toString();
	}
	
	// 追加用户信息
	private static String genShareUrlParm(String id, boolean first, String... uri) {
		// Unlike genCommonUrlParm, this adds no client or device data: only id, userid and the
		// extra pairs. first is cleared after id so that userid follows with &. For example, id 12
		// with member m gives ?id=12&userid=m&base=...&res=....
		StringBuilder sb = new StringBuilder();
		if (id != null) {
			if (!first) {
				sb.append("&id=");
			} else {
				sb.append("?id=");
			}
			sb.append(id);
			first = false;
		} 
		if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
			if (!first) {
				sb.append("&userid=");
			} else {
				sb.append("?userid=");
			}
			sb.append(GlobalConstants.MemberId);
		} 
		// With neither id nor member id the builder is empty, so the empty string is returned and
		// the extra pairs are not appended either.
		if (sb.length() == 0) {
			return "";
		} 
		if (uri != null && uri.length >= 2) {
			for (int i = 0; i + 1 < uri.length; i += 2) {
				sb.append("&");
				sb.append(uri[i]);
				sb.append("=");
				sb.append(uri[i + 1]);
			}
		}
		return sb.toString();
	}
	
	// 追加用户信息
	public static String appendUserUrl(String url) {
		// When no member is signed in, nothing is appended, but the URL is still logged. Otherwise
		// a trailing slash is removed, and the common query is joined with & if the URL already
		// contains ?, else with ?; list/ becomes list?_client=7&....
		if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			int checkFirst = url.indexOf('?');
			url += genCommonUrlParm(checkFirst == -1);
		}
		Log.i(TAG, "[url] appendUserUrl -->" + url);
		return url;
	}

	// 获得文章
	public static String getArticleUrl(String articleurl) {
		// Non-shared form, with the client and device query.
		return getArticleUrl(articleurl, false);
	}

	// 获得文章
	public static String getArticleUrl(String articleurl, boolean shared) {
		String rawurl;
		// Blank input returns null and absolute URLs come back as they are, so only relative ids
		// reach the detail page.
		if (articleurl == null || articleurl.trim().length() == 0) {
			return null; 
		}
		articleurl = articleurl.trim();
		if (articleurl.startsWith("http://") || articleurl.startsWith("https://")) {
			return articleurl;
		} 
		if (articleurl.startsWith("/")) {
			articleurl = articleurl.substring(1);
		}

		// The non-shared form puts id, base and res right after _client, followed by the device
		// data. The shared form carries only id, userid, base and res. Example: "/42" with shared
		// false gives ServerYzlArticle + "/articles/detail.html?_client=7&id=42&base=" + API root
		// + "&res=" + image root + "&_device=...".
		String args;
		if (!shared) {
			args = genCommonUrlParm(true, "id", articleurl, "base", GlobalConstants.ServerYzlApi, "res", GlobalConstants.ServerYzlImage);
		} else {
			args = genShareUrlParm(articleurl, true, "base", GlobalConstants.ServerYzlApi, "res", GlobalConstants.ServerYzlImage);
		}
		rawurl = GlobalConstants.ServerYzlArticle + "/articles/detail.html" + args;
		Log.i(TAG, "[url] getArticleUrl -->" + rawurl);
		return rawurl;
	}
	
	// 获得产品
	public static String getProductUrl(String produrl) {
		// Non-shared form, with the client and device query.
		return getProductUrl(produrl, false);
	}

	// 获得产品
	public static String getProductUrl(String produrl, boolean shared) {
		// Same steps as getArticleUrl, with the page /devices/detail.html under the same
		// ServerYzlArticle root.
		String rawurl;
		if (produrl == null || produrl.trim().length() == 0) {
			return null;
		}
		produrl = produrl.trim();
		if (produrl.startsWith("http://") || produrl.startsWith("https://")) {
			return produrl;
		} 
		if (produrl.startsWith("/")) {
			produrl = produrl.substring(1);
		}
		
		String args;
		if (!shared) {
			args = genCommonUrlParm(true, "id", produrl, "base", GlobalConstants.ServerYzlApi, "res", GlobalConstants.ServerYzlImage);
		} else {
			args = genShareUrlParm(produrl, true, "base", GlobalConstants.ServerYzlApi, "res", GlobalConstants.ServerYzlImage);
		}
		rawurl = GlobalConstants.ServerYzlArticle + "/devices/detail.html" + args;
		Log.i(TAG, "[url] getProductUrl -->" + rawurl);
		return rawurl;
	}
	
	/**
	 * Builds the shared form through getArticleUrl, so the URL carries id, userid, base and res
	 * but no client or device data.
	 */
	public static String getArticleShareUrl(String articleid, ShareMode shareMode) {
		String sharedUrl = getArticleUrl(articleid, true);
		Log.i(TAG, "getArticleShareUrl: " + sharedUrl);
		return sharedUrl;
	}
	
	/**
	 * Builds the shared form through getProductUrl, with the same query content as the article
	 * share URL.
	 */
	public static String getProductShareUrl(String productid, ShareMode shareMode) {
		String sharedUrl = getProductUrl(productid, true);
		Log.i(TAG, "getProductShareUrl: " + sharedUrl);
		return sharedUrl;
	}

	// 获得图片
	public static String getImageShareUrl(String imgid) {
		// Has only a shared form: a relative image id always goes to /shared_imgs/detail.html with
		// id, userid, base and res.
		String rawurl;
		if (imgid == null || imgid.trim().length() == 0) {
			return null;
		}
		imgid = imgid.trim();
		if (imgid.startsWith("http://") || imgid.startsWith("https://")) {
			return imgid;
		} 
		if (imgid.startsWith("/")) {
			imgid = imgid.substring(1);
		}
		String args;
		args = genShareUrlParm(imgid, true, "base", GlobalConstants.ServerYzlApi, "res", GlobalConstants.ServerYzlImage);
		rawurl = GlobalConstants.ServerYzlArticle + "/shared_imgs/detail.html" + args;
		Log.i(TAG, "[url] getImageShareUrl -->" + rawurl);
		return rawurl;
	}

	// 追加用户信息
	public static String getCampainShareUrl(String url) {
		// url must be non-null. A trailing slash is removed, and since id is null only userid is
		// appended. With no member signed in, genShareUrlParm returns an empty string, so the URL
		// comes back unchanged apart from the slash. Example: camp/7/ with member m gives
		// camp/7?userid=m.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		int checkFirst = url.indexOf('?');
		url += genShareUrlParm(null, checkFirst == -1);
		Log.i(TAG, "[url] getCampainShareUrl -->" + url);
		return url;
	}

}
