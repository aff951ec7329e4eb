package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.SubjectListResponse;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

/**
 * 我的主题列表页面
 */
public class MySubjectActivity extends SherlockFragmentActivity {
    @SuppressWarnings("unused")
    private static final String TAG = TagUtil.getTag(MySubjectActivity.class);
    private AQuery aq;

    private ListViewUtils<SubjectInfo, SubjectListResponse> mListViewUtils;

    /**
     * Null when the "userId" extra is absent. The subject request then uses
     * GlobalConstants.MemberId.
     */
    private String userId;

    private ImageOptions avatarOptions;
    private ImageOptions previewOptions;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yidu_ptrlist_layout);
        aq = new AQuery(this);
        initDisplay();

        aq = new AQuery(this);
        // Must be set before the list request below is built, because the request captures it
        // once.
        userId = getIntent().getStringExtra("userId");
        initDisplay();

        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

        // Lists subjects in the default forum for the resolved user.
        mListViewUtils = new ListViewUtils<SubjectInfo, SubjectListResponse>(this, null,
                aq.getView(), R.layout.subject_listview_item,
                YidumiServerApi
                        .getSubjects(GlobalConstants.dftForumId, userId == null ? GlobalConstants.MemberId : userId, null),
                new ListViewUtils.Callback<SubjectInfo, SubjectListResponse>() {

                    @Override
                    public String getId(SubjectInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, SubjectInfo itemInfo) {
                        // Opens the detail screen with only the tapped subject, not the whole
                        // list.
                        SubjectDetailActivity.start(MySubjectActivity.this, itemInfo);
                    }

                    @Override
                    public void drawItemView(AQuery aq, SubjectInfo itemInfo, int position,
                            View convertView, ViewGroup parent) {
                        MySubjectActivity.drawItem(aq, itemInfo, position, convertView, parent,
                                avatarOptions);
                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {

                    }

                    @Override
                    public void getListDataFinished(String url, SubjectListResponse result,
                            AjaxStatus status) {

                    }

                    @Override
                    public CommonListHeader getListHeader(SubjectListResponse subjectListResponse) {
                        return subjectListResponse != null ? subjectListResponse.data : null;
                    }

                    @Override
                    public List<SubjectInfo> getListData(SubjectListResponse subjectListResponse) {
                        return subjectListResponse != null && subjectListResponse.data != null ? subjectListResponse.data.results
                                : null;
                    }

                }).cacheTime(-1l);
        mListViewUtils.initDisplay();
        mListViewUtils.initData();
    }

    /**
     * Binds one subject row. A null title or nickname shows as empty text. The avatar is loaded
     * only when both user and avatar are present.
     */
    public static void drawItem(AQuery aq, SubjectInfo subjectInfo, final int position,
            View convertView, ViewGroup parent, ImageOptions avatarOptions) {
        aq.id(R.id.subject_item_content).text(
                subjectInfo.title != null ? subjectInfo.title : "");

        aq.id(R.id.subject_item_username).text("");
        aq.id(R.id.subject_item_avatar).image(R.drawable.usericon_default);
        if (subjectInfo.user != null) {
            aq.id(R.id.subject_item_username).text(
                    subjectInfo.user.nickName != null ? subjectInfo.user.nickName : "");

            if (subjectInfo.user.avatar != null) {
                String url = YidumiServerApi.getImageUrl(subjectInfo.user.avatar);
                // AQuery returns true while the list is flinging. The image then loads when the
                // row is redrawn after scrolling settles.
                if (!aq.shouldDelay(position, convertView, parent, url)) {
                    BitmapUtil.loadImageEx(aq.id(R.id.subject_item_avatar), url, avatarOptions);
                }
            }
        }

        // Requires reply to be non-null. A count of 5 shows "5回复".
        aq.id(R.id.subject_item_replay_count).text(subjectInfo.reply.count + "回复");

        // Top takes precedence over essence: a subject that is both shows only the top badge.
        if (subjectInfo.top) {
            aq.id(R.id.subject_item_hot).visible();
            aq.id(R.id.subject_item_hot).image(R.drawable.subject_item_top);
        } else if (subjectInfo.essence) {
            aq.id(R.id.subject_item_hot).visible();
            aq.id(R.id.subject_item_hot).image(R.drawable.subject_item_fine);
        } else {
            aq.id(R.id.subject_item_hot).gone();
        }

        // The media flag is set only when the content carries an image. Otherwise it is hidden.
        if (subjectInfo.content != null && subjectInfo.content.img != null) {
            aq.id(R.id.subject_media_flag).visible();
            aq.id(R.id.subject_media_flag).image(R.drawable.subject_media_flag_img);
        } else {
            aq.id(R.id.subject_media_flag).gone();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the saved-state Bundle non-empty, the workaround named by the key.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDisplay() {
        // The title is the same whether or not userId is the current member.
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(
                R.string.my_subjects));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
