/*
 * Bottom panel for one tapped comment, with cancel, support and against buttons. Each button first
 * closes the host MistakeListActivity's sliding layer. Support and against then run the matching
 * request built in initData for the comment's id. When the server answers with code 200, the
 * comment's like count is changed through IssuePicCommentActivity's helpers, and the activity's
 * adapter is told to redraw. The comment passed to the constructor is the same object the adapter
 * holds, so the redraw shows the new count.
 */
package com.lanbenor.findapp.view.comment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleComment;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.main.ErrorDisplay;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.widget.SlidingLayer;

public class MistakeListSupportFragment extends SherlockFragment {
    private static final String TAG = TagUtil.getTag(MistakeListSupportFragment.class);

    private AQuery aq;

    private Context mContext;

    private ArticleComment mInfo;
    
    private BaseProtocol<SimpleResponse> requestSupport; 
    private BaseProtocol<SimpleResponse> requestAgainst; 
    
    public MistakeListSupportFragment() {
    }

    /**
     * Receives the comment that was tapped; only a fragment built this way gets working buttons.
     */
    MistakeListSupportFragment(ArticleComment amendentInfo){
        mInfo = amendentInfo;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mistakelist_support_layout, container, false);

        this.mContext = this.getActivity();
        this.aq = new AQuery(this.getActivity(), view);

        // Without a comment, for example when the no-argument constructor is used, the view is
        // returned with no listeners attached and no requests built.
        if (mInfo != null) {
            this.initDisplay();

            this.initData();
        }

        return view;
    }

    private void initDisplay() {
        aq.id(R.id.mistakelist_cancelbtn).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SlidingLayer slidingView = ((MistakeListActivity) getActivity()).slidingView;
                if (slidingView != null) {
                    slidingView.closeLayer(true);
                }
            }
        });

        aq.id(R.id.mistakelist_supportbtn).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SlidingLayer slidingView = ((MistakeListActivity) getActivity()).slidingView;
                if (slidingView != null) {
                    slidingView.closeLayer(true);
                }
                // The request is built once, so each tap resends the same support request for this
                // comment.
                requestSupport.execute(aq, -1);
            }
        });

        aq.id(R.id.mistakelist_againstbtn).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SlidingLayer slidingView = ((MistakeListActivity) getActivity()).slidingView;
                if (slidingView != null) {
                    slidingView.closeLayer(true);
                }
                requestAgainst.execute(aq, -1);
            }
        });
    }

    private void initData() {

        requestSupport = YidumiServerApi.addCommentAttitude(mInfo.id, true);
        requestSupport.callback(new AjaxCallback<SimpleResponse>(){
            @Override
            public void callback(String url, SimpleResponse result, AjaxStatus status) {
                if (AQUtility.isDebug()) {
                    Gson gson = new Gson();
                    Log.i(TAG, "supportComment() return from " + status.getSource() + ".\n" + gson.toJson(result));
                }

                //return null or status is ok
        		if (result == null) {
        		    ErrorDisplay.errorDiapaly(status, aq);
        		} else {
        		    CommonUtil.toast(0, result.status);
        		    
        		    if (result.code == 200) {
        		        // mInfo came from adapter.getItem, so it is the list's own object.
        		        // Changing it and then calling notifyDataSetChanged updates the visible
        		        // row without reloading.
        		        IssuePicCommentActivity.commentAttitudesAddLike(mInfo);
        		        ((MistakeListActivity) getActivity()).adapter.notifyDataSetChanged();
        		    }
        		}
            }
        });
        
        requestAgainst = YidumiServerApi.addCommentAttitude(mInfo.id, false);
        requestAgainst.callback(new AjaxCallback<SimpleResponse>(){
            @Override
            public void callback(String url, SimpleResponse result, AjaxStatus status) {
                if (AQUtility.isDebug()) {
                    Gson gson = new Gson();
                    Log.i(TAG, "againstComment() return from " + status.getSource() + ".\n" + gson.toJson(result));
                }

                //return null or status is ok
                if (result == null) {
                    ErrorDisplay.errorDiapaly(status, aq);
                } else {
                    CommonUtil.toast(0, result.status);
                    
                    if (result.code == 200) {
                        IssuePicCommentActivity.commentAttitudesSubLike(mInfo);
                        ((MistakeListActivity) getActivity()).adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
