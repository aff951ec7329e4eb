/*
 * Backs the app search results list. Each row shows an app's icon and name with a checkbox. The
 * adapter keeps the loaded rows, the server's total count, and a separate list of checked apps. A
 * checkbox click asks the hosting activity, through SelectApp, how many apps are selected, then
 * hands the host the updated selection. The host keeps rows and selection in step through
 * clearItems, addItems, addSelectedItems and deleteItem.
 */
package com.lanbenor.findapp.view.publish;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectAppsAdapter extends BaseAdapter {

    private AQuery aq;
    private ArrayList<AndroidApps> dataList;
    private ArrayList<AndroidApps> selectAppList;
    private ImageOptions iconOptions;
    /**
     * Total result count from the last response; the activity compares it with getCount to decide
     * whether more pages exist.
     */
    private int total;

    public SelectAppsAdapter(Activity acty) {
        aq = new AQuery(acty);
        iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.appinfo_icon, false);
        iconOptions.round = 8;
        iconOptions.policy = AQuery.CACHE_PERSISTENT;

        dataList = new ArrayList<AndroidApps>();
        selectAppList = new ArrayList<AndroidApps>();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearItems() {
        dataList.clear();
    }

    public void addItems(List<AndroidApps> list) {
        dataList.addAll(list);
    }

    /**
     * Replaces the selection rather than appending to it, so the host can call this again with a
     * list returned from another screen.
     */
    public void addSelectedItems(List<AndroidApps> list) {
        selectAppList.clear();
        selectAppList.addAll(list);
    }

    public interface SelectApp {
        public void selectApp(ArrayList<AndroidApps> appList);

        int selectedCount();
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        converView = aq.inflate(converView, R.layout.selectapp_item, parent);
        final AndroidApps appCheck = dataList.get(position);

        // Binds aq to this row, so the id lookups below reach this row's views.
        aq.recycle(converView);
        String url = YidumiServerApi.getImageUrl(appCheck.icon);
        aq.id(R.id.appIcon).image(R.drawable.appinfo_icon);
        BitmapUtil.loadImageEx(aq.id(R.id.appIcon), url, iconOptions);
        aq.id(R.id.caption).text(appCheck.name);
        aq.id(R.id.category).text("");
        aq.id(R.id.selectButton).getCheckBox().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断按钮的状态
                boolean checked = ((CheckBox) v).isChecked();
                // A check is kept only when the host reports no selected app; otherwise the box is
                // unchecked again. An uncheck removes the app only when the host reports exactly
                // one. The host then receives selectAppList itself, not a copy.
                if (checked) {// checked
                    if(((SelectApp)aq.getContext()).selectedCount()<1) {
                        selectAppList.add(appCheck);
                    }else {
                        CommonUtil.toast(Toast.LENGTH_SHORT, "已经选择了一个应用，不可再选");
                        ((CheckBox) v).setChecked(false);
                    }
                } else {
                    if(((SelectApp)aq.getContext()).selectedCount()<2 && ((SelectApp)aq.getContext()).selectedCount()>0)
                        selectAppList.remove(appCheck);
                }
                ((SelectApp) aq.getContext()).selectApp(selectAppList);
            }
        });

        // The check state is set on every bind so that recycled rows show this app's state;
        // setChecked does not fire the click listener.
        if (selectAppList.contains(appCheck)) {
            aq.id(R.id.selectButton).getCheckBox().setChecked(true);
        } else {
            aq.id(R.id.selectButton).getCheckBox().setChecked(false);
        }
        return converView;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
    /**
     * Removes by equals; the row's box is reset on its next getView.
     */
    public void deleteItem(AndroidApps appCheck){
        selectAppList.remove(appCheck);
    }
}
