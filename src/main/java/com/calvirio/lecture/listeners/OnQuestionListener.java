package com.calvirio.lecture.listeners;

/**
 * Interface pour les questions entre les fragments et l'activité principale, pour trigger des dialog popup box.
 */
public interface OnQuestionListener {
	/**
	 * btnConfig is a boxed Integer, so callers may pass null.
	 */
	public void ok(Object object, Integer btnConfig); // Listener when presing the ok button of custom dialog box.
	public void cancel(); // Listener when pressing the cancel button of the custom dialog box.
}
