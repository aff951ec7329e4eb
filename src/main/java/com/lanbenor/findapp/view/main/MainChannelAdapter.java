/*
 * Shows a ChannelInfo array as channel rows with title and icon, highlighting one row. The
 * highlight follows the index given to setSelectedIndex, which starts at 0, and is applied each
 * time getView binds a row.
 */
package com.lanbenor.findapp.view.main;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.ChannelInfo;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.util.BitmapUtil;

public class MainChannelAdapter extends BaseAdapter {

    // 日志的Tag，便于调试
    private static final String TAG = TagUtil.getTag(MainChannelAdapter.class);

    private Activity mActivity;

    private AQuery aq;

    private ImageOptions imageOptions;

    private ChannelInfo[] channels;

    // 当前选中的频道索引
    private int curSelectedIndex;

    /**
     * The array is used as given; a null array gives an empty list, since getCount returns 0.
     */
    public MainChannelAdapter(Activity activity, ChannelInfo[] listInfos) {
        this.mActivity = activity;
        this.aq = new AQuery(activity);
        this.channels = listInfos;
        this.curSelectedIndex = 0;
        this.imageOptions = BitmapUtil.getLoadImageOptions(R.drawable.mainchannel_default, false);
    }

    /**
     * Only stores the index; rows already on screen keep their background until they are bound
     * again.
     */
    public void setSelectedIndex(int index){
        this.curSelectedIndex = index;
    }

    @Override
    public int getCount() {
        return channels != null ? channels.length : 0;
    }

    @Override
    public ChannelInfo getItem(int position) {
        return (position < 0 || position >= getCount()) ? null : channels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = aq.inflate(convertView, R.layout.main_channel_list_item, parent);
        // The background is set for every row, selected or not, so a recycled view never keeps the
        // highlight color of another position.
        if(position == curSelectedIndex){
            view.setBackgroundColor(mActivity.getResources().getColor(R.color.channel_bg_clr));
        }else{
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        ChannelInfo data = getItem(position);
        if (data != null) {
            // The tag holds the position as a String, e.g. "2" for the third row.
            view.setTag(String.valueOf(position));
            aq.recycle(view);
            showInfo(data);
        }
        return view;
    }

    /**
     * 显示数据
     * @param data
     */
    private void showInfo(ChannelInfo data) {

        aq.id(R.id.mainchannel_item_title).text(data.name);
        aq.id(R.id.mainchannel_item_icon).image(data.iconId);
    }

}
