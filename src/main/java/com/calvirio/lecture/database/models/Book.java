/*
 * Maps one book row through ORMLite annotations and keeps the book's files on disk in step with
 * it. save() looks the row up by BookID, then either inserts it with millisecond dates scaled to
 * seconds, or fills unset fields from the stored row and updates it. delete() removes the cover,
 * book and ACSM files, then the book's bookmarks and finally the row. Several getters also write:
 * imagePathExist() and isDownloading() can call save(), and setArchive() can delete the book file.
 * The table of contents lives only in memory and maps a reading position to a chapter title
 * through getChapter().
 */
package com.calvirio.lecture.database.models;

import android.util.Pair;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.field.DatabaseField;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.tasks.DownloaderTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 
 * Description: Book table
 * 
 * 
 */
public class Book {

    /**
     * Column names used by the field annotations; Bookmark reuses BOOK_ID and SYNCHRONIZABLE as
     * its own column names, so renaming them changes both tables.
     */
    private static final String ACCOUNT = "ACCOUNT";
    public static final String SYNCHRONIZABLE = "Synchronizable";
    public static final String BOOK_ID = "BookID";
    public static final String TITLE = "Title";
    private static final String PURCHASE_DATE = "PurchaseDate";
    public static final String MODIFY_DATE = "ModifyDate";
    public static final String IS_DOWNLOADING = "IsDownloading";
    public static final String IS_BACKEND_DOWNLOADED = "IsBackendDownloaded";
    public static final String COLLECTION = "Collection";
    public static final String ARCHIVE = "Archive";
    public static final String OPENED_DATE = "OpenedDate";
    public static final String ACSM_PATH = "AcsmPath";
    public static final String BOOK_PATH = "BookPath";

    @DatabaseField(columnName = ACCOUNT)
    private int Account;

    /**
     * Generated primary key; allowGeneratedIdInsert lets create() keep an ID that is already set,
     * such as one passed to the full constructor, instead of generating a new one.
     */
    @DatabaseField(generatedId = true, columnName = BOOK_ID, allowGeneratedIdInsert = true)
    private int BookID;

    /**
     * Local path of the book file; isDownloaded() treats both null and "" as not downloaded, but
     * update() only copies the stored path over a null.
     */
    @DatabaseField(columnName = BOOK_PATH, defaultValue = "")
    private transient String BookPath;

    @DatabaseField(columnName = IS_DOWNLOADING)
    private transient Boolean IsDownloading;

    @DatabaseField
    private String ImagePath;

    @DatabaseField
    private transient Boolean IsMultipleActivation;

    @DatabaseField
    private transient Boolean IsDRMFree;

    /**
     * Cache filled lazily by getContributors(); the full constructor sets it null so the first
     * call queries the link table.
     */
    private transient List<Contributor> Contributors;

    /**
     * Table of contents as (position, title) pairs, kept only in memory and rebuilt for each
     * instance; getChapter() expects the entries in ascending position order.
     */
    private final List<Pair<Double, String>> toc;

    @DatabaseField(columnName = COLLECTION, defaultValue = "")
    private transient String Collection;

    /**
     * Zero means unset, and update() then takes the stored format.
     */
    @DatabaseField
    private transient int Format;

    @DatabaseField
    private String ImageURL;

    @DatabaseField(columnName = ARCHIVE)
    private transient Boolean Archive;

    /**
     * Kept in seconds; save() and update() divide any value above 9999999999 by 1000.
     */
    @DatabaseField(columnName = MODIFY_DATE)
    private long ModifyDate;

    @DatabaseField(columnName = OPENED_DATE)
    private long OpenedDate;

    @DatabaseField
    private transient int PageCount;

    @DatabaseField(columnName = PURCHASE_DATE)
    private long PurchaseDate;

    @DatabaseField
    private double ReadingPosition;

    @DatabaseField
    private String Summary;

    @DatabaseField(canBeNull = false, columnName = TITLE)
    private String Title;

    // Bookmarks take over this flag when they are saved.
    @DatabaseField(columnName = SYNCHRONIZABLE)
    private transient boolean Synchronizable;

    /**
     * Has no column, so a book loaded from the database keeps the default false; only the full
     * constructor sets it.
     */
    private transient boolean ToBeDelete = false;

    @DatabaseField
    private boolean IsOpened;

    @DatabaseField(columnName = IS_BACKEND_DOWNLOADED)
    private boolean IsBackendDownloaded;

