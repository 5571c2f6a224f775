/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import android.graphics.RectF;

import java.util.List;

/**
 * The small native objects the jni classes hold by handle.
 */
final class NativeObjects {

	private NativeObjects() {
	}

	/**
	 * RMLocation: a location of a document.
	 */
	static final class Location {
		final BookSession book;
		final int offset;

		Location(BookSession book, int offset) {
			this.book = book;
			this.offset = offset;
		}
	}

	/**
	 * RMRange: the text between two locations.
	 */
	static final class Range {
		final BookSession book;
		final int start;
		final int end;

		Range(BookSession book, int start, int end) {
			this.book = book;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * RMRangeInfo: the boxes of a range on the screen it was asked on.
	 */
	static final class RangeInfo {
		final List<RectF> boxes;
		final RectF[] screenBoxes;

		RangeInfo(List<RectF> boxes, RectF[] screenBoxes) {
			this.boxes = boxes;
			this.screenBoxes = screenBoxes;
		}
	}

	/**
	 * RMTocItem: an entry of a document's table of contents.
	 */
	static final class TocItem {
		final BookSession book;
		final ReaderDocument.TocNode node;

		TocItem(BookSession book, ReaderDocument.TocNode node) {
			this.book = book;
			this.node = node;
		}
	}

	/**
	 * RMContentIterator: a position in a document's text that moves by chunks.
	 */
	static final class ContentIterator {
		final BookSession book;
		int position;

		ContentIterator(BookSession book, int position) {
			this.book = book;
			this.position = position;
		}

		String next(int flags) {
			String text = book.doc.text;
			if (book.doc.pdf || position >= text.length()) {
				return "";
			}
			int start = position;
			char c = text.charAt(position++);
			if (Character.isHighSurrogate(c) && position < text.length()) {
				position++;
			}
			if ((flags & Flags.ITERATE_JOIN_ALPHA) != 0 && Character.isLetter(c)) {
				while (position < text.length() && (Character.isLetter(text.charAt(position))
						|| softHyphen(text.charAt(position), flags))) {
					position++;
				}
			} else if ((flags & Flags.ITERATE_JOIN_NUMERIC) != 0 && Character.isDigit(c)) {
				while (position < text.length() && Character.isDigit(text.charAt(position))) {
					position++;
				}
			}
			String chunk = chunk(text, start, position, flags);
			if ((flags & Flags.ITERATE_IGNORE_TRAILING_PUNCTUATION) != 0) {
				while (position < text.length() && punctuation(text.charAt(position))) {
					position++;
				}
			}
			if ((flags & Flags.ITERATE_IGNORE_TRAILING_SPACE) != 0) {
				while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
					position++;
				}
			}
			return chunk;
		}

		String previous(int flags) {
			String text = book.doc.text;
			if (book.doc.pdf) {
				return "";
			}
			position = Math.min(position, text.length());
			if ((flags & Flags.ITERATE_IGNORE_TRAILING_SPACE) != 0) {
				while (position > 0 && Character.isWhitespace(text.charAt(position - 1))) {
					position--;
				}
			}
			if ((flags & Flags.ITERATE_IGNORE_TRAILING_PUNCTUATION) != 0) {
				while (position > 0 && punctuation(text.charAt(position - 1))) {
					position--;
				}
			}
			if (position <= 0) {
				return "";
			}
			int end = position;
			char c = text.charAt(--position);
			if (Character.isLowSurrogate(c) && position > 0) {
				position--;
			}
			if ((flags & Flags.ITERATE_JOIN_ALPHA) != 0 && Character.isLetter(c)) {
				while (position > 0 && (Character.isLetter(text.charAt(position - 1))
						|| softHyphen(text.charAt(position - 1), flags))) {
					position--;
				}
			} else if ((flags & Flags.ITERATE_JOIN_NUMERIC) != 0 && Character.isDigit(c)) {
				while (position > 0 && Character.isDigit(text.charAt(position - 1))) {
					position--;
				}
			}
			return chunk(text, position, end, flags);
		}

		private static String chunk(String text, int start, int end, int flags) {
			String chunk = text.substring(start, end);
			return softHyphen('\u00AD', flags) ? chunk.replace("\u00AD", "") : chunk;
		}

		private static boolean softHyphen(char c, int flags) {
			return c == '\u00AD' && (flags & Flags.ITERATE_IGNORE_SOFT_HYPHEN) != 0;
		}

		private static boolean punctuation(char c) {
			int type = Character.getType(c);
			return type >= Character.DASH_PUNCTUATION && type <= Character.OTHER_PUNCTUATION
					|| type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION;
		}
	}
}
