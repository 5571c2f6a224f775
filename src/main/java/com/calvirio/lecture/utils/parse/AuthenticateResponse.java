/*
 * Mirrors ActivationResponse for authentication replies: status fields plus an AuthTokenRequest
 * result, with the token and ID getters reaching into that result.
 */
package com.calvirio.lecture.utils.parse;

public class AuthenticateResponse {
    @SuppressWarnings("unused")
    private Integer StatusCode;
    @SuppressWarnings("unused")
    private String Message;
    @SuppressWarnings("unused")
    private String StatusMessage;
    @SuppressWarnings("unused")
    private AuthTokenRequest Result;


    public int getStatusCode() {
        return StatusCode;
    }

    public String getMessage() {
        return Message;
    }

    /**
     * Throws NullPointerException when the reply had no Result, and getAdobeID does the same.
     */
    public String getToken() {
        return Result.getToken();
    }

    public String getAdobeID() {
        return Result.getAdobeID();
    }

    public String getStatusMessage() {
        return StatusMessage;
    }

}
