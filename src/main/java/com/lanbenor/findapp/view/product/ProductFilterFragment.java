/*
 * Shows a bar of sort and filter buttons and reports each choice through OnFilterAction, passing
 * null for the unused arguments. The default, price and hot buttons send a sort string. The state
 * and brand buttons fill a shared ProductFilterAdapter with choices and show the horizontal list;
 * picking a row hides the list and sends the row's key as a state or a brand. Brand choices come
 * from the global client config entry whose tagId matches the value given through setTagId. Each
 * button first calls resetArrow, so only the chosen button stays highlighted.
 */
package com.lanbenor.findapp.view.product;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.BrandInfo;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.widget.HorizonListView;

import java.util.List;

public class ProductFilterFragment extends SherlockFragment {
	private static final String TAG = TagUtil.getTag(ProductFilterFragment.class);

	private static final int LIST_CACHE_LIMIT = 5;
	
	
	private HorizonListView mFilterListView;
	private ProductFilterAdapter mFilterAdapter;
	
	private AQuery aq;
	private OnFilterAction onFilterAction;
	private boolean isBrand;
	/**
	 * Matched against smartDevice entries in checkBrand; a null value matches none, so the brand
	 * list then shows only the all row.
	 */
	private String tagId;
	public void setOnFilterAction(OnFilterAction onFilterAction){
		this.onFilterAction = onFilterAction;
	}
	public ProductFilterFragment(){
		isBrand = false;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.product_filter_layout, container,
				false);
		aq = new AQuery(getActivity(), view);

		// Created before initDisplay, which installs it on the list.
		mFilterAdapter = new ProductFilterAdapter(getActivity());
		
		initDisplay();

		initData();

