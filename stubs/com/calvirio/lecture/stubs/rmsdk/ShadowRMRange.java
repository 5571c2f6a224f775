/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMRange;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of RMRange: a found range of text, giving a new location for each end.
 */
@Implements(value = RMRange.class, isInAndroidSdk = false)
public class ShadowRMRange {

	@Implementation
	protected long getStartLocationHandle(long ptr) {
		NativeObjects.Range range = NativeHandles.get(ptr, NativeObjects.Range.class);
		return range == null ? 0 : NativeHandles.add(new NativeObjects.Location(range.book, range.start));
	}

	@Implementation
	protected long getEndLocationHandle(long ptr) {
		NativeObjects.Range range = NativeHandles.get(ptr, NativeObjects.Range.class);
		return range == null ? 0 : NativeHandles.add(new NativeObjects.Location(range.book, range.end));
	}

	@Implementation
	protected void releaseNative(long ptr) {
		NativeHandles.release(ptr);
	}
}
