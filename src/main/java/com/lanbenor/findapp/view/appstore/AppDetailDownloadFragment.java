/*
 * Shows a supplied list of apps in a sliding download panel and keeps each row's download button
 * in step with download events. The apps, category and object id arrive through the three-argument
 * constructor; with the no-argument one apps stays null, so onCreateView skips wiring the list.
 * The fragment registers with EventBus in onCreateView and unregisters in onDestroyView, so
 * DownloadChangeEvent only reaches onEventMainThread while the view exists. Each event asks the
 * adapter to redraw that app's button.
 */
package com.lanbenor.findapp.view.appstore;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.event.DownloadChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AppDetailDownloadFragment extends SherlockFragment{
    private final static String TAG = TagUtil.getTag(AppDetailDownloadFragment.class);
    private AQuery              aq;
    private OnSlidingLayerClose mOnSlidingLayerClose;
    private List<AndroidApps>       apps;
    private AppDetailDownloadAdapter adapter;
    private YidumiServerApi.Cat cat;
    private String              objId;
    
    public AppDetailDownloadFragment() {
    }

    public AppDetailDownloadFragment(List<AndroidApps> apps, YidumiServerApi.Cat cat, String objId){
        this.apps   = apps;
        this.cat    = cat;
        this.objId  = objId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view   = inflater.inflate(R.layout.appdetail_download_layout, container, false);
        aq          = new AQuery(getActivity(), view);
        // The adapter is created even when apps is null, so the event handler always has an
        // adapter to call.
        adapter     = new AppDetailDownloadAdapter(this.getActivity(), cat, objId);
        if (apps != null) {
            initDisplay();
            initData();
        }
        // Paired with the unregister in onDestroyView; registering on every onCreateView relies on
        // that pairing.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void setOnSlidingLayerClose(OnSlidingLayerClose onSlidingLayerClose) {
        this.mOnSlidingLayerClose = onSlidingLayerClose;
    }
    
    private void initDisplay() {
        // Both the root view and the back view close the panel through mOnSlidingLayerClose, which
        // must be set with setOnSlidingLayerClose before either is clicked.
        aq.id(R.id.appdetail_download_root).clicked(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mOnSlidingLayerClose.close();
            }
        });
        aq.id(R.id.appdetail_download_back).clicked(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mOnSlidingLayerClose.close();
            }
        });
        aq.id(R.id.appdetail_download_list).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // getItem returns null for an out-of-range position, so onItemClick can receive
                // null.
                AndroidApps item = adapter.getItem(position);
                adapter.onItemClick(item);
            }
        });
    }
    
    private void initData() {
        // The adapter gets its own ArrayList copy, so later changes to the apps list's structure
        // do not reach the adapter.
        adapter.setList(new ArrayList<AndroidApps>(apps));
        adapter.notifyDataSetChanged();
    }
    public void onEventMainThread(DownloadChangeEvent event) {
        AndroidApps appDetail = event.appDetail;
        // Events without an app or id are ignored; the id is what updateButton uses to locate the
        // visible row.
        if (null != appDetail && null != appDetail.id) {
            if (AQUtility.isDebug()) {
                Log.i(TAG, "onEventMainThread(" + event.getClass().getSimpleName() + "(id=" + appDetail.id + ",name=" + appDetail.name + "))");
            }
            adapter.updateButton(appDetail, aq.id(R.id.appdetail_download_list).getListView());
        }
    }
}
