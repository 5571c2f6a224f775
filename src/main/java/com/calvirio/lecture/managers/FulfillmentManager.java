/*
 * Tracks DRM fulfillment of books and does the work off the caller's thread. fulFillmentTask adds
 * an entry for the book to currentTasks and starts an FFTask. The FFTask builds a
 * CustomFulfillmentListener and passes the book to fulfill, which queues a Runnable on the
 * application's RMSDK operation queue. That Runnable either calls DRMProcessorClient.fulfillItem
 * or reports an activation or connection error straight to the listener. When fulfillment
 * finishes, the listener restores the activation backup, notifies the shared OnFulfillmentListener
 * and updates the book's entry in currentTasks while holding the manager's lock, the same monitor
 * used by the synchronized methods.
 */
package com.calvirio.lecture.managers;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.listeners.CustomFulfillmentListener;
import com.calvirio.lecture.listeners.OnFulfillmentListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class FulfillmentManager {

	/**
	 * Created on first use by getInstance, without locking; the constructor is public, so other
	 * instances can also be made directly.
	 */
	private static FulfillmentManager instance = null;
	private OnFulfillmentListener onFulfillmentListener;
	/**
	 * Each inner list is positional: index 0 is the Book, index 1 the state (IS_WORKING, then
	 * SUCCESS_RESULT_INT or ERROR_RESULT_INT), index 2 the fulfilled Uri or null, and index 3 the
	 * error set, present only on failure. The outer list is created lazily by the first
	 * fulFillmentTask call and is null before that.
	 */
	private ArrayList<ArrayList<Object>> currentTasks;
	private ArchambaultApplication aReader;
	/**
	 * Overwritten by every fulFillmentTask call, so when several tasks overlap it holds only the
	 * most recently started book ID.
	 */
	private int multipleActivationCurrentBook;
	/**
	 * BACKUP_PATH appends "bak" with no dot, so the backup is ".../activation.xmlbak".
	 */
	private final String ACTIVATION_PATH = Environment
			.getExternalStorageDirectory()
			+ "/.adobe-digital-editions/activation.xml";
	private final String BACKUP_PATH = ACTIVATION_PATH + "bak";

	/**
	 * Initial value stored at index 1 of a new entry; 0 differs from both ERROR_RESULT_INT (1) and
	 * SUCCESS_RESULT_INT (2), so callers can tell a running task from a finished one.
	 */
	private static int IS_WORKING = 0;

	public static FulfillmentManager getInstance() {
		if (instance == null) {
			instance = new FulfillmentManager();
		}

		return instance;
	}

	public FulfillmentManager() {
	}

	/**
	 * The application is kept in a shared field that fulfill reads later, so the most recent
	 * caller's instance is the one used for every queued task.
	 */
	public synchronized void fulFillmentTask(ArchambaultApplication aReader, Book book) {
		multipleActivationCurrentBook = book.getBookID();
		if (currentTasks == null) {
			currentTasks = new ArrayList<ArrayList<Object>>();
		}

		ArrayList<Object> tmpArrayList = new ArrayList<Object>();
		tmpArrayList.add(book);
		tmpArrayList.add(IS_WORKING);

		currentTasks.add(tmpArrayList);
		this.aReader = aReader;
		FFTask ffTask = new FFTask(book);
		// Returns at once; the result arrives later through the listener callbacks.
		ffTask.execute();
	}

	/**
	 * Fulfills the book's ACSM on the RMSDK thread, or reports an activation
	 * or connection error to the listener.
	 */
	private void fulfill(final Book book,
			final CustomFulfillmentListener listener) {
		Runnable fulfillACSM = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("fulfillACSM");
				StorageUtil util = new StorageUtil(
						ArchambaultApplication.getContext());
				// Both conditions are required before fulfillItem is called.
				if (aReader.isOnline()
						&& DRMProcessorClient.getInstance().isDeviceActivated()) {
					DRMProcessorClient.getInstance().registerListener(listener);
					DRMProcessorClient.getInstance().setDisplayError(false);

					// With no stored ACSM path, the file is expected at <fulfilled book
					// dir>/<bookID>.acsm, e.g. book 42 gives ".../42.acsm"; the Uri passed is only
					// the book ID as text.
					if (book.getAcsmPath() == null
							|| book.getAcsmPath().length() == 0) {
						DRMProcessorClient.getInstance().fulfillItem(
								Uri.parse(String.valueOf(book.getBookID())),
								util.getFulfilledBookPath()
										+ "/"
										+ String.valueOf(book.getBookID())
										+ ".acsm");
					}

					else {
						DRMProcessorClient.getInstance().fulfillItem(
								Uri.parse(String.valueOf(book.getBookID())),
								book.getAcsmPath());
					}
				} else {
					// Activation is checked first, so an offline, unactivated device reports
					// ERROR_ACTIVATION; ERROR_CONNECTION appears only when the device is activated
					// but offline.
					Set<String> errors = new TreeSet<String>();
					if (!DRMProcessorClient.getInstance().isDeviceActivated()) {
						errors.add(FulfilmentResult.ERROR_ACTIVATION.name());
					} else {
						errors.add(FulfilmentResult.ERROR_CONNECTION.name());
					}

					// A null Uri with a non-empty set sends the listener down its error branch, on
					// this RMSDK thread.
					listener.fulfillmentFinished(errors, null);
				}

			}
		};

		aReader.submitRMSDKOperation(fulfillACSM);
	}

	public void setListener(OnFulfillmentListener onFulfillmentListener) {
		this.onFulfillmentListener = onFulfillmentListener;
	}

	private class FFTask extends AsyncTask<Void, String, String> {
		private final Book book;
		private CustomFulfillmentListener fulfillmentListener;

		public FFTask(Book book) {
			this.book = book;
		}

		@Override
		protected String doInBackground(Void... params) {
			Thread.currentThread().setName("FFtask");

			try {

				String acsmPath = "";
				// When the book has neither a book path nor an ACSM path, an error is reported,
				// but execution still continues into fulfill with acsmPath left as "".
				if ((book.getBookPath() == null || book.getBookPath().length() == 0)
						&& (book.getAcsmPath() == null || book.getAcsmPath()
								.length() == 0)) {
					onFulfillmentListener.onErrorWithParams(
							ServerManager.ERROR_RESULT, book);
				} else {
					acsmPath = book.getAcsmPath();
				}
				fulfillmentListener = new CustomFulfillmentListener() {

					@Override
					public void fulfillmentFinished(Set<String> errors,
							Uri fulfilledFileUri) {

						// Restore the activation file from its backup if present
						File activationFile = new File(BACKUP_PATH);
						if (activationFile.exists()) {
							activationFile.renameTo(new File(ACTIVATION_PATH));
						}
						// Success is judged only by an empty error set, not by the Uri.
						if (errors.size() == 0) {
							int state = ServerManager.SUCCESS_RESULT_INT;
							if (getPathAcsm() != null) {
								File f = new File(getPathAcsm());
								f.delete();
							}
							if (onFulfillmentListener != null) {
								onFulfillmentListener.onSuccess(getBook(),
										fulfilledFileUri);
							}

							// Every entry whose book ID equals getBook() is updated, so repeated
							// tasks for the same book all receive this result; the extra element
							// appended lands at index 2 only if the entry still has its initial
							// two elements.
							synchronized (FulfillmentManager.this) {
								int i = 0;
								for (ArrayList<Object> tmpArrayList : currentTasks) {
									if (((Book) tmpArrayList.get(0)).getBookID() == getBook()) {
										tmpArrayList.set(1, state);
										tmpArrayList.add(fulfilledFileUri);
										currentTasks.set(i, tmpArrayList);
									}
									i++;
								}
							}

						} else {
							int state = ServerManager.ERROR_RESULT_INT;
							if (onFulfillmentListener != null) {
								onFulfillmentListener.onErrorWithParams(errors,
										getBook());
							}
							synchronized (FulfillmentManager.this) {
								int i = 0;
								for (ArrayList<Object> tmpArrayList : currentTasks) {
									if (((Book) tmpArrayList.get(0)).getBookID() == getBook()) {
										tmpArrayList.set(1, state);
										// The null keeps index 2 reserved for the Uri, so the
										// error set sits at index 3, as setTaskError also
										// arranges.
										tmpArrayList.add(null);
										tmpArrayList.add(errors);
										currentTasks.set(i, tmpArrayList);
									}
									i++;
								}
							}

						}

					}
				};

				// getBook() later returns this ID, which the handler uses to find the matching
				// entries in currentTasks.
				fulfillmentListener.setBook(book.getBookID());
				fulfillmentListener.setPathAcsm(acsmPath);

				fulfill(book, fulfillmentListener);

			} catch (Exception ex) {
				// Covers failures while preparing the listener or queuing the work; the exception
				// text becomes the entry's error set.
				Set<String> errors = new TreeSet<String>();
				errors.add(ex.toString());
				setTaskError(book.getBookID(), errors);
				if (onFulfillmentListener != null) {
					onFulfillmentListener.onErrorWithParams(ex.getMessage(),
							book);
				}
			}
			return null;
		}
	}

	/**
	 * The constant names, not the enum values, are what go into the error sets.
	 */
	public enum FulfilmentResult {
		ERROR_ACTIVATION, ERROR_CONNECTION
	}

	/**
	 * Returns the shared list itself, which is null until the first task is started.
	 */
	public ArrayList<ArrayList<Object>> getCurrentTasks() {
		return currentTasks;
	}

	public synchronized void removeTasks(int bookId) {
		if (currentTasks != null) {
			int i = 0;
			for (ArrayList<Object> list : currentTasks) {

				if (((Book) list.get(0)).getBookID() == bookId) {
					// Returning right after the removal stops the for-each loop before it advances
					// over the modified list, which would otherwise throw
					// ConcurrentModificationException; only the first matching entry is removed.
					currentTasks.remove(i);
					return;
				}
				i++;
			}
		}
	}

	/**
	 * Marks every entry for the book, appending null and the errors, in the same layout the
	 * listener's error branch uses.
	 */
	private synchronized void setTaskError(int bookId, Set<String> errors) {
		if (currentTasks != null) {
			for (ArrayList<Object> tmpArrayList : currentTasks) {
				if (((Book) tmpArrayList.get(0)).getBookID() == bookId) {
					tmpArrayList.set(1, ServerManager.ERROR_RESULT_INT);
					tmpArrayList.add(null);
					tmpArrayList.add(errors);
				}
			}
		}
	}

	public int getMultipleActivationCurrentBook() {
		return multipleActivationCurrentBook;
	}
}
