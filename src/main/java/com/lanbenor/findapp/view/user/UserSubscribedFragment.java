/*
 * Shows a pull-to-refresh list of articles from the authors a user subscribes to. onCreateView
 * restores userId from the fragment arguments and inflates the shared list layout. It then hands
 * ListViewUtils the subscribed-articles request for that user, or for the current member when
 * userId is null. Rows are drawn by YiduRankFragment.drawItem, and a tap opens the article in
 * ArticleActivity.
 */
package com.lanbenor.findapp.view.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.findapp.view.yidu.YiduRankFragment;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

public class UserSubscribedFragment extends SherlockFragment {
	private static final String TAG = TagUtil.getTag(UserSubscribedFragment.class);

	/**
	 * Stays null until the constructor or the arguments set it; a null value requests the current
	 * member's subscriptions.
	 */
	public String userId=null;
	
	protected ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;  
	private AQuery aq;
	private ImageOptions avatarOptions,previewOptions;
	private Activity mActivity;
	
	/**
	 * The framework uses this constructor when it recreates the fragment. userId then comes back
	 * from the arguments; without them the list shows the current member's subscriptions.
	 */
	public UserSubscribedFragment() {
	}
	
	/**
	 * userId is also stored in the arguments, so it survives the fragment being recreated.
	 */
	public UserSubscribedFragment(String userId) {
		this.userId = userId;
		Bundle args = new Bundle();
		args.putString("userId", userId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// The arguments take precedence over the field, so a fragment recreated through the
		// no-argument constructor still gets the id it was created with.
		if (getArguments() != null) userId = getArguments().getString("userId");
		View view = inflater.inflate(R.layout.yidu_ptrlist_layout, root, false);
		// AQuery is bound to the freshly inflated view, so its id lookups find views inside this
		// fragment's layout even before the view is attached.
		aq = new AQuery(mActivity, view);
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default, true);
        mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(mActivity, this, view, R.layout.yidu_list_item, YidumiServerApi.getSubscribesArticles(
              (userId==null)?GlobalConstants.MemberId:userId),new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>(){
              @Override
              public String getId(ArticleInfo itemInfo) {
                  return itemInfo.id;
              }
              @Override
              public void itemClick(int aIndex,ArticleInfo itemInfo) {
            	  // Passes the item object along with its id; the two trailing arguments are null.
            	  ArticleActivity.start(getActivity(), itemInfo.id, itemInfo, null, null);
              }
              @Override
              public void drawItemView(AQuery aq,ArticleInfo itemInfo, int aIndex,View alConvertView, ViewGroup list) {
            	  // The last argument is true when the listed user is not the current member, as
            	  // decided by GlobalConstants.isMyself.
            	  YiduRankFragment.drawItem(aq, itemInfo, aIndex, alConvertView, list,avatarOptions,previewOptions,!GlobalConstants.isMyself(userId));
              }
              @Override
              public void getListDataStart(int offset, int limit) {
              }
              @Override
              public void getListDataFinished(String url, ArticleListResponse object, AjaxStatus status){
              }

				@Override
				public CommonListHeader getListHeader(ArticleListResponse reponse) {
					// A null response yields a null header instead of throwing.
					return reponse!=null?reponse.data:null;
				}
				@Override
				public List<ArticleInfo> getListData(ArticleListResponse reponse) {
					// A null response, or one without data, yields a null list instead of
					// throwing.
					return (reponse!=null && reponse.data!=null)?reponse.data.results:null;
				}
          });
	        mListViewUtils.initDisplay();
	        mListViewUtils.initData() ;
		return view;
	}
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
