package com.lanbenor.findapp.view.user;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableStringBuilder;
import android.view.ViewGroup;

import com.lanbenor.findapp.view.subscribe.SubscribeTagFragment;
import com.lanbenor.findapp.view.subscribe.SubscribeUserFragment;

import java.util.HashMap;

/**
 * Two tabs for the member's own subscriptions: tags at 0, authors at 1. This order must match
 * btnInterest and btnAuthor in PeopleSubscribeActivity.
 */
public class MySubscribePagerAdapter extends FragmentPagerAdapter {

    public String[] Title = { "兴趣标签", "作者专栏" };
    /**
     * Holds the fragment shown at each position, whether getItem created it or the fragment
     * manager restored it.
     */
    public HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    private String userId;

    public MySubscribePagerAdapter(FragmentManager fm, String user) {
        super(fm);
        this.userId = user;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = new SubscribeTagFragment(userId);
            break;
        case 1:
            fragment = new SubscribeUserFragment(userId);
            break;
        default:
            break;
        }
        fragments.put(position, fragment);
        return fragment;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(Title[position]);

        return ssb;

    }

    @Override
    public int getCount() {
        // The page count follows Title, so adding a tab needs both a title and a case in getItem.
        return Title.length;
    }

}
