package com.calvirio.lecture.listeners;

import com.calvirio.lecture.peldevo.reader.SearchResult;

import java.util.ArrayList;

/**
 * Interface setter used to deliver search results.
 */
public interface SearchListener {
    /**
     * Receives the full result list in a single call.
     */
    public void updateUI(ArrayList<SearchResult> result);
}
