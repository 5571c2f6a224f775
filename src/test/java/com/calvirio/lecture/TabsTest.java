package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.KeyEvent;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.SignedIn;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job A7: tab touches, switchTab, screens stacked in the Now Reading and More tab groups, Back
 * popping them and, at a group's root, returning to My Books.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@After
	public void tearDown() {
		SignedIn.stop();
	}

	/** The device's Back key, which the shown tab's group takes. */
	private static void back(MainTabActivity main) {
		Activity group = main.getCurrentActivity();
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	private static Activity shownInGroup(MainTabActivity main) {
		return ((ActivityGroup) main.getCurrentActivity()).getCurrentActivity();
	}

	/** Touches on the tabs show each tab's screen; switchTab does the same for the app. */
	@Test
	public void tabTouchesAndSwitchTab() throws Exception {
		MainTabActivity main = SignedIn.start();

		SignedIn.touch(main.getTabWidget().getChildTabViewAt(2));
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertTrue(main.getCurrentActivity() instanceof WebViewActivity);
		SignedIn.touch(main.getTabWidget().getChildTabViewAt(3));
		assertTrue(main.getCurrentActivity() instanceof MoreGroupActivity);
		assertTrue(shownInGroup(main) instanceof MoreActivity);
		SignedIn.touch(main.getTabWidget().getChildTabViewAt(0));
		assertTrue(main.getCurrentActivity() instanceof MyBooksFragmentActivity);

		main.switchTab(3);
		assertTrue(main.getCurrentActivity() instanceof MoreGroupActivity);
		main.switchTab(0);
		assertTrue(main.getCurrentActivity() instanceof MyBooksFragmentActivity);
	}

	/**
	 * More: a screen stacked over MoreActivity, a touch on the More tab goes back to the root, a
	 * screen stacked again, Back pops it, Back at the root shows My Books.
	 */
	@Test
	public void moreGroupStackAndBack() throws Exception {
		MainTabActivity main = SignedIn.start();
		SignedIn.touch(main.getTabWidget().getChildTabViewAt(3));

		shownInGroup(main).findViewById(R.id.more_help_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shownInGroup(main) instanceof MoreHelpActivity);
		SignedIn.touch(main.getTabWidget().getChildTabViewAt(3));
		assertTrue(shownInGroup(main) instanceof MoreActivity);
		shownInGroup(main).findViewById(R.id.more_general_settings).performClick();
		ShadowLooper.idleMainLooper();
		back(main);
		assertTrue(shownInGroup(main) instanceof MoreActivity);
		back(main);
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(main.getCurrentActivity() instanceof MyBooksFragmentActivity);
	}

	/**
	 * Now Reading: a book open in the reader, its infos stacked over it, Back pops them, Back at
	 * the root shows My Books.
	 */
	@Test
	public void nowReadingGroupStackAndBack() throws Exception {
		MainTabActivity main = SignedIn.start();
		File file = Books.epub(new File(Constants.BOOK_PATH, "tabs.epub"), "Les Onglets", "Anne Martin", "Premier chapitre.", "Second chapitre.");
		Book book = new Book();
		book.setSynchronizable(false);
		book.setFormat(1);
		book.setBookPath(file.getAbsolutePath(), false);
		book.setIsDRMFree(false);
		book.setPurchaseDate(new Date().getTime() / 1000);
		book.updateModifyDate();
		book.setArchive(false);
		book.setIsDownloading(false);
		book.setTitle("Les Onglets");
		book.save();

		main.switchToReaderFragmentWithBook(book);
		SignedIn.waitFor("the reader", () -> main.getTabHost().getCurrentTab() == 1 && shownInGroup(main) instanceof NowReadingActivity);
		SignedIn.waitForSdk();
		Activity reader = shownInGroup(main);
		reader.findViewById(R.id.btn_menu).performClick();
		reader.findViewById(R.id.now_reading_settings_header_button).performClick();
		reader.findViewById(R.id.now_reading_header_info_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shownInGroup(main) instanceof NowReadingInfosActivity);

		back(main);
		assertTrue(shownInGroup(main) instanceof NowReadingActivity);
		back(main);
		assertEquals(0, main.getTabHost().getCurrentTab());
	}
}
