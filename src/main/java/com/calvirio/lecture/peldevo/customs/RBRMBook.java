/*
 * Extends RMBook with a page jump that keeps the target inside the book, and with a reader for the
 * page at the start of the current screen. Both convert locations to page positions through
 * getLocationFromBookmark and report lookup failures to BugSenseHandler instead of throwing.
 */
package com.calvirio.lecture.peldevo.customs;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;

public class RBRMBook extends RMBook
{
    
    public RBRMBook( String fileUrl, float dpi )
    {
        
        super(fileUrl, dpi);
    }
    
    
    // clamps the requested page between the beginning and the end of the book
    public void jumpToPage(double pageNumber)
    {
        // With an end page of 250, a request for 300 becomes 250; the beginning page is read only
        // when the request is not past the end, raising e.g. -3 to 0 if the book begins at 0.
        try {
            double endPage = this.getLocationFromBookmark(this.getEndLocation()).getPagePosition();
            if (endPage < pageNumber) {
                pageNumber = endPage;
            } else
            {
                double bgnPage = this.getLocationFromBookmark(this.getBeginningLocation()).getPagePosition();
                if (pageNumber < bgnPage) {
                    pageNumber = bgnPage;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        // When a bound cannot be read, the exception is reported and the jump still happens with
        // the number as clamped so far.
        super.jumpToPageNative(mNativeHandle, pageNumber);
    }
    
    public double getCurrentPage()
    {
        double doubleCurrentPage = 0;
        try {
            doubleCurrentPage = super.getLocationFromBookmark(this.getStartOfCurrentScreen()).getPagePosition();
        } catch (Exception e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        // Returns 0 when the position lookup throws.
        return doubleCurrentPage;
    }
    
}
