/*
 * Lets the reader ask for the highlights on screen and whether the overlay is shown, and toggle
 * the overlay.
 */
package com.calvirio.lecture.listeners;

import com.calvirio.lecture.peldevo.reader.TextRange;

import java.util.ArrayList;

public interface ReaderListener {
    public ArrayList<TextRange> getHighlightsOnScreen();
    public boolean isOverlayDisplayed();
    public void toogleOverlay();
}
