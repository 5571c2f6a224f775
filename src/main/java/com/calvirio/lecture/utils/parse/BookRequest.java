/*
 * Immutable outgoing snapshot of one book's reading state, built by SyncRequest from a stored Book
 * together with its bookmark and highlight lists. Only the constructor sets the fields, and the
 * class exposes no getters.
 */
package com.calvirio.lecture.utils.parse;

import java.util.List;

public class BookRequest {
    @SuppressWarnings("unused")
    private final int BookID;
    @SuppressWarnings("unused")
    private final List<BookmarkParser> Bookmarks;
    @SuppressWarnings("unused")
    private final List<HighlightsParser> Highlights;
    @SuppressWarnings("unused")
    private final boolean IsArchive;
    @SuppressWarnings("unused")
    private final long ModifyDate;
    @SuppressWarnings("unused")
    private final int PageCount;
    @SuppressWarnings("unused")
    private final double ReadingPosition;
    @SuppressWarnings("unused")
    private final boolean IsOpened;
    @SuppressWarnings("unused")
    private final boolean IsBackendDownloaded;
    @SuppressWarnings("unused")
    private final long OpenedDate;
	/**
	 * Here readingPosition comes before pageCount, unlike the field order, and SyncRequest passes
	 * them in this order. The two lists are kept as the same references the caller passed, so
	 * later changes to them show through.
	 */
	public BookRequest(int bookID, List<BookmarkParser> bookmarks,
			List<HighlightsParser> highlights, boolean isArchive, long modifyDate, double readingPosition, int pageCount, boolean isOpened, boolean isBackendDownloaded, long openedDate) {
		super();
		this.BookID = bookID;
		this.Bookmarks = bookmarks;
		this.Highlights = highlights;
		this.IsArchive = isArchive;
		this.ModifyDate = modifyDate;
		this.ReadingPosition = readingPosition;
		this.PageCount = pageCount;
		this.IsOpened = isOpened;
		this.IsBackendDownloaded = isBackendDownloaded;
		this.OpenedDate = openedDate;
	}


}
