/*
 * Holds content-iterator flag values, set once in the static block when the class is initialized.
 * NONE is fixed at 0 in Java; the others take whatever their native initializers return. Because
 * the fields are public and non-final, they are assigned during class initialization before other
 * code can read them. Callers pass them as the int argument of RMContentIterator.next and
 * previous.
 */
package com.calvirio.lecture.peldevo.reader.jni;

public final class RMContentIteratorFlags {
    public static int NONE;
    public static int JOIN_ALPHA;
    public static int JOIN_NUMERIC;
    public static int IGNORE_TRAILING_SPACE;
    public static int IGNORE_TRAILING_PUNCTUATION;
    public static int IGNORE_SOFT_HYPHEN;

    static {
        NONE = 0;
        JOIN_ALPHA = initializeJoinAlpha();
        JOIN_NUMERIC = initializeJoinNumeric();
        IGNORE_TRAILING_SPACE = initializeIgnoreTrailingSpace();
        IGNORE_TRAILING_PUNCTUATION = initializeIgnoreTrailingPunctuation();
        IGNORE_SOFT_HYPHEN = initializeIgnoreSoftHyphen();
    }

    /**
     * Each protected initializer only forwards to its native method; the static block calls them
     * in field order.
     */
    protected static final int initializeJoinAlpha() {
        return initializeJoinAlphaNative();
    }

    protected static final int initializeJoinNumeric() {
        return initializeJoinNumericNative();
    }

    protected static final int initializeIgnoreTrailingSpace() {
        return initializeIgnoreTrailingSpaceNative();
    }

    protected static final int initializeIgnoreTrailingPunctuation() {
        return initializeIgnoreTrailingPunctuationNative();
    }

    protected static final int initializeIgnoreSoftHyphen() {
        return initializeIgnoreSoftHyphenNative();
    }

    private static native int initializeJoinAlphaNative();
    private static native int initializeJoinNumericNative();
    private static native int initializeIgnoreTrailingSpaceNative();
    private static native int initializeIgnoreTrailingPunctuationNative();
    private static native int initializeIgnoreSoftHyphenNative();
}
