package com.calvirio.lecture;

import static com.calvirio.lecture.host.SignedIn.covers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.services.AutoSyncroService;
import com.calvirio.lecture.views.LandscapeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import store.BookstoreServer;
import store.StoreData;

/**
 * The library jobs that need an account: L5 and L6 signed in to the bookstore stand-in
 * (reader@bookstore.example: 101 a free EPUB, 102 a PDF, 103 a DRM EPUB sold as an ACSM, 104
 * archived), and L3's empty collections (a new account), from My Books.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {

	private static final String ALMANAC = "The Lighthouse Keeper's Almanac";
	private static final String RIVERS = "Field Notes on Small Rivers";
	private static final String ORCHARD = "The Glass Orchard";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		SignedIn.stop();
	}

	/**
	 * L5: the menu's sync button sends a bookmark made here, brings one made on the server, removes
	 * a book the store deleted; the covers are the store's.
	 */
	@Test
	public void l5_syncBothWays() throws Exception {
		MainTabActivity main = signedIn();
		BookstoreServer server = SignedIn.server();
		MyBooksFragmentActivity books = (MyBooksFragmentActivity) main.getCurrentActivity();

		// A bookmark saved here as the reader saves it (NoteEditActivity) in a book being read (its
		// modify date updated as MainTabActivity does when it opens or leaves it).
		Book almanac = RepoManager.getInstance().books.getByID(101);
		Bookmark mark = new Bookmark();
		mark.setBookId(almanac);
		mark.setStartLocation("");
		mark.setEndLocation("");
		mark.setPosition(1);
		mark.setDate(new Date().getTime());
		mark.setText("The lamp was lit at four");
		mark.setUserNote("Winter");
		mark.save();
		almanac.updateModifyDate();
		almanac.save();
		// Another device's bookmark, and a book the store removed.
		server.addBookmark(SignedIn.EMAIL, 102, 1, "Most small rivers begin without ceremony", "Source");
		server.deleteBook(SignedIn.EMAIL, 103);

		while (shadowOf(app).getNextStartedService() != null) {
		}
		click(books, R.id.my_books_header_menu_button);
		click(books, R.id.my_books_detailed_menu_header_sync_button);
		Intent sync = shadowOf(app).getNextStartedService();
		assertTrue(sync.getBooleanExtra(AutoSyncroService.MANUAL_SYNCHRO, false));
		Robolectric.buildService(AutoSyncroService.class, sync).create().startCommand(0, 1);
		SignedIn.waitFor("the synced library", () -> !titles(books).contains(ORCHARD));

		assertNull(RepoManager.getInstance().books.getByID(103));
		boolean sent = false;
		for (StoreData.Mark m : server.marks(SignedIn.EMAIL, 101)) {
			sent |= m.text.equals("The lamp was lit at four") && m.note.equals("Winter");
		}
		assertTrue("the bookmark made here is on the server", sent);
		boolean arrived = false;
		for (Bookmark b : RepoManager.getInstance().bookmarks.getByBookForSync(RepoManager.getInstance().books.getByID(102))) {
			arrived |= b.getText().equals("Most small rivers begin without ceremony") && b.getUserNote().equals("Source");
		}
		assertTrue("the server's bookmark is here", arrived);

		assertEquals(new File(Constants.COVER_PATH, "101.png").getPath(), RepoManager.getInstance().books.getByID(101).getImagePath());
		ImageView cover = (ImageView) cover(books, ALMANAC).findViewById(R.id.image_cover);
		SignedIn.waitFor("the store's cover", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(10, 10) == 0xff2a6f97);
	}

	/**
	 * L6: in the list, a tap downloads the free EPUB; it opens in the reader. A tap on the DRM book
	 * fetches its ACSM, whose fulfilment the DRM stand-in refuses: ErrorMessage's popup. The
	 * download finishes while the user switches to the grid (the list's refresh then meets a
	 * fragment not yet created).
	 */
	@Test
	public void l6_downloadFreeEpub_andAcsmRefused() throws Exception {
		MainTabActivity main = signedIn();
		MyBooksFragmentActivity books = (MyBooksFragmentActivity) main.getCurrentActivity();
		click(books, R.id.my_books_header_menu_button);
		click(books, R.id.my_books_detailed_menu_header_list_button);
		ListView list = (ListView) books.findViewById(R.id.items_list);

		int almanacRow = position(list, 101);
		list.performItemClick(null, almanacRow, 0);
		View downloading = list.getAdapter().getView(almanacRow, null, list);
		assertEquals(app.getString(R.string.MY_BOOKS_DOWNLOADING_BUTTON),
				((TextView) downloading.findViewById(R.id.my_books_listview_item_download_text)).getText().toString());
		// Its answer waits on the main thread while the user opens the menu and picks the grid.
		File epub = new File(Constants.BOOK_PATH, "101.epub");
		waitOffThread("the download's answer", () -> epub.length() > 0 && !shadowOf(Looper.getMainLooper()).isIdle());
		Thread.sleep(300);
		books.findViewById(R.id.my_books_header_menu_button).performClick();
		books.findViewById(R.id.my_books_detailed_menu_header_display_button).performClick();
		idle();
		assertEquals(epub.getPath(), RepoManager.getInstance().books.getByID(101).getBookPath());
		LandscapeView almanac = cover(books, ALMANAC);
		assertEquals(View.INVISIBLE, almanac.findViewById(R.id.image_download).getVisibility());

		almanac.performClick();
		SignedIn.waitFor("the book open in the reader", () -> main.getTabHost().getCurrentTab() == 1);
		assertEquals(101, RBGlobal.currentBook.getBookID());
		assertTrue(((ArchambaultApplication) app).currentBook.isLoaded());

		main.getTabWidget().getChildTabViewAt(0).performClick();
		idle();
		Dialog before = ShadowDialog.getLatestDialog();
		cover(books, ORCHARD).performClick();
		SignedIn.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		Dialog refusal = ShadowDialog.getLatestDialog();
		List<String> texts = texts(refusal.getWindow().getDecorView());
		assertTrue(texts.contains(app.getString(R.string.ERROR_DOWNLOAD_BOOK_TITLE)));
		// ErrorMessage's text for a refused fulfilment (ServerManager.ERROR_DOWNLOAD_FULLFILL_BOOK).
		assertTrue(texts.contains(app.getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT) + "\n #48244983"));
		Book orchard = RepoManager.getInstance().books.getByID(103);
		assertFalse(orchard.isDownloaded());
		assertFalse(orchard.isDownloading());
		assertTrue(new File(Constants.ACSM_PATH, "103.acsm").exists());
	}

	/**
	 * L3: with nothing in any collection (a new account), the collection sort shows its invitation,
	 * whose link opens the store; the other sorts say no book was found.
	 */
	@Test
	public void l3_emptyCollectionSortShowsItsInvitation() throws Exception {
		MainTabActivity main = SignedIn.signIn("newcomer@bookstore.example", "Newcomer2024");
		SignedIn.waitFor("the import question", () -> SignedIn.questionShowing());
		SignedIn.click(ShadowDialog.getLatestDialog(), R.id.cancel_btn);
		SignedIn.click(ShadowDialog.getLatestDialog(), R.id.accept_btn);
		MyBooksFragmentActivity books = (MyBooksFragmentActivity) main.getCurrentActivity();
		while (shadowOf(app).getNextStartedActivity() != null) {
		}

		sort(books, R.id.sort_layout_collection);
		assertEquals(View.VISIBLE, books.findViewById(R.id.my_books_collection_error_layout).getVisibility());
		assertEquals(View.VISIBLE, books.findViewById(R.id.txt_no_collection_1).getVisibility());
		assertEquals(View.INVISIBLE, books.findViewById(R.id.txt_no_book).getVisibility());
		click(books, R.id.lecture_archambault_link);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.URL_ARCHAMBAULT_LECTURE), store.getDataString());

		sort(books, R.id.sort_layout_title);
		assertEquals(View.INVISIBLE, books.findViewById(R.id.txt_no_collection_1).getVisibility());
		assertEquals(app.getString(R.string.MY_BOOKS_NO_RESULT), ((TextView) books.findViewById(R.id.txt_no_book)).getText().toString());
		assertEquals(View.VISIBLE, books.findViewById(R.id.txt_no_book).getVisibility());
	}

	/**
	 * Signed in, with the covers that the first sync fetches in: each cover download ends by saving
	 * the book it loaded before, which would undo a change made meanwhile.
	 */
	private static MainTabActivity signedIn() throws Exception {
		MainTabActivity main = SignedIn.start();
		SignedIn.waitFor("the first sync's covers", () -> {
			for (int id = 101; id <= 104; id++) {
				if (!new File(Constants.COVER_PATH, id + ".png").exists()) {
					return false;
				}
			}
			return true;
		});
		Thread.sleep(200);
		idle();
		return main;
	}

	private static void sort(Activity screen, int row) {
		click(screen, R.id.my_books_header_menu_button);
		click(screen, R.id.my_books_detailed_menu_header_sort_button);
		click(screen, row);
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Waits for work on other threads, leaving what they post to the main thread waiting. */
	private static void waitOffThread(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + SignedIn.WAIT_MS;
		while (!condition.getAsBoolean()) {
			assertTrue("waited too long for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static int position(ListView list, int bookId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Book) list.getAdapter().getItem(i)).getBookID() == bookId) {
				return i;
			}
		}
		throw new AssertionError("no book " + bookId);
	}

	private static List<String> titles(Activity screen) {
		List<String> titles = new ArrayList<String>();
		for (LandscapeView cover : covers(screen)) {
			titles.add(cover.getBook().getTitle());
		}
		return titles;
	}

	private static LandscapeView cover(Activity screen, String title) {
		for (LandscapeView cover : covers(screen)) {
			if (cover.getBook().getTitle().equals(title)) {
				return cover;
			}
		}
		throw new AssertionError("no cover " + title);
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
