/*
 * Holds the token and ID pair nested inside an authentication reply; AuthenticateResponse forwards
 * its getters here, and both fields stay null unless set reflectively.
 */
package com.calvirio.lecture.utils.parse;

public class AuthTokenRequest {
    @SuppressWarnings("unused")
    private String AuthToken;
    @SuppressWarnings("unused")
    private String AdobeID;

    public String getToken() {
        return AuthToken;
    }

    public String getAdobeID() {
        return AdobeID;
    }

}
