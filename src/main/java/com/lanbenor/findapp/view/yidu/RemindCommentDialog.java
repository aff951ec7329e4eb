/*
 * Builds a dialog that cannot be cancelled and asks the user to rate an article linked to an app
 * they downloaded earlier. Both buttons clear the stored "v3_lastDownBlogId" value before closing.
 * The button labelled as the negative one opens ArticleActivity for the article. show() stores the
 * current time under "v3_lastQueryBlogTime" before displaying the dialog.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanbenor.framework.util.SharedPreferencesUtil;

public class RemindCommentDialog {

    private AlertDialog dialog;

    public RemindCommentDialog(final Context context, final String articleId, final String appName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) together with setCanceledOnTouchOutside(false) means the dialog
        // closes only through one of its two buttons.
        builder.setTitle("").setMessage(
                "亲爱的主人，您上次下载的《" + appName
                        + "》应用玩得还满意不，给此篇文章个评价吧").setCancelable(false);

        builder.setPositiveButton("默默离开",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        SharedPreferencesUtil.setString("v3_lastDownBlogId", "v3_lastDownBlogId", "");
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("不错，评一个~",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        SharedPreferencesUtil.setString("v3_lastDownBlogId", "v3_lastDownBlogId", "");
                        Intent detail = new Intent(context, ArticleActivity.class);
                        // Concatenating with "" turns the id into a string, so a null id arrives
                        // as the text "null".
                        detail.putExtra("articleId", "" + articleId);
                        context.startActivity(detail);
                        dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        // The time is saved on each show, before the dialog appears, whatever button the user
        // later picks.
        SharedPreferencesUtil.setLong("v3_lastDownBlogId", "v3_lastQueryBlogTime", System.currentTimeMillis());
        dialog.show();
    }

}
