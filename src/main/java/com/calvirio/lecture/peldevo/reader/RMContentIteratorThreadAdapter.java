package com.calvirio.lecture.peldevo.reader;

import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;

import java.util.concurrent.Callable;

/**
 * RMContentIterator calls made from the UI, each run on the RMSDK executor as RMBookAdapter runs
 * its calls.
 */
public final class RMContentIteratorThreadAdapter {

	private RMContentIteratorThreadAdapter() {
	}

	/**
	 * The next chunk of text, moving the iterator forward; flags are RMContentIteratorFlags.
	 */
	public static String next(final RMContentIterator iterator, final int flags) {
		return RMBookAdapter.runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return iterator.next(flags);
			}
		});
	}

	/**
	 * The previous chunk of text, moving the iterator backward; flags are RMContentIteratorFlags.
	 */
	public static String previous(final RMContentIterator iterator, final int flags) {
		return RMBookAdapter.runOnRMSDKThread(new Callable<String>() {
			public String call() {
				return iterator.previous(flags);
			}
		});
	}

	/**
	 * The caller releases the location, through RMLocationThreadAdapter.release.
	 */
	public static RMLocation getCurrentLocation(final RMContentIterator iterator) {
		return RMBookAdapter.runOnRMSDKThread(new Callable<RMLocation>() {
			public RMLocation call() {
				return iterator.getCurrentLocation();
			}
		});
	}

	public static void release(final RMContentIterator iterator) {
		RMBookAdapter.runOnRMSDKThread(new Callable<Void>() {
			public Void call() {
				iterator.release();
				return null;
			}
		});
	}
}
