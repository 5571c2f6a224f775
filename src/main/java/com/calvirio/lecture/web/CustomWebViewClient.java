/*
 * WebView client with four jobs: it watches page loads for a timeout, fills in activation
 * credentials, sends analytics on certain pages, and intercepts custom-scheme and marker URLs to
 * hand them to a WebClientListener. Each page start launches a background thread that waits
 * timeout ms and reports a timeout unless onPageFinished has cleared isTimeout first.
 * shouldOverrideUrlLoading decides per URL whether to consume it, and pageToLoad, set by the
 * activity, limits some branches to the activation or news page. Several listener calls there have
 * no null check, so the listener must be set before those URLs load.
 */
package com.calvirio.lecture.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.R;
import com.calvirio.lecture.WebViewActivity;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.WebClientListener;
import com.calvirio.lecture.persistent.Persistent;

public class CustomWebViewClient extends WebViewClient{
	private final Context context;
	private WebViewActivity.PageToLoad pageToLoad;
	/**
	 * Milliseconds each watchdog thread sleeps; 60000 is one minute.
	 */
	private int timeout = 60000;
	/**
	 * Starts empty rather than null, so equalsIgnoreCase can be called when the first resource
	 * loads.
	 */
	private String currentUrl = "";
	
	private WebClientListener listener;
	/**
	 * Shared by the UI callbacks and the watchdog threads: true while a page is loading, false
	 * once it has finished or a timeout has been reported.
	 */
	private boolean isTimeout = true;
	
	public CustomWebViewClient(Context context){
		this.context = context;
	}
	
	public void setPageToLoad(WebViewActivity.PageToLoad page){
		this.pageToLoad = page;
	}
	
