package com.lanbenor.findapp.view.user;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableStringBuilder;

import com.lanbenor.findapp.view.subscribe.SubscribeTagFragment;
import com.lanbenor.findapp.view.subscribe.SubscribeUserFragment;

import java.util.HashMap;

/**
 * Three tabs for another user: subscribed articles, tags, authors. Indices 0 to 2 match
 * btnDocument, btnInterest and btnAuthor in PeopleSubscribeActivity.
 */
public class OtherSubscribePagerAdapter extends FragmentPagerAdapter {

    public String[] Title = { "订阅的文章", "兴趣标签", "作者专栏" };
    public HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    private String userId;

    public OtherSubscribePagerAdapter(FragmentManager fm, String user) {
        super(fm);
        this.userId = user;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = new UserSubscribedFragment(userId);
            break;
        case 1:
            fragment = new SubscribeTagFragment(userId);
            break;

        case 2:
            fragment = new SubscribeUserFragment(userId);
            break;
        default:
            break;
        }
        // Records the fragment created for this position. The default case stores null.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Title[position] throws for any position outside 0 to 2.
        SpannableStringBuilder ssb = new SpannableStringBuilder(Title[position]);

        return ssb;

    }

    @Override
    public int getCount() {
        return Title.length;
    }

}
