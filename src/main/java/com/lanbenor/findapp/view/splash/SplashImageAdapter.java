/*
 * Supplies the three guide images to SplashActivity's pager, one inflated item per image. list
 * holds the resource ids but only drives the count, so clear() empties the pager. getView reads
 * the image by position from the fixed pics array.
 */
package com.lanbenor.findapp.view.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.TagUtil;

import java.util.ArrayList;
import java.util.List;

public class SplashImageAdapter extends BaseAdapter {
    private static final String TAG = TagUtil.getTag(SplashImageAdapter.class);
    private List<Integer> list=new ArrayList<Integer>();
    private AQuery aq;
    private static final int[] pics = new int[] {
    	R.drawable.lead1new, 
    	R.drawable.lead2new,
    	R.drawable.lead3new
    };
    public SplashImageAdapter(Activity context) {
        super();
        aq = new AQuery(context);
        for(int i=0;i<pics.length;i++){
        	list.add(pics[i]);
        }
    }
    
    /**
     * 清除list的资料
     */
    public void clear() {
        list.clear();
    }
    
    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A position outside 0 to getCount()-1 gives -1; after clear() every position does.
        return (position >= 0 && position < getCount() ? position : -1);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // AQuery may reuse convertView, and recycle points aq at that item so the id lookup finds
        // this item's own image view.
        convertView = aq.inflate(convertView,R.layout.splash_listview_item, null);
        aq.recycle(convertView);
        aq.id(R.id.splashimage).image(pics[position]);

        return convertView;
    }
}
