/*
 * Shows the user's messages in a pull-to-refresh list backed by MyMessageAdapter, 15 per page,
 * with a menu action that clears all messages. initData builds two reusable requests. The list
 * request's callback feeds showResult, and the delete request's callback reloads from offset 0.
 * isWillClear decides whether the next successful page replaces the adapter contents or is
 * appended to them: pull-down and delete set it, and a failed list load resets it. Tapping a
 * message opens a detail screen chosen by the first non-empty link field of that message.
 */
package com.lanbenor.findapp.view.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.MessageInfo;
import com.lanbenor.findapp.bean.prot30.Response.MessageListResponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.campaigns.CampaignDetailActivity;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;

public class MyMessageActivity extends SherlockFragmentActivity {

    private static final String TAG = TagUtil.getTag(MyMessageActivity.class);

    private static final int PAGE_NUM = 15;
    private AQuery aq;

    private PullToRefreshListView listview;
    private MyMessageAdapter adapter;

    private MenuItem mClearMenuItem;

    /**
     * Built once in initData and reused for every page. getData only fires it again after the
     * previous call has finished.
     */
    BaseProtocol<MessageListResponse> request;

    BaseProtocol<SimpleResponse> requestDelete;

    /**
     * When true, the next page shown by showResult first empties the adapter so it replaces the
     * list instead of extending it.
     */
    boolean isWillClear;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // showResult also uses this item to hide or show the clear action depending on whether any
        // messages are loaded.
        mClearMenuItem = menu
                .add(0, 0, 0, getResources().getString(R.string.clear));
        mClearMenuItem.setIcon(R.drawable.clear_actionbar_btn);
        mClearMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mClearMenuItem
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(aq
                                .getContext());
                        builder.setMessage("清空全部消息后，您将无法找回所有消息，是否确认清空？");
                        builder.setTitle("");
                        builder.setCancelable(false);
                        builder.setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        // Clearing happens only after confirmation. The outcome is
                                        // handled by the requestDelete callback set up in
                                        // initData, which reloads the list.
                                        requestDelete.execute(aq, -1);
                                    }
                                });
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {

                                    }
                                });

                        builder.create().show();
                        return true;
                    }
                });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);

        aq = new AQuery(this);
        adapter = new MyMessageAdapter(this);

        initDisplay();
        initData();
    }

    private void initDisplay() {
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back,
                getResources().getString(R.string.my_messages));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listview = (PullToRefreshListView) aq.id(R.id.message_list).getView();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                // Positions from the pull-to-refresh list include its header views. With one
                // header, a tap at position 3 maps to adapter item 2. A tap on the header gives
                // -1, for which getItem returns null, so nothing opens.
                int correctPosition = position
                        - listview.getRefreshableView()
                        .getHeaderViewsCount();

                MessageInfo data = adapter.getItem(correctPosition);
                if (data != null) {
                    Intent intent = new Intent();
                    // Link fields are checked in a fixed priority: article, forum thread, smart
                    // device, shared image, then campaign. Only the first non-empty one is used.
                    if (!TextUtils.isEmpty(data.article)) {
                        intent.setClass(aq.getContext(), ArticleActivity.class);
                        intent.putExtra("articleId", data.article);
                    } else if (!TextUtils.isEmpty(data.forumThread)) {
                        intent.setClass(aq.getContext(),
                                SubjectDetailActivity.class);
                        intent.putExtra("subjectId",
                                data.forumThread);
                    } else if (!TextUtils.isEmpty(data.smartDevice)) {
                        // Products open through their own start helper, so the method returns here
                        // without using the intent.
                        ProductDetailActivity.start(MyMessageActivity.this, data.smartDevice, null, null, null);
                        return;
                    } else if (!TextUtils.isEmpty(data.sharedImg)) {
                        intent.setClass(aq.getContext(),
                                IssuePicDetailActivity.class);
                        intent.putExtra("imgId", data.sharedImg);
                    } else if (!TextUtils.isEmpty(data.campaign)) {
                        intent.setClass(aq.getContext(),
                                CampaignDetailActivity.class);
                        intent.putExtra("campaignId", data.campaign);
                    }
                    // messages without a link target have no component to start
                    if (intent.getComponent() != null) {
                        MyMessageActivity.this.startActivity(intent);
                    }
                }

            }

        });

        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    final PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads from offset 0 and marks the result to replace the current
                // items.
                isWillClear = true;
                getData(0, PAGE_NUM, -1);
            }

            @Override
            public void onPullUpToRefresh(
                    final PullToRefreshBase<ListView> refreshView) {
                // getSize holds the server total. Once the loaded count reaches it, no request is
                // sent and the refresh indicator is ended with post, which runs it after this
                // callback returns.
                if (adapter.getCount() >= adapter.getSize()) {
                    listview.post(new Runnable() {
                        @Override
                        public void run() {
                            listview.onRefreshComplete();
                        }
                    });
                    CommonUtil.toast(0, "已经到底了!");
                    return;
                }
                // The next page starts at the number of loaded items. For example, with 30 loaded
                // and a total of 42, this asks for offset 30 with limit 15.
                getData(adapter.getCount(), PAGE_NUM, -1);
            }
        });
    }

    private void initData() {
        isWillClear = false;

        request = YidumiServerApi.getUserMessages();
        request.callback(new AjaxCallback<MessageListResponse>() {
            @Override
            public void callback(final String url, final MessageListResponse result,
                                 final AjaxStatus status) {

                if (AQUtility.isDebug()) {
                    Log.i(TAG, "getUserMessage() return from "
                            + status.getSource() + ".\n"
                            + new Gson().toJson(result));
                }

                // The loading overlay and the refresh indicator are ended on every reply,
                // including failures.
                aq.id(R.id.loadingDialog).gone();

                listview.onRefreshComplete();
                if (result == null) {
                    CommonUtil.toast(0, "网络错误！");
                    // Resetting the flag after a failure keeps a later page load from wiping the
                    // list.
                    isWillClear = false;
                    aq.id(R.id.yidu_try_again_tip).visible();
                    return;
                }
                showResult(result);
            }
        });

        requestDelete = YidumiServerApi.delUserMessages();
        requestDelete.callback(new AjaxCallback<SimpleResponse>() {
            @Override
            public void callback(final String url, final SimpleResponse result,
                                 final AjaxStatus status) {

                if (AQUtility.isDebug()) {
                    Log.i(TAG, "deleteUserMessage() return from "
                            + status.getSource() + ".\n"
                            + new Gson().toJson(result));
                }
                aq.id(R.id.loadingDialog).gone();

                if (result == null) {
                    CommonUtil.toast(0, "网络错误！");
                    return;
                }

                // Shows the server's status text, then reloads from offset 0 with the replace flag
                // set so the emptied list is shown.
                CommonUtil.toast(0, result.status);
                isWillClear = true;
                getData(0, PAGE_NUM, -1);
                aq.id(R.id.loadingDialog).visible();
            }
        });

        // The first load runs with isWillClear false and an empty adapter, so its offset 0 passes
        // the check in showResult.
        getData(0, PAGE_NUM, -1);
        aq.id(R.id.loadingDialog).visible();
    }

    /**
     * If the shared request is still running, the call is dropped silently. addRange sets offset
     * and limit on that same request object before it is executed again with the given expire
     * value.
     */
    private void getData(final int offset, final int limit, final long expire) {
        if (request.getFinished()) {
            YidumiServerApi.addRange(this.request, offset, limit);
            this.request.execute(aq, expire);
        }

    }

    private void showResult(final MessageListResponse result) {
        // Clearing comes before the offset check, so after a reset the adapter count is 0 and
        // matches a response with offset 0.
        if (isWillClear) {
            isWillClear = false;
            adapter.clearItems();
        }

        if (result == null || result.data == null
                || result.data.results == null) {
            CommonUtil.toast(0, "网络错误！");
            return;
        }
        // Pages that do not start exactly at the current count are discarded. For example, with 15
        // items shown, a late reply with offset 0 is ignored.
        if (result.data.offset != adapter.getCount()) {
            return;
        }

        // The server total becomes the adapter size that onPullUpToRefresh compares against.
        adapter.setSize(result.data.total);
        adapter.addItems(result.data.results);

        adapter.notifyDataSetChanged();

        // When no messages are loaded, the empty-list image appears and the clear action is
        // hidden.
        if (adapter.getCount() <= 0) {
            aq.id(R.id.message_no_list_img).visible();
            mClearMenuItem.setVisible(false);
        } else {
            aq.id(R.id.message_no_list_img).gone();
            mClearMenuItem.setVisible(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with StatUtil.onResume in onResume so the statistics calls bracket each visible
        // period.
        StatUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatUtil.onResume(this);
    }
}
