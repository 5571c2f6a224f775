/*
 * A popup row of action buttons shown beside selected text, built on the PopupWindows base class.
 * Callers clear it with removeAllActionItems, add buttons with addActionItem, then call show with
 * the selection's rectangles. show measures the layout, puts it above or below the text, places it
 * horizontally, picks an enter animation and displays the window. A button click reports its
 * position and action id to the item listener and, unless the item is sticky, dismisses the popup
 * without notifying the dismiss listener. Tablets get pointer arrows and anchored placement, while
 * phones center the popup horizontally.
 */
package com.calvirio.lecture.peldevo.customs.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calvirio.lecture.R;
import com.calvirio.lecture.peldevo.customs.helpers.PopupWindows;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupWindows implements  PopupWindow.OnDismissListener {
	private final Context context;
	private final LayoutInflater mInflater;

	/**
	 * Holds items in the order their buttons were added, so a button's captured position indexes
	 * back into this list.
	 */
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();

	/**
	 * Set when a click dismissed the popup, so onDismiss can tell an action from a plain
	 * dismissal. It is reset at each show.
	 */
	private boolean mDidAction;

	/**
	 * Measured on the first show and cached, so later shows reuse that width even if the buttons
	 * change.
	 */
	private int rootWidth = 0;

	/**
	 * Vertical allowance in pixels, used both in the above-or-below test and in the final
	 * placement.
	 */
	private final int OFFSET_STATUS_BAR = 35;

	/**
	 * Gap between popup and text. show sets it to zero on phones, and that value then stays for
	 * the object's lifetime.
	 */
	private int OFFSET_POP_UP_SPACE = 100;

	private ViewGroup mTrack;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	private View mRootView;

	public static final int HORIZONTAL = 0;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;

	public static final String FIRST_POSITION = "FIRST_POSITION";
	public static final String END_POSITION = "END_POSITION";
	public static final String MIDDLE_POSITION = "MIDDLE_POSITION";

	/**
	 * Index the next item will have in actionItems. Each click handler captures it, and
	 * removeAllActionItems resets it together with the list.
	 */
	private int mChildPos = 0;
	/**
	 * Index at which the next button view is inserted into the track. It advances with mChildPos,
	 * so buttons appear in the order they were added.
	 */
	private int mInsertPos = 0;

	private int mAnimStyle;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context
	 * @param orientation
	 *            Layout orientation (not used)
	 */
	public QuickAction(Context context, int orientation) {
		// Both context and mInflater must be set before setRootViewId runs below, since it uses
		// them.
		super(context);
		this.context = context;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setRootViewId(R.layout.view_now_reading_quick_action);

		// Phones default to growing from the center. Tablets use ANIM_AUTO, which picks left,
		// center or right growth from the anchor's x position.
		if (!context.getResources().getBoolean(R.bool.isTablet)) mAnimStyle = ANIM_GROW_FROM_CENTER; else
			mAnimStyle = ANIM_AUTO;

		mChildPos = 0;
	}

	/**
	 * Get action item at an index
	 * 
	 * @param index
	 *            Index of item (position from callback)
	 * 
	 * @return Action Item at the position
	 */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id
	 *            Layout resource id
	 */
	public void setRootViewId(int id) {
		// Replaces the popup's content view. The layout must contain the track and both arrows,
		// since they are used without null checks.
		mRootView = mInflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		
		// On phones both arrows stay hidden, because show calls showArrow only on tablets.
		if (!context.getResources().getBoolean(R.bool.isTablet))  {
			mArrowUp.setVisibility(View.INVISIBLE);
			mArrowDown.setVisibility(View.INVISIBLE);
		} else {
			mArrowUp.setVisibility(View.VISIBLE);
			mArrowDown.setVisibility(View.VISIBLE);
		}
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle
	 *            animation style, default is ANIM_GROW_FROM_CENTER on phones
	 *            and ANIM_AUTO on tablets
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Set listener for action item clicked.
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link ActionItem}
	 * @param Position
	 *            position of the button within the track, picks its layout
	 */
	public void addActionItem(ActionItem action, String Position) {
		synchronized (actionItems) {
			actionItems.add(action);
		}
		Button container;
		
		// Position strings are compared by identity, so only the FIRST_POSITION, MIDDLE_POSITION
		// and END_POSITION constants match. Any other string, even with equal text, gets the
		// single-item layout.
		if (Position == FIRST_POSITION) {		
			container = (Button) mInflater.inflate(
					R.layout.view_now_reading_first_action_item, null);
		} else if (Position == MIDDLE_POSITION) {		
			container = (Button) mInflater.inflate(
					R.layout.view_now_reading_middle_action_item, null);
		} else if (Position == END_POSITION) {
			container = (Button) mInflater.inflate(
					R.layout.view_now_reading_end_action_item, null);
		} else {		
			container = (Button) mInflater.inflate(
					R.layout.view_now_reading_single_action_item, null);
		}

		container.setText(action.getTitle());

		// Captured per button as this item's index in actionItems. It stays valid until
		// removeAllActionItems clears the list and resets the counter.
		final int pos = mChildPos;
		final int actionId = action.getActionId();		

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener
							.onItemClick(QuickAction.this, pos, actionId);
				}

				// Sticky items keep the popup open. Other items record that an action happened
				// before dismissing, which stops the dismiss listener from being called.
				if (!getActionItem(pos).isSticky()) {
					mDidAction = true;
					dismiss();
				}
			}
		});

		container.setFocusable(false);
		container.setClickable(true);

		synchronized (mTrack) {
			mTrack.addView(container, mInsertPos);
		}
		mChildPos++;
		mInsertPos++;
	}
	
	/**
	 * Resets both counters along with the views and the list, so new buttons are numbered from
	 * zero again.
	 */
	public void removeAllActionItems() {
		mChildPos = 0;
		mInsertPos = 0;	

		synchronized (mTrack) {
			mTrack.removeAllViews();
		}
		
		synchronized (actionItems) {
			actionItems.clear();
		}
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or
	 * bottom of the anchor rects.
	 */
	public void show(View anchor, ArrayList<RectF> textRects, float fontSize, boolean focusable, boolean isPDF, Point pdfOffset) {
		// textRects must hold at least one rectangle, since its first and last entries are read
		// without checks. pdfOffset is used only on phones.
		preShow(focusable);

		RectF anchorRect = null;
		RectF firstRect = textRects.get(0);
		RectF lastRect = textRects.get(textRects.size() - 1);

		mDidAction = false;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Measures with wrap-content so the popup's height is known before deciding whether it
		// fits above the text.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = mRootView.getMeasuredHeight();

		/**
		 * Determine whether popup to be shown on top of anchor rect or below
		 * it.
		 */
		boolean onTop;
		
		if (!context.getResources().getBoolean(R.bool.isTablet)) {	
			OFFSET_POP_UP_SPACE = 0;
			// On phones the popup goes above when the first rectangle's top is below popup height
			// plus status-bar allowance, minus the PDF offset. With a height of 80 and an offset
			// of 0, the top must exceed 115.
			onTop = ((firstRect.top > (rootHeight + OFFSET_STATUS_BAR + OFFSET_POP_UP_SPACE - pdfOffset.y)) ? true : false);			
			anchorRect = onTop ? firstRect : lastRect;
		} else {
			onTop = ((firstRect.top > (rootHeight + OFFSET_STATUS_BAR)) ? true : false);	
			// On tablets, placement above anchors to the first rectangle and placement below
			// anchors to the last.
			if ((textRects.size() == 1) && onTop)
				anchorRect = firstRect;
			else
				anchorRect = onTop ? firstRect : lastRect;
		}		 

		if (rootWidth == 0) rootWidth = mRootView.getMeasuredWidth();
		int screenWidth = mWindowManager.getDefaultDisplay()
				.getWidth();
		float xPos, arrowPos;
		// Only single-rectangle selections on tablets are anchored horizontally. Phones and
		// multi-rectangle selections center the popup on the screen.
		if (context.getResources().getBoolean(R.bool.isTablet) && (textRects.size() <= 1)) {
			// Centers on the anchor when the anchor is wider than the popup, or when there is half
			// a popup width of room toward the selection's own screen edge. Otherwise it puts the
			// popup's left edge 20 pixels before a left-half selection, or its right edge 20
			// pixels after a right-half one, with the arrow 40 pixels in from that edge.
			if ((firstRect.left > (rootWidth / 2) && (anchorRect.width() < rootWidth)
					&& (lastRect.right < screenWidth / 2))
					|| (anchorRect.width() > rootWidth)
					|| (screenWidth - anchorRect.right > (rootWidth / 2)
							&& (anchorRect.width() < rootWidth) 
							&& (lastRect.right > screenWidth / 2))) {
				xPos = anchorRect.centerX() - rootWidth / 2;
				arrowPos = rootWidth / 2;
			} else if (lastRect.right < screenWidth / 2) {
				xPos = firstRect.left - 20;
				arrowPos = 40;
			} else {
				xPos = lastRect.right + 20 - rootWidth;
				arrowPos = rootWidth - 40;
			}
			showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up),
					(int) arrowPos);
		} else {
			// Center the popup in the screen
			xPos = (screenWidth / 2) - (rootWidth / 2);			
			if (context.getResources().getBoolean(R.bool.isTablet)) {
				arrowPos = rootWidth / 2;
				showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up),
						(int) arrowPos);
			}
		}

		// The animation is chosen from the anchor's center x, not from where the popup ended up
		// horizontally.
		setAnimationStyle(screenWidth, (int) anchorRect.centerX(), onTop);

		float yPos;
		if (!context.getResources().getBoolean(R.bool.isTablet)) {
			if (onTop) {			
				// Placement above on phones subtracts the PDF offset, as the above-or-below test
				// did.
				yPos = anchorRect.top - rootHeight - OFFSET_POP_UP_SPACE - pdfOffset.y;
			} else {
				yPos = anchorRect.bottom + rootHeight / 2 + OFFSET_STATUS_BAR + OFFSET_POP_UP_SPACE;
			}
			// If the popup would run past the bottom of the display, it is centered vertically
			// instead.
			if (rootHeight + yPos > display.getHeight()) {
				yPos = (display.getHeight() / 2) - (rootHeight / 2);
			}			
		} else {
			if (onTop) {			
				// Tablet placement adds the status-bar allowance in both cases, with 10 pixels
				// taken off when above and 10 added when below.
				yPos = anchorRect.top - rootHeight + OFFSET_STATUS_BAR - 10;
			} else {
				yPos = anchorRect.bottom + OFFSET_STATUS_BAR + 10;
			}
		}
		
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, (int) xPos,
				(int) yPos);
	}

	/**
	 * Set animation style.
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE
	 *            if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		// Left edge of an arrow centered on the anchor. ANIM_AUTO grows from the left in the first
		// quarter of the screen, from the center in the middle half, and from the right in the
		// last quarter. On an 800-pixel screen with a 20-pixel arrow, an anchor at x 100 gives 90,
		// which is at most 200, so the popup grows from the left.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth / 4) {
				mWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
								: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
								: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {

		// Shows the requested arrow and hides the other. The margin centers the arrow on
		// requestedX, using the up arrow's measured width for both arrows.
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown	: mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 *            notified when the popup is dismissed without an action
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		// Registers this object as the window's dismiss listener, so onDismiss can filter
		// dismissals before passing them on.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// Forwards only dismissals that were not caused by clicking a non-sticky item.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for item click
	 * 
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos,
				int actionId);
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
