package com.calvirio.lecture.peldevo.reader;

import android.view.MotionEvent;

/**
 * Events a page view sends to its page turner: which page edges are on screen after a pan, zoom
 * and pan changes, and taps the page itself did not use.
 */
public interface PageViewEventListener {

	public void onPageLeftEdgeVisible(boolean visible);

	public void onPageRightEdgeVisible(boolean visible);

	public void onPageTopEdgeVisible(boolean visible);

	public void onPageBottomEdgeVisible(boolean visible);

	/**
	 * The page's zoom factor after a pinch ended.
	 */
	public void onScaleChanged(float scale);

	/**
	 * The page's pan after the finger was lifted.
	 */
	public void onPanChanged(float x, float y);

	/**
	 * A single tap no link, bookmark, highlight or selection took; true when the listener used
	 * it.
	 */
	public boolean onUnhandledSingleTap(MotionEvent e);
}