		return view;
	}
	/**
	 * Empties the choice list and clears highlights and arrows; resetArrow uses aq, so call this
	 * only after onCreateView.
	 */
	public void reSet(){
		if(mFilterAdapter!=null){
			mFilterAdapter.clearItems();
			mFilterAdapter.notifyDataSetChanged();
		}
		resetArrow();
	}
	public void setTagId(String tagid){
		this.tagId=tagid;
	}
	public void resetArrow(){
		// Sets every button to grey; the clicked button is then set to 0xff0099e5.
		aq.id(R.id.product_filter_default).textColor(0xff666666);
		aq.id(R.id.product_filter_price).textColor(0xff666666);
		aq.id(R.id.product_filter_hot).textColor(0xff666666);
		aq.id(R.id.product_filter_buy).textColor(0xff666666);
		aq.id(R.id.product_filter_brand).textColor(0xff666666);
		((TextView) aq.id(R.id.product_filter_price).getView()).setCompoundDrawables(null, null, null, null);
		((TextView) aq.id(R.id.product_filter_hot).getView()).setCompoundDrawables(null, null, null, null);
		if(mFilterListView!=null){
			mFilterListView.setVisibility(View.GONE);
		}
	}

	private void initDisplay() {

		mFilterListView = (HorizonListView) aq.id(R.id.product_filter_list).getView();
		mFilterListView.setAdapter(mFilterAdapter);
		mFilterListView.setPageMode(HorizonListView.PageMode.ALIGN_CENTER);
		mFilterListView.setCacheViewLimit(LIST_CACHE_LIMIT);
		mFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mFilterAdapter.getItem(position)!=null){
					mFilterListView.setVisibility(View.GONE);
					// The all row added by addBrandItem is a brand row with a null key, so under
					// either button it sends four nulls.
					if(mFilterAdapter.getItem(position).isBrand){
						if(onFilterAction!=null){
							onFilterAction.filtrate(null, null, mFilterAdapter.getItem(position).key, null);
						}
					}else {
						if(onFilterAction!=null){
							onFilterAction.filtrate(null, mFilterAdapter.getItem(position).key, null, null);
						}
					}
					
				}
				
			}});
		
		aq.id(R.id.product_filter_default).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (onFilterAction!=null){
					resetArrow();
					aq.id(R.id.product_filter_default).textColor(0xff0099e5);
					// The sort string is the button's tag as set in the layout.
					onFilterAction.filtrate(v.getTag().toString(), null, null, null);
				}
				
			}});
		aq.id(R.id.product_filter_price).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				resetArrow();
				aq.id(R.id.product_filter_price).textColor(0xff0099e5);
				// The tag alternates: "price" becomes "-price" with a down arrow, and any other
				// value becomes "price" with an up arrow. The new tag is what gets sent, so a tag
				// of "price" sends "-price".
				if (v.getTag().equals("price")){
					Drawable nav_down = getResources().getDrawable(R.drawable.arrow_down);
					// setCompoundDrawables draws with the drawable's own bounds, which are empty
					// until they are set here.
					nav_down.setBounds(0, 0, nav_down.getMinimumWidth(), nav_down.getMinimumHeight());
					((TextView)v).setCompoundDrawables(null, null, nav_down, null);
					v.setTag("-price");
				}
				else{
					Drawable nav_up = getResources().getDrawable(R.drawable.arrow_up);
					nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					((TextView)v).setCompoundDrawables(null, null, nav_up, null);
					v.setTag("price");
				}
				if (onFilterAction!=null){
					onFilterAction.filtrate(v.getTag().toString(), null, null, null);
				}
			}});
		
		aq.id(R.id.product_filter_hot).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				resetArrow();
				aq.id(R.id.product_filter_hot).textColor(0xff0099e5);
				// Same toggle as the price button, alternating between "pop" and "-pop".
				if (v.getTag().equals("pop")){
					Drawable nav_down = getResources().getDrawable(R.drawable.arrow_down);
					nav_down.setBounds(0, 0, nav_down.getMinimumWidth(), nav_down.getMinimumHeight());
					((TextView)v).setCompoundDrawables(null, null, nav_down, null);
					v.setTag("-pop");
				}
				else{
					Drawable nav_up = getResources().getDrawable(R.drawable.arrow_up);
					nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
					((TextView)v).setCompoundDrawables(null, null, nav_up, null);
					v.setTag("pop");
				}
				if (onFilterAction!=null){
					onFilterAction.filtrate(v.getTag().toString(), null, null, null);
				}
			}});
		aq.id(R.id.product_filter_buy).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				resetArrow();
				aq.id(R.id.product_filter_buy).textColor(0xff0099e5);
				// Rebuilt on every click: an all row, then states 1, 2 and 3.
				mFilterAdapter.clearItems();
				mFilterAdapter.addBrandItem("全部");
				mFilterAdapter.addStateItem("1", "未开始");
				mFilterAdapter.addStateItem("2", "预售中");
				mFilterAdapter.addStateItem("3", "正式发售");
				mFilterAdapter.notifyDataSetChanged();
				mFilterListView.setVisibility(View.VISIBLE);
			}});
		aq.id(R.id.product_filter_brand).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				resetArrow();
				aq.id(R.id.product_filter_brand).textColor(0xff0099e5);
				mFilterAdapter.clearItems();
				mFilterAdapter.addBrandItem("全部");
				// checkBrand may return null, which addBrandItems ignores, leaving just the all
				// row.
				mFilterAdapter.addBrandItems(checkBrand(tagId));
				mFilterAdapter.notifyDataSetChanged();
				mFilterListView.setVisibility(View.VISIBLE);
			}});
	}
	private void initData(){
		
	}
	/**
	 * Searches smartDevice in order for the first entry with this tagId and returns its brands.
	 * Returns null when the config is missing or empty, or when no entry matches.
	 */
	private List<BrandInfo> checkBrand(String tagId){
		if(GlobalConstants.clientConfig!=null &&GlobalConstants.clientConfig.nav!=null
				&&GlobalConstants.clientConfig.nav.smartDevice!=null&&GlobalConstants.clientConfig.nav.smartDevice.length>0 ){
			for(int i=0;i<GlobalConstants.clientConfig.nav.smartDevice.length;i++){
				if (GlobalConstants.clientConfig.nav.smartDevice[i].tagId.equals(tagId))
				{
					return GlobalConstants.clientConfig.nav.smartDevice[i].brands;
				}
			}
		}
		return null;
	}
}
