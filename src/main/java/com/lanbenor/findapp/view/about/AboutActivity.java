package com.lanbenor.findapp.view.about;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.utils.StatUtil;
import com.lanbenor.framework.util.PackageUtil;

/**
 * Shows the app's name and version, and the help questions of HelpAdapter.
 */
public class AboutActivity extends SherlockFragmentActivity {

	private AQuery aq;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		aq = new AQuery(this);
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "关于我们");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		aq.id(R.id.about_name).text(getApplicationInfo().loadLabel(getPackageManager()));
		aq.id(R.id.about_version).text("版本 " + PackageUtil.getAppVersionName());
		aq.id(R.id.about_help_list).adapter(new HelpAdapter(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatUtil.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatUtil.onResume(this);
	}
}
