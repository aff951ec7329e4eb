/*
 * Holds the loaded messages for MyMessageActivity's list and binds each one to a message_list_item
 * row through one shared AQuery. The loaded rows and the server-reported total (listSize) are
 * tracked separately, and clearItems resets both. For each row, getView fills in time, text, name
 * and icon. A type 2 message with a sender shows the sender's nickname and avatar, and its top
 * area opens that sender's user center. Every other message is drawn as a system notice.
 */
package com.lanbenor.findapp.view.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.MessageInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.TimeUtil;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class MyMessageAdapter extends BaseAdapter {

    private static final String TAG = TagUtil.getTag(MyMessageAdapter.class);

    private Activity curActivity;

    private AQuery aq;

    private ArrayList<MessageInfo> dataList;

    private ImageOptions imageOptions;

    private ImageOptions imageAuthIconOptions;

    /**
     * Total count reported by the server through setSize, not the number of loaded rows. The
     * activity compares the two to stop paging.
     */
    private int listSize;

    public MyMessageAdapter(final Activity activity) {
        curActivity = activity;
        aq = new AQuery(activity);
        dataList = new ArrayList<MessageInfo>();
        imageOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.commentapp_icon_user, false);
        imageAuthIconOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.mistakelist_authicon_default, false);
    }

    public ArrayList<MessageInfo> getList() {
        return dataList;
    }

    public void setSize(final int size) {
        listSize = size;
    }

    public int getSize() {
        return listSize;
    }

    public void clearItems() {
        dataList.clear();
        listSize = 0;
    }

    public void addItems(final List<MessageInfo> list) {
        dataList.addAll(list);
    }

    public void addItem(final MessageInfo item) {
        dataList.add(item);
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public MessageInfo getItem(final int position) {
        // Out-of-range positions return null, including the negative ones produced when header
        // views are subtracted.
        return position >= 0 && position < getCount() ? dataList.get(position)
                : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        View view = aq.inflate(convertView, R.layout.message_list_item, parent);

        final MessageInfo data = getItem(position);
        if (data != null) {
            // Points the shared AQuery at this row so that every aq.id lookup in showInfo and
            // showImage resolves inside it. It must come before those calls.
            aq.recycle(view);
            view.setTag(String.valueOf("id"));

            showInfo(data, view);
            showImage(data, position, view, parent);
            if (data.type == 2 && data.sender != null) {
                // The tag carries the sender id to the click listener, which reads it back from
                // the view.
                aq.id(R.id.message_item_top).getView()
                        .setTag(String.valueOf(data.sender.id));
                aq.id(R.id.message_item_top).getView()
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                String userId = (String) v.getTag();
                                // Clicks do nothing when the id is missing or empty, or when it
                                // equals GlobalConstants.MemberId while register.isDefaultUser is
                                // set.
                                if (userId == null
                                        || userId.length() <= 0
                                        || (GlobalConstants.MemberId
                                        .equals(userId)
                                        && GlobalConstants.register.isDefaultUser)) {
                                    return;
                                }

                                Intent intent = new Intent(aq.getContext(),
                                        UserCenterActivity.class);
                                intent.putExtra("userId", data.sender.id);
                                aq.getContext().startActivity(intent);
                            }

                        });
            } else {
                // Rows are recycled, so the tag and listener are cleared here. Otherwise a row
                // that last showed a type 2 message would keep opening that old sender.
                aq.id(R.id.message_item_top).getView().setTag("");
                aq.id(R.id.message_item_top).getView().setOnClickListener(null);
            }

        }

        return view;
    }

    private void showInfo(final MessageInfo data, final View convertView) {
        aq.id(R.id.message_item_time)
                .text(TimeUtil.timeOffset(data.createdOn));
        aq.id(R.id.message_item_description).text(data.content);

        // Type 2 with a sender shows the sender's nickname. Every other message shows the fixed
        // system label.
        if (data.type == 2 && data.sender != null) {
            aq.id(R.id.message_item_name).text(data.sender.nickName);
        } else {
            aq.id(R.id.message_item_name).text("系统通知");
        }
    }

    private void showImage(final MessageInfo data, final int position,
                           final View convertView, final ViewGroup parent) {
        if (data.type == 2 && data.sender != null) {
            // The placeholder is set first so a recycled row never keeps the previous avatar, even
            // when loading is delayed below.
            aq.id(R.id.message_item_icon).image(
                    R.drawable.commentapp_icon_user);
            String url = YidumiServerApi.getImageUrl(data.sender.avatar);

            // When AQuery chooses to delay loading for this position, the placeholder stays until
            // the row is drawn again.
            if (!aq.shouldDelay(position, convertView, parent, url)) {
                BitmapUtil.loadImageEx(aq.id(R.id.message_item_icon), url,
                        imageOptions);
            }

            // Only senders of type 3 get the auth badge. invisible rather than gone keeps the row
            // layout the same size.
            if (data.sender.type == 3) {
                aq.id(R.id.message_item_authicon).visible()
                        .image(R.drawable.mistakelist_authicon_default);
            } else {
                aq.id(R.id.message_item_authicon).invisible();
            }
        } else {
            aq.id(R.id.message_item_icon)
                    .image(R.drawable.message_system_icon);
            aq.id(R.id.message_item_authicon).invisible();
        }
    }

}
