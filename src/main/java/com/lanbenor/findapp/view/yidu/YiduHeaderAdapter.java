/*
 * Feeds a ViewPager header carousel from a list of CarouselInfo items and adds one extra page at
 * each end so paging can wrap: the first page repeats the last item, and the last page repeats the
 * first. instantiateItem inflates a fresh page, points the shared AQuery at it and maps the pager
 * position to a list index. showInfo then fills that page's image, title and click target. setData
 * only swaps the list reference and does not notify the pager.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CarouselInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

//header 轮播图
public class YiduHeaderAdapter extends PagerAdapter {
    private static final String TAG = TagUtil.getTag(YiduHeaderAdapter.class);
    Activity mActivity;
    List<CarouselInfo> data;
    /**
     * One AQuery is shared by all pages. Each instantiateItem call repoints it at the new page
     * with recycle, so aq.id lookups reach only the page being built.
     */
    AQuery aq;
    private ImageOptions previewOptions;

    public YiduHeaderAdapter(Activity activity) {
        mActivity = activity;
        aq = new AQuery(activity);
        previewOptions = BitmapUtil.getLoadImageOptions(R.drawable.main_list_item_img_default, true);
    }

    public void setData(List<CarouselInfo> data) {
        this.data = data;
    }

    public List<CarouselInfo> getData() {
        return data;
    }

    @Override
    public int getCount() {
        // With three items this returns 5, and pages 0 and 4 are the wrap-around copies. Null or
        // empty data gives 0 rather than 2, so no pages without items appear.
        if (null == data || data.size() == 0) {
            return 0;
        }
        return data.size() + 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    private void showInfo(final CarouselInfo item, int position) {
        String url = null;
        // For type 1 the item's own cover wins, then its article's cover, then its device's cover;
        // if none exist, url stays null. Other types use the item's cover directly.
        if (item.type == 1) {
            if (item.coverfigure != null) {
                url = YidumiServerApi.getImageUrl(item.coverfigure);
            } else if (item.article != null) {
                url = YidumiServerApi.getImageUrl(item.article.coverfigure);
            } else if (item.smartDevice != null){
                url = YidumiServerApi.getImageUrl(item.smartDevice.coverfigure);
            }
        } else {
            url = YidumiServerApi.getImageUrl(item.coverfigure);
        }

        BitmapUtil.loadImage(aq.id(R.id.imageview), url, previewOptions);
        aq.id(R.id.imageview).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 items open their url in ADActivity. Other items open the article screen
                // or the product detail screen, with the article checked first, and do nothing if
                // the item has neither.
                if (item.type == 2) {
                    openUrl(item.url);
                } else {
                    Intent intent = null;
                    if (item.article != null) {
                        intent = new Intent(aq.getContext(), ArticleActivity.class);
                        intent.putExtra("articleId", item.article.id);
                    } else if (item.smartDevice != null) {
                        intent = new Intent(aq.getContext(), ProductDetailActivity.class);
                        intent.putExtra("productId", item.smartDevice.id);
                    }
                    if (intent != null) {
                        aq.getContext().startActivity(intent);
                    }
                }
            }
        });
        TextView titleText = aq.id(R.id.header_name).getTextView();
        // Type 2 titles get the recommend icon on the right. Other titles fall back from name to
        // article title to device name and have any right icon removed; if all three are missing,
        // the text is left as inflated.
        if (item.type == 2) {
            titleText.setText(item.name != null ? item.name : "");
            Drawable drawable = mActivity.getResources().getDrawable(R.drawable.recommend);
            titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        } else {
            if (!TextUtils.isEmpty(item.name)) {
                titleText.setText(item.name);
            } else if (item.article != null) {
                titleText.setText(item.article.title != null ? item.article.title : "");
            } else if (item.smartDevice != null) {
                titleText.setText(item.smartDevice.name != null ? item.smartDevice.name : "");
            }
            titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

    }

    private void openUrl(String url) {
        Intent intent = new Intent(aq.getContext(), ADActivity.class);
        intent.putExtra("url", url);
        mActivity.startActivity(intent);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.main_viewpager_list_item, null);
        // Positions outside the page range return a view that is not attached and never touch
        // data, which also keeps an empty list from being indexed.
        if (position < 0 || position >= getCount()) {
            return view;
        }
        container.addView(view);
        // This has to come before showInfo, which reads every view through aq.
        aq.recycle(view);
        int tempP = 0;
        // With three items, position 0 gives index 2, position 4 gives index 0, and position 2
        // gives index 1.
        if (position == 0) {  //首位是附加页，对应最后一项
            tempP = data.size() - 1;
        } else if (position == getCount() - 1) {    //末位是附加页，对应第一项
            tempP = 0;
        } else {    //其他情况，原head页面数左移一位
            tempP = position - 1;
        }
        CarouselInfo item = data.get(tempP);
        showInfo(item, tempP);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
