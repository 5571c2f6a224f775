package com.calvirio.lecture.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery for LandscapeView object.
 * @see android.widget.HorizontalScrollView
 */
public class LandscapeGallery extends HorizontalScrollView {
    
    /**
     * Book IDs already added through addView(LandscapeView). Views added through other addView
     * overloads are not recorded here.
     */
    private List<Integer> booksID;
    
    /**
     * Constructor
     * @param context Context: the context.
     */
    public LandscapeGallery(Context context) {
        super(context);
        this.init();
    }
    
    /**
     * Constructor
     * @param context Context: the context.
     * @param attrs the attrs.
     */
    public LandscapeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }
    
    /**
     * Initialization.
     */
    private void init() {
        this.booksID = new ArrayList<Integer>();
    }
    
    /**
     * Add a view in the gallery, unless a view for the same book was already added.
     * @param child the view to add
     */
    public void addView(LandscapeView child) {
        // The int is boxed for contains(), which compares with equals in a linear scan.
        int bookID = child.getBook().getBookID();
        if (this.booksID.contains(bookID))
            return;

        this.booksID.add(bookID);
        super.addView(child);
    }
}
