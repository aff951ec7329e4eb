/*
 * Shows the product screen as a tab pager with one product list page per channel, plus a filter
 * panel that slides down from the top. The channel list comes from the global client config. If
 * that config is not loaded yet it is fetched once, stored in shared preferences and in the global
 * field, and then turned into pages. The pager adapter sorts the channels by idx and keeps each
 * live page fragment in the outer pageFragments array. filtrate reads that array to pass filter
 * choices from ProductFilterFragment to the visible ProductListFragment. The filter fragment is
 * told the tagId of the first channel when data arrives, and of the selected channel on each tab
 * change.
 */
package com.lanbenor.findapp.view.product;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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
import com.lanbenor.findapp.view.search.SearchProductActivity;
import com.lanbenor.findapp.widget.ViewPagerNoFling;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.SharedPreferencesUtil;
import com.lanbenor.framework.widget.SlidingLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the filter fragment as its OnFilterAction, so filter results come back
 * through filtrate.
 */
public class ProductFragment extends SherlockFragment implements OnFilterAction{
    private final static String TAG = TagUtil.getTag(ProductFragment.class);

    /**
     * The menu and inflater from the latest onCreateOptionsMenu call are kept so the action bar
     * items can be rebuilt from them.
     */
    private Menu mMenu;
    private MenuInflater mInflater;

    /**
     * Set in onCreateView; the cast means this fragment can only be hosted by MainActivity.
     */
    private MainActivity mActivity;
    private AQuery aq;

    private ViewPagerNoFling pager;
    private ProductFragmentPagerAdapter pagerAdapter;
    /**
     * Holds one slot per sorted channel, filled by the adapter as pages are created and cleared as
     * they are destroyed. It stays null until the adapter's setData runs, and filtrate does
     * nothing while it is null.
     */
    private Fragment[] pageFragments;
    private ShadowTabIndicator indicator;

    private ViewGroup slidingMask;
    /**
     * Public so code outside this class can open or close the filter layer.
     */
    public SlidingLayer slidingView;
    /**
     * Created in initDisplay before any config data arrives, so setData and page changes can
     * always pass it a tagId.
     */
    private ProductFilterFragment mProductFilter;

    private ImageOptions imageOptions;

    /**
     * Builds the views and then loads data, in that order, because showResult and setData use the
     * pager adapter, indicator and filter fragment that initDisplay creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.product_layout, container, false);
        aq = new AQuery(mActivity, view);
        initDisplay();
        initData();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        mInflater = inflater;

        // The menu is only rebuilt once onCreateView has set mActivity. Existing items are cleared
        // first so the search and setting items are not added twice.
        if(mActivity != null) {
            ActionBarUtil.removeAllMenu(mMenu);
            ActionBarUtil.addSearch(this.getActivity(), mMenu, SearchProductActivity.class);
            MainActivity.createSettingMenuItem(mMenu, mInflater, this.getActivity());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fixed placeholder entry is written on every save, so the saved bundle is never empty.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy"); //workaround android bug: #19917
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDisplay() {
        //init main pager
        pager = (ViewPagerNoFling)aq.id(R.id.product_pager).getView();
        // The child fragment manager is used because the list pages are nested inside this
        // fragment.
        pagerAdapter = new ProductFragmentPagerAdapter(getChildFragmentManager());
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(pagerAdapter);

        indicator = (ShadowTabIndicator)aq.id(R.id.product_pager_indicator).getView();
        // The indicator takes over the pager's page-change events, so tab changes are handled by
        // the listener set on the indicator below.
        indicator.setViewPager(pager);

        //init product filter fragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        mProductFilter = new ProductFilterFragment();
        // Filter results are routed back to this fragment's filtrate.
        mProductFilter.setOnFilterAction(this);
        ft.replace(R.id.product_topLayout, mProductFilter);
        ft.commit();

        // On each tab change the filter is reset, given the new channel's tagId and closed, so
        // filter choices never carry over between channels.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                mProductFilter.reSet();
                // The list is only read when it has entries. This assumes setData has already run,
                // which happens before any tab can be selected.
                if(pagerAdapter.getRankLst().size() > 0) {
                    mProductFilter.setTagId(pagerAdapter.getRankLst().get(position).tagId);
                }

                slidingView.closeLayer(true);
            }
        });
        //init slidingView
        slidingView = (SlidingLayer)aq.id(R.id.product_topMenu).getView();
        // Finger sliding is turned off, so the layer opens and closes only through the filter
        // button, the mask and code.
        slidingView.setSlidingEnabled(false);

        //Mask Layout
        slidingMask = (ViewGroup)aq.id(R.id.product_topMask).getView();
        // The mask is shown while the layer is open. The filter button's tag records the next
        // action: "0" means a click closes the layer, "1" means a click opens it.
        slidingView.setOnInteractListener(new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpen() {
                slidingMask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClose() {
                slidingMask.setVisibility(View.GONE);
            }

            @Override
            public void onOpened() {
                aq.id(R.id.btn_filter).text("取消");
                aq.id(R.id.btn_filter).tag("0");
            }

            @Override
            public void onClosed() {
                aq.id(R.id.btn_filter).text("筛选");
                aq.id(R.id.btn_filter).tag("1");
            }
        });
        // Tapping the dimmed area outside the open panel closes it.
        slidingMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingView.closeLayer(true);
            }
        });

        aq.id(R.id.btn_filter).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the button's tag having been set to "1" or "0". Until the layer has
                // first opened or closed, the tag comes only from the layout.
                if(v.getTag().equals("1")) {
                    slidingView.openLayer(true);
                }else {
                    slidingView.closeLayer(true);
                }
            }
        });
    }

    /**
     * Uses the global config when it is already loaded, so the network request is only made the
     * first time.
     */
    private void initData() {
        //request the config if not loaded yet, otherwise show it
        if(GlobalConstants.clientConfig == null) {
            getClientConfig();
        }else {
            showResult();
        }
    }

