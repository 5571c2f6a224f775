/*
 * Looks up and stores rows of the BooksContributors link table through ORMLite DAOs taken from the
 * DatabaseHelper in the constructor. Every method catches SQLException, logs it, reports it
 * through BugSenseHandler and returns a default result (0 or null) instead of throwing. getByBook
 * also uses the Contributor DAO to fill in each linked contributor before returning the list.
 */
package com.calvirio.lecture.database.repo;

import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.calvirio.lecture.database.DatabaseHelper;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.BooksContributors;
import com.calvirio.lecture.database.models.Contributor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository for BookContributor Table
 * 
 *
 */
public class RepoBooksContributors
{
	private Dao<BooksContributors, Integer>	booksContributorsDao	= null;
	private Dao<Contributor, Integer>			contributorDao						= null;

	public RepoBooksContributors(DatabaseHelper db)
	{
		// If the helper throws while either DAO is fetched, the exception is logged and reported,
		// and the object is still built with that DAO field left null.
		try {
			this.booksContributorsDao = db.getBooksContributorDao();
			this.contributorDao = db.getContributorDao();
		} catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}

	/**
	 * Create BookContributor, using BookContributor object as parameter
	 * 
	 * @param book
	 * @return int
	 */
	public int create(BooksContributors book)
	{
		int status = 0;
		try {
			// ORMLite's create returns the number of rows inserted, so 1 means the link was
			// stored; the 0 set above is kept when the insert throws.
			status = booksContributorsDao.create(book);
		} catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		return status;
	}

	/**
	 * Return BookContributot using parameter Book and Contributor as condition
	 * 
	 * @param book
	 * @param contributor
	 * @return BooksContributors
	 */
	public BooksContributors getByBookContributor(Book book, Contributor contributor)
	{
		BooksContributors booksContributors = null;
		try {
			QueryBuilder<BooksContributors, Integer> queryBuilder = this.booksContributorsDao.queryBuilder();
			// The Book and Contributor objects themselves are given as the values for the BookID
			// and ContributorId columns, and both conditions must hold.
			Where<BooksContributors, Integer> where = queryBuilder.where();

			where.eq("BookID", book);
			where.and();
			where.eq("ContributorId", contributor);

			PreparedQuery<BooksContributors> preparedQuery = queryBuilder.prepare();
			// queryForFirst returns null when no link row matches, so null means either no such
			// link or a failed query.
			booksContributors = this.booksContributorsDao.queryForFirst(preparedQuery);
		} catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		return booksContributors;
	}

	/**
	 * Return Contributor using parameter Book
	 * 
	 * @param book
	 * @return List<Contributor> contributors, or null on error
	 */
	public List<Contributor> getByBook(Book book)
	{
		List<BooksContributors> bookList = null;
		// Starts as an empty list, so a book with no link rows yields an empty list; only a
		// SQLException turns the result into null.
		List<Contributor> contributors = new ArrayList<Contributor>();
		try {
			QueryBuilder<BooksContributors, Integer> queryBuilder = this.booksContributorsDao.queryBuilder();
			Where<BooksContributors, Integer> where = queryBuilder.where();

			where.eq("BookID", book);

			PreparedQuery<BooksContributors> preparedQuery = queryBuilder.prepare();
			bookList = this.booksContributorsDao.query(preparedQuery);
			for (BooksContributors book_contributors : bookList)
			{
				// Each link row's contributor is reloaded from its own table by refresh before it
				// is collected, so the returned objects carry the stored contributor fields.
				this.contributorDao.refresh(book_contributors.getContributor());
				contributors.add(book_contributors.getContributor());
			}
		} catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
			BugSenseHandler.sendException(e);
			// Any contributors gathered before the failure are discarded.
			contributors = null;
		}
		return contributors;
	}
}
