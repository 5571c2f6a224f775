/*
 * Holds one search hit as a text range with a one-based page number and a display snippet. The
 * snippet is never null: a null context is stored as an empty SpannableString.
 */
package com.calvirio.lecture.peldevo.reader;

import android.text.SpannableString;

public final class SearchResult extends TextRange {
    private static final String TAG = "DL Reader [SearchResult] ";

    private int pageNumber;
    private SpannableString context;

    public SearchResult(String startLocation, String endLocation,
            int pageNumber, SpannableString context)
            throws IllegalArgumentException {
        super(startLocation, endLocation);
        // Stores one more than the value passed, so a zero-based page position of 0 is reported as
        // page 1.
        this.pageNumber = pageNumber + 1;
        setContext(context);
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public SpannableString getContext() {
        return this.context;
    }

    public void setContext(SpannableString context) {
        if (context != null) {
            this.context = context;
        } else {
            this.context = new SpannableString("");
        }
    }
}
