package com.calvirio.lecture.peldevo.reader.jni;

/**
 *  Stores a target and link to navigate somewhere else in the document.
 *
 */
public class RMTocItem {

    private long    handle      = 0;
    private String  title       = null;
    private String  location    = null;

    /**
     * A zero handle means there is no native object, so construction fails. Title and location are
     * fetched now so they remain readable after release() zeroes the handle.
     */
    public RMTocItem(long _handle) throws Exception {
        if (_handle == 0)
            throw new Exception("No native object to attach to!");
        
        this.handle = _handle;
        
        // get members to cache
        this.getTitle();
        this.getLocation();
    }

    /**
     *  Returns the location of the page to navigate to.
     */
    public String getLocation() {
        // The native value is fetched once and cached. After release(), only the cached value is
        // returned.
        if (handle != 0 && location == null)
            location = getLocationNative(handle);

        return location;
    }

    /**
     * This only fills a location that is still unset. A cached value is never overwritten, and
     * null is ignored.
     */
    public void setLocation(String _location) {
        if (this.location == null && _location != null)
            this.location = _location;
    }

    /**
     *  Returns the title of this TOC item.
     */
    public String getTitle() {
        if (handle != 0 && title == null)
            title = getTitleNative(handle);

        return title;
    }

    public void setTitle(String _title) {
        if (this.title == null && _title != null)
            this.title = _title;
    }

    /**
     *  Returns the specified child of this TOC item.
     */
    public RMTocItem getChild(int index) {
        // Returns null after release(). The index is not range-checked on this side.
        RMTocItem   temp    = null;
        if (handle != 0)
            temp = getChildNative(handle, index);

        return temp;
    }

    /**
     *  Returns the number of children RMTocItems that this one contains.
     */
    public int getChildCount() {
        int         childCount  = 0;
        if (handle != 0)
            childCount = getChildCountNative(handle);

        return childCount;
    }

    /**
     *  Called to release the native object which this object represents.
     */
    public void release() {
        // After this call the handle is 0, so calling again does nothing. Later getters fall back
        // to cached values, null or 0.
        if (handle != 0)
            releaseNative(handle);
        handle = 0;
    }

    private native String       getLocationNative(long tocItemObject);
    private native String       getTitleNative(long tocItemObject);
    private native RMTocItem    getChildNative(long tocItemObject, int index);
    private native int          getChildCountNative(long tocItemObject);
    private native void         releaseNative(long tocItemObject);
}
