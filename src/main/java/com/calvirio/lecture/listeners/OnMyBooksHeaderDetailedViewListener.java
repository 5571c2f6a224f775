package com.calvirio.lecture.listeners;

/**
 * Listener provenance du Detailed Menu de la classe Myboosk Fragment.
 */

public interface OnMyBooksHeaderDetailedViewListener {
    void sortAction(SortType sortBy);
    void openSortMenu(boolean isPressAgain);
    void hideDetailedMenu();
    void showSearchMenu();
    void syncAction();
    /**
     * displayMode is a boxed Boolean, so null is possible.
     */
    void displayAction(Boolean displayMode);
	void hideOpaqueSection();

    /**
	 * Enum type de sort du OnSortBy.
	 */
	enum SortType {
	    RECENTS,
	    TITLES,
	    CONTRIBUTORS,
	    COLLECTIONS,
	}
}
