/*
 * Sets up the library screens when the application starts: a launcher class and its config, an
 * enter type, then the main class with two tabs. Each tab is backed by a PageFragment that shows a
 * single line of text.
 */
package com.ralbevia.example;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.md_activitis.cu_launcherActivity;
import com.ralbevia.main.md_activitis.cu_mainActivity;

/**
 * Example host application of the library: configures the cu_* screens so that cu_welcomeActivity
 * opens the guide pages on a first run and the tab frame after them.
 */
public class ExampleApplication extends CUApplication {

	@Override
	public void onCreate() {
		// The base class's own set-up runs before any of the setters below.
		super.onCreate();
		setLauncher(true, cu_launcherActivity.class);
		setLauncherClsConfig(true, "cu_icon_dot_selected", "cu_icon_dot_unselected", true, 1, "",
				new String[] { "cu_tv_yes", "cr_white", "18" }, "cu_ll_bg", new int[] { 1, 0, 0, 0 },
				new int[] { 40, 10, 40, 10 }, new int[] { 0, 0, 0, 75 }, new int[] { Gravity.CENTER, Gravity.CENTER_HORIZONTAL },
				new String[] { "cu_empty_photo", "cu_icon_tk_photo", "cu_ll_bg" });
		setAppEnterType(0, null);
		setMainCls(cu_mainActivity.class);
		// Each of the title, fragment and icon arrays has two entries, one per tab, listed in the
		// same tab order.
		setMainClsConfig(new String[] { "cu_tv_map", "cu_tv_album" },
				new Fragment[] { new PageFragment("Pictures page"), new PageFragment("Albums page") },
				new String[] { "cu_icon_dot_unselected", "cu_icon_dot_unselected" },
				new String[] { "cu_icon_dot_selected", "cu_icon_dot_selected" },
				"cu_cr_gray", "cu_cr_blue1", "cu_cr_white", 0, 1);
	}

	/** One tab's page: a line of text. */
	public static class PageFragment extends Fragment {
		/**
		 * The text is fixed when the fragment is constructed and does not change afterwards.
		 */
		private final String text;

		public PageFragment(String text) {
			this.text = text;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Every call builds a fresh, bare TextView on the hosting activity, so no view is kept
			// between calls.
			TextView tv = new TextView(getActivity());
			tv.setText(text);
			return tv;
		}
	}
}
