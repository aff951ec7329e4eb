/*
 * Lists the products a user has saved as favourites, for the product tab of MyFavoriateActivity.
 * It follows the same flow as the article tab: the user id travels through fragment arguments, and
 * onCreateView builds a ListViewUtils around a getCollectProducts request. Rows are drawn by
 * ProductListFragment.drawItem and open ProductDetailActivity when tapped. The fragment listens on
 * EventBus between onCreateView and onDestroyView and reloads the first page only for mark changes
 * that carry a product.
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
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.bean.prot30.Response.ProductListResponse;
import com.lanbenor.findapp.event.MarkChangeEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.product.ProductListFragment;
import com.lanbenor.framework.util.BitmapUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyFavoriateProductFragment extends Fragment {
    private static final String TAG = TagUtil.getTag(MyFavoriateProductFragment.class);
    private static final int PAGE_NUM = 15;

    private AQuery aq;

    private ListViewUtils<ProductInfo, ProductListResponse> mListViewUtils;

    private ImageOptions previewOptions;

    private Activity mActivity;

    private String userId;

    /**
     * Stores the id, possibly null, under the "userId" key that onCreate reads back.
     */
    public static MyFavoriateProductFragment newInstance(String userId) {
        MyFavoriateProductFragment f = new MyFavoriateProductFragment();

        // Supply userId as an argument.
        Bundle args = new Bundle();
        args.putString("userId", userId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No fallback to the current member: a null id here goes into the request unchanged.
        this.userId = getArguments() != null ? getArguments().getString("userId") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        View view = inflater.inflate(R.layout.yidu_ptrlist_layout, container, false);

        aq = new AQuery(mActivity, view);

        // Pairs with the unregister in onDestroyView. Registering again without that unregister
        // would make EventBus reject a second registration of the same subscriber.
        EventBus.getDefault().register(this);

        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
        // Rows use product_list_item; the preview image options are created just above so they
        // exist before any row is drawn.
        mListViewUtils = new ListViewUtils<ProductInfo, ProductListResponse>(getActivity(), this, view, R.layout.product_list_item,
                YidumiServerApi.getCollectProducts(userId, null),
                new ListViewUtils.Callback<ProductInfo, ProductListResponse>() {

                    @Override
                    public String getId(ProductInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, ProductInfo itemInfo) {
                        // Opens the product detail screen with the product's id and the already
                        // loaded info object.
                        ProductDetailActivity.start(getActivity(), itemInfo.id, itemInfo, null, null);
                    }

                    // The same false flag is passed to ProductListFragment.drawItem for every row
                    // in this list.
                    @Override
                    public void drawItemView(AQuery aq, ProductInfo itemInfo, int position,
                                             View convertView, ViewGroup parent) {
                        // 不带评论
                        ProductListFragment.drawItem(aq, itemInfo, position, convertView, parent, previewOptions, false);

                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {

                    }

                    @Override
                    public void getListDataFinished(String url, ProductListResponse result, AjaxStatus status) {

                    }

                    // Both extractors return null instead of failing when the response or its data
                    // part is missing.
                    @Override
                    public CommonListHeader getListHeader(ProductListResponse response) {
                        return response != null ? response.data : null;
                    }

                    @Override
                    public List<ProductInfo> getListData(ProductListResponse response) {
                        return response != null && response.data != null ? response.data.results : null;
                    }
                });
        // Cache time is set before the list display is initialised and before the first page is
        // requested.
        mListViewUtils.cacheTime(-1);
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
        // Adds one placeholder entry before the superclass saves, so the saved state bundle is
        // never empty.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }

    /**
     * Mark changes that carry no product leave this list alone; the first page reloads only when
     * the event holds a product.
     */
    public void onEventMainThread(MarkChangeEvent event) {
        if (event.productInfo != null) {
            mListViewUtils.reloadFirstPage();
        }
    }
}
