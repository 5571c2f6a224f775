/*
 * Server result callback; errors come either as one string or as a collection of codes.
 */
package com.calvirio.lecture.listeners;

import java.util.Collection;

public interface OnServerManagerResultListener {
    public void onSuccess();
    public void onErrorWithParams(String errorStr);
    public void onErrorWithParams(Collection<String> errorCodes);
}
