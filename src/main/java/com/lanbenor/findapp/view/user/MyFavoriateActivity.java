/*
 * Hosts the user's favourites as three tabs (articles, products and subjects), each shown as a
 * fragment in one container. Each tab button calls setTab with the enum value at its index. setTab
 * swaps every button between its selected and unselected image and passes the selected index to
 * showContent. showContent creates that tab's fragment on first use, caches it in fragmentArr and
 * replaces the container's content with it. The tab resources, the enum and the fragment class
 * list are all matched by index, and the "userId" intent extra is passed unchanged to whichever
 * fragment is created.
 */
package com.lanbenor.findapp.view.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.TagUtil;

public class MyFavoriateActivity extends SherlockFragmentActivity {
    private static final String TAG = TagUtil.getTag(MyFavoriateActivity.class);
    private AQuery aq;
    private Fragment[] fragmentArr;
    /**
     * Only used as the bounds check in showContent; its order matches Favoriate and tabResArr.
     */
    private static final Class[] pageFragmentClass = new Class[]{MyFavoriateArticleFragment.class, MyFavoriateProductFragment.class, MyFavoriateSubjectFragment.class};
    public String userId;
    /**
     * Image pair for one tab button: its view id, plus the drawables for the selected and the
     * unselected state.
     */
    class TabRes {
        TabRes(int tabid, int sel_bgid, int unsel_bgid) {
            this.tabid = tabid;
            this.sel_bgid = sel_bgid;
            this.unsel_bgid = unsel_bgid;
        }
        int tabid;
        int sel_bgid;
        int unsel_bgid;
    }
    
    /**
     * Index i is the tab for Favoriate ordinal i; for example, the middle button at index 1 maps
     * to product.
     */
    private TabRes[] tabResArr = new TabRes[] {
            new TabRes(R.id.favoriate_tableft, R.drawable.tabl_selected, R.drawable.tabl_unselected),
            new TabRes(R.id.favoriate_tabmiddle, R.drawable.tabm_selected, R.drawable.tabm_unselected),
            new TabRes(R.id.favoriate_tabright, R.drawable.tabr_selected, R.drawable.tabr_unselected) };

    /**
     * Declaration order gives the ordinals 0, 1 and 2 that index tabResArr, fragmentArr and
     * pageFragmentClass, so reordering here changes which button opens which list.
     */
    public enum Favoriate {
        article,
        product,
        subject,
    }

    private Favoriate mFavoriate;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favoriate_layout);

        this.userId = getIntent().getStringExtra("userId");

        aq = new AQuery(this);

        initDisplay();

        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDisplay() {

        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, getResources().getString(R.string.my_favorites));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Allocated before the click handlers and the first setTab, since showContent reads and
        // writes it by index.
        fragmentArr = new Fragment[tabResArr.length];

        for (int i = 0; i < tabResArr.length; i++) {
            final int idx = i;
            aq.id(tabResArr[i].tabid).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTab(Favoriate.values()[idx]);
                }
            });
        }

        // Articles are the initial tab, so the article fragment is created and shown as soon as
        // the activity starts.
        setTab(Favoriate.article);
    }

    private void initData() {
    }

    private void setTab(Favoriate favoriate) {
        mFavoriate = favoriate;

        for (int i = 0; i < tabResArr.length; i++) {
            if (i == mFavoriate.ordinal()) {
                aq.id(tabResArr[i].tabid).image(tabResArr[i].sel_bgid);
                showContent(i);
            } else {
                aq.id(tabResArr[i].tabid).image(tabResArr[i].unsel_bgid);
            }
        }
    }

    private void showContent(int idx) {
        FragmentManager fm = getSupportFragmentManager();
        if (idx >= 0 && idx < pageFragmentClass.length) {
            // Fragments are built lazily and kept, so returning to a tab reuses the same instance.
            // Any index that matches neither product nor subject, which means index 0, falls to
            // the article branch.
            if (fragmentArr[idx] == null) {
                if (idx == Favoriate.product.ordinal()) {
                    this.fragmentArr[idx] = MyFavoriateProductFragment.newInstance(userId);
                } else if (idx == Favoriate.subject.ordinal()) {
                    this.fragmentArr[idx] = MyFavoriateSubjectFragment.newInstance(userId);
                } else {
                    this.fragmentArr[idx] = MyFavoriateArticleFragment.newInstance(userId);
                }
            }
            if (this.fragmentArr[idx] != null) {
                FragmentTransaction ft = fm.beginTransaction();
                // Swaps out whatever fragment the container holds; the transaction is committed
                // without being added to the back stack.
                ft.replace(R.id.favoriate_list_layout, this.fragmentArr[idx]);

                ft.commit();
            }
        }
    }
}
