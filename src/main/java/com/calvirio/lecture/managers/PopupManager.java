/*
 * Keeps a list of popups currently on screen so that a popup with the same title and message is
 * not shown twice, and so that every popup can be hidden and shown again together. Error and
 * information popups each own an InformationPopupView; pressing ok or cancel removes their entry
 * through a listener. Loading popups are tracked by a single LOADING entry, and all of them share
 * one static LoadingPopupView. dismissAll closes views while keeping the entries, and showAll
 * shows them again.
 */
package com.calvirio.lecture.managers;

import android.app.Activity;
import android.content.Context;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.listeners.OnPopupClickListener;
import com.calvirio.lecture.utils.PopupClass;
import com.calvirio.lecture.views.popups.InformationPopupView;
import com.calvirio.lecture.views.popups.LoadingPopupView;

import java.util.Iterator;
import java.util.LinkedList;

public class PopupManager {

	private static PopupManager instance = null;
	/**
	 * Entries are kept in the order they were shown; they are removed by the ok/cancel listeners,
	 * hideLoadingPopup or removeAll.
	 */
	private final LinkedList<PopupClass> popups;
	private final OnPopupClickListener listener;
	/**
	 * Static and shared by all loading entries; null whenever no loading view exists, so the next
	 * show creates a new one.
	 */
	private static LoadingPopupView loadingPopupView;

	private PopupManager() {
		// The listener is assigned before popups, but it only runs after a popup is clicked, by
		// which time the list exists.
		listener = new OnPopupClickListener() {

			@Override
			public void ok(PopupClass popupClass) {
				popups.remove(popupClass);
			}

			@Override
			public void cancel(PopupClass popupClass) {
				popups.remove(popupClass);
			}
		};
		popups = new LinkedList<PopupClass>();
	}

	public static PopupManager getInstance() {
		if (instance == null) {
			instance = new PopupManager();
		}

		return instance;
	}

	public void showErrorPopup(Context context, String title, String message,
			String messageValidation) {
		PopupClass popupClass = new PopupClass();
		popupClass.type = PopupType.ERROR;
		popupClass.message = message;
		popupClass.validation = messageValidation;
		popupClass.title = title;

		// A second request with the same title and message does nothing, not even showing the
		// popup again.
		if (findPopup(popupClass.title, popupClass.message) == false) {
			popupClass.messagePopupView = showPopup(context, popupClass,
					listener);
			popups.add(popupClass);
		}

	}

	public void showInformationPopup(Context context,
			OnPopupClickListener listener, String title, String message,
			String messageValidation) {
		PopupClass popupClass = new PopupClass();
		popupClass.type = PopupType.INFORMATION;
		popupClass.message = message;
		popupClass.validation = messageValidation;
		popupClass.title = title;

		if (findPopup(popupClass.title, popupClass.message) == false) {
			final OnPopupClickListener callerListener = listener;
			// A caller's listener is wrapped so that the entry is removed before the caller is
			// notified; with no listener, the default one only removes the entry.
			popupClass.messagePopupView = showPopup(context, popupClass,
					listener == null ? this.listener : new OnPopupClickListener() {

						@Override
						public void ok(PopupClass popup) {
							popups.remove(popup);
							callerListener.ok(popup);
						}

						@Override
						public void cancel(PopupClass popup) {
							popups.remove(popup);
							callerListener.cancel(popup);
						}
					});
			popups.add(popupClass);
		}

	}

	public void showLoadingPopup(Context context) {
		boolean findLoading = false;
		// Scans the whole list; if a LOADING entry already exists, the call does nothing.
		Iterator<PopupClass> it = popups.iterator();
		while (it.hasNext()) {
			if (it.next().type == PopupType.LOADING) {
				findLoading = true;
			}
		}

		if (findLoading == false) {
			PopupClass popupClass = new PopupClass();
			popupClass.type = PopupType.LOADING;
			popupClass.message = "";
			popupClass.validation = "";
			popupClass.title = "";
			popups.add(popupClass);

			// The context must be an Activity, because the cast fails otherwise. If it is
			// finishing, the entry is still added but nothing is shown; showAll can create the
			// view later.
			if (loadingPopupView == null
					&& !((Activity) context).isFinishing()) {
				loadingPopupView = new LoadingPopupView(context);
			}

			if (loadingPopupView != null) {
				loadingPopupView.show();
			}
		}
	}

	private InformationPopupView showPopup(Context context,
			PopupClass popupClass, OnPopupClickListener onPopupClickListener) {

		InformationPopupView messagePopupView = new InformationPopupView(
				context, onPopupClickListener, popupClass);
		messagePopupView.setInformations(popupClass.title, popupClass.message,
				popupClass.validation);
		messagePopupView.show();
		return messagePopupView;
	}

	public void hideLoadingPopup() {
		boolean findLoading = false;
		// Removes only the first LOADING entry and hides the shared view only when one was found.
		for (int i = 0; i < popups.size(); i++) {
			if (popups.get(i).type == PopupType.LOADING) {
				findLoading = true;
				popups.remove(i);
				break;
			}
		}

		if (findLoading)
			hidePopup();
	}

	/**
	 * Exceptions from dismissing are ignored, and the reference is cleared in every case, so a
	 * later show builds a fresh view.
	 */
	private void hidePopup() {
		if (loadingPopupView != null) {
			try {
				loadingPopupView.dismiss();
				loadingPopupView.onDetachedFromWindow();
			} catch (Exception ex) {
			}
			loadingPopupView = null;
		}
	}

	public static enum PopupType {
		NETWORK, ERROR, LOADING, INFORMATION
	}

	/**
	 * A popup matches only when both title and message are equal; e.g. two errors with the same
	 * title but different messages are both shown.
	 */
	private boolean findPopup(String title, String message) {
		boolean findTheSame = false;
		if (popups.size() != 0) {
			Iterator<PopupClass> iterator = popups.iterator();
			while (iterator.hasNext()) {
				PopupClass popupClass = iterator.next();
				if (popupClass.title.equals(title)
						&& popupClass.message.equals(message)) {
					findTheSame = true;
					break;
				}
			}
		}
		return findTheSame;
	}

	/**
	 * Only empties the list; views already on screen stay visible.
	 */
	public void removeAll() {
		popups.clear();
	}

	public void dismissAll() {
		// Entries are kept, so showAll can display them again. A LOADING entry triggers hidePopup,
		// which clears the shared view. A failure on one popup is logged and reported to BugSense,
		// and the loop moves on to the next entry.
		for (PopupClass popupClass : popups) {
			try {
				if (popupClass.type != PopupType.LOADING) {
					popupClass.messagePopupView.dismiss();
				} else {
					hidePopup();
				}
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			}
		}
	}

	public void showAll(Context context) {
		for (PopupClass popupClass : popups) {
			switch (popupClass.type) {
			case ERROR:
				popupClass.messagePopupView.onSearchRequested();
				popupClass.messagePopupView.show();
				break;
			case INFORMATION:
				popupClass.messagePopupView.onSearchRequested();
				popupClass.messagePopupView.show();
				break;
			case LOADING:
				// After dismissAll the shared view is null, so a new one is built from this
				// context if the activity is not finishing.
				if (loadingPopupView == null
						&& !((Activity) context).isFinishing()) {
					loadingPopupView = new LoadingPopupView(context);
				}
				if (loadingPopupView != null) {
					loadingPopupView.show();
				}
				break;
			case NETWORK:
				popupClass.messagePopupView.onSearchRequested();
				popupClass.messagePopupView.show();
				break;
			}
		}
	}
}
