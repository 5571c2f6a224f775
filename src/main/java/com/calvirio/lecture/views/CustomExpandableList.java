package com.calvirio.lecture.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * Expandable list of the general settings. With a wrap_content height it takes the height of all
 * its rows (a plain list shows one row when its height is left open), so the whole list shows
 * inside the scrolling screen.
 * @see android.widget.ExpandableListView
 */
public class CustomExpandableList extends ExpandableListView {

    /**
     * Constructor
     * @param context Context: the context.
     */
    public CustomExpandableList(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context Context: the context.
     * @param attrs the attrs.
     */
    public CustomExpandableList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed height (the landscape layout sets one) is measured as given.
        if (getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
