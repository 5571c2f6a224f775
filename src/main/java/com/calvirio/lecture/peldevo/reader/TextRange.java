package com.calvirio.lecture.peldevo.reader;

/**
 * A range of book text between two location bookmarks, start first. The range holds the text
 * from its start up to, not including, its end, as highlightDoesIntersectRange in the reader
 * reads it. Locations are ordered by the book, so the static helpers take the book adapter.
 */
public class TextRange {

	/**
	 * How the first range of compareSets stands to the second one.
	 */
	public enum SetComparison {
		/** Same start and same end. */
		Equivalent,
		/** The first range holds the whole second range. */
		Superset,
		/** The first range lies wholly inside the second range. */
		Subset,
		/** The ranges share some text, and each one has text the other lacks. */
		Intersection,
		/** The ranges share no text. */
		Disjoint
	}

	private final String mStartLocation;
	private final String mEndLocation;

	/**
	 * Both locations must be non-empty bookmarks.
	 */
	public TextRange(String start, String end) throws IllegalArgumentException {
		if (start == null || start.length() == 0 || end == null || end.length() == 0) {
			throw new IllegalArgumentException("A text range needs a start and an end location!");
		}
		mStartLocation = start;
		mEndLocation = end;
	}

	public String getStartLocation() {
		return mStartLocation;
	}

	public String getEndLocation() {
		return mEndLocation;
	}

	/**
	 * True when the two ranges share some text. Ranges that only touch, one ending where the
	 * other starts, do not intersect.
	 */
	public static boolean intersects(RMBookAdapter book, TextRange first, TextRange second) {
		return book.compareLocations(first.getStartLocation(), second.getEndLocation()) < 0
				&& book.compareLocations(second.getStartLocation(), first.getEndLocation()) < 0;
	}

	/**
	 * Tells how the first range stands to the second one, e.g. Superset when the first one
	 * holds the second.
	 */
	public static SetComparison compareSets(RMBookAdapter book, TextRange first, TextRange second) {
		int starts = book.compareLocations(first.getStartLocation(), second.getStartLocation());
		int ends = book.compareLocations(first.getEndLocation(), second.getEndLocation());

		SetComparison result;
		if (starts == 0 && ends == 0) {
			result = SetComparison.Equivalent;
		} else if (starts <= 0 && ends >= 0) {
			result = SetComparison.Superset;
		} else if (starts >= 0 && ends <= 0) {
			result = SetComparison.Subset;
		} else if (intersects(book, first, second)) {
			result = SetComparison.Intersection;
		} else {
			result = SetComparison.Disjoint;
		}
		return result;
	}

	/**
	 * The range from the earlier start to the later end of the two ranges.
	 */
	public static TextRange union(RMBookAdapter book, TextRange first, TextRange second) {
		String start = first.getStartLocation();
		if (book.compareLocations(second.getStartLocation(), start) < 0) {
			start = second.getStartLocation();
		}
		String end = first.getEndLocation();
		if (book.compareLocations(second.getEndLocation(), end) > 0) {
			end = second.getEndLocation();
		}
		return new TextRange(start, end);
	}
}
