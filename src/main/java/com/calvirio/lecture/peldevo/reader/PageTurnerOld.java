package com.calvirio.lecture.peldevo.reader;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.calvirio.lecture.NowReadingActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.persistent.Persistent;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Keeps the previous, current and next screens as child views in a horizontal row, ordered by
 * start location, and scrolls between them by touch, tap or animation.
 */
public class PageTurnerOld extends ViewGroup implements PageViewEventListener {
    private static final String TAG = "DL Reader [PageTurner]";
	private static final boolean USE_CACHE = false;

	private static final int PAGE_TURN_DELAY = 1000;

    // Height subtracted from the display size on Honeycomb devices (API 11 and 12).
    public static final int MAGIC_HEIGHT_FIX = 48;
	
	/**
	 * One loaded page. startLocation and endLocation come from the book adapter, and scrollOffset
	 * is the page's x position inside this group. scrolling marks pages that need a repopulate
	 * after a smooth turn ends.
	 */
	static class ItemInfo {
        Object object;
        String startLocation;
		String endLocation;
        int scrollOffset = 0;
        boolean scrolling;
	}


	private String		mCurLoc;

	private static boolean	mIsTurning = false;

	private PageTurnerAdapter	mPageTurnerAdapter;
	private RMBookAdapter		mBookAdapter;
	private final ArrayList<ItemInfo>	mItems = new ArrayList<ItemInfo>();
	/**
	 * Scroll x of the current page, recomputed at the end of populate.
	 */
	private int					mCurScrollOffset = 0;
	
	private String	mRestoredCurItem = null;
	private Parcelable mRestoredAdapterState = null;
	private ClassLoader mRestoredClassLoader = null;
	
	private Scroller	mScroller;

	private NowReadingActivity.NavigationBar mNavigationBar = null;
	
	String		mLastPopulateLoc = null;
    String      mLastReleaseLoc = null;

    private Point mDisplaySize;
	
	private boolean						mTurningEnabled = true;
	private boolean						mPageLeftEdgeVisible = false;
	private boolean						mPageRightEdgeVisible = false;
	
	private int		mGutterWidth = 0;
	private int		mChildWidthMeasureSpec;
	private int		mChildHeightMeasureSpec;
    private boolean	mInLayout;
	
	private boolean		mNavigating;
	
	private static final int INVALID_POINTER = -1;

    private float	mLastMotionX;
	private float	mLastMotionY;
	private float	mInitialMotionX;
	private int		mTouchSlop;
	private int		mActivePointerId = INVALID_POINTER;
	private VelocityTracker mVelocityTracker;
	private boolean	mIsBeingDragged;
	private boolean	mIsUnableToDrag;
	private int		mMinimumVelocity;
	private int		mMaximumVelocity;

	/**
	 * Read once at construction. Tap zones and page spacing use this width, not the view's own
	 * width.
	 */
	private final int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
	/**
	 * A quarter of the screen. On a 1080 px screen, taps below x 270 turn left, taps above x 810
	 * turn right, and the middle toggles the navigation bar.
	 */
	private final int REL_PAGE_TAP_ZONE_WIDTH = SCREEN_WIDTH / 4;


	private OnPageChangeListener	mOnPageChangeListener;

	public PageTurnerOld(Context context) {
		super(context);
		initPageTurner();
	}
	
