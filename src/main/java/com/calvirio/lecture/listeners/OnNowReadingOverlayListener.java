/*
 * Abstract overlay hooks; showAddBookmark gets the position as a double percent plus a page ID.
 */
package com.calvirio.lecture.listeners;

public abstract class OnNowReadingOverlayListener {
    public abstract void show();
    public abstract void hide();
    public abstract void showAddBookmark(double percent, String idPage);
    public abstract void showSearchBar();
}
