package com.calvirio.lecture.listeners;

/**
 * Interface used by the webclient to call uri scheme action.
 */
public interface WebClientListener {
	/**
	 * Each method handles one action triggered by a URI scheme inside the web view.
	 */
	public void closeWebViewActivity();
	public void callBrowser(String url);
	public void callConnectionPage();
	public void redirectBrowser(String url);
    public void removeCancelBtn();
    public void delayAction();
    public void showTimoutError();
    public void importationAction();
    public void loadVideo(String url);
}
