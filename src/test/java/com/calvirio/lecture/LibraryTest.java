/*
 * Runs the library jobs on the My Books screen under Robolectric, driving it with clicks, sorts
 * and touches on its views. startWithBooks fills the repository from a JSON sync answer, writes
 * one EPUB and a cover PNG for one of the books, then starts the app. Each test then works on the
 * My Books screen that the start shows. The helpers click, sort and touchIndexBar idle the main
 * looper after acting, so the asserts that follow see the laid-out result. The Persistent display
 * and sort values are read back after each switch to check what was stored.
 */
package com.calvirio.lecture;

import static com.calvirio.lecture.host.SignedIn.covers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.lecture.MyBooksFragmentActivity.ViewType;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.BooksContributors;
import com.calvirio.lecture.database.models.Contributor;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.Host;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener.SortType;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.parse.BookResponse;
import com.calvirio.lecture.views.LandscapeView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs L1 to L4 of the library, run on My Books as a user runs them, with books that an earlier
 * sync left in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** The store's sync answer for these books (BookResponse), saved as SynchroTask saves it. */
	private static final String BOOKS = "["
			+ "{BookID:201,Title:'Winter Harbour',Format:1,Collection:'Sea Tales',PurchaseDate:1700000000,OpenedDate:1700000600,IsOpened:true,PageCount:12,ReadingPosition:2,Contributors:[{FirstName:'Mara',LastName:'Quill'}]},"
			+ "{BookID:202,Title:'Alder Notes',Format:2,Collection:'',PurchaseDate:1700000000,OpenedDate:1700000500,Contributors:[{FirstName:'Tomas',LastName:'Ferreira'},{FirstName:'Ines',LastName:'Alder'}]},"
			+ "{BookID:203,Title:'Orchard',Format:1,Collection:'Novels',PurchaseDate:1700000000,OpenedDate:1700000400,Contributors:[{FirstName:'Celeste',LastName:'Varga'}]},"
			+ "{BookID:204,Title:'Tides',Format:1,Collection:'Sea Tales',PurchaseDate:1700000000,OpenedDate:1700000300,Contributors:[{FirstName:'Owen',LastName:'Pike'}]},"
			+ "{BookID:205,Title:'Brume',Format:1,Collection:'Novels',PurchaseDate:1700000000,OpenedDate:1700000200,Contributors:[{FirstName:'Ruth',LastName:'Okafor'}]},"
			+ "{BookID:206,Title:'Zephyr',Format:1,Collection:'',PurchaseDate:1700000000,OpenedDate:1700000100,Contributors:[{FirstName:'Dario',LastName:'Lenz'}]},"
			+ "{BookID:207,Title:'Old Maps',Format:1,Collection:'',IsArchive:true,PurchaseDate:1700000000,OpenedDate:1700000000,Contributors:[{FirstName:'Owen',LastName:'Pike'}]}]";

	/** My Books in the order of the recent sort (last opened first). */
	private static final List<String> RECENT = Arrays.asList("Winter Harbour", "Alder Notes", "Orchard", "Tides", "Brume", "Zephyr");

	/**
	 * The Robolectric application, used for string resources and for the external files folder.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Fetched before each test, so string lookups and file paths use that test's application.
		app = RuntimeEnvironment.getApplication();
	}

	/** L1: the shelf grid (first display), list rows, then groups by title letter with the index bar. */
	@Test
	public void l1_listsMyBooksInEachDisplayMode() throws Exception {
		// startWithBooks shows My Books first, in the grid of shelves.
		MyBooksFragmentActivity books = startWithBooks().myBooks;

		List<LandscapeView> covers = covers(books);
		// Six titles by opened date, newest first: 1700000600 for Winter Harbour down to
		// 1700000100 for Zephyr. Old Maps is an archive and is not in the library.
		assertEquals(RECENT, titles(covers));
		for (LandscapeView cover : covers) {
			View shelf = (View) cover.getParent();
			// Each cover must have a width and must end inside the shelf that holds it.
			assertTrue("cover on its shelf", cover.getWidth() > 0 && cover.getRight() <= shelf.getWidth());
		}
		// Covers 0 and 2 share a shelf while cover 3 starts another, so in this layout the first
		// shelf holds three covers.
		assertSame(covers.get(0).getParent(), covers.get(2).getParent());
		assertNotSame(covers.get(2).getParent(), covers.get(3).getParent());
		// Alder Notes is Format 2 and shows the PDF badge. Winter Harbour has the book path set in
		// startWithBooks and hides the download mark, which Alder Notes, with no file, shows.
		assertEquals(View.VISIBLE, covers.get(1).findViewById(R.id.image_pdf).getVisibility());
		assertEquals(View.GONE, covers.get(0).findViewById(R.id.image_pdf).getVisibility());
		assertEquals(View.INVISIBLE, covers.get(0).findViewById(R.id.image_download).getVisibility());
		assertEquals(View.VISIBLE, covers.get(1).findViewById(R.id.image_download).getVisibility());

		// The header button opens the detailed menu, and its list button switches the screen to
		// list rows.
		click(books, R.id.my_books_header_menu_button);
		click(books, R.id.my_books_detailed_menu_header_list_button);
		ListView list = (ListView) books.findViewById(R.id.items_list);
		View harbour = row(list, "Winter Harbour");
		assertEquals("Mara Quill", text(harbour, R.id.my_books_listview_item_authors));
		// The saved ReadingPosition 2 is shown one-based: page 3 of its PageCount 12.
		assertEquals(app.getString(R.string.MY_BOOKS_DETAILS_PAGE) + " 3 " + app.getString(R.string.MY_BOOKS_DETAILS_OF) + " 12",
				text(harbour, R.id.my_books_listview_item_page_number));
		assertEquals(View.INVISIBLE, harbour.findViewById(R.id.my_books_listview_item_download_btn).getVisibility());
		ImageView cover = (ImageView) harbour.findViewById(R.id.my_books_listview_item_icon);
		// The cover image loads later, so the test waits until the row's image holds the solid
		// colour that startWithBooks wrote, sampled at (5, 5).
		SignedIn.waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5) == COVER_COLOUR);
		View alder = row(list, "Alder Notes");
		// Two contributors are joined by a comma and followed by an ellipsis.
		assertEquals("Tomas Ferreira, Ines Alder...", text(alder, R.id.my_books_listview_item_authors));
		assertEquals(View.VISIBLE, alder.findViewById(R.id.my_books_listview_item_pdf).getVisibility());
		assertEquals(View.VISIBLE, alder.findViewById(R.id.my_books_listview_item_download_btn).getVisibility());
		assertEquals(app.getString(R.string.MY_BOOKS_DOWNLOAD_BUTTON), text(alder, R.id.my_books_listview_item_download_text));

		// The title sort replaces the list with an expandable list of letter groups.
		sort(books, R.id.sort_layout_title);
		ExpandableListView groups = (ExpandableListView) books.findViewById(android.R.id.list);
		// There is one group per first letter present, in alphabetical order. T is at index 3, so
		// a touch on T must bring group 3 to the first visible row.
		assertEquals(Arrays.asList("A", "B", "O", "T", "W", "Z"), groupLabels(groups));
		touchIndexBar(groups, 'T');
		assertEquals(3, ExpandableListView.getPackedPositionGroup(groups.getExpandableListPosition(groups.getFirstVisiblePosition())));
	}

	/** L1: on a phone in landscape, the cover flow. */
	@Test
	@Config(qualifiers = "land")
	public void l1_coverflowInLandscapeOnPhones() throws Exception {
		MyBooksFragmentActivity books = startWithBooks().myBooks;
		// The land qualifier gives the cover flow gallery instead of shelves, and the stored
		// display still reads GRID.
		assertNotNull(books.findViewById(R.id.my_books_gallery));
		assertEquals(RECENT, titles(covers(books)));
		assertEquals(ViewType.GRID, Persistent.getMyBooksDisplay());
	}

	/** L2: grid and list, switched in the detailed menu, saved apart for the library and the archives. */
	@Test
	public void l2_gridListSwitchSavedForLibraryAndArchives() throws Exception {
		// The holder also keeps the tab host, which is needed to reach the More tab.
		Started started = startWithBooks();
		MyBooksFragmentActivity books = started.myBooks;
		click(books, R.id.my_books_header_menu_button);
		click(books, R.id.my_books_detailed_menu_header_list_button);
		assertNotNull(books.findViewById(R.id.items_list));
		// Choosing the list in My Books stores LIST for My Books.
		assertEquals(ViewType.LIST, Persistent.getMyBooksDisplay());

		// Tab 3 hosts the More group, and its archives button opens another My Books screen with
		// the archived books.
		started.main.getTabWidget().getChildTabViewAt(3).performClick();
		idle();
		MoreGroupActivity more = (MoreGroupActivity) started.main.getCurrentActivity();
		more.getCurrentActivity().findViewById(R.id.more_archives_button).performClick();
		idle();
		MyBooksFragmentActivity archives = (MyBooksFragmentActivity) more.getCurrentActivity();
		assertNotNull(archives.findViewById(R.id.expandableShelfView));
		// Only the archived Old Maps appears there.
		assertEquals(Arrays.asList("Old Maps"), titles(covers(archives)));
		click(archives, R.id.my_books_header_menu_button);
		click(archives, R.id.my_books_detailed_menu_header_list_button);
		assertEquals("Old Maps", text(archives.findViewById(R.id.items_list), R.id.my_books_listview_item_title));
		// The archives setting follows its own switches, first to LIST and then back to GRID,
		// while the My Books setting keeps LIST.
		assertEquals(ViewType.LIST, Persistent.getArchiveDisplay());
		click(archives, R.id.my_books_header_menu_button);
		click(archives, R.id.my_books_detailed_menu_header_display_button);
		assertEquals(ViewType.GRID, Persistent.getArchiveDisplay());
		assertEquals(ViewType.LIST, Persistent.getMyBooksDisplay());

		// A new start opens My Books again in the stored list display.
		MyBooksFragmentActivity again = (MyBooksFragmentActivity) StartApp.start().getCurrentActivity();
		idle();
		assertNotNull(again.findViewById(R.id.items_list));
	}

	/**
	 * L3: each sort from the detailed menu (recent list, groups by title letter, author and
	 * collection), saved; a side-loaded book's author (stored without a first name) sorts under
	 * its name.
	 */
	@Test
	public void l3_eachSortSaved() throws Exception {
		// The setup runs here so that the side-loaded book is saved before the screen starts.
		// startWithBooks sets up again, and the book must still be listed afterwards.
		Host.setUp();
		RepoManager.initRepo(app);
		// A side-loaded book as ScanUtility.addUSBNewBook stores it: the creator as a last name.
		Book sideLoaded = new Book();
		sideLoaded.setSynchronizable(false);
		sideLoaded.setAccount(-1);
		sideLoaded.setFormat(1);
		sideLoaded.setTitle("Kiln Notes");
		sideLoaded.setArchive(false);
		// Its opened date becomes the current time, later than any date in BOOKS, so it comes
		// first in the recent sort.
		sideLoaded.updateOpenedDate();
		sideLoaded.save();
		// The first name is empty and the whole name is stored as the last name.
		Contributor lena = new Contributor("", "Lena Brook");
		lena.save();
		new BooksContributors(sideLoaded, lena).save();
		MyBooksFragmentActivity books = startWithBooks().myBooks;
		// A second book by one of Alder Notes' two authors: the two author groups share that
		// book's label, and the one group lists the books of both.
		Book tidewater = new Book();
		tidewater.setSynchronizable(false);
		tidewater.setAccount(-1);
		tidewater.setFormat(1);
		tidewater.setTitle("Tidewater");
		tidewater.setArchive(false);
		// No opened date is set, which leaves this book last in the recent sort.
		tidewater.save();
		Contributor ines = new Contributor("Ines", "Alder");
		ines.save();
		new BooksContributors(tidewater, ines).save();
		// Tidewater is saved after the screen has started, and every sort below must still include
		// it.
		click(books, R.id.my_books_header_menu_button);
		click(books, R.id.my_books_detailed_menu_header_list_button);

		sort(books, R.id.sort_layout_author);
		ExpandableListView groups = (ExpandableListView) books.findViewById(android.R.id.list);
		// There are seven author groups. The group at index 2 carries the label of the two-author
		// book and lists both books by the shared author.
		assertEquals(Arrays.asList("Celeste Varga", "Dario Lenz", "Tomas Ferreira, Ines Alder", "Lena Brook", "Mara Quill",
				"Owen Pike", "Ruth Okafor"), groupLabels(groups));
		assertEquals(Arrays.asList("Alder Notes", "Tidewater"), children(groups, 2));
		assertEquals(SortType.CONTRIBUTORS, Persistent.getMyBooksSort());

		sort(books, R.id.sort_layout_collection);
		groups = (ExpandableListView) books.findViewById(android.R.id.list);
		// Books with an empty collection get no group. Novels lists Orchard and then Brume, the
		// later-opened book first.
		assertEquals(Arrays.asList("Novels", "Sea Tales"), groupLabels(groups));
		assertEquals(Arrays.asList("Orchard", "Brume"), children(groups, 0));
		assertEquals(SortType.COLLECTIONS, Persistent.getMyBooksSort());

		sort(books, R.id.sort_layout_title);
		groups = (ExpandableListView) books.findViewById(android.R.id.list);
		// A K group now appears for the side-loaded Kiln Notes.
		assertEquals(Arrays.asList("A", "B", "K", "O", "T", "W", "Z"), groupLabels(groups));

		// The recent sort goes back to the flat list, with Kiln Notes first, Tidewater last and
		// the six synced books in RECENT order between them.
		sort(books, R.id.sort_layout_recent);
		ListView list = (ListView) books.findViewById(R.id.items_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((Book) list.getAdapter().getItem(i)).getTitle());
		}
		assertEquals("Kiln Notes", titles.remove(0));
		assertEquals("Tidewater", titles.remove(titles.size() - 1));
		assertEquals(RECENT, titles);
		assertEquals(SortType.RECENTS, Persistent.getMyBooksSort());
	}

	/** L4: the header search filters by title or contributor; cancel clears it. */
	@Test
	public void l4_searchFiltersByTitleOrContributor_cancelClears() throws Exception {
		MyBooksFragmentActivity books = startWithBooks().myBooks;
		click(books, R.id.my_books_header_menu_button);
		click(books, R.id.my_books_detailed_menu_header_search_button);
		EditText field = (EditText) books.findViewById(R.id.my_books_search_header_edittext);
		assertEquals(View.VISIBLE, books.findViewById(R.id.my_books_search_header).getVisibility());

		// Matching ignores case and accepts part of a title. The next two texts match a
		// contributor's last name.
		field.setText("harb");
		idle();
		assertEquals(Arrays.asList("Winter Harbour"), titles(covers(books)));
		field.setText("OKAFOR");
		idle();
		assertEquals(Arrays.asList("Brume"), titles(covers(books)));
		field.setText("pike");
		idle();
		// Tides is the only match, because the archived Old Maps by the same author stays out of
		// the library.
		assertEquals(Arrays.asList("Tides"), titles(covers(books)));

		// Cancel empties the field, brings back the menu header and shows the full list again.
		click(books, R.id.my_books_search_header_cancel_button);
		assertEquals("", field.getText().toString());
		assertEquals(View.VISIBLE, books.findViewById(R.id.my_books_menu_header).getVisibility());
		assertEquals(RECENT, titles(covers(books)));
	}

	/**
	 * The fill colour of the cover PNG, checked again in the list row's image.
	 */
	private static final int COVER_COLOUR = 0xff2a6f97;

	/**
	 * The two screens of a start: the tab host and the My Books screen it shows first.
	 */
	private static class Started {
		MainTabActivity main;
		MyBooksFragmentActivity myBooks;
	}

	/**
	 * The books of BOOKS in the database, Winter Harbour downloaded (its file where DownloaderTask
	 * puts it) with its cover where the cover download puts it; then the start: My Books, with
	 * Welcome started over it.
	 */
	private Started startWithBooks() throws Exception {
		Host.setUp();
		RepoManager.initRepo(app);
		// Gson parses the lenient JSON of BOOKS, with its unquoted keys and single quotes, into
		// BookResponse objects, which are saved as one batch.
		RepoManager.getInstance().books.batchSave(Arrays.asList(new Gson().fromJson(BOOKS, BookResponse[].class)), null);
		File dir = app.getExternalFilesDir(null);
		Book harbour = RepoManager.getInstance().books.getByID(201);
		// Books.epub writes an EPUB for book 201 under the external files folder, and storing its
		// path gives Winter Harbour a local file.
		harbour.setBookPath(Books.epub(new File(dir, "epubs/201.epub"), "Winter Harbour", "Mara Quill", "Snow.").getPath(), false);
		harbour.save();
		File cover = new File(dir, "covers/201.png");
		cover.getParentFile().mkdirs();
		// A 60 by 90 bitmap filled with COVER_COLOUR, written as a PNG at quality 100 to the cover
		// path.
		Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(COVER_COLOUR);
		try (FileOutputStream out = new FileOutputStream(cover)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Started started = new Started();
		// StartApp.start launches the tab host, and idling lets My Books become its current
		// activity before it is read.
		started.main = StartApp.start();
		idle();
		started.myBooks = (MyBooksFragmentActivity) started.main.getCurrentActivity();
		return started;
	}

	/**
	 * Runs the tasks queued on the main looper, so the views reflect the last action.
	 */
	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Finds the view by id on the screen, clicks it, then lets the main looper settle.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Detailed menu, sort button, then the sort row. */
	private static void sort(Activity screen, int row) {
		click(screen, R.id.my_books_header_menu_button);
		click(screen, R.id.my_books_detailed_menu_header_sort_button);
		click(screen, row);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static List<String> titles(List<LandscapeView> covers) {
		List<String> titles = new ArrayList<String>();
		for (LandscapeView cover : covers) {
			titles.add(cover.getBook().getTitle());
		}
		return titles;
	}

	/** The row of the list that shows the title. */
	private static View row(ListView list, String title) {
		// Only rows currently laid out as children are searched, so a title scrolled out of view
		// throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(text(list.getChildAt(i), R.id.my_books_listview_item_title))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The group headers as the list draws them. */
	private static List<String> groupLabels(ExpandableListView groups) {
		// Each header is built by the adapter with no view to reuse, then its txtTitle is read.
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			labels.add(text(adapter.getGroupView(i, true, null, groups), R.id.txtTitle));
		}
		return labels;
	}

	private static List<String> children(ExpandableListView groups, int group) {
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Children are cast to Book, so this works only with adapters whose children are
			// books.
			titles.add(((Book) adapter.getChild(group, i)).getTitle());
		}
		return titles;
	}

	/** A touch on the index bar along the list's right edge, at the letter's place. */
	private static void touchIndexBar(ExpandableListView groups, char letter) {
		// There are 27 sections, '#' followed by A to Z, spread evenly over the list height.
		String sections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// The touch lands in the middle of the letter's slot. T is index 20, so on a 540-pixel
		// list y = 20.5 × 540 / 27 = 410.
		float y = (sections.indexOf(letter) + 0.5f) * groups.getHeight() / sections.length();
		long now = SystemClock.uptimeMillis();
		// x is 4 pixels inside the right edge, where the bar lies. A down and an up 10 ms apart
		// make a tap.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, groups.getWidth() - 4, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, groups.getWidth() - 4, y, 0);
		groups.dispatchTouchEvent(down);
		groups.dispatchTouchEvent(up);
		idle();
	}
}
