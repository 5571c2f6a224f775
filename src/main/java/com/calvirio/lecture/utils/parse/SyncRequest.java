/*
 * Builds the whole sync payload in the constructor. It stores the token, converts the given time
 * to seconds, and walks every synchronizable Book from the repository, turning each one into a
 * BookRequest. getBookmarks sorts each stored entry into a bookmark list or a highlight list, and
 * the constructor hands both lists to BookRequest. The last-sync time comes from persisted storage
 * unless the local library is empty.
 */
package com.calvirio.lecture.utils.parse;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.persistent.Persistent;

import java.util.ArrayList;
import java.util.List;

public class SyncRequest {
	@SuppressWarnings("unused")
	private final String AuthToken;
	@SuppressWarnings("unused")
	private final int LastSyncTS;
	@SuppressWarnings("unused")
	private final int SyncTS;
    @SuppressWarnings("unused")
    private final List<BookRequest> Books;

	public SyncRequest(String authToken, long syncTS) {
        this.AuthToken = authToken;
        // Converts milliseconds to whole seconds and casts to int; for example, 1,234,567 ms gives
        // 1234. A seconds value above Integer.MAX_VALUE loses its high bits in the cast.
        this.SyncTS = (int) (syncTS / 1000);
        Books = new ArrayList<BookRequest>();
        List<Book> bdBooks;
        bdBooks = RepoManager.getInstance().books.getSynchronizable();
        for (Book book : bdBooks) {
            // Creates fresh lists for each book; getBookmarks fills them in place, and its return
            // value is not used here.
            final List<BookmarkParser> bookmarksParser = new ArrayList<BookmarkParser>();
            final List<HighlightsParser> highlightsParser = new ArrayList<HighlightsParser>();
            getBookmarks(book, bookmarksParser, highlightsParser);
            BookRequest bookRequest = new BookRequest(book.getBookID(), bookmarksParser, highlightsParser, book.isArchive(), book.getModifyDate(), book.getReadingPosition(), book.getPageCount(), book.isOpened(), book.IsBackendDownloaded(), book.getOpenedDate());
            this.Books.add(bookRequest);
        }
        // With no books stored at all, 0 is sent as the last sync time; otherwise the persisted
        // time is converted to seconds in the same way as SyncTS.
        if (RepoManager.getInstance().books.countAllBook() == 0) {
            this.LastSyncTS = 0;
        } else {
            this.LastSyncTS = (int) (Persistent.getLastSync() / 1000);
        }
	}

    /**
     * Routes each entry returned for sync. Equal start and end locations mean a bookmark, sent
     * with an empty Location; anything else is a highlight that keeps both locations. Both lists
     * are appended to in place, and the returned list is the bookmark list that was passed in.
     */
    private List<BookmarkParser> getBookmarks(Book book, List<BookmarkParser> bookmarksParser, List<HighlightsParser> highlightsParser) {
        List<Bookmark> bookmarks = RepoManager.getInstance().bookmarks.getByBookForSync(book);
        for (Bookmark bookmark : bookmarks) {
            // contentEquals is called on the start location, so an entry with a null start throws
            // NullPointerException.
            if (bookmark.getStartLocation().contentEquals(bookmark.getEndLocation())) {
                BookmarkParser bookmarkParser = new BookmarkParser();
                bookmarkParser.BookmarkID = bookmark.getBackendId();
                bookmarkParser.CreationDate = bookmark.getDate();
                bookmarkParser.IsMarkForDelete = bookmark.isMarkForDelete();
                bookmarkParser.Location = "";
                bookmarkParser.Text = bookmark.getText();
                bookmarkParser.UserNote = bookmark.getUserNote();
                bookmarkParser.Position = bookmark.getPosition();
                bookmarksParser.add(bookmarkParser);
            } else {
                HighlightsParser highlightParser = new HighlightsParser();
                highlightParser.HighlightID = bookmark.getBackendId();
                highlightParser.CreationDate = bookmark.getDate();
                highlightParser.IsMarkForDelete = bookmark.isMarkForDelete();
                highlightParser.LocationStart = bookmark.getStartLocation();
                highlightParser.LocationEnd = bookmark.getEndLocation();
                highlightParser.Text = bookmark.getText();
                highlightParser.UserNote = bookmark.getUserNote();
                highlightParser.Position = bookmark.getPosition();
                highlightsParser.add(highlightParser);
            }
        }
        return bookmarksParser;
    }
}
