/*
 * Free-book result callback; both outcomes return the Book, and failure adds an error code.
 */
package com.calvirio.lecture.listeners;

import com.calvirio.lecture.database.models.Book;

public interface OnFreeBookListener {

    public void onSuccessWithParams(Book book);
    public void onErrorWithParams(Book book, String errorCode);
}
