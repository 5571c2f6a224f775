// Stands in for the crash reporting service's client library (not served by any registry): the
// calls the app makes are logged, nothing is sent.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "CrashReport";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void closeSession(Context context) {
		Log.d(TAG, "session closed");
	}

	public static void setUserIdentifier(String userIdentifier) {
		Log.d(TAG, "user identifier: " + userIdentifier);
	}

	public static void sendException(Exception exception) {
		Log.w(TAG, "exception reported", exception);
	}
}
