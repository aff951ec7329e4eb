/*
 * Binds a list of AndroidApps entries to rows of a download list. Each row shows the name, a size
 * band, a review notice, an icon and a download button. All rows share one AQuery instance:
 * getView and updateButton call recycle on a row first, so every later aq.id lookup in showInfo,
 * showButton and showImage resolves inside that row, and those helpers must only run after it.
 * Each row is tagged with its entry's id, which lets updateButton find the visible row for a
 * changed entry and redraw only its button.
 */
package com.lanbenor.findapp.view.appstore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.FormatUtil;

import java.util.ArrayList;

public class AppDetailDownloadAdapter extends BaseAdapter{
    private final static String TAG             = TagUtil.getTag(AppDetailDownloadAdapter.class);
    private ImageOptions        imageOptions;
    /**
     * Null until setList is called, and getCount treats null as zero rows; setList stores the
     * caller's list by reference.
     */
    private ArrayList<AndroidApps> dataList;
    private AQuery              aq;
    /**
     * cat and objId are only passed on to DownloadManager.setDownloadButton for entries that have
     * an id.
     */
    private YidumiServerApi.Cat cat;
    private String              objId;
    
    public AppDetailDownloadAdapter(Activity activity, YidumiServerApi.Cat cat, String objId){
        this.cat        = cat;
        this.objId      = objId;
        this.aq         = new AQuery(activity);
        this.dataList   = null;
        // Built once and reused for every icon load in showImage.
        this.imageOptions         = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_icon_default, false);
    }
    
    public void setList(ArrayList<AndroidApps> list) {
        this.dataList = list;
    }
    
    public void onItemClick(AndroidApps item) {
        
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public AndroidApps getItem(int position) {
        // Out-of-range positions give null, and getView then returns the inflated row without
        // filling it.
        return (position >= 0 && position < getCount()) ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // aq.inflate reuses convertView when it came from the same layout, so a row can still hold
        // another entry's text, icon and button state until the show* calls overwrite them.
        View view               = aq.inflate(convertView, R.layout.appdetail_download_list_item, parent);
        AndroidApps data        = getItem(position);
        if (null != data) {
            // Must precede the show* calls; without it their aq.id lookups would hit whichever row
            // aq was last pointed at.
            aq.recycle(view);
            // The tag is the entry id, which getChildView matches against; rows for entries with a
            // null id get a null tag and are never found.
            view.setTag(data.id);
            showInfo(data);
            showButton(data);
            showImage(data, position, view, parent);
        }
        return view;
    }
    
    private void showInfo(AndroidApps data) {
        aq.id(R.id.appdetail_download_item_title).text(data.name);
        // Bands use binary megabytes: below 10,485,760 bytes is small, below 20,971,520 is medium,
        // anything larger is big; for example 15,000,000 bytes falls in the medium band.
        if(data.size < 1024L*1024*10)
        {
            aq.id(R.id.appdetail_download_item_size).text("小 " + FormatUtil.formatLength(data.size, 2));
            aq.id(R.id.appdetail_download_item_size).background(R.drawable.appdetail_download_appsizebkg);
        }
        else if(data.size < 1024L*1024*20)
        {

            aq.id(R.id.appdetail_download_item_size).text("较大 " + FormatUtil.formatLength(data.size, 2));
            aq.id(R.id.appdetail_download_item_size).background(R.drawable.appdetail_download_appsizebkg_mid);
        }
        else{
            aq.id(R.id.appdetail_download_item_size).text("大 " + FormatUtil.formatLength(data.size, 2));
            aq.id(R.id.appdetail_download_item_size).background(R.drawable.appdetail_download_appsizebkg_big);
        }
        // Entries without an id hide the size and show an orange warning at 13. Entries with an id
        // show the size and clear the warning, grey at 11.
        if(data.id != null && data.id.length() > 0)
        {
            aq.id(R.id.appdetail_download_item_size).visible();
            aq.id(R.id.appdetail_download_item_securitydesc).text("");
            aq.id(R.id.appdetail_download_item_securitydesc).textColor(Color.parseColor("#a8a8a8"));
            aq.id(R.id.appdetail_download_item_securitydesc).textSize(11);
        }
        else{
            aq.id(R.id.appdetail_download_item_size).gone();
            aq.id(R.id.appdetail_download_item_securitydesc).text("未审核，请谨慎下载");
            aq.id(R.id.appdetail_download_item_securitydesc).textColor(Color.parseColor("#e37b00"));
            aq.id(R.id.appdetail_download_item_securitydesc).textSize(13);
        }
    }
    
    private void showImage(AndroidApps data, int position, View convertView, ViewGroup parent) {
        // Resetting to the default icon first stops a recycled row from briefly showing the
        // previous entry's icon.
        aq.id(R.id.appdetail_download_item_icon).image(R.drawable.main_list_item_icon_default);
        String url = YidumiServerApi.getImageUrl(data.icon);
        // AQuery's shouldDelay returns true while the list is scrolling fast, and in that case the
        // network load is left to AQuery to perform later.
        if (!aq.shouldDelay(position, convertView, parent, url)) {
            BitmapUtil.loadImageEx(aq.id(R.id.appdetail_download_item_icon), url, imageOptions);
        }
        aq.id(R.id.appdetail_download_item_securityicon).image(R.drawable.appdetail_download_securityicon);
        // The security icon follows the same id rule as the size and notice in showInfo: shown
        // only when the id is non-empty.
        if(data.id != null && data.id.length() > 0)
        {
            aq.id(R.id.appdetail_download_item_securityicon).visible();
        }
        else{
            aq.id(R.id.appdetail_download_item_securityicon).gone();
        }
    }
    
    private void showButton(AndroidApps data) {
        // The global switch hides the download button on every row, whatever the entry.
        if(!GlobalConstants.enableDownApp)
        {
            aq.id(R.id.appdetail_download).gone();
        }
        else 
        {
            if(data.id != null && data.id.length() > 0)
            {
                // DownloadManager takes over the button's look and click behaviour for entries
                // with an id.
                DownloadManager.getInstance().setDownloadButton((ImageButton) aq.id(R.id.appdetail_download).getView(), data, cat, objId);
            }
            else{
                 // Entries without an id get a plain ACTION_VIEW intent on apkUrl, leaving the
                 // system to choose the app that opens the link.
                 aq.id(R.id.appdetail_download).clicked(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();        
                        intent.setAction("android.intent.action.VIEW");    
                        Uri content_url = Uri.parse(data.apkUrl);   
                        intent.setData(content_url);  
                        aq.getContext().startActivity(intent);
                    }
                    
                });
            }
        }

    }
    
    /**
     * Scans only the children currently attached to the ListView, so an entry scrolled off screen
     * or a null appId yields null.
     */
    private View getChildView(String appId, ListView listView) {
        View ret = null;
        if(null != appId) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (appId.equals(child.getTag())) {
                    ret = child;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Does nothing if the entry's row is not on screen. Otherwise it repoints the shared aq at
     * that row, and aq stays there until the next getView.
     */
    public void updateButton(AndroidApps data, ListView listView) {
        Log.i(TAG, "updateButton androidApps.id --> "+data.id);
        View child = getChildView(data.id, listView);
        if (null != child) {
            aq.recycle(child);
            showButton(data);
        }
    }
}
