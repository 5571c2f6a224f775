package com.peldevo.cloud;

/**
 * A note or highlight on a range of a book, as it is synchronised: the range's start and end
 * location bookmarks, the user's note and the version clock.
 */
public class Annotation {

	private String mStartLocation = null;
	private String mEndLocation = null;
	private String mNotes = null;
	private VectorClock mVclock = null;

	public String getStartLocation() {
		return mStartLocation;
	}

	public void setStartLocation(String startLocation) {
		mStartLocation = startLocation;
	}

	public String getEndLocation() {
		return mEndLocation;
	}

	public void setEndLocation(String endLocation) {
		mEndLocation = endLocation;
	}

	/**
	 * The user's note, null when there is none.
	 */
	public String getNotes() {
		return mNotes;
	}

	/**
	 * The version clock, null until one is known.
	 */
	public VectorClock getVclock() {
		return mVclock;
	}
}