    @DatabaseField(columnName = ACSM_PATH)
    private transient String AcsmPath;

    public Book() {
        this.toc = new ArrayList<Pair<Double, String>>();
    }

    /**
     * Builds a book from known values; BookPath, ImagePath, IsDownloading and AcsmPath stay null.
     * DRM-free starts false, and multiple activation is true only when id equals
     * RBGlobal.currentMultipleActivationID.
     */
    public Book(int id, String Collection, int Format, String ImageURL, boolean Archive,
            long ModifyDate, int PageCount, long PurchaseDate, double currentPage,
            String Summary, String Title, boolean Synchronizable, boolean ToBeDelete,
            boolean IsOpened, boolean IsBackendDownloaded, long OpenedDate) {
        this.BookID = id;
        this.Collection = Collection;
        this.ImageURL = ImageURL;
        this.Archive = Archive;
        this.ModifyDate = ModifyDate;
        this.OpenedDate = OpenedDate;
        this.PageCount = PageCount;
        this.PurchaseDate = PurchaseDate;
        this.ReadingPosition = currentPage;
        this.Summary = Summary;
        this.Title = Title;
        this.Synchronizable = Synchronizable;
        this.Contributors = null;
        this.ToBeDelete = ToBeDelete;
        this.IsOpened = IsOpened;
        this.IsBackendDownloaded = IsBackendDownloaded;
        this.toc = new ArrayList<Pair<Double, String>>();
        this.Format = Format;
        setIsDRMFree(false);
        if (RBGlobal.currentMultipleActivationID == id) {
            setIsMultipleActivation(true);
        } else {
            setIsMultipleActivation(false);
        }
    }

    /**
     * Try to download the cover, which will be stored.
     */
    public void downloadCover() {
        // No download when imagePathExist() finds a local cover; that check may itself adopt the
        // default cover file and save.
        if (imagePathExist()) {
            return;
        }
        // The target is the default cover path built from BookID, so BookID must be set before
        // this call.
        DownloaderTask downloader = new DownloaderTask("IMAGE_TYPE", getStringImagePath(), this, null);
        downloader.execute();
    }

    /**
     * Builds <COVER_PATH>/<BookID>.png, so BookID 42 ends in /42.png, and returns "" when
     * Constants.COVER_PATH is null. mkdir creates only the last folder, so its parent must already
     * exist.
     */
    public String getStringImagePath() {
        String output = "";
        if (Constants.COVER_PATH != null) {
            File folderPic = new File(Constants.COVER_PATH);
            if (null != folderPic) {
                if (!folderPic.exists()) {
                    folderPic.mkdir();
                }
                output = folderPic.getAbsolutePath() + "/" + BookID + ".png";
            }
        }
        return output;
    }

    /**
     * Deletes each local file that is set and present, without checking the delete results, then
     * removes the bookmarks before the book row so no bookmark row is left pointing at a missing
     * book.
     */
    public void delete() {
        // Remove cover from FS
        if (ImagePath != null) {
            File image = new File(ImagePath);
            if (image.exists()) {
                image.delete();
            }
        }
        // remove book from FS
        if (BookPath != null) {
            File book = new File(BookPath);
            if (book.exists()) {
                book.delete();
            }
        }
        // remove ACSM from FS
        if (AcsmPath != null) {
            File acsm = new File(AcsmPath);
            if (acsm.exists()) {
                acsm.delete();
            }
        }
        RepoManager.getInstance().bookmarks.delete(this);
        RepoManager.getInstance().books.delete(this);
    }

    /**
     * Returns 0 without touching the database when RepoManager has no instance; otherwise it
     * returns the repository's create or update result.
     */
    public int save() {

        if (RepoManager.getInstance() == null) {
            return 0;
        }
        // check that book is not already in DB (instance can be different)
        Book storedBook = RepoManager.getInstance().books.getByID(BookID);

        // Insert versus update depends on BookID alone, so a separate instance carrying the same
        // ID updates the existing row.
        if (storedBook == null) { // Insert the current book

            // Values above 9999999999 are taken as milliseconds: 1500000000000 becomes 1500000000.
            if (ModifyDate > 9999999999L) {
                ModifyDate /= 1000;
            }
            if (PurchaseDate > 9999999999L) {
                PurchaseDate /= 1000;
            }

            if (OpenedDate > 9999999999L) {
                OpenedDate /= 1000;
            } else if (OpenedDate <= 0 || String.valueOf(OpenedDate).length() < 3) {
                OpenedDate = PurchaseDate;
            }
            return RepoManager.getInstance().books.create(this);
        } else { // Update the current book
            // Unset fields are filled from the stored row first, so a partly filled instance does
            // not blank stored columns.
            update(storedBook);

            int result = RepoManager.getInstance().books.update(this);
            // refresh reloads this instance from the row just written.
            RepoManager.getInstance().books.refresh(this);
            return result;
        }
    }

