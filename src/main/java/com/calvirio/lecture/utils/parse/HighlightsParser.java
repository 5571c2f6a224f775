/*
 * Carries one highlight in exchange form, with separate start and end locations, and converts it
 * to the same Bookmark model that BookmarkParser produces.
 */
package com.calvirio.lecture.utils.parse;

import com.calvirio.lecture.database.models.Bookmark;

@SuppressWarnings("unused")
public class HighlightsParser {

    public int HighlightID;

    public long CreationDate;

    public String LocationStart;

    public String LocationEnd;

    public boolean IsMarkForDelete;

    public String Text;

    public String UserNote;

    public double Position;

    /**
     * The constructor is package-private, so only classes in this package, such as SyncRequest,
     * can create one directly.
     */
    HighlightsParser() {}

    public Bookmark getBookmark() {
        return new Bookmark(this.HighlightID, this.CreationDate, this.IsMarkForDelete, this.LocationStart, this.LocationEnd, this.Text, this.UserNote, this.Position);
    }

}
