package com.calvirio.lecture.peldevo.reader;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.peldevo.reader.jni.RMRangeInfo;
import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Thread-safe view of an RMBook for the reader's UI code. Each call is run on the application's
 * single RMSDK executor (ArchambaultApplication.submitRMSDKOperation) and waited for, or run
 * directly when the caller is already on that executor.
 */
public class RMBookAdapter {
	private static final String TAG = "DL Reader [RMBookAdapter] ";

	/**
	 * The RMSDK executor's thread, noted by every operation this class runs on it. The executor
	 * keeps one thread for its whole life.
	 */
	private static volatile Thread sRMSDKThread = null;

	private final RMBook mBook;

	public RMBookAdapter(RMBook book) {
		mBook = book;
	}

	/**
	 * True when the current thread is the RMSDK executor's. Until an operation has run there,
	 * the thread is told by the stack, as RMSDK_JNI.checkThread does: a ThreadPoolExecutor
	 * frame means a pool thread.
	 */
	static boolean isOnRMSDKThread() {
		Thread current = Thread.currentThread();
		Thread rmsdkThread = sRMSDKThread;
		if (rmsdkThread != null) {
			return current == rmsdkThread;
		}
		for (StackTraceElement element : current.getStackTrace()) {
			if (element.getClassName().contains("ThreadPoolExecutor")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the operation on the RMSDK executor and returns its result. An exception thrown by
	 * the operation is thrown again here.
	 */
	static <T> T callOnRMSDKThread(final Callable<T> operation) throws Exception {
		if (isOnRMSDKThread()) {
			return operation.call();
		}
		Future<T> future = ArchambaultApplication.submitRMSDKOperation(new Callable<T>() {
			public T call() throws Exception {
				sRMSDKThread = Thread.currentThread();
				return operation.call();
			}
		});
		try {
			return future.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}
	}

	/**
	 * callOnRMSDKThread for operations that throw no checked exception; an interrupted wait is
	 * thrown as a RuntimeException.
	 */
	static <T> T runOnRMSDKThread(Callable<T> operation) {
		try {
			return callOnRMSDKThread(operation);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean createRenderer() {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return mBook.createRenderer();
			}
		});
	}

	public void setViewport(final double width, final double height) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.setRendererViewport(width, height);
				return null;
			}
		});
	}

	public void setPageMode(final RMBook.PagingMode pageMode) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.setPageMode(pageMode);
				return null;
			}
		});
	}

	public RMTocItem getRootOfToc() {
		return runOnRMSDKThread(new Callable<RMTocItem>() {
			public RMTocItem call() {
				return mBook.getRootOfToc();
			}
		});
	}

	public double getFontSize() {
		return runOnRMSDKThread(new Callable<Double>() {
			public Double call() {
				return mBook.getFontSize();
			}
		});
	}

	public void setFontSize(final double points) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.setFontSize(points);
				return null;
			}
		});
	}

	public void setMargins(final double top, final double right, final double bottom, final double left) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.setMargins(top, right, bottom, left);
				return null;
			}
		});
	}

	public RectF getNaturalSize() {
		return runOnRMSDKThread(new Callable<RectF>() {
			public RectF call() {
				return mBook.getNaturalSize();
			}
		});
	}

	public Matrix getNavigationMatrix() {
		return runOnRMSDKThread(new Callable<Matrix>() {
			public Matrix call() {
				return mBook.getNavigationMatrix();
			}
		});
	}

	public void setNavigationMatrix(final Matrix matrix) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.setNavigationMatrix(matrix);
				return null;
			}
		});
	}

	/**
	 * True when the book's pages progress from right to left.
	 */
	public boolean isRightToLeft() {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return mBook.getPageDirection() == RMBook.PageProgressionDirection.RIGHT_TO_LEFT;
			}
		});
	}

	public double getPageCount() {
		return runOnRMSDKThread(new Callable<Double>() {
			public Double call() {
				return mBook.getPageCount();
			}
		});
	}

	public double getCurrentPageNumber() {
		return runOnRMSDKThread(new Callable<Double>() {
			public Double call() {
				return mBook.getCurrentPageNumber();
			}
		});
	}

	public void jumpToPage(final int pageNumber) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.jumpToPage(pageNumber);
				return null;
			}
		});
	}

	/**
	 * Jumps to the page, clamped to the book's first and last pages (RMBook.jumpToPageReadBook).
	 */
	public void jumpToPageReadbook(final double pageNumber) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.jumpToPageReadBook(pageNumber);
				return null;
			}
		});
	}

	public void jumpToLocation(final String bookmark) {
		runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				mBook.jumpToLocation(bookmark);
				return null;
			}
		});
	}

	/**
	 * True unless the current screen is the book's first one.
	 */
	public boolean earlierPagesAvailable() {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return !mBook.isFirstScreen();
			}
		});
	}

	/**
	 * True unless the current screen is the book's last one.
	 */
	public boolean laterPagesAvailable() {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return !mBook.isLastScreen();
			}
		});
	}

	/**
	 * Moves the book to the next screen; false when there is none.
	 */
	public boolean moveToNextLocation() {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return mBook.nextScreen();
			}
		});
	}

	/**
	 * Moves the book to the previous screen; false when there is none.
	 */
	public boolean moveToPreviousLocation() {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return mBook.previousScreen();
			}
		});
	}

	public String getBeginningLocation() {
		return runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return mBook.getBeginningLocation();
			}
		});
	}

	public String getCurrentLocation() {
		return runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return mBook.getCurrentLocation();
			}
		});
	}

	public String getStartOfCurrentScreen() {
		return runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return mBook.getStartOfCurrentScreen();
			}
		});
	}

	public String getEndOfCurrentScreen() {
		return runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return mBook.getEndOfCurrentScreen();
			}
		});
	}

	/**
	 * Below 0 when the first location comes before the second, 0 when equal, above 0 after.
	 */
	public int compareLocations(final String bookmarkOne, final String bookmarkTwo) {
		return runOnRMSDKThread(new Callable<Integer>() {
			public Integer call() {
				return mBook.compareLocations(bookmarkOne, bookmarkTwo);
			}
		});
	}

	public String getTextAtLocation(final String startBookmark, final String endBookmark) {
		return runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return mBook.getTextAtLocation(startBookmark, endBookmark);
			}
		});
	}

	public String hitTest(final double x, final double y, final int hitTestFlags) {
		return runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return mBook.hitTest(x, y, hitTestFlags);
			}
		});
	}

	public boolean getWordBoundary(final double x, final double y, final int hitTestFlags, final long[] selectionStartPoint,
			final double[] selectionRect, final double[] figureBottomRight, final int pageNum, final boolean isTextHighlight) {
		return runOnRMSDKThread(new Callable<Boolean>() {
			public Boolean call() {
				return mBook.getWordBoundary(x, y, hitTestFlags, selectionStartPoint, selectionRect, figureBottomRight,
						pageNum, isTextHighlight);
			}
		});
	}

	/**
	 * The caller releases the location, through RMLocationThreadAdapter.release.
	 */
	public RMLocation getLocationFromBookmark(final String bookmark) throws Exception {
		return callOnRMSDKThread(new Callable<RMLocation>() {
			public RMLocation call() throws Exception {
				return mBook.getLocationFromBookmark(bookmark);
			}
		});
	}

	/**
	 * The caller releases the iterator, through RMContentIteratorThreadAdapter.release.
	 */
	public RMContentIterator getContentIterator(final RMLocation startLocation) {
		return runOnRMSDKThread(new Callable<RMContentIterator>() {
			public RMContentIterator call() {
				return mBook.getContentIterator(startLocation);
			}
		});
	}

	/**
	 * The boxes the range's text covers on the current screen, from the book's range info, one
	 * per line of text. translate is passed on to RMRangeInfo.getBox. Empty when the locations
	 * cannot be resolved.
	 */
	public ArrayList<RectF> getTextBoxes(final TextRange range, final boolean translate) {
		return runOnRMSDKThread(new Callable<ArrayList<RectF>>() {
			public ArrayList<RectF> call() {
				ArrayList<RectF> boxes = new ArrayList<RectF>();
				RMLocation start = null;
				RMLocation end = null;
				RMRangeInfo rangeInfo = null;
				try {
					start = mBook.getLocationFromBookmark(range.getStartLocation());
					end = mBook.getLocationFromBookmark(range.getEndLocation());
					rangeInfo = mBook.getRangeInfo(start, end);
					int count = rangeInfo.getBoxCount();
					for (int i = 0; i < count; i++) {
						boxes.add(rangeInfo.getBox(i, translate));
					}
				} catch (Exception e) {
					RMLog.w(TAG, "getTextBoxes(): no boxes for the range " + range.getStartLocation() + " - "
							+ range.getEndLocation() + ": " + e);
				} finally {
					if (rangeInfo != null) {
						rangeInfo.release();
					}
					if (end != null) {
						end.release();
					}
					if (start != null) {
						start.release();
					}
				}
				return boxes;
			}
		});
	}
}
