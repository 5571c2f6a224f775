package com.calvirio.lecture.peldevo.reader;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies PageTurnerOld with the views of its pages. The turner asks for a view for the book's
 * current screen, hands each one back when it drops it, and saves and restores the adapter's
 * state with its own.
 */
public abstract class PageTurnerAdapter {

	/**
	 * Makes the page object for the book's current screen. PageTurnerOld adds it to itself as a
	 * child view.
	 */
	public abstract Object instantiateCurrentItem(View container);

	/**
	 * Called when the page starting at location is removed from the container.
	 */
	public abstract void destroyItem(View container, String location, Object object);

	/**
	 * True when view is the view of the page object made by instantiateCurrentItem.
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Restores the state saveState returned; state may be null.
	 */
	public abstract void restoreState(Parcelable state, ClassLoader loader);

	/**
	 * The adapter's state, saved with the turner's, or null.
	 */
	public abstract Parcelable saveState();
}
