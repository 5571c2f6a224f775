package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.views.LandscapeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs L7 to L13 of the library: re-download, archives, deleting and importing side-loaded books,
 * the purchase history import, the general settings and the More screens, run from My Books and
 * More as a user runs them (signed in through SignedIn where the store is needed).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryManageTest {

	private Application app;

	@After
	public void tearDown() {
		SignedIn.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** L8: long press archives a book, More → Archives lists it, its details unarchive it. */
	@Test
	public void archive_browseArchives_details_unarchive() {
		MainTabActivity main = StartApp.start();
		storeBook(101, "Les Archives");
		storeBook(102, "Le Rayon");
		MyBooksFragmentActivity myBooks = myBooks(main);

		bookView(myBooks, "Les Archives").performLongClick();
		answer(true);
		assertTrue(RepoManager.getInstance().books.getByID(101).isArchive());
		assertNull(bookViewOrNull(myBooks, "Les Archives"));

		MoreGroupActivity group = more(main);
		group.getCurrentActivity().findViewById(R.id.more_archives_button).performClick();
		idle();
		MyBooksFragmentActivity archives = (MyBooksFragmentActivity) group.getCurrentActivity();
		assertTrue(archives.getIntent().getBooleanExtra(MyBooksFragmentActivity.ARCHIVED, false));
		assertNull(bookViewOrNull(archives, "Le Rayon"));

		bookView(archives, "Les Archives").performClick();
		idle();
		MoreArchivesDetails details = (MoreArchivesDetails) group.getCurrentActivity();
		assertEquals("Les Archives", ((TextView) details.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals(2, details.getTabWidget().getTabCount());
		InfoBookDetailsActivity info = (InfoBookDetailsActivity) details.getCurrentActivity();
		assertEquals("Les Archives", ((TextView) info.findViewById(R.id.tv_title)).getText().toString());
		details.getTabWidget().getChildTabViewAt(1).performClick();
		idle();
		assertTrue(details.getCurrentActivity() instanceof BookmarksListActivity);
		details.getTabWidget().getChildTabViewAt(0).performClick();
		idle();

		info.findViewById(R.id.now_reading_details_archives_button).performClick();
		idle();
		assertFalse(RepoManager.getInstance().books.getByID(101).isArchive());
		assertTrue(group.getCurrentActivity() instanceof MyBooksFragmentActivity);
		assertNull(bookViewOrNull((MyBooksFragmentActivity) group.getCurrentActivity(), "Les Archives"));
	}

	/**
	 * L7: a downloaded book whose file is gone offers a re-download when tapped: yes fetches it
	 * again from the store, no leaves it not downloaded.
	 */
	@Test
	public void redownload_bookWhoseFileIsGone() throws Exception {
		MainTabActivity main = SignedIn.start();
		MyBooksFragmentActivity myBooks = (MyBooksFragmentActivity) main.getCurrentActivity();
		String title = RepoManager.getInstance().books.getByID(101).getTitle();
		bookView(myBooks, title).performClick();
		waitForDownload(101);
		File file = new File(RepoManager.getInstance().books.getByID(101).getBookPath());
		assertTrue(file.delete());

		bookView(myBooks, title).performClick();
		assertEquals(app.getString(R.string.REDOWNLOAD_TEXT), latestText());
		answer(true);
		waitForDownload(101);
		assertTrue(file.exists());

		assertTrue(file.delete());
		bookView(myBooks, title).performClick();
		answer(false);
		Book book = RepoManager.getInstance().books.getByID(101);
		assertFalse(book.isDownloaded());
		assertFalse(book.isDownloading());
		assertFalse(file.exists());
	}

	/**
	 * L9: a side-loaded book, archived, deleted from its details: its file, cover, bookmarks and
	 * row are gone.
	 */
	@Test
	public void deleteSideLoadedBook_fromItsDetails() throws Exception {
		MainTabActivity main = StartApp.start();
		Book book = sideLoadedBook("lune.epub", "La Lune");
		File file = new File(book.getBookPath());
		File cover = new File(book.getImagePath());
		Bookmark mark = new Bookmark(0, System.currentTimeMillis() / 1000, false, "", "", "Le canon.", "", 1);
		mark.setBookId(book);
		mark.save();
		bookView(myBooks(main), "La Lune").performLongClick();
		answer(true);
		MoreGroupActivity group = more(main);
		group.getCurrentActivity().findViewById(R.id.more_archives_button).performClick();
		idle();
		bookView(group.getCurrentActivity(), "La Lune").performClick();
		idle();
		Activity info = ((MoreArchivesDetails) group.getCurrentActivity()).getCurrentActivity();
		View delete = info.findViewById(R.id.now_reading_details_deleted_button);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		idle();
		assertEquals(app.getString(R.string.DIALOG_DELETE_BOOK_TEXT), latestText());
		answer(true);
		assertFalse(file.exists());
		assertFalse(cover.exists());
		assertTrue(RepoManager.getInstance().bookmarks.getByBook(book).isEmpty());
		assertNull(RepoManager.getInstance().books.getByID(book.getBookID()));
		assertTrue(group.getCurrentActivity() instanceof MyBooksFragmentActivity);
		assertNull(bookViewOrNull(group.getCurrentActivity(), "La Lune"));
	}

	/**
	 * L9, the corrupted-book prompt: a side-loaded book that was opened, then damaged, is offered
	 * for deletion when tapped again; yes deletes it.
	 */
	@Test
	public void corruptedSideLoadedBook_promptDeletesIt() throws Exception {
		MainTabActivity main = StartApp.start();
		Book book = sideLoadedBook("lune.epub", "La Lune");
		File file = new File(book.getBookPath());
		bookView(myBooks(main), "La Lune").performClick();
		SignedIn.waitFor("the book opened", () -> RBGlobal.bookInitialized);
		main.getTabWidget().getChildTabViewAt(0).performClick();
		idle();
		Files.write(file.toPath(), "not a book".getBytes(StandardCharsets.UTF_8));

		bookView(main.getCurrentActivity(), "La Lune").performClick();
		idle();
		assertEquals(app.getString(R.string.BOOK_IS_CORRUPTED_SIDELOAD_PROMPT), latestText());
		answer(true);
		assertFalse(file.exists());
		assertNull(RepoManager.getInstance().books.getByID(book.getBookID()));
		assertNull(bookViewOrNull(myBooks(main), "La Lune"));

		// A damaged book never opened: the prompt shows, and the Now Reading tab does not retry it.
		Files.write(new File(sideLoadedBook("mars.epub", "Mars").getBookPath()).toPath(), "not a book".getBytes(StandardCharsets.UTF_8));
		bookView(myBooks(main), "Mars").performClick();
		SignedIn.waitFor("the prompt", SignedIn::questionShowing);
		assertEquals(app.getString(R.string.BOOK_IS_CORRUPTED_SIDELOAD_PROMPT), latestText());
		Dialog prompt = ShadowDialog.getLatestDialog();
		answer(false);
		SignedIn.touch(main.getTabWidget().getChildTabViewAt(1));
		SignedIn.waitForSdk();
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	/**
	 * L10: at the next start the app finds EPUB, PDF and ACSM files put in its book storage
	 * folder and asks; yes imports them (title, author, page count, cover). A file that has gone
	 * loses its row when More looks at the folder again.
	 */
	@Test
	public void importFolderBooksAtStart_andDropVanishedOnes() throws Exception {
		SignedIn.start();
		File folder = new StorageUtil(app).getBookStorageFolder();
		File epub = Books.epub(new File(folder, "lune.epub"), "De la Terre a la Lune", "Jules Verne", "Le canon.", "Le depart.");
		File pdf = Books.pdf(new File(folder, "plan.pdf"), "Le Plan");
		File ticket = acsm(new File(folder, "ticket.acsm"), "Le Ticket", "Anne Martin");
		int before = RepoManager.getInstance().books.getAll().size();

		MainTabActivity main = SignedIn.launch();
		assertEquals(app.getString(R.string.NEW_FILES_DIRECTORY_TEXT), latestText());
		answer(true);
		SignedIn.waitFor("the import", () -> RepoManager.getInstance().books.getAll().size() == before + 3
				&& hasCover(epub) && hasCover(pdf) && bookViewOrNull(main.getCurrentActivity(), "Le Plan") != null);
		Book lune = RepoManager.getInstance().books.getByPath(epub.getPath());
		assertEquals("De la Terre a la Lune", lune.getTitle());
		assertEquals("Jules Verne", lune.getContributorsString());
		assertTrue(lune.getPageCount() > 0);
		Book plan = RepoManager.getInstance().books.getByPath(pdf.getPath());
		assertEquals("Le Plan", plan.getTitle());
		assertEquals(1, plan.getPageCount());
		Book acsm = RepoManager.getInstance().books.getByACSM(ticket.getPath());
		assertEquals("Le Ticket", acsm.getTitle());
		assertEquals("Anne Martin", acsm.getContributorsString());

		assertTrue(pdf.delete());
		more(main);
		assertNull(RepoManager.getInstance().books.getByPath(pdf.getPath()));
		assertEquals(before + 2, RepoManager.getInstance().books.getAll().size());
	}

	/** L10, More → USB import: an ACSM ticket without a title is imported under its file name. */
	@Test
	public void usbImport_acsmWithoutTitle_takesItsFileName() throws Exception {
		MainTabActivity main = StartApp.start();
		acsm(new File(new StorageUtil(app).getBookStorageFolder(), "ticket.acsm"), null, "Anne Martin");
		more(main).getCurrentActivity().findViewById(R.id.more_usb_importation_button).performClick();
		SignedIn.waitFor("the import", SignedIn::questionShowing);
		assertEquals(app.getString(R.string.NEW_MORE_REDIRECTION_TEXT), latestText());
		assertEquals(1, RepoManager.getInstance().books.getAll().size());
		assertEquals("ticket.acsm", RepoManager.getInstance().books.getAll().get(0).getTitle());
	}

	/**
	 * L11: the first sync asks to import the purchase history; yes opens the import page, its
	 * importation:// link runs the import (HistoryTask) and a sync, then the success popup.
	 */
	@Test
	public void importPurchaseHistory_fromTheFirstUseQuestion() throws Exception {
		MainTabActivity main = SignedIn.signIn(SignedIn.EMAIL, SignedIn.PASSWORD);
		SignedIn.waitFor("the import question", SignedIn::questionShowing);
		assertEquals(app.getString(R.string.POPUP_IMPORTATION_QUESTION_TEXT), latestText());
		answer(true);
		WebViewActivity page = SignedIn.startedForResult(main, WebViewActivity.class).get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		String link = follow(web, "importation://");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		SignedIn.returnResult(main, page);

		SignedIn.waitFor("the import and its sync", () -> Persistent.isImportationCompleted());
		assertEquals(app.getString(R.string.POPUP_IMPORTATION_SUCESS_TEXT), latestText());
		assertTrue(SignedIn.server().pending(SignedIn.EMAIL).isEmpty());
		assertNotNull(RepoManager.getInstance().books.getByID(105));
		assertNotNull(RepoManager.getInstance().books.getByID(106));
	}

	/**
	 * L12: the general settings are saved (sync over mobile data off, download over Wi-Fi off,
	 * reopen last book on) and honoured: over mobile data the history import (a sync) is refused,
	 * over Wi-Fi a book is not downloaded, each with its settings popup; over Wi-Fi the import runs.
	 */
	@Test
	public void generalSettings_savedAndHonoured() throws Exception {
		MainTabActivity main = SignedIn.start();
		MoreGroupActivity group = more(main);
		group.getCurrentActivity().findViewById(R.id.more_general_settings).performClick();
		idle();
		MoreGeneralSettingsActivity settings = (MoreGeneralSettingsActivity) group.getCurrentActivity();
		ExpandableListView list = (ExpandableListView) settings.findViewById(R.id.expandableListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		setting(list, app.getString(R.string.MORE_GENERAL_SETTINGS_DATA)).performClick();
		list.performItemClick(list.getChildAt(list.getChildCount() - 1), list.getChildCount() - 1, 1);
		idle();
		setting(list, app.getString(R.string.MORE_GENERAL_SETTINGS_WIFI)).performClick();
		settings.findViewById(R.id.open_app_button).performClick();
		assertFalse(Persistent.isDataSyncEnabled());
		assertTrue(Persistent.isWifiSyncEnabled());
		assertFalse(Persistent.isWifiDownloadEnabled());
		assertTrue(Persistent.isDataDownloadEnabled());
		assertTrue(Persistent.getOpenBookOnLaunch());
		back(group);

		network(ConnectivityManager.TYPE_MOBILE);
		group.getCurrentActivity().findViewById(R.id.more_import_my_books_button).performClick();
		assertEquals(app.getString(R.string.DIALOG_SYNC_SETTINGS_TEXT), latestText());
		answer(false);
		network(ConnectivityManager.TYPE_WIFI);
		MyBooksFragmentActivity myBooks = myBooks(main);
		bookView(myBooks, RepoManager.getInstance().books.getByID(101).getTitle()).performClick();
		assertEquals(app.getString(R.string.DIALOG_DOWNLOAD_SETTINGS_TEXT), latestText());
		answer(true);
		assertTrue(((MoreGroupActivity) main.getCurrentActivity()).getCurrentActivity() instanceof MoreGeneralSettingsActivity);
		assertFalse(RepoManager.getInstance().books.getByID(101).isDownloaded());
		assertFalse(RepoManager.getInstance().books.getByID(101).isDownloading());
		assertEquals(2, SignedIn.server().pending(SignedIn.EMAIL).size());

		back(group);
		group.getCurrentActivity().findViewById(R.id.more_import_my_books_button).performClick();
		SignedIn.waitFor("the import and its sync", () -> Persistent.isImportationCompleted());
		assertEquals(app.getString(R.string.POPUP_IMPORTATION_SUCESS_TEXT), latestText());
		assertTrue(SignedIn.server().pending(SignedIn.EMAIL).isEmpty());
	}

	/** L13: each More screen opens, with its links. */
	@Test
	public void moreScreens_openWithTheirLinks() {
		MainTabActivity main = StartApp.start();
		// The store's last sync said two purchases wait for import: More shows the import help.
		Persistent.setNbBookToImport(2);
		MoreGroupActivity group = more(main);
		drainStarted();

		group.getCurrentActivity().findViewById(R.id.more_account_button).performClick();
		assertEquals(app.getString(R.string.URL_MY_COMPTE), shadowOf(app).getNextStartedActivity().getDataString());

		group.getCurrentActivity().findViewById(R.id.more_about_button).performClick();
		idle();
		Activity about = group.getCurrentActivity();
		assertTrue(about instanceof MoreAboutActivity);
		assertEquals(app.getString(R.string.ABOUT_VERSION) + " 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_website_link).performClick();
		assertEquals(app.getString(R.string.URL_ARCHAMBAULT), shadowOf(app).getNextStartedActivity().getDataString());
		about.findViewById(R.id.about_contact_link).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.ABOUT_CONTACT_US_EMAIL), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		back(group);
		assertTrue(group.getCurrentActivity() instanceof MoreActivity);

		group.getCurrentActivity().findViewById(R.id.more_help_button).performClick();
		idle();
		MoreHelpActivity help = (MoreHelpActivity) group.getCurrentActivity();
		assertEquals(4, ((ViewPager) help.findViewById(R.id.helppanelpager)).getAdapter().getCount());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_tabs).getVisibility());
		help.findViewById(R.id.cancel_btn).performClick();
		idle();
		assertTrue(group.getCurrentActivity() instanceof MoreActivity);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tabs).getVisibility());

		assertWebPage(group, R.id.more_tutorial_button, R.string.URL_TUTORIAL);
		assertWebPage(group, R.id.more_importation_help_button, R.string.URL_HELP_IMPORT);

		group.getCurrentActivity().findViewById(R.id.more_privacy_button).performClick();
		idle();
		Activity privacy = group.getCurrentActivity();
		assertTrue(privacy instanceof MorePrivacyActivity);
		assertEquals(app.getString(R.string.MORE_PRIVACY_POLICY), ((TextView) privacy.findViewById(R.id.txtHeader)).getText().toString());
	}

	/** The More entry opens the web screen on its page; Back returns to More. */
	private void assertWebPage(MoreGroupActivity group, int entry, int url) {
		group.getCurrentActivity().findViewById(entry).performClick();
		idle();
		WebViewActivity web = (WebViewActivity) group.getCurrentActivity();
		assertEquals(app.getString(url), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		back(group);
		assertTrue(group.getCurrentActivity() instanceof MoreActivity);
	}

	// ---- helpers ----

	/**
	 * Follows the pages shown in the web view, as the stand-in serves them (the view fetches
	 * nothing here), by their first link until a link of that scheme shows; returns it.
	 */
	private static String follow(WebView web, String scheme) throws Exception {
		for (int hop = 0; hop < 5; hop++) {
			URL url = new URL(shadowOf(web).getLastLoadedUrl());
			String html;
			try (InputStream in = url.openStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Matcher wanted = Pattern.compile("href=\"(" + Pattern.quote(scheme) + "[^\"]*)\"").matcher(html);
			if (wanted.find()) {
				return wanted.group(1);
			}
			Matcher next = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
			assertTrue("no link on " + url, next.find());
			String target = new URL(url, next.group(1)).toString();
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target)) {
				web.loadUrl(target);
			}
		}
		throw new AssertionError("no " + scheme + " link");
	}

	/** Whether the book of this file is stored with a cover. */
	private static boolean hasCover(File file) {
		Book book = RepoManager.getInstance().books.getByPath(file.getPath());
		return book != null && book.getImagePath() != null && new File(book.getImagePath()).exists();
	}

	/** Waits until the store book is downloaded (its file stored, the download over). */
	private static void waitForDownload(int id) throws InterruptedException {
		SignedIn.waitFor("the download", () -> RepoManager.getInstance().books.getByID(id).isDownloaded()
				&& !RepoManager.getInstance().books.getByID(id).isDownloading());
	}

	/** Presents one network, connected: Wi-Fi or mobile data (the other one is off). */
	private void network(int type) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		cm.setNetworkInfo(type, on);
		cm.setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other, 0, false, NetworkInfo.State.DISCONNECTED));
		cm.setActiveNetworkInfo(on);
	}

	/** The check box of a general setting shown in the list (the expanded group's child). */
	private static View setting(ExpandableListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.data_text);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i).findViewById(R.id.data_button);
			}
		}
		throw new AssertionError("no setting " + name);
	}

	/**
	 * A book file the app found in its book storage folder, stored as ScanUtility stores one, with
	 * the cover it made.
	 */
	private Book sideLoadedBook(String name, String title) throws Exception {
		File file = Books.epub(new File(new StorageUtil(app).getBookStorageFolder(), name), title, "Jules Verne", "Le canon.");
		Book book = new Book();
		book.setSynchronizable(false);
		book.setAccount(-1);
		book.setFormat(1);
		book.setBookPath(file.getPath(), false);
		book.setIsDRMFree(false);
		book.setPurchaseDate(System.currentTimeMillis() / 1000);
		book.updateModifyDate();
		book.updateOpenedDate();
		book.setArchive(false);
		book.setIsDownloading(false);
		book.setTitle(title);
		book.save();
		File cover = new File(book.getStringImagePath());
		Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(cover)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		book.setImagePath(cover.getPath());
		book.save();
		return book;
	}

	/** An ACSM ticket as a bookstore hands it out for a DRM book (without dc:title if title is null). */
	private static File acsm(File file, String title, String author) throws Exception {
		return Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<fulfillmentToken fulfillmentType=\"buy\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<operatorURL>https://transaction.store.example/Mobile</operatorURL><resourceItemInfo>"
				+ "<resource>urn:bookstore:900</resource><metadata>" + (title == null ? "" : "<dc:title>" + title + "</dc:title>")
				+ "<dc:creator>" + author + "</dc:creator><dc:format>application/epub+zip</dc:format></metadata>"
				+ "</resourceItemInfo></fulfillmentToken>\n").getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/** A book of the store's library as a sync leaves it in the app's database. */
	private static void storeBook(int id, String title) {
		long now = System.currentTimeMillis() / 1000;
		new Book(id, "", 1, null, false, now, 10, now - id, 0, "", title, true, false, false, false, now - id).save();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private void drainStarted() {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	private static MyBooksFragmentActivity myBooks(MainTabActivity main) {
		main.getTabWidget().getChildTabViewAt(3).performClick();
		idle();
		main.getTabWidget().getChildTabViewAt(0).performClick();
		idle();
		return (MyBooksFragmentActivity) main.getCurrentActivity();
	}

	private static MoreGroupActivity more(MainTabActivity main) {
		main.getTabWidget().getChildTabViewAt(3).performClick();
		idle();
		return (MoreGroupActivity) main.getCurrentActivity();
	}

	/** The Back key: the group takes it for its whole stack (TabGroupActivity.dispatchKeyEvent). */
	private static void back(MoreGroupActivity group) {
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The message of the popup shown last. */
	private static String latestText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
	}

	/** Answers the popup shown last: its accept or cancel button. */
	private static void answer(boolean accept) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(accept ? R.id.accept_btn : R.id.cancel_btn).performClick();
		idle();
	}

	/** The cover of a book shown on a My Books or Archives screen (shelf display). */
	private static View bookView(Activity screen, String title) {
		View view = bookViewOrNull(screen, title);
		assertNotNull("no book " + title, view);
		return view;
	}

	private static View bookViewOrNull(Activity screen, String title) {
		idle();
		return find(screen.getWindow().getDecorView(), title);
	}

	/** The shown cover view of the book with that title under this view. */
	private static View find(View view, String title) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof LandscapeView && ((LandscapeView) view).getBook() != null
				&& title.equals(((LandscapeView) view).getBook().getTitle())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
