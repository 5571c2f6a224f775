package com.calvirio.lecture.peldevo.reader;

import com.peldevo.cloud.Annotation;

/**
 * An annotation as the reader holds it: the synchronised annotation plus the ids of its
 * bookmark row and of its book in the app's database.
 */
public class ReaderAnnotation extends Annotation {

	private int mID;
	private int mBookID;

	/**
	 * The id of the annotation's bookmark row.
	 */
	public void setID(int id) {
		mID = id;
	}

	/**
	 * The id of the annotation's book.
	 */
	public void setBookID(int bookID) {
		mBookID = bookID;
	}
}
