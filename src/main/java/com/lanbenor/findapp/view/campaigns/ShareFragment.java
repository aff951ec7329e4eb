/*
 * Shows a share panel for a campaign and sends its link to QQ, WeChat, WeChat Moments or Weibo
 * through UmengShare, or shows it as a QR code. onCreateView inflates the layout and calls
 * initDisplay, which builds one UmengShare from the campaign and wires each button to it. Every
 * button except face-to-face closes the host activity's sliding layer afterwards. onActivityResult
 * hands results back to the same UmengShare.
 */
package com.lanbenor.findapp.view.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.google.zxing.WriterException;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.UmengShare;
import com.lanbenor.findapp.widget.PopupMenu;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;
import com.zijunlin.Zxing.Demo.encoding.EncodingHandler;

public class ShareFragment extends SherlockFragment {
	private static final String TAG=TagUtil.getTag(ShareFragment.class);
	private CampaignInfo mCampaignInfo;
	private Context mContext;
	private AQuery aq;
	private UmengShare mUmengShare;
	private String mUrl;
	
	public ShareFragment() {
	}

	/**
	 * Converts the raw url to the campaign share link once, so every share target and the QR code
	 * use the same mUrl.
	 */
	ShareFragment(CampaignInfo shareInfo,String url) {
		mCampaignInfo = shareInfo;
		mUrl=YidumiServerApi.getCampainShareUrl(url);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_layout, container, false);
		mContext = getActivity();
		aq = new AQuery(getActivity(),view);
		initDisplay();
		return view;
	}

	/**
	 * With the no-arg constructor mCampaignInfo stays null, so the fixed fallback texts and the
	 * app icon are shared, and id stays null.
	 */
	private void initDisplay() {
		aq.id(R.id.share_top_text).text("分享此活动到...");
		String shareContent;
		String url;
		String image;
		String id;
		if(mCampaignInfo==null){
			shareContent="一度蜜活动";
			url="一度蜜活动";
			image=null;
			id=null;
		}
		else{
			shareContent = mCampaignInfo.name;
			// The campaign name serves both as the share text and as the last UmengShare
			// constructor argument.
			url = shareContent;
			image=mCampaignInfo.coverfigure;
			id=mCampaignInfo.id;
		}
		mUmengShare=new UmengShare(getActivity(), shareContent,mUrl,url);
		// A campaign without a cover figure falls back to the bundled app icon.
		if(image!=null)
			mUmengShare.setImage(YidumiServerApi.getImageUrl(image));
		else
			mUmengShare.setImage(R.drawable.app_icon);
		mUmengShare.setCat(YidumiServerApi.Cat.campaign);
		mUmengShare.setId(id);
		aq.id(R.id.share_cancel_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeLayer();
			}
		});
		aq.id(R.id.share_qq_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any text a Weibo click set earlier, because all buttons share one
				// UmengShare.
				mUmengShare.setShareContent(null);
				mUmengShare.postShare(SHARE_MEDIA.QQ);
				closeLayer();
			}
		});
		aq.id(R.id.share_weixin_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mUmengShare.setShareContent(null);
				mUmengShare.postShare(SHARE_MEDIA.WEIXIN);
				closeLayer();
			}
		});
		aq.id(R.id.share_weixincircle_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mUmengShare.setShareContent(null);
				mUmengShare.postShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				closeLayer();
			}
		});
		aq.id(R.id.share_weibo_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only Weibo gets explicit text, with the link appended directly to the campaign
				// name.
				mUmengShare.setShareContent(shareContent+mUrl);
			    mUmengShare.postShare(SHARE_MEDIA.SINA);
				closeLayer();
			}
		});
		aq.id(R.id.share_face2face_button).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Face-to-face shows the link as a QR code in a popup rather than posting it, and
				// leaves the layer open.
				PopupMenu menu=new PopupMenu(getActivity());
				menu.setHeaderTitle("请扫描二维码查看此活动");
            	try{
            	     // The 260 is passed as the QR code size; if encoding throws WriterException,
            	     // a toast appears and no popup is shown.
            	     menu.add( EncodingHandler.createQRCodeEcoupon(mUrl, 260));
            	     menu.showInWindow(v); 
            	      
            	}catch(WriterException e){
            		CommonUtil.toast(Toast.LENGTH_SHORT, "无法显示二维码");
            	}
				// The share is recorded whether or not the QR code could be shown, but only when
				// the campaign supplied an id.
				if(id!=null){
					UmengShare.userShare(YidumiServerApi.Cat.campaign,mCampaignInfo.id, YidumiServerApi.ShareMode.face2face);
				}
			}
		});
	}

	private void closeLayer() {
		// Assumes the host is a CampaignDetailActivity; any other activity makes this cast throw.
		SlidingLayer topLayer = ((CampaignDetailActivity) getActivity()).slidingView;
		if (topLayer != null) {
			topLayer.closeLayer(true);
		}
	}

	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // Skipped when the view was never created, since initDisplay is what builds mUmengShare.
        if(mUmengShare!=null)
        	mUmengShare.onActivityResult(requestCode, resultCode, data);  
    }  
}
