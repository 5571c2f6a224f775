/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import android.graphics.RectF;
import android.util.Log;

import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMLinkInfo;
import com.calvirio.lecture.peldevo.reader.jni.RMRange;
import com.calvirio.lecture.peldevo.reader.jni.RMSurface;
import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

/**
 * The native side of RMBook: a document and its renderer (BookSession), named by mNativeHandle.
 * A broken file is reported through receiveDocumentErrorFromJNI, a protected one (a licence check,
 * always refused) as a document state error; loading ends with loadingFinished() on the object
 * handed to load, as the SDK does.
 */
@Implements(value = RMBook.class, isInAndroidSdk = false)
public class ShadowRMBook {

	private static final String TAG = "RMSDK stand-in";

	@RealObject
	private RMBook realBook;

	private static BookSession session(long handle) {
		return NativeHandles.get(handle, BookSession.class);
	}

	/**
	 * The session of a loaded document, or null.
	 */
	private static BookSession loaded(long handle) {
		BookSession book = session(handle);
		return book != null && book.doc != null ? book : null;
	}

	private static long location(BookSession book, int offset) {
		return NativeHandles.add(new NativeObjects.Location(book, offset));
	}

	private static NativeObjects.Location locationOf(long handle) {
		return NativeHandles.get(handle, NativeObjects.Location.class);
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = RMBook.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Implementation
	protected void createDocumentNative(String fileUrl, String mimeType, float zoom) {
		try {
			field("mNativeHandle").setLong(realBook, NativeHandles.add(new BookSession(fileUrl, mimeType, zoom)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	@SuppressWarnings("unchecked")
	protected void loadNative(long handle, Object activityCalledFrom) {
		BookSession book = session(handle);
		if (book != null) {
			try {
				book.load();
				field("mLoaded").setBoolean(realBook, true);
			} catch (ReaderDocument.OpenFailure failure) {
				if (failure.licence) {
					try {
						Field errors = field("mDocumentStateErrors");
						if (errors.get(realBook) == null) {
							errors.set(realBook, new Vector<String>());
						}
						((Vector<String>) errors.get(realBook)).add(failure.getMessage());
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				} else {
					realBook.receiveDocumentErrorFromJNI(failure.getMessage());
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		if (activityCalledFrom != null) {
			try {
				Method finished = activityCalledFrom.getClass().getMethod("loadingFinished");
				finished.invoke(activityCalledFrom);
			} catch (NoSuchMethodException e) {
				Log.d(TAG, "No loadingFinished() on " + activityCalledFrom.getClass().getName());
			} catch (ReflectiveOperationException e) {
				Log.e(TAG, "loadingFinished() failed", e);
			}
		}
	}

	@Implementation
	public String[] getBookInfo(long handle) {
		BookSession book = loaded(handle);
		return book == null ? null : book.doc.info.clone();
	}

	@Implementation
	protected RMTocItem getRootTocItemNative(long handle) throws Exception {
		BookSession book = loaded(handle);
		if (book == null) {
			return null;
		}
		return new RMTocItem(NativeHandles.add(new NativeObjects.TocItem(book, book.doc.toc)));
	}

	@Implementation
	public RMContentIterator getContentIteratorNative(long handle, long startLocationHandle) {
		BookSession book = loaded(handle);
		NativeObjects.Location start = locationOf(startLocationHandle);
		if (book == null || start == null) {
			return null;
		}
		return new RMContentIterator(NativeHandles.add(new NativeObjects.ContentIterator(book, start.offset)));
	}

	@Implementation
	protected boolean createRendererNative(long handle) {
		return loaded(handle) != null;
	}

	@Implementation
	protected boolean destroyRendererNative(long handle) {
		return true;
	}

	@Implementation
	protected void setRendererViewportNative(long handle, double width, double height) {
		BookSession book = session(handle);
		if (book != null) {
			book.setViewport(width, height);
		}
	}

	@Implementation
	protected void closeNative(long handle) {
		NativeHandles.release(handle);
	}

	@Implementation
	protected boolean drawNative(long handle, RMSurface surf) {
		BookSession book = loaded(handle);
		return book != null && surf != null && book.draw(surf.getBitmap());
	}

	@Implementation
	protected void setPagingModeNative(long handle, int pageMode) {
		// Every paging mode shows the same screens here.
	}

	@Implementation
	protected float[] getNavigationMatrixNative(long handle) {
		BookSession book = session(handle);
		return book == null ? null : book.getNavigation();
	}

	@Implementation
	protected void setNavigationMatrixNative(long handle, float x, float y, float z, float w, float rotMatX, float rotMatY) {
		BookSession book = session(handle);
		if (book != null) {
			book.setNavigation(x, y, z, w, rotMatX, rotMatY);
		}
	}

	@Implementation
	protected boolean nextScreenNative(long handle) {
		BookSession book = loaded(handle);
		return book != null && book.nextScreen();
	}

	@Implementation
	protected boolean prevScreenNative(long handle) {
		BookSession book = loaded(handle);
		return book != null && book.previousScreen();
	}

	@Implementation
	protected boolean isFirstScreenNative(long handle) {
		BookSession book = loaded(handle);
		return book == null || book.currentPage() == 0;
	}

	@Implementation
	protected boolean isLastScreenNative(long handle) {
		BookSession book = loaded(handle);
		return book == null || book.currentPage() >= book.pageCount() - 1;
	}

	@Implementation
	protected void setDpiNative(long handle, float dpi) {
		BookSession book = session(handle);
		if (book != null) {
			book.setDpi(dpi);
		}
	}

	@Implementation
	protected long getBeginningLocationNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : location(book, book.doc.firstLocation());
	}

	@Implementation
	protected long getEndLocationNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : location(book, book.doc.lastLocation());
	}

	@Implementation
	protected long getCurrentLocationNative(long handle) {
		return getStartOfCurrentScreenNative(handle);
	}

	@Implementation
	protected long getStartOfCurrentScreenNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : location(book, book.screenStart(book.currentPage()));
	}

	@Implementation
	protected long getEndOfCurrentScreenNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : location(book, book.screenEnd(book.currentPage()));
	}

	@Implementation
	protected String getTextAtLocationNative(long handle, String startBookmark, String endBookmark) {
		BookSession book = loaded(handle);
		if (book == null) {
			return "";
		}
		int start = book.doc.parse(startBookmark);
		int end = book.doc.parse(endBookmark);
		return start < 0 || end < 0 ? "" : book.textBetween(start, end);
	}

	@Implementation
	protected long hitTestNative(long handle, double x, double y, int hitTestFlags) {
		BookSession book = loaded(handle);
		int hit = book == null ? -1 : book.hitTest(x, y, hitTestFlags);
		return hit < 0 ? 0 : location(book, hit);
	}

	@Implementation
	protected boolean getWordBoundaryNative(long handle, double inWindowSpaceClickX, double inWindowSpaceClickY,
			int hitTestFlags, long[] jSelectionStartPoint, double[] jSelectionrect, double[] jFigureBottomRight,
			int pageNum, boolean isTextHighlight) {
		BookSession book = loaded(handle);
		Object[] word = book == null ? null : book.wordAt(inWindowSpaceClickX, inWindowSpaceClickY, hitTestFlags);
		if (word == null) {
			return false;
		}
		int[] locations = (int[]) word[0];
		RectF box = (RectF) word[1];
		for (int i = 0; i < 3 && i < jSelectionStartPoint.length; i++) {
			jSelectionStartPoint[i] = location(book, locations[i]);
		}
		if (jSelectionrect != null && jSelectionrect.length >= 4) {
			jSelectionrect[0] = box.left;
			jSelectionrect[1] = box.top;
			jSelectionrect[2] = box.right;
			jSelectionrect[3] = box.bottom;
		}
		return true;
	}

	@Implementation
	protected void jumpToLocationNative(long handle, String bookmark) {
		BookSession book = loaded(handle);
		int location = book == null ? -1 : book.doc.parse(bookmark);
		if (location >= 0) {
			book.jumpTo(location);
		}
	}

	@Implementation
	protected void jumpToPageNative(long handle, double pageNumber) {
		BookSession book = loaded(handle);
		if (book != null) {
			book.jumpToPage(pageNumber);
		}
	}

	@Implementation
	protected double getFontSizeNative(long handle) {
		BookSession book = session(handle);
		return book == null ? 0 : book.getFontSize();
	}

	@Implementation
	protected void setFontSizeNative(long handle, double points) {
		BookSession book = session(handle);
		if (book != null) {
			book.setFontSize(points);
		}
	}

	@Implementation
	protected void setMarginsNative(long handle, double topMarginPercentage, double rightMarginPercentage,
			double bottomMarginPercentage, double leftMarginPercentage) {
		BookSession book = session(handle);
		if (book != null) {
			book.setMargins(topMarginPercentage, rightMarginPercentage, bottomMarginPercentage, leftMarginPercentage);
		}
	}

	@Implementation
	protected double getPageCountNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : book.pageCount();
	}

	@Implementation
	protected double getCurrentPageNumberNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : book.currentPage();
	}

	@Implementation
	protected int compareLocationsNative(long handle, String locString1, String locString2) {
		BookSession book = loaded(handle);
		if (book == null) {
			return 0;
		}
		return Integer.signum(Integer.compare(book.doc.parse(locString1), book.doc.parse(locString2)));
	}

	@Implementation
	protected RMLinkInfo getInternalLinkNative(long handle, int linkChoice) {
		return link(handle, linkChoice, false);
	}

	@Implementation
	protected RMLinkInfo getExternalLinkNative(long handle, int linkChoice) {
		return link(handle, linkChoice, true);
	}

	/**
	 * A link of the current screen with its boxes there: type 1 with a bookmark inside the book,
	 * type 2 with an address.
	 */
	private static RMLinkInfo link(long handle, int linkChoice, boolean external) {
		BookSession book = loaded(handle);
		if (book == null) {
			return null;
		}
		List<ReaderDocument.Link> links = book.screenLinks(external);
		if (linkChoice < 0 || linkChoice >= links.size()) {
			return null;
		}
		ReaderDocument.Link link = links.get(linkChoice);
		RectF[] rects = book.mapToScreen(book.boxes(link.start, link.end));
		if (external) {
			return new RMLinkInfo(RMLinkInfo.RMLinkInfoTypes.URI, link.target, rects);
		}
		return new RMLinkInfo(RMLinkInfo.RMLinkInfoTypes.INTERNAL,
				book.doc.bookmark(book.doc.targetLocation(link.target)), rects);
	}

	@Implementation
	public RMRange searchNative(long handle, String startLocation, String endLocation, int searchFlags,
			String textToSearchFor) {
		BookSession book = loaded(handle);
		if (book == null) {
			return null;
		}
		int start = book.doc.parse(startLocation);
		int end = book.doc.parse(endLocation);
		if (start < 0 || end < 0) {
			return null;
		}
		int[] found = book.search(start, end, searchFlags, textToSearchFor);
		return found == null ? null : new RMRange(NativeHandles.add(new NativeObjects.Range(book, found[0], found[1])));
	}

	@Implementation
	protected void allowSearchNative(long handle) {
		BookSession book = session(handle);
		if (book != null) {
			book.setSearchCancelled(false);
		}
	}

	@Implementation
	protected void cancelSearchNative(long handle) {
		BookSession book = session(handle);
		if (book != null) {
			book.setSearchCancelled(true);
		}
	}

	@Implementation
	protected int getPageProgressionDirectionNative(long handle) {
		BookSession book = loaded(handle);
		return book == null ? 0 : book.doc.progression;
	}

	@Implementation
	protected long getLocationFromBookmarkNative(long handleCurrentDoc, String bookmark) {
		BookSession book = loaded(handleCurrentDoc);
		int location = book == null ? -1 : book.doc.parse(bookmark);
		return location < 0 ? 0 : location(book, location);
	}

	@Implementation
	protected long getRangeInfoNative(long lHandle, long handleStartLocation, long handleEndLocation) {
		BookSession book = loaded(lHandle);
		NativeObjects.Location start = locationOf(handleStartLocation);
		NativeObjects.Location end = locationOf(handleEndLocation);
		if (book == null || start == null || end == null) {
			return 0;
		}
		List<RectF> boxes = book.boxes(start.offset, end.offset);
		return NativeHandles.add(new NativeObjects.RangeInfo(boxes, book.mapToScreen(boxes)));
	}

	@Implementation
	protected void setCSSMediaTypeNative(long lHandle, String value) {
		BookSession book = session(lHandle);
		if (book != null) {
			book.setMediaType(value);
		}
	}

	@Implementation
	protected void setPageNumberDisplayNative(long lHandle, boolean displayPageNumbers) {
		BookSession book = session(lHandle);
		if (book != null) {
			book.setPageNumbers(displayPageNumbers);
		}
	}

	@Implementation
	protected float[] getNaturalSizeNative(long lHandle) {
		BookSession book = session(lHandle);
		return book == null ? new float[] { 0, 0, 0, 0 } : book.getNaturalSize();
	}
}
