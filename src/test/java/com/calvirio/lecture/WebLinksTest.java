package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.services.AutoSyncroService;
import com.calvirio.lecture.views.popups.InformationPopupView;
import com.calvirio.lecture.views.popups.LoadingPopupView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jobs W1 to W4: the News tab and its links, the store and its return link, downloaded book links
 * and start-reading links. The WebView does not fetch pages here, so the links are taken from the
 * pages the bookstore stand-in serves and given to the app as the page or the browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

	/** A free EPUB of the stand-in's catalogue that is not in the reader's library. */
	private static final String FREE_BOOK = "https://www.bookstore.example/free/107.epub";
	private static final String FREE_BOOK_TITLE = "Recipes from the Hill Country";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SignedIn.server();
	}

	@After
	public void tearDown() {
		SignedIn.stop();
	}

	/** W1: the News tab loads URL_NEWS; news:/ goes to the browser, newsdetail:// loads in the view. */
	@Test
	public void newsTab_loadsNewsAndFollowsItsLinks() throws Exception {
		MainTabActivity main = StartApp.start();
		while (shadowOf(app).getNextStartedActivity() != null) ;

		main.getTabWidget().getChildTabViewAt(2).performClick();
		ShadowLooper.idleMainLooper();
		WebView webView = (WebView) main.getCurrentActivity().findViewById(R.id.webview);
		String newsUrl = app.getString(R.string.URL_NEWS);
		assertEquals(newsUrl, shadowOf(webView).getLastLoadedUrl());

		String page = fetch(newsUrl);
		String buy = link(page, "news:/");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, buy));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(buy.substring("news:/".length()), browser.getDataString());

		String detail = link(page, "newsdetail://");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, detail));
		assertEquals("http://" + detail.substring("newsdetail://".length(), detail.indexOf('?')),
				shadowOf(webView).getLastLoadedUrl());
	}

	/** W2: the store button opens URL_STORE in the browser; the store's lecture:// link brings My Books and a sync. */
	@Test
	public void storeButton_opensStoreAndItsReturnLinkSyncs() throws Exception {
		MainTabActivity main = SignedIn.start();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		while (shadowOf(app).getNextStartedService() != null) ;

		main.getCurrentActivity().findViewById(R.id.my_books_header_shop_button).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String storeUrl = app.getString(R.string.URL_STORE);
		assertEquals(storeUrl, browser.getDataString());

		// Meanwhile the store removed a book from the library; the user comes back on another tab.
		assertNotNull(RepoManager.getInstance().books.getByID(102));
		SignedIn.server().deleteBook(SignedIn.EMAIL, 102);
		main.getTabWidget().getChildTabViewAt(3).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, main.getTabHost().getCurrentTab());
		// Offline: no sync, and the loading popup closes.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open(link(fetch(storeUrl), "lecture://"));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(cm).setActiveNetworkInfo(network);
		main.getTabWidget().getChildTabViewAt(3).performClick();
		ShadowLooper.idleMainLooper();
		open(link(fetch(storeUrl), "lecture://"));

		assertEquals(0, main.getTabHost().getCurrentTab());
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(AutoSyncroService.class.getName(), sync.getComponent().getClassName());
		Robolectric.buildService(AutoSyncroService.class, sync).create().startCommand(0, 1);
		SignedIn.waitFor("the sync", () -> RepoManager.getInstance().books.getByID(102) == null);
	}

	/** W3: a link to an .epub is downloaded where the storage scan finds it, and imported into the library. */
	@Test
	public void bookLink_isDownloadedAndImported() throws Exception {
		SignedIn.start();
		Book book = downloadFreeBook();
		assertEquals(new File(new StorageUtil(app).getBookStorageFolder(), "107.epub").getAbsolutePath(), book.getBookPath());
		assertTrue(new File(book.getBookPath()).length() > 0);

		// The same link again: the loading popup closes and the book stays.
		open(FREE_BOOK);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(RepoManager.getInstance().books.getByID(book.getBookID()));
	}

	/** W3 error path: a link the store does not serve gives the error popup and leaves no file to import. */
	@Test
	public void bookLinkNotServed_showsErrorAndSavesNothing() throws Exception {
		SignedIn.start();
		open("https://www.bookstore.example/free/103.epub");
		SignedIn.waitFor("the error popup", () -> popupShowing(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
		assertFalse(new File(new StorageUtil(app).getBookStorageFolder(), "103.epub").exists());
	}

	/** W4: a startreading: link opens the book for the signed-in reader ID, not for another. */
	@Test
	public void startReadingLink_opensTheBookForItsUserOnly() throws Exception {
		MainTabActivity main = SignedIn.start();
		Book book = downloadFreeBook();
		RBGlobal.currentBook = null;

		// Another reader ID: the app asks to sign in again and opens nothing.
		open("startreading:?id=" + book.getBookID() + "&user=reader02");
		assertNull(RBGlobal.currentBook);
		assertTrue(popupShowing(R.string.ACTIVATION_PROMPT));

		// A book that is not in the library: nothing opens and the loading popup closes.
		open("startreading:?id=999999&user=reader01");
		assertNull(RBGlobal.currentBook);
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof LoadingPopupView && shown.isShowing());
		}

		open("startreading:?id=" + book.getBookID() + "&user=reader01");
		SignedIn.waitFor("the reader", () -> main.getTabHost().getCurrentTab() == 1);
		assertEquals(book.getBookID(), RBGlobal.currentBook.getBookID());
		assertEquals(book.getBookID(), Persistent.getCurrentBook());
	}

	/** Opens a link to the free book as the browser hands it over, and waits for it in the library. */
	private Book downloadFreeBook() throws Exception {
		open(FREE_BOOK);
		final Book[] found = new Book[1];
		SignedIn.waitFor("the imported book", () -> {
			for (Book b : RepoManager.getInstance().books.getAll()) {
				if (FREE_BOOK_TITLE.equals(b.getTitle())) found[0] = b;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Whether the latest popup is an information popup showing this text. */
	private boolean popupShowing(int text) {
		Dialog popup = ShadowDialog.getLatestDialog();
		return popup instanceof InformationPopupView && popup.isShowing()
				&& app.getString(text).contentEquals(((TextView) popup.findViewById(R.id.dialog_text)).getText());
	}

	/** A VIEW intent for this link, delivered to the running MainTabActivity (singleTask). */
	private static void open(String link) {
		SignedIn.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		ShadowLooper.idleMainLooper();
	}

	/** The page at this address, as the stand-in serves it. */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The first link of the page whose address starts with this scheme. */
	private static String link(String page, String scheme) {
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(scheme) + "[^\"]*)\"").matcher(page);
		assertTrue("no " + scheme + " link", m.find());
		return m.group(1);
	}
}
