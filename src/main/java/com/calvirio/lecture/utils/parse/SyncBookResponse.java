/*
 * Wraps a BooksResponse as Result next to the status fields, and forwards its two book getters to
 * that result.
 */
package com.calvirio.lecture.utils.parse;

import java.util.List;

public class SyncBookResponse {
    @SuppressWarnings("unused")
    private BooksResponse Result;
    @SuppressWarnings("unused")
    private Integer StatusCode;
    @SuppressWarnings("unused")
    private String Message;
    @SuppressWarnings("unused")
    private String StatusMessage;


    /**
     * This getter and getNbImport both throw NullPointerException if the reply had no Result.
     */
    public List<BookResponse> getBooksResponse() {
        return this.Result.getBooks();
    }

    public int getNbImport() {
        return this.Result.getNbImport();
    }

    public String getMessage() {
        return Message;
    }

    public int getStatusCode() {
        return StatusCode;
    }

    public String getStatusMessage() {
        return StatusMessage;
    }

}
