package com.ralbevia.pulltorefresh;

/**
 * Contract for a loading view driven by pull gestures. onPull reports drag progress and setState
 * reports the current phase.
 */
public interface ILoadingLayout {

	public enum State {
		/**
		 * Initial state
		 */
		NONE,

		/**
		 * When the Layout is at rest, and the user can begin a Pull
		 */
		RESET,

		/**
		 * When the UI is in a state which means that the user is actively
		 * pulling.
		 */
		PULL_TO_REFRESH,

		/**
		 * When the UI is being displayed whilst the user is dragging, more than
		 * the height of the Header
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is refreshing
		 */
		REFRESHING,

		@Deprecated
		LOADING,

		/**
		 * Reached when there is no further data to load.
		 */
		NO_MORE_DATA;
	}

	/**
	 * @param scaleOfLayout Scale of the layout when user is pulling. 0.0f means
	 *            no pulling, from 0.0f to 1.0f means dragging from top to the
	 *            bottom; When > 1.0f means releasing, the layout is overshoot
	 *            more.
	 */
	public void onPull(float scaleOfLayout);

	/**
	 * Set the state of the Loading Layout.
	 * 
	 * @param state - Current state
	 */
	public void setState(State state);

	public State getState();

	public int getContentSize();

}
