/*
 * Carries token, ID and credential strings read back from an activation reply; ActivationResponse
 * keeps it as Result and forwards its token and ID getters here.
 */
package com.calvirio.lecture.utils.parse;

public class ActivationTokenRequest {
    @SuppressWarnings("unused")
    private String AuthToken;
    @SuppressWarnings("unused")
    private String AdobeID;
    @SuppressWarnings("unused")
    private String Username;
    @SuppressWarnings("unused")
    private String Password;

    /**
     * The explicit no-argument constructor leaves every field null.
     */
    public ActivationTokenRequest() {

    }
    public String getToken() {
        return AuthToken;
    }

    public String getAdobeID() {
        return AdobeID;
    }

    public String getUsername() { return Username; }

    public String getPassword() { return Password; }
}
