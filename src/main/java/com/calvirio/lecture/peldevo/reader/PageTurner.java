/*
 * Shows book pages as child views laid side by side along a horizontal scroll axis, and turns them
 * by edge taps, drags and flings, or by jumping to a location. populate() asks the RMBookAdapter
 * for the screens just before and after the current location mCurLoc, then keeps mItems as an
 * ordered window of ItemInfo entries around it, creating views through the PageTurnerAdapter and
 * destroying those outside the range. Each item sits one screen width plus gutter from its
 * neighbour. setCurrentPageInternal moves the book adapter, repopulates and scrolls to the current
 * item, either animated through the Scroller and computeScroll or at once. The book adapter's
 * position is shared state that many methods move and then jump back, and both adapters must be
 * set before pages appear.
 */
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

import com.calvirio.lecture.R;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PageTurner extends ViewGroup implements PageViewEventListener
{
	private static final String			TAG						= "DL Reader [PageTurner]";
	private static final boolean		USE_CACHE				= false;
	private static final int			PAGE_TURN_DELAY			= 1000;	// in ms
	/**
	 * Static, so it is shared by every instance; isTurning reads it.
	 */
	private static boolean				mIsTurning				= false;
	/**
	 * Scroll states passed to the listener through setScrollState.
	 */
	public static final int				SCROLL_STATE_IDLE		= 0;
	public static final int				SCROLL_STATE_DRAGGING	= 1;
	public static final int				SCROLL_STATE_SETTLING	= 2;
	/**
	 * Pixels subtracted from the display height by setDisplay when needsHoneycombFix returns true.
	 */
	public static final int				MAGIC_HEIGHT_FIX		= 48;
	private PageTurnerAdapter			mPageTurnerAdapter;
	private RMBookAdapter				mBookAdapter;
	private boolean						mInLayout;
	private boolean						mScrollingCacheEnabled;
	private boolean						mScrolling;
	private int							mScrollState			= 0;
	private float						mLastMotionX;
	private float						mLastMotionY;
	private float						mInitialMotionX;
	private int							mChildWidthMeasureSpec;
	private int							mChildHeightMeasureSpec;
	private Scroller					mScroller;
	private OnPageChangeListener		mOnPageChangeListener;
	private int							mTouchSlop;
	/**
	 * Scroll X of the current page's item, set by populate through findScrollOffsetForItem;
	 * settling and snap-back scrolls target it.
	 */
	private int							mCurScrollOffset		= 0;
	/**
	 * Start location of the current screen; populate replaces it with the exact screen start the
	 * book adapter reports.
	 */
	private String						mCurLoc;
	/**
	 * Restored state is held here while either adapter is missing, and is applied and cleared by
	 * whichever setter completes the pair.
	 */
	private String						mRestoredCurItem		= null;
	private Parcelable					mRestoredAdapterState	= null;
	private ClassLoader					mRestoredClassLoader	= null;
	/**
	 * Pages in ascending location order, each with a scroll offset one step from its neighbour.
	 */
	private final ArrayList<ItemInfo>	mItems					= new ArrayList<ItemInfo>();
	private int							mMinimumVelocity;
	private int							mMaximumVelocity;
	private VelocityTracker				mVelocityTracker;
	private ReadActivity.NavigationBar	mNavigationBar			= null;
	private boolean						mNavigating;
	private boolean						mIsBeingDragged;
	private boolean						mIsUnableToDrag;
	/**
	 * Compared by reference (==) in populate, so only the same String instance makes populate
	 * return early; clearLastPopulateLocation resets it.
	 */
	String								mLastPopulateLoc		= null;
	String								mLastReleaseLoc			= null;
	private Point						mDisplaySize;
	private boolean						mTurningEnabled			= true;
	/**
	 * Set by page view callbacks; onInterceptTouchEvent starts a page drag only toward an edge
	 * that is currently visible.
	 */
	private boolean						mPageLeftEdgeVisible	= false;
	private boolean						mPageRightEdgeVisible	= false;

	private int							mGutterWidth			= 0;	// width of gap between objects
	private static final int			INVALID_POINTER			= -1;
	private int							mActivePointerId		= INVALID_POINTER;
	/**
	 * Taken from the display metrics at construction, not from this view's measured width; used
	 * for tap zones and page spacing.
	 */
	private final int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
	/**
	 * With a 1080 px screen the zone is 270 px at each side.
	 */
	private final int REL_PAGE_TAP_ZONE_WIDTH = SCREEN_WIDTH / 4;


	
	public interface OnPageChangeListener
	{
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		public void onPageSelected(String location);

		public void onPageScrollStateChanged(int state);
	}
		/**
		 * Parcels the current location and the adapter's state; writeToParcel and the parcel
		 * constructor use the same order (location, then adapter state), and the class loader is
		 * not written but supplied on read.
		 */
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
		        // Falls back to this class's loader when the framework passes none.
		        if (loader == null) {
		            loader = getClass().getClassLoader();
		        }
		        location = in.readString();
		        adapterState = in.readParcelable(loader);
		        this.loader = loader;
		    }
		}
		
	/**
	 * One page view and the location range it shows; scrollOffset is the x of its left edge in
	 * scroll space, and scrolling marks items present when a smooth turn began so completeScroll
	 * repopulates afterwards.
	 */
	static class ItemInfo
	{
		Object		object;
		String		startLocation;
		String		endLocation;
		int			scrollOffset	= 0;
		boolean		scrolling;
	}

	@Override
	public void onPageLeftEdgeVisible(boolean isVisible)
	{
		mPageLeftEdgeVisible = isVisible;
	}

	@Override
	public void onPageRightEdgeVisible(boolean isVisible)
	{
		mPageRightEdgeVisible = isVisible;
	}

	@Override
	public void onPageTopEdgeVisible(boolean isVisible)
	{
		// do nothing
	}

	@Override
	public void onPageBottomEdgeVisible(boolean isVisible)
	{
		// do nothing
	}

	/**
	 * Zoom changes on one page are pushed to every page in mItems.
	 */
	@Override
	public void onScaleChanged(float scale)
	{
		refreshViewZoomFactor(scale);
	}

	@Override
	public void onPanChanged(float offsetX, float offsetY)
	{
		refreshViews();
	}
	
	/**
	 * A tap in the left zone turns left, one in the right zone turns right, and any other tap
	 * toggles the navigation bar. With 1080 px and 270 px zones, x=100 turns left, x=1000 turns
	 * right (1080-1000=80<270), and x=500 toggles. The tap is consumed in all three cases.
	 */
	@Override
	public boolean onUnhandledSingleTap(android.view.MotionEvent event)
	{
		int xPos = (int)event.getX();
		if (REL_PAGE_TAP_ZONE_WIDTH > xPos)
		{
			String item = turnPageToLeft();
			// always=true forces the jump and repopulation even when the returned location equals
			// mCurLoc.
			setCurrentPageInternal(item, true, true);
			dismissNavigationBar();
		}
		else if (SCREEN_WIDTH - xPos < REL_PAGE_TAP_ZONE_WIDTH)
		{
			String item = turnPageToRight();
			setCurrentPageInternal(item, true, true);
			dismissNavigationBar();
		}
		else
		{
			toggleNavigationBar();
		}

		return true;
	}

	
	public boolean isTurning()
	{
		return mIsTurning;
	}

	public PageTurner(Context context)
	{
		super(context);
		initPageTurner();
	}

	public PageTurner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPageTurner();
	}

	/**
	 * Both constructors run this; it reads the touch slop and the fling velocity bounds that
	 * onTouchEvent uses to decide whether a release turns the page.
	 */
	void initPageTurner()
	{
		final boolean useTexture = getResources().getBoolean(R.bool.turnerBackgroundTexturePresent);

		if (useTexture)
			setBackgroundResource(R.drawable.texture);

		// Turns off the ViewGroup default of skipping its own drawing.
		setWillNotDraw(false);
		mScroller = new Scroller(getContext());

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		}

	/**
	 * Reads SDK_INT by reflection; if that fails, ver stays 3 and the result is false. Only API
	 * levels 11 and 12 return true.
	 */
	public static boolean needsHoneycombFix()
	{
		int ver = 3;
		try
		{
			Field verField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
			ver = verField.getInt(verField);
		}
		catch (Exception e)
		{
			// Do nothing.
		}
		return (ver >= 11) && (ver < 13);
	}

	/**
	 * Needs the book adapter already set; the stored size is reused by changePagingMode and
	 * getDisplaySize.
	 */
	public void setDisplay(Display display)
	{
		int width = display.getWidth();
		int height = display.getHeight();

		// Honeycomb (v3) needs the magic height fix.
		if (needsHoneycombFix())
		{
			height -= MAGIC_HEIGHT_FIX;
		}

		mBookAdapter.setViewport(width, height);
		mDisplaySize = new Point(width, height);
	}

	public Point getDisplaySize()
	{
		// Returns a copy so callers cannot change the stored size.
		return new Point(mDisplaySize);
	}

	/**
	 * The listener hears only real transitions; repeated states are dropped.
	 */
	private void setScrollState(int newState)
	{
		if (mScrollState == newState)
		{
			return;
		}

		mScrollState = newState;
		if (mOnPageChangeListener != null)
		{
			mOnPageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	/**
	 * Setup completes in whichever of setPTAdapter or setBookAdapter runs second: a pending
	 * restored location is applied once and cleared, otherwise the reader starts at the book's
	 * beginning.
	 */
	public void setPTAdapter(PageTurnerAdapter adapter)
	{
		mPageTurnerAdapter = adapter;
		if (mPageTurnerAdapter != null && mBookAdapter != null)
		{
			if (mRestoredCurItem != null)
			{
				mPageTurnerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
				setCurrentPage(mRestoredCurItem);
				mRestoredCurItem = null;
				mRestoredAdapterState = null;
				mRestoredClassLoader = null;
			}
			else
				mCurLoc = mBookAdapter.getBeginningLocation();
		}
	}

	public PageTurnerAdapter getPTAdapter()
	{
		return mPageTurnerAdapter;
	}

	public void setBookAdapter(RMBookAdapter adapter)
	{
		mBookAdapter = adapter;
		if (mPageTurnerAdapter != null && mBookAdapter != null)
		{
			if (mRestoredCurItem != null)
			{
				mPageTurnerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
				setCurrentPage(mRestoredCurItem);
				mRestoredCurItem = null;
				mRestoredAdapterState = null;
				mRestoredClassLoader = null;
			}
			else
			{
				mCurLoc = mBookAdapter.getBeginningLocation();
			}
		}	
		
	}

	public RMBookAdapter getBookAdapter()
	{
		return mBookAdapter;
	}

	/**
	 * Zero or negative spacing is clamped to 0.
	 */
	public void setSpacing(int w)
	{
		if (w > 0)
		{
			mGutterWidth = w;
		}
		else 
		{
			mGutterWidth = 0;
		}
	}

	/**
	 * Pages are paginated by font size, so all views are discarded first; this method does not
	 * repopulate them itself.
	 */
	public void changeFontSize(double size)
	{
		removeAllItems();
		mBookAdapter.setFontSize(size);
	}

	/**
	 * Reapplies the viewport saved by setDisplay, so setDisplay must have run first.
	 */
	public void changePagingMode(RMBook.PagingMode pageMode)
	{
		removeAllItems();
		mBookAdapter.setPageMode(pageMode);
		mBookAdapter.setViewport(mDisplaySize.x, mDisplaySize.y);
	}

	public void setCurrentPage(String loc)
	{
		setCurrentPageInternal(loc, false, false);
	}

	/**
	 * A null location is ignored. Without always, a jump to the current location returns early
	 * once pages exist. Smooth jumps mark existing items as scrolling so they survive until the
	 * animation ends, after which completeScroll repopulates.
	 */
	void setCurrentPageInternal(String loc, boolean smoothScroll, boolean always)
	{
		boolean dispatchSelected = true;
		if (loc != null)
		{
			if (mPageTurnerAdapter == null)
			{
				setScrollingCacheEnabled(false);
				return;
			}
			// The mItems check lets the first call build the pages even when the location matches.
			if (always == false && mCurLoc != null && mCurLoc.contentEquals(loc) && mItems.size() != 0)
			{
				setScrollingCacheEnabled(false);
				return;
			}
			if (smoothScroll)
			{
				for (int i = 0; i < mItems.size(); i++)
				{
					ItemInfo ii = mItems.get(i);
					ii.scrolling = true;
				}
			}
			// No page-selected event fires on the first placement (mCurLoc still null) or when the
			// location is unchanged.
			dispatchSelected = (mCurLoc != null && !mCurLoc.contentEquals(loc));
			// populate reads neighbouring screens from the book adapter's position, so the jump
			// must come first.
			mBookAdapter.jumpToLocation(loc);
			mCurLoc = loc;
			populate();
			if (smoothScroll)
			{
				// When animated, the listener is told after the animation starts; when instant,
				// before the scroll is applied.
				smoothScrollTo(mCurScrollOffset, 0);
				if (dispatchSelected && mOnPageChangeListener != null)
				{
					mOnPageChangeListener.onPageSelected(loc);
				}
			}
			else
			{
				if (dispatchSelected && mOnPageChangeListener != null)
				{
					mOnPageChangeListener.onPageSelected(loc);
				}
				completeScroll();
				scrollTo(mCurScrollOffset, 0);
			}
		}
	}

	/**
	 * Walks adjacent item pairs to find the one whose start is at or before loc and before the
	 * next start. With starts A<B<C at 0, 1100 and 2200, a loc between B and C returns 1100, a loc
	 * before A returns A's offset, and a loc at or past C returns 2200. With a single item the
	 * loop does not run and the result stays 0. mItems must not be empty.
	 */
	int findScrollOffsetForItem(String loc)
	{
		int lastScroll = 0;
		ItemInfo ii1 = mItems.get(0);

		if (ii1 != null)
		{
			if (mBookAdapter.compareLocations(loc, ii1.startLocation) >= 0)
			{
				for (int i = 1; i < mItems.size(); i++)
				{
					final ItemInfo ii2 = mItems.get(i);
					if ((mBookAdapter.compareLocations(loc, ii2.startLocation) < 0)
							&& (mBookAdapter.compareLocations(loc, ii1.startLocation) >= 0))
					{
						lastScroll = ii1.scrollOffset;
						break;
					}
					lastScroll = ii2.scrollOffset;
					ii1 = ii2;
				}
			}
			else
			{
				lastScroll = ii1.scrollOffset;
			}
		}
		return lastScroll;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		mOnPageChangeListener = listener;
	}

	/**
	 * Animates over PAGE_TURN_DELAY ms; invalidate() starts the computeScroll callbacks that apply
	 * each frame. A zero distance goes straight to completeScroll, which still repopulates marked
	 * items.
	 */
	void smoothScrollTo(int x, int y)
	{
		if (getChildCount() == 0)
		{
			// Nothing to do.
			setScrollingCacheEnabled(false);
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;

		if (dx == 0 && dy == 0)
		{
			completeScroll();
			return;
		}

		setScrollingCacheEnabled(true);
		mScrolling = true;
		setScrollState(SCROLL_STATE_SETTLING);
		mScroller.startScroll(sx, sy, dx, dy, PAGE_TURN_DELAY);
		invalidate();
	}

	/**
	 * The adapter builds the view, which must be a ReadActivity.PageView because this is
	 * registered as its event listener.
	 */
	void addNewItem(String startLocation, String endLocation, int index)
	{
		final ItemInfo ii = new ItemInfo();
		final int scrollDirection;
		ii.startLocation = startLocation;
		ii.endLocation = endLocation;
		ii.object = mPageTurnerAdapter.instantiateCurrentItem(this);
		((ReadActivity.PageView) ii.object).setPageViewEventListener(this);
		// For right-to-left books each later page lies further to the negative side.
		if (mBookAdapter.isRightToLeft())
		{
			// Right to left paging order is in negative direction
			scrollDirection = -1;
		}
		else
		{
			scrollDirection = 1;
		}

		// Example with a 1080 px screen and 20 px gutter: appended items get offsets 0, 1100,
		// 2200, or 0, -1100, -2200 right to left.
		final int offset = SCREEN_WIDTH + mGutterWidth;
		if (index < 0)
		{
			if (mItems.size() > 0)
			{
				final int precedingOffset = mItems.get(mItems.size() - 1).scrollOffset;
				ii.scrollOffset = precedingOffset + offset * scrollDirection;
			}
			else
			{
				ii.scrollOffset = 0;
			}
			mItems.add(ii);
			addView((View) ii.object);
		}
		else
		{
			// Inserting needs an existing item after index. Offsets are then recomputed backward
			// from that item down to index 0, so inserting at 0 before an item at 0 places the new
			// page at -1100.
			mItems.add(index, ii);
			addView((View) ii.object, index);
			int followingOffset = mItems.get(index + 1).scrollOffset;
			for (int i = index; i >= 0; i--)
			{
				ItemInfo ii1 = mItems.get(i);

				ii1.scrollOffset = followingOffset - offset * scrollDirection;
				followingOffset = ii1.scrollOffset;
			}
		}
	}

	/**
	 * Always removes index 0 until empty, so every view is destroyed through the adapter as well
	 * as detached.
	 */
	void removeAllItems()
	{
		while (mItems.size() > 0)
		{
			ItemInfo ii = mItems.get(0);
			removeItem(0, ii.startLocation, (View) ii.object);
		}
	}

	void removeItem(int index, String location, View obj)
	{
		mItems.remove(index);
		mPageTurnerAdapter.destroyItem(this, location, obj);
		removeView(obj);
	}

	public void clearLastPopulateLocation()
	{
		mLastPopulateLoc = null;
	}

	
	/**
	 * Returns early without an adapter, when not attached (no window token) or when the location
	 * instance is unchanged. The target range runs from the screen before the current one to the
	 * screen after it, or from the current screen at either end of the book. Items outside it are
	 * removed, the gaps are filled, and mCurScrollOffset is recomputed.
	 */
	void populate()
	{
		if (mPageTurnerAdapter == null || mCurLoc == mLastPopulateLoc || getWindowToken() == null)
		{
			return;
		}
		String itemStartLoc;
		String itemEndLoc;
		String newCurItem;

		// Locations at beginning and end of screen to be populated
		if (mBookAdapter.earlierPagesAvailable())
		{
			// Stepping back and then forward restores the adapter to the current screen for the
			// checks that follow.
			mBookAdapter.moveToPreviousLocation();
			itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
			mBookAdapter.moveToNextLocation();
		}
		else
		{
			itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
		}

		if (mBookAdapter.laterPagesAvailable())
		{
			mBookAdapter.moveToNextLocation();
			itemEndLoc = mBookAdapter.getStartOfCurrentScreen();
			mBookAdapter.moveToPreviousLocation();
		}
		else
		{
			itemEndLoc = mBookAdapter.getStartOfCurrentScreen();
		}

		// Make sure current page location is correct
		newCurItem = mBookAdapter.getStartOfCurrentScreen();
		// A jump location may fall inside a screen; using the screen start keeps mCurLoc equal to
		// an item's startLocation for getCurrentItem and the neighbour lookups.
		if (!newCurItem.contentEquals(mCurLoc))
			mCurLoc = newCurItem;

		RMLog.v(TAG, "populating: itemStartLoc=" + itemStartLoc + " itemEndLoc=" + itemEndLoc);

		// Remove items that are no longer shown if necessary
		for (int i = 0; i < mItems.size(); i++)
		{
			final ItemInfo ii = mItems.get(i);
			if (mBookAdapter.compareLocations(ii.startLocation, itemStartLoc) < 0
					|| mBookAdapter.compareLocations(ii.startLocation, itemEndLoc) > 0)
			{
				RMLog.i(TAG, "removing: " + ii.startLocation + " @ " + i);
				removeItem(i, ii.startLocation, (View) ii.object);
				// Removal shifts later entries down, so the same index is checked again.
				i--;
			}
		}

		// No items left to extend: fill the whole range from its start
		if (mItems.size() == 0)
		{
			// With nothing to keep, the range is filled forward from its start, giving for example
			// three pages at offsets 0, 1100 and 2200.
			mBookAdapter.jumpToLocation(itemStartLoc);
			addNewItem(itemStartLoc, mBookAdapter.getEndOfCurrentScreen(), -1);
			while (mBookAdapter.compareLocations(itemStartLoc, itemEndLoc) != 0)
			{
				mBookAdapter.moveToNextLocation();
				itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
				addNewItem(itemStartLoc, mBookAdapter.getEndOfCurrentScreen(), -1);
			}
		}
		///////////////////////////////
		// Add new items if necessary
		///////////////////////////////
		else
		{
		// Earlier screens are inserted at rising indexes before the old first item, so they keep
		// location order.
		int insertIdx = 0;
		final ItemInfo firstItem = mItems.get(0);
		final ItemInfo lastItem = mItems.get(mItems.size() - 1);
		// Index just past the old last item. Later screens are found walking backward from the
		// range end, so each is placed before the ones added in this loop.
		int lastItemPos = mItems.size();
		mBookAdapter.jumpToLocation(itemStartLoc);
		String screenEndLocation = mBookAdapter.getEndOfCurrentScreen();

		// Add pages at beginning
		while (mBookAdapter.compareLocations(itemStartLoc, firstItem.startLocation) < 0)
		{
			addNewItem(itemStartLoc, screenEndLocation, insertIdx);
			insertIdx++;
			mBookAdapter.moveToNextLocation();
			itemStartLoc = mBookAdapter.getStartOfCurrentScreen();
			screenEndLocation = mBookAdapter.getEndOfCurrentScreen();
		}
		
		// add pages at end
		mBookAdapter.jumpToLocation(itemEndLoc);
		screenEndLocation = mBookAdapter.getEndOfCurrentScreen();
		while (mBookAdapter.compareLocations(lastItem.startLocation, itemEndLoc) < 0)
		{
			// The first addition finds the list still at its old size and is appended; later ones
			// are inserted at lastItemPos.
			if (mItems.size() <= lastItemPos)
					addNewItem(itemEndLoc, screenEndLocation, -1);
			else
					addNewItem(itemEndLoc, screenEndLocation, lastItemPos);
			mBookAdapter.moveToPreviousLocation();
			itemEndLoc = mBookAdapter.getStartOfCurrentScreen();
			}
		}
		dumpPositionsToLog();

		// The filling loops moved the adapter, so it is returned to the current screen before the
		// offset lookup.
		mBookAdapter.jumpToLocation(mCurLoc);
		mCurScrollOffset = findScrollOffsetForItem(mCurLoc);
		mLastPopulateLoc = mCurLoc;
	}

	/**
	 * Reads the page adapter's state directly, so the adapter must be set.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.location = mCurLoc;
		ss.adapterState = mPageTurnerAdapter.saveState();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// With both adapters ready only the adapter state is restored here; otherwise everything
		// is kept for the adapter setters to apply.
		if (mPageTurnerAdapter != null && mBookAdapter != null)
		{
			mPageTurnerAdapter.restoreState(ss.adapterState, ss.loader);
		}
		else
		{
			mRestoredCurItem = ss.location;
			mRestoredAdapterState = ss.adapterState;
			mRestoredClassLoader = ss.loader;
		}
	}

	/**
	 * While mInLayout is set, children are added without requesting another layout and are
	 * measured at once with the last specs from onMeasure.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		if (mInLayout)
		{
			addViewInLayout(child, index, params);
			child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
		}
		else
		{
			super.addView(child, index, params);
		}
	}

	/**
	 * Linear search over mItems; returns null for a child the adapter does not match.
	 */
	ItemInfo infoForChild(View child)
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			ItemInfo info = mItems.get(i);
			if (mPageTurnerAdapter.isViewFromObject(child, info.object))
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * populate needs a window token, so pages requested before attaching are built here.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (mPageTurnerAdapter != null)
		{
			populate();
		}
	}

	/**
	 * Takes the parent's size and gives every visible child exactly that size minus padding, so
	 * each page fills the viewport.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

		final int measuredWidth = getMeasuredWidth();

		mChildWidthMeasureSpec = MeasureSpec
				.makeMeasureSpec(measuredWidth - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		mChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);

		// Global View Group measurement
		final int size = getChildCount();
		for (int i = 0; i < size; ++i)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				RMLog.v(TAG, "Measuring #" + i + " " + child + ": " + mChildWidthMeasureSpec);
				child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
			}
		}
	}

	/**
	 * Snaps back to the current page's offset, ending any running animation, when a resize leaves
	 * the scroll position elsewhere.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		int scrollPos = mCurScrollOffset;
		if (scrollPos != getScrollX())
		{
			completeScroll();
			scrollTo(scrollPos, getScrollY());
		}
	}

	/**
	 * Children are placed by their ItemInfo offset rather than by child order; children without an
	 * ItemInfo are not laid out. Scrolling to mCurScrollOffset brings the current page into view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);

			if (child.getVisibility() != GONE)
			{
				final ItemInfo ii = infoForChild(child);
				if (ii != null)
				{
					final int loff = ii.scrollOffset;
					final int childLeft = getPaddingLeft() + loff;
					final int childTop = getPaddingTop();
					RMLog.v(TAG, "Positioning #" + i + " " + child + " f=" + ii.object + ":" + childLeft + ","
							+ childTop + " " + child.getMeasuredWidth() + "x" + child.getMeasuredHeight());
					child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop
							+ child.getMeasuredHeight());
				}
			}
		}
	}

	/**
	 * Called while drawing; each frame applies the Scroller's position and reports progress. With
	 * width 1080 and x=1620, position is 1, offsetPixels 540 and offset 0.5; a negative x such as
	 * -540 gives position 0 and offsetPixels -540 because Java division truncates toward zero.
	 */
	@Override
	public void computeScroll()
	{
		RMLog.i(TAG, "computeScroll: finished=" + mScroller.isFinished());
		if (!mScroller.isFinished() && mScroller.computeScrollOffset())
		{
			RMLog.i(TAG, "computeScroll: still scrolling");
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			if (oldX != x || oldY != y)
			{
				scrollTo(x, y);
			}

			if (mOnPageChangeListener != null)
			{
				final int width = getWidth();
				final int position = x / width;
				final int offsetPixels = x % width;
				final float offset = (float) offsetPixels / width;
				mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
			}

			invalidate();
		}
		else
		{
			// Once the animation ends, completeScroll settles state and repopulates.
			completeScroll();
		}
}

	/**
	 * If an animation was running it is aborted and the view jumps to its end position before the
	 * state returns to idle. Any item still marked as scrolling then triggers populate, which
	 * rebuilds the page window around the new current location.
	 */
	private void completeScroll()
	{
		boolean needPopulate = mScrolling;

		if (needPopulate)
		{
			// Done with scroll, clean up state.
			setScrollingCacheEnabled(false);
			mScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			if (oldX != x || oldY != y)
			{
				scrollTo(x, y);
			}
			setScrollState(SCROLL_STATE_IDLE);
		}
		mScrolling = false;
		for (int i = 0; i < mItems.size(); i++)
		{
			ItemInfo ii = mItems.get(i);
			if (ii.scrolling)
			{
				needPopulate = true;
				ii.scrolling = false;
			}
		}
		if (needPopulate)
		{
			populate();
}
	}

	/**
	 * Steps the book adapter one screen to the left of the current one, which is the next screen
	 * in right-to-left books. It updates the navigation bar, so one must be set, and notifies the
	 * page view that starts at the new location. The returned screen start feeds
	 * setCurrentPageInternal.
	 */
	private String turnPageToLeft()
	{
		mBookAdapter.jumpToLocation(mCurLoc);

		if (mBookAdapter.isRightToLeft())
		{
			mBookAdapter.moveToNextLocation();
		}
		else
		{
			mBookAdapter.moveToPreviousLocation();
		}

		mNavigationBar.updateCurrentPosition();

		for (int i = 0; i < mItems.size(); i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mBookAdapter.getCurrentLocation()) == 0)
			{
				final ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;
				pv.notifyLeftPage();
				pv.invalidateWithRedraw();
				break;
			}
		}
	
		return mBookAdapter.getStartOfCurrentScreen();
	}

	/**
	 * Mirror of turnPageToLeft: left-to-right books step forward and right-to-left books step
	 * back.
	 */
	private String turnPageToRight()
	{
		mBookAdapter.jumpToLocation(mCurLoc);

		if (mBookAdapter.isRightToLeft())
		{
			mBookAdapter.moveToPreviousLocation();
		}
		else
		{
			mBookAdapter.moveToNextLocation();
		}

		mNavigationBar.updateCurrentPosition();

		for (int i = 0; i < mItems.size(); i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mBookAdapter.getCurrentLocation()) == 0)
			{
				final ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;
				pv.notifyRightPage();
				pv.invalidateWithRedraw();
				break;
			}
		}
		return mBookAdapter.getStartOfCurrentScreen();
	}

	/**
	 * Only onInterceptTouchEvent checks this flag; taps and drags that reach onTouchEvent directly
	 * still turn pages.
	 */
	public void disablePageTurning()
	{
		mTurningEnabled = false;
	}

	public void enablePageTurning()
	{
		mTurningEnabled = true;
	}

	/**
	 * Decides when to take a gesture from the page views. UP and CANCEL reset the state. Once a
	 * gesture is classed as a drag or a non-drag, later events return at once. A move starts a
	 * page drag only when it passes the slop, is more horizontal than vertical, turning is enabled
	 * and the page edge on that side is visible, so a zoomed page pans until its edge shows. A
	 * vertical move past the slop rules out dragging for the rest of the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int action = ev.getActionMasked();

		if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP))
		{
			RMLog.v(TAG, "Intercept done!");
			mIsBeingDragged = false;
			mIsUnableToDrag = false;
			mActivePointerId = INVALID_POINTER;
			return false;
		}

		if (action != MotionEvent.ACTION_DOWN)
		{
			if (mIsBeingDragged)
			{
				RMLog.v(TAG, "Intercept returning true!");
				return true;
			}
			if (mIsUnableToDrag)
			{
				RMLog.v(TAG, "Intercept returning false!");
				return false;
			}
		}

		switch (action)
		{
		case MotionEvent.ACTION_MOVE:
			/*
			 * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check whether the
			 * user has moved far enough from his original down touch.
			 */

			/*
			 * Locally do absolute value. mLastMotionY is set to the y value of the down event.
			 */
			final int activePointerId = mActivePointerId;
			if (activePointerId != INVALID_POINTER)
			{
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
				// findPointerIndex returns -1 for an unknown pointer, the same value as
				// INVALID_POINTER.
				if (pointerIndex != INVALID_POINTER)
				{
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					final float dx = mLastMotionX - x;
					final float xDiff = Math.abs(dx);
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final float yDiff = Math.abs(mLastMotionY - y);
					RMLog.v(TAG, "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);
					if (xDiff > mTouchSlop && xDiff > yDiff && mTurningEnabled)
					{
						// dx<0 means the finger moved right, toward the left edge. With a slop of
						// 16, moving 30 px left and 10 px down starts a drag if the right edge is
						// visible.
						if ((mPageLeftEdgeVisible && dx < 0) || (mPageRightEdgeVisible && dx > 0))
						{
							RMLog.v(TAG, "Starting page drag!");
							// Ends the page's own pan or zoom before this view takes over the
							// gesture.
							if (getCurrentView() != null)
								getCurrentView().finishPanZoom();
							mIsBeingDragged = true;
							setScrollState(SCROLL_STATE_DRAGGING);
							mLastMotionX = x;
							setScrollingCacheEnabled(true);
						}
					}
					else if (yDiff > mTouchSlop)
					{
						RMLog.v(TAG, "Starting unable to drag!");
						mIsUnableToDrag = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			/* Remember location of down touch. ACTION_DOWN always refers to pointer index 0. */
			mLastMotionX = mInitialMotionX = ev.getX();
			mLastMotionY = ev.getY();
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

			// Stops any settling animation so the new gesture starts from a still position.
			completeScroll();
			mIsBeingDragged = false;
			mIsUnableToDrag = false;
			RMLog.v(TAG, "Down at " + mLastMotionX + "," + mLastMotionY + " mIsBeingDragged=" + mIsBeingDragged
					+ "mIsUnableToDrag=" + mIsUnableToDrag);
			break;
		case MotionEventCompat.ACTION_POINTER_UP:
			break;
	}

		/*
		 * The only time we want to intercept motion events is if we are in the drag mode.
		 */
		return mIsBeingDragged;
	}

	/**
	 * Matches on the exact start location; null before populate or if mCurLoc is not a screen
	 * start.
	 */
	private ItemInfo getCurrentItem()
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mCurLoc) == 0)
			{
				return mItems.get(i);
			}
		}

		return null;
	}

	/**
	 * Neighbours follow list order; null at either end or when the current item is absent.
	 */
	private ItemInfo getPreviousItem()
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mCurLoc) == 0)
			{
				if (i - 1 >= 0)
				{
					return mItems.get(i - 1);
				}
				break;
			}
		}

		return null;
	}

	private ItemInfo getNextItem()
	{
		final int max = mItems.size();
		for (int i = 0; i < max; i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mCurLoc) == 0)
			{
				if (i + 1 < max)
				{
					return mItems.get(i + 1);
				}
				break;
			}
		}

		return null;
	}

	public ReadActivity.PageView getCurrentView()
	{
		ItemInfo i = getCurrentItem();
		return (i != null) ? (ReadActivity.PageView) i.object : null;
	}

	public ReadActivity.PageView getPreviousView()
	{
		ItemInfo i = getPreviousItem();
		return (i != null) ? (ReadActivity.PageView) i.object : null;
	}

	public ReadActivity.PageView getNextView()
	{
		ItemInfo i = getNextItem();
		return (i != null) ? (ReadActivity.PageView) i.object : null;
	}

	/**
	 * These getters return an empty string when no matching item exists.
	 */
	public String getStartOfCurrentView()
	{
		ItemInfo i = getCurrentItem();
		return (i != null) ? i.startLocation : "";
	}

	public String getEndOfCurrentView()
	{
		ItemInfo i = getCurrentItem();
		return (i != null) ? i.endLocation : "";
	}

	public String getStartOfPreviousView()
	{
		ItemInfo i = getPreviousItem();
		return (i != null) ? i.startLocation : "";
	}

	public String getEndOfPreviousView()
	{
		ItemInfo i = getPreviousItem();
		return (i != null) ? i.endLocation : "";
}

	public String getStartOfNextView()
	{
		ItemInfo i = getNextItem();
		return (i != null) ? i.startLocation : "";
	}

	public String getEndOfNextView()
	{
		ItemInfo i = getNextItem();
		return (i != null) ? i.endLocation : "";
	}

	public void disableCurrentViewHighlight()
	{
		final int max = mItems.size();
		for (int i = 0; i < max; i++)
		{
			if (mBookAdapter.compareLocations(mItems.get(i).startLocation, mCurLoc) == 0)
			{
				RMLog.v(TAG, "PageTurner: refresh mItems(" + Integer.toString(i) + ") @ " + mCurLoc);
				((ReadActivity.PageView) mItems.get(i).object).disableHighlightedLink();
				invalidate();
				break;
			}
		}
	}

	public void refreshViewZoomFactor(float factor)
	{
		final int max = mItems.size();
		for (int i = 0; i < max; i++)
		{
			RMLog.v(TAG, "PageTurner: refresh zoom factor mItems(" + Integer.toString(i) + ") @ " + mCurLoc);
			final ReadActivity.PageView pv = (ReadActivity.PageView) mItems.get(i).object;
			pv.notifyZoomChanged(factor);
			pv.invalidateWithRedraw();
}
	}

	public void refreshViews()
	{
		final int max = mItems.size();
		for (int i = 0; i < max; i++)
		{
			RMLog.v(TAG, "PageTurner: refresh mItems(" + Integer.toString(i) + ") @ " + mCurLoc);
			((ReadActivity.PageView) mItems.get(i).object).invalidateWithRedraw();
		}
	}

	/**
	 * Receives gestures intercepted above or left unconsumed by the pages. A drag follows the
	 * finger with scrollTo; on release a fling or a long enough move turns the page, and anything
	 * else snaps back to the current page. Exceptions are caught and logged, and true is returned
	 * for every event past the two early checks.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)
		{
			// Don't handle edge touches immediately -- they may actually belong to one of our
			// descendants.
			return false;
		}

		if (mPageTurnerAdapter == null)
		{
			return false;
		}

		if (mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getActionMasked();

		try
		{
			switch (action)
	{
			case MotionEvent.ACTION_DOWN:
			{
				completeScroll();

				// Remember where the motion event started
				mInitialMotionX = mLastMotionX = ev.getX();
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (mActivePointerId != INVALID_POINTER)
				{
					if (!mIsBeingDragged)
					{
						final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
						final float x = MotionEventCompat.getX(ev, pointerIndex);
						final float xDiff = Math.abs(x - mLastMotionX);
						final float y = MotionEventCompat.getY(ev, pointerIndex);
						final float yDiff = Math.abs(y - mLastMotionY);
						RMLog.v(TAG, "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);
						// mLastMotionY is assigned only in onInterceptTouchEvent.
						if (xDiff > mTouchSlop && xDiff > yDiff)
						{
							RMLog.v(TAG, "Starting drag!");
							mIsBeingDragged = true;
							mLastMotionX = x;
							setScrollState(SCROLL_STATE_DRAGGING);
							setScrollingCacheEnabled(true);
						}
					}
					if (mIsBeingDragged)
					{
						// Scroll to follow the motion event
						final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
						final float x = MotionEventCompat.getX(ev, activePointerIndex);
						final float deltaX = mLastMotionX - x;
						mLastMotionX = x;
						float scrollX = getScrollX() + deltaX;
						final int width = getWidth();

						// Don't lose the rounded component
						mLastMotionX += scrollX - (int) scrollX;
						scrollTo((int) scrollX, getScrollY());
						if (mOnPageChangeListener != null)
						{
							final int position = (int) scrollX / width;
							final int positionOffsetPixels = (int) scrollX % width;
							final float positionOffset = (float) positionOffsetPixels / width;
							mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (mIsBeingDragged)
				{
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Velocity in pixels per second, capped at the maximum fling velocity.
					velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

					if (mActivePointerId == INVALID_POINTER)
					{
						setCurrentPageInternal(mCurLoc, false, true);
						endDrag();
					}
					else
					{
						int initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);

						// Either a fling faster than the minimum or a move of at least a third of
						// the width turns the page; at 1080 px that is 360 px.
						if ((Math.abs(initialVelocity) > mMinimumVelocity)
								|| ((Math.abs(mInitialMotionX - mLastMotionX) >= getWidth() / 3)))
						{
							// A finger that moved right reveals the page to the left.
							if (mLastMotionX > mInitialMotionX)
							{
								String item = turnPageToLeft();
								setCurrentPageInternal(item, true, true);
							}
							else
							{
								String item = turnPageToRight();
								setCurrentPageInternal(item, true, true);
							}
						}
						else
						{
							// Snap back: always=true repopulates and scrolls at once to the
							// current offset.
							setCurrentPageInternal(mCurLoc, false, true);
						}
						mActivePointerId = INVALID_POINTER;
						endDrag();
					}
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				if (mIsBeingDragged)
				{
					setCurrentPageInternal(mCurLoc, false, true);
					mActivePointerId = INVALID_POINTER;
					endDrag();
				}
			}
		}
		}
		catch (Exception e)
		{
			RMLog.i(TAG, "Exception caught in touch event: " + e.toString());
		}

		return true;
	}

	/**
	 * Releases the velocity tracker so the next gesture obtains a fresh one, and hides the
	 * navigation bar.
	 */
	private void endDrag()
	{
		mIsBeingDragged = false;
		mIsUnableToDrag = false;

		if (mVelocityTracker != null)
		{
			mVelocityTracker.recycle();
			mVelocityTracker = null;
	}
		dismissNavigationBar();
	}

	private void setScrollingCacheEnabled(boolean enabled)
	{
		if (mScrollingCacheEnabled != enabled)
		{
			mScrollingCacheEnabled = enabled;
		}
	}

	/**
	 * A newly set bar counts as hidden until showNavigationBar adds it.
	 */
	public void setNavigationBar(ReadActivity.NavigationBar navBar)
	{
		mNavigationBar = navBar;
		mNavigating = false;
	}

	/**
	 * The parent must be a FrameLayout; mNavigating tracks attachment so the bar is not added or
	 * removed twice.
	 */
	public void dismissNavigationBar()
	{
		if (null != mNavigationBar && mNavigating)
		{
			((FrameLayout) getParent()).removeView(mNavigationBar);
			mNavigating = false;
		}
	}

	public void showNavigationBar()
	{
		if (null != mNavigationBar && !mNavigating)
		{
			// The bar's position is refreshed before it is shown.
			mNavigationBar.updateCurrentPosition();
			((FrameLayout) getParent()).addView(mNavigationBar);
			mNavigating = true;
		}
	}

	public void toggleNavigationBar()
	{
		if (mNavigating)
		{
			dismissNavigationBar();
		}
		else
		{
			showNavigationBar();
	}
	}

	/**
	 * Logs the page list with offsets and the child views; a child with no ItemInfo is flagged,
	 * and the scroll position is printed next to mCurScrollOffset for comparison.
	 */
	public void dumpPositionsToLog()
	{
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		RMLog.i(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>");
		RMLog.i(TAG, "Current page list (in mItems):");
		for (int i = 0; i < mItems.size(); i++)
		{
			RMLog.d(TAG, "#" + i + ": page " + mItems.get(i).startLocation + ", scroll offset "
					+ mItems.get(i).scrollOffset);
		}
		RMLog.i(TAG, "<><><><><><><><><><><><><><><><><><><><><><><>");
		RMLog.i(TAG, "Curent ViewGroup list (views that will be mesured and laid out):");
		final int size = getChildCount();
		for (int i = 0; i < size; ++i)
		{
			final ItemInfo ii = infoForChild(getChildAt(i));
			if (ii != null)
			{
				RMLog.i(TAG, "#" + i + ": child " + ii.startLocation);
			}
			else
			{
				RMLog.i(TAG, "#" + i + ": NO CHILD FOUND!!");
			}
		}
		RMLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<");
		RMLog.i(TAG, "mCurItem = " + mCurLoc);
		RMLog.i(TAG, "mCurScrollOffset = " + mCurScrollOffset);
		RMLog.i(TAG, "ScrollX position (should match mCurScrollOffset) = " + getScrollX());
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
}

}
