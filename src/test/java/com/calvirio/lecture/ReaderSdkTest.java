package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.Host;
import com.calvirio.lecture.peldevo.customs.RBRMBook;
import com.calvirio.lecture.peldevo.reader.RMBookAdapter;
import com.calvirio.lecture.peldevo.reader.TextRange;
import com.calvirio.lecture.peldevo.reader.TextRange.SetComparison;
import com.calvirio.lecture.peldevo.reader.jni.RMSurface;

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
 * The reader SDK as the app opens a book (MainTabActivity.selectBook: create and load on the RMSDK
 * executor, wait for loadingFinished()), and the reader's comparison of text ranges on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSdkTest {

	/** Stands for MainTabActivity, on which the SDK calls loadingFinished(). */
	public static class Opener extends Activity {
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
		book = ArchambaultApplication.submitRMSDKOperation(() -> new RBRMBook(path, 160f)).get();
		ArchambaultApplication.submitRMSDKOperation(() -> {
			book.load(opener);
			book.setDpi(160f);
			book.getRootOfToc();
		}).get();
		assertTrue(opener.loaded.await(10, TimeUnit.SECONDS));
		reader = new RMBookAdapter(book);
		reader.createRenderer();
		reader.setViewport(320, 480);
	}

	@Test
	public void madeEpub_opensWithItsPagesAndDrawsTheFirst() throws Exception {
		ArchambaultApplication.submitRMSDKOperation(() -> book.getMetadata()).get();
		assertEquals("Le Voyage", book.getTitle());
		assertEquals("Anne Martin", book.getCreator());
		assertEquals(3.0, reader.getPageCount(), 0);
		assertTrue(reader.getTextAtLocation(reader.getStartOfCurrentScreen(), reader.getEndOfCurrentScreen())
				.contains("voyageur"));
		Bitmap page = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.WHITE);
		assertTrue(ArchambaultApplication.submitRMSDKOperation(() -> book.draw(new RMSurface(page))).get());
		int dark = 0;
		for (int y = 0; y < page.getHeight(); y += 2) {
			for (int x = 0; x < page.getWidth(); x += 2) {
				dark += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		assertTrue("the page shows its text", dark > 20);
	}

	@Test
	public void textRanges_compareInReadingOrder() {
		String start = reader.getStartOfCurrentScreen();
		String end = reader.getEndOfCurrentScreen();
		reader.moveToNextLocation();
		String nextEnd = reader.getEndOfCurrentScreen();
		TextRange page = new TextRange(start, end);
		TextRange twoPages = new TextRange(start, nextEnd);
		TextRange secondPage = new TextRange(end, nextEnd);
		assertEquals(SetComparison.Equivalent, TextRange.compareSets(reader, page, new TextRange(start, end)));
		assertEquals(SetComparison.Superset, TextRange.compareSets(reader, twoPages, page));
		assertEquals(SetComparison.Subset, TextRange.compareSets(reader, page, twoPages));
		assertTrue(!TextRange.intersects(reader, page, secondPage));
		assertEquals(nextEnd, TextRange.union(reader, page, secondPage).getEndLocation());
	}
}
