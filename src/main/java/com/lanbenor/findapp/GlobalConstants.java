/*
 * Holds process-wide mutable static state that MainApplication.onCreate fills at startup: device
 * details, server addresses, intervals in milliseconds and feature flags. It also holds fixed key
 * strings for Intent extras and SharedPreferences. The fields have no synchronization or
 * initialization guard, so a reader sees null, false or zero until startup has assigned them.
 * isMyself compares an ID with MemberId, which is the only logic in the class.
 */
package com.lanbenor.findapp;

import com.lanbenor.findapp.bean.prot30.ClientConfigInfo;
import com.lanbenor.findapp.bean.prot30.RegisterResult;

public class GlobalConstants {

    /**
     * 是否是自己
     */
    public static boolean isMyself(String id) {
        // The match ignores case, so "ABC" and "abc" count as the same member. If either id or
        // MemberId is null, the ternary yields true, so before MemberId is set every id counts as
        // the current user.
        return id != null && MemberId != null ? id.equalsIgnoreCase(MemberId) : true;
    }

    // 微信账户信息

    public static final String WEIXIN_AppID = "WEIXIN_APP_ID_PLACEHOLDER";  //微信分配的公众账号ID
    public static final String WEIXIN_AppSecret = "WEIXIN_APP_SECRET_PLACEHOLDER";

    public static String device_token;
    /**
     * The current member's ID and the reference value for isMyself; it stays null until assigned.
     */
    public static String MemberId;
    public static RegisterResult register;
    /**
     * At startup these are read from the SERVER_YZLAPI, SERVER_YZLSTAT, SERVER_YZLIMAGE and
     * SERVER_YZLARTICLE config properties.
     */
    public static String ServerYzlApi;
    public static String ServerYzlStat;
    public static String ServerYzlImage;
    public static String ServerYzlArticle;

    /**
     * Read at startup from the FORUM_ID and APPLST_ID config properties.
     */
    public static String dftForumId;
    public static String dftAppLstId;
    /**
     * Device fields filled at startup. A null brand, manufacturer, model, resolution or IMSI
     * becomes an empty string, while a null IMEI is replaced by a UUID from DeviceUuidFactory.
     */
    public static String PhoneModel;
    public static String PhoneBrand;
    public static String PhoneManufacturer;
    public static String PhoneResolution;
    public static String PhoneImei;
    public static String SimImsi;
    /**
     * Startup clamps a negative reported size to 0, which is also the value before startup runs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Also set from SystemInfoUtil.getWidth at startup, but without the negative-value clamp that
     * screenWidth gets.
     */
    public static int ScreenWidth;
    public static final int DesignScreenWidth = 720; // 视觉设计的屏幕宽度

    /**
     * A boxed Boolean that is null until startup sets it from ENABLE_DOWNLOAD, default true. It is
     * then forced to false for one channel value in the manifest meta-data.
     */
    public static Boolean enableDownApp;

    /**
     * Intent extra keys; a receiving activity must read back these exact strings.
     */
    public static final String INTENT_EXTRA_DOWNLOAD_URL = "v3_url";
    public static final String INTENT_EXTRA_DOWNLOAD_NAME = "v3_name";
    public static final String INTENT_EXTRA_MAIN = "v3_start";

    // sharedPreferences
    public static final String SHARED_PREF_CLIENTCONFIG = "v3_ClientConfig";
    public static final String SHARED_PREF_UPDATE = "v3_update";
    public static final String SHARED_PREF_UPDATE_IGNORE = "v3_IgnoreVersion";
    public static final String SHARED_PREF_RUNTIME = "v3_MobileMagazine";
    public static final String SHARED_PREF_LAST_DOWN_BLOGID = "v3_lastDownBlogId";
    public static final String SHARED_PREF_LAST_DOWN_BLOGAPPNAME = "v3_lastDownBlogAppName";
    public static final String SHARED_PREF_LAST_QUERY_BLOGTIME = "v3_lastQueryBlogTime";
    public static final String SHARED_PREF_REGISTER = "v3_Register";
    public static final String SHARED_PREF_ISSPLASH = "v3_isSplash";
    public static final String SHARED_PREF_IS_PUSH = "v3_isPush";
    public static final String SHARED_PREF_COVERURL = "v3_CoverUrl";

