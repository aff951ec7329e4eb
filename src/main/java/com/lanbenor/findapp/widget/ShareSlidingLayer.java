/*
 * Share sheet that slides a SlidingLayer holding the share layout over a parent view and reports
 * which share target the user picked. The constructor sets up the layer, an optional title and the
 * share buttons; open adds the layer to the parent sized to it and slides it in, and close slides
 * it out and removes it. Each share button calls the given Item with its ShareMode and then closes
 * the sheet.
 */
package com.lanbenor.findapp.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.widget.SlidingLayer;

public class ShareSlidingLayer {

    private Context mContext;
    private ViewGroup dockView, parentView;
    private SlidingLayer topLayer;
    private EditText package_adjust_fail_input_used_edit;
    private SlidingLayer.OnInteractListener mListener;
    private AQuery aq;


    /**
     * The parent is optional, with the activity window's decor view used when it is null; title
     * and item may also be null.
     */
    public ShareSlidingLayer(final Activity activity, ViewGroup parent,
                             SlidingLayer.OnInteractListener listener,
                             String title,
                             final Item item) {
        this.mContext = activity;
        this.mListener = listener;
        this.dockView = (ViewGroup) activity.getWindow().getDecorView();
        if (parent != null) {
            parentView = parent;
        } else {
            parentView = dockView;
        }
        topLayer = new SlidingLayer(mContext);
        topLayer.setContent(R.layout.share_layout);
        topLayer.setMaskMode(2, 0.8f, 0.0f);
        topLayer.setStickMode(5);
        // Taps outside the content do not close the sheet, so it closes only through the buttons
        // or an explicit close call.
        topLayer.setCloseOnTapEnabled(false);
        topLayer.setOnInteractListener(listener);
        // AQuery is scoped to the layer, so the id lookups below find views inside the share
        // layout.
        aq = new AQuery(activity, topLayer);

        if (title != null) {
            aq.id(R.id.share_top_text).text(title);
        }

        // Cancel only closes the sheet and reports nothing to the item.
        aq.id(R.id.share_cancel_button).clicked(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                close();

            }
        });
        // Every share button below follows the same pattern: call the item with its mode when an
        // item was given, then close the sheet.
        aq.id(R.id.share_weixincircle_button).clicked(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.onClick(v, YidumiServerApi.ShareMode.weixincircle);
                }
                close();
            }
        });

        aq.id(R.id.share_qq_button).clicked(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.onClick(v, YidumiServerApi.ShareMode.qq);
                }
                close();
            }
        });

        aq.id(R.id.share_weibo_button).clicked(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.onClick(v, YidumiServerApi.ShareMode.weibo);
                }
                close();
            }
        });

        aq.id(R.id.share_face2face_button).clicked(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.onClick(v, YidumiServerApi.ShareMode.face2face);
                }
                close();
            }
        });

        aq.id(R.id.share_weixin_button).clicked(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.onClick(v, YidumiServerApi.ShareMode.weixin);
                }
                close();
            }
        });

    }


    /**
     * Only acts while the layer is open, so a second call does nothing; the layer is removed from
     * the parent right after the closing slide is started.
     */
    public void close() {
        if (topLayer.isOpened()) {
            topLayer.closeLayer(true);
            parentView.removeView(topLayer);
        }
    }

    /**
     * Only acts while the layer is closed; it adds the layer at the parent's current width and
     * height and sets its bounds directly so it has a size before the opening slide starts. A
     * parent that has not been laid out yet reports 0 by 0.
     */
    public void open() {
        if (!topLayer.isOpened()) {
            int w = parentView.getWidth();
            int h = parentView.getHeight();
            parentView.addView(topLayer, w, h);
            topLayer.layout(parentView.getLeft(), parentView.getTop(),
                    parentView.getLeft() + w, parentView.getTop() + h);
            topLayer.openLayer(true);
        }
    }


    public interface Item{
        void onClick(View v, YidumiServerApi.ShareMode shareMode);
    }

}
