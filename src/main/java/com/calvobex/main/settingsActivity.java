/*
 * Offers image cache clearing, a version check, an about dialog and logout. Version details come
 * only from prefs: app_vname is displayed, app_vcode is the installed code, and vsn_code with
 * vsn_name is the latest version stored. Logout blanks the five login prefs that
 * loginActivity.loggedIn writes, sets wlact_from to "settings", clears the push alias and returns
 * to the welcome screen.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvobex.function.comFunction;
import com.calvobex.pref.SharePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralbevia.main.JPushHandler;
import com.umeng.analytics.MobclickAgent;

/**
 * Settings: clear the image cache, the app's version (and a newer one the server named), about, and log out
 * back to the welcome screen, which then opens login.
 */
public class settingsActivity extends Activity implements View.OnClickListener {

	private SharePreferences isPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		isPreferences = new SharePreferences(this);
		((TextView) findViewById(R.id.tv_content)).setText(isPreferences.getSp().getString("app_vname", ""));
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.ll_cleardata).setOnClickListener(this);
		findViewById(R.id.ll_version).setOnClickListener(this);
		findViewById(R.id.ll_about).setOnClickListener(this);
		findViewById(R.id.tv_exit).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.ll_cleardata:
			// Both the memory and disk caches of the shared ImageLoader are cleared, so images are
			// downloaded again when next shown.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			comFunction.toastMsg(getString(R.string.tv_clear_data_suc), this, 0);
			break;
		case R.id.ll_version:
			// A missing or non-numeric vsn_code leaves newest at 0. For example, vsn_code "12"
			// with app_vcode 10 shows tv_version_updata2 filled with vsn_name, while "10" shows
			// tv_version_no.
			int newest = 0;
			try {
				newest = Integer.parseInt(isPreferences.getSp().getString("vsn_code", ""));
			} catch (NumberFormatException e) {
			}
			if (newest > isPreferences.getSp().getInt("app_vcode", 0)) {
				comFunction.toastMsg(getString(R.string.tv_version_updata2, isPreferences.getSp().getString("vsn_name", "")), this, 0);
			} else {
				comFunction.toastMsg(getString(R.string.tv_version_no), this, 0);
			}
			break;
		case R.id.ll_about:
			View about = getLayoutInflater().inflate(R.layout.about, null);
			((TextView) about.findViewById(R.id.tv_content)).setText(isPreferences.getSp().getString("app_vname", ""));
			new AlertDialog.Builder(this).setTitle(R.string.tv_about).setView(about).show();
			break;
		case R.id.tv_exit:
			// The keys are overwritten with "" rather than removed; they are the same five that
			// loggedIn sets.
			for (String key : new String[] { "mid", "mpw", "mtoken", "rongim_token", "uname" }) {
				isPreferences.updateSp(key, "");
			}
			// Written before the welcome screen is started, so it is stored by the time that
			// screen resumes.
			isPreferences.updateSp("wlact_from", "settings");
			new JPushHandler(this).clearAlias();
			// SINGLE_TOP keeps the welcome screen below (destroying it ends the process); its onResume opens login
			startActivity(new Intent(this, welcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			break;
		default:
			break;
		}
	}
}
