/*
 * Shows one channel's product list, loaded page by page through ListViewUtils with a request built
 * from the channel's tagId. The channel whose idx is 1 also gets a looping image carousel as a
 * list header. The carousel shows cached data first, refreshes it when the cache is old, and is
 * advanced every 5 seconds by CtrlAutoScroll while the fragment is resumed. filtrate and
 * filtrateDefault swap in a new request and reload from the first page. Favourite changes posted
 * on the EventBus update both the cached item and its visible row.
 */
package com.lanbenor.findapp.view.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.viewpagerindicator.PageIndicator;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CarouselInfo;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.Response.CarouselsResponse;
import com.lanbenor.findapp.bean.prot30.Response.ProductListResponse;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.yidu.YiduHeaderAdapter;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Expects to be created through newInstance, because onCreateView reads mChannelInfo.tagId without
 * a null check.
 */
public class ProductListFragment extends SherlockFragment {
    private final static String TAG = TagUtil.getTag(ProductListFragment.class);

    private AQuery aq;

    /**
     * Read from the arguments in onCreate. The channel's tagId builds every request, and its idx
     * decides whether the carousel header is added.
     */
    private ChannelInfo mChannelInfo;

    /**
     * Owns the list view, its paging and its cached items, driven by the callback defined in
     * onCreateView.
     */
    private ListViewUtils<ProductInfo, ProductListResponse> mListViewUtils;

    private ImageOptions previewOptions;

    private YiduHeaderAdapter headerAdapter;

    /**
     * Created in onCreateView, so onResume and onPause assume the view has already been built.
     */
    private CtrlAutoScroll mAutoScroll;

