/*
 * Lays a comment-entry sliding panel over an activity and passes the entered text to an Item
 * callback. The constructor builds the panel and wires its buttons, open() adds it to the parent
 * view at the bottom, and close() slides it shut and removes it. open() and close() both check
 * isOpened(), so repeated calls do nothing.
 */
package com.lanbenor.findapp.view.comment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;
import com.lanbenor.framework.widget.SlidingLayer.OnInteractListener;

public class AddCommentSlidingLayer {
    private Context mContext;
    private ViewGroup dockView;
    private ViewGroup parentView;
    private SlidingLayer topLayer;
    private OnInteractListener mListener;
    private AQuery aq;
    private EditText editText;
    
    public AddCommentSlidingLayer(Activity a, ViewGroup view, OnInteractListener listener,final Item item) {
        mContext = a;
        mListener = listener;
        // The window's decor view is kept as the fallback parent for a null view argument.
        dockView = (ViewGroup) a.getWindow().getDecorView();
        if (view != null) {
            parentView = view;
        } else {
            parentView = dockView;
        }

        // init slide layer
        topLayer = new SlidingLayer(mContext);
        topLayer.setContent(R.layout.add_comment);
        topLayer.setMaskMode(2, 0.8f, 0.0f);
        topLayer.setStickMode(5);
        // Tapping outside does not close the panel, so only the two buttons close it.
        topLayer.setCloseOnTapEnabled(false);
        topLayer.setOnInteractListener(listener);
        aq = new AQuery(a, topLayer);
        
        
        aq.id(R.id.addcomment_cancel_button).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        
        aq.id(R.id.addcomment_ok_button).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence e=aq.id(R.id.addcomment_edit).getText();
                // Empty input shows a toast and leaves the panel open; only non-empty text reaches
                // item before closing.
                if(TextUtils.isEmpty(e)){
                    CommonUtil.toast(Toast.LENGTH_SHORT, "请输入评论内容！");
                }else{
                    if(item!=null)
                        item.onClick(v,e.toString());
                    close();
                }
            }
        });
    }
    
    /**
     * The layer is removed right after closing starts, so it stays attached to parentView only
     * while open.
     */
    public void close() {
        if (topLayer.isOpened()) {
            topLayer.closeLayer(true);
            parentView.removeView(topLayer);
        }
    }
    
    public void open() {
        if (!topLayer.isOpened()) {
            // The panel spans the parent's full width, and its height is whatever Utils.getPx
            // returns for 450.
            int maxWidth = parentView.getWidth();
            int maxHeight = Utils.getPx(450);
            parentView.addView(topLayer, maxWidth, maxHeight);
            // Pins the panel to the parent's bottom edge: with parent top 0, height 1200 and
            // maxHeight 600, it covers 600 to 1200.
            topLayer.layout(parentView.getLeft(), parentView.getTop() + parentView.getHeight()
                    - maxHeight, parentView.getLeft() + maxWidth,
                    parentView.getTop() + parentView.getHeight());
            topLayer.openLayer(true);            
        }        
    }
    
    /**
     * Callback for the OK button, receiving the clicked view and the entered text as a String.
     */
    public static interface Item {
        public void onClick(View v, String text);
    }
}
