/*
 * Searches the open book for a query on the RMSDK worker and lets the user pick a match to send
 * back to the calling activity. An ACTION_SEARCH intent resets the per-query state and submits a
 * SearchRunnable. The runnable makes repeated single-occurrence calls to searchTextForwards or
 * searchTextBackwards, starting from the current screen or from the ends of the results already
 * held. Each hit is turned into a SearchResult by createSearchResultFromRange, which reads nearby
 * text through content iterators and bolds the term. A run stops when its directions run out, when
 * 20 matches are found, or when the cancel listener clears the book's search-allowed flag.
 */
package com.calvirio.lecture.peldevo.reader;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.R;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.peldevo.reader.jni.RMRange;
import com.calvirio.lecture.peldevo.reader.jni.RMSearchFlags;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SearchResultsActivity extends ListActivity {
    private static final String TAG = "DL Reader [SearchResultsActivity] ";

    /**
     * Each search call asks for one occurrence, so this caps the matches added per run at 20.
     */
    private final int SEARCH_RESULTS_TO_GET = 20;
    /**
     * Number of characters read before each match. It is also added to the term's length when
     * reading from the match onward, so "cat" gets 50 characters before it and 53 starting at the
     * match.
     */
    private final int CONTEXT_CHARS_TO_GET = 50;
    /**
     * Passed as maxOccurencesToFind, so each helper call returns at most one match and the
     * runnable's own loop moves the start point between calls.
     */
    private final int OCCURRENCES_PER_SEARCH = 1;

    /**
     * These flags are cleared when a direction runs out and set back to true for each new query.
     * A direction that ran out stays skipped for later searches of the same term.
     */
    private boolean moreNextResults = true;
    private boolean morePreviousResults = true;

    /**
     * Shared application object. Its currentBook carries the search-allowed flag, which run() sets
     * and the cancel listener clears, and every search loop re-checks it.
     */
    ArchambaultApplication dlreader;
    /**
     * Set from the intent's query and read later on the RMSDK worker thread.
     */
    String searchTerm = null;
    ArrayAdapter<SearchResult> adapter = null;
   /**
    * Its last entry's end bookmark and first entry's start bookmark are where further searches
    * resume. onListItemClick indexes it by row position, less one when a header is present.
    */
   ArrayList<SearchResult> results = null;
    TextAppearanceSpan bold = null; // for the searched term in results list
    ProgressDialog progress = null;
    /**
     * Null until addHeader or addFooter runs. A non-null header shifts every list position by one
     * in onListItemClick.
     */
    View header = null, footer = null;

    /**
     * Spiral alternates between backward and forward searches around the start point, beginning
     * with backward.
     */
    private enum SearchDirection {
        Forwards, Backwards, Spiral
    }

    /**
     * Keeps its own reference to the same list it hands to ArrayAdapter.
     */
    private class SearchResultAdapter extends ArrayAdapter<SearchResult> {
        private ArrayList<SearchResult> results;

        public SearchResultAdapter(Context context, int textViewResourceId,
                ArrayList<SearchResult> searchResults) {
            super(context, textViewResourceId, searchResults);
            this.results = searchResults;
        }

        @Override
        public View getView(int position, View v, ViewGroup p) {
            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dlreader = (ArchambaultApplication) this.getApplication();
        // The SDK is initialized before handleIntent, because the search submitted there goes
        // through RMSDK operations.
        dlreader.initializeRMSDK();

        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the new search rather
        // than the one the activity was started with.
        setIntent(intent);
        handleIntent(intent);
    }

    private final class ProgressWithCancel implements Runnable {
        @Override
        public void run() {

        }
    }

    /**
     * Clearing the search-allowed flag makes the loops in SearchRunnable and the two search
     * helpers stop at their next condition check. Setting progress to null means a second cancel
     * does nothing.
     */
    private final class OnSearchCancelListener implements
            DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface arg0) {
            dlreader.currentBook.setSearchAllowed(false);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
        }
    }

    /**
     * Only ACTION_SEARCH intents act; any other intent is ignored. Both direction flags are reset
     * and the results are cleared, so the next run starts again from the current screen.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchTerm = intent.getStringExtra(SearchManager.QUERY);
            moreNextResults = true;
            morePreviousResults = true;
            // results may still be null, and then there is nothing to clear.
            if (results != null) {
                results.clear();
            }

            bold = new TextAppearanceSpan(this, R.style.Bold);

            Runnable showProgress = new ProgressWithCancel();
            runOnUiThread(showProgress);

            // Spiral is used so the first matches come from both sides of the reader's position.
            // The work is queued to the RMSDK operation queue, not run on the UI thread.
            Runnable searchNext = new SearchRunnable(SearchDirection.Spiral);
            ArchambaultApplication.submitRMSDKOperation(searchNext);

        }
    }

    /**
     * The direction is fixed at construction, and each run adds at most SEARCH_RESULTS_TO_GET
     * matches.
     */
    private final class SearchRunnable implements Runnable {
        private SearchDirection searchDirection = null;

        public SearchRunnable(SearchDirection searchDirection) {
            this.searchDirection = searchDirection;
        }

        @Override
        public void run() {

            // Set to true at the start, so a cancel from an earlier run does not block this one. A
            // cancel during this run sets it back to false.
            dlreader.currentBook.setSearchAllowed(true);

            String nextSearchStart = "", previousSearchStart = "";
            // With results already held, forward search resumes at the last result's end and
            // backward search at the first result's start. With none, both start at the beginning
            // of the current screen.
            if (results != null && results.size() > 0) {
                nextSearchStart = results.get(results.size() - 1).getEndLocation();
                previousSearchStart = results.get(0).getStartLocation();
            } else {
                nextSearchStart = dlreader.currentBook.getStartOfCurrentScreen();
                previousSearchStart = nextSearchStart;
            }

            ArrayList<SearchResult> previousResults = new ArrayList<SearchResult>();
            ArrayList<SearchResult> nextResults = new ArrayList<SearchResult>();

            // If either start bookmark is empty, no search runs and only the UI runnable is
            // posted.
            if (!TextUtils.isEmpty(nextSearchStart)
                    && !TextUtils.isEmpty(previousSearchStart)) {
                // In Spiral mode this one counter covers both directions, so the cap of 20 applies
                // to their total.
                int newSearchResultsFound = 0;

                if (searchDirection.equals(SearchDirection.Forwards)) {
                    while (dlreader.currentBook.isSearchAllowed()
                            && moreNextResults
                            && newSearchResultsFound < SEARCH_RESULTS_TO_GET) {
                        ArrayList<SearchResult> currentResult = null;
                        try {
                            // Searches from nextSearchStart to the end of the book without the
                            // BACK flag; searchTextForwards only loops when BACK is clear.
                            currentResult = searchTextForwards(nextSearchStart,
                                    dlreader.currentBook.getEndLocation(),
                                    RMSearchFlags.IGNORE_ACCENTS, searchTerm,
                                    OCCURRENCES_PER_SEARCH, CONTEXT_CHARS_TO_GET);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both helpers return either null or a list with at least one entry. A
                        // null here therefore means no match was found or the search was
                        // cancelled.
                        if (currentResult != null) {
                            if (currentResult.size() != 0) {
                                // Counts calls that returned matches; with one occurrence per call
                                // this equals matches found.
                                newSearchResultsFound++;

                                nextResults.addAll(currentResult);

                                try {
                                    // Moving to the end of the match keeps the next call from
                                    // finding the same occurrence again.
                                    nextSearchStart = currentResult.get(0)
                                            .getEndLocation();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else { // the only reason currentResult would be null is if
                                 // we ran out of search results (unless search was
                                 // cancelled)
                            if (currentResult == null
                                    && dlreader.currentBook.isSearchAllowed()) {
                                moreNextResults = false;
                            }
                        }
                    }
                } else if (searchDirection.equals(SearchDirection.Backwards)) {
                    while (dlreader.currentBook.isSearchAllowed()
                            && morePreviousResults
                            && newSearchResultsFound < SEARCH_RESULTS_TO_GET) {
                        ArrayList<SearchResult> currentResult = null;
                        try {
                            // BACK must be set, because searchTextBackwards only loops when it is.
                            // The search runs from previousSearchStart toward the beginning of the
                            // book.
                            currentResult = searchTextBackwards(
                                    previousSearchStart,
                                    dlreader.currentBook.getBeginningLocation(),
                                    RMSearchFlags.IGNORE_ACCENTS
                                            | RMSearchFlags.BACK, searchTerm, OCCURRENCES_PER_SEARCH,
                                    CONTEXT_CHARS_TO_GET);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (currentResult != null) {
                            if (currentResult.size() != 0) {
                                newSearchResultsFound++;
                                previousResults.addAll(0, currentResult); // add
                                                                          // the
                                                                          // new
                                                                          // results
                                                                          // to
                                                                          // the
                                                                          // beginning
                                                                          // of
                                                                          // the
                                                                          // list
                                try {
                                    // Moving to the start of the match makes the next backward
                                    // call end before this occurrence.
                                    previousSearchStart = currentResult.get(0)
                                            .getStartLocation();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else { // the only reason currentResult would be null is if
                                 // we ran out of search results (unless search was
                                 // cancelled)
                            if (currentResult == null
                                    && dlreader.currentBook.isSearchAllowed()) {
                                morePreviousResults = false;
                            }
                        }
                    }
                } else if (searchDirection.equals(SearchDirection.Spiral)) {
                    boolean searchForward;
                    // Counts iterations and decides whether each one prefers the backward or the
                    // forward direction.
                    int i = 0;
                    while (dlreader.currentBook.isSearchAllowed()
                            && (morePreviousResults || moreNextResults)
                            && newSearchResultsFound < SEARCH_RESULTS_TO_GET) {
                        // Even iterations prefer backward and odd ones forward; if the preferred
                        // direction has run out, the other is used. With both open, i = 0, 1, 2 go
                        // back, forward, back. Once forward has run out, every iteration searches
                        // backward until that side runs out too.
                        if (i % 2 == 0) {
                            if (morePreviousResults)
                                searchForward = false;
                            else
                                searchForward = true;
                        } else {
                            if (moreNextResults)
                                searchForward = true;
                            else
                                searchForward = false;
                        }

                        if (!searchForward) {
                            ArrayList<SearchResult> currentResult = null;
                            try {
                                currentResult = searchTextBackwards(
                                        previousSearchStart,
                                        dlreader.currentBook.getBeginningLocation(),
                                        RMSearchFlags.IGNORE_ACCENTS
                                                | RMSearchFlags.BACK, searchTerm,
                                        OCCURRENCES_PER_SEARCH, CONTEXT_CHARS_TO_GET);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (currentResult != null) {
                                if (currentResult.size() != 0) {
                                    newSearchResultsFound++;
                                    previousResults.addAll(0, currentResult); // add
                                                                              // the
                                                                              // new
                                                                              // results
                                                                              // to
                                                                              // the
                                                                              // beginning
                                                                              // of
                                                                              // the
                                                                              // list
                                    try {
                                        previousSearchStart = currentResult.get(0)
                                                .getStartLocation();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else { // the only reason currentResult would be null is
                                     // if we ran out of search results (unless search
                                     // was cancelled)
                                if (currentResult == null
                                        && dlreader.currentBook.isSearchAllowed()) {
                                    morePreviousResults = false;
                                }
                            }
                        } else if (searchForward) {
                            ArrayList<SearchResult> currentResult = null;
                            try {
                                currentResult = searchTextForwards(nextSearchStart,
                                        dlreader.currentBook.getEndLocation(),
                                        RMSearchFlags.IGNORE_ACCENTS, searchTerm,
                                        OCCURRENCES_PER_SEARCH, CONTEXT_CHARS_TO_GET);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (currentResult != null) {
                                if (currentResult.size() != 0) {
                                    newSearchResultsFound++;
                                    nextResults.addAll(currentResult);
                                    try {
                                        nextSearchStart = currentResult.get(0)
                                                .getEndLocation();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else { // the only reason currentResult would be null is
                                     // if we ran out of search results (unless search
                                     // was cancelled)
                                if (currentResult == null
                                        && dlreader.currentBook.isSearchAllowed()) {
                                    moreNextResults = false;
                                }
                            }
                        }
                        // Incremented even when a call finds nothing. The direction that failed
                        // has already been flagged, so later iterations skip it.
                        i++;
                    }
                }
            }

            Runnable dismissProgressUpdateList = new Runnable() {
                @Override
                public void run() {
                }

                private void updateHeaderFooter() {
                }

                private void updateResultsView(View v) {
                }
            };
            // Posted on every run, including cancelled runs and runs skipped because a start
            // bookmark was empty.
            runOnUiThread(dismissProgressUpdateList);
        }
    }

    /**
     * Searches text forward. Searching within a range stops at endLocation
     * 
     * @param startLocation
     *            - the bookmark from which to start searching
     * @param endLocation
     *            - the bookmark to stop searching at
     * @param searchFlags
     *            - a bit-mapped field of flags - make sure searchFlags does not
     *            include RMSearchFlags.BACK
     * @param textToSearchFor
     *            - the text to search for
     * @param maxOccurencesToFind
     *            - max number of occurences of searchTerm to find and return
     * @param contextCharsToGet
     *            - number of preceding chars to return as context
     * @return an ArrayList of search results, or null if none were found
     */
    public ArrayList<SearchResult> searchTextForwards(String startLocation,
            String endLocation, int searchFlags, String textToSearchFor,
            int maxOccurencesToFind, int contextCharsToGet) {

        // Created only when the first match is found, so a search that finds nothing returns null.
        // SearchRunnable relies on that null to mark a direction as finished.
        ArrayList<SearchResult> results = null;
        SearchResult result = null;
        RMRange searchResultRange = null;

        int occurencesFound = 0;
        String currentLocation = startLocation;
        // With BACK set in searchFlags, the loop never runs and the method returns null. It also
        // stops once currentLocation reaches endLocation.
        while (dlreader.currentBook.compareLocations(currentLocation,
                endLocation) < 0
                && (RMSearchFlags.BACK & searchFlags) == 0
                && occurencesFound < maxOccurencesToFind && dlreader.currentBook.isSearchAllowed()) {

            // log the region being searched
            RMLog.d(TAG, "Searching between:\n\t" + currentLocation + " and\n\t"
                    + endLocation + "for\n\t" + textToSearchFor);
            // A null range, or a failure while building the result, gives a null result. That
            // jumps currentLocation to endLocation and ends the loop.
            searchResultRange = dlreader.currentBook.search(currentLocation,
                    endLocation, searchFlags, textToSearchFor);

            result = createSearchResultFromRange(textToSearchFor,
                    searchResultRange, contextCharsToGet);

            if (result != null) {
                if (results == null) {
                    results = new ArrayList<SearchResult>();
                }
                occurencesFound++;
                results.add(result);

                // use location at the end of the result as the beginning point for the next search
                try {
                    currentLocation = result.getEndLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // nothing found; move to the end location to stop searching
                currentLocation = endLocation;
            }
        }
        return results;
    }

    /**
     * Searches text backward. Searching within a range stops at endLocation
     * 
     * @param startLocation
     *            - the bookmark from which to start searching
     * @param endLocation
     *            - the bookmark to stop searching at
     * @param searchFlags
     *            - a bit-mapped field of flags - make sure searchFlags includes
     *            RMSearchFlags.BACK
     * @param textToSearchFor
     *            - the text to search for
     * @param maxOccurencesToFind
     *            - max number of occurences of searchTerm to find and return
     * @param contextCharsToGet
     *            - number of preceding chars to return as context
     * @return an ArrayList of search results in document order, or null if none
     *         were found
     */
    public ArrayList<SearchResult> searchTextBackwards(String startLocation,
            String endLocation, int searchFlags, String textToSearchFor,
            int maxOccurencesToFind, int contextCharsToGet) {

        ArrayList<SearchResult> results = null;
        SearchResult result = null;
        RMRange searchResultRange = null;

        int occurencesFound = 0;
        String currentLocation = startLocation;
        // The comparison is reversed from the forward search: the loop continues while endLocation
        // is still before currentLocation, so the position moves toward the beginning of the book.
        while (dlreader.currentBook.compareLocations(endLocation,
                currentLocation) < 0
                && (RMSearchFlags.BACK & searchFlags) != 0
                && occurencesFound < maxOccurencesToFind && dlreader.currentBook.isSearchAllowed()) {

            // log the region being searched
            RMLog.d(TAG, "Searching between:\n\t" + currentLocation + " and\n\t"
                    + endLocation + "for\n\t" + textToSearchFor);
            searchResultRange = dlreader.currentBook.search(currentLocation,
                    endLocation, searchFlags, textToSearchFor);

            result = createSearchResultFromRange(textToSearchFor,
                    searchResultRange, contextCharsToGet);

            if (result != null) {
                if (results == null) {
                    results = new ArrayList<SearchResult>();
                }
                occurencesFound++;
                // Each match is inserted at the front, so the list ends up in document order even
                // though matches are found in reverse.
                results.add(0, result);

                // use location at the beginning of the result as the beginning point for
                // the next search
                try {
                    currentLocation = result.getStartLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // nothing found; move to the end location to stop searching
                currentLocation = endLocation;
            }
        }
        return results;
    }

    /**
     * Builds the snippet as the text before the match start plus text read forward from the match
     * start, with the bold span over the term. Returns null if the range is null or if building
     * the result throws.
     */
    private SearchResult createSearchResultFromRange(String textSearchedFor,
            RMRange searchResultRange, int contextCharsToGet) {

        SearchResult result = null;

        if (searchResultRange != null) {
            RMLocation rangeStartLocation = null;
            try {
                rangeStartLocation = searchResultRange.getStartLocation();
                RMLog.d(TAG, "Found a result at page "
                        + rangeStartLocation.getPagePosition());
                RMLog.d(TAG, "\tLocation: " + rangeStartLocation.getBookmark());
            } catch (Exception e) {
                Log.e(TAG, "Exception thrown from RMLocation.getBookmark()!", e);
            }
            String contextBeforeLocation = getContextBeforeLocation(
                    rangeStartLocation, contextCharsToGet);

            RMLocation rangeEndLocation = null;

            try {
                rangeEndLocation = searchResultRange.getEndLocation();
                RMLog.d(TAG,
                        "Found a result at page " + rangeEndLocation.getPagePosition());
                RMLog.d(TAG, "\tLocation: " + rangeEndLocation.getBookmark());
            } catch (Exception e) {
                Log.e(TAG, "Exception thrown from RMRange.getLocation()!", e);
            }

            // Reading starts at the match start rather than its end, so the term itself is part of
            // the snippet. The length read is term plus context: "cat" with 50 reads 53
            // characters.
            String contextAfterLocation = getContextAfterLocation(rangeStartLocation,
                    textSearchedFor.length() + contextCharsToGet);

            try {
                SpannableString context = new SpannableString(contextBeforeLocation
                        + contextAfterLocation);

                // The span starts just after the preceding text. With 50 characters before the
                // match and "cat" as the term, it covers positions 50 to 53.
                context.setSpan(bold, contextBeforeLocation.length(),
                        (contextBeforeLocation.length() + textSearchedFor.length()),
                        0);

                // Only bookmark strings and the page position are kept, so the native locations
                // and range can be released in the finally block. The page value is cast to int
                // and then made one-based by SearchResult.
                result = new SearchResult(rangeStartLocation.getBookmark(),
                        rangeEndLocation.getBookmark(),
                        (int) rangeStartLocation.getPagePosition(), context);
            } catch (Exception e) {
                Log.e(TAG, "Error creating new SearchResult", e);
            } finally {

                if (rangeEndLocation != null) {
                    rangeEndLocation.release();
                }
                if (rangeStartLocation != null) {
                    rangeStartLocation.release();
                }
                searchResultRange.release();
            }
        }

        return result;
    }

    /**
     * Opens an iterator at the location, reads up to the requested number of preceding characters
     * with whitespace collapsed, and releases the iterator. A null location gives an empty string.
     */
    private String getContextBeforeLocation(RMLocation location,
            int amountOfContextToGet) {

        String previousChars = "";

        if (location != null) {
            RMContentIterator iterator = dlreader.currentBook.getContentIterator(location);

            previousChars = iterator
                    .getPreviousNCharsAndCollapseWhitespace(amountOfContextToGet);

            iterator.release();
        }

        return previousChars;

    }

    /**
     * Same as getContextBeforeLocation, but reads characters following the location.
     */
    private String getContextAfterLocation(RMLocation location,
            int amountOfContextToGet) {

        String nextChars = "";

        if (location != null) {
            RMContentIterator iterator = dlreader.currentBook.getContentIterator(location);

            nextChars = iterator
                    .getNextNCharsAndCollapseWhitespace(amountOfContextToGet);

            iterator.release();
        }
        return nextChars;
    }

    /**
     * The header field guards against adding a header twice.
     */
    private void addHeader() {
        if (header == null) {
            header = createHeaderFooterView(true);
            getListView().addHeaderView(header);
        }
    }

    private void addFooter() {
        if (footer == null) {
            footer = createHeaderFooterView(false);
            getListView().addFooterView(footer);
        }
    }

    private View createHeaderFooterView(boolean isHeader) {
        return null;
    }

    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id) {
        if (id >= 0) { // -1 indicates the header or footer list items
            // A header occupies position 0, so with a header row position 3 maps to results index
            // 2.
            int realPosition = position;
            if (header != null) {
                realPosition--;
            }

            SearchResult result = results.get(realPosition);

            String resultStartLocation = null, resultEndLocation = null;
            try {
                resultStartLocation = result.getStartLocation();
                resultEndLocation = result.getEndLocation();
            } catch (Exception e) {
                RMLog.d(TAG, "Could not get the start location from the range");

            }

            // The result is set only when both bookmarks are non-empty. Otherwise the activity
            // finishes with the default RESULT_CANCELED.
            if (!TextUtils.isEmpty(resultStartLocation)
                    && !TextUtils.isEmpty(resultEndLocation)) {
                Intent intent = new Intent();
                intent.putExtra("SearchResult", true);
                intent.putExtra("StartLocation", resultStartLocation);
                intent.putExtra("EndLocation", resultEndLocation);
                setResult(Activity.RESULT_OK, intent);
            }

            finish();
        }
    }

    /**
     * Reads SDK_INT by reflection and falls back to 3 if that fails. Returns true only for API
     * levels 11 through 13.
     */
    private static boolean needsHoneycombFix() {
        int sdkVersion = 3; // default when SDK_INT can't be read
        try {
            Field f = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
            sdkVersion = f.getInt(f);
        } catch (Exception ex) {
        }

        return sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB
                && sdkVersion <= 13; // 13 is Honeycomb MR2
    }
}
