/*
 * Lists the installed non-system apps in a grid, with this app first, showing each app's icon,
 * label and a selection marker. setList, called from the constructor, builds the list from the
 * package manager. getView inflates or reuses a cell, re-targets the shared AQuery and draws the
 * item. getList hands out the same list object the adapter draws from, so a change to an item's
 * isSelected shows the next time its cell is drawn.
 */
package com.lanbenor.findapp.view.about;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.main.ShareAppItem;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareAppAdapter extends BaseAdapter {
    private static final String TAG = TagUtil.getTag(ShareAppAdapter.class);

    private AQuery aq;

    private ArrayList<ShareAppItem> dataList;

    public ShareAppAdapter(Activity activity) {
        aq = new AQuery(activity);

        setList();
    }

    /**
     * Each call replaces the list with a new one. An exception partway through ends the scan
     * silently and keeps the items added so far.
     */
    public void setList() {
        dataList = new ArrayList<ShareAppItem>();

        try {
            PackageManager packageManager = AQUtility.getContext()
                    .getPackageManager();
            List<PackageInfo> packageInfoList = packageManager
                    .getInstalledPackages(0);
            ShareAppItem self = null;
            for (PackageInfo packageInfo : packageInfoList) {
                // FLAG_SYSTEM is a single bit, so the masked value is either 0 or the flag itself,
                // and only packages without the bit pass.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    ShareAppItem shareAppItem = new ShareAppItem();
                    shareAppItem.packageName = packageInfo.packageName;
                    shareAppItem.versionName = packageInfo.versionName;
                    shareAppItem.versionCode = packageInfo.versionCode;
                    shareAppItem.applicationLabel = packageManager
                            .getApplicationLabel(packageInfo.applicationInfo)
                            .toString();
                    shareAppItem.applicationIcon = packageManager
                            .getApplicationIcon(packageInfo.applicationInfo);
                    
                    // This app's own entry is held back and inserted at index 0 after the loop.
                    // For example, packages A, self, B in scan order become self, A, B.
                    if (PackageUtil.getAppPackageName().equals(shareAppItem.packageName)) {// 一度蜜放第一位
                        self = shareAppItem;
                    } else {
                        dataList.add(shareAppItem);
                    }
                }
            }
            if (self != null) {
                dataList.add(0, self);
            }
        } catch (Exception e) {
        }
    }

    public ArrayList<ShareAppItem> getList() {
        return dataList;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public ShareAppItem getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getView then leaves that
        // cell unfilled.
        return position >= 0 && position < getCount() ? dataList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = aq.inflate(convertView, R.layout.share_gridview_item,
                parent);
        ShareAppItem data = getItem(position);
        if (data != null) {
            aq.recycle(view);
            showInfo(data);
        }
        return view;
    }

    private void showInfo(ShareAppItem data) {
        aq.id(R.id.share_item_image).image(data.applicationIcon);
        aq.id(R.id.share_item_text).text(data.applicationLabel);
        // The marker's image level is 1 when selected and 0 otherwise, and the drawable picks its
        // look from these two levels.
        if (data.isSelected) {
            aq.id(R.id.share_item_btn).getImageView().setImageLevel(1);
        } else {
            aq.id(R.id.share_item_btn).getImageView().setImageLevel(0);
        }
    }
}