    /**
     * Merges the stored row into this instance. A field that is still null, or 0 for numbers,
     * takes the stored value, and a field already set wins. Dates are scaled to seconds as on
     * insert, and a nonzero stored account replaces this one. setArchive(Archive) runs last, after
     * BookPath has been restored, so archiving a synchronizable book deletes that restored file
     * and blanks the path. Archive must be non-null there, because it is unboxed to boolean.
     */
    private void update(Book storedBook) {
        BookID = storedBook.getBookID();

        if (BookPath == null) {
            BookPath = storedBook.getBookPath();
        }
        // The stored cover is used only when storedBook.imagePathExist() confirms it, and that
        // check can save the stored book.
        if (ImagePath == null && storedBook.imagePathExist()) {
            ImagePath = storedBook.getImagePath();
        }
        if (ImageURL == null) {
            ImageURL = storedBook.getImageURL();
        }
        if (IsDownloading == null) {
            // Download state resets to false when the stored value is null or during the first
            // synchronization; otherwise the stored flag is kept.
            IsDownloading = (storedBook.isDownloading() == null || RBGlobal.isFirstSynchro) ? false : storedBook.isDownloading();
        }

        if (PageCount == 0) {
            PageCount = storedBook.getPageCount();
        }
        if (Summary == null) {
            // A missing summary becomes "" rather than null.
            Summary = storedBook.getSummary() == null ? "" : storedBook.getSummary();
        }

        if (Title == null) {
            Title = storedBook.getTitle();
        }
        if (PurchaseDate == 0) {
            PurchaseDate = storedBook.getPurchaseDate();
        }

        if (Format == 0) {
            Format = storedBook.getFormat();
        }
        if (ModifyDate > 9999999999L) {
            ModifyDate /= 1000;
        }
        if (PurchaseDate > 9999999999L) {
            PurchaseDate /= 1000;
        }

        if (storedBook.getAccount() != 0) {
            setAccount(storedBook.getAccount());
        }

        // Runs after PurchaseDate has been filled and scaled, so the fallback copies a value in
        // seconds.
        if (OpenedDate <= 0 || String.valueOf(OpenedDate).length() < 3) {
            OpenedDate = PurchaseDate;
        }
        // the order is important - as it have a side effect.
        setArchive(Archive);
    }

    /**
     * With ImagePath set, only that file is checked and nothing changes. With ImagePath null, the
     * default path from getStringImagePath() is tried; if that file exists it is adopted and
     * saved, so this query can write to the database.
     */
    public boolean imagePathExist() {

        boolean isExist = false;
        isExist = (ImagePath != null);
        if (isExist) {
            isExist = new File(ImagePath).exists();
        }
        // look for default cover location
        else {
            String imagePath = getStringImagePath();
            if (new File(imagePath).exists()) {
                isExist = true;
                ImagePath = imagePath;
                save();
            }
        }
        return isExist;
    }

    @Override
    public String toString() {
        return Title;
    }

    public String getBookPath() {
        return BookPath;
    }

