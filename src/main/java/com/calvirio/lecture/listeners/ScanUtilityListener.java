/*
 * Callbacks for a scan task: refresh, show a loading popup, or report an error string.
 */
package com.calvirio.lecture.listeners;

public interface ScanUtilityListener {
	public void refresh();
	public void showLoadingPopup();
    public void showError(String str);
}