    //init method
    public static ProductListFragment newInstance(ChannelInfo channelInfo) {
        // The channel is passed in the arguments bundle rather than a field, so it is still
        // available when the system re-creates the fragment from saved state.
        ProductListFragment f = new ProductListFragment();
        Bundle args = new Bundle();
        args.putSerializable("channelInfo", channelInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Is null when no arguments were set.
        mChannelInfo = getArguments() != null ?
                (ChannelInfo)getArguments().getSerializable("channelInfo") : null;
    }

    /**
     * The header view must be added before initDisplay, and initData must run before
     * reloadFirstPage fetches the first page for this channel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yidu_page_layout, container, false);
        aq = new AQuery(getActivity(), view);

        // Registered here and unregistered in onDestroyView, so favourite events only reach this
        // page while its view exists.
        EventBus.getDefault().register(this);

        // The carousel adapter and auto-scroller are made before initListHeader, which binds the
        // adapter to the header pager.
        headerAdapter = new YiduHeaderAdapter(getActivity());
        mAutoScroll = new CtrlAutoScroll();
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);

        mListViewUtils = new ListViewUtils<ProductInfo, ProductListResponse>(getActivity(),
                this, view, R.layout.product_list_item,
                YidumiServerApi.getProducts("" + mChannelInfo.tagId, null),
                new ListViewUtils.Callback<ProductInfo, ProductListResponse>() {
            @Override
            public String getId(ProductInfo itemInfo) {
                return itemInfo.id;
            }

            @Override
            public void itemClick(int position, ProductInfo itemInfo) {
                Intent intent = new Intent(aq.getContext(), ProductDetailActivity.class);
                intent.putExtra("productInfo", itemInfo);
                startActivity(intent);
            }

            @Override
            public void drawItemView(AQuery aq, ProductInfo itemInfo, int position, View convertView, ViewGroup parent) {
                drawItem(aq, itemInfo, position, convertView, parent, previewOptions, true);
            }

            @Override
            public CommonListHeader getListHeader(
                    ProductListResponse rsp) {
                return rsp != null ? rsp.data : null;
            }

            @Override
            public List<ProductInfo> getListData(ProductListResponse rsp) {
                return rsp != null && rsp.data != null ? rsp.data.results : null;
            }

            // Each time ListViewUtils reports a load start, the carousel request runs again, so a
            // list refresh also refreshes the header.
            @Override
            public void getListDataStart(int offset, int limit) {
                initHeaderData();
            }

            @Override
            public void getListDataFinished(String url, ProductListResponse rsp,
                    AjaxStatus status) { /*no op*/}
        }).addListHeader(initListHeader());
        // initHeaderData runs here as well, so the carousel is filled before the first list load
        // starts.
        mListViewUtils.initDisplay();
        //load header carousel
        initHeaderData();

        //init refreshable listview
        mListViewUtils.initData();
        mListViewUtils.reloadFirstPage();
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Replaces the list request with the unfiltered one for this channel and reloads from the
     * first page.
     */
    public void filtrateDefault() {
        mListViewUtils.setRequest(
                (YidumiServerApi) YidumiServerApi.getProducts("" + mChannelInfo.tagId, null)).
                reloadFirstPage();
    }

    /**
     * Same as filtrateDefault, but the request also carries the order, status, brand and query
     * values.
     */
    public void filtrate(String order, String status, String brand, String q) {
        mListViewUtils.setRequest(
                (YidumiServerApi) YidumiServerApi.getProducts("" + mChannelInfo.tagId, null, order, status, brand, q)).
                reloadFirstPage();
    }

    /**
     * Static and parameterised, so it only uses what it is given. It assumes productInfo.sales is
     * not null.
     */
    public static void drawItem(AQuery aq, ProductInfo productInfo, int position, View convertView, ViewGroup parent, ImageOptions previewOptions, boolean showMark) {
        // 原图
        if (productInfo.coverfigure != null) {
            // The cover is loaded with the given image options and without a delay.
            String preview_url = YidumiServerApi.getImageUrl(productInfo.coverfigure);
            boolean shouldDelay = false;
            BitmapUtil.loadImageEx(aq.id(R.id.product_listitem_image), preview_url, previewOptions, shouldDelay);
        } else {
            // Products with no cover show the null-image drawable, so a reused row never keeps an
            // old image.
            aq.id(R.id.product_listitem_image).image(R.drawable.main_header_item_img_null);
        }
        // title
        aq.id(R.id.product_listitem_title_text).text(productInfo.name != null ? productInfo.name : "");
        // price
        aq.id(R.id.product_listitem_price).text("￥" + productInfo.sales.price);

        // mark if is my favor
        if(showMark && IdsUtils.isMyFavProduct(productInfo.id))
            aq.id(R.id.product_listitem_leftmark).visible();
        else {
            // Made invisible rather than gone, so rows keep the same layout whether or not they
            // are marked.
            aq.id(R.id.product_listitem_leftmark).invisible();
        }
    }

    /**
     * Moves the carousel forward one page every 5000 ms. It wraps from the last page to page 0,
     * and onPageSelected then jumps from there to the matching real page. bRunning records whether
     * a tick is scheduled.
     */
    class CtrlAutoScroll {
        /**
         * Reposts itself after each move. If the view with the pager id is not found, the runnable
         * stops without reposting, which ends the loop.
         */
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ViewPager vp = (ViewPager)aq.id(R.id.viewpager).getView();
                if(vp != null) {
                    int count = headerAdapter.getCount();
                    int current_idx = vp.getCurrentItem();
                    int next_idx = current_idx + 1;
                    // Example: with a count of 5, from page 3 the next page is 4, and from page 4
                    // it goes back to page 0.
                    if(next_idx < count) {
                        vp.setCurrentItem(next_idx, true);
                    }else {
                        vp.setCurrentItem(0, true);
                    }
                    AQUtility.postDelayed(runnable, 5000);
                }
            }
        };

        /**
         * Checked before starting so the runnable is not posted twice, which would make the
         * carousel advance twice as often.
         */
        public boolean bRunning = false;

        /**
         * Removes the pending post, so no tick runs after a pause.
         */
        private void stopAutoScroll() {
            bRunning = false;
            AQUtility.removePost(runnable);
        }

        /**
         * Does not cancel an earlier post, so callers first check bRunning or call stopAutoScroll.
         */
        private void startAutoScroll() {
            bRunning = true;
            AQUtility.postDelayed(runnable, 5000);
        }
    }

    /**
     * Returns null unless this channel's idx is 1. Only that channel shows the carousel header.
     */
    private View initListHeader(){
        View header = null;
        if(mChannelInfo != null && mChannelInfo.idx == 1) {
            header = aq.inflate(null, R.layout.yidu_list_header, null);

            // bind pager
            final ViewPager viewPager = (ViewPager)header.findViewById(R.id.viewpager);
            viewPager.setAdapter(headerAdapter);
            // bind pageindicator
            PageIndicator pageIndicator = (PageIndicator)header.findViewById(R.id.indicator);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int index) {
                }

                @Override
                public void onPageScrolled(int index, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int index) {
                    // wrap around at the first and last pages
                    int id = index;
                    // Assumes the adapter shows the data with one extra page at each end. Example:
                    // with 3 items the pages are 0 to 4. Page 0 jumps to page 3 and page 4 jumps
                    // to page 1, without animation, so scrolling appears endless.
                    List<CarouselInfo> data = headerAdapter.getData();
                    if(data == null) {
                        return;
                    }
                    if(index == 0) {
                        id = data.size();
                    }else if(index == data.size()+1) {
                        id = 1;
                    }
                    // Only jumps when the page was an edge page. Otherwise setCurrentItem would
                    // fire this listener again for the same page.
                    if(index != id) {
                        viewPager.setCurrentItem(id, false);
                    }
                }
            });

            // set current page to 1 instead of 0
            pageIndicator.setCurrentItem(1);
        }
        // Page 1 is the first real item, because page 0 is the wrap-around page.
        return header;
    }

    /**
     * Skipped when the channel has no tagId. The carousel request is also made for channels that
     * have no header.
     */
    private void initHeaderData() {
        if(mChannelInfo.tagId != null) {
            BaseProtocol<CarouselsResponse> headerRequest = YidumiServerApi.getProductCarousel("" + mChannelInfo.tagId);

            headerRequest.callback(new AjaxCallback<CarouselsResponse>() {
                public void callback(String url, CarouselsResponse result, AjaxStatus status) {
                    if(AQUtility.isDebug()) {
                        Log.i(TAG, "getArticleCarousel() return from " + status.getSource() + ".\n" + new Gson().toJson(result));
                    }

                    // A missing result or missing result list shows a network error toast and
                    // leaves the current carousel as it is.
                    if(result == null || result.data == null || result.data.results == null) {
                        CommonUtil.toast(Toast.LENGTH_SHORT, "网络错误！");
                        return;
                    }

                    // The result is ignored once the fragment is detached from its activity.
                    if(getActivity() != null) {
                        showHeader(result.data.results);
                    }
                }
            });

            /*
             * show cache result now and then request it again
             */
            //show cache now
            CarouselsResponse cacheRst = headerRequest.getCacheResult(0L);
            if(cacheRst != null && cacheRst.data != null && cacheRst.data.results != null) {
                showHeader(cacheRst.data.results);
            }
            //request again if cache time expired
            if(headerRequest.isCacheExpired(GlobalConstants.DefaultCacheRefreshTime)) {
                // Cached results, if any, are shown first. The network request only runs when the
                // cache is older than DefaultCacheRefreshTime, and its callback then replaces the
                // carousel again.
                headerRequest.execute(aq, -1L);
            }
        }
    }

    /**
     * Scrolling always stops first. It only restarts when the list is non-empty, so an empty
     * result keeps the old data and leaves the carousel still.
     */
    private void showHeader(List<CarouselInfo> result) {
        if(mAutoScroll.bRunning) {
            mAutoScroll.stopAutoScroll();
        }
        if(result!=null && result.size()>0) {
            headerAdapter.setData(result);
            headerAdapter.notifyDataSetChanged();
            // start auto scroll
            mAutoScroll.startAutoScroll();
        }
    }

    /**
     * Scrolling starts on resume even before carousel data exists. The runnable then cycles over
     * whatever page count the adapter reports.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!mAutoScroll.bRunning) {
            mAutoScroll.startAutoScroll();
        }
    }

    /**
     * Always stopped when paused, so the runnable never moves a pager that is off screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        mAutoScroll.stopAutoScroll();
    }

    /**
     * EventBus calls this on the main thread, so views can be changed directly. Events for
     * products not on this page have no effect.
     */
    public void onEventMainThread(final MarkChangeEvent markEvent){
        if(markEvent.productInfo != null) {
            // A negative position means the product is not in this list's adapter.
            int pos = mListViewUtils.getAdapter().getItemPosById(markEvent.productInfo.id);
            if(pos >= 0) {
                // The cached item and the displayed item are both updated, so the mark survives a
                // redraw from cache and changes the visible row right away.
                mListViewUtils.modifyCacheItem(pos, new ListViewUtils.Item<ProductInfo>() {
                    @Override
                    public boolean modify(ProductInfo item_info) {
                        item_info.isCollected = markEvent.bAddEvent;
                        return true;
                    }
                } );
                mListViewUtils.refreshItemViewByPos(pos, new ListViewUtils.Item<ProductInfo>() {
                    @Override
                    public boolean modify(ProductInfo item_info) {
                        item_info.isCollected = markEvent.bAddEvent;
                        return true;
                    }

                }, new ListViewUtils.ItemView<ProductInfo>() {
                    @Override
                    public void draw(ProductInfo info, View convertView) {
                        //refresh product mask image view
                        View mView = convertView.findViewById(R.id.product_listitem_leftmark);
                        // Matches drawItem by using INVISIBLE rather than GONE, so the row layout
                        // does not shift.
                        if(info.isCollected)
                            mView.setVisibility(View.VISIBLE);
                        else {
                            mView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }
}
