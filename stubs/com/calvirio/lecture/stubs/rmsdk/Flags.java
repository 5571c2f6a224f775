/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

/**
 * The bit values the SDK hands to the flag classes (RMSearchFlags, RMHitTestFlags,
 * RMContentIteratorFlags, RMProcessingKindFlags) and reads back in its calls.
 */
final class Flags {

	static final int SEARCH_MATCH_CASE = 1;
	static final int SEARCH_BACK = 2;
	static final int SEARCH_WHOLE_WORD = 4;
	static final int SEARCH_WRAP = 8;
	static final int SEARCH_IGNORE_ACCENTS = 16;

	static final int HIT_EVENT = 1;
	static final int HIT_SELECT = 2;
	/**
	 * A point off the text still hits: the nearest character of the screen.
	 */
	static final int HIT_FORCE = 4;

	static final int ITERATE_JOIN_ALPHA = 1;
	static final int ITERATE_JOIN_NUMERIC = 2;
	static final int ITERATE_IGNORE_TRAILING_SPACE = 4;
	static final int ITERATE_IGNORE_TRAILING_PUNCTUATION = 8;
	static final int ITERATE_IGNORE_SOFT_HYPHEN = 16;

	static final int PROCESS_BACKGROUND = 1;
	static final int PROCESS_RENDER = 2;
	static final int PROCESS_SEARCH = 4;
	static final int PROCESS_HIT_TEST = 8;
	static final int PROCESS_FOREGROUND = 16;

	private Flags() {
	}
}
