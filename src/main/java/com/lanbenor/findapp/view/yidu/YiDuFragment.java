/*
 * Hosts the tabbed reading section: a pager of channel pages whose list comes from the client
 * config's nav.yidu array. onCreateView calls initDisplay, which builds the pager, adapter and tab
 * indicator, then initData. initData uses the cached GlobalConstants.clientConfig when present, or
 * fetches it, stores it and then calls showResult to fill the adapter. A channel's type decides
 * both which fragment class backs its page and which action bar items are shown. The menu is
 * rebuilt both when a page is selected and when the options menu is created. The adapter sorts
 * channels by idx and keeps one fragment per position in pageFragments.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.google.gson.Gson;
import com.viewpagerindicator.ShadowTabIndicator;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.bean.prot30.Response.ClientConfigResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.widget.ViewPagerNoFling;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class YiDuFragment extends SherlockFragment{

    private static final String TAG = TagUtil.getTag(YiDuFragment.class);

    /**
     * These are compared with ChannelInfo.type. Issue-picture channels get their own fragment and
     * menu, sort channels get the sort fragment, and every other value, including 1 and 4, gets
     * YiduRankFragment.
     */
    private static final int TYPE_ARTICLE = 1; // 专题文章
    private static final int TYPE_ISSUEPIC = 2; // 期刊
    private static final int TYPE_SORT = 3; // 文章分类列表
    private static final int TYPE_USER = 4; // 作者

    private AQuery aq;
    private Activity mActivity;
    private ShadowTabIndicator indicator;
    private ViewPagerNoFling pager;
    private YiduFragmentPagerAdapter pagerAdapter;
    private ImageOptions imageOptions;
    private Menu mMenu;
    private Fragment[] pageFragments;
    private MenuInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mActivity = getActivity();
        // Without this call onCreateOptionsMenu is not invoked, and mMenu and mInflater would
        // never be set.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.yidu, container, false);
        aq = new AQuery(mActivity, view);
        // initDisplay must run first, because showResult, which initData may call at once, uses
        // pagerAdapter and indicator.
        initDisplay();
        initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // workaround for Android bug 19917: never save an empty state
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }

    private void initDisplay() {
        pager = (ViewPagerNoFling) aq.id(R.id.yidu_pager).getView();
        pagerAdapter = new YiduFragmentPagerAdapter(getChildFragmentManager());
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);

        indicator = (ShadowTabIndicator) aq.id(R.id.yidu_pager_indicator).getView();
        indicator.setViewPager(pager);
        // The listener is set on the indicator, which receives the pager's page changes once
        // setViewPager has been called.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected(" + position + "/" + pagerAdapter.getCount() + "): "
                        + pagerAdapter.getPageTitle(position));
                // Each selection clears the menu, then adds the type-specific item, search and the
                // settings item, so items are never duplicated between tabs.
                if (TYPE_ISSUEPIC == pagerAdapter.rankLst.get(position).type) {
                    ActionBarUtil.removeAllMenu(mMenu);
                    ActionBarUtil.addIssuePic(getActivity(), mMenu);
                    ActionBarUtil.addSearch(getActivity(), mMenu);
                } else {
                    ActionBarUtil.removeAllMenu(mMenu);
                    ActionBarUtil.addArticle(getActivity(), mMenu);
                    ActionBarUtil.addSearch(getActivity(), mMenu);
                }
                MainActivity.createSettingMenuItem(mMenu,
                                mInflater,
                                YiDuFragment.this.getActivity());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu and inflater are kept so the page-change listener can rebuild items later
        // without a new menu pass.
        mMenu = menu;
        mInflater = inflater;
        if (mActivity != null) {
            boolean isIssuePic = false;
            ActionBarUtil.removeAllMenu(mMenu);
            if (pager != null) {
                int index = pager.getCurrentItem();
                // The bounds check covers the time before config arrives, when getCount is 0 and
                // rankLst is still null.
                if (index >= 0 && index < pagerAdapter.getCount()
                        && TYPE_ISSUEPIC == pagerAdapter.rankLst.get(index).type) {
                    isIssuePic = true;
                    ActionBarUtil.addIssuePic(getActivity(), mMenu);
                }
            }
            if (!isIssuePic) {
                ActionBarUtil.addArticle(getActivity(), mMenu);

            }
            ActionBarUtil.addSearch(getActivity(), mMenu);
            MainActivity.createSettingMenuItem(mMenu, inflater, getActivity());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initData() {
        if (GlobalConstants.clientConfig == null) {
            getClientConfig();
        } else {
            // A config already loaded elsewhere in the process is used without a network request.
            showResult();
        }
    }

    private void getClientConfig() {

        BaseProtocol<ClientConfigResponse> protocol = YidumiServerApi.getClientConfig();
        protocol.callback(new AjaxCallback<ClientConfigResponse>() {
            @Override
            public void callback(String url, ClientConfigResponse object, AjaxStatus status) {
                if (object != null && object.data != null) {
                    // The channel data is stored as JSON in shared preferences and in the global
                    // field. A response with null data leaves the tabs empty, since the callback
                    // does nothing else.
                    SharedPreferencesUtil.setString("v3_ClientConfig","v3_ClientConfig" , new Gson().toJson(object.data));
                    GlobalConstants.clientConfig = object.data;
                    showResult();
                }

            }
        });
        protocol.execute(aq, -1L);
    }

    private void showResult() {
        // Only a non-empty yidu array replaces the data; both adapter and indicator are notified
        // so pages and tab titles are redrawn together.
        if (GlobalConstants.clientConfig != null && GlobalConstants.clientConfig.nav != null
                && GlobalConstants.clientConfig.nav.yidu != null
                && GlobalConstants.clientConfig.nav.yidu.length > 0) {
            pagerAdapter.setData(GlobalConstants.clientConfig.nav.yidu);
            pagerAdapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        }
    }

    public class YiduFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Null until setData runs; getCount and getPageTitle handle that case, but code that calls
         * rankLst.get directly does not.
         */
        List<ChannelInfo> rankLst;

        public YiduFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Insertion sort by idx: each channel is inserted before the first stored channel with a
         * larger idx, and equal idx values keep their input order. For idx 3, 1, 2 the list goes
         * [3], then [1,3], then 2 stops at 3 with index 1, giving [1,2,3].
         */
        public void setData(ChannelInfo[] results) {
            rankLst = new ArrayList<ChannelInfo>();
            for (int i = 0; i < results.length; i++) {
                int index = 0;
                if (rankLst.size() > 0) {

                    for (ChannelInfo tmp : rankLst) {
                        if (results[i].idx < tmp.idx) {
                            break;
                        }
                        index++;
                    }

                }
                // index equal to the size means no larger idx was found, so the channel is
                // appended.
                if (index < rankLst.size()) {
                    rankLst.add(index, results[i]);// 按栏目顺序插入到列表中
                } else {
                    rankLst.add(results[i]);// 添加到最后面
                }
            }
            
            // A fresh array sized to the new list drops every cached fragment from earlier data.
            pageFragments = new Fragment[rankLst.size()];
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so pages are destroyed and getItem runs again.
            return YiduFragmentPagerAdapter.POSITION_NONE; // 解决ViewPager.notifyDataSetChanged刷新

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cache slot is cleared after the base class removes the fragment, so the next
            // getItem for that position creates a new instance.
            super.destroyItem(container, position, object);// 移除销毁的view
            if (pageFragments[position] != null) {
                pageFragments[position] = null;
            }
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;

            // Positions outside the list return null instead of throwing.
            if (position >= 0 && position < getCount()) {

                if (pageFragments[position] == null) { // 判断是否已经存在

                    // Issue-picture and sort types get their own fragments; any other type falls
                    // through to YiduRankFragment.
                    if (TYPE_ISSUEPIC == rankLst.get(position).type) {
                        pageFragments[position] = YiduIssuePicFragment.newInstance(rankLst.get(position));
                    } else if (TYPE_SORT == rankLst.get(position).type) {
                        pageFragments[position] = YiduSortFragment.newInstance(rankLst.get(position));
                    } else {
                        pageFragments[position] = YiduRankFragment.newInstance(rankLst.get(position));
                    }
                    
                    Log.d(TAG,"YiduFragmentPagerAdapter getItem("+position+") new instance!");
                    
                } else {
                    Log.d(TAG,"YiduFragmentPagerAdapter getItem("+position+") reuse instance!");
                }

                f = pageFragments[position];
            }
            
            return f;
        }

        @Override
        public int getCount() {
            return rankLst != null ? rankLst.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // "title" is returned only while rankLst is null; after that the channel name is used.
            return rankLst != null ? rankLst.get(position).name : "title";
        }
    }
}