    // 区分开机广告
    public static final String SHARED_PREF_FIRST_ENTER = "v3_isFristEnter";
    // 引导页变更需求时，只需更改以下key就可。
    // 换肤 第一次进主页面 引导页
    public static final String SHARED_PREF_FIRST_MAIN_FRAGMENT = "v3_isFirstMainFragment"; // 换肤主页面引导界面
    /**
     * 换肤 第一次进主页面 引导页
     */
    public static final String SHARED_PREF_FIRST_MAIN_ACTIVITY = "v3_isFirstMainActivity"; //  换肤activity引导界面
    /**
     * 功能引导页面
     */
    public static final String SHARED_PREF_FIRST_FUNCTION = "v3_isFirstFunction";   //功能引导界面
    public static final String SHARED_PREF_FIRST_APPDETAIL = "v3_isFristAppdetail"; //详情页订阅引导
    /**
     * 关注引导页面
     */
    public static final String SHARED_PREF_FIRST_SUBSCRIPTION = "v3_isFirstSubscriptionV2.1";
    //添加关注引导页面 List 存储uid（单个为type）
    public static final String SHARED_PREF_SCRIBE_USER = "scribeUserIds"; // 存储uid
    public static final String SHARED_PREF_SCRIBE_TAG = "scribeTagIds"; // 存储tag

    public static final String SHARED_PREF_MYFAV_SUBJECT = "myFavSubjectIds";
    public static final String SHARED_PREF_MYFAV_ARTICLE = "myFavArticleIds";
    public static final String SHARED_PREF_FIRST_SUBSCRIBE_TIP = "v3_isFirstSubscribeTip";//首页订阅栏
    public static final String SHARED_PREF_FIRST_WRITEARTILE_TIP = "v3_isFirstWriteArtileTip"; //写文章引导

    public static final String SHARED_PREF_MYFAV_PRODUCT = "myFavProductIds";
    public static String PushRegId;

    public static String DefaultDownloadDirectory;
    // 默认缓存时间(读取网络数据的间隔时间)
    public static long DefaultCacheRefreshTime;
    /**
     * Startup converts every interval below to milliseconds. For example, the SMS wait default of
     * 10 minutes becomes 10 × 60 × 1000 = 600000 ms.
     */
    public static long DefaultSmsWaitTime;
    // 默认检测更新时间 毫秒
    public static long DefaultCheckUpdateTime;
    // 默认检测客户端配置更新时间 毫秒
    public static long DefaultCheckConfigTime;
    // 默认检测一对一消息时间 毫秒
    public static long DefaultCheckOneToOneTime;
    // 默认是否显示下载文件时的进度对话框
    public static boolean DefaultShowProgressDialog;

    // 是否需要二维码
    public static boolean IsNeedQRCode = true;
    // 小米推送环境,true:正式环境;false:沙箱环境
    public static boolean IsPushToUseOfficial = true;

    // 用户信息是否需要更新
    public static boolean UserInfoNeedUpdate = false;

    /**
     * Labels that mark where a statistics event comes from; the constants carry nothing beyond
     * their name and ordinal.
     */
    public enum StatsPosition {
        STATS_APPDETAIL,
        STATS_MAINLIST,
        STATS_PEOPLECENTER,
        STATS_INYOU,
        STATS_SUBSCRIPTION,
        STATS_RECOMMENTLIST,
        STATS_APPSEARCH,
        /**
         * 小米推送
         */
        STATS_MIPUSH;
    }

    /**
     * Client configuration object; it stays null until some code assigns it.
     */
    public static ClientConfigInfo clientConfig;
}
