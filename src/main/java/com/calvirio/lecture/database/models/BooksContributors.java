/*
 * Links one book to one contributor as a join-table row, with the book and contributor pair
 * declared unique. save() creates the row only when no link for that pair exists, returns 1 when
 * one already does, and returns 0 when RepoManager has no instance.
 */
package com.calvirio.lecture.database.models;

import com.j256.ormlite.field.DatabaseField;
import com.calvirio.lecture.database.repo.RepoManager;

/**
 * 
 * Description: Book Contributors table
 *
 */
public class BooksContributors {
	public static final String CONTRIBUTOR_ID="ContributorId";
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(columnName=Book.BOOK_ID, foreign = true, uniqueCombo = true)
	private Book book;
	
	@DatabaseField(columnName=CONTRIBUTOR_ID, foreign = true, uniqueCombo = true)
	private Contributor contributor;

	public BooksContributors() {
	}
	
	public BooksContributors(Book book, Contributor contributor) {
		this.book = book;
		this.contributor = contributor;
	}
	
	public int save(){
		if(RepoManager.getInstance() == null){
			return 0;
		}

		BooksContributors storedLink = RepoManager.getInstance().booksContributors.getByBookContributor(book, contributor);
		return (storedLink == null) ? (RepoManager.getInstance().booksContributors.create(this)) : 1;
	}
	
	public Contributor getContributor(){
		return contributor;
	}
}
