/*
 * Reads and inserts rows of the contributor table through one ORMLite DAO taken from the
 * DatabaseHelper when the repository is built. Names are matched with bound SelectArg values, and
 * listings are ordered by the LastName column. Each SQLException is logged, sent to
 * BugSenseHandler and swallowed, so callers see 0 or null rather than an exception.
 */
package com.calvirio.lecture.database.repo;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.calvirio.lecture.database.DatabaseHelper;
import com.calvirio.lecture.database.models.Contributor;

import java.sql.SQLException;
import java.util.List;

/**
 * Repository for Contributor Table
 * 
 */
public class RepoContributors {

    /**
     * Column names used by the query builders; they must match the contributor table's column
     * names.
     */
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";
    private Dao<Contributor, Integer> contributorDao = null;

    public RepoContributors(DatabaseHelper db) {
        try {
            this.contributorDao = db.getContributorDao();
        } catch (SQLException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
    }

    /**
     * Create contributor, using contributor object as parameter
     * 
     * @param contributor
     * @return int
     */
    public int create(Contributor contributor) {
        int status = 0;
        try {
            // create returns the number of inserted rows; the 0 set above stays when the insert
            // throws.
            status = contributorDao.create(contributor);
        } catch (SQLException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        return status;
    }

    /**
     * @param firstName
     * @param lastName
     * @return Contributor
     */
    public Contributor getByName(String firstName, String lastName) {

        // SelectArg binds the names as statement arguments instead of writing them into the SQL
        // text, so a name containing a quote, such as O'Neil, does not break the query.
        SelectArg fn = new SelectArg();
        fn.setValue(firstName);

        SelectArg ln = new SelectArg();
        ln.setValue(lastName);

        Contributor contributor = null;
        try {
            QueryBuilder<Contributor, Integer> queryBuilder = this.contributorDao.queryBuilder();
            Where<Contributor, Integer> where = queryBuilder.where();

            where.eq(FIRST_NAME, fn);
            where.and();
            where.eq(LAST_NAME, ln);

            // First and last name must both match exactly; only the first matching row is
            // returned, or null when none matches or the query fails.
            PreparedQuery<Contributor> preparedQuery = queryBuilder.prepare();
            contributor = this.contributorDao.queryForFirst(preparedQuery);

        } catch (SQLException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        return contributor;
    }

    public List<Contributor> getSortedByLastName() {
        List<Contributor> contributors = null;
        try {
            QueryBuilder<Contributor, Integer> queryBuilder = this.contributorDao.queryBuilder();
            // true sorts ascending, so a contributor with LastName Adams comes before one with
            // Zola.
            queryBuilder.orderBy(LAST_NAME, true);
            PreparedQuery<Contributor> preparedQuery = queryBuilder.prepare();
            // An empty table gives an empty list; null is returned only when the query throws.
            contributors = this.contributorDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        return contributors;
    }

}
