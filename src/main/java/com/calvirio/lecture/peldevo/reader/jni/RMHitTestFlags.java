/*
 * Hit-test flag values, set once at class initialization. NONE is fixed at 0 in Java, while EVENT,
 * SELECT and FORCE take whatever their native initializers return. Each protected initializer only
 * forwards to its native method.
 */
package com.calvirio.lecture.peldevo.reader.jni;

public final class RMHitTestFlags {
    public static int NONE;
    public static int EVENT;
    public static int SELECT;
    public static int FORCE;

    static {
        NONE = 0;
        EVENT = initializeEvent();
        SELECT = initializeSelect();
        FORCE = initializeForce();
    }

    protected static final int initializeEvent() {
        return initializeEventNative();
    }

    protected static final int initializeSelect() {
        return initializeSelectNative();
    }

    protected static final int initializeForce() {
        return initializeForceNative();
    }


    private static native int initializeEventNative();
    private static native int initializeSelectNative();
    private static native int initializeForceNative();
}
