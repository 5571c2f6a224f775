/*
 * Reader overlay that inflates the now_reading_overlay layout and shows the book title, a page
 * seek bar with page and chapter text, and header buttons for bookmarks, search, info and
 * settings. Clicks go through one shared listener that either toggles local state (the bookmark
 * button, the detailed settings header) or hands off to an OnNowReadingOverlayListener or
 * OnInfoReaderListener, which must be set before the matching buttons are used.
 * setArchambaultApplication must run before the view becomes visible, because the visibility
 * callback, the seek bar range and every bookmark lookup read the book from aReader. Page numbers
 * are held zero-based and mirrored through calculatePagePosition for right-to-left books, and the
 * bookmark button's selected state records whether a live bookmark exists on the current screen's
 * page.
 */
package com.calvirio.lecture.peldevo.customs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnInfoReaderListener;
import com.calvirio.lecture.listeners.OnNowReadingOverlayListener;
import com.calvirio.lecture.utils.CommonFunction;

public class NowReadingOverlayView extends LinearLayout implements SeekBar.OnSeekBarChangeListener
{
    private Button                  searchButton;
    private Button                  infoButton;
    private Button                  bookmarksButton;
    private Button                  settingsDetailedHeaderButton;
    private Button                  settingsHeaderButton;
    private Button                  addBookmarkButton;
    private TextView                chapterText;
    private TextView                positionText;
    private TextView                bookTitle;
    private LinearLayout            detailedMenuHeader;
    private SeekBar                 mSeekBar;
    /**
     * Receives search and add-bookmark requests; it must be set before those buttons are pressed,
     * because the click handler and addBookmark call it directly.
     */
    private OnNowReadingOverlayListener onNowReadingOverlayListener;
    private OnInfoReaderListener onInfoReaderListerner;
    /**
     * True for books whose page progression is right to left; seek bar values are then mirrored
     * through calculatePagePosition.
     */
    private boolean                 mRightToLeft;
    
    /**
     * Zero-based page index; setPositionText shows it plus one.
     */
    private int                     mCurrentPage;
    /**
     * Page count of the current book and also the seek bar's maximum, so progress runs from 0 to
     * mMaxPage inclusive.
     */
    private int                     mMaxPage;
    private final Context           context;
    /**
     * Static, so the open or closed state of the detailed settings header is shared by every
     * instance of this view and carries over to a new instance until resetView clears it.
     */
    private static Boolean          isSettingMenuBarShowing = false;
    /**
     * Supplies the open book for all page, location and bookmark lookups; it is null until
     * setArchambaultApplication is called.
     */
    private ArchambaultApplication      aReader;
    
    public NowReadingOverlayView( Context context )
    {
        super(context);
        LayoutInflater linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linflater.inflate(R.layout.now_reading_overlay, this);
        this.context = context;
        // initContent reads RBGlobal.currentBook for the title, so a current book must exist
        // before this constructor runs.
        this.initContent();
        
        ViewGroup header_root = (ViewGroup) this.findViewById(R.id.header_view_root);
        CommonFunction.setFont(header_root);
        
    }
    
    public NowReadingOverlayView( Context context, AttributeSet attrs )
    {
        super(context, attrs);
        LayoutInflater linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linflater.inflate(R.layout.now_reading_overlay, this);
        this.context = context;
        // In a layout editor preview there is no open book, so the wiring that reads
        // RBGlobal.currentBook is skipped and the buttons stay without listeners.
        if ( !this.isInEditMode() ) {
            this.initContent();
        }
        
        ViewGroup header_root = (ViewGroup) this.findViewById(R.id.header_view_root);
        CommonFunction.setFont(header_root);
        
    }
    
