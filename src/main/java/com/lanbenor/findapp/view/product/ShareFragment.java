/*
 * Builds a sliding share panel for one product: onCreateView inflates the layout and, only when a
 * ProductInfo was passed in, initDisplay wires the cancel button and one button per share channel.
 * A single UmengShare instance holds the product's title, image, category and id; each channel
 * button resets its link and text before posting, then closes the host activity's SlidingLayer.
 * The face-to-face button instead shows a QR code of the product link in a PopupMenu and records
 * the share. onActivityResult forwards results to that same UmengShare.
 */
package com.lanbenor.findapp.view.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.google.zxing.WriterException;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.UmengShare;
import com.lanbenor.findapp.widget.PopupMenu;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;
import com.zijunlin.Zxing.Demo.encoding.EncodingHandler;

public class ShareFragment extends SherlockFragment {
	final static private String TAG = TagUtil.getTag(ShareFragment.class);
	
	private Context mContext;
	private AQuery aq;
	private UmengShare mUmengShare;
	
	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);

	final String mShareTitle = "推荐酷品";
	final String mShareContent = "我喜欢的酷品，推荐你也用！";
	final String mShareMedia = "";
	final String mShareUrl = "http://s.share.example/platformskip/689";
	
	private ProductInfo mInfo;

	/**
	 * Through this constructor mInfo stays null, so onCreateView skips initDisplay and no buttons
	 * are wired.
	 */
	public ShareFragment() {
	}

	/**
	 * Package-private; the product given here drives every link, title and image the panel shares.
	 */
	ShareFragment(final ProductInfo info) {
		super();
		
		mInfo = info;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.share_layout, container, false);
		mContext = getActivity();
		aq = new AQuery(getActivity(), view);

		// Without a product there is nothing to share, and mUmengShare stays null, which
		// onActivityResult checks for.
		if (mInfo != null) {
			initDisplay();
		}

		return view;
	}

	private void initDisplay() {

		aq.id(R.id.share_top_text).text("分享此酷品到...");

		aq.id(R.id.share_cancel_button).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The cast assumes the host is a ProductDetailActivity; any other host throws
				// ClassCastException on tap.
				SlidingLayer slidingView = ((ProductDetailActivity)(ShareFragment.this.getActivity())).slidingView;
				if (slidingView != null) {
					slidingView.closeLayer(true);			
				}
				
			}});
		
		// The QQ link set here is only a starting value; every channel button overwrites the URL
		// before posting.
		mUmengShare = new UmengShare(getActivity(), mInfo.name, 
				YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.qq), 
				mInfo.name);
		// Without a cover figure, the bundled app icon is shared instead of a remote image.
		if (mInfo.coverfigure != null) {
			mUmengShare.setImage(YidumiServerApi.getImageUrl(mInfo.coverfigure));
		} else {
			mUmengShare.setImage(R.drawable.app_icon);
		}
		mUmengShare.setCat(YidumiServerApi.Cat.product);
		mUmengShare.setId(mInfo.id);
		
		aq.id(R.id.share_qq_button).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mUmengShare.setUrl(YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.qq));
				// The same UmengShare is reused across taps, so clearing the content removes text
				// left over from an earlier Weibo share.
				mUmengShare.setShareContent(null);
				mUmengShare.postShare(SHARE_MEDIA.QQ);
				
				SlidingLayer slidingView = ((ProductDetailActivity)(ShareFragment.this.getActivity())).slidingView;
				if (slidingView != null) {
					slidingView.closeLayer(true);			
				}				
			}});
		
		aq.id(R.id.share_weixin_button).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mUmengShare.setUrl(YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.weixin));
				mUmengShare.setShareContent(null);
				mUmengShare.postShare(SHARE_MEDIA.WEIXIN);
				
				SlidingLayer slidingView = ((ProductDetailActivity)(ShareFragment.this.getActivity())).slidingView;
				if (slidingView != null) {
					slidingView.closeLayer(true);			
				}				
			}});

		aq.id(R.id.share_weixincircle_button).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mUmengShare.setUrl(YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.weixincircle));
				mUmengShare.setShareContent(null);
				mUmengShare.postShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				
				SlidingLayer slidingView = ((ProductDetailActivity)(ShareFragment.this.getActivity())).slidingView;
				if (slidingView != null) {
					slidingView.closeLayer(true);			
				}				
			}});
		
		aq.id(R.id.share_weibo_button).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mUmengShare.setUrl(YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.weibo));
				// The product name is joined directly to the Weibo link, with no separator between
				// them.
				mUmengShare.setShareContent(mInfo.name + 
						YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.weibo));
				mUmengShare.postShare(SHARE_MEDIA.SINA);

				SlidingLayer slidingView = ((ProductDetailActivity)(ShareFragment.this.getActivity())).slidingView;
				if (slidingView != null) {
					slidingView.closeLayer(true);			
				}				
			}});
		
		aq.id(R.id.share_face2face_button).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				final PopupMenu menu = new PopupMenu(getActivity());
				menu.setHeaderTitle("请扫描二维码阅读此文章");
				try {
					String yzlHtml5Url = YidumiServerApi.getProductShareUrl(mInfo.id,  YidumiServerApi.ShareMode.face2face);
					// Extra query parameters are appended to the face-to-face link before
					// encoding; 260 is passed as the QR image size.
					menu.add(EncodingHandler.createQRCodeEcoupon(yzlHtml5Url+"&isappinstalled=0&show=1&shared=1", 260));
					menu.showInWindow(v);
				} catch(WriterException e) {
					// On an encoding failure the popup is never shown, but the share below is
					// still recorded.
					CommonUtil.toast(0, "无法显示二维码");
				}
				
				// The share is recorded with the face-to-face mode only when the product has an
				// id.
				if (mInfo.id != null) {
					UmengShare.userShare(
							YidumiServerApi.Cat.product, 
							mInfo.id, 
							YidumiServerApi.ShareMode.face2face);			
				}
			}});		
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Results that arrive before initDisplay has run are ignored, since mUmengShare does not
    	// yet exist.
    	if (mUmengShare != null) {
    		mUmengShare.onActivityResult(requestCode, resultCode, data);
    	}
   }

}
