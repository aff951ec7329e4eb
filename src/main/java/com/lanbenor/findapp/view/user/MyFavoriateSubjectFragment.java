/*
 * Shows a paged list of the subjects collected by the user whose id comes in through the fragment
 * arguments. onCreate reads that id, and onCreateView hands a getCollectSubjects request to
 * ListViewUtils. ListViewUtils then calls back into this fragment to get item ids, open a
 * subject's detail screen, draw rows through MySubjectActivity.drawItem and pull the header and
 * results out of each response. The fragment is registered with EventBus from onCreateView until
 * onDestroyView. While registered, a MarkChangeEvent that carries a subject makes the list reload
 * its first page.
 */
package com.lanbenor.findapp.view.user;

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
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.SubjectListResponse;
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.framework.util.BitmapUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyFavoriateSubjectFragment extends Fragment {

    private static final String TAG = TagUtil.getTag(MyFavoriateSubjectFragment.class);

    private static final int PAGE_NUM = 15;
    private Activity mActivity;
    private String userId;

    private AQuery aq;
    private ImageOptions avatarOptions;
    private ListViewUtils<SubjectInfo, SubjectListResponse> mListViewUtils;


    public static MyFavoriateSubjectFragment newInstance(String userId) {
        MyFavoriateSubjectFragment f = new MyFavoriateSubjectFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays null and is passed unchanged to the request built in
        // onCreateView.
        userId = getArguments() != null ? getArguments().getString("userId") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.yidu_ptrlist_layout, container, false);
        aq = new AQuery(mActivity, view);
        // Registration is paired with the unregister in onDestroyView, so each created view
        // registers exactly once. Main-thread events cannot arrive before mListViewUtils is
        // assigned further down this same method.
        EventBus.getDefault().register(this);

        // Must be set before the list draws rows, because drawItemView reads this field for every
        // row.
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);

        mListViewUtils = new ListViewUtils<SubjectInfo, SubjectListResponse>(getActivity(), this, view, R.layout.subject_listview_item, YidumiServerApi.getCollectSubjects(userId, null),
                new ListViewUtils.Callback<SubjectInfo, SubjectListResponse>() {
                    @Override
                    public String getId(SubjectInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, SubjectInfo itemInfo) {
                        SubjectDetailActivity.start(MyFavoriateSubjectFragment.this.getActivity(), itemInfo);
                    }

                    @Override
                    public void drawItemView(AQuery aq, SubjectInfo itemInfo, int position, View convertView, ViewGroup parent) {
                        MySubjectActivity.drawItem(aq, itemInfo, position, convertView, parent, avatarOptions);
                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {

                    }

                    @Override
                    public void getListDataFinished(String url, SubjectListResponse result, AjaxStatus status) {

                    }

                    @Override
                    public CommonListHeader getListHeader(SubjectListResponse response) {
                        // The response's data object serves as the list header and also holds the
                        // results list, so both getters read the same field.
                        return response != null ? response.data : null;
                    }

                    @Override
                    public List<SubjectInfo> getListData(SubjectListResponse response) {
                        return response != null && response.data != null ? response.data.results : null;
                    }
                }).cacheTime(-1);
        // initDisplay comes before initData so the list view is ready when the first page arrives.
        mListViewUtils.initDisplay();
        mListViewUtils.initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //This fix android bug 19917
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");

        super.onSaveInstanceState(outState);
    }

    //实时处理用户行为，刷新列表
    public void onEventMainThread(MarkChangeEvent event) {
        // Events without a subject are ignored. Otherwise the list restarts from its first page.
        if (event.subjectInfo != null) {
            mListViewUtils.reloadFirstPage();
        }

    }

}
