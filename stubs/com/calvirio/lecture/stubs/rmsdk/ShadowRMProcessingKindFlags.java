/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMProcessingKindFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The processing kind flag values of the SDK.
 */
@Implements(value = RMProcessingKindFlags.class, isInAndroidSdk = false)
public class ShadowRMProcessingKindFlags {

	@Implementation
	protected static int initializeBackgroundNative() {
		return Flags.PROCESS_BACKGROUND;
	}

	@Implementation
	protected static int initializeForegroundNative() {
		return Flags.PROCESS_FOREGROUND;
	}

	@Implementation
	protected static int initializeHitTestNative() {
		return Flags.PROCESS_HIT_TEST;
	}

	@Implementation
	protected static int initializeSearchNative() {
		return Flags.PROCESS_SEARCH;
	}

	@Implementation
	protected static int initializeRenderNative() {
		return Flags.PROCESS_RENDER;
	}
}
