/*
 * Shows a first-run guide of three full-screen pictures in a ViewPager, and leaves for
 * firstActivity from a button on the last page. onCreate inflates one guide_item view per drawable
 * in PAGES up front. The inline PagerAdapter then adds and removes those same views as the pager
 * asks for them.
 */
package com.calvobex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run guide: three picture pages in a ViewPager; the last page's button goes on to firstActivity.
 */
public class launcherActivity extends Activity implements View.OnClickListener {

	/**
	 * The order here is the page order. Adding a drawable adds a page, and the button moves to
	 * whichever page is last.
	 */
	private static final int[] PAGES = { R.drawable.launcher_one, R.drawable.launcher_two, R.drawable.launcher_three };
	private ViewPager vp_main;
	private List<View> listViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		listViews = new ArrayList<View>();
		for (int i = 0; i < PAGES.length; i++) {
			View v = getLayoutInflater().inflate(R.layout.guide_item, null);
			((ImageView) v.findViewById(R.id.iv_view)).setImageResource(PAGES[i]);
			// Only the last page shows and wires tv_togoin; on other pages it keeps the visibility
			// set by the layout.
			if (i == PAGES.length - 1) {
				v.findViewById(R.id.tv_togoin).setVisibility(View.VISIBLE);
				v.findViewById(R.id.tv_togoin).setOnClickListener(this);
			}
			listViews.add(v);
		}
		vp_main = (ViewPager) findViewById(R.id.vp_main);
		vp_main.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return listViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is the view itself, so an identity check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same View instances are reused. Each must be removed in destroyItem before
				// it can be added again, since a view can have only one parent.
				container.addView(listViews.get(position));
				return listViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_togoin) {
			startActivity(new Intent(this, firstActivity.class));
			// Finished so that pressing back in firstActivity does not return to the guide.
			finish();
		}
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
}
