/*
 * Turns error strings into UI actions through ErrorListener. showErrors passes each string to
 * showError. showError hides the loading popup, then tests its branches in order and stops at the
 * first match. Some branches need an exact, case-insensitive match against a localized resource
 * string or a ServerManager or FulfillmentManager constant. Others look for a DRM code anywhere in
 * the message. Any string that matches none of them is split on spaces so that a few DRM codes
 * with arguments can be handled, and everything else gets the generic error popup.
 */
package com.calvirio.lecture.utils;

import android.content.Context;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.R;
import com.calvirio.lecture.peldevo.customs.JoinAccountsInfo;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.listeners.ErrorListener;
import com.calvirio.lecture.managers.FulfillmentManager;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.managers.ServerManager;

import java.util.Collection;

/**
 * Class to show Popup error according to error message and user interface depand
 * 
 */
public class ErrorMessage {
	/**
	 * Used to load the resource strings that are both compared against and shown in popups, so a
	 * matching error must equal the text in the current locale.
	 */
	private final Context context;
	private final ErrorListener listener;
	/**
	 * Only read in the fallback branch, where it decides through isOnline whether a join-accounts
	 * prompt can be offered.
	 */
	private final ArchambaultApplication aReader;

	// ERROR MESSAGE CLIENT
	private final String PDF_T3_DOC_EXCEPTION = "PDF_T3_DOC_EXCEPTION";
	/**
	 * These private codes are found with contains, so they match anywhere inside a longer DRM
	 * message, and the match is case-sensitive.
	 */
	private final String STREAM_ERROR = "STREAM_ERROR";
	private final String ADEPT_CORE_EXPIRED = "ADEPT_CORE_EXPIRED";
	private final String W_ADEPT_CORE_NO_LOAN = "W_ADEPT_CORE_NO_LOAN_TOKENS_FOUND";
	private final String ADEPT_CORE_FINGERPRINT_MISMATCH = "ADEPT_CORE_FINGERPRINT_MISMATCH";
	private final String ADEPT_NO_TOKEN = "ADEPT_NO_TOKEN";
	private final String F_PDF_T3_INTERNAL_EXCEPTION = "F_PDF_T3_INTERNAL_EXCEPTION"; 
	private final String F_PKG_ARCHIVE_ERROR = "F_PKG_ARCHIVE_ERROR";
	/**
	 * Plain text rather than a code, yet it is still matched as a substring and ends up in the
	 * corrupt-file branch.
	 */
	private final String INVALID_BOOKMARK = "Invalid bookmark";
	private final String E_T3R_T3_EXCEPTION = "E_T3R_T3_EXCEPTION";
	private final String E_PKG_IMAGE_TOO_LARGE = "E_PKG_IMAGE_TOO_LARGE";
	/**
	 * These public codes are only compared with equals against the first space-separated token in
	 * the fallback branch.
	 */
	public static final String E_ADEPT_CORE_USER_NOT_ACTIVATED = "E_ADEPT_CORE_USER_NOT_ACTIVATED";
	public static final String E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER = "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER";
	public static final String E_ACT_TOO_MANY_ACTIVATIONS = "E_ACT_TOO_MANY_ACTIVATIONS";
	
	public ErrorMessage(Context context, ArchambaultApplication aReader, ErrorListener listener) {
		super();
		this.context = context;
		this.aReader = aReader;
		this.listener = listener;
	}

	/**
	 * Display each error contents in the collection
	 * @param errors : Collection of errors
	 */
	public void showErrors(Collection<String> errors) {
		// The collection itself must not be null, and a null element makes showError throw when it
		// calls equalsIgnoreCase. An empty collection shows nothing.
		for(String error : errors){
			showError(error);
		}
	}

