/*
 * Handles taps on books in a list and the popups that follow them: archive or unarchive
 * confirmations, a delete-style confirmation, and a redownload question when a downloaded file is
 * missing. Which popup is open and which book it targets are kept in static fields, so onPause can
 * dismiss the dialogs and onResume can rebuild the one that was open. A tap opens archive details,
 * opens the reader, or starts a download, depending on the book's state. Downloads check wifi
 * first and then mobile data; each path is gated by its user setting and a general network check
 * before handleBook runs. The protected activity field is read throughout but never assigned here,
 * and it is cast to MyBooksFragmentActivity.
 */
package com.calvirio.lecture.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calvirio.lecture.MainTabActivity;
import com.calvirio.lecture.MoreGroupActivity;
import com.calvirio.lecture.MyBooksFragmentActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.tasks.DownloaderTask;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.popups.ArchivePopupView;
import com.calvirio.lecture.views.popups.DeletePopupView;
import com.calvirio.lecture.views.popups.QuestionPopupView;

import java.io.File;

public class CommonModeFragment extends Fragment {

	protected View view;
	protected Activity activity;
	private ArchivePopupView popup;
	private DeletePopupView deletePopup;
	private QuestionPopupView downloadPopup;
	/**
	 * These flags are static, so they outlive the fragment instance; onResume reads them to reopen
	 * the matching popup.
	 */
	private static Boolean isDeletePopupViewOpenned = false;
	private static boolean isArchivePopupViewOpenned = false;
	private static boolean isDownloadPopupViewOpenned = false;
	/**
	 * Id of the book the open popup acts on; 0 means no selection, and the popup listener falls
	 * back to this value when the popup returns 0.
	 */
	private static int currentBookSelected = 0;
	/**
	 * bookID and isArchived hold the last book given to showArchivePopupView(Book) or chosen for
	 * redownload, so the popups can be rebuilt on resume without a Book object.
	 */
	private static int bookID = 0;
	private static boolean isArchived = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relaunch popup if background
		if (isDeletePopupViewOpenned) {
			// The flag is cleared first because showDeletePopupView only opens when it is false;
			// without this step the popup would not reappear.
			isDeletePopupViewOpenned = false;
			showDeletePopupView(currentBookSelected);
		}
		if (isArchivePopupViewOpenned) {
			// No reset is needed here, since the private overload sets its flag unconditionally
			// and rebuilds from the static bookID and isArchived.
			showArchivePopupView();
		}
		if (isDownloadPopupViewOpenned) {
			showDownloadPopupView();
		}

	}

	@Override
	public void onPause() {
		// Hidden popup for removing broken windows
		if (popup != null) {
			// The open flags are left set, so onResume recreates whichever popup was showing.
			popup.dismiss();
		}
		if (deletePopup != null) {
			deletePopup.dismiss();
		}
		if (downloadPopup != null) {
			downloadPopup.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void showDeletePopupView(int bookId) {
		// The flag stops repeated calls from stacking several dialogs; it is cleared by the
		// listener's ok or cancel.
		if (!isDeletePopupViewOpenned) {
			isDeletePopupViewOpenned = true;
			currentBookSelected = bookId;
			deletePopup = new DeletePopupView(this.activity.getParent(),
					popupReturnListener);
			deletePopup.setInformations(
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_TITLE),
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_TEXT),
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_ACTION1),
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_ACTION2));
			deletePopup.setInputContent(bookId);
			deletePopup.show();
		}
	}

	protected void showArchivePopupView(Book currentBook) {
		// Stores the book's id and archive state statically before delegating, so the same popup
		// can be rebuilt after a pause.
		CommonModeFragment.bookID = currentBook.getBookID();
		CommonModeFragment.isArchived = currentBook.isArchive();
		showArchivePopupView();
	}

	private void showArchivePopupView() {
		isArchivePopupViewOpenned = true;
		currentBookSelected = bookID;

		popup = new ArchivePopupView(this.activity.getParent(),
				popupReturnListener);
		// The archive state picks the text: an archived book gets the unarchive wording.
		if (isArchived) {
			popup.setInformations(
					getString(R.string.MY_BOOKS_UNARCHIVE_POPUP_TITLE),
					getString(R.string.MY_BOOKS_UNARCHIVE_POPUP_TEXT),
					getString(R.string.MY_BOOKS_UNARCHIVE_POPUP_ACTION1),
					getString(R.string.MY_BOOKS_UNARCHIVE_POPUP_ACTION2));
		} else {
			popup.setInformations(
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_TITLE),
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_TEXT),
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_ACTION1),
					getString(R.string.MY_BOOKS_ARCHIVE_POPUP_ACTION2));
		}
		popup.setInputContent(bookID);
		popup.show();
	}

	private void showDownloadPopupView() {
		isDownloadPopupViewOpenned = true;

		downloadPopup = new QuestionPopupView(CommonFunction.FindActivity(this.activity,
				MainTabActivity.class), downloadListener, true);
		downloadPopup.setInformations(getText(R.string.REDOWNLOAD_TITLE)
				.toString(), getText(R.string.REDOWNLOAD_TEXT).toString(),
				getText(R.string.REDOWNLOAD_ACTION1).toString(),
				getText(R.string.REDOWNLOAD_ACTION2).toString());
		// The book id travels as the popup's object; downloadListener reads it back with
		// getObject.
		downloadPopup.setObject(CommonModeFragment.bookID);
		downloadPopup.show();
	}

	/**
	 * Popup listener
	 */
	private final OnQuestionListener popupReturnListener = new OnQuestionListener() {
		@Override
		public void ok(Object object, Integer popupBookId) {
			// The archive direction is decided by the book's current isArchive value in the
			// repository, not by which popup text was shown.
			int bookId = popupBookId;
			// A 0 from the popup means the stored selection is used. For example, popupBookId 0 with
			// currentBookSelected 42 acts on book 42.
			if (popupBookId == 0 && currentBookSelected != 0) {
				bookId = currentBookSelected;
			}

			Book book = RepoManager.getInstance().books.getByID(bookId);
			if (book.isArchive()) {
				((MyBooksFragmentActivity) CommonModeFragment.this.activity)
						.unarchiveBookFromDataSets(book);
			} else {
				((MyBooksFragmentActivity) CommonModeFragment.this.activity)
						.archiveBookFromDataSets(book);
			}

			// Resets the selection and both flags so onResume does not reopen a popup that was
			// already answered.
			currentBookSelected = 0;
			isDeletePopupViewOpenned = false;
			isArchivePopupViewOpenned = false;
		}

		@Override
		public void cancel() {
			// currentBookSelected is kept here, but the next show call overwrites it.
			isDeletePopupViewOpenned = false;
			isArchivePopupViewOpenned = false;
		}
	};

	/**
	 * Download Popup listener
	 */
	private final OnQuestionListener downloadListener = new OnQuestionListener() {
		@Override
		public void ok(Object object, Integer intObject) {
			Book book = RepoManager.getInstance().books
					.getByID((Integer) downloadPopup.getObject());
			// The flag is cleared before the network checks, so an error message afterwards does
			// not leave the popup marked as open for onResume.
			CommonModeFragment.isDownloadPopupViewOpenned = false;

			ConnectivityManager conMgr = (ConnectivityManager) CommonModeFragment.this.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Wifi wins when both are available, and each path also needs its user download
			// setting.
			if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
					&& conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()) {

				if (Persistent.isWifiDownloadEnabled()) {
					if (CommonFunction
							.IsNetworkAvailable(CommonModeFragment.this.activity)) {
						handleBook(book);
					} else {
						CommonFunction
								.FindActivity(CommonModeFragment.this.activity,
										MainTabActivity.class).errorMessage
								.showError(CommonModeFragment.this
										.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
					}
				} else {
					CommonFunction.FindActivity(
							CommonModeFragment.this.activity,
							MainTabActivity.class).displayDownloadErrorPopUp();
				}

			} else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {

				if (Persistent.isDataDownloadEnabled()) {
					if (CommonFunction
							.IsNetworkAvailable(CommonModeFragment.this.activity)) {
						handleBook(book);
					} else {
						CommonFunction
								.FindActivity(CommonModeFragment.this.activity,
										MainTabActivity.class).errorMessage
								.showError(CommonModeFragment.this
										.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
					}
				} else {
					CommonFunction.FindActivity(
							CommonModeFragment.this.activity,
							MainTabActivity.class).displayDownloadErrorPopUp();
				}

			} else {
				CommonFunction
						.FindActivity(CommonModeFragment.this.activity,
								MainTabActivity.class).errorMessage
						.showError(CommonModeFragment.this
								.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
			}
		}

		@Override
		public void cancel() {
			// Declining a redownload tells the activity the book is not downloading, then clears
			// and saves its stored path.
			Book book = RepoManager.getInstance().books
					.getByID((Integer) downloadPopup.getObject());
			CommonModeFragment.isDownloadPopupViewOpenned = false;

			((MyBooksFragmentActivity) CommonModeFragment.this.activity)
					.notifyDownloadState(book, false);
			book.removeBookPath();
			book.save();
		}
	};

	protected void OnClick(final Book currentBook) {

		// Archived books open their details, downloaded books open the reader or the redownload
		// question, and other books start a download; a book that is already downloading is
		// ignored.
		if (currentBook.isArchive()) {
			CommonFunction.FindActivity(activity, MoreGroupActivity.class)
					.showArchiveDetails(currentBook.getBookID());
		} else if (currentBook.isDownloaded()) {
			// Taps on downloaded books do nothing while RBGlobal.changingAdobeUser is set.
			if (!RBGlobal.changingAdobeUser) {
				File file = new File(currentBook.getBookPath());
				if (file.exists() == true) {
					((MyBooksFragmentActivity) this.getActivity())
							.hideSearchKeyboard();
					CommonFunction.FindActivity(this.activity,
							MainTabActivity.class)
							.switchToReaderFragmentWithBook(currentBook);
				}
				// File missing: offer to download it again
				else if (currentBook.getSynchronizable()) {
					// The stale path is cleared and saved before the popup opens, and the static
					// bookID set next is the id the download listener loads; a non-synchronizable
					// book with a missing file gets no action.
					currentBook.removeBookPath();
					currentBook.save();
					bookID = currentBook.getBookID();
					showDownloadPopupView();
				}
			}
		} else if (!currentBook.isDownloading()) {

			// Test connectivity
			ConnectivityManager conMgr = (ConnectivityManager) this.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wifi exist and activated
			if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
					&& conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()) {

				if (Persistent.isWifiDownloadEnabled()) {
					if (CommonFunction.IsNetworkAvailable(this.activity)) {
						// Statistic
						if (currentBook.isOpened() == false) {

							String stringAuthorsAndTitle = CommonFunction
									.createAuthorsTitleStringForAnalytics(
											currentBook.getContributors(),
											currentBook.getTitle(), "|");
							ArchambaultTracker
									.getInstance()
									.getTracker()
									.sendEvent("Navigation",
											"Telechargement de livre",
											stringAuthorsAndTitle, null);

						}

						handleBook(currentBook);
					} else {
						CommonFunction
								.FindActivity(this.activity,
										MainTabActivity.class).errorMessage
								.showError(this
										.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
					}
				} else {
					CommonFunction.FindActivity(this.activity,
							MainTabActivity.class).displayDownloadErrorPopUp();
				}

			}
			// Data exist and activated
			else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {

				// This mirrors the wifi branch but is gated by the mobile data setting.
				if (Persistent.isDataDownloadEnabled()) {
					if (CommonFunction.IsNetworkAvailable(this.activity)) {
						// Statistic
						if (currentBook.isOpened() == false) {
							String stringAuthorsAndTitle = CommonFunction
									.createAuthorsTitleStringForAnalytics(
											currentBook.getContributors(),
											currentBook.getTitle(), "|");
							ArchambaultTracker
									.getInstance()
									.getTracker()
									.sendEvent("Navigation",
											"Telechargement de livre",
											stringAuthorsAndTitle, null);
						}
						handleBook(currentBook);
					} else {
						CommonFunction
								.FindActivity(this.activity,
										MainTabActivity.class).errorMessage
								.showError(this
										.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
					}
				} else {
					CommonFunction.FindActivity(this.activity,
							MainTabActivity.class).displayDownloadErrorPopUp();
				}
			}
			// User has no network
			else {
				// This is reached when neither a wifi nor a mobile network is available.
				CommonFunction
						.FindActivity(this.activity, MainTabActivity.class).errorMessage
						.showError(this
								.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
			}
		}

	}

	private void handleBook(Book currentBook) {
		((MyBooksFragmentActivity) this.activity).notifyDownloadState(
				currentBook, true);
		// Non-synchronizable books skip the DownloaderTask and go straight to freeBookListener's
		// success callback; other books run a DownloaderTask that reports to the same listener.
		if (!currentBook.getSynchronizable()) {
			((MyBooksFragmentActivity) this.activity).freeBookListener
					.onSuccessWithParams(currentBook);
		} else {
			DownloaderTask download = new DownloaderTask("BOOK_TYPE", "",
					currentBook,
					((MyBooksFragmentActivity) this.activity).freeBookListener);
			download.execute();

			// The task is kept in the static MyBooksFragmentActivity.listDownload list, which is
			// shared across instances.
			MyBooksFragmentActivity.listDownload.add(download);
		}
	}

}
