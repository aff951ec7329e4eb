/*
 * Builds the same tag-article list as YiduSortHotFragment as a plain object that any Activity can
 * host, with no fragment involved. The constructor stores the activity and channel, then inflates
 * the view at once through onCreateView, so getView returns a ready view as soon as construction
 * ends. ListViewUtils is given a null owner here instead of a fragment, and its callback
 * identifies, opens and draws ArticleInfo rows and takes the header and items out of each
 * ArticleListResponse.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

public class YiduSortHotView {
    private static final String TAG = TagUtil.getTag(YiduSortHotView.class);

    private View mView;
    private Activity mActivity;

    private ChannelInfo mChannelInfo;
    private AQuery aq;
    private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;
    private ImageOptions avatarOptions, previewOptions;

    /**
     * The channel must be non-null, since onCreateView reads its tagId during construction.
     */
    public YiduSortHotView(Activity activity, ChannelInfo channelInfo) {
        super();
        this.mChannelInfo = channelInfo;
        this.mActivity = activity;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with no container and no saved state, so the root view is not attached anywhere
        // until the caller adds getView's result to a parent.
        this.mView = onCreateView(inflater, null, null);
    }

    public View getView() {
        return mView;
    }

    /**
     * Named after the fragment callback but only called from the constructor; calling it again
     * would build new image options and a new ListViewUtils, while mView would still hold the
     * first view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yidu_ptrlist_layout, container, false);
        aq = new AQuery(mActivity, view);
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.main_list_item_img_default, true);

        // Passes null where the fragment version passes itself, because this list has no fragment
        // owner.
        mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(mActivity,
                null, view, R.layout.yidu_list_item,
                YidumiServerApi.getTagArticles(""+mChannelInfo.tagId, null, null),
                new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {

                    @Override
                    public String getId(ArticleInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, ArticleInfo itemInfo) {
                        ArticleActivity.start(mActivity, itemInfo.id, itemInfo,
                                null, null);
                    }

                    @Override
                    public void drawItemView(AQuery aq, ArticleInfo itemInfo,
                                             int position, View convertView, ViewGroup parent) {
                        // The rows look the same as in the fragment because both use the same
                        // drawItem call with the same two option sets.
                        YiduRankFragment.drawItem(aq, itemInfo, position, convertView, parent,
                                avatarOptions, previewOptions, true, true);
                    }

                    @Override
                    public CommonListHeader getListHeader(ArticleListResponse articleListResponse) {
                        // The response's data object is returned as the header; a null response
                        // gives null.
                        return articleListResponse != null ? articleListResponse.data : null;
                    }

                    @Override
                    public List<ArticleInfo> getListData(ArticleListResponse articleListResponse) {
                        // Null is returned when the response or its data is missing, otherwise the
                        // results list inside data.
                        return articleListResponse != null && articleListResponse.data != null ?
                                articleListResponse.data.results : null;
                    }

                    // The start and finish hooks are left empty.
                    @Override
                    public void getListDataStart(int offset, int limit) {

                    }

                    @Override
                    public void getListDataFinished(String url, ArticleListResponse object, AjaxStatus status) {

                    }
                });
        mListViewUtils.initDisplay();
        mListViewUtils.initData();

        return view;
    }



}
