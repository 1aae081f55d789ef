package com.ralbevia.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevia.main.R;

/**
 * The pull-down header: an arrow that turns while pulling, a hint and the last update time.
 */
public class HeaderLoadingLayout extends LoadingLayout {

	/**
	 * The first onStateChanged fills these in while still inside the LoadingLayout constructor.
	 * They must keep no initializer, or an explicit "= null" would clear them after super()
	 * returns.
	 */
	private ImageView arrow;
	private View progress;
	private TextView hint;
	private TextView time;

	public HeaderLoadingLayout(Context context) {
		super(context, R.layout.cu_pull_to_refresh_header, R.id.pull_to_refresh_header_content);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		time.setText(label);
		findViewById(R.id.pull_to_refresh_header_time).setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onPull(float scaleOfLayout) {
		// While refreshing, the arrow is hidden and its rotation is left alone. The turn stops at
		// 180 degrees once the pull reaches the content height.
		if (getState() != State.REFRESHING)
			arrow.setRotation(180 * Math.min(scaleOfLayout, 1f));
	}

	@Override
	protected void onStateChanged(State state) {
		if (arrow == null) {
			arrow = findViewById(R.id.pull_to_refresh_header_arrow);
			progress = findViewById(R.id.pull_to_refresh_header_progressbar);
			hint = findViewById(R.id.pull_to_refresh_header_hint_textview);
			time = findViewById(R.id.pull_to_refresh_last_update_time_text);
		}
		boolean refreshing = state == State.REFRESHING;
		arrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
		progress.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		// Only RESET turns the arrow back, so a release-ready arrow stays turned through
		// PULL_TO_REFRESH.
		if (state == State.RESET)
			arrow.setRotation(0);
		hint.setText(refreshing ? R.string.cu_pull_to_refresh_header_hint_loading
				: state == State.RELEASE_TO_REFRESH ? R.string.cu_pull_to_refresh_header_hint_ready
				: R.string.cu_pull_to_refresh_header_hint_normal);
	}
}
