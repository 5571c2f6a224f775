/*
 * Turns a touch point on the current page into the text range of the word under it. EPUB books use
 * the native reader's hit test and content iterators; PDF pages use a three-handle hit result
 * after subtracting the centering offset from adjustForPDFOffset. That offset is how far a page
 * drawn at the book's resolution sits from the screen's top-left corner. Both paths depend on the
 * application's currentBook and display metrics, and they release the native locations and
 * iterators after reading their bookmark strings.
 */
package com.calvirio.lecture.peldevo.customs.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.peldevo.reader.TextRange;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIteratorFlags;
import com.calvirio.lecture.peldevo.reader.jni.RMHitTestFlags;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;

public class Helper {

	private final ArchambaultApplication aReader;

	public Helper(ArchambaultApplication reader) { this.aReader = reader; }

	/**
	 * Points per inch in PDF page units. Multiplying by the book's dpi and dividing by this
	 * converts a natural page size to pixels.
	 */
	public static final float PDF_PIXELS_PER_UNIT = 72.0f;

	/**
	 * Returns null when nothing is hit, when the hit bookmark cannot be resolved, or when the
	 * found bounds do not form a range whose start lies strictly before its end.
	 */
	public TextRange getSingleWord(float x, float y) {
		TextRange textRange = null;

		String startLocation = null, endLocation = null;
		switch (aReader.currentBook.getMimeType()) {
			case EPUB:
				String hitBookmark = aReader.currentBook.hitTest(x, y, RMHitTestFlags.NONE);
				if (!TextUtils.isEmpty(hitBookmark)) {
					RMLocation hitLocation = null;
					try {
						hitLocation = aReader.currentBook.getLocationFromBookmark(hitBookmark);
					} catch (Exception e) {
						e.printStackTrace();
						BugSenseHandler.sendException(e);
						break;
					}
					RMLocation startLocation2 = null, endLocation2 = null;
					RMContentIterator backIterator, forwardIterator;
					int forwardFlags = RMContentIteratorFlags.NONE;
					backIterator = aReader.currentBook.getContentIterator(hitLocation);
					String s;
					// Steps backwards one item at a time until a result is empty or does not start
					// with a letter or digit, so the loop stops one step past the word's first
					// character.
					do {
						s = backIterator.previous(forwardFlags);
					} while (!TextUtils.isEmpty(s) && Character.isLetterOrDigit(s.charAt(0)));
					// Moves forward once to undo that overshoot, leaving the iterator at the start
					// of the word.
					backIterator.next(forwardFlags);
					startLocation2 = backIterator.getCurrentLocation();

					forwardIterator = aReader.currentBook
							.getContentIterator(hitLocation);
					do {
						s = forwardIterator.next(forwardFlags);
					} while (!TextUtils.isEmpty(s) && Character.isLetterOrDigit(s.charAt(0)));
					// Steps back over the item that ended the forward loop, so the end location
					// sits at the word's boundary.
					forwardIterator.previous(forwardFlags);
					endLocation2 = forwardIterator.getCurrentLocation();

					startLocation = startLocation2.getBookmark();
					endLocation = endLocation2.getBookmark();

					// A tap on whitespace or punctuation leaves the start not before the end, and
					// then no range is built.
					if (aReader.currentBook.compareLocations(startLocation,
							endLocation) < 0) {
						textRange = new TextRange(startLocation, endLocation);
					}

					// These native handles are released only after their bookmark strings have
					// been read out above.
					if (hitLocation != null)
						hitLocation.release();
					if (startLocation2 != null)
						startLocation2.release();
					if (endLocation2 != null)
						endLocation2.release();
					if (backIterator != null)
						backIterator.release();
					if (forwardIterator != null)
						forwardIterator.release();
				}
				break;
			case PDF:

				PointF pointLocation = adjustForPDFOffset();

				x -= pointLocation.x;
				y -= pointLocation.y;

				// A PDF hit counts only when the word, start and end handles are all nonzero. The
				// first zero marks the hit as failed and stops the loop.
				long[] hitResults = { 0, 0, 0 };
				RMLocation wordLocation = null;
				RMLocation startLocation2 = null, endLocation2 = null;
				boolean success = true;
				for (long h : hitResults) {
					if (h == 0) {
						success = false;
						break;
					}
				}
				if (success) {
					try {
						wordLocation = new RMLocation(hitResults[0]);
						startLocation2 = new RMLocation(hitResults[1]);
						endLocation2 = new RMLocation(hitResults[2]);
						startLocation = startLocation2.getBookmark();
						endLocation = endLocation2.getBookmark();
					} catch (Exception e) {
						e.printStackTrace();
						BugSenseHandler.sendException(e);
						break;
					} finally {
						if (wordLocation != null)
							wordLocation.release();
						if (startLocation2 != null)
							startLocation2.release();
						if (endLocation2 != null)
							endLocation2.release();
					}

					if (!TextUtils.isEmpty(startLocation)
							&& !TextUtils.isEmpty(endLocation)) {
						textRange = new TextRange(startLocation, endLocation);
					}
				}
				break;

		}
		return textRange;
	}

	public PointF adjustForPDFOffset() {

		PointF pageOffset = new PointF(0, 0);
		RectF bound = aReader.currentBook.getNaturalSize();
		// Natural size is in points. For example, a 612-point-wide page at 144 dpi gives 612 * 144
		// / 72 = 1224 pixels, truncated to a whole number.
		float pageWidth = (int) (bound.width() * aReader.currentBook.getDpi() / PDF_PIXELS_PER_UNIT * (1.0f));
		float pageHeight = (int) (bound.height() * aReader.currentBook.getDpi() / PDF_PIXELS_PER_UNIT * (1.0f));

		float deltaX = 0;
		float deltaY = 0;

		DisplayMetrics metrics = aReader.metrics;

		// A page narrower than the screen is centered, so the offset is half the spare room. On a
		// 1280-pixel screen that 1224-pixel page gives (1280 - 1224) / 2 = 28. Wider pages get no
		// offset.
		if (pageWidth < metrics.widthPixels) {
			deltaX = (metrics.widthPixels - (int) pageWidth) / 2;
		}

		if (pageHeight < metrics.heightPixels) {
			deltaY = (metrics.heightPixels - (int) pageHeight) / 2;
		}

		pageOffset = new PointF(deltaX, deltaY);
		return pageOffset;
	}

}
