/*
 * Backs the comment list: it keeps the loaded comments together with the total the server reports,
 * and builds each row through ArticleCommentActivity.drawItem. MistakeListActivity compares
 * getCount against getSize to decide whether a pull-up should load more. Out-of-range positions
 * give a null item, and getView leaves those rows undrawn.
 */
package com.lanbenor.findapp.view.comment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleComment;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class MistakeListAdapter extends BaseAdapter {
    private static final String TAG = TagUtil.getTag(MistakeListAdapter.class);

    private AQuery aq;

    // if loadmore is enable,size is that server has items.
    // when it equal list.size,can not loadmore
    // default is 0,and will reset when clearItems.
    private int listSize;

    /**
     * Holds only the comments received so far, in order; MistakeListActivity adds a page only when
     * its offset equals this list's size.
     */
    private ArrayList<ArticleComment> dataList;

    // loadimage parameter
    private ImageOptions imageUserIconOptions;
    private ImageOptions imageAuthIconOptions;
    private ImageOptions imageCropOptions;
    private ImageOptions previewOptions;

    public MistakeListAdapter(Activity activity) {
        this.aq = new AQuery(activity);

        this.listSize = 0;
        this.dataList = new ArrayList<ArticleComment>();

        this.imageUserIconOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.commentapp_icon_user, false);
        this.imageAuthIconOptions = BitmapUtil
                .getLoadImageOptionsEx(R.drawable.mistakelist_authicon_default, false);
        this.imageCropOptions = BitmapUtil
                .getLoadImageOptionsEx(R.drawable.mistakelist_cropimage_default, false);
        this.previewOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.main_list_item_img_default, true);
    }

    public ArrayList<ArticleComment> getList() {
        return this.dataList;
    }

    public void setSize(int size) {
        this.listSize = size;
    }

    public int getSize() {
        return this.listSize;
    }

    /**
     * Resets the total as well, so getSize cannot claim more items until the next response sets it
     * again.
     */
    public void clearItems() {
        this.dataList.clear();
        this.listSize = 0;
    }

    public void addItems(List<ArticleComment> list) {
        this.dataList.addAll(list);
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public ArticleComment getItem(int position) {
        // Returns null rather than throwing for positions outside the list, such as the -1 the
        // activity passes for the header row.
        return (position >= 0 && position < getCount() ? dataList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // AQuery reuses convertView when it was inflated from the same layout, and inflates a new
        // row otherwise.
        View view = aq.inflate(convertView, R.layout.comment_item, parent);

        ArticleComment data = getItem(position);
        if (data != null) {
            // Points the shared AQuery at this row, so that drawItem's id lookups search within it
            // rather than within another row.
            aq.recycle(view);
            ArticleCommentActivity.drawItem(aq.getContext(), aq, data, position, view, parent, imageUserIconOptions, previewOptions, 1);
        }

        return view;
    }
}
