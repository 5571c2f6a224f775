/*
 * Starts server synchronization and history tasks and turns their string results into callbacks on
 * an OnServerManagerResultListener. Synchronization errors are mapped to a one-element set of
 * known codes. A history request runs in two steps: a HistoryTask, then a SynchroTask that reports
 * to the same listener, with isHistorySynchro recording which step is reporting. Each listener is
 * kept in a field that the next call overwrites.
 */
package com.calvirio.lecture.managers;

import android.content.Context;
import android.util.Log;

import com.calvirio.lecture.listeners.OnServerManagerResultListener;
import com.calvirio.lecture.listeners.OnServerTaskListener;
import com.calvirio.lecture.tasks.HistoryTask;
import com.calvirio.lecture.tasks.SynchroTask;

import java.util.Set;
import java.util.TreeSet;

public class ServerManager {

	private static ServerManager instance = null;

	public static int E_WRONG_CREDENTIALS_INT = 3726781;
	public static final String E_WRONG_CREDENTIALS = "E_WRONG_CREDENTIALS";
	public static final String E_SUCCESS = "E_SUCCESS";
	public static final String E_NULL_SESSION = "E_NULL_SESSION";
	public static final String E_TOKEN_EXPIRED = "E_TOKEN_EXPIRED";
	public static final String E_SERVER_NOT_AVAILABLE = "E_SERVER_NOT_AVAILABLE";

	public static String ERROR_RESULT = "ERROR_RESULT";
	public static String SUCCESS_RESULT = "SUCCESS_RESULT";

	public static String ERROR_CONTENT_TYPE_RESULT = "ERROR_CONTENT_TYPE_RESULT";
	public static String ERROR_HOST_EXCEPTION_RESULT = "ERROR_HOST_EXCEPTION_RESULT";
	public static String ERROR_DOWNLOAD_FULLFILL_BOOK = "ERROR_DOWNLOAD_FULLFILL_BOOK";

	/**
	 * Integer states used at index 1 of FulfillmentManager's task entries.
	 */
	public static int ERROR_RESULT_INT = 1;
	public static int SUCCESS_RESULT_INT = 2;

	/**
	 * False while waiting for the HistoryTask result, true while waiting for the follow-up
	 * SynchroTask.
	 */
	private boolean isHistorySynchro = false;
	private OnServerManagerResultListener synchroListener;
	private OnServerManagerResultListener historyListener;

	private final OnServerTaskListener onsynchroTaskListener = new OnServerTaskListener() {

		@Override
		public void onSuccessWithParams(String successMessage) {
			Log.d("READBOOKS",
					"\n\n**********************\nSynchronization - Success\n**********************\n\n");
			synchroListener.onSuccess();
		}

		@Override
		public void onErrorWithParams(String errorMessage) {
			Set<String> errors = new TreeSet<String>();
			// Wrong credentials and null session must match exactly, server-not-available matches
			// ignoring case, and anything else becomes ERROR_RESULT; e.g. "e_server_not_available"
			// maps to E_SERVER_NOT_AVAILABLE.
			if (ServerManager.E_WRONG_CREDENTIALS.equals(errorMessage)) {
				errors.add(ServerManager.E_WRONG_CREDENTIALS);
			} else if (ServerManager.E_NULL_SESSION.equals(errorMessage)) {
				errors.add(ServerManager.E_NULL_SESSION);
			} else if (errorMessage
					.equalsIgnoreCase(ServerManager.E_SERVER_NOT_AVAILABLE)) {
				errors.add(ServerManager.E_SERVER_NOT_AVAILABLE);
			} else {
				errors.add(ServerManager.ERROR_RESULT);
			}
			synchroListener.onErrorWithParams(errors);
		}
	};

	private final OnServerTaskListener onHistoryTaskListener = new OnServerTaskListener() {

		@Override
		public void onSuccessWithParams(String successMessage) {

			// The first success comes from HistoryTask: the flag is set and a SynchroTask is
			// started with no context. The second success, from that SynchroTask, resets the flag
			// and finally notifies the caller.
			if (isHistorySynchro == true) {
				isHistorySynchro = false;
				historyListener.onSuccess();
			} else {
				isHistorySynchro = true;
				SynchroTask synchroTask = new SynchroTask(
						onHistoryTaskListener, null);
				synchroTask.execute();
			}
		}

		@Override
		public void onErrorWithParams(String errorMessage) {
			// An error at either step is reported as E_SERVER_NOT_AVAILABLE, and the flag is reset
			// so the next historyTask starts again from step one.
			Set<String> errors = new TreeSet<String>();
			errors.add(ServerManager.E_SERVER_NOT_AVAILABLE);
			isHistorySynchro = false;
			historyListener.onErrorWithParams(errors);
		}
	};

	private ServerManager() {
	}

	public static ServerManager getInstance() {
		if (instance == null) {
			instance = new ServerManager();
		}

		return instance;
	}

	public void synchronizeTask(OnServerManagerResultListener synchroListener,
			Context context) {
		Log.d("READBOOKS",
				"\n\n**********************\nSynchronization\n**********************\n\n");
		// Replacing the field means a second call made before the first finishes sends both
		// results to the newer listener.
		this.synchroListener = synchroListener;
		SynchroTask synchroTask = new SynchroTask(onsynchroTaskListener, context);
		synchroTask.execute();

	}

	public void historyTask(OnServerManagerResultListener historyListener) {
		// As with synchronization, only the latest listener receives the result of both steps.
		this.historyListener = historyListener;
		HistoryTask historyTask = new HistoryTask(onHistoryTaskListener);
		historyTask.execute();
	}
}
