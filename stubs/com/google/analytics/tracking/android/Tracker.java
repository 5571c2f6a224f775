// Stands in for the tracker of the analytics service's client library: each hit the app reports
// is logged, nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Analytics";

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String appScreen) {
		Log.d(TAG, trackingId + " view: " + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, trackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public void setCustomDimension(int index, String dimension) {
		Log.d(TAG, trackingId + " dimension " + index + ": " + dimension);
	}

	public void setCustomMetric(int index, Long metric) {
		Log.d(TAG, trackingId + " metric " + index + ": " + metric);
	}
}