	public PageTurnerOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageTurner();
	}

	@Override
	public void onPageLeftEdgeVisible(boolean visible) {
		mPageLeftEdgeVisible = visible;		
	}

	@Override
	public void onPageRightEdgeVisible(boolean visible) {
		mPageRightEdgeVisible = visible;		
	}

	@Override
	public void onPageTopEdgeVisible(boolean visible) {
	}

	@Override
	public void onPageBottomEdgeVisible(boolean visible) {
	}

    @Override
    public void onScaleChanged(float scale) {
        refreshViewZoomFactor(scale);
    }

    @Override
    public void onPanChanged(float x, float y) {
        // Redraw all loaded pages after a pan.
        refreshViews();
    }

    @Override
	public boolean onUnhandledSingleTap(MotionEvent e) {
		int xPos = (int) e.getX();
		String targetLocation;
        //changing the 'current page' when the edge of screen is pressed.
		if (xPos < REL_PAGE_TAP_ZONE_WIDTH) {
            // Left side of the screen
			targetLocation = turnPageToLeft();
			
			setCurrentPageInternal(targetLocation, true, true);
			dismissNavigationBar();
		} else if (SCREEN_WIDTH - xPos < REL_PAGE_TAP_ZONE_WIDTH) {
            // Right side of the screen
			targetLocation = turnPageToRight();
			
			setCurrentPageInternal(targetLocation, true, true);
			dismissNavigationBar();
		} else {
			toggleNavigationBar();
		}
		return true;
	}
	
    public boolean isTurning() {
    	return mIsTurning;
    }
	
	void initPageTurner() {
        boolean initTexture = getResources().getBoolean(R.bool.turnerBackgroundTexturePresent);
        if (initTexture) {
            setBackgroundResource(R.drawable.texture);
        }
		setWillNotDraw(false);

        mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

    /* in order to handle the HONEYCOMB sized displays, we will get the display's height literally. then
     * subtracting the MAGIC_HEIGHT_FIX.
     */
    public static boolean needsHoneycombFix() {
        // SDK_INT is read by reflection. If it cannot be read, the level stays 3, outside the
        // range, so no fix is applied. Only levels 11 and 12 return true.
        int ver = 3;
        try {
            Field verField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
            // SDK_INT is static, so the object passed to getInt is ignored.
            ver = verField.getInt(verField);
        } catch (Exception e) {
            // SDK_INT not available: treat as an old platform
        }
        return ver >= 11 && ver < 13;
    }
    /**
     * Set the RMDisplay for the PageTurner
     * Update the size of the viewport in the BookAdapter
     * @param display
     */
    public void setDisplay(Display display) {
        // mBookAdapter must be set before this call.
        int width = display.getWidth();
        int height = display.getHeight();

        if (needsHoneycombFix()) {
            height -= MAGIC_HEIGHT_FIX;
        }

        mBookAdapter.setViewport(width, height);

        // changePagingMode and getDisplaySize read this, so setDisplay has to come first.
        mDisplaySize = new Point(width, height);
    }
    
    public Point getDisplaySize() {
        return new Point(mDisplaySize);
    }
    
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;
	
	private int mScrollState = SCROLL_STATE_IDLE;
	
	private void setScrollState(int newState) {
		if (mScrollState == newState) {
			return;
		}
		
		mScrollState = newState;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	/**
	 * Set a PageTurnerAdapter
	 * @param adapter
	 */
	public void setPTAdapter(PageTurnerAdapter adapter) {
		mPageTurnerAdapter = adapter;
		if (mPageTurnerAdapter != null && mBookAdapter != null) {
            // A pending restore replaces the default start, and mCurLoc is taken from it.
            if (mRestoredCurItem != null) {
				// If the PageTurner got restored to a particular spot, default it right here.
				mPageTurnerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
				mCurLoc = mRestoredCurItem;
				mBookAdapter.jumpToLocation(mCurLoc);
				mRestoredCurItem = null;
				mRestoredAdapterState = null;
				mRestoredClassLoader = null;
			} else {
                // only set the mCurLoc if there is a mBookAdapter
                mCurLoc = mBookAdapter.getBeginningLocation();
			}
		}
	}
	
	/**
	 * Return the PageTurnerAdapter currently seated.
	 * @return PageTurnerAdapter
	 */
	public PageTurnerAdapter getPTAdapter() {
		return mPageTurnerAdapter;
	}

	/**
	 * Set a RMBookAdapter
	 * @param adapter
	 */
	public void setBookAdapter(RMBookAdapter adapter) {
		mBookAdapter = adapter;

        if (mPageTurnerAdapter != null && mBookAdapter != null) {
            if (mRestoredCurItem != null) {
                // If the PageTurner got restored to a particular spot, default it right here.
                mPageTurnerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
                mCurLoc = mRestoredCurItem;
                mBookAdapter.jumpToLocation(mCurLoc);
                mRestoredCurItem = null;
                mRestoredAdapterState = null;
                mRestoredClassLoader = null;
            } else {
                // only set the mCurLoc if there is a mPageTurnerAdapter
                mCurLoc = mBookAdapter.getBeginningLocation();
            }
        }
	}
	
	/**
	 * Return the RMBookAdapter associated with this PageTurner.
	 * @return RMBookAdapter
	 */
	public RMBookAdapter getBookAdapter() { 
		return mBookAdapter;
	}
	
	/**
     * Set the width of the gutter in between the pages
     * @param w Width in pixels to allow for each of the gutters
     */
    public void setSpacing(int w) {
		// Zero or a negative width means no gutter.
		if (w > 0) {
			mGutterWidth = w;
		} else {
			mGutterWidth = 0;
		}
	}
	
	/** 
	 * Change the font size. All loaded pages are dropped first.
	 * @param size
	 */
    public void changeFontSize(double size) {
        // Loaded pages were laid out for the old font, so they are dropped first.
        removeAllItems();
        mBookAdapter.setFontSize(size);
    }
    
	/**
	 * Change the paging mode.
	 * @param pageMode
	 */
    public void changePagingMode(RMBook.PagingMode pageMode) {
        removeAllItems();
        mBookAdapter.setPageMode(pageMode);
        // The viewport is reapplied after the mode change, using the size stored by setDisplay.
        mBookAdapter.setViewport(mDisplaySize.x, mDisplaySize.y);
    }

	/**
	 * Make a new page current at this location
	 * @param loc
	 */
	public void setCurrentPage(String loc) {
		setCurrentPageInternal(loc, false, false);
	}

	void setCurrentPageInternal(String loc, boolean smoothScroll, boolean always) {
		if (loc == null) {
			return;
		}
		// A turn slides only with the page animation on in the reader settings; otherwise it jumps.
		smoothScroll &= Persistent.getCurlMode();

		if (mPageTurnerAdapter == null) {
			setScrollingCacheEnabled(false);
			return;
		}
		
		// always forces a jump even to the same location, so the turn and snap-back paths re-lay
		// the current page. A jump also happens when nothing is loaded yet.
		if(always || mCurLoc == null || ! mCurLoc.contentEquals(loc) || mItems.size() == 0) {

           // Marking every loaded page makes completeScroll repopulate once the animation ends.
           if(smoothScroll) {
               for(int i=0; i<mItems.size(); i++) {
                   ItemInfo ii = mItems.get(i); 
                   ii.scrolling = true;
               }
            }
           
            // onPageSelected fires only when a previous location exists and differs, so the first
            // jump is silent.
            boolean dispatchSelected = !(mCurLoc == null) && !mCurLoc.contentEquals(loc);
            mBookAdapter.jumpToLocation(loc);
            mCurLoc = loc;

            populate();

            if (smoothScroll) {
				smoothScrollTo(mCurScrollOffset, 0);
				if (dispatchSelected && mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(loc);
				}
			} else {
				if (dispatchSelected && mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(loc);
				}
				// Any running animation is stopped before snapping, so the scroller does not move
				// the view afterwards.
				completeScroll();
				scrollTo(mCurScrollOffset, 0);
			}
		}
		else {
		    setScrollingCacheEnabled(false);
		}
	}
	
	/**
	 * Returns the scroll offset of the loaded item whose range contains
	 * the given location.
	 * 
	 * @param loc
	 * @return scroll offset of the matching item
	 */
	int findScrollOffsetForItem(String loc) {
	    // Result is the offset of the last loaded page starting at or before loc. It is the first
	    // page's offset when loc is earlier than all of them, and the last page's when loc is past
	    // them all. With a single page the loop never runs and the result stays 0. The list must
	    // not be empty here, since index 0 is read.
	    int scrollOffset = 0;
	    
        ItemInfo ii1 = mItems.get(0);
        if (ii1 != null) {
            
            // Check whether the location is at or after the first item
            if (mBookAdapter.compareLocations(loc, ii1.startLocation) >= 0) {
                
                // Walk forward until the next item starts after the location.
                for (int i = 1; i < mItems.size(); i++) {
                    
                    ItemInfo ii2 = mItems.get(i);
                    
                    if (mBookAdapter.compareLocations(loc, ii2.startLocation) < 0 &&
                        mBookAdapter.compareLocations(loc, ii1.startLocation) >= 0) {
                        scrollOffset = ii1.scrollOffset;
                        break;
                    }
                    
                    ii1 = ii2;
                    scrollOffset = ii1.scrollOffset;
                }
            }           
            else {
                scrollOffset = ii1.scrollOffset;
            }
        }

		return scrollOffset;
	}
	
	/**
	 * Set a new OnPageChangeListener which will tell you of page turns
	 * @param listener
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/**
	 * Smoothly scrolls from the current screen to the destination
	 * location. A scroll controller maintains the speed and turn time according to
	 * PAGE_TURN_DELAY.
	 * @param x End x location 
	 * @param y End y location
	 */
	void smoothScrollTo(int x, int y) {
		// No children means nothing to animate.
		if (getChildCount() == 0) {
			// Nothing to do.
			setScrollingCacheEnabled(false);
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		// Already at the target: finishing at once still lets a pending populate run.
		if (dx == 0 && dy == 0) {
			completeScroll();
			return;
		}

		setScrollingCacheEnabled(true);
		mScrolling = true;
		setScrollState(SCROLL_STATE_SETTLING);
		// The scroll takes PAGE_TURN_DELAY, 1000 ms, whatever the distance.
		mScroller.startScroll(sx, sy, dx, dy, PAGE_TURN_DELAY);
		invalidate();
	}

    void addNewItem(String startLocation, String endLocation, int position) {
        ItemInfo ii = new ItemInfo();
        ii.startLocation = startLocation;
        ii.endLocation = endLocation;
        // The adapter's object must be both a PageView and a View. This turner registers as its
        // listener to get edge, zoom, pan and tap events.
        ii.object = mPageTurnerAdapter.instantiateCurrentItem(this);
        ((NowReadingActivity.PageView)ii.object).setPageViewEventListener(this);
        
		int scrollDirection;
        // RTL = -1, LTR = 1
        if (mBookAdapter.isRightToLeft()) {
            scrollDirection = -1;
        }
        else {
            scrollDirection = 1;
        }

       // Pages sit one screen plus one gutter apart. With a 1080 px screen and a 20 px gutter that
       // is 1100 px, toward positive x for left-to-right books and negative x for right-to-left.
       int pageStep = SCREEN_WIDTH + mGutterWidth;
        if (position < 0) {
            // add at end of list

            if (mItems.size() > 0) {

                // take scrollOffset for preceding page
                int prevPageScrollOffset = mItems.get(mItems.size() - 1).scrollOffset;
                // place the new page one page width after it, in reading direction
                ii.scrollOffset = prevPageScrollOffset + (pageStep * scrollDirection);
            }
            else {
                ii.scrollOffset = 0;
            }

			mItems.add(ii);
			addView((View) ii.object);
		} else {
            // insert at the given position in the list
            mItems.add(position, ii);
            addView((View) ii.object, position);
            // get scrollOffset for following page
            int followingPageScrollOffset = mItems.get(position + 1).scrollOffset;

            // Loop backward starting at position, and set the scroll offset for the preceding pages.
            int i;
            int dataStartLocation = position;
            // Offsets are rebuilt backward from the page after the insert point, each one page
            // width earlier in reading direction. With the following page at 0, a pageStep of 1100
            // and a left-to-right book, the new page gets -1100 and the one before it -2200. So a
            // position argument needs a page already sitting at position + 1.
            for (i = dataStartLocation; i >= 0; i--) {
                ItemInfo iInfo = mItems.get(i);
                // move one page width back from the followingPageScrollOffset
                iInfo.scrollOffset = followingPageScrollOffset - (pageStep * scrollDirection);
                followingPageScrollOffset = iInfo.scrollOffset;
            }
        }
	}


    void removeAllItems() {
        // Removes index 0 until the list is empty. removeItem hands each view back to the adapter
        // before detaching it.
        while (mItems.size() > 0) {
            ItemInfo ii = mItems.get(0);
            removeItem(0, ii.startLocation, (View)ii.object);
        }
    }
    
	void removeItem(int position, String location, View obj) {
		mItems.remove(position);
		mPageTurnerAdapter.destroyItem(this, location, obj);
		removeView(obj);
	}
    
    /**
     *  Reset the last populated location so that the next populate() runs.
     */
    public void clearLastPopulateLocation() {
    	mLastPopulateLoc = null;
    }

	/**
	 * The populate method will populate the ends of the current page list.
	 * If the position of the current page doesn't move then nothing will happen.  
	 */
	void populate() {
		
		if (mPageTurnerAdapter == null) {
			return;
		}
		
		// Do not populate if looking at the same screen.
		if (mCurLoc == mLastPopulateLoc) {
			return;
		}

		// Nothing is built before the view has a window; onAttachedToWindow calls populate again
		// once attached.
		if (getWindowToken() == null) {
			return;
		}

        String itemStartLoc, newCurItem;
        String itemEndLoc;

        // Step back, read, step forward again, so the adapter ends on the current screen. The
        // reads below take "current" from it.
        if (mBookAdapter.earlierPagesAvailable()) {
            // we have something to our left, get it.
            mBookAdapter.moveToPreviousLocation();
            itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
            mBookAdapter.moveToNextLocation();
        }
        else {
            // Nothing to our left, same as current, basically.
            itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
        }
        // Same round trip toward the next screen.
        if (mBookAdapter.laterPagesAvailable()) {
            // we have something to our right, add on the right.
            mBookAdapter.moveToNextLocation();
            itemEndLoc = mBookAdapter.getStartOfCurrentScreen();
            mBookAdapter.moveToPreviousLocation();
        }
        else {
            // Nothing to our right, same as current.
            itemEndLoc = mBookAdapter.getStartOfCurrentScreen();
        }
      	newCurItem = mBookAdapter.getStartOfCurrentScreen();

        // The adapter may settle on a screen start other than the requested location. mCurLoc
        // follows it so lookups by start location match a loaded page.
        if (!newCurItem.contentEquals(mCurLoc)) {
            mCurLoc = newCurItem;
        }

		RMLog.v(TAG, "populating: itemStartLoc=" + itemStartLoc + " itemEndLoc=" + itemEndLoc);

		// Remove any widgets that should no longer exist.
        for (int i = 0; i < mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
            if (mBookAdapter.compareLocations(ii.startLocation, itemStartLoc) < 0 ||
                mBookAdapter.compareLocations(ii.startLocation, itemEndLoc) > 0) {
				RMLog.i(TAG, "removing: " + ii.startLocation + " @ " + i);
				removeItem(i, ii.startLocation, (View) ii.object);
				i--;
			}
		}

		// Add any that have appeared.  
		if (mItems.size() == 0) {
			mBookAdapter.jumpToLocation(itemStartLoc);
			addNewItem(itemStartLoc, mBookAdapter.getEndOfCurrentScreen(), -1); // -1 = position get added to the end
            while (mBookAdapter.compareLocations(itemStartLoc, itemEndLoc) != 0) {
                mBookAdapter.moveToNextLocation();
                itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
                addNewItem(itemStartLoc, mBookAdapter.getEndOfCurrentScreen(), -1); // -1 = position gets added to the end
            }
		} else {
			int pos = 0;
			ItemInfo firstIi = mItems.get(0);
			ItemInfo lastIi = mItems.get(mItems.size() - 1);
            int lastIiPos = mItems.size();
            int posToAddItem;

			mBookAdapter.jumpToLocation(itemStartLoc);
			String itemEndLocation = mBookAdapter.getEndOfCurrentScreen();
            // Prepends the screens that start before the first loaded page; pos grows so they keep
            // their order.
            while (mBookAdapter.compareLocations(itemStartLoc, firstIi.startLocation) < 0) {
                addNewItem(itemStartLoc, itemEndLocation, pos);
                pos++;
                mBookAdapter.moveToNextLocation();
                itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
                itemEndLocation = mBookAdapter.getEndOfCurrentScreen();
            }
            mBookAdapter.jumpToLocation(itemEndLoc);
            itemEndLocation = mBookAdapter.getEndOfCurrentScreen();
            // Walks backward from the next screen until it reaches the last page that was already
            // loaded. Each new page goes in at lastIiPos, in front of the pages this loop added
            // before it, so the list stays in reading order. When the list is not longer than
            // lastIiPos the page is appended instead, because inserting at a position reads the
            // page after it.
            while (mBookAdapter.compareLocations(lastIi.startLocation, itemEndLoc) < 0) {
                if (mItems.size() <= lastIiPos) {
                    // need to append this item to the end rather than insert it behind the last page item
                    posToAddItem = -1;
                }
                else {
                    posToAddItem = lastIiPos;
                }

                addNewItem(itemEndLoc, itemEndLocation, posToAddItem);
                mBookAdapter.moveToPreviousLocation();
                itemEndLoc = mBookAdapter.getStartOfCurrentScreen();
            }
		}
		
		dumpPositionsToLog();
		
		// remember to go back to the current item
		mBookAdapter.jumpToLocation(mCurLoc);
		
		// re-calculate the current scrollOffset location.
		mCurScrollOffset = findScrollOffsetForItem(mCurLoc);
		
		// Repeated calls for this location now return early until clearLastPopulateLocation resets
		// it.
		mLastPopulateLoc = mCurLoc;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.location = mCurLoc;
        // mPageTurnerAdapter must be set before state is saved.
        ss.adapterState = mPageTurnerAdapter.saveState();
		return ss;
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Until both adapters are set, the state is held. setPTAdapter or setBookAdapter applies it once
		// both adapters are set, then clears the fields so it is applied once.
		if (mPageTurnerAdapter != null && mBookAdapter != null) {
            mPageTurnerAdapter.restoreState(ss.adapterState, ss.loader);
		} else {
			mRestoredCurItem = ss.location;
            mRestoredAdapterState = ss.adapterState;
            mRestoredClassLoader = ss.loader;
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// During layout the child is added without requesting another layout, and is measured with
		// the specs from the last onMeasure.
		if (mInLayout) {
			addViewInLayout(child, index, params);
			child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
		} else {
			super.addView(child, index, params);
		}
	}

	ItemInfo infoForChild(View child) {
		for (int i=0; i<mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
			if (mPageTurnerAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mPageTurnerAdapter != null) {
			populate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		final int measuredWidth = getMeasuredWidth();

		int childWidthSize = measuredWidth - getPaddingLeft() - getPaddingRight();
		int childHeightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

		// Every child gets exactly the padded size of this view.
		mChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		mChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize,
				MeasureSpec.EXACTLY);

		final int size = getChildCount();
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				RMLog.v(TAG, "Measuring #" + i + " " + child + ": "
						+ mChildWidthMeasureSpec);
				child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Make sure scroll position is set correctly.
		int scrollPos = mCurScrollOffset;
		if (scrollPos != getScrollX()) {
			completeScroll();
			scrollTo(scrollPos, getScrollY());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final ItemInfo ii = infoForChild(child);
				if (ii != null) {

					final int loff = ii.scrollOffset;

					// Each page is placed at its scrollOffset, so scrolling the group to that
					// value brings the page into view. Children with no ItemInfo are not laid out.
					final int childLeft = loff + getPaddingLeft();
					final int childTop = getPaddingTop();

					RMLog.v(TAG, "Positioning #" + i 
							+ " " + child + " f=" + ii.object + ":"
							+ childLeft + "," + childTop + " " + child.getMeasuredWidth() + "x" + child.getMeasuredHeight());
					child.layout(childLeft, childTop, childLeft
							+ child.getMeasuredWidth(), childTop
							+ child.getMeasuredHeight());
				}
			}
		}
	}

	@Override
	public void computeScroll() {
		RMLog.i(TAG, "computeScroll: finished="
				+ mScroller.isFinished());
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			RMLog.i(TAG, "computeScroll: still scrolling");
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
	
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
	
			if (mOnPageChangeListener != null) {
				final int width = getWidth();
				// Java division truncates toward zero. Width 1080 and x 1620 give position 1, 540
				// px and offset 0.5. A scroll of -540 in a right-to-left book gives position 0 and
				// an offset of -540 px.
				final int position = x / width;
				final int offsetPixels = x % width;
				final float offset = (float) offsetPixels / width;
				mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
			}
	
			// Keep on drawing until the animation has finished.
			invalidate();
		} else {
			completeScroll();
		}
	}

	private void completeScroll() {
		// Populate follows if a scroll was running or if any page was marked by a smooth turn.
		boolean needPopulate = mScrolling;
		if (needPopulate) {
			// Done with scroll, no longer want to cache view drawing.
			setScrollingCacheEnabled(false);
			mScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
			setScrollState(SCROLL_STATE_IDLE);
		}
		mScrolling = false;

		for(int i=0; i<mItems.size(); i++) {
			ItemInfo ii = mItems.get(i); 
			
			if(ii.scrolling) {
				needPopulate = true;
				ii.scrolling = false;
			}
		}

		if(needPopulate) populate();
	}

	/**
	 * Left means the next screen in right-to-left books and the previous one otherwise. The
	 * adapter is first put back on mCurLoc because populate and other moves leave it elsewhere.
	 * mNavigationBar must be set before this runs.
	 */
	private String turnPageToLeft() {
	    // make sure our current location in bookAdapter lines up with the current location of the pageTurnerAdapter
	    mBookAdapter.jumpToLocation(mCurLoc);

        if (mBookAdapter.isRightToLeft()) {
            mBookAdapter.moveToNextLocation();
        }
        else {
            mBookAdapter.moveToPreviousLocation();
        }

        mNavigationBar.updateCurrentPosition();

        for (int i=0; i<mItems.size(); i++) {
            // The loaded page at the new location, if there is one, is told which side it was
            // entered from and is redrawn.
            if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mBookAdapter.getCurrentLocation()) == 0) {
                NowReadingActivity.PageView pv = (NowReadingActivity.PageView) mItems.get(i).object;
                pv.notifyLeftPage();
                pv.invalidateWithRedraw();
                break;
            }
        }

		return mBookAdapter.getStartOfCurrentScreen();
	}

	/**
	 * Mirror of turnPageToLeft: right means the previous screen in right-to-left books.
	 */
	private String turnPageToRight() {
	    // make sure our current location in bookAdapter lines up with the current location of the pageTurnerAdapter
	    mBookAdapter.jumpToLocation(mCurLoc);

        if (mBookAdapter.isRightToLeft()) {
            mBookAdapter.moveToPreviousLocation();
        }
        else {
            mBookAdapter.moveToNextLocation();
        }

        mNavigationBar.updateCurrentPosition();

        for (int i=0; i<mItems.size(); i++) {
            if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mBookAdapter.getCurrentLocation()) == 0) {
                NowReadingActivity.PageView pv = (NowReadingActivity.PageView) mItems.get(i).object;
                pv.notifyRightPage();
                pv.invalidateWithRedraw();
                break;
            }
        }

		return mBookAdapter.getStartOfCurrentScreen();
	}
	
	private boolean mScrolling;
	private boolean mScrollingCacheEnabled;

	public void disablePageTurning() {
		mTurningEnabled = false;
	}

	public void enablePageTurning() {
		mTurningEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual
		 * scrolling there.
		 */
		final int action = ev.getActionMasked();

		// Always take care of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			// Release the drag.
			RMLog.v(TAG, "Intercept done!");
			mIsBeingDragged = false;
			mIsUnableToDrag = false;
			mActivePointerId = INVALID_POINTER;
			return false;
		}

		// Nothing more to do here if we have decided whether or not we
		// are dragging.
		if (action != MotionEvent.ACTION_DOWN) {
			if (mIsBeingDragged) {
				RMLog.v(TAG, "Intercept returning true!");
				return true;
			}
			if (mIsUnableToDrag) {
				RMLog.v(TAG, "Intercept returning false!");
				return false;
			}
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			/*
			 * mIsBeingDragged == false, otherwise the shortcut at the top would
			 * have returned.
			 */
			final int activePointerId = mActivePointerId;
			if (activePointerId == INVALID_POINTER) {
				// If we don't have a valid id, the touch down wasn't on
				// content.
				break;
			}

			final int pointerIndex = MotionEventCompat.findPointerIndex(ev,
					activePointerId);
			if (pointerIndex == -1) {
				break;
			}
			final float x = MotionEventCompat.getX(ev, pointerIndex);
			final float dx = mLastMotionX - x;
			final float xDiff = Math.abs(dx);
			final float y = MotionEventCompat.getY(ev, pointerIndex);
			final float yDiff = Math.abs(mLastMotionY - y);

			RMLog.v(TAG, "Moved x to " + x + "," + y + " diff="
					+ xDiff + "," + yDiff);

			if (xDiff > mTouchSlop && xDiff > yDiff && mTurningEnabled) {
				// Right! We caught a drag with even travel.

				// Only take over the drag when the page edge in the drag direction is visible.
				if ((mPageLeftEdgeVisible && dx < 0)
						|| (mPageRightEdgeVisible && dx > 0)) {
					RMLog.v(TAG, "Starting page drag!");

                    // Unzoom the page before changing it
                    if (getCurrentView() != null) {
                        // Zoom is ended before the drag moves the page away.
                        getCurrentView().finishPanZoom();
                    }

					mIsBeingDragged = true;
					setScrollState(SCROLL_STATE_DRAGGING);
					mLastMotionX = x;
					setScrollingCacheEnabled(true);
				}
			} else if (yDiff > mTouchSlop) {
				// The user has moved significantly enough in the y direction.
				// This method is DEFINETLY not for us. No reason to
				// continue looking to see if the are dragging us.
				RMLog.v(TAG, "Starting unable to drag!");
				// Mostly vertical movement past the slop gives the gesture up until the next down.
				mIsUnableToDrag = true;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			/*
			 * Remember location of down touch. ACTION_DOWN always refers to
			 * pointer index 0.
			 */
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = ev.getY();
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			// A touch during a settle ends the animation at once.
			completeScroll();
			mIsBeingDragged = false;
			mIsUnableToDrag = false;

			RMLog.v(TAG, "Down at " + mLastMotionX + "," + mLastMotionY
					+ " mIsBeingDragged=" + mIsBeingDragged + "mIsUnableToDrag="
					+ mIsUnableToDrag);
			break;
		}

		/*
		 * The only time we want to intercept motion events is if we are in the
		 * drag mode.
		 */
		return mIsBeingDragged;
	}

	private ItemInfo getCurrentItem() {
		ItemInfo ii = null;
		String currentLoc = mCurLoc;

        for (int i = 0; i < mItems.size(); i++) {
            if (mBookAdapter.compareLocations(mItems.get(i).startLocation, currentLoc) == 0) {
                ii = mItems.get(i);
                break;
            }
        }

		return ii;
	}

	private ItemInfo getPreviousItem() {
		String currentLoc = mCurLoc;

        for (int i = 0; i < mItems.size(); i++) {
            // Null when the current page isn't loaded or is the first one in the list.
            if (mBookAdapter.compareLocations(mItems.get(i).startLocation, currentLoc) == 0) {
                if (i - 1 >= 0) {
                    return mItems.get(i - 1);
                }
                else {
                    break;
                }
            }
        }

		return null;
	}

	private ItemInfo getNextItem() {
		String currentLoc = mCurLoc;
		int size = mItems.size();

        for (int i = 0; i < size; i++) {
            if (mBookAdapter.compareLocations(mItems.get(i).startLocation, currentLoc) == 0) {
                // Null when the current page isn't loaded or is the last one in the list.
                if (i + 1 < size) {
                    return mItems.get(i + 1);
                }
                else {
                    break;
                }
            }
        }

		return null;
	}

	public NowReadingActivity.PageView getCurrentView() {
		ItemInfo i = getCurrentItem();
		return (NowReadingActivity.PageView)(i != null ? i.object : null);
	}
	
	public NowReadingActivity.PageView getPreviousView() {
		ItemInfo i = getPreviousItem();
		return (NowReadingActivity.PageView)(i != null ? i.object : null);
	}
	
	public NowReadingActivity.PageView getNextView() {
		ItemInfo i = getNextItem();
		return (NowReadingActivity.PageView)(i != null ? i.object : null);
	}
	
	public String getStartOfCurrentView() {
		ItemInfo i = getCurrentItem();
		return i != null ? i.startLocation : "";
	}
	
	public String getEndOfCurrentView() {
		ItemInfo i = getCurrentItem();
		return i != null ? i.endLocation : "";
	}

	public String getStartOfPreviousView() {
		ItemInfo i = getPreviousItem();
		return i != null ? i.startLocation : "";
	}
	
	public String getEndOfPreviousView() {
		ItemInfo i = getPreviousItem();
		return i != null ? i.endLocation : "";
	}

	public String getStartOfNextView() {
		ItemInfo i = getNextItem();
		return i != null ? i.startLocation : "";
	}
	
	public String getEndOfNextView() {
		ItemInfo i = getNextItem();
		return i != null ? i.endLocation : "";
	}

    public void disableCurrentViewHighlight() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mCurLoc) == 0) {
                RMLog.v(TAG, "PageTurner: refresh mItems(" + Integer.toString(i) + ") @ " + mCurLoc);
                ((NowReadingActivity.PageView) mItems.get(i).object).disableHighlightedLink();
                this.invalidate();
                break;
            }
        }
    }

    // should only be refreshing the current and neighbouring pages, & update page renders
    public void refreshViewZoomFactor(float factor) {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            RMLog.v(TAG, "PageTurner: refresh zoom factor mItems(" + Integer.toString(i) + ") @ " + mCurLoc);
            NowReadingActivity.PageView v = ((NowReadingActivity.PageView) mItems.get(i).object);
            v.notifyZoomChanged(factor);
            v.invalidateWithRedraw();
        }
    }

    // should only be refreshing the current and neighbouring pages, & update page renders
    public void refreshViews() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            RMLog.v(TAG, "PageTurner: refresh mItems(" + Integer.toString(i) + ") @ " + mCurLoc);
            ((NowReadingActivity.PageView) mItems.get(i).object).invalidateWithRedraw();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
        boolean handled = false;

        // Ignore a touch that starts on a screen edge (edge flags set).
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            handled = false;
        } else if (mPageTurnerAdapter == null) {
            handled = false;
		} else {
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			// The tracker is created on the first handled event and freed in endDrag.
			mVelocityTracker.addMovement(ev);
			
			try {
			
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					/*
					 * If being flinged and user touches, stop the fling. isFinished
					 * will be false if being flinged.
					 */
					completeScroll();
	
					// Remember where the motion event started
					mLastMotionX = mInitialMotionX = ev.getX();
					mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
					break;
				case MotionEvent.ACTION_MOVE:
					if (mActivePointerId != INVALID_POINTER) {
						if (!mIsBeingDragged) {
							final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
							final float x = MotionEventCompat.getX(ev, pointerIndex);
							final float xDiff = Math.abs(x - mLastMotionX);
							final float y = MotionEventCompat.getY(ev, pointerIndex);
							final float yDiff = Math.abs(y - mLastMotionY);

							RMLog.v(TAG, "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);

							if (xDiff > mTouchSlop && xDiff > yDiff) {
								RMLog.v(TAG, "Starting drag!");
								mIsBeingDragged = true;
								mLastMotionX = x;
								setScrollState(SCROLL_STATE_DRAGGING);
								setScrollingCacheEnabled(true);
							}
						}
						if (mIsBeingDragged) {
							// Scroll to follow the motion event
							final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
							final float x = MotionEventCompat.getX(ev, activePointerIndex);
							final float deltaX = mLastMotionX - x;
							mLastMotionX = x;   
							float oldScrollX = getScrollX();
							float scrollX = oldScrollX + deltaX; 
							final int width = getWidth();
							
							// Don't lose the rounded component
							mLastMotionX += scrollX - (int) scrollX;
							scrollTo((int) scrollX, getScrollY());
							
							if (mOnPageChangeListener != null) {
								// Same split as in computeScroll, so negative scrolls give
								// negative offsets here too.
								final int position = (int) scrollX / width;
								final int positionOffsetPixels = (int) scrollX % width;
								final float positionOffset = (float) positionOffsetPixels / width;
								mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mIsBeingDragged) {
						final VelocityTracker velocityTracker = mVelocityTracker;
						// Velocity is in pixels per second, capped at the platform maximum.
						velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
						if (mActivePointerId != INVALID_POINTER) {
							int initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);
							if (Math.abs(initialVelocity) > mMinimumVelocity
									|| Math.abs(mInitialMotionX - mLastMotionX) >= (getWidth() / 3)) {
								// Finger moved right, so the page on the left comes in.
								// turnPageToLeft maps that to the previous or next screen
								// depending on reading direction.
								if (mLastMotionX > mInitialMotionX) {

									String nextScreenString = turnPageToLeft();
									setCurrentPageInternal(nextScreenString, true, true);

								} else {

									String nextScreenString = turnPageToRight();
									setCurrentPageInternal(nextScreenString, true, true);

								}
							} else {
								setCurrentPageInternal(mCurLoc, false, true);
							}
							mActivePointerId = INVALID_POINTER;
							endDrag();
						} else {
							// Still no active pointer - reshow our page where it was.
							setCurrentPageInternal(mCurLoc, false, true);					
							endDrag();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (mIsBeingDragged) {
						setCurrentPageInternal(mCurLoc, false, true);
	
						mActivePointerId = INVALID_POINTER;
						endDrag();
					}
					break;
				}
			}
			catch (Exception ex) {
				// Something went wrong but we don't want an exception anyway.
				RMLog.i(TAG, "Exception caught in touch event: " + ex.toString());
				if (mIsBeingDragged) {
					scrollTo(mCurScrollOffset, getScrollY());
					setScrollState(SCROLL_STATE_IDLE);
				}
				mActivePointerId = INVALID_POINTER;
				endDrag();
			}
			handled = true; 
		}
		return handled;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		
		dismissNavigationBar();
	}

	private void setScrollingCacheEnabled(boolean enabled) {
		if (mScrollingCacheEnabled != enabled) {
			mScrollingCacheEnabled = enabled;
		}
	}

	public interface OnPageChangeListener {
		
		/**
		 * This method will be invoked when the current page is scrolled, either as part
		 * of a programmatically initiated smooth scroll or a user initiated touch scroll.
		 * 
		 * @param position Position index of the first page currently being displayed.
		 * 				   Page position+1 will be visible if positionOffset is nonzero.
		 * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
		 * @param positionOffsetPixels Value in pixels indicating the offset from position.
		 */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		
		/**
		 * This method will be invoked when a new page becomes selected.
		 * 
		 * @param location The location of the page that is now selected.
		 */
		public void onPageSelected(String location);
		
		/**
		 * Called when the scroll state changes. Useful for discovering when the user
		 * begins dragging, when the pager is automatically settling to the current page,
		 * or when it is fully stopped/idle.
		 * 
		 * @param state The new scroll state.
		 * @see PageTurnerOld#SCROLL_STATE_IDLE
		 * @see PageTurnerOld#SCROLL_STATE_DRAGGING
		 * @see PageTurnerOld#SCROLL_STATE_SETTLING
		 */
		public void onPageScrollStateChanged(int state);
	}

	/* 
	 * Set the navigation bar shown over the pages.
	 */
	public void setNavigationBar(NowReadingActivity.NavigationBar navBar) {
		mNavigationBar = navBar;
		mNavigating = false;
	}
	
	/**
	 * Dismiss the navigation bar.
	 */
	public void dismissNavigationBar() {
		// Only dismiss the navigation bar if it is up.
		if (mNavigationBar == null || ! mNavigating) {
			return;
		}

		// The parent must be a FrameLayout. mNavigating tracks whether the bar is attached to it.
		FrameLayout fl = (FrameLayout) getParent();
		fl.removeView(mNavigationBar);
		mNavigating = false;
	}
	
	/**
	 * Show the navigation bar.
	 */
	public void showNavigationBar() {
		// Only show the navigation bar if it is not up.
		if (mNavigationBar == null || mNavigating) {
			return;
		}

        // The position is refreshed before the bar is shown.
        mNavigationBar.updateCurrentPosition();

		FrameLayout fl = (FrameLayout) getParent();
		fl.addView(mNavigationBar);
		mNavigating = true;
	}

	public void toggleNavigationBar() {
		if (mNavigating) {
			dismissNavigationBar();
		} else {
			showNavigationBar();
		}
	}

	public void dumpPositionsToLog() {
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		RMLog.i(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>");
		RMLog.i(TAG, "Current page list (in mItems):");
		for (int i = 0; i < mItems.size(); i++) {
			RMLog.d(TAG, "#" + i + ": page " + mItems.get(i).startLocation + ", scroll offset " + mItems.get(i).scrollOffset);
		}

		RMLog.i(TAG, "<><><><><><><><><><><><><><><><><><><><><><><>");
		RMLog.i(TAG, "Curent ViewGroup list (views that will be mesured and laid out):");
		for (int i=0; i<getChildCount(); i++) {
			ItemInfo ii = infoForChild(getChildAt(i));
			if (ii != null) {
				RMLog.i(TAG, "#" + i + ": child " + ii.startLocation);
			} else {
				RMLog.i(TAG, "#" + i + ": NO CHILD FOUND!!");
			}
		}
		RMLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<");
		
		RMLog.i(TAG, "mCurItem = " + mCurLoc);
		RMLog.i(TAG, "mCurScrollOffset = " + mCurScrollOffset);
		RMLog.i(TAG, "ScrollX position (should match mCurScrollOffset) = " + getScrollX());
		
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}

	public static class SavedState extends BaseSavedState {
		String location;
		Parcelable adapterState;
		ClassLoader loader;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(location);
			// The constructor reads location and then adapterState, so the write order must match.
			// The class loader is not written; it comes from whoever reads the Parcel.
			out.writeParcelable(adapterState, flags);
		}

		@Override
		public String toString() {
			return "FragmentPager.SavedState{"
			+ Integer.toHexString(System.identityHashCode(this))
			+ " position=" + location + "}";
		}

		public static final Parcelable.Creator<SavedState> CREATOR
		= ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader) {
				return new SavedState(in, loader);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		});
		
		SavedState(Parcel in, ClassLoader loader) {
			super(in);
			if (loader == null) {
				// Falls back to this class's loader when none is supplied.
				loader = getClass().getClassLoader();
			}
			location = in.readString();
            adapterState = in.readParcelable(loader);
            this.loader = loader;
		}
	}

}
