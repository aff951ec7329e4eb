package com.lanbenor.findapp.view.comment;

import android.os.Bundle;

import com.lanbenor.findapp.bean.prot30.Response.ArticleCommentListReponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.framework.protocol.BaseProtocol;

/**
 * 晒图评论列表
 * 
 * The article comment screen over the picture post given by the "issuePicId" extra: same list,
 * reply popup and rows (drawn with type 2, so likes come back to addIssuePicCommentAttitude).
 */
public class IssuePicCommentActivity extends ArticleCommentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("评论");
    }

    @Override
    protected BaseProtocol<ArticleCommentListReponse> getCommentsRequest() {
        return YidumiServerApi.getIssuePicComments(getIntent().getStringExtra("issuePicId"));
    }

    @Override
    protected BaseProtocol<SimpleResponse> getAddCommentRequest(String content, String quoteId) {
        return YidumiServerApi.addIssuePicComment(getIntent().getStringExtra("issuePicId"),
                content, quoteId);
    }

    @Override
    protected int getCommentType() {
        return 2;
    }

    static void addIssuePicCommentAttitude(String commentId) {
        addCommentAttitude(commentId, YidumiServerApi.addIssuePicCommentAttitude(commentId, true));
    }
}
