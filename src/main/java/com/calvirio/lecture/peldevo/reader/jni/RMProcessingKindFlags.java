/*
 * Processing-kind flag values, each read from native code by a field initializer when the class
 * loads. Unlike the other flag classes, no value is fixed in Java. The fields initialize in
 * declaration order, from BACKGROUND to FOREGROUND, each through a private forwarder.
 */
package com.calvirio.lecture.peldevo.reader.jni;

public final class RMProcessingKindFlags {
    /**
     * The native library must be loaded before this class initializes, because each field
     * initializer calls a native method.
     */
    public static int BACKGROUND = initializeBackground();
    public static int RENDER = initializeRender();
    public static int SEARCH = initializeSearch();
    public static int HIT_TEST = initializeHitTest();
    public static int FOREGROUND = initializeForeground();

    private static int initializeBackground() {
        return initializeBackgroundNative();
    }


    private static int initializeForeground() {
        return initializeForegroundNative();
    }

    private static int initializeHitTest() {
        return initializeHitTestNative();
    }

    private static int initializeSearch() {
        return initializeSearchNative();
    }

    private static int initializeRender() {
        return initializeRenderNative();
    }


    private static native int initializeBackgroundNative();
    private static native int initializeForegroundNative();
    private static native int initializeHitTestNative();
    private static native int initializeSearchNative();
    private static native int initializeRenderNative();
}
