package com.calvirio.lecture.peldevo.reader.jni;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 *  Stores a bitmap surface for a page that has already been drawn.
 *
 *  @see SurfaceCache
 */

public class RMSurface {

    /**
     * This matches the ARGB_8888 format the constructor enforces. For example, a 600x800 page
     * takes 600*800*4 = 1,920,000 bytes.
     */
    public static final int BYTES_PER_PIXEL = 4;

    public String m_pageTagID = "";

    public int m_orientation = 0;

    /**
     *  Constructor, attaches a bitmap to this surface, and stores a pageTag ID if provided.
     */
    public RMSurface(Bitmap bitmapSurface, String pageTagID, int orientation) throws IOException {
        super();
        
        // A null bitmap raises IOException, so a constructed surface always has pixels.
        if (bitmapSurface == null) {
            throw new IOException("No bitmap available when constructing RMSurface");
        }
            
        // pageTagID must not be null, because copying a null string throws NullPointerException.
        m_pageTagID = new String(pageTagID);
        
        m_orientation = orientation;
        
        // Any bitmap config other than ARGB_8888 is rejected after this assignment.
        m_bitmapSurface = bitmapSurface;
        // Check compatible bitmap format
        if (m_bitmapSurface.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0) {
            throw new IOException("Incompatible bitmap format when constructing RMSurface");
        }
    }

    /**
     *  Constructor, attaches a bitmap to this surface and sets pageTag ID to default of "".
     */
    public RMSurface(Bitmap bitmapSurface) throws IOException {
        // Uses the default tag "" and orientation 0.
        this(bitmapSurface, "", 0);
    }

    /**
     *  Returns the bitmap.
     */
    public Bitmap getBitmap() {
        return m_bitmapSurface;
    }

    /**
     *  Bitmap to use with the surface.
     */
    private Bitmap  m_bitmapSurface;
}
