/*
 * Shows a pull-to-refresh list of the articles for one channel's tag inside a support-library
 * fragment. newInstance stores the ChannelInfo in the fragment arguments, onCreate reads it back,
 * and onCreateView inflates the list layout and builds a ListViewUtils bound to the tag-articles
 * request for that channel's tagId. The anonymous callback tells ListViewUtils how to identify,
 * open and draw each ArticleInfo, and how to take the header and the item list out of an
 * ArticleListResponse. Row drawing is delegated to YiduRankFragment.drawItem with this fragment's
 * two image option sets.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class YiduSortHotFragment extends Fragment {
    private static final String TAG = TagUtil.getTag(YiduSortHotFragment.class);
    private Activity mActivity;

    private ChannelInfo mChannelInfo;
    private AQuery aq;
    private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;
    private ImageOptions avatarOptions, previewOptions;

    /**
     * Puts the channel into the arguments bundle under the key "channelInfo", the same key
     * onCreate reads, so the channel is still there when the system re-creates the fragment
     * through the empty constructor.
     */
    public static YiduSortHotFragment newInstance(ChannelInfo channelInfo){
        YiduSortHotFragment f = new YiduSortHotFragment();
        Bundle args = new Bundle();
        args.putSerializable("channelInfo", channelInfo);
        f.setArguments(args);
        return f;
    }

    public YiduSortHotFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the channel stays null, so onCreateView depends on the fragment having
        // been made through newInstance.
        mChannelInfo = getArguments() != null ? (ChannelInfo) getArguments().getSerializable("channelInfo") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mActivity = getActivity();
        View view = inflater.inflate(R.layout.yidu_ptrlist_layout, container, false);
        aq = new AQuery(mActivity, view);
        // Placeholder options for the author avatar and the article preview image; drawItemView
        // captures these fields, so every row uses the same pair.
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(
                R.drawable.main_list_item_img_default, true);

        // Passes this fragment as the owner, and builds the request once from the channel's tagId
        // turned into a string by concatenation with an empty string, for example 12 becomes "12".
        mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(getActivity(),
                this, view, R.layout.yidu_list_item,
                YidumiServerApi.getTagArticles(""+mChannelInfo.tagId, null, null),
                new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {

                    @Override
                    public String getId(ArticleInfo itemInfo) {
                        // The article id is what ListViewUtils gets as the identity of each row.
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, ArticleInfo itemInfo) {
                        // Opens the article screen with both the id and the whole item that was
                        // tapped.
                        ArticleActivity.start(mActivity, itemInfo.id, itemInfo,
                                null, null);
                    }

                    @Override
                    public void drawItemView(AQuery aq, ArticleInfo itemInfo,
                                             int position, View convertView, ViewGroup parent) {
                        YiduRankFragment.drawItem(aq, itemInfo, position, convertView, parent,
                                avatarOptions, previewOptions, true, true);
                    }

                    @Override
                    public CommonListHeader getListHeader(ArticleListResponse articleListResponse) {
                        // The response's data object doubles as the list header, since it is a
                        // CommonListHeader; a null response gives a null header.
                        return articleListResponse != null ? articleListResponse.data : null;
                    }

                    @Override
                    public List<ArticleInfo> getListData(ArticleListResponse articleListResponse) {
                        // Returns the results inside data, or null when either the response or its
                        // data is missing.
                        return articleListResponse != null && articleListResponse.data != null ?
                                articleListResponse.data.results : null;
                    }

                    // Both request hooks are left empty, so this list reacts to neither the start
                    // nor the end of a page load.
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



    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a placeholder entry before the superclass saves, so the saved bundle always holds
        // at least one value.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }
}
