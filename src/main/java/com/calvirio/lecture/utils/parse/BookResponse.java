/*
 * Describes one book as the server returns it and turns it into a database Book through getBook.
 * The bookmark, highlight and contributor lists are handed out as stored. getBook reads the global
 * current tab and current book, so its result depends on what the reader has open at the time of
 * the call.
 */
package com.calvirio.lecture.utils.parse;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Contributor;
import com.calvirio.lecture.globals.RBGlobal;

import java.util.Date;
import java.util.List;

public class BookResponse {
    @SuppressWarnings("unused")
    private int BookID;
    @SuppressWarnings("unused")
    private List<BookmarkParser> Bookmarks;
    @SuppressWarnings("unused")
    private List<HighlightsParser> Highlights;
    @SuppressWarnings("unused")
    private List<Contributor> Contributors;
    @SuppressWarnings("unused")
    private String Title;
    @SuppressWarnings("unused")
    private String Summary;
    @SuppressWarnings("unused")
    private String ImagePath;
    @SuppressWarnings("unused")
    private String Collection;
    @SuppressWarnings("unused")
    private boolean IsArchive;
    @SuppressWarnings("unused")
    private boolean IsDeleted;
    @SuppressWarnings("unused")
    private int Format;
    @SuppressWarnings("unused")
    private long ModifyDate;
    @SuppressWarnings("unused")
    private long PurchaseDate;
    @SuppressWarnings("unused")
    private double ReadingPosition;
    @SuppressWarnings("unused")
    private int PageCount;
    @SuppressWarnings("unused")
    private boolean IsOpened;
    @SuppressWarnings("unused")
    private boolean IsBackendDownloaded;
    @SuppressWarnings("unused")
    private long OpenedDate;


    /**
     * If this book is the one open on the NOW_READING tab, it is forced out of the archive and its
     * ModifyDate is replaced by the current time in whole seconds; for example, 5,250 ms becomes
     * 5. The field itself is overwritten. currentBook is dereferenced only after the tab check
     * passes.
     */
    public Book getBook() {
        boolean archive = this.IsArchive;
        if (RBGlobal.currentTab == RBGlobal.Tab.NOW_READING && RBGlobal.currentBook.getBookID() == this.BookID) {
            archive = false;
            this.ModifyDate = new Date().getTime() / 1000;
        }
        // Every argument is positional, including the literal true, so this order must stay in
        // step with the Book constructor.
        Book book = new Book(this.BookID, this.Collection, this.Format,
                this.ImagePath, archive, this.ModifyDate, this.PageCount,
                this.PurchaseDate, this.ReadingPosition, this.Summary, this.Title,true,this.IsDeleted, this.IsOpened, this.IsBackendDownloaded,
                this.OpenedDate);
        return book;
    }

    public List<BookmarkParser> getBookmarks() { return this.Bookmarks; }

    public List<HighlightsParser> getHighlights() { return this.Highlights; }

    public List<Contributor> getContributors() { return this.Contributors; }

    public String getImagePath() { return this.ImagePath; }

    @SuppressWarnings("unused")
    public double getReadingPosition() { return this.ReadingPosition; }


    public int getBookID() {
        return this.BookID;
    }

    public String getSummary() {
        return this.Summary;
    }

    public String getTitle() {
        return this.Title;
    }
}
