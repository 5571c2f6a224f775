/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of RMContentIterator: walks a document's text a character at a time (or a
 * word or number at a time, as the flags ask), "" at either end.
 */
@Implements(value = RMContentIterator.class, isInAndroidSdk = false)
public class ShadowRMContentIterator {

	private static NativeObjects.ContentIterator iterator(long ptr) {
		return NativeHandles.get(ptr, NativeObjects.ContentIterator.class);
	}

	@Implementation
	protected String nextNative(long ptr, int ignore) {
		NativeObjects.ContentIterator iterator = iterator(ptr);
		return iterator == null ? "" : iterator.next(ignore);
	}

	@Implementation
	protected String previousNative(long ptr, int ignore) {
		NativeObjects.ContentIterator iterator = iterator(ptr);
		return iterator == null ? "" : iterator.previous(ignore);
	}

	@Implementation
	protected RMLocation getCurrentLocationNative(long ptr) throws Exception {
		NativeObjects.ContentIterator iterator = iterator(ptr);
		if (iterator == null) {
			return null;
		}
		return new RMLocation(NativeHandles.add(new NativeObjects.Location(iterator.book, iterator.position)));
	}

	@Implementation
	protected void releaseNative(long ptr) {
		NativeHandles.release(ptr);
	}
}
