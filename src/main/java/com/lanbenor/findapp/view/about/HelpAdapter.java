/*
 * Supplies a list view with a fixed set of help question and answer pairs, one row per pair. The
 * rows come from the inline array, which getCount and getItem index into. getView inflates or
 * reuses a row layout, points the shared AQuery at that row and writes the pair's question and
 * answer texts into it.
 */
package com.lanbenor.findapp.view.about;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.TagUtil;

public class HelpAdapter extends BaseAdapter {

    private static final String TAG = TagUtil.getTag(HelpAdapter.class);

    /**
     * One AQuery, built on the activity, is shared by all rows. getView re-targets it with recycle
     * before each fill, so its lookups only reach the row being drawn.
     */
    private AQuery aq;
    
    public HelpAdapter(Activity activity) {
        aq = new AQuery(activity);
    }
    
    private class HelpItem {
        String question;
        String answer;
        
        public HelpItem(String q, String a){
            this.question = q;
            this.answer = a;
        }
    }

    /**
     * Seven entries in display order, and a list position is the same as the array index.
     */
    HelpItem[] dataList = {
            new HelpItem("Q：我用一度蜜能做什么？", "A：您好，一度蜜主要为您提供以下服务：发现最流行的App与智能设备，直接对话开发者。分享最真实的使用体验与技巧，大家趣味相投。体验最亲民的智能科技与潮品，瞬间让你变达人。"),
            new HelpItem("Q：我发现了一个特酷的智能设备，要马上告诉大家？", "A：您好，您可以点击一度蜜客户端的文章发布图标，或用户中心的“我要分享”按钮，编辑您要分享给大家的内容，提交就可以了。对于优秀的内容，小编会推荐到主栏目，让更多的蜜柚看到哦~您也可以登录一度蜜官方网站 www.helpsite.example，点击网站右侧的“进入个人主页”，登录用户中心，发布文章即可。"),
            new HelpItem("Q：我不喜欢编辑大段的文字，脑仁儿疼，咋办？", "A：您好，您可以通过一度蜜的“晒图”功能，将好的图片分享给大家伙儿，独乐不如众乐呀！"),
            new HelpItem("Q：看中了一款设备，我是买呢还是买呢？", "A：您好，一度蜜在不久的将来会上线酷品试用服务，您可以先试用再购买，不吃亏！"),
            new HelpItem("Q：小编推荐的东西很多，但并不都是我喜欢的，神烦？", "A：您好，一度蜜提供了订阅功能，您可以订阅您感兴趣的标签和作者专栏，这样，我们就会只推荐您感兴趣的内容了。"),
            new HelpItem("Q：我是智能科技方面小白，有很多问题不知道如何解答？", "A：您好，您可以在一度蜜话题区域发帖，众多的一度蜜蜜柚会帮您解答的。"),
            new HelpItem("Q：一度蜜提供销售服务么？", "A：您好，您看到的设备销售链接均为网友分享，一度蜜暂时不提供销售服务。"),
    };

    @Override
    public int getCount() {
        return dataList != null ? dataList.length : 0;
    }

    @Override
    public HelpItem getItem(int position) {
        // Out-of-range positions, such as -1 or 7, give null instead of throwing.
        return position >= 0 && position < getCount() ? dataList[position]
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView built from this layout is reused; otherwise a new row is inflated.
        View view = aq
                .inflate(convertView, R.layout.help_list_item, parent);
        HelpItem data = getItem(position);
        // A null item leaves the row unfilled, but the row is still returned, so the list always
        // gets a view.
        if (data != null) {
            aq.recycle(view);
            showInfo(data);
        }
        return view;
    }

    private void showInfo(HelpItem data) {
        aq.id(R.id.help_item_question).text(data.question);
        aq.id(R.id.help_item_answer).text(data.answer);
    }

}
