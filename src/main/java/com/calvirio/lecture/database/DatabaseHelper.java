/*
 * Creates all four tables when the database is first opened. On any version change it drops them,
 * newest dependent first, and creates them again. Each DAO is fetched lazily, cached in its field,
 * and cleared on close. A failure while creating or dropping tables is logged and rethrown
 * unchecked, so the open fails; a failure while clearing rows is only logged.
 */
package com.calvirio.lecture.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.models.BooksContributors;
import com.calvirio.lecture.database.models.Contributor;
import com.calvirio.lecture.globals.Constants;

import java.sql.SQLException;

/**
 * Opens the local database (Constants.DB_NAME) and hands out the DAOs of its four tables: Book,
 * Bookmark, Contributor and BooksContributors.
 *
 * @see com.calvirio.lecture.database.repo.RepoManager
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Tables in creation order; they are dropped in the reverse order.
     */
    private static final Class<?>[] TABLES = {
            Book.class, Contributor.class, Bookmark.class, BooksContributors.class };

    /**
     * Each DAO field stays null until its getter first runs, and becomes null again after close.
     */
    private Dao<Book, Integer> bookDao = null;
    private Dao<Bookmark, Integer> bookmarkDao = null;
    private Dao<Contributor, Integer> contributorDao = null;
    private Dao<BooksContributors, Integer> booksContributorDao = null;

    public DatabaseHelper(Context context) {
        super(context, Constants.DB_NAME, null, Constants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure on one table ends the loop, so the tables before it stay created.
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "Can't create database", e);
            // The exception is wrapped because onCreate cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * No schema has been replaced yet: an older version is dropped and created again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        // oldVersion and newVersion are not read, so every stored row is lost on any change, for
        // example from version 3 to 4.
        dropTables(connectionSource);
        onCreate(database, connectionSource);
    }

    public Dao<Book, Integer> getBookDao() throws SQLException {
        // getDao is called only on first use; later calls return the cached instance.
        if (bookDao == null) {
            bookDao = getDao(Book.class);
        }
        return bookDao;
    }

    public Dao<Bookmark, Integer> getBookmarkDao() throws SQLException {
        if (bookmarkDao == null) {
            bookmarkDao = getDao(Bookmark.class);
        }
        return bookmarkDao;
    }

    public Dao<Contributor, Integer> getContributorDao() throws SQLException {
        if (contributorDao == null) {
            contributorDao = getDao(Contributor.class);
        }
        return contributorDao;
    }

    public Dao<BooksContributors, Integer> getBooksContributorDao() throws SQLException {
        if (booksContributorDao == null) {
            booksContributorDao = getDao(BooksContributors.class);
        }
        return booksContributorDao;
    }

    /**
     * Deletes every row of every table; the tables stay.
     */
    public void clearDataBase() {
        try {
            for (Class<?> table : TABLES) {
                // The first table that fails to clear ends the loop, so the later tables keep
                // their rows, and the caller is not told of the failure.
                TableUtils.clearTable(getConnectionSource(), table);
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "Can't clear database", e);
        }
    }

    /**
     * Drops every table and creates them again, empty.
     */
    public void reCreateDatabase() {
        dropTables(getConnectionSource());
        // onCreate reads only the connection source and never uses the database argument.
        onCreate(getWritableDatabase(), getConnectionSource());
    }

    private void dropTables(ConnectionSource connectionSource) {
        try {
            for (int i = TABLES.length - 1; i >= 0; i--) {
                // Dropping BooksContributors first, then Bookmark, Contributor and Book, undoes
                // the creation order. The true argument makes ORMLite ignore errors such as a
                // missing table, so the loop goes on to the next table.
                TableUtils.dropTable(connectionSource, TABLES[i], true);
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the connection; the DAOs are fetched again on the next use.
     */
    @Override
    public void close() {
        super.close();
        bookDao = null;
        bookmarkDao = null;
        contributorDao = null;
        booksContributorDao = null;
    }
}
