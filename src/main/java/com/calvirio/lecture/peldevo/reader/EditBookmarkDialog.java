package com.calvirio.lecture.peldevo.reader;

import android.support.v4.app.DialogFragment;

import com.peldevo.cloud.VectorClock;

/**
 * Dialog fragment for editing a bookmark's or highlight's note. The activity that hosts it
 * implements EditBookmarkDialogListener.
 */
public class EditBookmarkDialog extends DialogFragment {

	/**
	 * Implemented by the activity hosting the dialog.
	 */
	public interface EditBookmarkDialogListener {
		/**
		 * The id of the activity's loader that the dialog may use to read the bookmark.
		 */
		public int getEditBookmarkDialogLoaderID();

		/**
		 * Called when the dialog is closed with the edited values of the bookmark.
		 */
		public void onFinishedEditBookmarkDialog(String bookID, String bookmarkType, String userNote, String defaultNote,
				String startLocation, String endLocation, VectorClock vclock);
	}
}
