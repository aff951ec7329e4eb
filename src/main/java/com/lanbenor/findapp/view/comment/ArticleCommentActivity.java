/*
 * Shows a paged list of comments for the article whose id arrives in the "articleId" intent extra,
 * and lets the user write a comment, reply to one, or like one. onCreate registers with EventBus
 * and builds a ListViewUtils from getCommentsRequest and a callback that draws each row through
 * the static drawItem, then sets up the action bar and the compose panel. Posting a comment or a
 * like sends a request whose success posts an EventBus event. The main-thread handlers then reload
 * the first page, or raise one row's like count in place. drawItem and the like helpers are static
 * and take a row type, so another comment screen can reuse them.
 */
package com.lanbenor.findapp.view.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ArticleComment;
import com.lanbenor.findapp.bean.prot30.ArticleCommentContent;
import com.lanbenor.findapp.bean.prot30.Attitude;
import com.lanbenor.findapp.bean.prot30.AttitudeCountInfo;
import com.lanbenor.findapp.bean.prot30.CommonListHeader;
import com.lanbenor.findapp.bean.prot30.Response.ArticleCommentListReponse;
import com.lanbenor.findapp.bean.prot30.Response.SimpleResponse;
import com.lanbenor.findapp.event.AddIssuePicCommentAgreeEvent;
import com.lanbenor.findapp.event.AddIssuePicCommentEvent;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.ListViewUtils;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.BitmapUtil;
import com.lanbenor.framework.util.CommonUtil;
import com.lanbenor.framework.util.InputMethodUtil;
import com.lanbenor.framework.util.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 文章评论列表
 * 
 */
