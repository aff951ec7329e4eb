/*
 * Builds the "more" screen. It has a push on/off toggle, a badge counting download records, and
 * entries that open downloads, recommended apps, a self-update check, the store page and the about
 * screen, plus the version name. onCreate sets the layout and creates the AQuery before
 * initDisplay binds each row, so aq exists before any lookup. The stored push flag and its label
 * are kept in step through setPushState. The pause and resume callbacks are forwarded to the stats
 * helper.
 */
package com.lanbenor.findapp.view.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lanbenor.findapp.MainApplication;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.SelfUpdateUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.appstore.DownloadActivity;
import com.lanbenor.framework.database.DatabaseHelper;
import com.lanbenor.framework.util.PackageUtil;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import java.util.List;

public class MoreActivity extends SherlockFragmentActivity {

    @SuppressWarnings("unused")
    private static final String TAG = TagUtil.getTag(MoreActivity.class);

    /**
     * Rooted at this activity and created in onCreate. The click listeners and setPushState rely
     * on it long after setup.
     */
    private AQuery aq;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home button, enabled as up in initDisplay, simply closes this screen.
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
        setContentView(R.layout.more_layout);

        aq = new AQuery(this);

        initDisplay();
        initData();
    }

    private void initDisplay() {
        ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "更多");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // push switch
        aq.id(R.id.more_item_1).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the stored flag with true as the default, so a first-time user sees push
                // as on and the first click turns it off. The new value is saved before
                // setPushState runs.
                boolean isPush = SharedPreferencesUtil.getBoolean("v3_isPush",
                        "v3_isPush", true);
                if (isPush) {
                    SharedPreferencesUtil.setBoolean("v3_isPush", "v3_isPush",
                            false);
                    setPushState(false);
                } else {
                    SharedPreferencesUtil.setBoolean("v3_isPush", "v3_isPush",
                            true);
                    setPushState(true);
                }
            }
        });
        // Renders the stored state once per screen creation. Because setPushState also calls the
        // push service switch, that call happens on every open, not only on clicks.
        boolean isPush = SharedPreferencesUtil.getBoolean("v3_isPush",
                "v3_isPush", true);
        setPushState(isPush);

        // app manager
        int downloadFinishedAppSize = getDownloadFinishedAppSize();
        // The count is queried from the database each time the screen is created. Zero hides the
        // badge entirely instead of showing "0".
        if (downloadFinishedAppSize > 0) {
            aq.id(R.id.more_item_2_txt).text(downloadFinishedAppSize + "");
        } else {
            aq.id(R.id.more_item_2_txt).gone();
        }
        aq.id(R.id.more_item_2).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(aq.getContext(),
                        DownloadActivity.class);
                startActivity(intent);
            }
        });

        // rec app
        aq.id(R.id.more_item_3).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(aq.getContext(),
                        AppsActivity.class);
                startActivity(intent);
            }
        });

        // app update
        aq.id(R.id.more_item_5).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the ignored version before the check means an update that was dismissed
                // earlier can be offered again when the user asks by hand.
                SharedPreferencesUtil.setString("v3_update", "v3_IgnoreVersion",
                        null);
                SelfUpdateUtil.checkClientUpdate(aq, true);
            }
        });

        // The badge shows its text only when the update helper reports a newer client. Otherwise
        // it is made invisible, so it still keeps its space in the layout.
        if (SelfUpdateUtil.isNewClient()) {
            aq.id(R.id.more_item_5_img).text("新");
            aq.id(R.id.more_item_5_img).visible();
        } else {
            aq.id(R.id.more_item_5_img).invisible();
        }

        // app comment
        aq.id(R.id.more_item_6).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no installed app handles the market scheme, startActivity throws. The catch
                // keeps the screen running and only prints the trace.
                try {
                    Uri uri = Uri.parse("market://details?id="
                            + PackageUtil.getAppPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // about us
        aq.id(R.id.more_item_7).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(aq.getContext(), AboutActivity.class);
                startActivity(intent);
            }
        });
        String version = PackageUtil.getAppVersionName();
        aq.id(R.id.more_item_7_txt).text(version);
    }

    private void initData() {
    }

    /**
     * Sets the state text and the switch image, then always calls the application's push switch
     * with just a context. The click handler stores the new flag before calling here, so the
     * switch runs after the value is saved.
     */
    private void setPushState(boolean isPush) {
        if (isPush) {
            aq.id(R.id.more_item_1_state).text("已打开");
            aq.id(R.id.more_item_1_switch_on).visible();
        } else {
            aq.id(R.id.more_item_1_state).text("已关闭");
            aq.id(R.id.more_item_1_switch_on).invisible();
        }

        MainApplication.pushServiceSwitch(aq.getContext());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forwarded to the stats helper in step with the onResume call below.
        StatUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatUtil.onResume(this);
    }

    /**
     * Counts AndroidApps rows whose finished column is false by loading them and taking the list
     * size. A null result counts as 0. The helper is fetched and released as a pair, which keeps
     * the reference count held by OpenHelperManager balanced.
     */
    public int getDownloadFinishedAppSize() {
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(
                AQUtility.getContext(), DatabaseHelper.class);
        RuntimeExceptionDao<AndroidApps, String> androidAppDao = databaseHelper
                .getRuntimeExceptionDao(AndroidApps.class);
        List<AndroidApps> results = androidAppDao.queryForEq("finished", false);
        OpenHelperManager.releaseHelper();
        if (null != results) {
            return results.size();
        } else {
            return 0;
        }
    }

}
