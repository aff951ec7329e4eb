/*
 * Builds the share panel inside MainActivity's sliding layer. Buttons post a fixed title, content
 * and app link through UmengShare to QQ, WeChat, WeChat Moments or Sina Weibo, or show the link as
 * a QR code to scan face to face. The four platform buttons close the layer after posting, while
 * the QR button leaves it open. Results from share screens come back through onActivityResult and
 * are forwarded to UmengShare.
 */
package com.lanbenor.findapp.view.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.google.zxing.WriterException;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.UmengShare;
import com.lanbenor.findapp.widget.PopupMenu;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;
import com.zijunlin.Zxing.Demo.encoding.EncodingHandler;

public class ShareFragment extends SherlockFragment {

    // 日志的Tag，便于调试
    private static final String TAG = TagUtil.getTag(ShareFragment.class);

    private AQuery aq;

    private Context mContext;

    private UmengShare mUmengShare;

    /**
     * Title and body passed to UmengShare; the Weibo button also appends the link to the body.
     */
    final String mShareTitle = "推荐应用";
    final String mShareContent = "我喜欢的应用，推荐你也用！";
    final String mShareMedia = "";
    /**
     * Default link, replaced only by a non-null constructor argument.
     */
    String mShareUrl = "http://wap.share.example/html/sys_browser.html?t=android_client_download&url=http://s.download.example/platformskip/689";

    public ShareFragment() {
    }

    /**
     * A null shareUrl keeps the default link.
     */
    public ShareFragment(String shareUrl) {
        if (shareUrl != null) {
            this.mShareUrl = shareUrl;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_layout, container, false);

        // AQuery is bound to this inflated layout so aq.id() finds the share buttons inside it.
        mContext = getActivity();
        aq = new AQuery(getActivity(), view);
        initDisplay();

        return view;
    }

    private void initDisplay() {

        // UmengShare is built after the view exists, so mShareUrl already holds any constructor
        // value.
        mUmengShare = new UmengShare(getActivity(), mShareTitle, mShareUrl, mShareContent);
        mUmengShare.setImage(R.drawable.app_icon);

        aq.id(R.id.share_top_text).text("分享本应用到...");

        aq.id(R.id.share_cancel_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeLayer();
            }
        });

        aq.id(R.id.share_qq_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Content is cleared before each QQ post because the Weibo button may have set it
                // earlier on the same UmengShare.
                mUmengShare.setShareContent(null);
                mUmengShare.postShare(SHARE_MEDIA.QQ);
                closeLayer();
            }
        });

        aq.id(R.id.share_weixin_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUmengShare.setShareContent(null);
                mUmengShare.postShare(SHARE_MEDIA.WEIXIN);
                closeLayer();
            }
        });

        aq.id(R.id.share_weixincircle_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUmengShare.setShareContent(null);
                mUmengShare.postShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                closeLayer();
            }
        });

        aq.id(R.id.share_weibo_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Weibo receives the text with the link appended directly after it, with no
                // separator.
                mUmengShare.setShareContent(mShareContent + mShareUrl);
                mUmengShare.postShare(SHARE_MEDIA.SINA);
                closeLayer();
            }
        });

        aq.id(R.id.share_face2face_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a link there is nothing to encode, so a toast is shown instead of the
                // popup.
                if (mShareUrl != null) {
                    PopupMenu popupMenu = new PopupMenu(getActivity());
                    popupMenu.setHeaderTitle("请扫描二维码分享应用");
                    try {
                        // If encoding throws WriterException, a toast replaces the popup;
                        // otherwise the popup is shown anchored at the tapped button.
                        popupMenu.add(EncodingHandler.createQRCodeEcoupon(mShareUrl, 260));
                        popupMenu.showInWindow(view);
                    } catch (WriterException e) {
                        CommonUtil.toast(Toast.LENGTH_SHORT, "无法显示二维码");
                    }
                } else {
                    CommonUtil.toast(Toast.LENGTH_SHORT, "分享地址有误");
                }
            }
        });
    }

    /**
     * The host must be a MainActivity, or the cast throws ClassCastException; a null slidingView
     * is skipped.
     */
    private void closeLayer() {
        SlidingLayer slidingView =
                ((MainActivity) getActivity()).slidingView;
        if (slidingView != null) {
            slidingView.closeLayer(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mUmengShare exists only once onCreateView has run, so results arriving before that are
        // not forwarded.
        if(mUmengShare != null){
            mUmengShare.onActivityResult(requestCode, resultCode, data);
        }
    }
}
