/*
 * Authentication callback: success carries no data, failure reports only a string tag.
 */
package com.calvirio.lecture.listeners;

public interface OnAuthenticateListener {
    public void onSuccess();
    public void onError(String tag);
}
