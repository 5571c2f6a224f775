/*
 * Keeps rendered page surfaces behind soft references, so the garbage collector can reclaim their
 * bitmaps when memory runs low. Callers add surfaces with put and take them back out with get,
 * either the oldest entry or the first entry with a matching page tag, and any lookup that finds a
 * surface removes it. A daemon Remover thread waits on a reference queue and drops entries the
 * collector has cleared. All access to the Vector, including the Remover's, synchronizes on the
 * Vector itself.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 *  Cache to store navigated (or a pre-parsed) set of RMSurface objects.
 *
 */
public class SurfaceCache {

    /**
     * Entries are kept in insertion order, and duplicates of the same page tag are allowed.
     */
    Vector<SoftReference<RMSurface>>    cache = null;
    /**
     * Every reference made in put is registered here, so the collector enqueues it after clearing
     * it.
     */
    ReferenceQueue<RMSurface>           clearedRefs;
    Thread  remover;

    public SurfaceCache() {
        cache = new Vector<SoftReference<RMSurface>>();
        clearedRefs = new ReferenceQueue<RMSurface>();
        // Each cache starts its own Remover thread, which shares this queue and Vector.
        remover = new Remover(clearedRefs, cache);
        remover.start();
    }

    public void put(RMSurface aBitmap) {
        synchronized (cache) {
            cache.addElement(new SoftReference<RMSurface>(aBitmap, clearedRefs));
        }
    }

    public RMSurface get() {
        synchronized (cache) {
            RMSurface        surf = null;
            SoftReference<RMSurface>    sr = null;
            if (cache.size() > 0) {
                // return the first SoftReference<RMSurface> object we come to
                sr = cache.elementAt(0);
                // Remove the SoftReference<RMSurface> from the cache
                cache.remove(0);
                // The referent may already be cleared, so this can return null even when the cache
                // was non-empty; the entry is dropped either way.
                surf = sr.get();
            } 
            return surf;
        }
    }

    public RMSurface get(String pageTagID) {
        synchronized (cache) {
            RMSurface        surf = null;
            SoftReference<RMSurface>    sr = null;
            if (cache.size() > 0) {
                
                int numSurfaces = cache.size();
                for (int i=0; i<numSurfaces; i++) {
                    
                    sr = cache.elementAt(i);
                    surf = sr.get();
                    
                    // Cleared entries are skipped and left for the Remover to drop.
                    if (surf != null && surf.m_pageTagID.equals(pageTagID)) {
                        
                        // Returning right after remove(i) means the loop never uses indexes
                        // shifted by the removal.
                        cache.remove(i);
                        return surf;
                    }
                }
            } 
            return null;
        }
    }

    public void remove(String pageTagID) {
        synchronized (cache) {
            RMSurface        surf = null;
            SoftReference<RMSurface>    sr = null;
            if (cache.size() > 0) {
                
                int numSurfaces = cache.size();
                for (int i=0; i<numSurfaces; i++) {
                    
                    sr = cache.elementAt(i);
                    surf = sr.get();
                    
                    if (surf != null && surf.m_pageTagID.equals(pageTagID)) {
                        
                        // Only the first match is removed, so duplicates with the same tag stay.
                        cache.remove(i);
                        return;
                    }
                }
            } 
            return;
        }
    }

    /**
     * Drops all entries without recycling their bitmaps.
     */
    public void empty() {
        synchronized (cache) {
            // Empty the cache by removing all elements of the cache
            cache.removeAllElements();
        }
    }
    @SuppressWarnings("unchecked")
    private class Remover extends Thread {
        ReferenceQueue<RMSurface> clearedRefs;
        Vector<SoftReference<RMSurface>> cache;

        public Remover(ReferenceQueue<RMSurface> rq, Vector<SoftReference<RMSurface>> v) {
            clearedRefs = rq;
            cache = v;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Reference<RMSurface> surfRef;
                    // Blocks until a cleared reference is enqueued, and an interrupt ends the
                    // thread.
                    surfRef = (Reference<RMSurface>) clearedRefs.remove();
                    synchronized (cache) {
                        try {
                            // If the referent is gone, get() returns null and the
                            // NullPointerException is caught, so only the removal below takes
                            // effect.
                            surfRef.get().getBitmap().recycle();
                        } catch (NullPointerException e) {
                            // Referent already cleared
                        }
                        // References compare by identity, so this drops exactly the dead entry, or
                        // nothing if get or empty already took it out.
                        cache.removeElement(surfRef);
                    }
                } catch (InterruptedException e) {
                    /* It's okay if this thread is interrupted */
                    return;
                }
            }
        }
    }
    
}
