/*
 * Wraps a native content-iterator handle and reads document text one chunk at a time, forward or
 * backward. Each native call first goes through RMSDK_JNI.checkThread and then passes the stored
 * handle. Two helpers gather several chunks into one string with whitespace collapsed; they move
 * the shared native position as they read.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.text.TextUtils;

//文档内容的迭代器，按块获取前后的文本
public class RMContentIterator {
    private long mHandle = 0;

    //构造函数只接受一个句柄作为唯一参数
    public RMContentIterator(long handle)
            throws IllegalArgumentException {
        // Zero is rejected because every native call uses this handle.
        if (handle == 0) throw new IllegalArgumentException("No native object to attach to!");
        mHandle = handle;
    }

    public void release() {
        RMSDK_JNI.checkThread();
        releaseNative(mHandle);
    }

    /**
     * The int goes to native code unchanged; the helpers below always pass
     * RMContentIteratorFlags.NONE.
     */
    public String next(int ignore) {
        RMSDK_JNI.checkThread();
        return nextNative(mHandle, ignore);
    }

    //Starting at the current location, gather up to n chunks returned by next().
    //Whitespace runs are collapsed to single spaces.
    //从当前位置出发，向后获取最多n个文本块
    public String getNextNCharsAndCollapseWhitespace(int n) {
        // Reads the first chunk before the loop so prevString is set for the whitespace check.
        RMLog.d("[DLReader]", "Entered RMContentIterator.getNextNChars");
        int chunksGathered = 0;
        StringBuilder sb = new StringBuilder();
        String prevString = next(RMContentIteratorFlags.NONE);
        String iterString = prevString;

        // The skip runs only when the last appended chunk is exactly one whitespace character,
        // because matches tests the whole string. Example: chunks "a", " ", " ", "b" with n=3 give
        // "a b", since the second " " is skipped.
        while (chunksGathered < n) {
            //跳过连续的空白
            if (prevString != null && prevString.matches("\\s")) {
                while (iterString != null && iterString.matches("\\s")) {
                    iterString = next(RMContentIteratorFlags.NONE);
                }
            }
            if (TextUtils.isEmpty(iterString)) break;
            sb.append(iterString);
            prevString = iterString;
            ++ chunksGathered;
            iterString = next(RMContentIteratorFlags.NONE);
        }
        RMLog.d("[DLReader]", "Leaving RMContentIterator.getNextNChars");

        // A null or empty chunk ends gathering early; the final replace also collapses whitespace
        // inside chunks.
        return sb.toString().replaceAll("\\s+", " ");
    }

    public String previous(int ignore) {
        RMSDK_JNI.checkThread();
        return previousNative(mHandle, ignore);
    }
    //从当前位置出发，向前获取最多n个文本块
    public String getPreviousNCharsAndCollapseWhitespace(int n) {
        // Chunks are inserted at the front, so the result reads in document order. prevString
        // starts null, so the first chunk never triggers the skip, and the result loses one
        // leading whitespace character.
        RMLog.d("[DLReader]", "Entered RMContentIterator.getPreviousNChars");
        int chunksGathered = 0;
        StringBuilder sb = new StringBuilder();

        String prevString = null;
        String iterString = previous(RMContentIteratorFlags.NONE);

        while (chunksGathered < n) {
            //跳过连续的空白
            if (prevString != null && prevString.matches("\\s")) {
                while (iterString != null && iterString.matches("\\s")) {
                    iterString = previous(RMContentIteratorFlags.NONE);
                }
            }
            if (TextUtils.isEmpty(iterString)) break;
            sb.insert(0, iterString);
            prevString = iterString;
            ++ chunksGathered;
            iterString = previous(RMContentIteratorFlags.NONE);
        }
        RMLog.d("[DLReader]", "Leaving RMContentIterator.getPreviousNChars");

        return sb.toString().replaceAll("\\s+", " ").replaceAll("^\\s", "");
    }

    /**
     * Returns the location at the iterator's current native position.
     */
    public RMLocation getCurrentLocation() {
        RMSDK_JNI.checkThread();
        return getCurrentLocationNative(mHandle);
    }

    private native String      nextNative(long ptr, int ignore);
    private native String      previousNative(long ptr, int ignore);
    private native RMLocation  getCurrentLocationNative(long ptr);
    private native void        releaseNative(long ptr);
}