    /**
     * Copies in 1024-byte chunks and overwrites dst; read returns -1 at end of stream, which ends
     * the loop.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();

    }

    /**
     * Set the path to the book file, possibly moving it inside the app
     * internal, "protected" storage.
     *
     * @param BookPath    Path to the file
     * @param switchPaths If "true", move the file to the internal storage,
     *                    deleting the original after it is copied
     */
    public void setBookPath(String BookPath, boolean switchPaths) {
        if (switchPaths) {
            // From here BookPath means the parameter, rewritten to the same file name under
            // Constants.BOOK_PATH; the field is assigned only at the end of the method.
            File file = new File(BookPath);
            BookPath = Constants.BOOK_PATH + "/" + file.getName();
            File newFile = new File(BookPath);
            try {
                copy(file, newFile);
                // The original is deleted only after copy returns without an IOException; on
                // failure the original and any partial copy both stay, and the exception is
                // reported.
                file.delete();
                // The extension is the text after the last dot, matched without regard to case:
                // novel.PDF gives PDF. Any other extension skips save().
                String[] filenameArray = BookPath.split("\\.");
                String extension = filenameArray[filenameArray.length - 1];
                if (extension.equalsIgnoreCase("pdf")) {
                    setIsPDF(true);
                    save();
                } else if (extension.equalsIgnoreCase("epub")) {
                    setIsPDF(false);
                    save();
                }
            } catch (IOException e) {
                e.printStackTrace();
                BugSenseHandler.sendException(e);
            }
        }
        // did download finish? remove acsmPath flag
        setAcsmPath("");


        // did download finish? remove download progress bar flag
        if (!BookPath.isEmpty()) {
            // A non-empty path marks the download as finished; an empty path leaves the flag
            // unchanged.
            setIsDownloading(false);
        }

        this.BookPath = BookPath;
    }

    /**
     * Uses "" rather than null: isDownloaded() reads it as not downloaded, and update() will not
     * refill it from the stored row.
     */
    public void removeBookPath() {
        this.BookPath = "";
    }

    /**
     * Returns the local cover path when its file exists, otherwise the remote ImageURL, which may
     * be null.
     */
    public String getImagePath() {
        String output = ImagePath;
        if (!imagePathExist()) {
            output = null;
        }
        if (output == null) {
            output = ImageURL;
        }
        return output;
    }

    public String getUrlPath() {
        return ImageURL;
    }

    public void setImagePath(String imagePath) {
        this.ImagePath = imagePath;
    }

    /**
     * True only for a non-null, non-empty path.
     */
    public Boolean isDownloaded() {
        return (BookPath != null && BookPath.length() != 0) ? (BookPath.length() != 0)
                : false;
    }

    public int getPageCount() {
        return PageCount;
    }

