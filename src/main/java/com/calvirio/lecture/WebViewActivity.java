/*
 * Hosts one WebView that shows a page chosen by a PageToLoad ordinal passed in the "WEB_VIEW_PAGE"
 * intent extra. onCreate builds the views and then blocks until the activation records are
 * refreshed on the RMSDK thread. onResume reads the extra, gives the page to CustomWebViewClient
 * and calls switchDisplay, which sets the header, cancel button and URL for that page. The client
 * reports page events back through webClientListener, whose callbacks set the activity result or
 * open external intents before finishing. pageToLoad, the current URL, the header text and the
 * cancel button's visibility are kept across recreation in the saved-instance bundle.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.WebClientListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.tasks.FulfillementTask;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.web.CustomWebViewClient;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WebViewActivity extends Activity {

	/**
	 * Constants travel by ordinal in intents and saved bundles, so reordering them changes which
	 * page an existing ordinal maps to.
	 */
	public enum PageToLoad {
		ACTIVATION, NEWS, IMPORTATION, TUTORIAL, JOINACCOUNT, ADOBE, NONE
	};

	private final String EXTRA_ACTIVATION = "EXTRA_ACTIVATION";
	private final String EXTRA_IMPORTATION = "EXTRA_IMPORTATION";
	/**
	 * Put under EXTRA_ACTIVATION in the returned intent when the activation page closes, so the
	 * caller can read it from the result.
	 */
	private final int RESULT_EXTRA_ACTIVATION = 345678;
	private final int RESULT_IMPORTATION_REQUEST = 6876343;
	private final String PAGE_TO_LOAD = "PAGE_TO_LOAD";
	private final String TITLE = "TITLE";
	private final String DISPLAY_BACK = "DISPLAY_BACK";

	private PageToLoad pageToLoad;

	private WebView webView;

	private TextView detailHeader;

	private Button btnCancel;

	private Button returnHeaderButton;

	private CustomWebViewClient client;

	private ProgressBar loading;

	private RelativeLayout headerLayout;

	private ArchambaultApplication aReader;

	/**
	 * Shows the progress bar while progress is below 100 and hides it at 100. The visibility
	 * checks keep a runnable from being posted on every progress tick when the bar is already in
	 * the wanted state.
	 */
	private final WebChromeClient chromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progress < 100
					&& WebViewActivity.this.loading.getVisibility() != View.VISIBLE) {
				WebViewActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WebViewActivity.this.loading.setVisibility(View.VISIBLE);
					}
				});
			}
			if (progress == 100
					&& WebViewActivity.this.loading.getVisibility() != View.INVISIBLE) {
				WebViewActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (WebViewActivity.this.loading != null) {
							WebViewActivity.this.loading.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
	};

	/**
	 * Receives callbacks from CustomWebViewClient as the loaded page acts, and decides how the
	 * activity responds to each one.
	 */
	private final WebClientListener webClientListener = new WebClientListener() {

		@Override
		public void showTimoutError() {
			WebViewActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// The popup appears only while the WebView is on screen, so a timeout reported
					// after the view is hidden opens no dialog.
					if (WebViewActivity.this.webView.isShown()) {
						PopupManager.getInstance().showInformationPopup(WebViewActivity.this,
								null,
								WebViewActivity.this.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TITLE),
								WebViewActivity.this.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT),
								WebViewActivity.this.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_ACTION));
					}
				}
			});
		}

		@Override
		public void closeWebViewActivity() {
			// Only ACTIVATION and JOINACCOUNT close here; for any other page this callback does
			// nothing. Activation returns RESULT_OK with the marker extra.
			if (WebViewActivity.this.pageToLoad == PageToLoad.ACTIVATION) {
				getIntent().putExtra(WebViewActivity.this.EXTRA_ACTIVATION,
						RESULT_EXTRA_ACTIVATION);
				setResult(RESULT_OK, getIntent());
				finish();
			} else if (WebViewActivity.this.pageToLoad == PageToLoad.JOINACCOUNT) {
				finish();
			}
		}

		@Override
		public void importationAction() {
			// When a MainTabActivity is found, the import starts there directly. Otherwise the
			// request goes back to the caller as EXTRA_IMPORTATION in a RESULT_OK intent. In both
			// cases the event is tracked and the activity finishes.
			MainTabActivity activity = CommonFunction.FindActivity(WebViewActivity.this,
					MainTabActivity.class);
			if (activity == null) {
				getIntent().putExtra(WebViewActivity.this.EXTRA_IMPORTATION,
						RESULT_IMPORTATION_REQUEST);
				setResult(RESULT_OK, getIntent());
			} else activity.importHistory(false);

			ArchambaultTracker.getInstance()
					.getTracker()
					.sendEvent("Navigation",
							"Utilisation des options",
							"Importer",
							null);

			finish();
		}

		@Override
		public void delayAction() {
			// Uses the same extra as importationAction but with RESULT_CANCELED, so the caller
			// tells the two apart by the result code alone.
			getIntent().putExtra(WebViewActivity.this.EXTRA_IMPORTATION,
					RESULT_IMPORTATION_REQUEST);
			setResult(RESULT_CANCELED, getIntent());
			ArchambaultTracker.getInstance()
					.getTracker()
					.sendView(getString(R.string.ANALYTICS_IMPORTATION_RELOAD));
			finish();
		}

		@Override
		public void callBrowser(String url) {
			// Open the browser
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		@Override
		public void redirectBrowser(String url) {
			// Keeps navigation inside this WebView, whereas callBrowser hands the URL to an
			// external activity.
			webView.loadUrl(url);
		}

		@Override
		public void callConnectionPage() {
			// Reloads the login page, which also clears the stored user info, the cookies and the
			// cache.
			displayActivation();
		}

		@Override
		public void removeCancelBtn() {
			btnCancel.setVisibility(View.GONE);
		}

		@Override
		public void loadVideo(String url) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	};

	/**
	 * The cancel button acts like back. Any other view wired to this listener finishes with
	 * RESULT_OK.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cancel_btn) {
				onBackPressed();
			} else {
				setResult(RESULT_OK, getIntent());
				finish();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		// requestWindowFeature must come before setContentView, or Android throws. initContent in
		// turn needs the layout to be set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.view_activity_web);

		btnCancel = (Button) findViewById(R.id.cancel_btn);

		btnCancel.setVisibility(View.INVISIBLE);
		btnCancel.setText(getText(R.string.CANCEL_BTN));
		btnCancel.setOnClickListener(this.clickListener);

		initContent();

		super.onCreate(savedInstanceState);

		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);

		// RMSDK
		this.aReader = (ArchambaultApplication) this.getApplicationContext();
		// The RMSDK must be initialized before the update below is submitted to it.
		this.aReader.initializeRMSDK();

		// Refresh the activation records on the RMSDK thread and wait for it
		Runnable updateActivations = new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName("updateActivations");
				DRMProcessorClient.getInstance().updateActivationRecords();
			}

		};

		// Submits the update to the RMSDK executor and blocks the UI thread in get() until it
		// finishes. An interruption or failure is printed and sent to BugSense, and the activity
		// still starts.
		Future<?> updateActivationsFuture = ArchambaultApplication.submitRMSDKOperation(updateActivations);
		try {
			updateActivationsFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		} catch (ExecutionException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}

	private void initContent() {
		this.headerLayout = (RelativeLayout) findViewById(R.id.header);
		this.detailHeader = (TextView) findViewById(R.id.txtHeader);
		this.loading = (ProgressBar) findViewById(R.id.loading);
		this.webView = (WebView) findViewById(R.id.webview);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.client = new CustomWebViewClient(WebViewActivity.this);
		this.client.setListener(this.webClientListener);
		this.webView.setWebViewClient(this.client);
		this.webView.setWebChromeClient(this.chromeClient);

		// Listener for join account: re-check the join and close once the
		// result is downloaded
		this.webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url,
										String userAgent,
										String contentDisposition,
										String mimetype,
										long contentLength) {
				// Acts only on a download whose Content-Disposition contains
				// JoinAccountsResult.acsm and ignores all others. It resets
				// currentMultipleActivationID to 0 before asking FulfillementTask to recheck the
				// join, then closes.
				if (contentDisposition.contains("JoinAccountsResult.acsm")) {
					RBGlobal.currentMultipleActivationID = 0;
					FulfillementTask.getInstance().reCheckJoin();
					WebViewActivity.this.finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. The extra is removed once used so a later resume does not apply it
		// again. The page switches only when the ordinal differs from pageToLoad: resuming with
		// TUTORIAL while already on TUTORIAL keeps the loaded page.
		if (this.getIntent() != null) {
			if (this.getIntent().hasExtra("WEB_VIEW_PAGE")) {
				PageToLoad newPage = PageToLoad.values()[this.getIntent()
						.getIntExtra("WEB_VIEW_PAGE", PageToLoad.NONE.ordinal())];
				if (newPage != this.pageToLoad) {
					this.pageToLoad = newPage;
					getIntent().removeExtra("WEB_VIEW_PAGE");
					this.client.setPageToLoad(this.pageToLoad);
					switchDisplay();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads what onSaveInstanceState wrote: the page ordinal (NONE if absent), the last URL
		// under "tes", the header text and the cancel button's visibility. If the button was not
		// visible, it is restored as GONE.
		this.pageToLoad = PageToLoad.values()[savedInstanceState
				.getInt(PAGE_TO_LOAD, PageToLoad.NONE.ordinal())];
		this.webView.loadUrl(savedInstanceState.getString("tes"));
		this.detailHeader.setText(savedInstanceState.getString(TITLE));
		if (savedInstanceState.getBoolean(DISPLAY_BACK))
			this.btnCancel.setVisibility(View.VISIBLE);
		else this.btnCancel.setVisibility(View.GONE);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = new Bundle();
		}
		outState.putString("tes", this.webView.getUrl());
		outState.putInt(PAGE_TO_LOAD, this.pageToLoad.ordinal());
		outState.putString(TITLE, this.detailHeader.getText().toString());
		outState.putBoolean(DISPLAY_BACK, this.btnCancel.getVisibility() == View.VISIBLE);
		super.onSaveInstanceState(outState);
	}

	private void switchDisplay() {
		// The header is shown for every page, though displayJoinAccount may hide it again. NONE
		// has no case, so nothing loads for it.
		this.headerLayout.setVisibility(View.VISIBLE);
		switch (this.pageToLoad) {
		case ACTIVATION:
			displayActivation();
			break;
		case IMPORTATION:
			displayImportationHelp();
			break;
		case NEWS:
			displayNews();
			break;
		case TUTORIAL:
			displayTutorial();
			break;
		case ADOBE:
			displayAdobe();
			break;
		case JOINACCOUNT:
			// The join URL comes from the JOIN_ACCOUNTS_URI_CLONE extra. Under a French default
			// locale its "/en/" segment becomes "/fr/", so ".../en/join" turns into ".../fr/join".
			// Without the extra the URL stays empty, and displayJoinAccount loads its default page
			// instead.
			String url = "";
			if (this.getIntent().hasExtra("JOIN_ACCOUNTS_URI_CLONE")) {
				url = ((Uri) this.getIntent()
						.getExtras()
						.get("JOIN_ACCOUNTS_URI_CLONE")).toString();
				if (Locale.getDefault().getLanguage().contentEquals("fr"))
					url = url.replace("/en/", "/fr/");
			}
			displayJoinAccount(url);
			break;
		}
	}

	private void displayActivation() {
		this.btnCancel.setVisibility(View.VISIBLE);
		String urlString;
		// Any default language other than "fr" gets the English redirect.
		if (Locale.getDefault().getLanguage().contentEquals("fr")) {
			urlString = "https://www.bookstore.example/shop/account/update_locale.jsp?__newLang=fr&__redirect=https%3A%2F%2Fwww.bookstore.example%2Fshop%2Faccount%2Fwebview%2Flecture%2Flogin.jsp";
		} else {
			urlString = "https://www.bookstore.example/shop/account/update_locale.jsp?__newLang=en&__redirect=https%3A%2F%2Fwww.bookstore.example%2Fshop%2Faccount%2Fwebview%2Flecture%2Flogin.jsp";
		}

		// Before the login page loads, user info, all cookies and the WebView cache are cleared,
		// so the page starts with no earlier session. CookieSyncManager.createInstance is needed
		// before CookieManager is used on older Android versions.
		Persistent.resetUserInfo();

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		this.detailHeader.setText(getText(R.string.WEB_ACTIVATION));
		this.detailHeader.setVisibility(View.VISIBLE);

		this.webView.clearCache(true);
		this.webView.loadUrl(urlString);
	}

	private void displayImportationHelp() {
		this.detailHeader.setText(getText(R.string.WEB_IMPORTATION_HELP));
		this.btnCancel.setVisibility(View.VISIBLE);
		String urlString = getString(R.string.URL_HELP_IMPORT);
		this.webView.loadUrl(urlString);
	}

	private void displayJoinAccount(String url) {
		ArchambaultTracker.getInstance()
				.getTracker()
				.sendEvent("Autres",
						"Outbound", "Adobe", null);
		this.detailHeader.setText(getText(R.string.WEB_JOIN_ACCOUNT));
		// An empty url means the extra was absent: the header is hidden and URL_JOIN_ACCOUNT
		// loads. A given URL is shown with the header and cancel button visible.
		if (url.equalsIgnoreCase("")) {
			this.headerLayout.setVisibility(View.GONE);
			if (this.returnHeaderButton != null)
				this.returnHeaderButton.setOnClickListener(this.clickListener);

			this.webView.loadUrl(getString(R.string.URL_JOIN_ACCOUNT));
		} else {
			this.btnCancel.setVisibility(View.VISIBLE);
			this.headerLayout.setVisibility(View.VISIBLE);
			this.webView.loadUrl(url);
		}
	}

	private void displayTutorial() {
		this.detailHeader.setText(getText(R.string.WEB_TUTORIAL));
		// The cancel button is shown only when the intent carries SHOW_BACK set to true. Otherwise
		// it keeps the invisible state set in onCreate.
		if (this.getIntent().getExtras() != null
				&& this.getIntent().getExtras()
						.containsKey("SHOW_BACK")
				&& this.getIntent().getExtras().getBoolean("SHOW_BACK")) {
			this.btnCancel.setVisibility(View.VISIBLE);
		}
		String urlString = getString(R.string.URL_TUTORIAL);

		ArchambaultTracker.getInstance()
				.getTracker()
				.sendView(getString(R.string.ANALYTICS_TUTORIAL));
		this.webView.loadUrl(urlString);

	}

	private void displayAdobe() {
		this.detailHeader.setText(getText(R.string.ABOUT_ADOBE1));
		String urlString = getString(R.string.URL_ADOBE);

		this.webView.loadUrl(urlString);

	}

	private void displayNews() {
		// Marks the news tab as the current one in RBGlobal.
		RBGlobal.currentTab = RBGlobal.Tab.NEWS;
		this.detailHeader.setText(getText(R.string.WEB_NEWS));
		String urlString = getString(R.string.URL_NEWS);

		this.webView.loadUrl(urlString);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onBackPressed() {
		// Activation returns RESULT_CANCELED. News switches the main tab to MY_BOOKS without
		// finishing and resets pageToLoad to NONE, so a later resume with NEWS loads the page
		// again. Importation tracks a view and finishes, and every other page just finishes.
		if (this.pageToLoad == PageToLoad.ACTIVATION) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else if (this.pageToLoad == PageToLoad.NEWS) {
			MainTabActivity mainTab = CommonFunction.FindActivity(WebViewActivity.this,
					MainTabActivity.class);
			mainTab.switchTab(RBGlobal.Tab.MY_BOOKS.ordinal());
			this.pageToLoad = PageToLoad.NONE;
		} else if (this.pageToLoad == PageToLoad.IMPORTATION) {
			ArchambaultTracker.getInstance()
					.getTracker()
					.sendView(getString(R.string.ANALYTICS_IMPORTATION_RELOAD));
			finish();
		} else finish();
	}

	@Override
	protected void onDestroy() {
		// The client's listener is cleared, so later client callbacks no longer reach this
		// activity. When finishing, closeWebViewActivity is called directly: an ACTIVATION page
		// then sets RESULT_OK with the activation marker.
		this.webView.stopLoading();
		this.client.setListener(null);

		if (isFinishing()) this.webClientListener.closeWebViewActivity();
		this.client = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			// Calls WebView.onPause through reflection, so this code also loads on platform
			// versions whose WebView lacks a public onPause. Any failure is printed and reported
			// rather than thrown.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
					.invoke(this.webView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		super.onPause();
	}
}
