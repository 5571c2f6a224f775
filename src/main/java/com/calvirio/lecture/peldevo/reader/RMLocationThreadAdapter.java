package com.calvirio.lecture.peldevo.reader;

import com.calvirio.lecture.peldevo.reader.jni.RMLocation;

import java.util.concurrent.Callable;

/**
 * RMLocation calls made from the UI, each run on the RMSDK executor as RMBookAdapter runs its
 * calls.
 */
public final class RMLocationThreadAdapter {

	private RMLocationThreadAdapter() {
	}

	/**
	 * RMLocation.compareTo: -1, 0 or 1 as the first location comes before, at or after the
	 * second.
	 */
	public static int compareTo(final RMLocation location, final RMLocation other) {
		return RMBookAdapter.runOnRMSDKThread(new Callable<Integer>() {
			public Integer call() {
				return location.compareTo(other);
			}
		});
	}

	public static String getBookmark(final RMLocation location) {
		return RMBookAdapter.runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return location.getBookmark();
			}
		});
	}

	public static void release(final RMLocation location) {
		RMBookAdapter.runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				location.release();
				return null;
			}
		});
	}
}
