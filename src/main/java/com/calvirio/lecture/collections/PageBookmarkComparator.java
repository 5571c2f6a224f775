/*
 * Orders bookmarks by ascending position, so sorting puts them in reading order; the boxed Double
 * comparison ranks NaN after every other value.
 */
package com.calvirio.lecture.collections;

import com.calvirio.lecture.database.models.Bookmark;

import java.util.Comparator;

/**
 * 
 * Description: Compare bookmarks by page number.
 * 
 *
 */
public class PageBookmarkComparator implements Comparator<Bookmark> {

	@Override
	public int compare(Bookmark lhs, Bookmark rhs) {
		Double lh = lhs.getPosition();
		Double rh = rhs.getPosition();
		return lh.compareTo(rh);
	}

}