	/**
	 * Display Popup according to error code
	 * @param error : error code
	 */
	public void showError(String error) {

		// Runs before any branch, so the loading popup is closed even when the error ends in the
		// generic popup or in a listener callback.
		PopupManager.getInstance().hideLoadingPopup();

		// Branch order decides the result: a message containing both STREAM_ERROR and
		// ADEPT_CORE_EXPIRED takes the stream branch, because that branch is tested first.
		if (error.equalsIgnoreCase(context.getString(R.string.EXT_STORAGE_NOT_WRITABLE_TEXT))){

			listener.showErrorPopupListener(context.getString(R.string.EXT_STORAGE_NOT_WRITABLE_TITLE), context.getString(R.string.EXT_STORAGE_NOT_WRITABLE_TEXT), context.getString(R.string.EXT_STORAGE_NOT_WRITABLE_ACTION));

		} else if (error.equalsIgnoreCase(context.getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT))) {
			
			// The download-error branches share one title, text and action, and each appends its
			// own fixed suffix so the cases can be told apart on screen.
			listener.showErrorPopupListener(context.getString(R.string.ERROR_DOWNLOAD_BOOK_TITLE), context.getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT) + "\n #48242343", context.getString(R.string.ERROR_DOWNLOAD_BOOK_ACTION));

		} else if (error.equalsIgnoreCase(ServerManager.ERROR_DOWNLOAD_FULLFILL_BOOK)) {
			
			listener.showErrorPopupListener(context.getString(R.string.ERROR_DOWNLOAD_BOOK_TITLE), context.getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT) + "\n #48244983", context.getString(R.string.ERROR_DOWNLOAD_BOOK_ACTION));
			
		} else if (error.equalsIgnoreCase(ServerManager.ERROR_CONTENT_TYPE_RESULT)) {

			listener.showErrorPopupListener(context.getString(R.string.ERROR_DOWNLOAD_BOOK_TITLE), context.getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT) + "\n #48246297", context.getString(R.string.ERROR_DOWNLOAD_BOOK_ACTION));
			
		} else if (error.equalsIgnoreCase(ServerManager.ERROR_HOST_EXCEPTION_RESULT)) {

			listener.showErrorPopupListener(context.getString(R.string.ERROR_DOWNLOAD_BOOK_TITLE), context.getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT) + "\n #48644535", context.getString(R.string.ERROR_DOWNLOAD_BOOK_ACTION));

		} else if (error.contains(PDF_T3_DOC_EXCEPTION)) {

			listener.showErrorPopupListener(context.getString(R.string.PDF_T3_DOC_EXCEPTION_TITLE), 
					context.getString(R.string.PDF_T3_DOC_EXCEPTION),		
					context.getString(R.string.PDF_T3_DOC_EXCEPTION_ACTION));

		} else if (error.equalsIgnoreCase(FulfillmentManager.FulfilmentResult.ERROR_CONNECTION.name()) || error.contains(STREAM_ERROR)) {

			// The ERROR_CONNECTION enum is matched by its name, ignoring case, while STREAM_ERROR
			// only has to appear somewhere in the message.
			listener.showErrorPopupListener(context.getString(R.string.STREAM_ERROR_TITLE), 
					context.getString(R.string.STREAM_ERROR), 
					context.getString(R.string.STREAM_ERROR_ACTION));

		} else if (error.contains(ADEPT_CORE_EXPIRED) || error.contains(W_ADEPT_CORE_NO_LOAN)) {

			listener.showErrorPopupListener(context.getString(R.string.ADEPT_CORE_EXPIRED_TITLE), 
					context.getString(R.string.ADEPT_CORE_EXPIRED), 
					context.getString(R.string.ADEPT_CORE_EXPIRED_ACTION));

		} else if (error.contains(ADEPT_CORE_FINGERPRINT_MISMATCH)) {

			listener.showErrorPopupListener(context.getString(R.string.ADEPT_CORE_FINGERPRINT_MISMATCH_TITLE), 
					context.getString(R.string.ADEPT_CORE_FINGERPRINT_MISMATCH), 
					context.getString(R.string.ADEPT_CORE_FINGERPRINT_MISMATCH_ACTION));

		} else if (error.contains(E_T3R_T3_EXCEPTION) || error.contains(E_PKG_IMAGE_TOO_LARGE)) {

			listener.showErrorPopupListener(context.getString(R.string.RENDERING_ERROR_TITLE), 
					context.getString(R.string.RENDERING_ERROR_TEXT), 
					context.getString(R.string.RENDERING_ERROR_ACTION));

		} else if (error.contains(ADEPT_NO_TOKEN)) {

			listener.showErrorPopupListener(context.getString(R.string.ADEPT_NO_TOKEN_TITLE), 
					context.getString(R.string.ADEPT_NO_TOKEN), 
					context.getString(R.string.ADEPT_NO_TOKEN_ACTION));

		} else if (error.equalsIgnoreCase(FulfillmentManager.FulfilmentResult.ERROR_ACTIVATION.name()) || 
				error.equalsIgnoreCase(context.getString(R.string.ACTIVATION_PROMPT)) ||
				error.equals("E_WRONG_CREDENTIALS") ) {

			// Three triggers lead to the activation prompt, and only E_WRONG_CREDENTIALS is
			// compared case-sensitively.
			listener.showActivationListener();

		} else if (error.equalsIgnoreCase(context.getString(R.string.ACCOUNT_JOIN_PROMPT))) {
			
			// A no-argument variant. The fallback branch below calls the overload that carries the
			// book user id and a JoinAccountsInfo.
			listener.activateJoinedAccountsListener();

		} else if (error.equalsIgnoreCase(context.getString(R.string.ACCOUNT_JOIN_ERROR_NETWORK_TEXT) )) {
			
			listener.showErrorPopupListener(context.getString(R.string.ACCOUNT_JOIN_ERROR_NETWORK_TITLE), 
					context.getString(R.string.ACCOUNT_JOIN_ERROR_NETWORK_TEXT), 
					context.getString(R.string.ACCOUNT_JOIN_ERROR_NETWORK_ACTION));
			
		} else if (error.equalsIgnoreCase(context.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT)) || 
				error.equalsIgnoreCase("E_SERVER_NOT_AVAILABLE")) {

			listener.showErrorPopupListener(context.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TITLE), 
					context.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT),
					context.getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_ACTION));

		} else if (error.equalsIgnoreCase(context.getString(R.string.FILE_ERROR_TEXT) )) {
			listener.fileErrorPopup();

		} else if (error.equalsIgnoreCase(context.getString(R.string.DOWNLOADING_BOOK_MESSAGE_TEXT))) {

			listener.showErrorPopupListener(context.getString(R.string.DOWNLOADING_BOOK_MESSAGE_TITLE), context.getString(R.string.DOWNLOADING_BOOK_MESSAGE_TEXT), context.getString(R.string.DOWNLOADING_BOOK_MESSAGE_ACTION));

		} else if (error.contains(F_PDF_T3_INTERNAL_EXCEPTION) || error.contains(F_PKG_ARCHIVE_ERROR) || error.contains(INVALID_BOOKMARK)) { 
			// corrupted file
			listener.showCorruptFile();

		} else {

			// Example: "E_ADEPT_CORE_USER_NOT_ACTIVATED abc op" splits into three tokens, giving
			// bookUserID "abc" and operatorURL "op". If the code matches but there are fewer than
			// three tokens, the device is not activated or the app is offline, the later equals
			// tests fail and the generic popup is shown.
			String[] tokens = error.split(" ");
			// split always returns at least one element, so reading index 0 cannot go out of
			// bounds.
			String errorCode = tokens[0];
			if (errorCode.equals(E_ADEPT_CORE_USER_NOT_ACTIVATED) && tokens.length >= 3
					&& DRMProcessorClient.getInstance().isDeviceActivated()
					&& aReader.isOnline()) {
				String bookUserID = tokens[1];
				String operatorURL = tokens[2];
				JoinAccountsInfo info = new JoinAccountsInfo(bookUserID,
						operatorURL);
				listener.activateJoinedAccountsListener(bookUserID, info);
			} else if (errorCode.equals(E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER)) {
				// Only the first token is compared, so text that follows the code does not stop
				// this match.
				listener.multipleActivationListener();
			} else if (errorCode.equals(E_ACT_TOO_MANY_ACTIVATIONS)) {
				listener.displayTooManyActivationPopup();
			} else {
				// Reached by every string that no earlier branch recognised, including the
				// user-not-activated code when its conditions are not met.
				listener.showErrorPopupListener(context.getString(R.string.GENERAL_ERROR_TITLE), context.getString(R.string.GENERIC_ERROR_TEXT), context.getString(R.string.GENERAL_ERROR_ACTION));
			}
		}
	}

	public void setIsUsbACSM(boolean isUsbACSM) {
	}

}
