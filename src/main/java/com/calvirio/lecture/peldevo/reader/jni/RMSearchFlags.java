package com.calvirio.lecture.peldevo.reader.jni;

/**
 *  Stores the bit flags used while searching.
 *
 */
public final class RMSearchFlags {

    /**
     * Each flag value comes from the native library when the class is first loaded. This class
     * does not load dlreader-jni itself, so the library must already be loaded.
     */
    protected static final int initializeMatchCase() {
        return initializeMatchCaseNative();
    }
    protected static final int initializeBack() {
        return initializeBackNative();
    }
    protected static final int initializeWholeWord() {
        return initializeWholeWordNative();
    }
    protected static final int initializeWrap() {
        return initializeWrapNative();
    }
    protected static final int initializeIgnoreAccents() {
        return initializeIgnoreAccentsNative();
    }
    /** Do an exact-case match of the search string. */
    public static int   MATCH_CASE      =   initializeMatchCase();
    /** Search for an occurrence immediately preceding the point of the search. */
    public static int   BACK            =   initializeBack();
    /** Match whole words only. */
    public static int   WHOLE_WORD      =   initializeWholeWord();
    /** Restart searching from the beginning (or end) if the page is exhausted. */
    public static int   WRAP            =   initializeWrap();
    /**
     * Attempt to ignore accenting differences.
     * e.g., "resume" will match a space-delimited word of "résumé" in panlatin fonts.
     */
    public static int   IGNORE_ACCENTS  =   initializeIgnoreAccents();
    
    // No flags set.
    public static int   NONE            =   0;

    /**
     *  Returns the appropriate constant bitmask for the set of search flags. 
     */
    private static native int initializeMatchCaseNative();
    /**
     * The values are bit flags meant to be combined with bitwise OR; NONE (0) requests no options.
     */
    private static native int initializeBackNative();
    private static native int initializeWholeWordNative();
    private static native int initializeWrapNative();
    private static native int initializeIgnoreAccentsNative();
}
