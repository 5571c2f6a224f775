/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The "native objects" behind the long handles the jni classes keep: documents, locations,
 * ranges, range infos, iterators and table of contents items. 0 is never a handle.
 */
final class NativeHandles {

	private static final AtomicLong next = new AtomicLong(1);
	private static final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();

	private NativeHandles() {
	}

	static long add(Object object) {
		long handle = next.getAndIncrement();
		objects.put(handle, object);
		return handle;
	}

	/**
	 * The object behind the handle, or null when the handle is 0, released or of another kind.
	 */
	static <T> T get(long handle, Class<T> type) {
		Object object = objects.get(handle);
		return type.isInstance(object) ? type.cast(object) : null;
	}

	static void release(long handle) {
		objects.remove(handle);
	}
}
