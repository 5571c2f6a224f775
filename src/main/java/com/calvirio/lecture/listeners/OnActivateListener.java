/*
 * Activation callback: success delivers a token and an account ID, failure a tag.
 */
package com.calvirio.lecture.listeners;

public interface OnActivateListener {
    void onSuccess(String token, String accountID);
    void onError(String tag);
}