public class ArticleCommentActivity extends SherlockFragmentActivity {
    /**
     * Tag used by the debug logging in both request callbacks.
     */
    private static final String TAG = TagUtil.getTag(ArticleCommentActivity.class);
    private AQuery aq;
    /**
     * Read from the intent in onCreate before the list request is built, so getCommentsRequest and
     * getAddCommentRequest see it; it is null if the extra is absent.
     */
    public String articleId;
    private ImageOptions avatarOptions, previewOptions;
    private ListViewUtils<ArticleComment, ArticleCommentListReponse> mListViewUtils;
    /**
     * The comment being replied to, or null for a top-level comment. A row tap sets it, and cancel
     * or a submit clears it; its id is sent as the quote id.
     */
    private ArticleComment mReplyComment = null;
    /**
     * The last add-comment request, kept so that a second submit is dropped while this one is
     * still unfinished.
     */
    private BaseProtocol<SimpleResponse> request;

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Only the home arrow is handled here (it closes the screen); any other item goes to the
        // superclass, whose result is returned.
        boolean out = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        default:
            out = super.onOptionsItemSelected(item);
            break;
        }
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        // Registered first so the onEventMainThread handlers receive events; onDestroy unregisters
        // to match.
        EventBus.getDefault().register(this);
        aq = new AQuery(this);
        // Must run before getCommentsRequest() is called in the ListViewUtils constructor, because
        // that request is built from articleId.
        articleId = getIntent().getStringExtra("articleId");
        // Placeholder-backed image options for avatars and content pictures, passed down to
        // drawItem for every row.
        avatarOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.usericon_default, true);
        previewOptions = BitmapUtil.getLoadImageOptionsEx(R.drawable.main_list_item_img_default,
                true);

        mListViewUtils = new ListViewUtils<ArticleComment, ArticleCommentListReponse>(this, null,
                aq.getView(), R.layout.comment_item, getCommentsRequest(),
                new ListViewUtils.Callback<ArticleComment, ArticleCommentListReponse>() {

                    @Override
                    public String getId(ArticleComment itemInfo) {
                        return itemInfo.id;
                    }

                    // Tapping a row opens the compose panel as a reply to that comment and stores
                    // it as the reply target.
                    @Override
                    public void itemClick(int position, ArticleComment itemInfo) {
                        aq.id(R.id.comment_addcomment_popup_layout).visible();
                        mReplyComment = itemInfo;
                        if (mReplyComment != null) {
                            aq.id(R.id.addcomment_title_text).text("回复");
                        } else {
                            aq.id(R.id.addcomment_title_text).text("写评论");
                        }
                    }

                    // Drawing is delegated to the static drawItem with getCommentType(), so a
                    // subclass changes the row style just by overriding that hook.
                    @Override
                    public void drawItemView(AQuery aq, ArticleComment itemInfo, int position,
                            View convertView, ViewGroup parent) {
                        ArticleCommentActivity.drawItem(ArticleCommentActivity.this, aq, itemInfo,
                                position, convertView, parent, avatarOptions, previewOptions,
                                getCommentType());

                    }

                    @Override
                    public void getListDataStart(int offset, int limit) {
                    }

                    @Override
                    public void getListDataFinished(String url, ArticleCommentListReponse result,
                            AjaxStatus status) {
                    }

                    // Null-safe: a null result gives a null header instead of throwing.
                    @Override
                    public CommonListHeader getListHeader(ArticleCommentListReponse result) {
                        return result != null ? result.data : null;
                    }

                    // Gives null when the result or its data is missing; otherwise it gives
                    // data.results.
                    @Override
                    public List<ArticleComment> getListData(ArticleCommentListReponse result) {
                        return result != null && result.data != null ? result.data.results : null;
                    }
                }).cacheTime(-1);

        // Order matters: the action bar and compose panel are set up first, then the list view,
        // and only then the first page is requested.
        this.initDisplay();
        mListViewUtils.initDisplay();
        mListViewUtils.initData();
    }

    /**
     * Convenience overload that draws a row in the default style (type 0).
     */
    public static void drawItem(final Context context, final AQuery aq,
            final ArticleComment articleComment, int position, View convertView, ViewGroup parent,
            final ImageOptions avatarOptions, final ImageOptions previewOptions) {
        drawItem(context, aq, articleComment, position, convertView, parent, avatarOptions,
                previewOptions, 0);
    }

    /**
     * Fills one recycled row view from a comment. Type 1 shows separate like and unlike counts
     * with no tap action. Any other type shows a single tappable like count; a tap on it goes to
     * the picture-post handler for type 2 and to the article handler otherwise. Null input leaves
     * the row untouched.
     */
    @SuppressWarnings("deprecation")
    public static void drawItem(final Context context, final AQuery aq,
            final ArticleComment articleComment, int position, final View convertView,
            ViewGroup parent, final ImageOptions avatarOptions,
            final ImageOptions previewOptions, final int type) {
        if (articleComment == null) {
            return;
        }
        // With a user, the avatar is loaded from the server URL or set to the default image, and
        // taps on it or on the name open that user's page.
        if (articleComment.user != null) {
            if (articleComment.user.avatar != null) {
                String url = YidumiServerApi.getImageUrl(articleComment.user.avatar);
                BitmapUtil
                        .loadImageEx(aq.id(R.id.comment_item_avatar_image), url, avatarOptions);
            } else {
                aq.id(R.id.comment_item_avatar_image).image(R.drawable.usericon_default);
            }

            if (articleComment.user.nickName != null) {
                aq.id(R.id.comment_item_username_text).text(articleComment.user.nickName);
            }
            aq.id(R.id.comment_item_avatar_image).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserCenterActivity.start(context, articleComment.user.id);
                }
            });
            aq.id(R.id.comment_item_username_text).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserCenterActivity.start(context, articleComment.user.id);
                }
            });
        } else {
            // Without a user, the avatar and name are reset and their listeners removed, because a
            // recycled row may still hold another user's data.
            aq.id(R.id.comment_item_avatar_image).image(R.drawable.usericon_default)
                    .clicked((View.OnClickListener) null);
            aq.id(R.id.comment_item_username_text).text("").clicked((View.OnClickListener) null);
        }

        // Type 1 hides the like-count layout and shows the like/unlike layout.
        if (type == 1) {
            aq.id(R.id.comment_item_agreecnt_layout).gone();
            aq.id(R.id.comment_item_mistakecnt_layout).visible();
            // Missing attitude or count objects show as "0" rather than failing.
            if (articleComment.attitudes != null && articleComment.attitudes.count != null) {
                aq.id(R.id.mistakelist_item_againstcount).text(
                        "" + articleComment.attitudes.count.unlike);
            } else {
                aq.id(R.id.mistakelist_item_againstcount).text("0");
            }

            if (articleComment.attitudes != null && articleComment.attitudes.count != null) {
                aq.id(R.id.mistakelist_item_supportcount).text(
                        "" + articleComment.attitudes.count.like);
            } else {
                aq.id(R.id.mistakelist_item_supportcount).text("0");
            }
        } else {
            aq.id(R.id.comment_item_agreecnt_layout).visible();
            aq.id(R.id.comment_item_mistakecnt_layout).gone();

            if (articleComment.attitudes != null && articleComment.attitudes.count != null) {
                aq.id(R.id.comment_item_agreecnt_text).text("" + articleComment.attitudes.count.like);
            } else {
                aq.id(R.id.comment_item_agreecnt_text).text("0");
            }
            // The type check runs at tap time inside the listener, using the final type captured
            // when the row was drawn.
            aq.id(R.id.comment_item_agreecnt_layout).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (type == 2) {
                        IssuePicCommentActivity.addIssuePicCommentAttitude(articleComment.id);

                    } else {
                        addArticleCommentAttitude(articleComment.id);
                    }
                }
            });
        }

        // createdOn is parsed with the pattern yyyyMMddHHmmss (no separators) and shown as a
        // relative time by TimeUtil; an empty value leaves the old text.
        if (!TextUtils.isEmpty(articleComment.createdOn)) {
            aq.id(R.id.comment_item_time_text).text(
                    TimeUtil.getTimeDiff(articleComment.createdOn, new SimpleDateFormat(
                            "yyyyMMddHHmmss")));
        }

        if (articleComment.content != null) {
            aq.id(R.id.comment_item_content_text).visible();
            if (!TextUtils.isEmpty(articleComment.content.p)) {
                aq.id(R.id.comment_item_content_text).text(articleComment.content.p);
            } else {
                aq.id(R.id.comment_item_content_text).text("");
            }

            // Quotes form a linked chain through quote.quote. The first loop counts its depth, and
            // the second inflates one row per quote, labelled from that count downward. Each row
            // is inserted at index 0, so the deepest quote ends on top. For a chain A→B→C, the
            // count is 3: A gets "3楼", then B gets "2楼" above it, then C gets "1楼" at the top.
            if (articleComment.content.quote != null) {
                aq.id(R.id.comment_item_quote_out_layout).visible();
                ViewGroup vg = (ViewGroup) aq.id(R.id.comment_item_quote_layout).getView();
                // The container is cleared first because the row view is recycled; without this,
                // quotes from earlier comments would pile up.
                vg.removeAllViews();

                int floorCnt = 0;
                ArticleCommentContent quote = articleComment.content.quote;
                while (quote != null) {
                    quote = quote.quote;
                    floorCnt++;
                }
                quote = articleComment.content.quote;
                while (quote != null) {
                    View view = aq.inflate(null, R.layout.comment_quote_item, vg);
                    TextView tv = (TextView) view.findViewById(R.id.comment_quote_item_floor_text);
                    tv.setText(floorCnt + "楼");

                    tv = (TextView) view.findViewById(R.id.comment_quote_item_name_text);
                    if (quote.user != null) {
                        tv.setText(quote.user);
                    } else {
                        // With no quoted user name, the label falls back to a fixed prefix
                        // followed by the floor number.
                        tv.setText("蜜柚" + floorCnt);
                    }

                    tv = (TextView) view.findViewById(R.id.comment_quote_item_content_text);
                    if (quote.p != null) {
                        tv.setText(quote.p);
                    } else {
                        tv.setText("");
                    }

                    vg.addView(view, 0);

                    quote = quote.quote;
                    floorCnt--;
                }
            } else {
                aq.id(R.id.comment_item_quote_out_layout).gone();
            }

            // A content picture is loaded with the preview options and can be tapped to open a
            // full preview.
            if (articleComment.content.img != null) {
                String url = YidumiServerApi.getImageUrl(articleComment.content.img);
                BitmapUtil.loadImageEx(aq.id(R.id.comment_item_content_image), url, previewOptions);
                aq.id(R.id.comment_item_content_image).clicked(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The preview opens only when the bitmap is already in AQuery's cache;
                        // otherwise the tap does nothing. The bitmap is JPEG-compressed at quality
                        // 100 and passed as a byte array in the "Bitmap" extra.
                        String url = YidumiServerApi.getImageUrl(articleComment.content.img);
                        Bitmap bmp = aq.getCachedImage(url);
                        if (bmp != null) {
                            Intent intent = new Intent(aq.getContext(),
                                    ImagePreviewActivity.class);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] bitmapByte = baos.toByteArray();
                            intent.putExtra("Bitmap", bitmapByte);
                            aq.getContext().startActivity(intent);
                            bmp.recycle();
                        }
                    }
                });
            } else {
                aq.id(R.id.comment_item_content_image).gone();
            }
        } else {
            // Without content, both the quote block and the text are hidden.
            aq.id(R.id.comment_item_quote_out_layout).gone();
            aq.id(R.id.comment_item_content_text).gone();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString("FIX_ANDROID_BUG_19917", "dummy");
        super.onSaveInstanceState(out);
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate, so a destroyed activity no longer gets reload or
        // like events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDisplay() {
        // Sets the back icon and title; setDisplayHomeAsUpEnabled makes the home button reach
        // onOptionsItemSelected.
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back,
                getResources().getString(R.string.article_comment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.initAddcommentLayout();

        // The edit box is made focusable so that requestFocus in the compose button handler can
        // move focus into it.
        aq.id(R.id.addcomment_edit).getView().setFocusable(true);
        aq.id(R.id.addcomment_edit).getView().setFocusableInTouchMode(true);

        final EditText et = aq.id(R.id.addcomment_edit).getEditText();
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is 200 minus the current length: 15 typed characters show 185. It is
                // not clamped here, so text longer than 200 shows a negative number.
                final int MAX_TEXT_LENGTH = 200;
                int remainder = MAX_TEXT_LENGTH - et.getText().length();
                aq.id(R.id.addcomment_count).text("还可以输入" + remainder + "字");
            }
        });
        // The compose button opens the panel without changing the reply target, so the title shows
        // "回复" if a row was tapped earlier and the panel was not cancelled.
        aq.id(R.id.comment_add_comment_button).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                aq.id(R.id.comment_addcomment_popup_layout).visible();
                aq.id(R.id.comment_addcomment_popup_layout).getView().requestFocus();
                aq.id(R.id.addcomment_edit).getView().requestFocus();
                if (mReplyComment != null) {
                    aq.id(R.id.addcomment_title_text).text("回复");
                } else {
                    aq.id(R.id.addcomment_title_text).text("写评论");
                }
            }
        });
    }

    private void initAddcommentLayout() {
        // The panel starts hidden; cancel hides it and clears the reply target, so the next
        // compose is a top-level comment.
        aq.id(R.id.comment_addcomment_popup_layout).gone();
        aq.id(R.id.addcomment_cancel_button).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mReplyComment = null;
                aq.id(R.id.comment_addcomment_popup_layout).gone();
            }
        });

        aq.id(R.id.addcomment_ok_button).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input only shows a toast. Otherwise the text is sent with the reply
                // target's id (or null). The box, the reply target, the panel and the keyboard are
                // then cleared at once, before the server responds and even if a pending request
                // causes the send to be dropped.
                CharSequence e = aq.id(R.id.addcomment_edit).getText();
                if (TextUtils.isEmpty(e)) {
                    CommonUtil.toast(Toast.LENGTH_SHORT, "请输入评论内容！");
                } else {
                    addArticleComment(e.toString(), mReplyComment != null ? mReplyComment.id : null);
                    aq.id(R.id.addcomment_edit).text("");
                    mReplyComment = null;
                    aq.id(R.id.comment_addcomment_popup_layout).gone();
                    InputMethodUtil.hideSoftInput(aq.id(R.id.addcomment_edit).getView());
                }
            }
        });
    }

    /**
     * The list, add and row-type hooks below are what IssuePicCommentActivity overrides.
     */
    protected BaseProtocol<ArticleCommentListReponse> getCommentsRequest() {
        // The default list request fetches comments for articleId.
        return YidumiServerApi.getArticleComments(articleId);
    }

    protected BaseProtocol<SimpleResponse> getAddCommentRequest(String content, String quoteId) {
        // quoteId is null for a top-level comment and the replied comment's id for a reply.
        return YidumiServerApi.addComment(articleId, content, quoteId);
    }

    protected int getCommentType() {
        // Row type passed to drawItem; 0 gives the single like-count style.
        return 0;
    }

    private void addArticleComment(String content, String quoteId) {
        // A new submission is ignored while the previous request is unfinished.
        if (request == null || request.getFinished()) {
            request = getAddCommentRequest(content, quoteId);
            request.callback(new AjaxCallback<SimpleResponse>() {

                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {
                    if (AQUtility.isDebug()) {
                        Log.i(TAG, "addArticleComment() return from " + status.getSource() + ".\n"
                                + new Gson().toJson(result));
                    }
                    // A null result gives no feedback. A non-200 code shows the server's status
                    // text. Success posts AddIssuePicCommentEvent, whose handler reloads the first
                    // page so the new comment appears.
                    if (result != null) {
                        if (result.code != 200) {
                            CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
                        } else {
                            EventBus.getDefault().post(new AddIssuePicCommentEvent());
                            CommonUtil.toast(Toast.LENGTH_SHORT, "提交评论成功！");
                        }
                    }
                }
            });
            // Runs on an AQuery built from AQUtility's context rather than from this activity.
            request.execute(new AQuery(AQUtility.getContext()));
        }
    }

    /**
     * Static, so it is shared by every instance and every caller of addCommentAttitude: a like
     * sent from any screen blocks the next until it finishes.
     */
    private static BaseProtocol<SimpleResponse> commentAgreeRequest;

    private static void addArticleCommentAttitude(final String commentId) {
        addCommentAttitude(commentId, YidumiServerApi.addCommentAttitude(commentId, true));
    }

    /**
     * Sends a like built by the caller (article or picture-post comment); it is dropped while the
     * previous one is pending.
     */
    static void addCommentAttitude(final String commentId, BaseProtocol<SimpleResponse> request) {
        // When a like is still pending, the new request object passed in is dropped without being
        // executed.
        if (commentAgreeRequest == null || commentAgreeRequest.getFinished()) {
            commentAgreeRequest = request;
            commentAgreeRequest.callback(new AjaxCallback<SimpleResponse>() {

                @Override
                public void callback(String url, SimpleResponse result, AjaxStatus status) {
                    if (AQUtility.isDebug()) {
                        Log.i(TAG, "addArticleCommentAttitude() return from " + status.getSource()
                                + ".\n" + new Gson().toJson(result));
                    }
                    if (result != null) {
                        if (result.code != 200) {
                            CommonUtil.toast(Toast.LENGTH_SHORT, result.status);
                        } else {
                            // Success posts the comment id, so listeners raise that one row's
                            // count locally instead of reloading the list.
                            EventBus.getDefault().post(new AddIssuePicCommentAgreeEvent(commentId));
                            CommonUtil.toast(Toast.LENGTH_SHORT, "发表态度成功！");
                        }
                    }
                }
            });
            commentAgreeRequest.execute(new AQuery(AQUtility.getContext()));
        }
    }

    public void onEventMainThread(AddIssuePicCommentEvent event) {
        // Goes back to the first page so a newly posted comment shows up.
        mListViewUtils.reloadFirstPage();
    }

    public void onEventMainThread(AddIssuePicCommentAgreeEvent event) {
        // Only the row whose id matches event.commentId is changed: modify adds one like to the
        // stored comment, and draw rewrites just the like-count text of its view.
        mListViewUtils.refreshItemView(event.commentId,
                new ListViewUtils.Item<ArticleComment>() {

                    @Override
                    public boolean modify(ArticleComment articleComment) {
                        // 点赞数加一
                        commentAttitudesAddLike(articleComment);
                        return true;
                    }
                }, new ListViewUtils.ItemView<ArticleComment>() {

                    @Override
                    public void draw(ArticleComment articleComment, View itemView) {
                        TextView tv = (TextView) itemView
                                .findViewById(R.id.comment_item_agreecnt_text);
                        if (articleComment.attitudes != null
                                && articleComment.attitudes.count != null) {
                            tv.setText("" + articleComment.attitudes.count.like);
                        } else {
                            tv.setText("0");
                        }
                    }
                });
    }

    /**
     * Creates any missing attitude or count object before the increment, so a comment with no
     * attitude data can still be liked.
     */
    public static void commentAttitudesAddLike(ArticleComment comment) {
        if (comment.attitudes == null) {
            comment.attitudes = new Attitude();
        }
        if (comment.attitudes.count == null) {
            comment.attitudes.count = new AttitudeCountInfo();
        }
        comment.attitudes.count.like++;
    }

    public static void commentAttitudesSubLike(ArticleComment comment) {
        // Decrements only when both objects exist and the count is above zero, so the count never
        // goes negative.
        if (comment.attitudes != null && comment.attitudes.count != null
                && comment.attitudes.count.like > 0) {
            comment.attitudes.count.like--;
        }
    }

}
