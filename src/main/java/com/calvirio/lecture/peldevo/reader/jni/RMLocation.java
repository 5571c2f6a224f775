package com.calvirio.lecture.peldevo.reader.jni;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/** A point within document text, the smallest unit
 * of identified text in the document. As a rule, a location represents a
 * word or a word fragment; it might represent a single character if
 * the word the character is part of is especially long.
 *
 * ATOM: 在文档文本中的一个点，文档文本中最小的文本抽象，作为一个规则，一个定位可以对几个词语或者一个词语字符串
 */
public class RMLocation implements Comparable<RMLocation> {
    private static final String TAG = "DL Reader [RMLocation] ";

    //memory pointer
    private long mHandle = 0;
    /**
     * -1.0 marks "not yet fetched". A native result of -1.0 is fetched again on each call.
     */
    private double mPagePosition = -1.0;
    private String mBookmark = null;

    //仅仅接受一个句柄作为初始化参数
    public RMLocation(long handle) throws Exception {
        if (handle == 0) {
            throw new Exception("No native object to attach to!");
        }
        mHandle = handle;
    }

    //Get the  page position of the location, a normalized value
    //that places it roughly on the page.
    //获取当前定位的归一化之后的页码数字
    public double getPagePosition() {
        // The value is cached after the first native call. After release() this returns the cached
        // value, or -1.0 if none was fetched.
        if (mHandle != 0 && mPagePosition == -1.0) {
            RMSDK_JNI.checkThread();
            mPagePosition = getPagePositionNative(mHandle);
        }

        return mPagePosition;
    }

    //获取一个可以作为固定位置保存的书签
    public String getBookmark() {  //返回文本形式的数据
        // The value is cached after the first fetch. After release() this returns the cached
        // value, or null.
        if (mHandle != 0 && mBookmark == null) {
            RMSDK_JNI.checkThread();
            mBookmark = getBookmarkNative(mHandle);
        }

        return mBookmark;
    }

    //当前对象小于比较对象返回-1，相等返回0，大于比较对象返回1
    public int compareTo(RMLocation other) throws AssertionFailedError {
        // A zero handle on either side leaves result at -2. That value, or any native result
        // outside -1..1, fails the assertion with AssertionFailedError.
        int result = -2; //不合法的就返回-2，有效返回-1,0,1
        if (mHandle != 0 && other.getHandle() != 0) {
            RMSDK_JNI.checkThread();
            result = compareNative(mHandle, other.getHandle());
        }

        Assert.assertTrue(result == -1 || result == 0 || result == 1);

        return result;
    }

    //native句柄
    public long getHandle() {
        return mHandle;
    }

    //memory free
    public void release() {
        RMLog.d(TAG, "RMLocation.release() called!");
        RMSDK_JNI.checkThread();
        // Zeroing the handle makes a second release() a no-op, and cached values stay readable.
        if (mHandle != 0 ) {
            releaseNative(mHandle);
        }
        mHandle = 0;
    }

    private native double getPagePositionNative(long ptr);
    private native String getBookmarkNative(long ptr);
    private native int    compareNative(long ptr, long other);
    private native void   releaseNative(long ptr);
}
