package com.calvirio.lecture.database.repo;

import android.content.Context;

import com.calvirio.lecture.database.DatabaseHelper;

import java.sql.SQLException;

/**
 * Manager for all Repositories
 * 
 */
public class RepoManager {
    /**
     * Null until initRepo runs, and null again after clearDatabase or reCreateDatabase.
     * getInstance does not create it.
     */
    private static RepoManager instance = null;

    private final DatabaseHelper db;

    public RepoBooks books;
    public RepoBookmarks bookmarks;
    public RepoContributors contributors;
    public RepoBooksContributors booksContributors;

    /**
     * All four repositories share this one DatabaseHelper.
     */
    private RepoManager(Context context) {
        this.db = new DatabaseHelper(context);

        this.books = new RepoBooks(this.db);
        this.bookmarks = new RepoBookmarks(this.db);
        this.contributors = new RepoContributors(this.db);
        this.booksContributors = new RepoBooksContributors(this.db);
    }

    /**
     * Initialize the RepoManager singleton
     * 
     * @param context
     */
    synchronized public static void initRepo(Context context) {

        // While an instance exists, later calls are ignored along with their context.
        if ( null == instance ) {
            instance = new RepoManager(context);
        }

    }

    /**
     * Get the instance of the RepoManager singleton
     * 
     * @return {@link RepoManager} instance
     */
    synchronized public static RepoManager getInstance() {
        return instance;
    }

    /**
     * Clear the database content, just by table
     */
    public void clearDatabase() {
        db.clearDataBase();
        // The next initRepo builds a new helper and repositories. Until then getInstance returns
        // null.
        instance = null;
    }

    /**
     * Recreate all database, table and data (reset)
     */
    public void reCreateDatabase() {
        db.reCreateDatabase();
        // As with clearDatabase, callers must call initRepo again before getInstance.
        instance = null;
    }

    /**
     * Close db connection
     */
    public void close() {
        db.close();
    }

    public void updateDB() {
        try {
            if (db.getBookDao().countOf() > 0) {
            }

            // Runs on every call. A SQLException from the statement is only printed, not rethrown.
            db.getBookDao().executeRaw("ALTER TABLE Book ADD IsMultipleActivation boolean");
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }
}