    public void setArchambaultApplication( ArchambaultApplication aReader ) 
    {
    	this.aReader = aReader;
    	
    	// Only the page direction and the page count come from aReader; the starting position
    	// below is read from RBGlobal.currentBook.
    	mRightToLeft = (this.aReader.currentBook.getPageDirection() == RMBook.PageProgressionDirection.RIGHT_TO_LEFT);
    	
        mMaxPage = (int)this.aReader.currentBook.getPageCount();
        mCurrentPage = (int)RBGlobal.currentBook.getReadingPosition();
        
        if ( mRightToLeft == true )
        {
        	Drawable r2l_drawable  = this.getResources().getDrawable(R.drawable.reverse_navibar_layers);
        	mSeekBar.setProgressDrawable(r2l_drawable);
        }
        
        // The max is set before the progress because SeekBar clamps progress to its current
        // maximum; with 120 pages, positions 0 to 120 are accepted.
        mSeekBar.setMax(mMaxPage);
        mSeekBar.setProgress(mCurrentPage);
    	
    }
    
    private void initContent()
    {
        
        this.bookTitle = (TextView) this.findViewById(R.id.now_reading_title_reader);
        this.bookTitle.setText(RBGlobal.currentBook.getTitle());
        
        this.addBookmarkButton = (Button) this.findViewById(R.id.now_reading_add_bookmark);
        // All six buttons share clickListener, which tells them apart by view id.
        this.addBookmarkButton.setOnClickListener(this.clickListener);
        
        this.settingsHeaderButton = (Button) this.findViewById(R.id.now_reading_settings_header_button);
        this.settingsHeaderButton.setOnClickListener(this.clickListener);
        
        this.searchButton = (Button) this.findViewById(R.id.now_reading_header_search_button);
        this.searchButton.setOnClickListener(this.clickListener);
        
        this.infoButton = (Button) this.findViewById(R.id.now_reading_header_info_button);
        this.infoButton.setOnClickListener(this.clickListener);
        
        this.bookmarksButton = (Button) this.findViewById(R.id.now_reading_header_bookmarks_button);
        this.bookmarksButton.setOnClickListener(this.clickListener);
        
        this.settingsDetailedHeaderButton = (Button) this.findViewById(R.id.now_reading_header_settings_button);
        this.settingsDetailedHeaderButton.setOnClickListener(this.clickListener);
        
        this.detailedMenuHeader = (LinearLayout) this.findViewById(R.id.now_reading_detailed_header);
        
        this.mSeekBar = (SeekBar) this.findViewById(R.id.now_reading_seek_bar_reader);
        // The view itself handles seek bar changes through onProgressChanged and
        // onStopTrackingTouch.
        this.mSeekBar.setOnSeekBarChangeListener(this);
        
        this.positionText = (TextView) findViewById(R.id.chapter_page_number);
        this.chapterText = (TextView) findViewById(R.id.chapter_number);
    }
    
    /**
     * Closes the detailed settings header and clears the shared flag, so the next settings click
     * opens it again.
     */
    public void resetView()
    {
        isSettingMenuBarShowing = false;
        this.settingsHeaderButton.setSelected(false);
        this.detailedMenuHeader.setVisibility(View.GONE);
        
    }
    
    public void openMenu()
    {
        // Runs the settings header branch of the click listener, so it toggles the detailed header
        // rather than always opening it.
        this.clickListener.onClick(this.findViewById(R.id.now_reading_settings_header_button));
    }
    
    public boolean isDetailedMenuSelected()
    {
        // isShown is false when this view or any ancestor is hidden, not only when the header
        // itself is GONE.
        return this.detailedMenuHeader.isShown();
    }
    
    private void updateCurrentPosition()
    {
        if ( RBGlobal.currentBook != null )
        {
            this.mCurrentPage = (int) RBGlobal.currentBook.getReadingPosition();
            // The reading position is mirrored for right-to-left books before it becomes progress;
            // with 120 pages, position 30 puts the thumb at 90, and the resulting
            // onProgressChanged maps it back to 30.
            this.mSeekBar.setProgress(this.calculatePagePosition(this.mCurrentPage));
            
            this.checkPageBookmarked();

            // The text is refreshed here only while visible; onProgressChanged also rewrites it
            // whenever the setProgress above changes the value.
            if ( this.isShown() )
            {
                this.setPositionText(this.mCurrentPage, this.mMaxPage);
            }
            
        }
    }
    
