package com.calvirio.lecture.peldevo.reader.jni;

/**
 * One device activation as the native DRM side reports it (getListOfActivations): the account's
 * user ID, its user name at the sign-in provider, the provider, and whether the device holds
 * credentials for it.
 */
public class RMActivationRecord {

    private String userID;
    private String username;
    private String authProvider;
    private boolean hasCredentials;

    /**
     * Values are stored unchecked and may be null.
     */
    public RMActivationRecord(String userID, String username, String authProvider,
            boolean hasCredentials) {
        this.userID = userID;
        this.username = username;
        this.authProvider = authProvider;
        this.hasCredentials = hasCredentials;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public boolean getHasCredentials() {
        return hasCredentials;
    }
}