	public void setListener(WebClientListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		// Keeps the last resource URL loaded; nothing else in this class reads it.
		if(!this.currentUrl.equalsIgnoreCase(url)){
			this.currentUrl = url;
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Set before the thread starts, so the watchdog sees the new load as pending. Each page
		// start adds its own thread, and whichever one wakes while the flag is still true does the
		// reporting.
		this.isTimeout = true;
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				}
				// Reports once, because clearing the flag stops other waiting threads from
				// reporting again. Without a listener the flag stays true.
				if(isTimeout){
					if(listener != null){
						listener.showTimoutError();
						isTimeout = false;
					}
				}
			}
		})).start();
	}
	
	@Override
	public void onPageFinished(WebView view, final String url) {
		// Reaching the subscription-complete page removes the cancel button.
		if(url.contains("http://www.bookstore.example/qmi/account/services/lecture/webview/subscription_complete.jsp")){
			if(listener != null) listener.removeCancelBtn();
		}
		// Clearing the flag here stops the watchdog from reporting for this load.
		this.isTimeout = false;
		// The account confirmation page on the activation site closes the activity; other pages on
		// that site get the form filled in.
		if(url.contains("https://adeactivate.adobe.com/adept/") && url.contains("JoinAccountConfirmationForm.jsp")){
			if(listener != null) listener.closeWebViewActivity();
		}else if(url.startsWith("https://adeactivate.adobe.com/adept/")){
			if(RBGlobal.currentBook != null){
				if(RBGlobal.currentBook.getIsMultipleActivation()){
					// For multiple-activation books, the stored credentials for the book's account
					// are injected into the username, password and vendorname fields. Each value
					// passes through escapeJs, so a quote or backslash cannot end the string
					// literal early.
					view.loadUrl("javascript:document.getElementById('username').value = '" +
							escapeJs(Persistent.getAdobeId(RBGlobal.currentBook.getAccount())) +
							"';document.getElementById('password').value='" +
							escapeJs(Persistent.getAdobePassword(RBGlobal.currentBook.getAccount())) +
							"';document.getElementById('vendorname').value='" +
							escapeJs(Persistent.getAuthProvider(RBGlobal.currentBook.getAccount())) + "';");
				}
			}
		}else if(url.equalsIgnoreCase(context.getString(R.string.URL_HELP_IMPORT))){
			// Each of the three help URLs from resources reports its matching analytics screen
			// view, and the comparison ignores case.
			ArchambaultTracker.getInstance().getTracker().sendView(context.getString(R.string.ANALYTICS_IMPORTATION_INTRODUCTION));
		}else if(url.equalsIgnoreCase(context.getString(R.string.URL_HELP_THE_STEPS))){
			ArchambaultTracker.getInstance().getTracker().sendView(context.getString(R.string.ANALYTICS_IMPORTATION_THE_STEPS));
		}else if(url.equalsIgnoreCase(context.getString(R.string.URL_HELP_START_IMPORTATION))){
			ArchambaultTracker.getInstance().getTracker().sendView(context.getString(R.string.ANALYTICS_IMPORTATION_START_THE_IMPORTATION));
		}
	}
	
	// Escapes a value so it can be placed inside a single-quoted JavaScript string
	private static String escapeJs(String value){
		// Example: O'Neil becomes O\'Neil. Backslashes are doubled first, so the backslashes added
		// for quotes are not doubled again. A null value passes through, and the concatenation
		// then inserts the text null.
		if(value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Activation confirmation expects at least three query parameters in user, password, email
		// order, so ?u=x&p=y&e=z stores x, y and z. The database is rebuilt after the new user is
		// stored, and returning true keeps the WebView from loading the URL.
		if(url.contains(Constants.KEY_CONFIRMATION_ACTIVATION) && pageToLoad == WebViewActivity.PageToLoad.ACTIVATION){
			String[] urlParts = url.split("\\?");
			String[] queryParams = urlParts[1].split("\\&");
			String[] userParam = queryParams[0].split("\\=");
			String[] passwordParam = queryParams[1].split("\\=");
			String[] emailParam = queryParams[2].split("\\=");
			Persistent.addUserInfo(userParam[1], passwordParam[1], "ReadBooks", emailParam[1], "");
			RepoManager.getInstance().reCreateDatabase();
			if(listener != null) listener.closeWebViewActivity();
			return true;
		}else if(url.contains("mobile-cancelsubscription") && pageToLoad == WebViewActivity.PageToLoad.ACTIVATION){
			listener.callConnectionPage();
			return true;
		}else if(url.contains("importation://")){
			listener.importationAction();
			return true;
		}else if(url.contains("delay://")){
			listener.delayAction();
			return true;
		}else if(url.contains("news:/") && pageToLoad == WebViewActivity.PageToLoad.NEWS){
			// Everything after the first news:/ is the outbound address. Add-to-cart and buy links
			// also send an analytics event before the address opens in a browser.
			String value[] = url.split("news:/");
			if (value[1].contains(context.getString(R.string.URL_ADD_TO_CART))) {
				ArchambaultTracker.getInstance().getTracker()
						.sendEvent("Autres", "Outbound", "Add to cart", null);
			}
			if (value[1].contains(context.getString(R.string.URL_BUY_ON_ARCHAMBAULT))) {
				ArchambaultTracker.getInstance().getTracker()
						.sendEvent("Autres", "Outbound", "Buy on bookstore.example", null);
			}
			listener.callBrowser(value[1]);
			return true;
		}else if(url.contains("newsdetail://")){
			// Opens the book page externally and records a screen view with the author and title
			// appended.
			String[] parsedStringContainingUrlAuthorTitle = this.newsDetailsUrlParser(url);
			String stringUrlToRedirect = parsedStringContainingUrlAuthorTitle[0];
			String stringAuthorName = parsedStringContainingUrlAuthorTitle[1];
			String stringBookTitle = parsedStringContainingUrlAuthorTitle[2];
			
			listener.redirectBrowser(stringUrlToRedirect);
			ArchambaultTracker.getInstance().getTracker().sendView(context.getString(R.string.ANALYTICS_NEW_RELEASES_ACCUEIL)
					+ "/" + stringAuthorName + "/" + stringBookTitle);
			return true;
		}else if(url.equalsIgnoreCase("http://www.bookstore.example/qmi/account/forgot_password.jsp")){
			listener.callBrowser(url);
			return true;
		}else if(url.startsWith("vnd.youtube")){
			listener.loadVideo(url);
			return true;
		}else{
			// false lets the WebView load every other URL itself.
			return false;
		}
	}
	
	private String[] newsDetailsUrlParser(String url){
		String regUrlNewsDetail = "newsdetail://";
		String stringUrlMinusNewsDetails = url.substring(regUrlNewsDetail.length());
		String[] temp = stringUrlMinusNewsDetails.split("\\?");
		String stringBookDetailsUrl = "http://" + temp[0];
		String regAuthor = "\\?author=";
		String[] removingEverythingUpAuthor = stringUrlMinusNewsDetails.split(regAuthor);
		String regTitleAndTitle = "\\&title=";
		String[] stringSplittingAuthorAndTitle = removingEverythingUpAuthor[1].split(regTitleAndTitle);
		String author = stringSplittingAuthorAndTitle[0].replaceAll("%20", " ");
		String title = stringSplittingAuthorAndTitle[1].replaceAll("%20", " ");
		String [] arrayStringParsed = {stringBookDetailsUrl, author, title}; 
		return arrayStringParsed;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Logs the description and then uses the default handling. isTimeout is not cleared here,
		// so the watchdog can still report.
		Log.d("ERROR", "CustomWebViewClient - onReceivedError : " + description);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

}
