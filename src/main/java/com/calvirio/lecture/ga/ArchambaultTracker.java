/*
 * Keeps one app-wide Google Analytics tracker. initTracker builds it from a Context on the first
 * call only, and later calls do nothing. getInstance returns null until that first call, so
 * initTracker must run before anything reads the tracker.
 */
package com.calvirio.lecture.ga;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class ArchambaultTracker {
	
	private Tracker tracker;
	private static ArchambaultTracker instance = null;
	private GoogleAnalytics googleAnalyticsInstance;
	
	private ArchambaultTracker(Context context) {
		googleAnalyticsInstance= GoogleAnalytics.getInstance(context);
		GoogleAnalytics.getInstance(context).setDebug(false);
		tracker = googleAnalyticsInstance.getTracker("UA-XXXXXXX-X");
	}
	public static synchronized void initTracker(Context context) {
		if(instance==null) {
			instance = new ArchambaultTracker(context);
		}
	}
	public static synchronized ArchambaultTracker getInstance() {
		return instance;
	}
	
	public Tracker getTracker() {
		return tracker;
	}

}
