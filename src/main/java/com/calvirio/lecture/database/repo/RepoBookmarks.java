package com.calvirio.lecture.database.repo;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.calvirio.lecture.database.DatabaseHelper;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;

import java.sql.SQLException;
import java.util.List;

/**
 * A class for performing CRUD actions on the Bookmark table of the database.
 *
 * @see RepoManager
 * @see Bookmark
 */
public class RepoBookmarks {
    // Members
    private Dao<Bookmark, Integer> bookmarkDao;
    private Dao<Book, Integer> bookDao;

    /**
     * Constructor.
     * DatabaseHelper object must be initialized before it is passed as parameter.
     *
     * @param dbh DatabaseHelper - initialized database helper instance
     * @see RepoManager
     * @see DatabaseHelper
     */
    public RepoBookmarks(DatabaseHelper dbh) {
        // If getBookmarkDao throws, getBookDao is never called and both DAOs stay null.
        try {
            bookmarkDao = dbh.getBookmarkDao();
            bookDao = dbh.getBookDao();
        } catch (SQLException sql) {
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
    }

    /**
     * Creates/Updates the provided Bookmark object to the database.
     * It creates a new record if it's there is no matching record otherwise it updates an existing one.
     *
     * @param model Bookmark - instance to save the Bookmark record to the database
     * @return boolean - value which defines if the operation was successful
     * @see Bookmark
     */
    public boolean createOrUpdate(Bookmark model) {
        // Starts as neither created nor updated, so any SQLException makes the method return
        // false.
        Dao.CreateOrUpdateStatus status = new Dao.CreateOrUpdateStatus(false, false, 0);
        try {
            status = bookmarkDao.createOrUpdate(model);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return status.isCreated() || status.isUpdated();
    }

    /**
     * Deletes the provided Bookmark object from the database.
     * It deletes the record if it's there is a matching one, otherwise no action is performed.
     *
     * @param model Bookmark - instance to delete the Bookmark record from the database
     * @return int - number of successfully deleted records
     * @see Bookmark
     */
    public int delete(Bookmark model) {
        // 0 is returned both when no row matched and when the delete failed.
        int rowsDeleted = 0;
        try {
            rowsDeleted = bookmarkDao.delete(model);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return rowsDeleted;
    }

    public int delete(Book book) {
        int rowsDeleted = 0;
        try {
            DeleteBuilder<Bookmark, Integer> dbd = bookmarkDao.deleteBuilder();
            Where<Bookmark, Integer> where = dbd.where();
            where.eq("BookID", book);
            rowsDeleted = dbd.delete();
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }
        return rowsDeleted;
    }

    /**
     * Provides access to the Bookmark object as per the provided reference,
     * by querying the database for a matching database record to the id,
     * otherwise an empty Bookmark object is returned.
     *
     * @param id Bookmark - reference position to be used to retrieve the Bookmark object
     * @return Bookmark - The Bookmark object struct at the provided position instance
     * @see RepoManager
     * @see Bookmark
     */
    public Bookmark getByReference(int id) {
        Bookmark obj;
        try {
            obj = bookmarkDao.queryForId(id);
            if (obj == null) {
                return new Bookmark();
            }
            // Reloads the related Book's columns from its table, so the returned bookmark carries
            // the Book's current values.
            bookDao.refresh(obj.getBook());
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
            // On a SQLException the caller gets a new empty Bookmark instead of null.
            obj = new Bookmark();
        }

        return obj;
    }

    /**
     * Provides access to the Bookmark object list by querying database for non deleted values,
     * and matching the provided book object.
     * In the case of no record found then this operation returns a list of 0 length.
     *
     * @return List<Bookmark> - list which has Bookmarks that are not marked for deletion
     * @see Bookmark
     */
    public List<Bookmark> getByBook(Book book) {

        // Stays null when the query fails, so callers get null on error rather than an empty list.
        List<Bookmark> bookmarks = null;
        try {
            QueryBuilder<Bookmark, Integer> qBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qBuilder.where();
            where.eq("BookID", book);
            where.and();
            where.eq("IsMarkForDelete", false);
            // false sorts CreationDate descending, newest first.
            qBuilder.orderBy("CreationDate", false);
            PreparedQuery<Bookmark> preparedQuery = qBuilder.prepare();

            bookmarks = bookmarkDao.query(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }

        return bookmarks;
    }

    /**
     * Unlike getByBook, this returns every bookmark of the book, including those marked for
     * delete, so the sync sees pending deletions. Returns null on any error.
     */
    public List<Bookmark> getByBookForSync(Book book) {
        try {
            QueryBuilder<Bookmark, Integer> qBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qBuilder.where();
            where.eq("BookID", book);
            PreparedQuery<Bookmark> preparedQuery = qBuilder.prepare();

            return bookmarkDao.query(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }

        return null;
    }

    /**
     * Provides access to the Bookmark object list by querying database for values that are
     * marked for deletion or have no server BookmarkID yet.
     * In the case of no record found then this operation returns a list of 0 length.
     *
     * @return List<Bookmark> - list which has Bookmarks that still need to be synchronized
     * @see Bookmark
     */
    public List<Bookmark> getToBeSynchronize() {
        try {
            QueryBuilder<Bookmark, Integer> qBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qBuilder.where();
            // Get only the deleted value
            where.eq("IsMarkForDelete", true);
            where.or();
            where.eq("BookmarkID", 0);
            PreparedQuery<Bookmark> preparedQuery = qBuilder.prepare();
            return bookmarkDao.query(preparedQuery);
        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        // null, not an empty list, signals a failed query.
        return null;
    }

    /**
     * Finds an existing bookmark before a save, in two steps. The first query matches Position
     * against position, then keeps the first row whose StartLocation equals startLocation and whose
     * EndLocation equals endLocation. Rows marked for delete are not filtered out here, unlike in
     * getByBookPosition and getByBookLocation. Returns null when nothing matches or a SQLException
     * occurs.
     */
    public Bookmark getByBookForSave(Book book, double position, String startLocation, String endLocation) {
        Bookmark bookmarkResult = null;

        try {
            QueryBuilder<Bookmark, Integer> qBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qBuilder.where();
            where.eq("BookID", book);
            where.and();
            where.eq("Position", position);
            PreparedQuery<Bookmark> preparedQuery = qBuilder.prepare();

            List<Bookmark> bookmarkResults = bookmarkDao.query(preparedQuery);
            for(Bookmark b : bookmarkResults) {
                if(b.getStartLocation().contentEquals(startLocation) && b.getEndLocation().contentEquals(endLocation)) {
                    bookmarkResult = b;
                    break;
                }
            }

            // The fallback ignores Position and matches only on book, StartLocation and
            // EndLocation. It is skipped when startLocation is empty, so position-only entries never
            // match through it.
            if(bookmarkResult == null && !startLocation.contentEquals("")) {
                qBuilder = bookmarkDao.queryBuilder();
                where = qBuilder.where();
                where.eq("BookID", book);
                where.and();
                where.eq("StartLocation", startLocation);
                where.and();
                where.eq("EndLocation", endLocation);
                preparedQuery = qBuilder.prepare();

                bookmarkResult = bookmarkDao.queryForFirst(preparedQuery);
            }

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return bookmarkResult;

    }
    public Bookmark getByBookPosition(Book book, double position) {

        Bookmark bookmarkResult = null;

        try {

            QueryBuilder<Bookmark, Integer> qBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qBuilder.where();
            where.eq("BookID", book);
            where.and();
            where.eq("IsMarkForDelete", false);
            where.and();
            where.eq("Position", (int) position);
            where.and();
            where.eq("StartLocation", "");

            PreparedQuery<Bookmark> preparedQuery = qBuilder.prepare();
            bookmarkResult = bookmarkDao.queryForFirst(preparedQuery);

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return bookmarkResult;
    }

    public Bookmark getByBookLocation(Book book, String startLocation, String endLocation) {

        Bookmark bookmarkResult = null;

        try {

            QueryBuilder<Bookmark, Integer> qBuilder = bookmarkDao.queryBuilder();
            Where<Bookmark, Integer> where = qBuilder.where();
            where.eq("BookID", book);
            where.and();
            where.eq("StartLocation", startLocation);
            where.and();
            where.eq("EndLocation", endLocation);
            where.and();
            where.eq("IsMarkForDelete", false);

            PreparedQuery<Bookmark> preparedQuery = qBuilder.prepare();
            bookmarkResult = bookmarkDao.queryForFirst(preparedQuery);

            if(bookmarkResult != null) {
                // Replaces the bookmark's Book with the full row loaded by id. If no book has that
                // id, getByID returns null and the bookmark's book becomes null.
                bookmarkResult.setBookId(RepoManager.getInstance().books.getByID(book.getBookID()));
            }

        } catch (SQLException sql) {
            Log.e(getClass().getSimpleName(), sql.getMessage());
            sql.printStackTrace();
            BugSenseHandler.sendException(sql);
        }

        return bookmarkResult;
    }
}
