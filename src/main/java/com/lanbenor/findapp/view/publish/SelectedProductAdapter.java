/*
 * Shows the products already chosen as icons, and tapping an icon removes that product. The
 * hosting activity must implement DeleteInterface. Each tap removes the product from dataList
 * first and then passes it to delete, so the host can update its own state.
 */
package com.lanbenor.findapp.view.publish;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectedProductAdapter extends BaseAdapter {
    private AQuery aq;
    private ImageOptions iconOptions;
    private ArrayList<ProductInfo> dataList;

    public SelectedProductAdapter(Activity acty) {
        aq = new AQuery(acty);
        iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.appinfo_icon, false);
        iconOptions.round = 8;
        iconOptions.policy = AQuery.CACHE_PERSISTENT;
        dataList = new ArrayList<ProductInfo>();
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

    /**
     * Appends without notifying; the caller decides when the list redraws.
     */
    public void addItems(List<ProductInfo> products) {
        dataList.addAll(products);
    }

    /**
     * Hands out the live list itself, so the caller's edits change what the adapter shows.
     */
    public ArrayList<ProductInfo> getItems() {
        return dataList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = aq.inflate(convertView, R.layout.selectedapp_item, parent);
        // Rebinds the shared AQuery to the row being drawn so later lookups and the click listener
        // attach to this row's icon.
        aq.recycle(convertView);
        final ProductInfo appDetail = dataList.get(position);
        String imageUrl = YidumiServerApi.getImageUrl(appDetail.icon);

        // The default icon goes in before the remote load so a reused row doesn't show the old
        // product.
        aq.id(R.id.appIcon).image(R.drawable.appinfo_icon);
        BitmapUtil.loadImageEx(aq.id(R.id.appIcon), imageUrl, iconOptions);

        aq.id(R.id.appIcon).clicked(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // dataList shrinks here without a notify call, so the row disappears only once the
                // adapter is notified.
                dataList.remove(appDetail);
                ((DeleteInterface)aq.getContext()).delete(appDetail);
            }
        });

        return convertView;
    }
    
    public interface DeleteInterface {
        public void delete(ProductInfo appDetail);
    }
}
