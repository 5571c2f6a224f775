/*
 * Opens a small generated EPUB through the reader SDK, the same way the app does, and checks how
 * TextRange compares ranges taken from the first two screens. Setup writes the book file and
 * creates the RBRMBook on the RMSDK executor. It then loads the book in a second executor
 * operation and blocks on the Opener's latch until the SDK calls loadingFinished(). Only after
 * that does it wrap the book in an RMBookAdapter with a renderer and a 320 by 480 viewport. The
 * test reads screen boundaries before and after one page turn and builds ranges from them.
 */
package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.Host;
import com.calvirio.lecture.peldevo.customs.RBRMBook;
import com.calvirio.lecture.peldevo.reader.RMBookAdapter;
import com.calvirio.lecture.peldevo.reader.TextRange;
import com.calvirio.lecture.peldevo.reader.TextRange.SetComparison;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reader's comparison of text ranges, on a book opened as the app opens it
 * (MainTabActivity.selectBook: create and load on the RMSDK executor, wait for loadingFinished()).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSdkTest {

	/** Stands for MainTabActivity, on which the SDK calls loadingFinished(). */
	public static class Opener extends Activity {
		/**
		 * A single count, released by loadingFinished() and awaited at the end of setup, so the
		 * adapter is only built on a fully loaded book.
		 */
		final CountDownLatch loaded = new CountDownLatch(1);

		public void loadingFinished() {
			loaded.countDown();
		}
	}

	private RBRMBook book;
	private RMBookAdapter reader;

	@Before
	public void openBook() throws Exception {
		Host.setUp();
		ArchambaultApplication app = (ArchambaultApplication) RuntimeEnvironment.getApplication();
		app.initializeRMSDK();
		final String path = Books.epub(new File(app.getFilesDir(), "voyage.epub"), "Le Voyage", "Anne Martin",
				"Il était une fois un voyageur.", "Il vit une baleine bleue.", "Fin.").getAbsolutePath();
		final Opener opener = Robolectric.buildActivity(Opener.class).setup().get();
		// get() blocks until the executor has constructed the book, so the next operation always
		// sees a non-null field.
		book = ArchambaultApplication.submitRMSDKOperation(() -> new RBRMBook(path, 160f)).get();
		// Load, DPI and table of contents run as one executor operation. Its get() only waits for
		// the calls to return; the end of loading is signalled separately through the latch.
		ArchambaultApplication.submitRMSDKOperation(() -> {
			book.load(opener);
			book.setDpi(160f);
			book.getRootOfToc();
		}).get();
		// Bounds the wait at 10 seconds and fails setup if the SDK never reports that loading
		// finished.
		assertTrue(opener.loaded.await(10, TimeUnit.SECONDS));
		reader = new RMBookAdapter(book);
		reader.createRenderer();
		reader.setViewport(320, 480);
	}

	@Test
	public void textRanges_compareInReadingOrder() {
		// Start and end of the first screen, then the end of the second screen after one turn, so
		// that end is where the second screen begins.
		String start = reader.getStartOfCurrentScreen();
		String end = reader.getEndOfCurrentScreen();
		reader.moveToNextLocation();
		String nextEnd = reader.getEndOfCurrentScreen();
		TextRange page = new TextRange(start, end);
		TextRange twoPages = new TextRange(start, nextEnd);
		TextRange secondPage = new TextRange(end, nextEnd);
		// A new range with the same two locations must compare as equivalent, so the comparison
		// goes by location and not by object identity.
		assertEquals(SetComparison.Equivalent, TextRange.compareSets(reader, page, new TextRange(start, end)));
		assertEquals(SetComparison.Superset, TextRange.compareSets(reader, twoPages, page));
		assertEquals(SetComparison.Subset, TextRange.compareSets(reader, page, twoPages));
		// The first page and the second page share only the boundary location end, and they must
		// not count as intersecting.
		assertTrue(!TextRange.intersects(reader, page, secondPage));
		// Joining the two adjacent pages must reach the second screen's end.
		assertEquals(nextEnd, TextRange.union(reader, page, secondPage).getEndLocation());
	}
}
