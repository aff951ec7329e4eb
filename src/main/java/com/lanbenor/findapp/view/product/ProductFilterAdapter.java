/*
 * Backs the horizontal filter list with ProductFilter rows that are either brands or sale states,
 * marked by isBrand; each row shows only its title. The add and clear methods change the list
 * without notifying, so callers must call notifyDataSetChanged afterwards.
 */
package com.lanbenor.findapp.view.product;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.product.ProductFilter;
import com.lanbenor.findapp.bean.prot30.BrandInfo;

import java.util.ArrayList;
import java.util.List;

public class ProductFilterAdapter extends BaseAdapter {
	private List<ProductFilter> listProductFilter;
	private AQuery aq;
	public ProductFilterAdapter(Activity activity){
		aq = new AQuery(activity);
		listProductFilter = new ArrayList<ProductFilter>();
	}
	/**
	 * The brand name serves as both key and title; a null or empty list adds nothing.
	 */
	public void addBrandItems(List<BrandInfo> listItems){
		if(listItems!=null&&listItems.size()>0){
			for(BrandInfo brandInfo:listItems)
			{
				ProductFilter productFilter = new ProductFilter();
				productFilter.key=brandInfo.name;
				productFilter.title=brandInfo.name;
				productFilter.isBrand=true;
				listProductFilter.add(productFilter);
			}
		}
	}
	/**
	 * The key is null, so choosing this row sends no brand value; the fragment uses it for its all
	 * entry.
	 */
	public void addBrandItem(String Item){
		ProductFilter productFilter = new ProductFilter();
		productFilter.key=null;
		productFilter.title=Item;
		productFilter.isBrand=true;
		listProductFilter.add(productFilter);
	}
	public void clearItems(){
		listProductFilter.clear();
	}
	public void addStateItem(String stateId,String stateTitle){
		ProductFilter productFilter = new ProductFilter();
		productFilter.key=stateId;
		productFilter.title=stateTitle;
		productFilter.isBrand=false;
		listProductFilter.add(productFilter);
	}
	@Override
	public int getCount() {
		return listProductFilter != null ? listProductFilter.size() : 0;
	}

	@Override
	public ProductFilter getItem(int position) {
		// Out-of-range positions give null, which getView and the click handler skip.
		if (position >= 0 && position < getCount()) {
			return listProductFilter.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when it holds this layout, and otherwise inflates a new row.
		View currentView = aq.inflate(convertView, R.layout.product_filter_item,
				parent);
		ProductFilter data = getItem(position);
		if (data != null) {
			// Points aq at this row so that the id lookup below finds this row's own text view.
			aq.recycle(currentView);
			aq.id(R.id.filter_brand_value).text(data.title);
		}
		
		return currentView;
	}
}
