/*
 * Checks for a newer app version and reacts to the answer. checkClientUpdate sends the
 * version-info request and, in its callback, shows a toast or starts the update flow. isNewClient
 * applies the same test to the cached result of that request. Both count a version as newer only
 * when its integer code is higher and versionCompare finds its name higher on the first three
 * fields. versionCompare is used on its own by both.
 */
package com.lanbenor.findapp.utils;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.bean.prot30.Response.UpgradeResponse;
import com.lanbenor.findapp.bean.update.UpdateInfo;
import com.lanbenor.findapp.event.RefreshActionItemEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.PackageUtil;

import de.greenrobot.event.EventBus;

public class SelfUpdateUtil {


    private static final String TAG = TagUtil.getTag(SelfUpdateUtil.class);

    /**
     * 检测客户端软件更新
     */
    public static void checkClientUpdate(final AQuery aq, final boolean isShowToast) {
        BaseProtocol<UpgradeResponse> updateProtocol = YidumiServerApi.getVersionInfo();
        // The callback has three outcomes: no data, an incomplete reply, or a real version check.
        // The "no data" and "up to date" toasts appear only when isShowToast is true. The "bad
        // info" toast always appears.
        updateProtocol.callback(new AjaxCallback<UpgradeResponse>() {
            @Override
            public void callback(String url, UpgradeResponse object, AjaxStatus status) {

                if (AQUtility.isDebug()) {
                    Log.i(TAG, "getVersionInfo() return from " + status.getSource() + ".\n" + new Gson().toJson(object));
                }

                if (object == null || object.data == null) {
                    if (isShowToast) {
                        CommonUtil.toast(0, "无新版本");
                    }
                } else {
                    if (object.data.versionName == null || object.data.apkUrl == null) {
                        CommonUtil.toast(0, "获取信息有误");
                    } else {
                        // 先判断整型版本号, 加快速度
                        if (object.data.versionCode > PackageUtil.getAppVersionCode() && versionCompare(object.data.versionName, PackageUtil.getAppVersionName(), 3) > 0) {
                            // Both the local and remote URLs are set to the same apkUrl. The
                            // version code is stored as a string, so 12 becomes "12".
                            UpdateInfo mUpdateInfo = new UpdateInfo();
                            mUpdateInfo.url_local = mUpdateInfo.url_remote = object.data.apkUrl;
                            mUpdateInfo.version = object.data.versionName;
                            mUpdateInfo.message = object.data.releaseNotes;
                            mUpdateInfo.version_code = object.data.versionCode + "";
                            mUpdateInfo.remark = object.data.createdOn;
                            UpdateUtil.processUpdate((Activity) aq.getContext(), mUpdateInfo);
                            // A silent check (isShowToast false) posts NEW_CLIENT so the UI can
                            // flag the update. An explicit check skips the event.
                            if (!isShowToast) {
                                EventBus.getDefault().post(new RefreshActionItemEvent(RefreshActionItemEvent.NEW_CLIENT));
                            }
                        } else {
                            if (isShowToast) {
                                CommonUtil.toast(0, "已经是最新版本");
                            }
                        }
                    }
                }

            }
        }).execute(aq, -1L);
    }


    /**
     * Gives the same result as the callback's test, but reads getCacheResult(0L) and returns at
     * once. It returns false when nothing is cached, when versionName or apkUrl is missing, or
     * when either version test fails.
     */
    public static boolean isNewClient() {
        BaseProtocol<UpgradeResponse> updateProtocol = YidumiServerApi.getVersionInfo();
        UpgradeResponse object = updateProtocol.getCacheResult(0L);


        if (object == null || object.data == null) {
            return false;
        } else {
            if (object.data.versionName == null || object.data.apkUrl == null) {
                return false;
            } else {
                // 先判断整型版本号, 加快速度
                if (object.data.versionCode > PackageUtil.getAppVersionCode() && versionCompare(object.data.versionName, PackageUtil.getAppVersionName(), 3) > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Drops the first character of each string, splits the rest on dots and compares up to cmplen
     * numeric fields. It returns 1, -1 or 0.
     */
    public static int versionCompare(String str1, String str2, int cmplen) {
        String[] vals1 = str1.substring(1).split("\\.");
        String[] vals2 = str2.substring(1).split("\\.");
        int len1 = vals1.length;
        int len2 = vals2.length;
        int min = Math.min(len1, len2);
        int diff = 0;
        int count = 0;

        int cmpcnt = cmplen;
        // A cmplen of zero or less, or one larger than the shorter field count, is clamped to that
        // count.
        if (cmpcnt <= 0 || cmpcnt > min) {
            cmpcnt = min;
        }

        // 依次比较指定的版本号字段
        for (int i = 0; i < cmpcnt; ++i) {
            try {
                diff = Integer.parseInt(vals1[i]) - Integer.parseInt(vals2[i]);
                if (diff > 0) {
                    diff = 1;
                    break;
                } else if (diff < 0) {
                    diff = -1;
                    break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                break;
            }

            ++count;
        }

        // 如果比较完后前面都相等，则再根据字段的个数比较
        if (diff == 0 && count == cmpcnt) {
            if (len1 > len2) {
                diff = 1;
            }

            if (len1 < len2) {
                diff = -1;
            }
        }

        if (AQUtility.isDebug()) {
            Log.d(TAG, "versionCompare(" + str1 + ", " + str2 + ") ret " + diff);
        }
        return diff;
    }

}
