package com.calvirio.lecture.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calvirio.lecture.R;

/**
 * Bookmark image showing how far a book has been read.
 */
public class CustomProgressionItem extends ImageView {
    
    /**
     * Constructor
     * @param context Context: the context.
     */
    public CustomProgressionItem(Context context) {
        super(context);
    }
    
    /**
     * Constructor
     * @param context Context: the context.
     * @param attrs the attrs.
     */
    public CustomProgressionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Shows the bookmark image matching the reading progression, or hides it when the progression is negative.
     * @param y_progression the current reading position.
     * @param book_pagecount the number of pages of the book.
     */
    public void diplayProgression(double y_progression, int book_pagecount) {
        // Double division, so a zero page count gives Infinity or NaN instead of throwing; NaN
        // fails every check below and hides the bookmark.
        double progressRatio = y_progression / book_pagecount;
        // A one-page book always shows the last image, whatever the position, even a negative one.
        if (book_pagecount == 1) {
            setVisibility(View.VISIBLE);
            setImageResource(R.drawable.non_signet_3);
        }  else if(progressRatio >= 0)  {
            // The ratio is split into thirds, e.g. position 10 of 30 pages gives 0.333… and the
            // second image.
            if(progressRatio < 0.3333333333333333)    {
                setVisibility(View.VISIBLE);
                setImageResource(R.drawable.non_signet_0);
            } else if(progressRatio >= 0.3333333333333333 && progressRatio < 0.6666666666666666)    {
                setVisibility(View.VISIBLE);
                setImageResource(R.drawable.non_signet_1);
            } else if(progressRatio >= 0.6666666666666666 && y_progression < book_pagecount - 1)  {
                setVisibility(View.VISIBLE);
                setImageResource(R.drawable.non_signet_2);
            } else   {
                setVisibility(View.VISIBLE);
                setImageResource(R.drawable.non_signet_3);
            }
        }   else    {
            setVisibility(View.INVISIBLE);
        }
          
    }

}
