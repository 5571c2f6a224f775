/*
 * Receives short and long presses on a book, passing the Book itself.
 */
package com.calvirio.lecture.listeners;

import com.calvirio.lecture.database.models.Book;

public interface OnBookClickListener {

	public void onBookClick(Book book);
	public void onBookLongClick(Book book);
}
