package com.calvirio.lecture.listeners;

import com.calvirio.lecture.utils.PopupClass;

/**
 * Both callbacks receive the PopupClass that fired them.
 */
public interface OnPopupClickListener {
	/**
	 * Listeners used by the pop.
	 */
    void ok(PopupClass popupClass);
    void cancel(PopupClass popupClass);
}
