/*
 * Describes a link by its type code, data string and covered rectangles, all set once in the
 * constructor.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.graphics.RectF;

public class RMLinkInfo {
    private static final String TAG = "DL Reader [RMLinkInfo] ";

    /**
     * Codes that getType is compared against; only 1 and 2 are defined, so a type of 0 matches
     * neither.
     */
    public interface RMLinkInfoTypes {
        static final int INTERNAL = 1;
        static final int URI      = 2;
    }

    private int type = 0;
    private String data = null;
    private RectF[] rects = null;

    public RMLinkInfo(int type, String data, RectF[] rects) {
        this.type = type;
        this.data = data;
        this.rects = rects;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public RectF[] getRects() {
        return rects;
    }
}
