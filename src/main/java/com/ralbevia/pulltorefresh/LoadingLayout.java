package com.ralbevia.pulltorefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the header and footer views of PullToRefreshBase: inflates a layout and keeps its state.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	protected final View content;
	private State state = State.NONE;

	public LoadingLayout(Context context, int layout, int contentId) {
		super(context);
		LayoutInflater.from(context).inflate(layout, this);
		content = findViewById(contentId);
		// This runs the subclass's onStateChanged before the subclass constructor body, so
		// subclasses cannot rely on their own fields being set there.
		setState(State.RESET);
	}

	@Override
	public void onPull(float scaleOfLayout) {
	}

	@Override
	public void setState(State state) {
		// Repeated states are dropped, so pull() can set the state on every move.
		if (this.state != state) {
			this.state = state;
			onStateChanged(state);
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public int getContentSize() {
		return content.getMeasuredHeight();
	}

	protected abstract void onStateChanged(State state);
}
