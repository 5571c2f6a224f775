/*
 * Searches the open book forward from a start location for a word, ignoring accents, and hands up
 * to ten matches to the listener on the UI thread. Each match becomes a SearchResult with its
 * start and end bookmarks, page position and a snippet of surrounding text read through content
 * iterators. Native range, location and iterator objects are released after use, and exceptions go
 * to the crash reporter instead of propagating.
 */
package com.calvirio.lecture.tasks;

import android.os.AsyncTask;
import android.text.SpannableString;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.peldevo.reader.SearchResult;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMRange;
import com.calvirio.lecture.peldevo.reader.jni.RMSearchFlags;
import com.calvirio.lecture.listeners.SearchListener;

import java.util.ArrayList;

public class SearchTask extends AsyncTask<String, Void, ArrayList<SearchResult>>
{
    private final ArchambaultApplication aReader;

    private final String startLocation;

    private final String searchWord;

    private final SearchListener listener;

    /**
     * Cap on matches returned by one search.
     */
    private final int OCCURENCE = 10;

    /**
     * Characters of context taken before the match, and after it in addition to the match length.
     */
    public static final int CONTEXT_CHARS_TO_GET = 50;

    public SearchTask(ArchambaultApplication aReader, String startLocation, String searchWord, SearchListener listener)
    {
        this.aReader = aReader;
        this.startLocation = startLocation;
        this.searchWord = searchWord;
        this.listener = listener;
    }

    @Override
    protected ArrayList<SearchResult> doInBackground(String... params)
    {

        // The search always runs from startLocation to the current book's end location.
        ArrayList<SearchResult> searchResults = searchTextForwards(startLocation, aReader.currentBook.getEndLocation(),
                RMSearchFlags.IGNORE_ACCENTS, searchWord, OCCURENCE, CONTEXT_CHARS_TO_GET);
        return searchResults;
    }

    @Override
    protected void onPostExecute(ArrayList<SearchResult> result)
    {
        // Receives null when no match was found, since the result list is only created on the
        // first match.
        listener.updateUI(result);
    }

    private ArrayList<SearchResult> searchTextForwards(final String startLocation, final String endLocation, final int searchFlags,
            final String textToSearchFor, final int maxOccurencesToFind, final int contextCharsToGet)
    {
        // Stays null until a match exists, so a search with no hits returns null rather than an
        // empty list.
        ArrayList<SearchResult> searchResults = null;
        try
        {

            String currentLocation = startLocation;
            int occurencesFound = 0;
            // The loop ends at the end location, when the BACK flag is set, after
            // maxOccurencesToFind matches, or when the book forbids searching.
            while (aReader.currentBook.compareLocations(currentLocation, endLocation) < 0
                    && (searchFlags & RMSearchFlags.BACK) == 0 && occurencesFound < maxOccurencesToFind
                    && aReader.currentBook.isSearchAllowed())
            {
                // Find a match if there is one
                final RMRange searchResultRange = aReader.currentBook.search(currentLocation, endLocation, searchFlags,
                        textToSearchFor);
                final SearchResult searchResult = createSearchResultFromRange(textToSearchFor, searchResultRange, contextCharsToGet);

                // If we got a search result, save it, keep looking
                if (searchResult != null)
                {
                    if (searchResults == null)
                    {
                        searchResults = new ArrayList<SearchResult>();
                    }
                    occurencesFound++;
                    searchResults.add(searchResult);
                    try
                    {
                        // The next search begins where this match ends, so overlapping matches are
                        // not reported.
                        currentLocation = searchResult.getEndLocation();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        BugSenseHandler.sendException(e);

                    }
                }
                else
                {
                    // Couldn't find the search string anymore, we're done
                    currentLocation = endLocation;
                }
            }
        } catch (final Exception ex)
        {
            // An exception ends the search but the matches already collected are still returned.
            ex.printStackTrace();
            BugSenseHandler.sendException(ex);
        }
        return searchResults;

    }

    private SearchResult createSearchResultFromRange(final String textSearchedFor, final RMRange searchResultRange,
            final int contextCharsToGet)
    {
        SearchResult searchResult = null;

        if (searchResultRange != null)
        {
            RMLocation startLocation = null;
            try
            {
                startLocation = searchResultRange.getStartLocation();
            } catch (final Exception ex)
            {
                BugSenseHandler.sendException(ex);
            }
            final String contextBeforeLocation = getContextBeforeLocation(startLocation, contextCharsToGet);

            RMLocation endLocation = null;
            try
            {
                endLocation = searchResultRange.getEndLocation();
            } catch (final Exception ex)
            {
                BugSenseHandler.sendException(ex);
            }

            // The after-context starts at the match start, so it holds the match plus
            // contextCharsToGet characters: searching "chat" with 50 reads 54 characters.
            final String contextAfterLocation = getContextAfterLocation(startLocation, textSearchedFor.length() + contextCharsToGet);

            // Put all the context together and create a SearchResult for this match
            try
            {
                // The snippet joins the text before the match with the match and the text after
                // it.
                final SpannableString context = new SpannableString(contextBeforeLocation + contextAfterLocation);
                searchResult = new SearchResult(startLocation.getBookmark(), endLocation.getBookmark(),
                        (int) startLocation.getPagePosition(), context);
            } catch (final Exception ex)
            {
                BugSenseHandler.sendException(ex);
            } finally
            {
                // The native objects are released whether or not the SearchResult could be built.
                endLocation.release();
                startLocation.release();
                searchResultRange.release();
            }
        }

        return searchResult;
    }

    /**
     * Returns the empty string for a null location; the iterator is released once the characters
     * are read.
     */
    private String getContextBeforeLocation(final RMLocation location, final int amountOfContextToGet)
    {
        String context = "";
        if (location != null)
        {
            final RMContentIterator iter = aReader.currentBook.getContentIterator(location);
            context = iter.getPreviousNCharsAndCollapseWhitespace(amountOfContextToGet);
            iter.release();
        }

        return context;
    }

    /**
     * Same as the before-context, reading forward; a null location yields the empty string.
     */
    private String getContextAfterLocation(final RMLocation location, final int amountOfContextToGet)
    {
        String context = "";

        if (location != null)
        {
            final RMContentIterator iter = aReader.currentBook.getContentIterator(location);
            context = iter.getNextNCharsAndCollapseWhitespace(amountOfContextToGet);
            iter.release();
        }

        return context;
    }
}
