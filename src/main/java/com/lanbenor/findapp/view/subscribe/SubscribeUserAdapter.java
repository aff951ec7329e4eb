/*
 * Backs a list of user rows, each with an avatar, a nickname, a fan count and a subscribe or
 * unsubscribe button. Two server requests are built once in initData; each button click fills in
 * the user id and runs one of them, but only when neither is still running. While a request is in
 * flight, indexCur and dataCur record the row and user it belongs to. The shared callbacks use
 * them to hide the row's spinner, flip the user's hasSub flag, redraw the buttons if the row is
 * still on screen, post a sticky TagChangeEvent and mark the activity result as changed.
 */
package com.lanbenor.findapp.view.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.user.PeopleSubscribeActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SubscribeUserAdapter extends BaseAdapter {
    private static final String TAG = TagUtil.getTag(SubscribeUserAdapter.class);
    private AQuery aq;
    private ArrayList<UserInfo> dataList;
    private ImageOptions imageOptions;
    private ImageOptions authImgOptions;
    private Activity mActivity;
    private ListView mParent;
    /**
     * Guards subUser and unsubUser against re-entry; each sets it on entry and clears it on every
     * exit path.
     */
    private boolean waitStart = false;

    private BaseProtocol<SimpleResponse> requestSubUser;
    private BaseProtocol<SimpleResponse> requestUnsubUser;
    /**
     * Number of loaded users whose hasSub is true; rebuilt from the whole list in addItems.
     */
    private int nSubTagCount;
    /**
     * Server-reported total for the current query, not the number of rows loaded so far; the
     * fragment compares the two to decide whether more pages exist.
     */
    private int listSize;
    /**
     * Row position of the request in flight, or -1 when none is pending or the last one failed.
     */
    public int indexCur = -1;
    private UserInfo dataCur;

    public SubscribeUserAdapter(Activity activity) {
        aq = new AQuery(activity);
        dataList = new ArrayList<UserInfo>();
        imageOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.commentapp_icon_user, false);
        authImgOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.subscribe_authicon_big, false);
        mActivity = activity;
        nSubTagCount = 0;
        listSize = 0;
        initData();
    }

    public void setParent(ListView parent) {
        mParent = parent;
    }

    /**
     * Both requests are created with an empty author id and reused; subUser and unsubUser set the
     * "users" parameter before each execute.
     */
    private void initData() {
        requestSubUser = YidumiServerApi.subscribeAuthor("");
        requestUnsubUser = YidumiServerApi.unsubscribeAuthor("");
        requestSubUser.callback(new AjaxCallback<SimpleResponse>() {
            @Override
            public void callback(String url, SimpleResponse result, AjaxStatus status) {
                if (AQUtility.isDebug()) Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                // Passing null makes hideProgressBar look the row up from indexCur, because the
                // clicked view may have scrolled away or been reused by now.
                hideProgressBar(null);
                if (result == null) {
                    CommonUtil.toast(0, "网络错误！");
                        // A network failure clears indexCur but leaves dataCur and hasSub
                        // unchanged, so the row keeps its old button state.
                        indexCur = -1;
                } else if (result.code != 200) {
                        CommonUtil.toast(0, result.status);
                    indexCur = -1;
                } else {
                    CommonUtil.toast(0, result.status);
                    showResult(result, true);
                    // The subTag argument is ignored; both outcomes post the same sticky event.
                    refreshCache(true);
                }
            }
        });
        requestUnsubUser.callback(new AjaxCallback<SimpleResponse>() {
            @Override
            public void callback(String url, SimpleResponse result, AjaxStatus status) {
                if (AQUtility.isDebug()) Log.i(TAG, "return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                hideProgressBar(null);
                if (result == null) {
                    CommonUtil.toast(0, "网络错误！");
                        indexCur = -1;
                } else if (result.code != 200) {
                        CommonUtil.toast(0, result.status);
                    indexCur = -1;
                } else {
                    CommonUtil.toast(0, result.status);
                    showResult(result, false);
                    refreshCache(false);
                }
            }
        });
    }

    public void refreshCache(boolean subTag) {
        // A sticky post stays on the bus after delivery, so screens that register later still
        // receive this tag change.
        EventBus.getDefault().postSticky(new TagChangeEvent("",false));
    }

    private void subUser(UserInfo data, final View convertView) {
        // Duplicate taps are dropped here; the MemberId check sends a signed-out user to
        // registration instead of calling the server.
        if (waitStart) {
            Log.w(TAG, "subUser wait start! return");
            return;
        }
        waitStart = true;
        if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
            Intent intent = new Intent(convertView.getContext(), RegisterActivity.class);
            convertView.getContext().startActivity(intent);
            waitStart = false;
            return;
        }
        // Subscribe and unsubscribe share indexCur and dataCur, so neither may start while the
        // other is still running.
        if (!requestUnsubUser.getFinished() ||
            !requestSubUser.getFinished()) {
            Log.w(TAG, "subUser wait finished! return");
            waitStart = false;
            return;
        }
        // getView stores the position as a string tag on the row; for example, tag "4" gives
        // indexCur 4.
        indexCur = Integer.valueOf(convertView.getTag().toString());
        dataCur = data;
        ((YidumiServerApi) requestSubUser).urlParams("users", data.id);
        aq.recycle(convertView);
        showProgressBar(convertView);
        requestSubUser.execute(aq, -1);
        waitStart = false;
    }

    /**
     * Mirror of subUser using the unsubscribe request; the guards and shared state are the same.
     */
    private void unsubUser(UserInfo data, final View convertView) {
        if (waitStart) {
            Log.w(TAG, "unsubUser wait start! return");
            return;
        }
        waitStart = true;
        if (TextUtils.isEmpty(GlobalConstants.MemberId)) {
            Intent intent = new Intent(convertView.getContext(), RegisterActivity.class);
            convertView.getContext().startActivity(intent);
            waitStart = false;
            return;
        }
        if (!requestUnsubUser.getFinished() ||
            !requestSubUser.getFinished()) {
            Log.w(TAG, "unsubUser wait finished! return");
            waitStart = false;
            return;
        }
        indexCur = Integer.valueOf(convertView.getTag().toString());
        dataCur = data;
        ((YidumiServerApi) requestUnsubUser).urlParams("users", data.id);
        aq.recycle(convertView);
        showProgressBar(convertView);
        requestUnsubUser.execute(aq, -1);
        waitStart = false;
    }

    /**
     * Maps an adapter position to the row view on screen, or null when it is scrolled off. Header
     * views shift the index. For example, position 3 with 1 header gives i = 4; with first visible
     * 2 and 5 children, 4 is in [2, 7), so the result is child 4 - 2 = 2.
     */
    private View findView(int position) {
        if (mParent != null && position >= 0) {
            int i = position + mParent.getHeaderViewsCount();
            int start = mParent.getFirstVisiblePosition();
            int cnt = mParent.getChildCount();
            if (i >= start && i < start + cnt) {
                return mParent.getChildAt(i - start);
            }
        }
        return null;
    }

    /**
     * With a null view it uses indexCur, so it only finds a row while a request is pending.
     */
    private void showProgressBar(View view) {
        if (view == null) {
            view = findView(indexCur);
        }
        if (view != null) {
            aq.recycle(view);
            aq.id(R.id.subscription_loading).visible();
        }
    }

    private void hideProgressBar(View view) {
        if (view == null) {
            view = findView(indexCur);
        }
        if (view != null) {
            aq.recycle(view);
            aq.id(R.id.subscription_loading).gone();
        }
    }

    /**
     * Applies a successful reply to the user saved in dataCur and clears the pending state. The
     * row is redrawn only if position indexCur still holds that same object, which guards against
     * the list having been cleared or reloaded meanwhile.
     */
    private void showResult(SimpleResponse result, boolean is_subscribed) {
        UserInfo data = dataCur;
        View viewCur = getItem(indexCur) == data ? findView(indexCur) : null;
        indexCur = -1;
        dataCur = null;

        // The flag is set even when the row is off screen, so the next getView draws the right
        // buttons.
        data.hasSub = is_subscribed;
        if (viewCur != null) {
            aq.recycle(viewCur);
            if(data.hasSub){
                // INVISIBLE keeps the button's space, so the row layout does not shift.
                aq.id(R.id.subscription_btn_add).getView().setVisibility(View.INVISIBLE);
                aq.id(R.id.subscription_btn_choosed).getView().setVisibility(View.VISIBLE);
                nSubTagCount = nSubTagCount + 1;
            } else {
                aq.id(R.id.subscription_btn_add).getView().setVisibility(View.VISIBLE);
                aq.id(R.id.subscription_btn_choosed).getView().setVisibility(View.INVISIBLE);
            }
        }

        if (mActivity != null) {
            // Lets the launching activity know that subscriptions changed.
            mActivity.setResult(PeopleSubscribeActivity.RESULT_TAGCHANGED);
        }
    }

    /**
     * Appends a page, then recounts subscribed users over the whole list rather than only the new
     * page.
     */
    public void addItems(List<UserInfo> list) {
        dataList.addAll(list);
        nSubTagCount = 0;
        for(int i = 0;i < dataList.size();i++){
            UserInfo data = getItem(i);
            if(data.hasSub){
                nSubTagCount = nSubTagCount + 1;
            }
        }
    }

    /**
     * Takes the total from the server reply; clearItems resets it to 0.
     */
    public void setSize(int size) {
        listSize = size;
    }

    public int getSize() {
        return listSize;
    }

    public ArrayList<UserInfo> getList() {
        return dataList;
    }

    public void clearItems() {
        dataList.clear();
        listSize = 0;
    }

    @Override
    public int getCount() {
        // Returns 0 when the list is null, so getItem's range check also covers that case.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public UserInfo getItem(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        return (position >= 0 && position < getCount()) ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // aq.inflate reuses convertView when it already holds this layout, so every per-row field
        // below must be reset.
        View view = aq.inflate(convertView, R.layout.subscribeuser_list_item, parent);

        final UserInfo data = getItem(position);
        if (data != null) {
            // The position tag is rewritten on each bind, so a reused row always reports its
            // current position to subUser and unsubUser.
            view.setTag(String.valueOf(position));
            aq.recycle(view);
            showInfo(data, view);
            showImage(data, position, view, parent);

            // The avatar carries the user id, which the click handler reads back.
            aq.id(R.id.subscription_item_icon).getView().setTag(String.valueOf(data.id));
            aq.id(R.id.subscription_item_icon).getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(TextUtils.isEmpty(GlobalConstants.MemberId)){
                        Intent intent = new Intent(v.getContext(), RegisterActivity.class);
                        v.getContext().startActivity(intent);
                } else {
                        String tag = (String)v.getTag();
                        if (tag != null && tag.length() > 0) {
                            // Opens the user center for any other user; for the signed-in user's
                            // own avatar it opens only when register.isDefaultUser is false.
                            if (!GlobalConstants.MemberId.equals(tag) || !GlobalConstants.register.isDefaultUser) {
                                Intent intent = new Intent(aq.getContext(), UserCenterActivity.class);
                                intent.putExtra("userId", tag);
                                aq.getContext().startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    private void showInfo(final UserInfo data, final View convertView) {
        // The fan count is left as it was when fans is null, so a reused row may keep the previous
        // user's text.
        aq.id(R.id.subscription_item_text).text(data.nickName);
        if (data.fans != null){
            aq.id(R.id.subscription_count_text).text("蜜柚数: "+ data.fans.count);
        }

        // Listeners are reattached on every bind so they capture this row's user, not the one the
        // view last showed.
        aq.id(R.id.subscription_btn_add).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                subUser(data, convertView);
            }
        });

        aq.id(R.id.subscription_btn_choosed).clicked(new View.OnClickListener() {
            @Override
                    public void onClick(View btn) {
                unsubUser(data, convertView);
            }
        });
    }

    private void showImage(UserInfo data, int position, View convertView, ViewGroup parent) {
        // The placeholder is set first so a reused row never shows the previous user's avatar
        // while the new one loads.
        aq.id(R.id.subscription_item_icon).image(R.drawable.commentapp_icon_user);
        String url = YidumiServerApi.getImageUrl(data.avatar);
        // shouldDelay holds off network loads during a fast scroll; the list reloads the image
        // once scrolling settles.
        if (!aq.shouldDelay(position, convertView, parent, url)) {
            BitmapUtil.loadImageEx(aq.id(R.id.subscription_item_icon), url, imageOptions);
        }

        // The signed-in user's own row hides both buttons, since a user cannot subscribe to
        // themself.
        if(String.valueOf(data.id).equals(GlobalConstants.MemberId)){
            aq.id(R.id.subscription_btn_add).invisible();
            aq.id(R.id.subscription_btn_choosed).invisible();
        } else {
            if (data.hasSub) {
                aq.id(R.id.subscription_btn_add).invisible();
                aq.id(R.id.subscription_btn_choosed).visible();
            } else {
                aq.id(R.id.subscription_btn_add).visible();
                aq.id(R.id.subscription_btn_choosed).invisible();
            }
        }
    }

}
