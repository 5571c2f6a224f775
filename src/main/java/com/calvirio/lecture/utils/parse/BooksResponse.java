/*
 * Holds a list of BookResponse entries and a pending count; getNbImport unboxes that count, so a
 * null count throws NullPointerException.
 */
package com.calvirio.lecture.utils.parse;

import java.util.List;

public class BooksResponse {

    @SuppressWarnings("unused")
    private List<BookResponse> Books;
    @SuppressWarnings("unused")
    private Integer NbPendingBooks;

    public List<BookResponse> getBooks() {
        return this.Books;
    }

    public int getNbImport() {
        return this.NbPendingBooks;
    }
}