    private int calculatePagePosition( int position )
    {
        // Mirrors a position against mMaxPage for right-to-left books and leaves it unchanged
        // otherwise; applying it twice returns the input, so it converts both ways, e.g. with 120
        // pages 30 becomes 90 and 90 becomes 30.
        return this.mRightToLeft ? this.mMaxPage - position : position;
    }
    
    /*
     * 
     * call back functions
     */
    
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch )
    {
        
        // The page can reach mMaxPage, which is pulled back to the last zero-based page. With 120
        // pages, page 120 becomes 119 and shows as 120 of 120.
        progress = this.calculatePagePosition(progress);
        this.mCurrentPage = progress + 1 > this.mMaxPage ? this.mMaxPage - 1 : progress;
        
        // fromTouch is not checked, so progress set in code by setArchambaultApplication or
        // updateCurrentPosition also updates mCurrentPage and the page and chapter text.
        this.setPositionText(this.mCurrentPage, this.mMaxPage);
    }
    
    public void onStartTrackingTouch( SeekBar seekBar )
    {
    }
    
    public void onStopTrackingTouch( SeekBar seekBar )
    {
        // refresh the bookmark button state for the page the seek ended on
        this.checkPageBookmarked();
    }
    
    public void setOnInfoReaderListerner( OnInfoReaderListener onInfoReaderListerner )
    {
        this.onInfoReaderListerner = onInfoReaderListerner;
    }
    
    
    /**
     * Selects the add-bookmark button only when a bookmark stored for the current book sits on the
     * page of the current screen's start, or of the book's end location on the last page, and is
     * not marked for delete.
     */
    private void checkPageBookmarked()
    {
    	// the end of the current screen cannot be resolved on the last page
    	boolean isLastPage = false;
    	try {
    		this.aReader.currentBook.getLocationFromBookmark(this.aReader.currentBook.getEndOfCurrentScreen());
    	} catch (Exception e) {
    		isLastPage = true;
    	}
    	
        try {
        	Bookmark bookMark;
        	if (isLastPage) {
        		// Adding 1e-13 before the int cast lets a page position just below a whole number,
        		// such as 41.99999999999995, truncate to 42 instead of 41; the click handler and
        		// addBookmark compute the page the same way, so all three agree.
        		bookMark = RepoManager.getInstance().bookmarks.getByBookPosition(RBGlobal.currentBook,
                        (int) (this.aReader.currentBook.getLocationFromBookmark(this.aReader.currentBook.getEndLocation()).getPagePosition() + 1e-13));
        	} else
        	{
        		bookMark = RepoManager.getInstance().bookmarks.getByBookPosition(RBGlobal.currentBook,
                        (int) (this.aReader.currentBook.getLocationFromBookmark(this.aReader.currentBook.getStartOfCurrentScreen()).getPagePosition() + 1e-13));
        	}
            
            // A bookmark marked for delete counts as absent, so the button is deselected for it
            // just as when none is found.
            if (bookMark != null) {
                if (bookMark.isMarkForDelete()) {
                    this.addBookmarkButton.setSelected(false);
                } else {
                    this.addBookmarkButton.setSelected(true);
                }
            } else {
                this.addBookmarkButton.setSelected(false);
            }
            
        } catch (Exception e) {
            // On failure the button keeps its previous selected state.
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
    }
    
    public OnNowReadingOverlayListener getOnNowReadingOverlayListener()
    {
        return this.onNowReadingOverlayListener;
    }
    
    public void setOnNowReadingOverlayListener( OnNowReadingOverlayListener onNowReadingOverlayListener )
    {
        this.onNowReadingOverlayListener = onNowReadingOverlayListener;
    }
    
    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev )
    {
        // Returning false never takes touches away from the children, so the buttons and the seek
        // bar get their own events.
        return false;
    }
    
    /**
     * Collects the text shown on the current screen and hands it, with the screen's page, to the
     * listener's showAddBookmark; nothing is stored here.
     */
    private void addBookmark()
    {
        try {
        	
        	// Uses the same last-page probe as checkPageBookmarked; on the last page the text runs
        	// to the book's end location, and the page is taken from that location.
        	boolean isLastPage = false;
        	try {
        		this.aReader.currentBook.getLocationFromBookmark(this.aReader.currentBook.getEndOfCurrentScreen());
        	} catch (Exception e) {
        		isLastPage = true;
        	}
        	
            String bookmarkText;
            
            if ( isLastPage ) {
                bookmarkText = this.aReader.currentBook.getTextAtLocation(aReader.currentBook.getStartOfCurrentScreen(), aReader.currentBook.getEndLocation());                
            } else {
                bookmarkText = this.aReader.currentBook.getTextAtLocation(aReader.currentBook.getStartOfCurrentScreen(), aReader.currentBook.getEndOfCurrentScreen());
            }
            
            if (bookmarkText == null) {
                bookmarkText = "";
            }
            
            // Excerpts are trimmed and capped at 255 characters: a 300-character trimmed text
            // keeps its first 255, while a 40-character one is kept whole.
            if (bookmarkText.trim().length() >= 255) {
                bookmarkText = bookmarkText.trim().substring(0, 255);
            } else {
                bookmarkText = bookmarkText.trim();
            }
            
            // The page passed on is computed the same way checkPageBookmarked computes its lookup
            // page.
            if ( isLastPage ) {
            	
                this.onNowReadingOverlayListener.showAddBookmark(
                        (int) (this.aReader.currentBook.getLocationFromBookmark(this.aReader.currentBook.getEndLocation()).getPagePosition() + 1e-13),
                        bookmarkText);
            } else {
            	
                this.onNowReadingOverlayListener.showAddBookmark(
                        (int) (this.aReader.currentBook.getLocationFromBookmark(this.aReader.currentBook.getStartOfCurrentScreen()).getPagePosition() + 1e-13),
                        bookmarkText);
            }
        } catch (Exception e) {
            // Any failure, including a missing listener, is logged and reported, and
            // showAddBookmark is not reached.
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        }
        
    }
    
    private void setPositionText( int currentPage, int maxPage )
    {
        // currentPage is zero-based, so page index 0 of a 120-page book shows as page 1 of 120.
        this.positionText.setText(this.context.getString(R.string.READER_PAGE_TEXT) + " " + (currentPage + 1) + " "
                + this.context.getString(R.string.READER_OF_TEXT) + " " + maxPage);
        // The chapter is looked up by the same one-based page number that is displayed.
        this.chapterText.setText(RBGlobal.currentBook.getChapter(currentPage + 1));
    }
    
    @Override
    protected void onVisibilityChanged( View changedView, int visibility )
    {
    	// Runs for visibility changes of this view or its ancestors; each time it becomes visible
    	// while a book is open, the position, seek bar and bookmark button are refreshed.
    	if ((visibility == View.VISIBLE) && (this.aReader.currentBook != null)) {
    		updateCurrentPosition();
    	}
    }
    
    private final OnClickListener clickListener = new OnClickListener() {
                                                  
                                                    @Override
                                                    public void onClick( View v )
                                                    {
                                                        
                                                        switch (v.getId()) {
                                                        
                                                        case R.id.now_reading_add_bookmark: {
                                                            Bookmark bookMark = null;    
                                                            try {
                                                                boolean isLastPage = false;
                                                                // Detects the last page with the same probe as
                                                                // checkPageBookmarked and looks up the bookmark on
                                                                // the page that the button state refers to.
                                                                try {
                                                                    NowReadingOverlayView.this.aReader.currentBook.getLocationFromBookmark(NowReadingOverlayView.this.aReader.currentBook.getEndOfCurrentScreen());
                                                                } catch (Exception probe) {
                                                                    isLastPage = true;
                                                                }
                                                                bookMark = RepoManager.getInstance().bookmarks.getByBookPosition(
                                                                        RBGlobal.currentBook,
                                                                        (int) (NowReadingOverlayView.this.aReader.currentBook.getLocationFromBookmark(isLastPage ? NowReadingOverlayView.this.aReader.currentBook.getEndLocation() : NowReadingOverlayView.this.aReader.currentBook.getStartOfCurrentScreen()).getPagePosition() + 1e-13));
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                BugSenseHandler.sendException(e);
                                                            }
                                                            // Only a selected button with a found bookmark
                                                            // counts as a removal: the bookmark is flagged for
                                                            // delete and saved rather than removed, and
                                                            // checkPageBookmarked treats that flag as no
                                                            // bookmark.
                                                            if (NowReadingOverlayView.this.addBookmarkButton.isSelected() && (bookMark != null)) {
                                                                bookMark.setIsMarkForDelete(true);
                                                                bookMark.save();                                                            
                                                                NowReadingOverlayView.this.addBookmarkButton.setSelected(false);
                                                            } else {
                                                                // Otherwise, including when the lookup failed, an
                                                                // add is requested and the button is selected at
                                                                // once.
                                                                NowReadingOverlayView.this.addBookmark();
                                                                NowReadingOverlayView.this.addBookmarkButton.setSelected(true);
                                                            }
                                                            break;
                                                        }
                                                        case R.id.now_reading_settings_header_button:
                                                            
                                                            // The static flag flips on each press, so the first
                                                            // press opens the detailed header and the next
                                                            // closes it, across all instances.
                                                            isSettingMenuBarShowing = !isSettingMenuBarShowing;
                                                            
                                                            if (isSettingMenuBarShowing) {
                                                                NowReadingOverlayView.this.settingsHeaderButton.setSelected(true);
                                                                NowReadingOverlayView.this.detailedMenuHeader.setVisibility(View.VISIBLE);
                                                            } else {
                                                                NowReadingOverlayView.this.detailedMenuHeader.setVisibility(View.GONE);
                                                                NowReadingOverlayView.this.settingsHeaderButton.setSelected(false);
                                                            }
                                                            break;
                                                        case R.id.now_reading_header_search_button:
                                                            
                                                            // Opening search hides the detailed header,
                                                            // deselects the header button and clears
                                                            // isSettingMenuBarShowing.
                                                            isSettingMenuBarShowing = false;
                                                            NowReadingOverlayView.this.detailedMenuHeader.setVisibility(View.GONE);
                                                            
                                                            NowReadingOverlayView.this.onNowReadingOverlayListener.showSearchBar();
                                                            
                                                            NowReadingOverlayView.this.settingsHeaderButton.setSelected(false);
                                                            
                                                            break;
                                                        
                                                        case R.id.now_reading_header_info_button:
                                                            
                                                            // delegate
                                                            NowReadingOverlayView.this.onInfoReaderListerner.show(0);
                                                            
                                                            break;
                                                        
                                                        case R.id.now_reading_header_bookmarks_button:
                                                            
                                                            // delegate
                                                            NowReadingOverlayView.this.onInfoReaderListerner.show(NowReadingOverlayView.this.aReader.rmTocItem != null ? 2 : 1);
                                                            
                                                            break;
                                                        
                                                        case R.id.now_reading_header_settings_button:
                                                            
                                                            // delegate
                                                            NowReadingOverlayView.this.onInfoReaderListerner.showSettings();
                                                            
                                                            break;  
                                                        }
                                                        
                                                    }
                                                };
                                                
}
