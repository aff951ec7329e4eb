/*
 * Backs the user's function menu: seven fixed entries, each pairing a label, an icon and a target
 * activity, are shown as list rows with a per-entry count. Counts come from the UserDetailInfo
 * passed to setUserInfo and are read each time getView binds a row, so rows show 0 until it is
 * set. A click opens the entry's activity, or the registration screen when no member id is stored.
 */
package com.lanbenor.findapp.view.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.main.FunctionItem;
import com.lanbenor.findapp.bean.prot30.UserDetailInfo;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.subscribe.SubscribeTagActivity;
import com.lanbenor.findapp.view.user.MyArticlesActivity;
import com.lanbenor.findapp.view.user.MyCampaignsActivity;
import com.lanbenor.findapp.view.user.MyFavoriateActivity;
import com.lanbenor.findapp.view.user.MyMessageActivity;
import com.lanbenor.findapp.view.user.MyPicSetActivity;
import com.lanbenor.findapp.view.user.MySubjectActivity;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class FunctionAdapter extends BaseAdapter {

    /**
     * Entry ids; showCount switches on them to pick which UserDetailInfo counter belongs to a row.
     */
    public final static int MESSAGE = 0;
    public final static int ARTICLE = 1;
    public final static int PICSET = 2;
    public final static int SUBSCRIPTION = 3;
    public final static int SUBJECT = 4;
    public final static int CAMPAIGN = 5;
    public final static int FAVORITE = 6;

    // 日志的Tag，便于调试
    private static final String TAG = TagUtil.getTag(FunctionAdapter.class);

    /**
     * Sets the menu order, since row position equals array index; it is each item's id, not its
     * position, that selects its counter in showCount.
     */
    private FunctionItem[] menuList = {
            new FunctionItem(MESSAGE, R.string.my_messages, R.drawable.mymessage, MyMessageActivity.class),
            new FunctionItem(ARTICLE, R.string.my_articles, R.drawable.myarticle, MyArticlesActivity.class),
            new FunctionItem(PICSET, R.string.my_picset, R.drawable.mypicset, MyPicSetActivity.class),
            new FunctionItem(SUBSCRIPTION, R.string.my_subscriptions, R.drawable.mysubscription, SubscribeTagActivity.class),
            new FunctionItem(SUBJECT, R.string.my_subjects, R.drawable.mysubject,MySubjectActivity.class),
            new FunctionItem(CAMPAIGN, R.string.my_campains, R.drawable.mycampaigns, MyCampaignsActivity.class),
            new FunctionItem(FAVORITE, R.string.my_favorites, R.drawable.myfavorite, MyFavoriateActivity.class)
    };

    /**
     * Held for its Resources; the AQuery below is bound to the same activity.
     */
    private Activity mActivity;

    private Resources mResources;

    private AQuery aq;

    private ImageOptions imageOptions;

    /**
     * Copy of menuList that getCount and getItem read; if it were null, getCount would report 0
     * rows.
     */
    private ArrayList<FunctionItem> dataList;

    /**
     * Latest user details; while null, every row's count shows 0.
     */
    private UserDetailInfo mUserInfo;

    /**
     * Resources are cached before any row is bound so showInfo can resolve title strings, and the
     * list is filled at once, so getCount is 7 right after construction.
     */
    public FunctionAdapter(Activity activity) {
        this.mActivity = activity;
        this.mResources = mActivity.getResources();
        this.aq = new AQuery(activity);
        this.imageOptions = BitmapUtil.getLoadImageOptions(R.drawable.app_icon, false);
        initList();
    }

    private void initList() {
        // Arrays.asList returns a fixed-size view over the array, so it is copied into an
        // ArrayList.
        dataList = new ArrayList(Arrays.asList(menuList));
    }

    /**
     * Only stores the reference; the counts on screen change when rows are next bound by getView.
     */
    public void setUserInfo(UserDetailInfo userInfo){
        mUserInfo = userInfo;
    }

    /**
     * The target depends only on the login state and item.clazz, not on the position or view
     * passed in.
     */
    public void onItemClick(FunctionItem item, int position,
                               View view, ViewGroup parent, String... params) {

        // 如果用户未登录，则跳转到注册界面
        Context context = aq.getContext();
        // A null or empty GlobalConstants.MemberId counts as logged out, so every entry then leads
        // to RegisterActivity.
        if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
            Intent intent = new Intent(context, RegisterActivity.class);
            context.startActivity(intent);
        } else {
            Class clazz = item.clazz;
            Intent intent = new Intent(context, clazz);
            context.startActivity(intent);
        }
    }


    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public FunctionItem getItem(int position) {
        // Out-of-range positions return null instead of throwing; getView checks for that before
        // binding.
        return (position < 0 || position >= getCount()) ? null : dataList
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // aq.inflate reuses convertView when one is given; recycle then points aq at this row so
        // the id() calls in showInfo reach its own children.
        View view = aq.inflate(convertView, R.layout.function_list_item, parent);
        FunctionItem data = getItem(position);
        if (data != null) {
            aq.recycle(view);
            showInfo(data);
        }
        return view;
    }

    /**
     * 显示数据
     * @param data
     */
    private void showInfo(FunctionItem data) {

        aq.id(R.id.function_item_title).text(mResources.getString(data.nameId));
        aq.id(R.id.function_item_icon).image(data.picId);

        showCount(data);
    }

    /**
     * Picks the counter matching data.id; a null section or unknown id leaves count at 0, e.g. a
     * FAVORITE row with collections null shows "0".
     */
    private void showCount(FunctionItem data){
        if(mUserInfo != null){
            int count = 0;
            switch (data.id){
                case MESSAGE:
                    if(mUserInfo.msgs != null){
                        count = mUserInfo.msgs.count;
                    }
                    break;
                case ARTICLE:
                    if(mUserInfo.articles != null){
                        count = mUserInfo.articles.count;
                    }
                    break;
                case PICSET:
                    if(mUserInfo.imgs != null){
                        count = mUserInfo.imgs.count;
                    }
                    break;
                case SUBSCRIPTION:
                    if(mUserInfo.subs != null){
                        count = mUserInfo.subs.count;
                    }
                    break;
                case SUBJECT:
                    if(mUserInfo.forumThreads != null){
                        count = mUserInfo.forumThreads.count;
                    }
                    break;
                case CAMPAIGN:
                    if(mUserInfo.campaigns != null){
                        count = mUserInfo.campaigns.count;
                    }
                    break;
                case FAVORITE:
                    if(mUserInfo.collections != null){
                        count = mUserInfo.collections.count;
                    }
                    break;
                default:
                    break;
            }
            aq.id(R.id.function_item_count).text(count + "");
        }else{
            // Writing "0" here also overwrites any count left on a recycled row view.
            aq.id(R.id.function_item_count).text("0");
        }
    }

}
