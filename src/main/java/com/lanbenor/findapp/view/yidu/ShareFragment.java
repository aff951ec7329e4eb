/*
 * Provides a share panel for one article, described by an ArticleShareInfo, with QQ, WeChat,
 * WeChat moments, Weibo and face-to-face QR code options. Only the package-private constructor
 * sets the info. With the no-argument constructor mInfo stays null, onCreateView skips initDisplay
 * and the buttons stay unwired. initDisplay builds a single UmengShare seeded with the title, the
 * QQ share URL and an optional summary. Each channel button then resets the URL and content for
 * its channel, posts the share and closes the sliding layer that ArticleActivity holds.
 * onActivityResult forwards results to that UmengShare.
 */
package com.lanbenor.findapp.view.yidu;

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
import com.lanbenor.findapp.bean.prot30.ArticleShareInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.UmengShare;
import com.lanbenor.findapp.widget.PopupMenu;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;
import com.zijunlin.Zxing.Demo.encoding.EncodingHandler;

public class ShareFragment extends SherlockFragment{
    private static final String TAG = TagUtil.getTag(ShareFragment.class);
    private Context mContext;
    private AQuery aq;
    private UmengShare mUmengShare;
    private ArticleShareInfo mInfo;

    public ShareFragment() {
    }

    /**
     * This is the only constructor that sets mInfo, so it decides whether the panel gets any
     * button behaviour.
     */
    ShareFragment(ArticleShareInfo info) {
        mInfo = info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_layout, container, false);
        mContext = getActivity();
        aq = new AQuery(getActivity(), view);
        
        if (mInfo != null) {
            initDisplay();
        }
        
        return view;
    }

    private void initDisplay() {
        String shareContent = null;
        // Each level of the nested structure is checked, so any missing level leaves shareContent
        // null instead of failing.
        if (mInfo != null && mInfo.android != null && mInfo.android.content != null 
                && mInfo.android.content.head != null && mInfo.android.content.head.p != null) {
            shareContent = mInfo.android.content.head.p;
        }
        
        mUmengShare = new UmengShare(
                getActivity(), 
                mInfo.title, 
                YidumiServerApi.getArticleShareUrl(mInfo.id, YidumiServerApi.ShareMode.qq),
                shareContent);

        
        // With a cover figure the image is its server URL; without one, the app icon resource is
        // used.
        if (mInfo.coverfigure != null) {
            mUmengShare.setImage(YidumiServerApi.getImageUrl(mInfo.coverfigure));
        } else {
            mUmengShare.setImage(R.drawable.app_icon);
        }
        // Category and id are set once here and reused by every channel button below.
        mUmengShare.setCat(YidumiServerApi.Cat.article);
        mUmengShare.setId(mInfo.id);
        
        aq.id(R.id.share_cancel_button).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                closeLayer();
            }
        });
        
        aq.id(R.id.share_qq_button).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The URL is reset on each click because the Weibo button replaces the shared URL
                // and content on the same UmengShare instance.
                mUmengShare.setUrl(YidumiServerApi.getArticleShareUrl(
                        mInfo.id,
                        YidumiServerApi.ShareMode.qq));
                // Clearing the content means QQ and both WeChat targets post without the summary
                // set at construction.
                mUmengShare.setShareContent(null);
                mUmengShare.postShare(SHARE_MEDIA.QQ);
                closeLayer();
            }
        });
        
        aq.id(R.id.share_weixin_button).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mUmengShare.setUrl(YidumiServerApi.getArticleShareUrl(
                        mInfo.id,
                        YidumiServerApi.ShareMode.weixin));
                mUmengShare.setShareContent(null);
                mUmengShare.postShare(SHARE_MEDIA.WEIXIN);
                closeLayer();
            }
        });
        
        aq.id(R.id.share_weixincircle_button).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mUmengShare.setUrl(YidumiServerApi.getArticleShareUrl(
                        mInfo.id,
                        YidumiServerApi.ShareMode.weixincircle));
                mUmengShare.setShareContent(null);
                mUmengShare.postShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                closeLayer();
            }
        });
        
        aq.id(R.id.share_weibo_button).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mUmengShare.setUrl(YidumiServerApi.getArticleShareUrl(
                        mInfo.id,
                        YidumiServerApi.ShareMode.weibo));
                // Weibo gets the title followed directly by the Weibo share URL, with no
                // separator. For title "T" and URL "U" the content is "TU".
                mUmengShare.setShareContent(mInfo.title+YidumiServerApi.getArticleShareUrl(
                        mInfo.id,
                        YidumiServerApi.ShareMode.weibo));
                mUmengShare.postShare(SHARE_MEDIA.SINA);
                closeLayer();
            }
        });

        aq.id(R.id.share_face2face_button).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Unlike the other buttons, this one shows a QR popup anchored to the clicked
                // button and does not close the sliding layer.
                PopupMenu mFacePopMenu = new PopupMenu(getActivity());
                mFacePopMenu.setHeaderTitle("请扫描二维码阅读此文章");
                try {
                    String url = YidumiServerApi.getArticleShareUrl(mInfo.id,YidumiServerApi.ShareMode.face2face);
                    // Extra query parameters are appended to the face-to-face share URL before it
                    // is encoded into the QR image.
                    mFacePopMenu.add(EncodingHandler.createQRCodeEcoupon(url + "&isappinstalled=0&show=1&shared=1", 260));
                    mFacePopMenu.showInWindow(view);
                }catch (WriterException e) {
                    // If encoding fails, a toast replaces the popup, but the share is still
                    // recorded below.
                    CommonUtil.toast(Toast.LENGTH_SHORT, "无法显示二维码");
                }
                // The face-to-face share is recorded directly through UmengShare.userShare, since
                // no platform post takes place.
                if (mInfo.id != null) {
                    UmengShare.userShare(
                            YidumiServerApi.Cat.article,
                            mInfo.id,
                            YidumiServerApi.ShareMode.face2face);
                }
            }
        });
    }
    
    private void closeLayer() {
        // The host activity must be an ArticleActivity, because of the cast; a null slidingView is
        // skipped.
        SlidingLayer slidingView = ((ArticleActivity) this.getActivity()).slidingView;
        if (null != slidingView) {
            slidingView.closeLayer(true);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mUmengShare is null when initDisplay never ran, so results are forwarded only when
        // sharing was set up.
        if (mUmengShare != null) {
            mUmengShare.onActivityResult(requestCode, resultCode, data);
        }
    }
}