    //from http request
    private void getClientConfig() {
        // On success the config data is saved as JSON under "v3_ClientConfig" and made global
        // before the pages are built. A null response or null data leaves everything as it was,
        // with no retry.
        BaseProtocol<ClientConfigResponse> req = YidumiServerApi.getClientConfig();
        req.callback(new AjaxCallback<ClientConfigResponse>() {
            public void callback(String url, ClientConfigResponse object, AjaxStatus status) {

                if(object != null && object.data != null) {
                    //save it to preferences
                    SharedPreferencesUtil.setString("v3_ClientConfig", "v3_ClientConfig", new Gson().toJson(object.data));
                    //update global cfg
                    GlobalConstants.clientConfig = object.data;
                    //show it
                    showResult();
                }
            }
        });

        //execute
        req.execute(aq, -1L);
    }

    /**
     * Pages are only rebuilt when the config has a non-empty nav.smartDevice array, so setData
     * never sees null or empty input from here.
     */
    private void showResult() {
        if(GlobalConstants.clientConfig != null && GlobalConstants.clientConfig.nav != null &&
                GlobalConstants.clientConfig.nav.smartDevice != null && GlobalConstants.clientConfig.nav.smartDevice.length > 0) {
            pagerAdapter.setData(GlobalConstants.clientConfig.nav.smartDevice);
            // Because getItemPosition returns POSITION_NONE, this notify rebuilds every existing
            // page from the freshly sorted list. The indicator is notified as well so its tab
            // titles match.
            pagerAdapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        }
    }

    /**
     * Only acts on the currently shown page. An order of "time" reloads that page without filters;
     * any other value, including null, sends all four values to ProductListFragment.filtrate. The
     * page's slot can be null if it is not instantiated.
     */
    @Override
    public void filtrate(String order, String status, String brand, String q) {
        if(pageFragments != null) {
            slidingView.closeLayer(true);
            if(order != null && order.equals("time")) {
                if(pageFragments[pager.getCurrentItem()] != null){
                    ((ProductListFragment)pageFragments[pager.getCurrentItem()]).filtrateDefault();
                }
            }else {
                if(pageFragments[pager.getCurrentItem()] != null){
                    ((ProductListFragment)pageFragments[pager.getCurrentItem()]).filtrate(order, status, brand, q);
                }
            }
        }
    }

    /**
     * Builds the pager pages from the channel list, sorted by idx, and writes the live fragments
     * into the outer pageFragments array.
     */
    public class ProductFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /*
         * idx 排序
         */
        public List<ChannelInfo> rankLst;

        public ProductFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public List<ChannelInfo> getRankLst(){
            return rankLst;
        }

        /**
         * Insertion sort by idx. Each channel goes in front of the first stored entry with a
         * larger idx, so entries with equal idx keep their input order. Example: idx values 3, 1,
         * 3 give [3], then [1, 3], then p reaches 2 for the last one and it is appended, giving
         * [1, 3, 3].
         */
        public void setData(ChannelInfo[] data) {
            /*
             * idx 排序
             */
            rankLst = new ArrayList<ChannelInfo>();
            for(int i=0; i<data.length; i++){
                // p counts the stored entries whose idx is less than or equal to the new one.
                int p = 0;
                if(rankLst.size() > 0){
                    for(ChannelInfo rank: rankLst){
                        if(data[i].idx < rank.idx){
                            break;
                        }
                        p++;
                    }
                }
                // When p equals the list size, no entry has a larger idx, so the item is appended
                // at the end.
                if(p < rankLst.size()){
                    rankLst.add(p, data[i]);
                }else{
                    rankLst.add(data[i]);
                }
            }
            // The array is replaced with one of the new size, so references to fragments of the
            // old list are dropped.
            pageFragments = new Fragment[rankLst.size()];
            // The filter starts on the first sorted channel, which is the page shown after a
            // rebuild.
            if(rankLst.size() > 0) {
                mProductFilter.setTagId(rankLst.get(0).tagId);
            }
        }

        /**
         * Returning POSITION_NONE makes the pager destroy and re-create every page whenever
         * notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The slot is cleared after the base class removes the fragment, so getItem builds a
            // new page next time.
            super.destroyItem(container, position, object);
            if(pageFragments[position] != null){
                pageFragments[position] = null;
            }
        }

        /**
         * Stores whatever the base class returns, which can be a fragment restored from saved
         * state rather than one made by getItem, so pageFragments tracks the real pages.
         */
        @Override
        public Object instantiateItem(ViewGroup object, int position) {
            pageFragments[position] = (Fragment) super.instantiateItem(object, position);
            return pageFragments[position];
        }

        /**
         * Out-of-range positions return null. Otherwise the page fragment is created from its
         * channel only if the slot is empty, and then reused.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if(position < 0 || position >= getCount()) {
                return null;
            }

            if(position >= 0 && pageFragments[position] == null) {
                pageFragments[position] = ProductListFragment.newInstance(rankLst.get(position));
            }
            fragment = pageFragments[position];
            return fragment;
        }

        /**
         * Stays at zero until setData has run, so the pager shows no pages before the config
         * arrives.
         */
        @Override
        public int getCount() {
            return rankLst != null ? rankLst.size() : 0;
        }

        /**
         * Tab titles are the channel names, in sorted order.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return rankLst.get(position).name;
        }
    }
}
