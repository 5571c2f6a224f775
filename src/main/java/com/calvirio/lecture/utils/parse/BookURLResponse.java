/*
 * Holds a reply whose Result is a single string, exposed through getURL, alongside the usual
 * status code and two message strings.
 */
package com.calvirio.lecture.utils.parse;

public class BookURLResponse {
    @SuppressWarnings("unused")
    private Integer StatusCode;
    @SuppressWarnings("unused")
    private String Message;
    @SuppressWarnings("unused")
    private String Result;
    @SuppressWarnings("unused")
    private String StatusMessage;

    /**
     * Unboxes StatusCode, so a missing code throws NullPointerException.
     */
    public int getStatusCode() {
        return this.StatusCode;
    }

    public String getMessage() {
        return this.Message;
    }

    public String getStatusMessage() {
        return this.StatusMessage;
    }

    public String getURL() {
        return this.Result;
    }
}
