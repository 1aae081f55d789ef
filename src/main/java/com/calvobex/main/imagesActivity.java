/*
 * Full-screen swipe viewer over the string array extra "image_urls". ImagePagerAdapter turns each
 * URL into an ImageDetailFragment. The pager opens at "image_index", or at the position kept under
 * "STATE_POSITION" after the activity is recreated. A text view shows the current 1-based position
 * over the total and is refreshed on every page change.
 */
package com.calvobex.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralbevia.image.HackyViewPager;
import com.ralbevia.image.ImageDetailFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Full-screen pager over the "image_urls" extra, opened at "image_index", with an "n/total" indicator.
 */
public class imagesActivity extends FragmentActivity {

	private HackyViewPager mPager;
	private TextView tv_images_indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images);
		int index = getIntent().getIntExtra("image_index", 0);
		String[] urls = getIntent().getStringArrayExtra("image_urls");
		// A saved position wins over the extra, so recreating the activity stays on the image
		// being viewed rather than the one first opened.
		if (savedInstanceState != null)
			index = savedInstanceState.getInt("STATE_POSITION", index);
		tv_images_indicator = (TextView) findViewById(R.id.tv_images_indicator);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), urls));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		mPager.setCurrentItem(index);
		// Called directly because opening at the page already current fires no page change, and
		// the label would stay empty. It reads getCurrentItem rather than index, since the pager
		// may not land on the index asked for.
		showIndicator(mPager.getCurrentItem());
	}

	private void showIndicator(int position) {
		// Example: position 0 of 4 images passes 1 and 4 to the format string.
		tv_images_indicator.setText(getString(R.string.tv_images_indicator, position + 1, mPager.getAdapter().getCount()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("STATE_POSITION", mPager.getCurrentItem());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final String[] fileList;

		ImagePagerAdapter(FragmentManager fm, String[] fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			// A missing "image_urls" extra gives zero pages instead of a NullPointerException.
			return fileList == null ? 0 : fileList.length;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(fileList[position]);
		}
	}
}
