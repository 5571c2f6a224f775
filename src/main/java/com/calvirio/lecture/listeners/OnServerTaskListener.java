/*
 * Server task callback: success delivers the raw JSON text, failure an error string.
 */
package com.calvirio.lecture.listeners;

public interface OnServerTaskListener {
    public void onSuccessWithParams(String jsonStr);
    public void onErrorWithParams(String errorStr);
}
