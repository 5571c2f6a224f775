package com.calvirio.lecture.database.repo;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.calvirio.lecture.database.DatabaseHelper;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.models.BooksContributors;
import com.calvirio.lecture.database.models.Contributor;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.parse.BookResponse;
import com.calvirio.lecture.utils.parse.BookmarkParser;
import com.calvirio.lecture.utils.parse.HighlightsParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * A class for performing CRUD actions on the Book table of the database.
 *
 * @see RepoManager
 * @see Book
 */
public class RepoBooks {
    // Members
    private Dao<Book, Integer> bookDao;

    /**
     * Constructor.
     * DatabaseHelper object must be initialized before it is passed as parameter.
     *
     * @param dbh DatabaseHelper - initialized database helper instance
     * @see RepoManager
     * @see DatabaseHelper
     */
    public RepoBooks(DatabaseHelper dbh) {
        // If the DAO cannot be obtained, bookDao stays null.
        try {
            bookDao = dbh.getBookDao();
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
    }

    /**
     * Returns the number of rows found by the refresh, or 0 on a SQLException.
     */
    public int refresh(Book book) {
        int result = 0;
        try {
            result = bookDao.refresh(book);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return result;
    }

    public int delete(Book book) {
        int result = 0;
        try {
            result = bookDao.delete(book);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return result;
    }

    /**
     * Returns false only for the two iOS user guide titles, compared ignoring case. Both language
     * branches apply the same test, so the device language does not change the result.
     */
    private boolean isUserGuideForThisDeviceAndLanguage(String title) {

        boolean result = true;

        String currentLang = Locale.getDefault().getLanguage();
        if(currentLang.equalsIgnoreCase("fr")) {
            if(title.equalsIgnoreCase("User Guide iOS") || title.equalsIgnoreCase( "Guide de l'utilisateur iOS")) {
                result = false;
            } else {
                result = true;
            }
        } else {
            if(title.equalsIgnoreCase("User Guide iOS") || title.equalsIgnoreCase( "Guide de l'utilisateur iOS")) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Applies a server book list in two passes. The first pass runs outside the batch and removes
     * books that are flagged for deletion and exist locally. Each response in that pass is guarded
     * on its own, so one failure does not stop the others. The second pass saves everything else
     * inside a single ORMLite batch call.
     */
    public void batchSave(final List<BookResponse> list, final Book currentBook) {
        for(BookResponse response : list) {
            try {
                Book book = response.getBook();
                // Se il mark che indica l enessita di scancellarlo e' a true,
                // si chiede quel libro dal database, e se e' presente.
                if(book.isToBeDelete() && this.getByID(book.getBookID()) != null) {
                    // Saving first stores the server copy with its delete mark, and the row is
                    // then removed.
                    book.save(); // salva il libro con il mark nel database
                    book.delete(); // che poi viene cancellato
                }
            } catch (Exception e) {
                Log.d("bd", e.getMessage());
                BugSenseHandler.sendException(e);
            }
        }

        try {
            // An exception inside the batch stops processing of the remaining responses. It is
            // logged and reported, not rethrown.
            bookDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for(BookResponse response : list) {
                        Book book = response.getBook();

                        // When the server copy is the book currently open, the larger reading
                        // position is kept. For example, server 40 and local 55 leaves 55, so a
                        // lower server value never moves the reader back.
                        if(currentBook != null && book.getBookID() == currentBook.getBookID()) {
                            if(book.getReadingPosition() < currentBook.getReadingPosition()) {
                                book.setReadingPosition(currentBook.getReadingPosition());
                            }
                        }

                        // Books flagged for deletion were handled in the first pass and are
                        // skipped here. A book with a null title is saved; any other title must
                        // pass the user-guide filter.
                        if(!book.isToBeDelete() && (book.getTitle() == null || isUserGuideForThisDeviceAndLanguage(book.getTitle()))) {
                            book.save();

                            if(response.getBookmarks() != null ) {
                                for(BookmarkParser bookmarkParser : response.getBookmarks()) {
                                    Bookmark bookmark = bookmarkParser.getBookmark();
                                    // In caso di un bookmark. Prime di tutto bisogna
                                    // controllare se e' da cancellare. Se si, chiediamo quel bookmark
                                    // del database e lo cancelliamo. Sono non e' piu' presente
                                    // nel database non faciamo niente.
                                    if(bookmark.isMarkForDelete()) {
                                        // The book is set before delete and save so the row links
                                        // to the book saved just above.
                                        bookmark.setBookId(book);
                                        bookmark.delete();
                                    }
                                    // Se non e' presente nel database lo aggiungiamo.
                                    // In caso di un aggiornamento lui stesso controllera' se e' necessario o meno.
                                    else {
                                        // A bookmark with no start location is stored as a blank
                                        // entry marked for delete instead of being dropped.
                                        // getToBeSynchronize therefore still returns it.
                                        if(bookmark.getStartLocation() == null) {
                                            bookmark.setStartLocation("");
                                            bookmark.setEndLocation("");
                                            bookmark.setText("");
                                            bookmark.setUserNote("");
                                            bookmark.setIsMarkForDelete(true);
                                        }

                                        bookmark.setBookId(book);
                                        bookmark.save();
                                    }
                                }

                                // Highlights are processed only inside the bookmarks null check,
                                // so the highlights of a response without bookmarks are ignored.
                                for(HighlightsParser highlightsParser: response.getHighlights()) {
                                    Bookmark bookmark = highlightsParser.getBookmark();
                                    // In caso di un bookmark. Prime di tutto bisogna
                                    // controllare se e' da cancellare. Se si, chiediamo quel bookmark
                                    // del database e lo cancelliamo. Sono non e' piu' presente
                                    // nel database non faciamo niente.
                                    if(bookmark.isMarkForDelete()) {
                                        bookmark.setBookId(book);
                                        bookmark.delete();
                                    }
                                    // Se non e' presente nel database lo aggiungiamo.
                                    // In caso di un aggiornamento lui stesso controllera' se e' necessario o meno.
                                    else {
                                        // Highlights test for a null or empty start location where
                                        // bookmarks test for null only. Both paths end with blank
                                        // fields and the delete mark set.
                                        if(bookmark.getStartLocation() == null || bookmark.getStartLocation().contentEquals("")) {
                                            bookmark.setStartLocation("");
                                            bookmark.setEndLocation("");
                                            bookmark.setText("");
                                            bookmark.setUserNote("");
                                            bookmark.setIsMarkForDelete(true);
                                        }

                                        bookmark.setBookId(book);
                                        bookmark.save();
                                    }
                                }
                            }

                            if(response.getContributors() != null ) {
                                for(Contributor contributor : response.getContributors()) {

                                    // Null names are replaced by empty strings before the
                                    // contributor is saved.
                                    if(contributor.getFirstName() == null) contributor.setFirstName("");
                                    if(contributor.getLastName() == null) contributor.setLastName("");

                                    contributor.save();

                                    // One link row is saved per contributor for this book.
                                    BooksContributors booksContributors = new BooksContributors(book, contributor);
                                    booksContributors.save();
                                }
                            }

                        }

                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.d("bd", e.getMessage());
            BugSenseHandler.sendException(e);
        }
    }

    /**
     * Creates a new record in the database for the provided Book object.
     *
     * @param model Book - instance to save the Book record to the database
     * @return int - Number of rows affected
     * @see Book
     */
    public int create(Book model) {
        // 0 when the insert fails.
        int rowCreated = 0;
        try {
            rowCreated = bookDao.create(model);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return rowCreated;
    }

    /**
     * UPDATE a record in the db.
     *
     * @return int - Number of rows affected
    */
    public int update(Book model) {
        int rowUpdated = 0;
        try {
            rowUpdated = bookDao.update(model);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return rowUpdated;
    }

    /**
     * Loads the Contributors of the provided Book from the database and attaches them to it.
     *
     * @param book Book - a Book to be used to retrieve the Contributors.
     * @see RepoManager
     * @see Book
     */

    private void addBookContributors(Book book) {
        // Runs one extra query per book, so every list method that calls this costs one query per
        // returned book.
        book.setContributors(RepoManager.getInstance().booksContributors.getByBook(book));
    }

    /**
     * Provides access to the Book object as per the provided reference,
     * by querying the database for a matching ID (PRIMARY_KEY),
     * otherwise null is returned.
     *
     * @param bookID int - reference position to be used to retrieve the Book object
     * @return Book - The Book object struct at the provided position instance
     * @see RepoManager
     * @see Book
     */
    public Book getByID(int bookID) {
        // null both when no book has this id and when the query fails.
        Book obj = null;
        try {
            obj = bookDao.queryForId(bookID);

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);

        }
        return obj;
    }

    /**
     * Provides access to the first Book object matching the provided path parameter,
     * by querying the database for a matching path string,
     * otherwise null is returned.
     *
     * @param bookPath String - path to be used to retrieve the Book object
     * @return Book - The Book object struct at the provided path instance
     * @see RepoManager
     * @see Book
     */
    public Book getByPath(String bookPath) {
        Book book = null;
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            qBuilder.where().eq("BookPath", bookPath);
            PreparedQuery<Book> preparedQuery = qBuilder.prepare();
            // Only the first match is returned when several rows share the path.
            book = bookDao.queryForFirst(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return book;
    }

    /**
     * Provides access to the first Book object matching the provided ACSM path parameter,
     * by querying the database for a matching path string,
     * otherwise null is returned.
     *
     * @param bookPath String - path to be used to retrieve the Book object
     * @return Book - The Book object struct at the provided path instance
     * @see RepoManager
     * @see Book
     */
    public Book getByACSM(String bookPath) {
        Book book = null;
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            qBuilder.where().eq("AcsmPath", bookPath);
            PreparedQuery<Book> preparedQuery = qBuilder.prepare();
            // Only the first match is returned when several rows share the ACSM path.
            book = bookDao.queryForFirst(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return book;
    }

    public List<Book> getSynchronizable() {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Synchronizable", true);
            where.and();

            where.ge("ModifyDate", (Persistent.getLastSync() / 1000));

            PreparedQuery<Book> preparedQuery = qBuilder.prepare();
            books = bookDao.query(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }

    /**
     * Failures here are logged but not sent to BugSense, and contributors are not attached.
     */
    public List<Book> getBooksForCovers() {

        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Synchronizable", true);
            PreparedQuery<Book> preparedQuery = qBuilder.prepare();
            books = bookDao.query(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
        }
        return books;}

    /**
     * Provides access to the Book object list by querying the database for all the values in the database.
     * In the case of no record found then this operation returns a list of 0 length.
     *
     * @return List<Book> - list which has all the Books in the database
     * @see Book
     */
    public List<Book> getAll() {
        // Any exception, not only SQLException, falls back to the empty list. Contributors are not
        // attached here.
        List<Book> results = new ArrayList<Book> ();

        try {
            results = bookDao.queryForAll();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        return results;
    }

    /**
     * Provides access to the Book object list by querying database for values matching the archive flag.
     * In the case of no record found then this operation returns a list of 0 length.
     *
     * @return List<Book> - list which has Books that match the archive flag
     * @see Book
     */
    public List<Book> getList(boolean archive) {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Archive", archive);
            PreparedQuery<Book> preparedQuery = qBuilder.prepare();

            books = bookDao.query(preparedQuery);
            for (Book book : books) {
                addBookContributors(book);
            }
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }

    /**
     * Provides access to the Book object list by querying database for values matching the archive flag
     * where the collection field is not empty.
     * In the case of no such record is found then this operation returns a list of 0 length.
     *
     * @return List<Book> - list which has Books that match the archive flag, and have a collection name attached to them
     * @see Book
     */
    public List<Book> getListWithCollection(boolean archive) {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Archive", archive);
            where.and();
            where.ne("Collection", "");

            PreparedQuery<Book> preparedQuery = qBuilder.prepare();

            books = bookDao.query(preparedQuery);
            for (Book book : books) {
                addBookContributors(book);
            }
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }

    public List<Book> getDownloadingBooks() {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            // Downloading books that have no local path yet
            where.eq("IsDownloading", true);
            where.and();
            where.eq("BookPath", "");

            PreparedQuery<Book> preparedQuery = qBuilder.prepare();

            books = bookDao.query(preparedQuery);
            for (Book book : books) {
                addBookContributors(book);
            }
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }

    public List<Book> getDownloadedBooks() {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            // Only books with a local path
            where.ne("BookPath", "");
            PreparedQuery<Book> preparedQuery = qBuilder.prepare();
            books = bookDao.query(preparedQuery);
            for (Book book : books) {
                addBookContributors(book);
            }
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }


    /**
     * Provides access to the Book object list matching the archive flag, sorted by opened date.
     * In the case of no record found then this operation returns a list of 0 length.
     *
     * @return List<Book> - list which has Books that match the archive flag
     * @see Book
     */
    public List<Book> getAllSortByDate(boolean asc, boolean archive) {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Archive", archive);
            // asc true puts the oldest OpenedDate first.
            qBuilder.orderBy("OpenedDate", asc);
            PreparedQuery<Book> pq = qBuilder.prepare();

            books = bookDao.query(pq);
            for (Book book : books) {
                addBookContributors(book);
            }
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }

    public boolean hasCollection() {
        long rowsCount = 0;
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Archive", false);
            where.and();
            where.ne("Collection", "");
            // setCountOf makes the prepared query return COUNT(*) for countOf instead of rows.
            qBuilder.setCountOf(true);
            PreparedQuery<Book> pq = qBuilder.prepare();

            rowsCount = bookDao.countOf(pq);

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        // True when at least one non-archived book has a non-empty collection.
        return rowsCount == 0 ? false : true;
    }

    /**
     * Provides access to the non archived Book object list, sorted by title.
     * In the case of no record found then this operation returns a list of 0 length.
     *
     * @return List<Book> - list which has Books that are not archived
     * @see Book
     */
    public List<Book> getAllSortByTitle() {
        List<Book> books = new ArrayList<Book> ();
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            Where<Book, Integer> where = qBuilder.where();
            where.eq("Archive", false);

            // Ascending by Title, limited to non-archived books.
            qBuilder.orderBy("Title", true);
            PreparedQuery<Book> pq = qBuilder.prepare();

            books = bookDao.query(pq);
             for (Book book : books) {
                 addBookContributors(book);
             }
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return books;
    }

    public long countUserTotalDownloadedBook() {
        long rowsCount = 0;
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            qBuilder.setCountOf(true);
            Where<Book, Integer> where = qBuilder.where();
            where.eq("IsBackendDownloaded", true);
            PreparedQuery<Book> pq = qBuilder.prepare();

            rowsCount = bookDao.countOf(pq);

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return rowsCount;
    }

    public long countAllBook() {
        long rowsCount = 0;
        try {
            QueryBuilder<Book, Integer> qBuilder = bookDao.queryBuilder();
            qBuilder.setCountOf(true);
            PreparedQuery<Book> pq = qBuilder.prepare();

            rowsCount = bookDao.countOf(pq);

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return rowsCount;
    }

}
