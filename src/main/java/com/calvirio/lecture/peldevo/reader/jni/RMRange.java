package com.calvirio.lecture.peldevo.reader.jni;

//Represents a range of text in the document.
//ATOM:起始点和结束点，指定了一个字符串的范围，而且有memory chunk
public class RMRange {
    private static final String TAG = "DL Reader [RMRange] ";

    private long mHandle = 0;

    //construct function
    public RMRange(long handle) throws IllegalArgumentException {
        if (handle == 0) {
            throw new IllegalArgumentException("No native object to attach to!");
        }
        mHandle = handle;
    }

    //free the range
    public void release() {
        RMLog.d(TAG, "RMRange.release() called!");
        // Zeroing the handle makes a second release() a no-op.
        if (mHandle != 0) {
            releaseNative(mHandle);
        }
        mHandle = 0;
    }

    //Get the location representing the start point of the range.
    //光标起始点
    public RMLocation getStartLocation() throws Exception {
        // Each call returns a new RMLocation. The constructor throws if native code returns a 0
        // handle.
        return new RMLocation(getStartLocationHandle(mHandle));
    }

    //Get the location representing the end point of the range.
    //光标末尾点
    public RMLocation getEndLocation() throws Exception {
        return new RMLocation(getEndLocationHandle(mHandle));
    }

    private native long         getStartLocationHandle(long ptr);
    private native long         getEndLocationHandle(long ptr);
    private native void         releaseNative(long ptr);
}
