/*
 * Runs an article search screen: a search header with a text field sits above a paged list whose
 * loading, paging and row drawing go through ListViewUtils. onCreate builds that helper around the
 * tag-article request and a callback that draws rows with YiduRankFragment.drawItem, opens
 * ArticleActivity on tap, and pulls the header and results out of each response. Pressing Enter in
 * the field sets the text as the q parameter on the helper's request and reloads from the first
 * page. The header button closes the screen.
 */
package com.lanbenor.findapp.view.search;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleListResponse;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.utils.Utils;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.findapp.view.yidu.YiduRankFragment;
import com.lanbenor.framework.util.BitmapUtil;

import java.util.List;

public class SearchArticleActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(SearchArticleActivity.class);
    private AQuery aq;
    private String userId;

    private ImageOptions avatarOptions;
    private ImageOptions previewOptions;

    /**
     * Shared by onCreate and the Enter handler; the handler changes its request and reloads it.
     */
    private ListViewUtils<ArticleInfo, ArticleListResponse> mListViewUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        getSupportActionBar().hide();
        aq = new AQuery(this);

        // Both option sets are handed to every row drawn by the list callback.
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default,
                true);

        // The base request is built with null arguments; the q parameter is added only once a
        // search is submitted.
        mListViewUtils = new ListViewUtils<ArticleInfo, ArticleListResponse>(this, null,
                aq.getView(), R.layout.yidu_list_item, YidumiServerApi.getTagArticles(null, null,
                        null),
                new ListViewUtils.Callback<ArticleInfo, ArticleListResponse>() {
                    @Override
                    public String getId(ArticleInfo itemInfo) {
                        return itemInfo.id;
                    }

                    @Override
                    public void itemClick(int position, ArticleInfo itemInfo) {
                        ArticleActivity.start(SearchArticleActivity.this, itemInfo.id, itemInfo,
                                null, null);
                    }

                    @Override
                    public void drawItemView(AQuery aq, ArticleInfo itemInfo, int position,
                            View convertView, ViewGroup parent) {
                        YiduRankFragment.drawItem(aq, itemInfo, position, convertView, parent,
                                avatarOptions, previewOptions, false);
                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {
                    }

                    @Override
                    public void getListDataFinished(String url, ArticleListResponse response,
                            AjaxStatus status) {
                    }

                    // The response's data serves as the list header; a null response gives a null
                    // header.
                    @Override
                    public CommonListHeader getListHeader(ArticleListResponse response) {
                        return response != null ? response.data : null;
                    }

                    // Gives null, not an empty list, when the response or its data is missing.
                    @Override
                    public List<ArticleInfo> getListData(ArticleListResponse response) {
                        return response != null && response.data != null ? response.data.results : null;
                    }

                }).setWaitGetData();
        mListViewUtils.setPullEnd(true);

        // The search header is wired before the helper builds its views and starts loading data.
        initDisplay();

        mListViewUtils.initDisplay();
        mListViewUtils.initData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A placeholder entry goes in first, so the bundle is never empty when the superclass
        // stores its state.
        outState.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDisplay() {
        aq.id(R.id.search_header_edit).getEditText().setHint("搜索文章");
        aq.id(R.id.search_header_edit).getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Handles Enter on both key-down and key-up and returns true, so the field never acts on
        // Enter itself.
        aq.id(R.id.search_header_edit).getEditText().setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The search is scheduled only on key-down, so one press of Enter starts one
                    // search. Posting defers it until this key event has been handled.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) AQUtility.post(new Runnable() {

                        @Override
                        public void run() {
                            // An empty field is ignored. Otherwise the text is set as q on the
                            // helper's request and the first page is fetched again.
                            if (aq.id(R.id.search_header_edit).getText().length() != 0) {
                                mListViewUtils.getRequest()
                                        .urlParams("q", aq.id(R.id.search_header_edit).getText().toString());
                                mListViewUtils.reloadFirstPage();
                            }
                        }
                    });
                    // The soft keyboard is hidden on both key-down and key-up, even when the field
                    // is empty.
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    return true;
                }
                return false;
            }

        });

        // Links the clear button to the search field.
        Utils.setClearEditButton(aq, R.id.search_header_edit_clear_button,
                R.id.search_header_edit);

        // The header button ends the activity.
        aq.id(R.id.search_header_button_layout).clicked(new OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
    }

}
