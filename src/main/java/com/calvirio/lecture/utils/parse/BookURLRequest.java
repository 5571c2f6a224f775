/*
 * Pairs a token with a book ID for a request; the token is fixed at construction, while BookId
 * stays public and writable.
 */
package com.calvirio.lecture.utils.parse;

public class BookURLRequest {
    @SuppressWarnings("unused")
    private final String AuthToken;
    @SuppressWarnings("unused")
    public int BookId;

    public BookURLRequest(String authToken, int bookId) {
        this.AuthToken = authToken;
        this.BookId = bookId;
    }
}
