/*
 * Drives the reader through notes, highlights, search, settings, links, PDF zoom and rotation
 * under Robolectric, using book files that the test makes. open signs in, saves a Book row for the
 * file, refreshes My Books and clicks the book's cover; later helpers use the main and book fields
 * it sets. Pages and text lookups run on a background executor, so waitFor, pageDrawn and onScreen
 * submit a task to it, wait for it, then idle the main looper. Gestures are MotionEvents
 * dispatched to the activity, followed by frames drawn into bitmaps so that animations advance.
 * Pixel scans of those bitmaps check what is painted.
 */
package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.calvirio.lecture.host.SignedIn.cover;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.peldevo.reader.PageTurnerOld;
import com.calvirio.lecture.peldevo.reader.SearchResult;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMRange;
import com.calvirio.lecture.peldevo.reader.jni.RMRangeInfo;
import com.calvirio.lecture.peldevo.reader.jni.RMSearchFlags;
import com.calvirio.lecture.persistent.Persistent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reader jobs R8 to R13 (notes, highlights, search, reader settings, links and PDF zoom, rotation),
 * each on an EPUB or PDF the test makes, opened from My Books by the signed-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMoreTest {

	/**
	 * The tab host of the signed-in app. It is set by open or by the PDF test and replaced by
	 * rotate.
	 */
	private MainTabActivity main;
	/**
	 * The Book row that open saves for the test's file.
	 */
	private Book book;

	@After
	public void stopServer() {
		SignedIn.stop();
	}

	@Test
	public void r8_noteOfABookmark_addedEditedRemoved() throws Exception {
		open("Il etait une fois un voyageur.", "Il vit une baleine bleue.", "Fin du voyage.");
		// A bookmark saved directly to the repository, with no note and empty locations.
		Bookmark bookmark = new Bookmark();
		bookmark.setBookId(book);
		bookmark.setPosition(1);
		bookmark.setText("Il vit une baleine bleue.");
		bookmark.setStartLocation("");
		bookmark.setEndLocation("");
		bookmark.setDate(System.currentTimeMillis());
		bookmark.save();

		tools(R.id.now_reading_header_bookmarks_button);
		Activity list = waitForScreen(BookmarksListActivity.class);
		ListView rows = list.findViewById(R.id.now_reading_bookmarks);
		// The row's arrow opens the note screen, where the note section is hidden while there is
		// no note.
		rows.getChildAt(0).findViewById(R.id.bookmark_listview_item_arrow).performClick();
		Activity note = waitForScreen(NoteActivity.class);
		assertEquals(View.GONE, note.findViewById(R.id.note_user_note_section).getVisibility());

		// With no note yet, this button leads to the note editor, which writeNote waits for.
		click(note, R.id.remove_note_button);
		writeNote("Une baleine!");
		note = waitForScreen(NoteActivity.class);
		assertEquals("Une baleine!", text(note, R.id.note_user_note_textview));

		// note_button opens the editor filled with the current note, and saving replaces the note
		// in the stored bookmark.
		click(note, R.id.note_button);
		Activity edit = waitForScreen(NoteEditActivity.class);
		assertEquals("Une baleine!", text(edit, R.id.note_edit_user_note_text));
		writeNote("Une baleine bleue.");
		note = waitForScreen(NoteActivity.class);
		assertEquals("Une baleine bleue.", RepoManager.getInstance().bookmarks.getByReference(bookmark.getId()).getUserNote());

		// Removing an existing note asks first. Accepting stores an empty note and hides the
		// section again.
		click(note, R.id.remove_note_button);
		Dialog question = ShadowDialog.getLatestDialog();
		SignedIn.click(question, R.id.accept_btn);
		assertEquals("", RepoManager.getInstance().bookmarks.getByReference(bookmark.getId()).getUserNote());
		assertEquals(View.GONE, note.findViewById(R.id.note_user_note_section).getVisibility());
	}

	@Test
	public void r9_highlight_longPressDragHighlightThenNoteAndDelete() throws Exception {
		// The drag ends on a word of the next line that ends the screen (its chapter ends there)
		NowReadingActivity reader = open("La baleine bleue chante", "dans la mer froide du nord.", "Fin du voyage.");
		// Word boxes are looked up on the reader executor, so the touches land on the words as
		// laid out.
		RectF baleine = onScreen("baleine");
		RectF chante = onScreen("chante");
		long down = SystemClock.uptimeMillis();
		touch(reader, down, MotionEvent.ACTION_DOWN, baleine.centerX(), baleine.centerY());
		// Advancing the looper past the long-press and tap timeouts fires the long press that
		// starts the selection.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50, TimeUnit.MILLISECONDS);
		// A move to the halfway point and then onto "chante" drags the selection end, and the
		// release shows the popup of text actions.
		touch(reader, down, MotionEvent.ACTION_MOVE, (baleine.centerX() + chante.centerX()) / 2, chante.centerY());
		touch(reader, down, MotionEvent.ACTION_MOVE, chante.centerX(), chante.centerY());
		touch(reader, down, MotionEvent.ACTION_UP, chante.centerX(), chante.centerY());
		ShadowLooper.idleMainLooper();
		popupButton(reader.getString(R.string.highlight)).performClick();
		// The highlight colour must appear in a page layer once the page is drawn again.
		waitFor("the highlight drawn", () -> pageDrawn(reader) && painted(reader, 0xFFFFB74D) > 0);
		List<Bookmark> marks = RepoManager.getInstance().bookmarks.getByBook(book);
		assertEquals(1, marks.size());
		// Both the stored text and the text between the stored locations must read the selected
		// words.
		assertEquals("baleine bleue chante", marks.get(0).getText());
		assertEquals("baleine bleue chante", ((ArchambaultApplication) main.getApplication()).currentBook.getTextAtLocation(marks.get(0).getStartLocation(), marks.get(0).getEndLocation()));

		// A tap on the highlighted word opens its popup, and the note is saved on the same
		// bookmark, looked up by its id.
		tap(reader, baleine.centerX(), baleine.centerY());
		popupButton(reader.getString(R.string.note)).performClick();
		writeNote("Elle chante.");
		assertEquals("Elle chante.", RepoManager.getInstance().bookmarks.getByReference(marks.get(0).getId()).getUserNote());

		// The reader is fetched again after the note editor, and the delete must clear both the
		// colour and the row.
		NowReadingActivity again = reader();
		tap(again, baleine.centerX(), baleine.centerY());
		popupButton(again.getString(R.string.delete)).performClick();
		waitFor("the highlight gone", () -> pageDrawn(again) && painted(again, 0xFFFFB74D) == 0);
		assertTrue(RepoManager.getInstance().bookmarks.getByBook(book).isEmpty());
	}

	@Test
	public void r10_search_resultsMoreResultsAndTheHitPainted() throws Exception {
		// The word appears eleven times: five in the first chapter, five in the second and one in
		// the third. The first batch of results lists ten.
		open(repeat("La baleine grise dort. ", 5), repeat("La baleine bleue chante. ", 5), "Une derniere baleine passe.");
		tools(R.id.now_reading_header_search_button);
		ListView results = search("baleine", 10);
		assertEquals(10, results.getCount());
		assertTrue(text(results.getChildAt(0), R.id.search_text).contains("La baleine grise dort."));

		// Selecting the last row loads the next batch, which brings the eleventh result.
		results.setSelection(9);
		waitFor("more results", () -> results.getCount() == 11);
		results.setSelection(10);
		ShadowLooper.idleMainLooper();
		assertTrue(text(results.getChildAt(results.getChildCount() - 1), R.id.search_text).contains("Une derniere baleine passe."));
		// Clicking that result opens the reader on the hit's page.
		results.performItemClick(results.getChildAt(results.getChildCount() - 1), 10, 10);
		ShadowLooper.idleMainLooper();

		NowReadingActivity reader = reader();
		ArchambaultApplication app = (ArchambaultApplication) main.getApplication();
		SearchResult hit = app.m_searchResult;
		assertTrue(app.currentBook.getTextAtLocation(hit.getStartLocation(), hit.getEndLocation()).equalsIgnoreCase("baleine"));
		assertTrue(app.currentBook.getTextAtLocation(app.currentBook.getStartOfCurrentScreen(), app.currentBook.getEndOfCurrentScreen()).contains("Une derniere baleine"));
		// The stored reading position is one less than the hit's page number.
		assertEquals(hit.getPageNumber() - 1, RepoManager.getInstance().books.getByID(book.getBookID()).getReadingPosition(), 0);
		// The search hit is painted in its own colour, different from the highlight colour in r9.
		assertTrue("the hit is painted", painted(reader, 0xFFFFEB3B) > 0);

		// A tap at x = 5, on the left edge, turns back one page (hit page − 2) and clears the
		// search result.
		tap(reader, 5, 200);
		assertEquals(hit.getPageNumber() - 2, app.currentBook.getCurrentPageNumber(), 0);
		assertEquals("a page turn drops the hit", null, app.m_searchResult);
	}

	@Test
	public void r11_readerSettings_savedAndAppliedByTheReader() throws Exception {
		open(repeat("La baleine grise dort au fond de la mer. ", 8), "Fin du voyage.");
		tools(R.id.now_reading_header_settings_button);
		ReaderSettingsActivity settings = waitForScreen(ReaderSettingsActivity.class);
		// The test picks a larger size, the third margin, font entry 0 and brightness at 30,
		// toggles three switches, then saves.
		click(settings, R.id.settings_size_right_button);
		click(settings, R.id.settings_margin_third_image);
		((Spinner) settings.findViewById(R.id.settings_font_spinner)).setSelection(0);
		((SeekBar) settings.findViewById(R.id.settings_seekbar)).setProgress(30);
		click(settings, R.id.settings_night_mode);
		click(settings, R.id.settings_page_turner);
		click(settings, R.id.settings_lock_reading_screen);
		ShadowLooper.idleMainLooper();
		click(settings, R.id.save_settings);

		// The stored values are size 3, margin 2, Serif and brightness 0.5 from the slider at 30,
		// with night mode on, the curl off, the portrait lock on and default mode off.
		assertEquals(3, Persistent.getCurrentSize());
		assertEquals(2, Persistent.getCurrentMargin());
		assertEquals("Serif", Persistent.getCurrentfont());
		assertEquals(0.5f, Persistent.getCurrentBrightness(), 0.001f);
		assertTrue(Persistent.getNightMode());
		assertFalse(Persistent.getCurlMode());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Persistent.getScreenReadingOrientation());
		assertFalse(Persistent.getDefaultMode());

		ArchambaultApplication app = (ArchambaultApplication) main.getApplication();
		Bitmap page = frame(((PageTurnerOld) reader().findViewById(R.id.book)).getCurrentView());
		assertEquals("the size chosen", 2 * 9, app.currentBook.getFontSize(), 0);
		// In night mode the corner pixel is dark and some light text is present.
		assertTrue("night mode: light text on black", Color.red(page.getPixel(1, 1)) < 64 && textLeft(page) >= 0);
		// With the widest margin the text starts at a tenth of the page width, within 2 pixels.
		assertEquals("the widest margin", page.getWidth() / 10, textLeft(page), 2);
		assertEquals("the orientation locked while reading", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader().getRequestedOrientation());
		// The frame's foreground is black at alpha 127, the dimming for the saved 0.5.
		assertEquals("dimmed as the preview: black at the saved half", Color.argb(127, 0, 0, 0), ((ColorDrawable) ((FrameLayout) reader().findViewById(R.id.framelayout_now_reading)).getForeground()).getColor());
		// The word's width under Serif, kept to compare with its width once default mode is on.
		float serif = onScreen("baleine").width();

		// A brightness the slider gives (0.6 at 20) is saved again unchanged.
		Persistent.setCurrentBrightness(0.6f);
		tools(R.id.now_reading_header_settings_button);
		settings = waitForScreen(ReaderSettingsActivity.class);
		// Default mode hides the editor controls. Saving keeps the stored brightness 0.6 and
		// resets the margin to DEFAULT_MARGIN.
		click(settings, R.id.settings_default_reader);
		assertEquals(View.GONE, settings.findViewById(R.id.editor_layout).getVisibility());
		click(settings, R.id.save_settings);
		assertTrue(Persistent.getDefaultMode());
		assertEquals(0.6f, Persistent.getCurrentBrightness(), 0.001f);
		assertEquals(ReaderSettingsActivity.DEFAULT_MARGIN, Persistent.getCurrentMargin());
		page = frame(((PageTurnerOld) reader().findViewById(R.id.book)).getCurrentView());
		// Default mode draws with a 6% margin and another font face, so the word's width changes.
		assertEquals("the default mode's margin", page.getWidth() * 6 / 100, textLeft(page), 2);
		assertNotEquals("the default font face, not the user's Serif", serif, onScreen("baleine").width(), 1);
		PageTurnerOld turner = (PageTurnerOld) reader().findViewById(R.id.book);
		long down = SystemClock.uptimeMillis();
		// A tap near the right edge turns the page. With page animation off, the scroll already
		// equals the new view's left once the double-tap timeout has passed.
		touch(reader(), down, MotionEvent.ACTION_DOWN, page.getWidth() - 5, 200);
		touch(reader(), down, MotionEvent.ACTION_UP, page.getWidth() - 5, 200);
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
		assertEquals("page animation off: the turn lands at once", turner.getCurrentView().getLeft(), turner.getScrollX());
	}

	@Test
	public void r12_linksInTheBook_goToTheirChapterOrOpenTheirAddress() throws Exception {
		// Chapter 1 links to chapter 3's file, and chapter 3 links to an outside address and back
		// to chapter 1.
		NowReadingActivity reader = open("Voir <a href=\"c2.xhtml\">la fin</a> du livre.", "Il vit une baleine bleue.",
				"Fin du voyage. <a href=\"https://www.example.org/baleines\">Les baleines</a> <a href=\"c0.xhtml\">Retour</a>");
		RectF link = onScreen("la fin");
		// The internal link moves the screen into chapter 3 and stores that page as the reading
		// position.
		tap(reader, link.centerX(), link.centerY());
		ArchambaultApplication app = (ArchambaultApplication) main.getApplication();
		assertTrue(app.currentBook.getTextAtLocation(app.currentBook.getStartOfCurrentScreen(), app.currentBook.getEndOfCurrentScreen()).contains("Fin du voyage."));
		assertEquals(app.currentBook.getCurrentPageNumber(), RepoManager.getInstance().books.getByID(book.getBookID()).getReadingPosition(), 0);

		// The page is drawn before the next link's box is looked up.
		pageDrawn(reader);
		link = onScreen("Les baleines");
		tap(reader, link.centerX(), link.centerY());
		// An outside link starts a VIEW intent carrying the address, which Robolectric records
		// instead of launching.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/baleines", browser.getDataString());

		// Back on the first page, drawn from the cache, its link works again.
		link = onScreen("Retour");
		tap(reader, link.centerX(), link.centerY());
		pageDrawn(reader);
		link = onScreen("la fin");
		tap(reader, link.centerX(), link.centerY());
		assertTrue(app.currentBook.getTextAtLocation(app.currentBook.getStartOfCurrentScreen(), app.currentBook.getEndOfCurrentScreen()).contains("Fin du voyage."));
	}

	@Test
	public void r12_pdfPage_fittedZoomedByPinchAndPannedToItsEdge() throws Exception {
		// The test signs in itself because this open takes a file instead of chapters.
		main = SignedIn.start();
		NowReadingActivity reader = open(Books.pdf(new File(Constants.BOOK_PATH, "carte.pdf"), "La carte"), 2);
		NowReadingActivity.PageView page = ((PageTurnerOld) reader.findViewById(R.id.book)).getCurrentView();
		int width = page.getWidth(), height = page.getHeight();
		// The page is drawn over magenta, so any part of the screen the page leaves bare reads
		// magenta.
		Bitmap shown = frame(page, Color.MAGENTA);
		assertEquals("the page fitted to the width, the screen around it", Color.MAGENTA, shown.getPixel(width / 2, 2));
		// Along the middle row the grey page border is crossed at x 0 and 318, so the page spans
		// the screen width.
		assertEquals("[0, 318]", pageEdges(shown, height / 2).toString());

		// Spreading two fingers from a 200 to a 400 span zooms in, after which no border crosses
		// the middle row.
		pinch(reader, width / 2f, height / 2f, 200, 400);
		pageDrawn(reader);
		shown = frame(page, Color.MAGENTA);
		assertEquals("zoomed, the page fills the screen", Color.WHITE, shown.getPixel(width / 2, 2));
		assertEquals("[]", pageEdges(shown, height / 2).toString());

		// Ten leftward drags of 30 pixels from 90% of the width pan the page until the border at
		// 318 shows, and it stays there.
		for (int i = 0; i < 10; i++) {
			drag(reader, width * 0.9f, width * 0.9f - 30, height / 2f);
		}
		pageDrawn(reader);
		shown = frame(page, Color.MAGENTA);
		assertEquals("panned to the page's right edge and no further", "[318]", pageEdges(shown, height / 2).toString());
	}

	@Test
	public void r13_rotation_keepsBookPageAndSearchRange() throws Exception {
		open(repeat("La baleine grise dort. ", 5), repeat("La baleine bleue chante. ", 5), "Une derniere baleine passe.");
		// Goes to the fourth result (index 3) for the word.
		SearchResult hit = searchAndGo("bleue", 3);
		ArchambaultApplication app = (ArchambaultApplication) main.getApplication();
		double page = app.currentBook.getCurrentPageNumber();

		// Landscape recreates the screens. The book, its file, the page and the hit's locations
		// must all carry over.
		rotate("+land");
		reader();
		assertEquals(book.getBookID(), RBGlobal.currentBook.getBookID());
		assertEquals(book.getBookPath(), app.currentBook.getFileUrl());
		assertEquals(page, app.currentBook.getCurrentPageNumber(), 0);
		assertEquals(hit.getStartLocation(), app.m_searchResult.getStartLocation());
		assertEquals(hit.getEndLocation(), app.m_searchResult.getEndLocation());

		rotate("+port");
		NowReadingActivity reader = reader();
		assertEquals(page, app.currentBook.getCurrentPageNumber(), 0);
		assertTrue("the hit is painted", painted(reader, 0xFFFFEB3B) > 0);

		// A second search lists at least four results before rotating, and the search screen shown
		// afterwards keeps them.
		tools(R.id.now_reading_header_search_button);
		search("bleue", 4);
		rotate("+land");
		ListView kept = waitForScreen(SearchActivity.class).findViewById(R.id.search_list_view);
		assertTrue("the results kept", kept.getVisibility() == View.VISIBLE && kept.getCount() >= 4);
	}

	// ------------------------------------------------------------------ the reader as a user reaches it

	/**
	 * Signs in, puts an EPUB made of these chapters in the library and opens it from My Books, up
	 * to its first page drawn.
	 */
	private NowReadingActivity open(String... chapters) throws Exception {
		// Books.epub writes the EPUB with these chapters under the book folder, and format 1 marks
		// it as an EPUB.
		main = SignedIn.start();
		return open(Books.epub(new File(Constants.BOOK_PATH, "voyage.epub"), "Le Voyage", "Anne Martin", chapters), 1);
	}

	/**
	 * Puts this book file (format 1 EPUB, 2 PDF) in the library as the app stores a book file it
	 * finds, and opens it from My Books (a tap on its cover).
	 */
	private NowReadingActivity open(File file, int format) throws Exception {
		book = new Book();
		book.setSynchronizable(false);
		book.setAccount(-1);
		book.setFormat(format);
		book.setBookPath(file.getAbsolutePath(), false);
		book.setIsDRMFree(false);
		book.setPurchaseDate(System.currentTimeMillis() / 1000);
		book.updateModifyDate();
		book.updateOpenedDate();
		book.setArchive(false);
		book.setIsDownloading(false);
		book.setTitle("Le Voyage");
		book.save();
		MyBooksFragmentActivity books = (MyBooksFragmentActivity) main.getCurrentActivity();
		// An empty filter reloads the shown books, so the new row gets a cover to click.
		books.filterAndSetData("");
		ShadowLooper.idleMainLooper();
		cover(books.getWindow().getDecorView(), book.getBookID()).performClick();
		// reader() waits for the reading screen and its first page drawn.
		return reader();
	}

	/** The reading screen once it is shown with its page drawn. */
	private NowReadingActivity reader() throws Exception {
		NowReadingActivity reader = waitForScreen(NowReadingActivity.class);
		waitFor("the page drawn", () -> pageDrawn(reader));
		return reader;
	}

	/**
	 * Lets the display draw a frame of the current page (rendered on the RMSDK executor and handed
	 * back to the main thread), and tells whether its bitmap is shown.
	 */
	private static boolean pageDrawn(NowReadingActivity reader) {
		NowReadingActivity.PageView page = ((PageTurnerOld) reader.findViewById(R.id.book)).getCurrentView();
		// Before layout there is no current page view.
		if (page == null) {
			return false;
		}
		// The first draw asks for the page. Waiting on an empty task submitted afterwards gives
		// the render time to run, then idling delivers its bitmap to the second draw.
		frame(page);
		try {
			ArchambaultApplication.submitRMSDKOperation(() -> { }).get(SignedIn.WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
		frame(page);
		// The page view's first child being gone is the sign taken for the bitmap being shown.
		return page.getChildAt(0).getVisibility() == View.GONE;
	}

	/** What the display shows of a view: the view drawn into a bitmap. */
	private static Bitmap frame(View view) {
		return frame(view, Color.WHITE);
	}

	/** The view drawn over this colour. */
	private static Bitmap frame(View view, int background) {
		// The bitmap is sized to the view, so the view must be laid out; a zero size makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(background);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Searches the book for a word from the reader's tools and goes to the result at this index
	 * (in the first results); returns that result once its page is shown.
	 */
	private SearchResult searchAndGo(String word, int index) throws Exception {
		tools(R.id.now_reading_header_search_button);
		// index + 1 results are needed so that a row exists at index.
		ListView results = search(word, index + 1);
		results.performItemClick(results.getChildAt(index), index, index);
		ShadowLooper.idleMainLooper();
		reader();
		return ((ArchambaultApplication) main.getApplication()).m_searchResult;
	}

	/** Searches the book for a word on the search screen shown, up to that many results listed. */
	private ListView search(String word, int count) throws Exception {
		SearchActivity search = waitForScreen(SearchActivity.class);
		((EditText) search.findViewById(R.id.now_reading_searchbar_text)).setText(word);
		click(search, R.id.btn_search);
		ListView results = search.findViewById(R.id.search_list_view);
		// The first result must contain the word, so results left from an earlier search are not
		// taken for the new ones.
		waitFor("the results", () -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() >= count
				&& ((SearchResult) results.getItemAtPosition(0)).getContext().toString().contains(word));
		return results;
	}

	/** The first box on the screen of this text of the current page, found as the app finds text. */
	private RectF onScreen(String text) throws Exception {
		RMBook shown = ((ArchambaultApplication) main.getApplication()).currentBook;
		return ArchambaultApplication.submitRMSDKOperation(() -> {
			// Searches only the current screen's range, and getBox(0, false) is the first box of
			// the match.
			RMRange range = shown.search(shown.getStartOfCurrentScreen(), shown.getEndOfCurrentScreen(), RMSearchFlags.NONE, text);
			RMRangeInfo boxes = shown.getRangeInfo(range.getStartLocation(), range.getEndLocation());
			return boxes.getBox(0, false);
		}).get(SignedIn.WAIT_MS, TimeUnit.MILLISECONDS);
	}

	/** The button with this label of the popup shown over the app (the reader's text actions). */
	private static View popupButton(String label) {
		// WindowManagerGlobal's private mViews lists the root view of each window added. The popup
		// is one of those windows.
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		// Windows are walked from the last added back, so the newest popup wins. Only a Button
		// that is shown and carries the label counts.
		for (int i = windows.size() - 1; i >= 0; i--) {
			ArrayList<View> found = new ArrayList<View>();
			windows.get(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			for (View button : found) {
				if (button instanceof Button && button.isShown()) {
					return button;
				}
			}
		}
		throw new AssertionError("no popup button " + label);
	}

	/** The device turned: the app's screens made again for the new configuration and shown. */
	private void rotate(String orientation) {
		// The new qualifiers come first. The controller then applies the configuration change and
		// makes the activity visible, and the recreated tab host replaces main.
		RuntimeEnvironment.setQualifiers(orientation);
		main = SignedIn.controller().configurationChange(main.getResources().getConfiguration()).visible().get();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the reader's tools bar and clicks one of its buttons. */
	private void tools(int button) throws Exception {
		NowReadingActivity reader = reader();
		// Three clicks, each followed by idling: the menu, the tools header button, then the
		// wanted tool.
		click(reader, R.id.btn_menu);
		click(reader, R.id.now_reading_settings_header_button);
		click(reader, button);
	}

	/** Types a note in the note editor shown and saves it. */
	private void writeNote(String text) throws Exception {
		Activity edit = waitForScreen(NoteEditActivity.class);
		((EditText) edit.findViewById(R.id.note_edit_user_note_text)).setText(text);
		click(edit, R.id.note_edit_save_button);
	}

	/** The screen of this class once the Now Reading tab shows it (inside a tab of it too). */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T waitForScreen(Class<T> type) throws Exception {
		// The class name labels the wait if it fails.
		waitFor(type.getSimpleName(), () -> type.isInstance(shown()));
		return (T) shown();
	}

	private Activity shown() {
		Activity shown = main.getCurrentActivity();
		// Descends nested ActivityGroups to the innermost current activity. A group that shows
		// none is returned itself.
		while (shown instanceof android.app.ActivityGroup && ((android.app.ActivityGroup) shown).getCurrentActivity() != null) {
			shown = ((android.app.ActivityGroup) shown).getCurrentActivity();
		}
		return shown;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Drains the reader executor once before polling, so a condition on rendered output sees
		// the latest render.
		ArchambaultApplication.submitRMSDKOperation(() -> { }).get(SignedIn.WAIT_MS, TimeUnit.MILLISECONDS);
		SignedIn.waitFor(what, condition);
	}

	/** A finger tapped on the page, then the turn it may make shown to its end. */
	private static void tap(Activity reader, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(reader, down, MotionEvent.ACTION_DOWN, x, y);
		// Down and up come 50 ms apart, then idling passes the double-tap timeout so the gesture
		// counts as a single tap. Then 1200 ms of frames (75 at 16 ms) let a page turn finish.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		touch(reader, down, MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
		frames(reader, 1200);
	}

	/** One finger dragged across the page from x to x at height y. */
	private static void drag(Activity reader, float fromX, float toX, float y) {
		long down = SystemClock.uptimeMillis();
		touch(reader, down, MotionEvent.ACTION_DOWN, fromX, y);
		// The first move just past the touch slop, as a finger starts
		float start = fromX + Math.signum(toX - fromX) * ViewConfiguration.get(reader).getScaledTouchSlop() * 1.5f;
		// Five moves from start to toX, 16 ms apart. i = 0 sends the move just past the slop.
		for (int i = 0; i <= 4; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			touch(reader, down, MotionEvent.ACTION_MOVE, start + (toX - start) * i / 4, y);
		}
		touch(reader, down, MotionEvent.ACTION_UP, toX, y);
		frames(reader, 300);
	}

	/** Two fingers, one over the other about (x, y), spread from one span to the other. */
	private static void pinch(Activity reader, float x, float y, float fromSpan, float toSpan) {
		long down = SystemClock.uptimeMillis();
		// Pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(reader, down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan);
		fingers(reader, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, fromSpan);
		// Eight steps. From 200 to 400, the span after step 4 is 300.
		for (int i = 1; i <= 8; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			fingers(reader, down, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * i / 8);
		}
		fingers(reader, down, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, toSpan);
		fingers(reader, down, MotionEvent.ACTION_UP, 1, x, y, toSpan);
		frames(reader, 300);
	}

	private static void fingers(Activity activity, long downTime, int action, int count, float x, float y, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			// Finger 0 is span/2 above y and finger 1 span/2 below, on one vertical line, so their
			// distance is the span.
			coords[i].y = i == 0 ? y - span / 2 : y + span / 2;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event is recycled after dispatch, so receivers must not keep it.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void touch(Activity activity, long downTime, int action, float x, float y) {
		// A single-pointer event that shares its down time with the rest of its gesture.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The display's frames for that long, one every 16 ms. */
	private static void frames(Activity activity, long ms) {
		// Draws ms / 16 frames, rounded up: 300 ms gives 19.
		for (long t = 0; t < ms; t += 16) {
			frame(activity.getWindow().getDecorView());
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String repeat(String text, int times) {
		// Makes a string of `times` NUL characters and replaces each one with text: repeat("ab ",
		// 2) gives "ab ab ", and 0 gives an empty string.
		return new String(new char[times]).replace("\0", text);
	}

	/** Where a row of the screen crosses the grey edge of a PDF page: the first x of each crossing. */
	private static List<Integer> pageEdges(Bitmap shown, int y) {
		List<Integer> edges = new ArrayList<Integer>();
		boolean inEdge = false;
		for (int x = 0; x < shown.getWidth(); x++) {
			int red = Color.red(shown.getPixel(x, y));
			// Grey here means red equal to green, both strictly between 150 and 240; blue is not
			// checked.
			boolean grey = Color.green(shown.getPixel(x, y)) == red && red > 150 && red < 240;
			// Only the first pixel of each grey run is added, so a border several pixels wide
			// counts once.
			if (grey && !inEdge) {
				edges.add(x);
			}
			inEdge = grey;
		}
		return edges;
	}

	/** Where the text starts on a page drawn light on dark: the leftmost light pixel, or -1. */
	private static int textLeft(Bitmap page) {
		// Scans column by column, so the first column with any pixel whose red is at least 64
		// wins.
		for (int x = 0; x < page.getWidth(); x++) {
			for (int y = 0; y < page.getHeight(); y++) {
				if (Color.red(page.getPixel(x, y)) >= 64) {
					return x;
				}
			}
		}
		return -1;
	}

	/**
	 * Pixels near this colour in the current page view's layers (page image, annotations), each
	 * layer's own opacity aside.
	 */
	private static int painted(NowReadingActivity reader, int color) {
		PageTurnerOld turner = reader.findViewById(R.id.book);
		NowReadingActivity.PageView page = turner.getCurrentView();
		int found = 0;
		for (int i = 0; page != null && i < page.getChildCount(); i++) {
			View layer = page.getChildAt(i);
			if (layer instanceof ImageView && ((ImageView) layer).getDrawable() instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) ((ImageView) layer).getDrawable()).getBitmap();
				// Samples every second pixel in both directions, a quarter of them, so the count
				// is relative and only its sign or zero is meaningful.
				for (int y = 0; y < bitmap.getHeight(); y += 2) {
					for (int x = 0; x < bitmap.getWidth(); x += 2) {
						int pixel = bitmap.getPixel(x, y);
						// A pixel counts if it has any opacity and each channel is within 15 of
						// the colour. The alpha value itself is not compared.
						if (Color.alpha(pixel) > 0 && Math.abs(Color.red(pixel) - Color.red(color)) < 16
								&& Math.abs(Color.green(pixel) - Color.green(color)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16) {
							found++;
						}
					}
				}
			}
		}
		return found;
	}
}
