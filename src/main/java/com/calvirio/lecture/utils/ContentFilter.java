/*
 * Narrows a book list to the entries whose title or contributor string contains a word, ignoring
 * case.
 */
package com.calvirio.lecture.utils;

import com.calvirio.lecture.database.models.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContentFilter {

	public static List<Book> filterBookList(List<Book> listBooks,
			String word) {
		// A blank word returns the given list itself; otherwise the untrimmed word is matched.
		if(word.trim().length() != 0){
			List<Book> listTemp =  new ArrayList<Book>();
			for (Book book : listBooks) {
				if(book != null){
					if (book.getTitle().toLowerCase(Locale.getDefault()).contains(word.toLowerCase(Locale.getDefault()))) {
						listTemp.add(book);
					} else if (book.getContributorsString().toLowerCase(Locale.getDefault()).contains(word.toLowerCase(Locale.getDefault()))) {
						listTemp.add(book);
					}
				}
				else{
					// A null entry ends the scan, dropping every book after it.
					break;
				}
			}
			listBooks = listTemp;
		}
		return listBooks;
	}

}
