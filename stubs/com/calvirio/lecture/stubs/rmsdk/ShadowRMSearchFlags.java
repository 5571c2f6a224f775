/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMSearchFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The search flag values of the SDK.
 */
@Implements(value = RMSearchFlags.class, isInAndroidSdk = false)
public class ShadowRMSearchFlags {

	@Implementation
	protected static int initializeMatchCaseNative() {
		return Flags.SEARCH_MATCH_CASE;
	}

	@Implementation
	protected static int initializeBackNative() {
		return Flags.SEARCH_BACK;
	}

	@Implementation
	protected static int initializeWholeWordNative() {
		return Flags.SEARCH_WHOLE_WORD;
	}

	@Implementation
	protected static int initializeWrapNative() {
		return Flags.SEARCH_WRAP;
	}

	@Implementation
	protected static int initializeIgnoreAccentsNative() {
		return Flags.SEARCH_IGNORE_ACCENTS;
	}
}
