/*
 * Runs the reader's user jobs against a signed-in app: opening at a saved page, turning pages, the
 * page slider, header toggles, the table of contents, bookmarks with notes and the bookmark list.
 * Each reader test goes through openInReader, which signs in through SignedIn and stores a Book
 * row for a generated EPUB. It then taps the book's cover on My Books and waits until the first
 * page is drawn. The @After hook stops the SignedIn server. Gestures are dispatched as
 * MotionEvents to the window's decor view, and the main looper is then advanced in 16 ms frames so
 * animations finish. Most tests end in assertShownAndSaved, which checks both the page location on
 * screen and the reading position stored in the database.
 */
package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.calvirio.lecture.host.SignedIn.cover;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.peldevo.reader.PageTurnerOld;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reader jobs R1 to R7, signed in, on a three-chapter EPUB the test makes (a first
 * chapter of several pages), opened from My Books as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * The first chapter repeats one sentence 40 times so it spans several pages, and the other two
	 * chapters are short. With this content r1 expects the reader to count 20 pages.
	 */
	private static final String[] CHAPTERS = { "Il etait une fois un voyageur qui partit vers la mer du nord. ".repeat(40),
			"Il vit une baleine bleue.", "Fin du voyage." };

	private MainTabActivity main;
	private Book book;

	@After
	public void stopServer() {
		SignedIn.stop();
	}

	@Test
	public void r1_opensAtTheSavedPage() throws Exception {
		// The saved position 3 is a page counted from 0. The reader must open there both in the
		// book's current page and at the start location of the shown view.
		PageTurnerOld turner = turner(openInReader(3));
		assertEquals(3.0, app().currentBook.getCurrentPageNumber(), 0);
		assertEquals(3.0, app().currentBook.getLocationFromBookmark(turner.getStartOfCurrentView()).getPagePosition(), 0);
		// More than 100 dark samples from a white-backed frame means text was actually drawn, not
		// just an empty page.
		assertTrue("the page shows text", darkPixels(frame(turner.getCurrentView())) > 100);
		// The page count is read back from the database, so opening the book must have stored it.
		assertEquals("the reader's page count", 20, RepoManager.getInstance().books.getByID(book.getBookID()).getPageCount());
	}

	@Test
	public void r2_swipeAndEdgeTapTurnPagesAndSaveThePosition() throws Exception {
		NowReadingActivity reader = openInReader(0);
		int width = turner(reader).getWidth();
		// A swipe from 80% to 10% of the width turns forward to page 1. A tap 5 pixels from the
		// right edge then goes to page 2, and a tap 5 pixels from the left edge goes back to page
		// 1.
		swipe(reader, width * 0.8f, width * 0.1f);
		assertShownAndSaved(reader, 1);
		tap(reader, width - 5, 200);
		assertShownAndSaved(reader, 2);
		tap(reader, 5, 200);
		assertShownAndSaved(reader, 1);
	}

	@Test
	public void r3_pageSliderShowsThePageAndJumpsOnRelease() throws Exception {
		NowReadingActivity reader = openInReader(2);
		// A tap in the middle of the page brings up the navigation bar whose position text and
		// slider are read next.
		tap(reader, turner(reader).getWidth() / 2, 200);
		TextView position = (TextView) reader.findViewById(R.id.navigationbar_position_text);
		SeekBar slider = (SeekBar) reader.findViewById(R.id.navigationbar_seek_bar);
		// The text is one-based, so saved page 2 shows as "3 / 20".
		assertEquals("3 / 20", position.getText().toString());
		long down = SystemClock.uptimeMillis();
		float y = slider.getHeight() / 2f;
		touch(slider, down, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
		// Dragging the thumb to three quarters of the width sets a progress value that is read
		// back rather than computed; the label follows it at once as progress + 1.
		touch(slider, down, MotionEvent.ACTION_MOVE, slider.getWidth() * 3 / 4f, y);
		int chosen = slider.getProgress();
		assertEquals((chosen + 1) + " / 20", position.getText().toString());
		assertEquals("no jump while dragging", 2.0, app().currentBook.getCurrentPageNumber(), 0);
		touch(slider, down, MotionEvent.ACTION_UP, slider.getWidth() * 3 / 4f, y);
		// After release, 100 ms of frames let the jump and its animation finish before the page
		// and the saved position are checked.
		frames(reader, 100);
		assertShownAndSaved(reader, chosen);
	}

	@Test
	public void r4_headerMenuAndDetailedHeaderToggle() throws Exception {
		NowReadingActivity reader = openInReader(0);
		// The menu button toggles the header between INVISIBLE and VISIBLE. The settings header
		// button toggles the detailed header between VISIBLE and GONE.
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.now_reading_header).getVisibility());
		reader.findViewById(R.id.btn_menu).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.now_reading_header).getVisibility());
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.now_reading_detailed_header).getVisibility());
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.now_reading_detailed_header).getVisibility());
		reader.findViewById(R.id.btn_menu).performClick();
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.now_reading_header).getVisibility());

		// Left through the book's infos with the detailed header open, the reader comes back
		// with it closed, and one press opens it again.
		reader.findViewById(R.id.btn_menu).performClick();
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		reader.findViewById(R.id.now_reading_header_info_button).performClick();
		pressBack();
		// After Back, the reading screen is looked up again through the group rather than reused
		// from the old reference.
		reader = reader();
		reader.findViewById(R.id.btn_menu).performClick();
		assertEquals(View.GONE, reader.findViewById(R.id.now_reading_detailed_header).getVisibility());
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.now_reading_detailed_header).getVisibility());
	}

	@Test
	public void r5_tableOfContentsEntryJumpsToItsChapter() throws Exception {
		NowReadingActivity reader = openInReader(0);
		reader.findViewById(R.id.btn_menu).performClick();
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		reader.findViewById(R.id.now_reading_header_info_button).performClick();
		NowReadingInfosActivity infos = (NowReadingInfosActivity) group().getCurrentActivity();
		// Tab 1 of the infos screen holds the table of contents. Entry 2 is the third chapter,
		// listed as p.20 (one-based), and choosing it must land on page 19 counted from 0.
		infos.getTabWidget().getChildTabViewAt(1).performClick();
		ListView entries = (ListView) infos.getCurrentActivity().findViewById(R.id.now_reading_toc);
		assertEquals(3, entries.getCount());
		assertEquals("[Chapitre 3, p.20, OPS/c2.xhtml#offset(0)]", entries.getItemAtPosition(2).toString());
		entries.performItemClick(null, 2, 2);
		waitForPage();
		assertTrue(shownText().startsWith("Chapitre 3"));
		assertShownAndSaved(reader(), 19);
	}

	@Test
	public void r6_addsAndRemovesAPageBookmarkWithANote() throws Exception {
		NowReadingActivity reader = openInReader(2);
		reader.findViewById(R.id.btn_menu).performClick();
		// Adding a bookmark starts the note editor, which is checked as the next started Intent
		// and then built separately, because Robolectric does not launch it.
		reader.findViewById(R.id.now_reading_add_bookmark).performClick();
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(NoteEditActivity.class.getName(), started.getComponent().getClassName());

		// The note editor opens over the tabs.
		ActivityController<MainTabActivity> tabs = SignedIn.controller();
		// The tabs are paused and stopped while the editor is in front, then restarted and resumed
		// after it finishes, as when an activity covers them.
		tabs.pause().stop();
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, started).setup().get();
		assertEquals("Page 3", ((TextView) editor.findViewById(R.id.note_edit_page)).getText().toString());
		assertEquals(shownText().trim(), ((TextView) editor.findViewById(R.id.note_edit_bookmark_text)).getText().toString());
		((EditText) editor.findViewById(R.id.note_edit_user_note_text)).setText("Relire ce passage");
		editor.findViewById(R.id.note_edit_save_button).performClick();
		assertTrue(editor.isFinishing());
		tabs.restart().start().resume();
		waitForPage();

		List<Bookmark> marks = RepoManager.getInstance().bookmarks.getByBook(book);
		assertEquals(1, marks.size());
		assertEquals(2.0, marks.get(0).getPosition(), 0);
		assertEquals("Relire ce passage", marks.get(0).getUserNote());
		// A page bookmark is stored with position 2 and an empty start location, unlike a
		// highlight.
		assertEquals("", marks.get(0).getStartLocation());
		reader = reader();
		reader.findViewById(R.id.btn_menu).performClick();
		assertTrue("the page shows as bookmarked", reader.findViewById(R.id.now_reading_add_bookmark).isSelected());
		// With the page bookmarked the button shows as selected, and pressing it again removes the
		// only bookmark of the book.
		reader.findViewById(R.id.now_reading_add_bookmark).performClick();
		assertFalse(reader.findViewById(R.id.now_reading_add_bookmark).isSelected());
		assertTrue(RepoManager.getInstance().bookmarks.getByBook(book).isEmpty());
	}

	@Test
	public void r7_listsBookmarksByDateAndPageGoesToOneDeletesOne() throws Exception {
		NowReadingActivity reader = openInReader(0);
		long now = System.currentTimeMillis();
		// Dates are 3, 2 and 1 seconds back, so the list in date order, newest first, reads
		// dernier, surligne, premier. Sorting by page (1, 2, 4) reads premier, surligne, dernier.
		mark(1, "", "", now - 3000, "premier");
		mark(4, "", "", now - 1000, "dernier");
		mark(2, "OPS/c0.xhtml#offset(240)", "OPS/c0.xhtml#offset(260)", now - 2000, "surligne");
		reader.findViewById(R.id.btn_menu).performClick();
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		reader.findViewById(R.id.now_reading_header_bookmarks_button).performClick();
		Activity list = ((NowReadingInfosActivity) group().getCurrentActivity()).getCurrentActivity();
		ListView rows = (ListView) list.findViewById(R.id.now_reading_bookmarks);
		assertEquals("[dernier, surligne, premier]", notes(rows).toString());
		list.findViewById(R.id.now_reading_bookmark_page).performClick();
		assertEquals("[premier, surligne, dernier]", notes(rows).toString());

		// Long-pressing row 2 (dernier, page 4) and accepting the dialog deletes it, which leaves
		// two rows and two stored bookmarks.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 2);
		Dialog question = ShadowDialog.getLatestDialog();
		question.findViewById(R.id.accept_btn).performClick();
		assertEquals("[premier, surligne]", notes(rows).toString());
		assertEquals(2, RepoManager.getInstance().bookmarks.getByBook(book).size());

		// Row 1 is surligne on page 2, so choosing it must show and save page 2.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		waitForPage();
		assertShownAndSaved(reader(), 2);
	}

	@Test
	public void nowReadingTab_withNoBookOpen_showsNoPageAndKeepsTheTabs() throws Exception {
		main = SignedIn.start();
		main.getTabWidget().getChildTabViewAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertSame(group(), main.getCurrentActivity());
		// With no book opened, the Now Reading tab's page turner has no child views and the tab
		// bar stays visible.
		assertEquals(0, turner(reader()).getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tabs).getVisibility());
	}

	/**
	 * Signs in, puts the made EPUB into the library as the app stores a book file (at the given
	 * saved page), opens it from the My Books shelf and returns the reader once its page is
	 * drawn.
	 */
	private NowReadingActivity openInReader(double savedPage) throws Exception {
		main = SignedIn.start();
		// The file goes under Constants.BOOK_PATH and the Book row points at its absolute path.
		File file = Books.epub(new File(Constants.BOOK_PATH, "voyage.epub"), "Le Voyage", "Anne Martin", CHAPTERS);
		book = new Book();
		book.setSynchronizable(false);
		book.setAccount(-1);
		book.setFormat(1);
		book.setBookPath(file.getAbsolutePath(), false);
		book.setIsDRMFree(false);
		// The purchase date is stored in seconds: milliseconds divided by 1000.
		book.setPurchaseDate(new Date().getTime() / 1000);
		book.updateModifyDate();
		book.updateOpenedDate();
		book.setArchive(false);
		book.setIsDownloading(false);
		book.setTitle("Le Voyage");
		book.setReadingPosition(savedPage);
		book.save();

		MyBooksFragmentActivity books = (MyBooksFragmentActivity) main.getCurrentActivity();
		// Filtering with an empty string and idling the looper fills the shelf, so the cover for
		// the new book ID can be found and clicked.
		books.filterAndSetData("");
		ShadowLooper.idleMainLooper();
		cover(books.getWindow().getDecorView(), book.getBookID()).performClick();
		waitForPage();
		return reader();
	}

	private static ArchambaultApplication app() {
		return (ArchambaultApplication) RuntimeEnvironment.getApplication();
	}

	private NowReadingGroupActivity group() {
		// The Now Reading group is found in the tab host's local activity manager under the tab's
		// string name, and it is null if that tab has not been created.
		return (NowReadingGroupActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.MAIN_NOW_READING_TAB));
	}

	/** The reading screen when it is the one the Now Reading tab shows, or null. */
	private NowReadingActivity reader() {
		Activity shown = group() == null ? null : group().getCurrentActivity();
		// Returns null when the group is missing or shows another screen. waitForPage relies on
		// this to keep polling.
		return shown instanceof NowReadingActivity ? (NowReadingActivity) shown : null;
	}

	private static PageTurnerOld turner(Activity reader) {
		return (PageTurnerOld) reader.findViewById(R.id.book);
	}

	/** The text of the page the reader shows. */
	private String shownText() {
		PageTurnerOld turner = turner(reader());
		// The text between the shown view's start and end locations, as the current book reports
		// it.
		return app().currentBook.getTextAtLocation(turner.getStartOfCurrentView(), turner.getEndOfCurrentView());
	}

	/** The reader shows that page (counted from 0) and the book's saved reading position is it. */
	private void assertShownAndSaved(NowReadingActivity reader, int page) throws Exception {
		// The page position is derived from the shown view's start location, and the reading
		// position is read back from the stored Book row.
		assertEquals(page, app().currentBook.getLocationFromBookmark(turner(reader).getStartOfCurrentView()).getPagePosition(), 0);
		assertEquals(page, RepoManager.getInstance().books.getByID(book.getBookID()).getReadingPosition(), 0);
	}

	private void waitForPage() throws InterruptedException {
		// Polls through SignedIn.waitFor until a reading screen exists and its current page is
		// drawn.
		SignedIn.waitFor("the page drawn", () -> reader() != null && pageDrawn(reader()));
	}

	/**
	 * Lets the display draw a frame of the current page (rendered on the RMSDK executor and handed
	 * back to the main thread), and tells whether the page's bitmap has replaced its spinner.
	 */
	private static boolean pageDrawn(NowReadingActivity reader) {
		NowReadingActivity.PageView page = turner(reader).getCurrentView();
		if (page == null) {
			return false;
		}
		// A frame is drawn first so the page can ask for its bitmap. An empty executor operation
		// then bounds the wait by SignedIn.WAIT_MS, and a timeout or failure becomes an
		// AssertionError.
		frame(page);
		try {
			ArchambaultApplication.submitRMSDKOperation(() -> { }).get(SignedIn.WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Idling the main looper runs the hand-back to the main thread. Child 0 of the page is the
		// spinner, and it being GONE means the bitmap replaced it.
		ShadowLooper.idleMainLooper();
		return page.getChildAt(0).getVisibility() == View.GONE;
	}

	/** What the display shows of a view: the view drawn into a bitmap. */
	private static Bitmap frame(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A white background makes any undrawn pixel count as light in darkPixels.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The display's frames for that long, one every 16 ms (they run the turn's animation). */
	private static void frames(Activity activity, long ms) {
		// Steps of 16 ms round up: 100 ms gives 7 frames and 1200 ms gives 75, each followed by 16
		// ms of main looper time.
		for (long t = 0; t < ms; t += 16) {
			frame(activity.getWindow().getDecorView());
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}

	private static int darkPixels(Bitmap bitmap) {
		int dark = 0;
		// Samples every second pixel in both directions, a quarter of the bitmap, and counts a
		// sample as dark when its red channel is below 128.
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				dark += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		return dark;
	}

	/** A finger swiped across the page, then the turn shown to its end. */
	private static void swipe(Activity reader, float fromX, float toX) {
		View window = reader.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(window, down, MotionEvent.ACTION_DOWN, fromX, 200);
		// Six moves spaced 16 ms apart. For a 320 pixel wide page, 256 down to 32 moves about 37
		// pixels per step.
		for (int i = 1; i <= 6; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			touch(window, down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 6, 200);
		}
		touch(window, down, MotionEvent.ACTION_UP, toX, 200);
		frames(reader, 1200);
	}

	/** A finger tapped on the page, then what it does shown to its end. */
	private static void tap(Activity reader, float x, float y) {
		View window = reader.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(window, down, MotionEvent.ACTION_DOWN, x, y);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		touch(window, down, MotionEvent.ACTION_UP, x, y);
		// Advances past the double-tap timeout, so handling that waits to rule out a second tap
		// has run before the frames are drawn.
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
		frames(reader, 1200);
	}

	private static void touch(View view, long downTime, int action, float x, float y) {
		// Every event of one gesture shares the same down time. The event is recycled once
		// dispatch returns.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The device's Back key, which the Now Reading tab's group takes. */
	private void pressBack() {
		// A full Back press is a key down followed by a key up, both sent to the group.
		group().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** A page bookmark (empty locations) or a highlight of the book, as the reader stores them. */
	private void mark(double page, String start, String end, long date, String note) {
		Bookmark mark = new Bookmark();
		mark.setBookId(book);
		mark.setPosition(page);
		mark.setStartLocation(start);
		mark.setEndLocation(end);
		// The stored text comes from the book for the given locations. Page bookmarks pass empty
		// strings for both.
		mark.setText(app().currentBook.getTextAtLocation(start, end));
		mark.setDate(date);
		mark.setUserNote(note);
		mark.save();
	}

	private static List<String> notes(ListView rows) {
		// Idles first so the adapter reflects the latest sort or deletion before the rows are
		// read.
		ShadowLooper.idleMainLooper();
		List<String> notes = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			notes.add(((Bookmark) rows.getItemAtPosition(i)).getUserNote());
		}
		return notes;
	}
}
