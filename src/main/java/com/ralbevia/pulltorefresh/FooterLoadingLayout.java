package com.ralbevia.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralbevia.main.R;

/**
 * The pull-up / scroll-load footer: a hint, with a progress bar while loading.
 */
public class FooterLoadingLayout extends LoadingLayout {

	public FooterLoadingLayout(Context context) {
		super(context, R.layout.cu_pull_to_load_footer, R.id.pull_to_load_footer_content);
	}

	/**
	 * The LoadingLayout constructor calls this first with RESET, so views are looked up on each
	 * call rather than cached in fields.
	 */
	@Override
	protected void onStateChanged(State state) {
		boolean refreshing = state == State.REFRESHING;
		findViewById(R.id.pull_to_load_footer_progressbar).setVisibility(refreshing ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.pull_to_load_footer_hint_textview)).setText(refreshing
				? R.string.cu_pull_to_refresh_refreshing_label
				: state == State.RELEASE_TO_REFRESH ? R.string.cu_pull_to_refresh_footer_hint_ready
				: R.string.cu_pull_to_refresh_header_hint_normal2);
	}
}
