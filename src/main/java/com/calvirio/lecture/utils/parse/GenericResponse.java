/*
 * Keeps the status code and messages for replies whose Result content is untyped. Result has no
 * getter, so callers see only the status fields.
 */
package com.calvirio.lecture.utils.parse;

public class GenericResponse {
    @SuppressWarnings("unused")
    private Integer StatusCode;
    @SuppressWarnings("unused")
    private String Message;
    @SuppressWarnings("unused")
    private String StatusMessage;
    @SuppressWarnings("unused")
    private Object Result;


    public int getStatusCode() {
        return StatusCode;
    }

    public String getMessage() {
        return Message;
    }

    public String getStatusMessage() {
        return StatusMessage;
    }

}
