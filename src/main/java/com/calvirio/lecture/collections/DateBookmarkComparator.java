package com.calvirio.lecture.collections;

import com.calvirio.lecture.database.models.Bookmark;

import java.util.Comparator;

/**
 * 
 * Description: Compare bookmarks by date of creation.
 * the newest bookmark comes first
 *
 */
public class DateBookmarkComparator implements Comparator<Bookmark> {

	@Override
	public int compare(Bookmark lhs, Bookmark rhs) {
		Long lh = lhs.getDate();
		Long rh = rhs.getDate();
		// Arguments are swapped, so larger creation dates (the newest) sort first.
		return rh.compareTo(lh);
	}
}