    public void setPageCount(int numberOfPage) {
        this.PageCount = numberOfPage;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public double getReadingPosition() {
        return ReadingPosition;
    }

    public void setReadingPosition(double currentPage) {
        this.ReadingPosition = currentPage;
    }

    public int getBookID() {
        return BookID;
    }

    public String getSummary() {
        return Summary;
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Null counts as false. A book still flagged as downloading that already has a path is cleared
     * and saved, so this getter can write to the database.
     */
    public Boolean isDownloading() {
        if (IsDownloading == null) {
            IsDownloading = false;
        }

        if (IsDownloading && isDownloaded()) {
            IsDownloading = false;
            save();
        }

        return IsDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        IsDownloading = isDownloading;
    }

    /**
     * Queries the link table once and caches the list until setContributors replaces or clears it.
     */
    public List<Contributor> getContributors() {
        if (Contributors == null) {
            Contributors = RepoManager.getInstance().booksContributors.getByBook(this);
        }
        return Contributors;
    }

    public void setContributors(List<Contributor> contributors) {
        Contributors = contributors;
    }

    /**
     * Always queries afresh, ignoring the cache. Two contributors give "A B, C D, ", which is
     * trimmed and loses its final comma to become "A B, C D"; no contributors gives "".
     */
    public String getContributorsString() {
        String output = "";
        List<Contributor> contributors = RepoManager.getInstance().booksContributors.getByBook(this);
        for (Contributor contributor : contributors) {
            output += contributor.getFirstName() + " " + contributor.getLastName() + ", ";
        }
        return output.trim().endsWith(",") ? output.trim().substring(0, output.trim().length() - 1) : output.trim();
    }

    public String getCollection() {
        return Collection;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.PurchaseDate = purchaseDate;
    }

    public long getPurchaseDate() {
        return PurchaseDate;
    }

    public Boolean isArchive() {
        return Archive;
    }

    /**
     * Flag any book to be archived (or unarchived)
     *
     * Archiving a synchronizable book also deletes its file from FS.
     * @param archive archiving flag
     */
    public void setArchive(boolean archive) {
        Archive = archive;
        // Only archiving a synchronizable book that has a path deletes the file; unarchiving just
        // clears the flag and leaves files alone.
        if (archive && BookPath != null && this.Synchronizable) {
            File file = new File(BookPath);
            file.delete();

            BookPath = "";
            IsDownloading = false;
            // If this book is the globally current one, that reference is dropped so it no longer
            // points at the deleted file.
            if ((RBGlobal.currentBook != null) && (RBGlobal.currentBook.getBookID() == this.BookID))
                RBGlobal.currentBook = null;
        }
    }

    public Boolean isDRMFree() {
        return IsDRMFree;
    }

    public void setIsDRMFree(boolean IsDRMFree) {
        this.IsDRMFree = IsDRMFree;
    }

    public void setIsMultipleActivation(boolean IsMultipleActivation) {
        this.IsMultipleActivation = IsMultipleActivation;
    }

    /**
     * Null defaults to false, and the default is kept.
     */
    public Boolean getIsMultipleActivation() {
        if (IsMultipleActivation == null) {
            IsMultipleActivation = false;
        }
        return IsMultipleActivation;
    }

    // Format 2 is PDF, format 1 is EPUB
    public Boolean isPDF() {
        return Format == 2;
    }

    public Boolean setIsPDF(boolean isPDF) {
        return (isPDF) ? Format == 2 : Format == 1;
    }

    public int getFormat() {
        return Format;
    }

    public long getOpenedDate() {
        return OpenedDate;
    }

    /**
     * Stores the current time in seconds since the epoch, the unit that save() normalizes to.
     */
    public void updateOpenedDate() {
        Date date = new Date();
        this.OpenedDate = date.getTime() / 1000;
    }

    public long getModifyDate() {
        return ModifyDate;
    }

    /**
     * Set the modify date to the current time, in seconds.
     */
    public void updateModifyDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Atlantic/Azores"));
        this.ModifyDate = calendar.getTimeInMillis() / 1000;
    }

    public void setIsOpened(boolean isOpened) {
        this.IsOpened = isOpened;
    }

    public boolean isOpened() {
        return this.IsOpened;
    }

    public void setAccount(int account) {
        this.Account = account;
    }

    public int getAccount() {
        return Account;
    }

    public void setSynchronizable(boolean Synchronizable) {
        this.Synchronizable = Synchronizable;
    }

    public boolean getSynchronizable() {
        return this.Synchronizable;
    }

    public boolean isToBeDelete() {
        return this.ToBeDelete;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    /**
     * Clears the cached list so the next getContributors() call queries again.
     */
    public void setContributors(String contributorsStr) {
        this.Contributors = null;
    }

    public void setFormat(int Format) {
        this.Format = Format;
    }

    public void setSummary(String Summary) {
        this.Summary = Summary;
    }

    public String getAcsmPath() {
        return AcsmPath;
    }

    public void setAcsmPath(String acsmPath) {
        this.AcsmPath = acsmPath;
    }


    public void setIsBackendDownloaded(boolean isBackendDownloaded) {
        this.IsBackendDownloaded = isBackendDownloaded;
    }

    public boolean IsBackendDownloaded() {
        return this.IsBackendDownloaded;
    }

    /**
     * Add a TOC entry starting at the given position.
     */
    public void addChapter(double link, String title) {
        // Appends without sorting, so chapters must be added in ascending position order for
        // getChapter() to find the right one.
        this.toc.add(new Pair(link, title));
    }

    /**
     * @param anchor - position in the book
     * @return - chapter name
     * turn anchor to chapter name
     */
    public String getChapter(double anchor) {

        String chapterName = null;
        // if there is no TOC - return empty string (no chapter)
        if (toc.size() == 0)
            chapterName = "";
            // if there only one entry in TOC - return this name, if anchor more than it
        else if (toc.size() == 1 && anchor > toc.get(0).first) {
            chapterName = toc.get(0).second;
        }
        // if anchor is after the last chapter - return last chapter's name
        else if (anchor > toc.get(toc.size() - 1).first) {
            // An anchor past the last entry, such as 25 with the last entry at 20, gives the last
            // title.
            chapterName = toc.get(toc.size() - 1).second;
        }
        // if anchor between 2 chapters - return the previous chapter (where you reading now)
        else {
            // Finds the first entry after the anchor and returns the one before it. With entries
            // at 0, 10 and 20 named A, B and C, anchor 15 gives B and anchor -1 gives A. Anchor 20
            // matches nothing and ends as "", as does a single entry with the anchor at or before
            // it.
            for (int i = 1; i < toc.size(); i++) {
                if (anchor < toc.get(i).first) {
                    chapterName = toc.get(i - 1).second;
                    break;
                }
            }
        }
        //on general fail
        if (chapterName == null)
            chapterName = "";
        return chapterName;
    }
}
