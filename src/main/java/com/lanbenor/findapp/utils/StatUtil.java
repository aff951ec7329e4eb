/*
 * Forwards analytics calls to two SDKs, MobclickAgent and UmsAgent. onCreate configures UmsAgent
 * and sets bStatStarted. Until then, every method that reaches an SDK does nothing. The string
 * helpers turn key/value pairs into a map that always holds user_id, then call the map overload.
 * The static CardListActivityName and CardListBlogId hold context that callers set, and the
 * download and open events attach it.
 */
package com.lanbenor.findapp.utils;

import android.content.Context;

import com.androidquery.util.AQUtility;
import com.umeng.analytics.MobclickAgent;
import com.wbtech.ums.UmsAgent;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.bean.main.ShareUrlListItem;
import com.lanbenor.findapp.bean.prot30.AndroidApps;

import java.util.ArrayList;
import java.util.HashMap;

public class StatUtil {
    /**
     * bStatStarted gates every SDK call. bHaveMemberId records whether a user id has been bound,
     * so that changeUser posts client data only once.
     */
    private static boolean bStatStarted = false;
    private static boolean bHaveMemberId = false;

    /**
     * These are read by onEventAppDownload and onEventAppOpen. A null name is stored as a null
     * value in the event map.
     */
    public static String CardListActivityName = null;
    public static String CardListBlogId = "";

    public static String WX_PYQ = "1";
    public static String QQ_KJ = "2";
    public static String WB_XL = "3";
    public static String WX_PY = "4";
    public static String QQ_HY = "5";
    public static String DX = "6";
    public static String EWM = "7";



    public static void onCreate(Context context){

        UmsAgent.setDebug(true);
        // The flag is set just before the check, so the block below runs on every call.
        bStatStarted = true;
        UmsAgent.setDefaultReportPolicy(context, 1);
        if (bStatStarted) {
            UmsAgent.setBaseURL(GlobalConstants.ServerYzlStat);
            // With no member id yet, the binding is deferred to changeUser on first login.
            if (GlobalConstants.MemberId != null) {
                UmsAgent.bindUserIdentifier(context, GlobalConstants.MemberId);
                bHaveMemberId = true;
            }
            UmsAgent.setDeviceId(context, GlobalConstants.device_token);
            UmsAgent.onError(context);
            UmsAgent.postClientData(context);
            UmsAgent.updateOnlineConfig(context);
        }
    }

    /**
     * Rebinds user and device ids after a login change. Client data is posted again only on the
     * first switch from no member to a member.
     */
    public static void changeUser(){
        if(bStatStarted){
            UmsAgent.bindUserIdentifier(AQUtility.getContext(), GlobalConstants.MemberId);
            UmsAgent.setDeviceId(AQUtility.getContext(), GlobalConstants.device_token);
            //第一次登陆
            if(!bHaveMemberId && GlobalConstants.MemberId != null){
                bHaveMemberId = true;
                UmsAgent.postClientData(AQUtility.getContext());
            }

        }
    }

    public static void onEvent(Context context, String event_id){
        if(bStatStarted){
            MobclickAgent.onEvent(context,event_id);
            UmsAgent.onEvent(context,event_id);
        }
    }

    public static void onEvent(Context context, String event_id, HashMap<String,String> map){
        if(bStatStarted){
            MobclickAgent.onEvent(context,event_id, map);
            UmsAgent.onEvent(context,event_id, map);
        }
    }

    /**
     * The key/value pairs are read two at a time, and an odd trailing key is dropped. For example,
     * ("a","1","b") gives {user_id, a=1}. The user_id is empty when there is no member, and a pair
     * can overwrite it.
     */
    public static void onEvent(Context context, String event_id, String... keyval){
            HashMap<String,String> status = new HashMap<String, String>();
            if(GlobalConstants.MemberId != null){
                status.put("user_id",GlobalConstants.MemberId);
            }else{
                status.put("user_id","");
            }
            if(keyval != null && keyval.length > 0){
             for(int i = 0; i + 1 < keyval.length; i += 2)
                status.put(keyval[i],keyval[i+1]);
            }
            onEvent(context,event_id, status);
    }

    public static void onEvent(Context context, String event_id, int val){
        if(bStatStarted){
            MobclickAgent.onEvent(context,event_id, val);
            UmsAgent.onEvent(context,event_id, val);
        }
    }




    public static void onPause(Context context){
        if(bStatStarted){
            MobclickAgent.onPause(context);
            UmsAgent.onPause(context);
        }
    }

    public static void onResume(Context context){
        if(bStatStarted){
            MobclickAgent.onResume(context);
            UmsAgent.onResume(context);
        }
    }

    public static void onEventAppSearch(Context context,AndroidApps info){
        if(info != null){
            onEvent(context,"AppSearch", "id", info.id, "app_name", info.name);
        }
    }

    public static void onEventAppDownload(Context context,AndroidApps info){
        if(info != null){
            onEvent(context,"app_download", "id", info.id, "app_name",info.name, "entry", CardListActivityName, "blog_id", StatUtil.CardListBlogId);
        }
    }

    /**
     * Joins the package names with commas and removes the trailing comma. Items "a" and "b" give
     * "a,b", and an empty list gives "".
     */
    public static void onEvent_apps_share(Context context, ArrayList<ShareUrlListItem> urlList, String channel){
        StringBuilder sb = new StringBuilder();
        for(ShareUrlListItem shareUrlListItem:urlList){
            sb.append(shareUrlListItem.package_name).append(",");
        }
        if(sb.length() > 0 && sb.charAt(sb.length() - 1) == ','){
            sb.deleteCharAt(sb.length() - 1);
        }
        onEvent(context,"app_share", "pkg_names", sb.toString(), "channel", channel);
    }

    public static void onEvent_self_recommended(Context context, String channel){
        onEvent(context,"self_recommended", "channel", channel);
    }

    public static void onEventAppOpen(Context context,AndroidApps info){
        if(info != null){
            onEvent(context,"app_open", "id", info.id, "blog_id",CardListBlogId);
        }
    }

}
