/*
 * Carries one bookmark in exchange form, with public fields that SyncRequest fills directly.
 */
package com.calvirio.lecture.utils.parse;

import com.calvirio.lecture.database.models.Bookmark;

public class BookmarkParser {

    @SuppressWarnings("unused")
    public int BookmarkID;
    @SuppressWarnings("unused")
    public long CreationDate;
    @SuppressWarnings("unused")
    public String Location;
    @SuppressWarnings("unused")
    public boolean IsMarkForDelete;
    @SuppressWarnings("unused")
    public String Text;
    @SuppressWarnings("unused")
    public String UserNote;
    @SuppressWarnings("unused")
    public double Position;

    /**
     * Passes Location as both the start and the end location, which matches the rule SyncRequest
     * uses to tell a bookmark from a highlight: equal start and end.
     */
    public Bookmark getBookmark() {
        return new Bookmark(this.BookmarkID, this.CreationDate, this.IsMarkForDelete, this.Location, this.Location, this.Text, this.UserNote, this.Position);
    }

}
