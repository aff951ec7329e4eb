/*
 * Backs a list of products where each row has a check box, so the user can pick products while the
 * hosting activity, which must implement SelectProduct, keeps the count and receives the chosen
 * list. addItems fills dataList with the rows. selectAppList holds the picks; addSelectedItems can
 * preset it and deleteItem can trim it. Each tap on a check box asks the host for selectedCount,
 * updates selectAppList and then hands the whole list back through selectApp, while getView
 * re-ticks boxes from selectAppList so reused rows show the right state.
 */
package com.lanbenor.findapp.view.publish;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectProductAdapter extends BaseAdapter {
    private AQuery aq;
    private ImageOptions iconOptions;
    private ArrayList<ProductInfo> dataList;
    private ArrayList<ProductInfo> selectAppList;
    private int total;

    public SelectProductAdapter(Activity acty) {
        aq = new AQuery(acty);
        iconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.appinfo_icon, false);
        iconOptions.round = 8;
        iconOptions.policy = AQuery.CACHE_PERSISTENT;
        dataList = new ArrayList<ProductInfo>();
        selectAppList = new ArrayList<ProductInfo>();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public ProductInfo getItem(int position) {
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
     * Appends without notifying the list, so rows change on screen only after notifyDataSetChanged
     * is called.
     */
    public void addItems(List<ProductInfo> data) {
        dataList.addAll(data);
    }
    
    /**
     * Replaces the current selection instead of merging into it.
     */
    public void addSelectedItems(List<ProductInfo> products) {
        selectAppList.clear();
        selectAppList.addAll(products);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = aq.inflate(convertView, R.layout.selectapp_item, parent);
        final ProductInfo product = dataList.get(position);
        // Points the shared AQuery at this row, so the aq.id lookups below find this row's views
        // and not those of the last row drawn.
        aq.recycle(convertView);
        String imageUrl = YidumiServerApi.getImageUrl(product.icon);

        // The placeholder goes in first so a reused row doesn't keep the previous product's icon
        // while the new one loads.
        aq.id(R.id.appIcon).image(R.drawable.appinfo_icon);
        BitmapUtil.loadImageEx(aq.id(R.id.appIcon), imageUrl, iconOptions);

        aq.id(R.id.caption).text(product.name);
        aq.id(R.id.category).text("");
        aq.id(R.id.selectButton).getCheckBox().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox)v).isChecked();
                if (isChecked) {
                    // The cap comes from the host's count, not from selectAppList. A count of 0
                    // adds the product, and a count of 1 refuses the tap and unticks the box.
                    if (((SelectProduct)aq.getContext()).selectedCount() < 1) {
                        selectAppList.add(product);
                    } else {
                        CommonUtil.toast(0, "已经选择了一个酷品，不可再选");
                        ((CheckBox)v).setChecked(false);
                    }
                } else {
                    // Removal happens only when the host reports exactly one selected; with 0 the
                    // list is left unchanged.
                    if (((SelectProduct)aq.getContext()).selectedCount() < 2 && 
                            ((SelectProduct)aq.getContext()).selectedCount() > 0) {
                        selectAppList.remove(product);
                    }
                }
                ((SelectProduct)aq.getContext()).selectApp(selectAppList);
            }
        });
        // Restores the tick from selectAppList by equals. setChecked doesn't fire the click
        // listener, so this sync never runs the selection rules.
        if (selectAppList.contains(product)) {
            aq.id(R.id.selectButton).getCheckBox().setChecked(true);
        } else {
            aq.id(R.id.selectButton).getCheckBox().setChecked(false);
        }

        return convertView;
    }

    public interface SelectProduct {
        public int selectedCount();
        public void selectApp(ArrayList<ProductInfo> selectAppList);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
    
    public void deleteItem(ProductInfo product) {
        selectAppList.remove(product);
    }
}
