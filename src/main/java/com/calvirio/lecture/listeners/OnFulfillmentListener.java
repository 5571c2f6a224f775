/*
 * Fulfillment result callback: success yields the book ID and file URI. The two failure overloads
 * take either an error set plus the ID, or an EPUB URL plus the Book.
 */
package com.calvirio.lecture.listeners;

import android.net.Uri;

import com.calvirio.lecture.database.models.Book;

import java.util.Set;

/**
 * Interface du fulfillement.
*/
public interface OnFulfillmentListener {
    void onSuccess(Integer bookID, Uri fileUri);
    void onErrorWithParams(Set<String> errors, Integer bookID);
    void onErrorWithParams(String url_epub, Book book);

}
