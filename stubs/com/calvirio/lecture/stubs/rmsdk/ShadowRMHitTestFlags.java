/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMHitTestFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The hit test flag values of the SDK.
 */
@Implements(value = RMHitTestFlags.class, isInAndroidSdk = false)
public class ShadowRMHitTestFlags {

	@Implementation
	protected static int initializeEventNative() {
		return Flags.HIT_EVENT;
	}

	@Implementation
	protected static int initializeSelectNative() {
		return Flags.HIT_SELECT;
	}

	@Implementation
	protected static int initializeForceNative() {
		return Flags.HIT_FORCE;
	}
}
