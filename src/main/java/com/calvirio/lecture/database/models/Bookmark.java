/*
 * Persists one bookmark or highlight of a book through ORMLite and links it to its Book by a
 * foreign key in the book's ID column. save() and delete() find the stored row by book, position,
 * start and end location rather than by id, so two instances with equal values address the same
 * row. getType() calls it a bookmark when both locations are empty and a highlight otherwise. The
 * comparators sort these by creation date or position.
 */
package com.calvirio.lecture.database.models;

import com.j256.ormlite.field.DatabaseField;
import com.calvirio.lecture.database.repo.RepoManager;

/**
 * 
 * Description: Bookmarks table
 * 
 * 
 */
public class Bookmark {

    public static final String BOOKMARK_BACKEND_ID = "BookmarkID";
    public static final String CREATION_DATE = "CreationDate";
    public static final String IS_MARK_FOR_DELETE = "IsMarkForDelete";
    public static final String START_LOCATION = "StartLocation";
    public static final String END_LOCATION = "EndLocation";
    public static final String POSITION = "Position";

    /**
     * Holds the whole Book but stores only its ID, in the column named Book.BOOK_ID; save() needs
     * it to be non-null.
     */
    @DatabaseField(foreign = true, columnName = Book.BOOK_ID)
    private transient Book BookID;

    /**
     * Set only in save(), from the book's flag at that moment.
     */
    @DatabaseField(columnName = Book.SYNCHRONIZABLE)
    private transient boolean Synchronizable;

    @DatabaseField(generatedId = true)
    private transient int id;

    private final String BOOKMARK = "bookmark";
    private final String HIGHLIGHT = "Highlight";

    @DatabaseField(columnName = IS_MARK_FOR_DELETE)
    private boolean IsMarkForDelete = false;

    /**
     * Backend identifier, 0 until the constructor or setBackendId() assigns one; it is separate
     * from the local generated id.
     */
    @DatabaseField(columnName = BOOKMARK_BACKEND_ID)
    private int BookmarkID = 0;

    @DatabaseField
    private String UserNote = "";

    @DatabaseField(columnName = START_LOCATION)
    private String StartLocation = "";

    @DatabaseField(columnName = END_LOCATION)
    private String EndLocation = "";

    @DatabaseField(columnName = CREATION_DATE)
    private long CreationDate;

    @DatabaseField
    private String Text;

    @DatabaseField(columnName = POSITION)
    private double Position;


    public Bookmark() {

    }
    /**
     * A null string argument is stored as "", so a mark with no locations reads as a bookmark in
     * getType() and matches the save lookup on empty strings.
     */
    public Bookmark(int BookmarkID, long CreationDate, boolean IsMarkForDelete, String StartL,
                    String EndL, String Text, String UserNote, double position) {

        this.BookmarkID = BookmarkID;
        this.CreationDate = CreationDate;
        this.IsMarkForDelete = IsMarkForDelete;
        if (StartL != null) {
            this.StartLocation = StartL;
        } else {
            this.StartLocation = "";
        }
        if (StartL != null) {
            this.StartLocation = StartL;
        } else {
            this.StartLocation = "";
        }
        if (EndL != null) {
            this.EndLocation = EndL;
        } else {
            this.EndLocation = "";
        }
        if (Text != null) {
            this.Text = Text;
        } else {
            this.Text = "";
        }
        if (UserNote != null) {
            this.UserNote = UserNote;
        } else {
            this.UserNote = "";
        }
        this.Position = position;
    }

    public int save() {
        if (RepoManager.getInstance() == null) {
            return 0;
        }
        // Matching on book, position and locations finds an earlier save of the same mark; taking
        // its id makes createOrUpdate update that row instead of inserting a duplicate.
        Bookmark storedBookmark = RepoManager.getInstance().bookmarks.getByBookForSave(BookID, Position, StartLocation, EndLocation);

        if (storedBookmark != null) {
            id = storedBookmark.getId();
            BookID = storedBookmark.getBook();
        }
        Synchronizable = BookID.getSynchronizable();
        // Returns 1 when createOrUpdate reports success, else 0.
        return RepoManager.getInstance().bookmarks.createOrUpdate(this) ? 1 : 0;
    }

    public void delete() {
        // Deletes the stored match rather than this instance, so an unsaved copy with the same
        // values also removes it; nothing happens when no row matches.
        Bookmark storedBookmark = RepoManager.getInstance().bookmarks.getByBookForSave(BookID, Position, StartLocation, EndLocation);
        if (storedBookmark != null) {
            RepoManager.getInstance().bookmarks.delete(storedBookmark);
        }
    }

    public int getId() {
        return id;
    }

    public Book getBook() {
        return BookID;
    }

    public void setBookId(Book book) {
        this.BookID = book;
    }

    public long getDate() {
        return CreationDate;
    }

    public boolean isMarkForDelete() {
        return IsMarkForDelete;
    }

    public void setDate(long dateTime) {
        // Takes milliseconds and stores seconds: 5000 becomes 5, and getDate() returns the seconds
        // value.
        CreationDate = dateTime / 1000;
    }

    public void setIsMarkForDelete(boolean value) {
        this.IsMarkForDelete = value;
    }

    public String getText() {
        if (Text == null)
            Text = "";
        return Text;
    }

    public void setText(String Text) {
        this.Text = Text;
    }

    public String getUserNote() {
        if (UserNote == null) {
            UserNote = "";
        }
        return UserNote;
    }

    public void setUserNote(String UserNote) {
        if (this.UserNote == null) {
            this.UserNote = "";
        }
        this.UserNote = UserNote;
    }

    public int getBackendId() {
        return BookmarkID;
    }

    public void setBackendId(int id) {
        this.BookmarkID = id;
    }

    public String getType() {
        return ("".equals(StartLocation) && "".equals(EndLocation)) ? BOOKMARK : HIGHLIGHT;
    }

    public String getStartLocation() {
        return StartLocation;
    }

    public void setStartLocation(String StartLocation) {
        this.StartLocation = StartLocation;
    }

    public String getEndLocation() {
        return EndLocation;
    }

    public void setEndLocation(String EndLocation) {
        this.EndLocation = EndLocation;
    }

    public double getPosition() {
        return Position;
    }

    public void setPosition(double position) {
        this.Position = position;
    }

    public boolean getSynchronizable() {
        return Synchronizable;
    }
}
