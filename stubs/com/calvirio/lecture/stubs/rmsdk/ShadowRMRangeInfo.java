/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import android.graphics.RectF;

import com.calvirio.lecture.peldevo.reader.jni.RMRangeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of RMRangeInfo: the boxes a range covers on the screen it was asked on, one a
 * line, in page coordinates, or moved by the navigation matrix when transform is set.
 */
@Implements(value = RMRangeInfo.class, isInAndroidSdk = false)
public class ShadowRMRangeInfo {

	@Implementation
	protected int getBoxCountNative(long ptr) {
		NativeObjects.RangeInfo info = NativeHandles.get(ptr, NativeObjects.RangeInfo.class);
		return info == null ? 0 : info.boxes.size();
	}

	@Implementation
	protected Object getBoxNative(long ptr, int index, boolean transform) {
		NativeObjects.RangeInfo info = NativeHandles.get(ptr, NativeObjects.RangeInfo.class);
		if (info == null || index < 0 || index >= info.boxes.size()) {
			return null;
		}
		return new RectF(transform ? info.screenBoxes[index] : info.boxes.get(index));
	}

	@Implementation
	protected void releaseNative(long ptr) {
		NativeHandles.release(ptr);
	}
}
