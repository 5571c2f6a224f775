/*
 * Abstract pair of hooks that a subclass must implement, one for expanding and one for
 * contracting.
 */
package com.calvirio.lecture.listeners;

public abstract class OnExpandableViewChangeListener {
    public abstract void expand();
    public abstract void contract();
}
