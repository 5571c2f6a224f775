/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMContentIteratorFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The content iterator flag values of the SDK.
 */
@Implements(value = RMContentIteratorFlags.class, isInAndroidSdk = false)
public class ShadowRMContentIteratorFlags {

	@Implementation
	protected static int initializeJoinAlphaNative() {
		return Flags.ITERATE_JOIN_ALPHA;
	}

	@Implementation
	protected static int initializeJoinNumericNative() {
		return Flags.ITERATE_JOIN_NUMERIC;
	}

	@Implementation
	protected static int initializeIgnoreTrailingSpaceNative() {
		return Flags.ITERATE_IGNORE_TRAILING_SPACE;
	}

	@Implementation
	protected static int initializeIgnoreTrailingPunctuationNative() {
		return Flags.ITERATE_IGNORE_TRAILING_PUNCTUATION;
	}

	@Implementation
	protected static int initializeIgnoreSoftHyphenNative() {
		return Flags.ITERATE_IGNORE_SOFT_HYPHEN;
	}
}
