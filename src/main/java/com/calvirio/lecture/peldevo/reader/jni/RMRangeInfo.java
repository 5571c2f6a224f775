/*
 * Wraps a native range-info handle to read the boxes that cover a text range. getBoxCount gives
 * how many there are, and getBox fetches one by index as a RectF, passing translate to native
 * code.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.graphics.RectF;

public class RMRangeInfo {
    private long mHandle = 0;

    public RMRangeInfo(long handle) throws IllegalArgumentException {
        if (handle == 0) throw new IllegalArgumentException("No native object to attach to!");
        mHandle = handle;
    }

    /**
     * With a zero handle, the count is 0 and getBox returns null without calling native code.
     */
    public int getBoxCount() {
        return (mHandle != 0) ? getBoxCountNative(mHandle) : 0;
    }

    public RectF getBox(int index, boolean translate) {
        return (mHandle != 0) ? (RectF)getBoxNative(mHandle, index, translate) : null;
    }

    public void release() {
        if (mHandle != 0) releaseNative(mHandle);
    }

    private native int      getBoxCountNative(long ptr);

    private native Object   getBoxNative(long ptr, int index, boolean transform);

    private native void     releaseNative(long ptr);
}
