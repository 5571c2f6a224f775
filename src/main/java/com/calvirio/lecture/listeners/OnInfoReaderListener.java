/*
 * Abstract reader hooks: show with or without an int, and showSettings.
 */
package com.calvirio.lecture.listeners;

public abstract class OnInfoReaderListener {
    public abstract void show(int p);
    public abstract void show();
    public abstract void showSettings();
}
