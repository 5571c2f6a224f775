/*
 * Result callback for an external book request; errors carry only a boxed, possibly null status
 * code.
 */
package com.calvirio.lecture.listeners;

public interface OnExternalBookListener {
    void onSuccess();
    void onErrorWithParams(Integer statusCode);
}
