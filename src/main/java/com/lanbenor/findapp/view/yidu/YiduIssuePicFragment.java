/*
 * Shows a paged list of picture posts for one channel tag. The channel arrives through the
 * argument bundle that newInstance sets, and onCreate reads it before onCreateView builds a
 * ListViewUtils whose request is keyed on the channel's tagId. Its callback pulls the header and
 * the result list out of each response and draws rows through the static drawItem. The fragment
 * listens on EventBus from view creation to view destruction. A user info event that carries a
 * registration clears the list and refetches the first page with the member id attached, while tag
 * changes and new comments reload the first page.
 */
package com.lanbenor.findapp.view.yidu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.bean.prot30.Response.IssuePicListRespense;
import com.lanbenor.findapp.event.AddIssuePicCommentEvent;
import com.lanbenor.findapp.event.TagChangeEvent;
import com.lanbenor.findapp.event.UpdateUserInfoEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.framework.util.BitmapUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class YiduIssuePicFragment extends Fragment {
    private static final String TAG = TagUtil.getTag(YiduIssuePicFragment.class);
    /**
     * Page size used when refetching after a user info event.
     */
    private static final int PAGE_NUM = 15;

    private ChannelInfo mChannelInfo;

    private AQuery aq;
    private ListViewUtils<IssuePicInfo, IssuePicListRespense> mListViewUtils;

    private ImageOptions previewOptions;  // for image preview
    private ImageOptions avatarOptions;   // for avatar

    public static YiduIssuePicFragment newInstance(ChannelInfo channelInfo) {
        YiduIssuePicFragment f = new YiduIssuePicFragment();

        Bundle args = new Bundle();
        // The channel is stored as a Serializable in the arguments, so it is still there when the
        // framework recreates the fragment.
        args.putSerializable("channelInfo", channelInfo);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView reads mChannelInfo.tagId, so the fragment has to be created with a non-null
        // channel argument, as newInstance does.
        mChannelInfo = getArguments() != null ? (ChannelInfo) getArguments().getSerializable("channelInfo") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.yidu_page_layout, container, false);
        aq = new AQuery(getActivity(), view);

        // It is registered here and unregistered in onDestroyView, so the event handlers run only
        // while the list view exists, and a recreated view registers again.
        EventBus.getDefault().register(this);

        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);       
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

        // The request fetches issue pictures for the channel tag; ListViewUtils handles the paging
        // and passes each response to the callback below.
        mListViewUtils = new ListViewUtils<IssuePicInfo, IssuePicListRespense>(
        getActivity(), this, view,
        R.layout.yidu_item_issuepic,
        YidumiServerApi.getTagIssuePics("" + mChannelInfo.tagId, null, null),
        new ListViewUtils.Callback<IssuePicInfo, IssuePicListRespense>() {

            @Override
            public String getId(IssuePicInfo itemInfo) {
                return itemInfo.id;
            }

            @Override
            public void getListDataStart(int offset, int limit) {
            }

            @Override
            public void getListDataFinished(String url, IssuePicListRespense result, AjaxStatus status) {
            }

            @Override
            public CommonListHeader getListHeader(IssuePicListRespense issuePicListRespense) {
                // The response's data object serves both as the list header and as the holder of
                // the results; a null response yields null for both.
                return issuePicListRespense != null ? issuePicListRespense.data : null;
            }

            @Override
            public List<IssuePicInfo> getListData(IssuePicListRespense issuePicListRespense) {
                return issuePicListRespense != null && issuePicListRespense.data != null ?
                issuePicListRespense.data.results : null;
            }

            @Override
            public void itemClick(int position, IssuePicInfo itemInfo) {
                // Opens the detail screen with the whole loaded list, the tapped position, the
                // loaded count and the channel tag, so the detail screen can page through the same
                // items.
                IssuePicDetailActivity.start(getActivity(), mListViewUtils.getAdapter().getList(),
                position, mListViewUtils.getAdapter().getSize(),mChannelInfo.tagId, null);
            }

            @Override
            public void drawItemView(final AQuery aq, final IssuePicInfo issuePicInfo, final int position,
            View convertView, ViewGroup parent) {
                drawItem(aq, issuePicInfo, position, convertView, parent, avatarOptions,
                previewOptions);
            }
        }
        ).cacheTime(-1);

        // The list display is set up before the first data load starts.
        mListViewUtils.initDisplay(); 
        mListViewUtils.initData();
        return view;
    }

    /**
     * Binds one row through an AQuery already pointed at that row's view. Being static, it depends
     * only on its parameters, including the two option objects. It passes false as the delay flag
     * to both image loads.
     */
    public static void drawItem(AQuery aq,  final IssuePicInfo issuePicInfo, final int position,
    View convertView, ViewGroup parent, ImageOptions avatarOptions, ImageOptions previewOptions) {

        boolean shouldDelay = false;

        // When there is no cover, a fixed placeholder image is shown and no URL is requested.
        if (issuePicInfo.coverfigure != null) {
            String preview_url = YidumiServerApi.getImageUrl(issuePicInfo.coverfigure);
            BitmapUtil.loadImageEx(aq.id(R.id.yidu_item_issuepic_image), preview_url, previewOptions, shouldDelay);
        } else {
            aq.id(R.id.yidu_item_issuepic_image).image(R.drawable.main_header_item_img_null);
        }

        // With no user, the default author image and an empty name are shown. With a user but no
        // avatar, the default author image is shown.
        if (issuePicInfo.user != null) {
            
            if (issuePicInfo.user.avatar != null) {
                String avatar_url = YidumiServerApi.getImageUrl(issuePicInfo.user.avatar);
                BitmapUtil.loadImageEx(aq.id(R.id.yidu_item_issuepic_author_image), avatar_url, avatarOptions, shouldDelay);
            } else {
                aq.id(R.id.yidu_item_issuepic_author_image).image(R.drawable.usericon_default);
            }

            aq.id(R.id.yidu_item_issuepic_author).text(issuePicInfo.user.nickName);
        } else {
            aq.id(R.id.yidu_item_issuepic_author_image).image(R.drawable.usericon_default);
            aq.id(R.id.yidu_item_issuepic_author).text("");
        }

    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only events that carry a register value act. The adapter is emptied, the member id is added
     * to the shared request when set, and the list is refetched from offset 0 with PAGE_NUM items.
     */
    public void onEventMainThread(UpdateUserInfoEvent event) {
        if (event == null) {
            return;
        }

        if (event.register != null) {
            mListViewUtils.getAdapter().clearItems();
            if (!TextUtils.isEmpty(GlobalConstants.MemberId)) {
                // The parameter is set on the request before getData, so the refetch below carries
                // it.
                mListViewUtils.getRequest().urlParams("_user", GlobalConstants.MemberId);
            }

            mListViewUtils.getData(0, PAGE_NUM, -1);
        }
    }

    public void onEventMainThread(TagChangeEvent event) {
        // Tag changes and new comments both restart the list from its first page.
        mListViewUtils.reloadFirstPage();
    }

    public void onEventMainThread(AddIssuePicCommentEvent event) {
        mListViewUtils.reloadFirstPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one entry before the superclass call, so outState is never empty when it is saved.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }
}
