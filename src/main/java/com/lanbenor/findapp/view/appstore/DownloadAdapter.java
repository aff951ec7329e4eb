/*
 * Binds a list of AndroidApps records to rows of a download list. Each row shows either a finished
 * download with an open or install button, or an unfinished one with a progress bar and a continue
 * or pause button. The public state field puts rows into a selection mode that shows a cover and a
 * delete toggle, whose image level follows each item's isSelect flag. Download actions go to the
 * object returned by DownloadManager.getInstance(). getView tags each row with its app id, so
 * changeItem, disableItem and progressItem can find that visible row in a ListView and redraw only
 * it, without a full refresh.
 */
package com.lanbenor.findapp.view.appstore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Common;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.FormatUtil;
import com.lanbenor.framework.util.PackageUtil;

import java.io.File;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {
    private static final String TAG = TagUtil.getTag(DownloadAdapter.class);

    /**
     * A value of 1 turns on selection mode in showOpenStatus and showDownloadStatus, and any other
     * value hides the cover and delete toggle. A change only shows once rows are drawn again.
     */
    public int state = 0;

    /**
     * One AQuery is shared by all rows. Its id() lookups resolve inside whatever view was last
     * passed to recycle, so the show methods must only run after recycle has pointed it at the
     * right row.
     */
    private AQuery aq;

    private List<AndroidApps> downloadList;

    private DownloadManager downloadManager;

    private ImageOptions iconOptions;

    public DownloadAdapter(Activity activity) {
        aq = new AQuery(activity);
        // Until setList is called, getCount reports 0 and no rows are drawn.
        downloadList = null;
        downloadManager = DownloadManager.getInstance();
        // Icon options use appinfo_icon as the placeholder image, the same drawable passed to
        // loadImage in showInfo.
        iconOptions = BitmapUtil.getLoadImageOptions(R.drawable.appinfo_icon, false);
    }

    public void pauseAll() {
        downloadManager.pauseAllDownload();
    }

    public void resumeAll() {
        downloadManager.resumeAllDownload();
    }

    /**
     * Each item is handed to the download manager. The adapter's own list is left unchanged;
     * removeItem is the method that drops an entry and refreshes the view.
     */
    public void deleteSelected(List<AndroidApps> selectlist) {
        for (AndroidApps d : selectlist) {
            downloadManager.deleteDownload(d);
        }
    }

    /*-************************************************************************/
    // 成员方法

    public void setList(List<AndroidApps> list) {
        // Keeps the caller's list object itself rather than a copy, and does not call
        // notifyDataSetChanged.
        downloadList = list;
    }

    public List<AndroidApps> getList() {
        return downloadList;
    }

    @Override
    public int getCount() {
        return downloadList == null ? 0 : downloadList.size();
    }

    @Override
    public AndroidApps getItem(int position) {
        // Out-of-range positions give null, and getView then returns the inflated row without
        // binding it.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return downloadList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = aq.inflate(convertView, R.layout.download_list_item, parent);
        final AndroidApps appDetail = getItem(position);
        if (appDetail != null) {
            // Points the shared AQuery at this row so that the show methods below fill in its
            // children. The id tag set next is what getChildView matches on later.
            aq.recycle(view);
            view.setTag(appDetail.id);
            // 下载状态
            showInfo(appDetail);
            // The finished flag only counts if the file on disk has reached the expected size. For
            // example, finished set with 4 MB of a 5 MB file present still shows download status.
            if (appDetail.finished && DownloadManager.getDownloadFile(appDetail.apkUrl).length() >= appDetail.size) {
                showOpenStatus(appDetail);
            } else {
                showDownloadStatus(appDetail);
            }
            // Detaches the shared AQuery from the row once binding is done.
            aq.recycle(null);
        }
        return view;
    }

    private void showInfo(final AndroidApps appDetail) {
        aq.id(R.id.download_item_name).text(appDetail.name);
        BitmapUtil.loadImage(aq.id(R.id.download_item_icon), YidumiServerApi.getImageUrl(appDetail.icon),R.drawable.appinfo_icon, iconOptions);
    }

    private void showOpenStatus(final AndroidApps appDetail) {
        if (state == 1) {
            aq.id(R.id.download_item_cover_btn).visible();
            aq.id(R.id.download_item_deleteButton).visible();
            // Image level 1 marks the item as selected and 0 as unselected, matching what the
            // delete toggle handler sets.
            if (appDetail.isSelect) {
                View v = aq.id(R.id.download_item_deleteButton).getView();
                ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(1);
            }
            else {
                View v = aq.id(R.id.download_item_deleteButton).getView();
                ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(0);
            }
        }
        else {
            aq.id(R.id.download_item_cover_btn).gone();
            aq.id(R.id.download_item_deleteButton).gone();
        }

        // 开始按钮
        aq.id(R.id.download_item_startButton).invisible();
        // 进度条
        aq.id(R.id.download_item_progress).invisible();
        // 安装按钮
        aq.id(R.id.download_item_installButton).visible();
        // 信息
        aq.id(R.id.download_item_info).text("完成下载");

        // A launch intent exists only for an installed package that can be launched. In that case
        // the button opens the app; otherwise it installs from the downloaded file.
        final Intent intent = AQUtility.getContext().getPackageManager().getLaunchIntentForPackage(
                appDetail.packageName);
        // 安装状态
        if (intent != null) {
            aq.id(R.id.download_item_installButton).text(
                    "打开").clicked(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    AQUtility.getContext().startActivity(intent);

                    Toast.makeText(AQUtility.getContext(),
                            "正在启动'" + appDetail.name + "'！",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            aq.id(R.id.download_item_installButton).text(
                    "安装").clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PackageUtil.installPackage(
                            DownloadManager.getDownloadFile(appDetail.apkUrl));

                    Toast.makeText(
                            AQUtility.getContext(),
                            "正在安装'" + appDetail.name + "'！",
                            Toast.LENGTH_SHORT).show();

                }
            });
        }
        // Flips isSelect on both the captured item and the list entry that equals it, so the two
        // stay in step, and updates the sign image to match.
        aq.id(R.id.download_item_deleteButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidApps d = downloadList.get(downloadList.indexOf(appDetail));
                if (appDetail.isSelect) {
                    appDetail.isSelect = false;
                    d.isSelect = false;
                    ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(0);
                }
                else {
                    appDetail.isSelect = true;
                    d.isSelect = true;
                    ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(1);
                }
            }
        });
    }

    private void showDownloadStatus(final AndroidApps appDetail) {
        if (state == 1) {
            aq.id(R.id.download_item_cover_btn).visible();
            aq.id(R.id.download_item_deleteButton).visible();
            if (appDetail.isSelect) {
                View v = aq.id(R.id.download_item_deleteButton).getView();
                ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(1);
            }
            else {
                View v = aq.id(R.id.download_item_deleteButton).getView();
                ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(0);
            }
        }
        else {
            aq.id(R.id.download_item_cover_btn).gone();
            aq.id(R.id.download_item_deleteButton).gone();
        }

        aq.id(R.id.download_item_installButton).invisible();
        aq.id(R.id.download_item_startButton).enabled(true).visible();
        aq.id(R.id.download_item_progress).visible();
        long current_len = 0;
        long total_len;
        // Progress is read from the size of the file on disk, not from the running download.
        File file = DownloadManager.getDownloadFile(appDetail.apkUrl);
        if (file.exists()) {
            current_len = file.length();
        }

        // If the file has reached or passed the expected size, the total is set 1% above it so the
        // bar never looks complete. For example, current 5,000,000 and size 4,000,000 give a total
        // of 5,050,000.
        if (current_len < appDetail.size) {
            total_len = appDetail.size;
        }
        else {
            total_len = current_len + current_len / 100;
        }
        aq.id(R.id.download_item_info).text(
                FormatUtil.formatLength(current_len, 2) + "/" + FormatUtil.formatLength(total_len, 2));
        // Both values are in KB so they fit in an int. For example, 5,050,000 bytes gives a max of
        // 4931 and 5,000,000 bytes gives progress 4882.
        aq.id(R.id.download_item_progress).getProgressBar().setMax((int) (total_len / 1024));
        aq.id(R.id.download_item_progress).getProgressBar().setProgress((int) (current_len / 1024));

        // 下载状态
        AjaxCallback<File> callback = downloadManager.getDownload(appDetail.apkUrl);
        // No callback from the manager means this URL has no active download, so the button offers
        // to continue; otherwise it offers to pause. Toasts show only when the manager reports
        // success.
        if (callback == null) {
            aq.id(R.id.download_item_startButton).background(R.drawable.download_button_install).text("继续")
                    .textColor(Color.parseColor("#22ade1")).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (downloadManager.startDownload(appDetail)) {
                                Toast.makeText(AQUtility.getContext(),
                                        "开始下载'" + appDetail.name + "'！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            aq.id(R.id.download_item_startButton).background(R.drawable.download_button_pause).text("暂停")
                    .textColor(Color.parseColor("#c6c6c6")).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (downloadManager.stopDownload(appDetail)) {
                                Toast.makeText(AQUtility.getContext(),
                                        "暂停下载'" + appDetail.name + "'！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
        // Same selection toggle as in showOpenStatus, kept in step on both the captured item and
        // the equal list entry.
        aq.id(R.id.download_item_deleteButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidApps d = downloadList.get(downloadList.indexOf(appDetail));
                if (appDetail.isSelect) {
                    appDetail.isSelect = false;
                    d.isSelect = false;
                    ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(0);
                }
                else {
                    d.isSelect = true;
                    appDetail.isSelect = true;
                    ((ImageView)v.findViewById(R.id.download_item_deleteButton_sign)).setImageLevel(1);
                }
            }
        });
    }

    /**
     * Removal uses equals, and the view is refreshed only when an entry was actually removed.
     */
    public void removeItem(AndroidApps appDetail) {
        if (downloadList != null) {
            if (downloadList.remove(appDetail)) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Searches only the rows currently attached to the ListView, so an off-screen item gives null.
     * The id is compared with each row's tag, which getView set to the app id.
     */
    private View getChildView(String id, ListView lv){
        View v = null;
        if (id != null){
            for (int i = 0 ; i<lv.getChildCount(); i++){
                v = lv.getChildAt(i);
                if (id.equals(v.getTag())){
                    return v;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Copies only the finished flag into the list's entry, then redraws the visible row from the
     * passed record. If the row is off screen, only the list entry changes, and getView shows it
     * when the row is drawn again.
     */
    public void changeItem(AndroidApps appDetail, ListView lv) {
        if (downloadList != null) {
            int position = downloadList.indexOf(appDetail);
            if (position != -1) {
                downloadList.get(position).finished = appDetail.finished;
                View v = getChildView(appDetail.id, lv);
                if (v != null){
                    aq.recycle(v);
                    // Uses the same file-size check as getView to choose between the open and
                    // download layouts.
                    if (appDetail.finished && DownloadManager.getDownloadFile(appDetail.apkUrl).length() >= appDetail.size){
                        showOpenStatus(appDetail);
                    } else {
                        showDownloadStatus(appDetail);
                    }
                }
            }
        }
    }

    /**
     * Disables the visible row's start button. The change lasts until showDownloadStatus draws the
     * row again with the button enabled.
     */
    public void disableItem(AndroidApps appDetail, ListView lv) {
        if (downloadList != null) {
            View v = getChildView(appDetail.id, lv);
            if (v != null){
                aq.recycle(v);
                aq.id(R.id.download_item_startButton).enabled(false);
            }
        }
    }

    /**
     * Shows the given byte counts as text and sets the bar in KB, the same units
     * showDownloadStatus uses, so later updates stay on one scale.
     */
    public void progressItem(AndroidApps appDetail, long progress, long total, ListView lv) {
        if (downloadList != null) {
            View v = getChildView(appDetail.id, lv);
            if (v != null){
                aq.recycle(v);
                aq.id(R.id.download_item_info).text(
                        FormatUtil.formatLength(progress, 2) + "/" + FormatUtil.formatLength(total, 2));
                aq.id(R.id.download_item_progress).getProgressBar().setMax((int) (total / 1024));
                aq.id(R.id.download_item_progress).getProgressBar().setProgress((int) (progress / 1024));
            }
        }
    }
}
