/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of RMLocation: a location of a document, its page position on the current
 * layout, its bookmark and its order against another location.
 */
@Implements(value = RMLocation.class, isInAndroidSdk = false)
public class ShadowRMLocation {

	private static NativeObjects.Location location(long ptr) {
		return NativeHandles.get(ptr, NativeObjects.Location.class);
	}

	@Implementation
	protected double getPagePositionNative(long ptr) {
		NativeObjects.Location location = location(ptr);
		return location == null ? -1.0 : location.book.pagePosition(location.offset);
	}

	@Implementation
	protected String getBookmarkNative(long ptr) {
		NativeObjects.Location location = location(ptr);
		return location == null ? null : location.book.doc.bookmark(location.offset);
	}

	@Implementation
	protected int compareNative(long ptr, long other) {
		NativeObjects.Location a = location(ptr);
		NativeObjects.Location b = location(other);
		return a == null || b == null ? -2 : Integer.signum(Integer.compare(a.offset, b.offset));
	}

	@Implementation
	protected void releaseNative(long ptr) {
		NativeHandles.release(ptr);
	}
}
