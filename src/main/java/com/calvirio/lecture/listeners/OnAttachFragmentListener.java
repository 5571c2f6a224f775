package com.calvirio.lecture.listeners;

/**
 * Listener pour savoir si un fragment est attacher à une activité.
 *
 */
public interface OnAttachFragmentListener {
	/**
	 * Fired once the fragment is attached to its activity.
	 */
	public void onAttachFragment();
}
