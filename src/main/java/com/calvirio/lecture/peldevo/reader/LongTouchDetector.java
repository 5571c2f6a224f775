package com.calvirio.lecture.peldevo.reader;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a long touch and what follows it: the finger resting, dragging, and being lifted.
 * A long touch starts when a single finger stays down, within the touch slop, for the long
 * press timeout. A GestureDetector that reports its long press through onLongPressTriggered
 * starts it at that moment; the detector's own timer, a tap timeout later, starts it otherwise.
 * Once the listener takes the long touch, the rest of that touch goes to it.
 */
public class LongTouchDetector {

	/**
	 * Receives the long touches of a view.
	 */
	public interface OnLongTouchListener {
		/**
		 * A finger rested long enough. Return true to take the touch: its drag and release then
		 * come to this listener.
		 */
		public boolean onLongTouchStarted(MotionEvent e);

		/**
		 * The finger of a taken long touch was lifted without dragging.
		 */
		public boolean onLongTouchCompleted(MotionEvent e);

		/**
		 * The finger of a taken long touch moved, once past the touch slop and at each move after.
		 */
		public boolean onLongDragMoved(MotionEvent e);

		/**
		 * The finger of a taken long touch was lifted after dragging.
		 */
		public boolean onLongDragCompleted(MotionEvent e);
	}

	private final OnLongTouchListener mListener;
	private final Handler mHandler;
	private final int mTouchSlopSquare;
	private final long mLongTouchTimeout;

	/** Copy of the down event of the current touch. */
	private MotionEvent mDownEvent = null;
	/** The touch may still become a long touch. */
	private boolean mWaitingForLongTouch = false;
	/** The listener took the current touch. */
	private boolean mInLongTouch = false;
	private boolean mDragging = false;

	private final Runnable mLongTouchTimeoutRunnable = new Runnable() {
		public void run() {
			onLongPressTriggered(mDownEvent);
		}
	};

	/**
	 * Must be made on a thread with a Looper (the UI thread): the timer runs there.
	 */
	public LongTouchDetector(Context context, OnLongTouchListener listener) {
		mListener = listener;
		mHandler = new Handler();
		int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTouchSlopSquare = touchSlop * touchSlop;
		mLongTouchTimeout = ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout();
	}

	/**
	 * Starts the long touch now, if the current touch can still become one, with the event the
	 * long press was detected on.
	 */
	public void onLongPressTriggered(MotionEvent e) {
		mHandler.removeCallbacks(mLongTouchTimeoutRunnable);
		if (mWaitingForLongTouch) {
			mWaitingForLongTouch = false;
			mInLongTouch = mListener.onLongTouchStarted(e);
		}
	}

	/**
	 * Feeds every touch event of the view here. Returns true when the event went to a long touch
	 * the listener took.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				reset();
				mDownEvent = MotionEvent.obtain(ev);
				mWaitingForLongTouch = true;
				mHandler.postAtTime(mLongTouchTimeoutRunnable, ev.getDownTime() + mLongTouchTimeout);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger makes a pinch, never a long touch
				stopWaiting();
				handled = mInLongTouch;
				break;

			case MotionEvent.ACTION_MOVE:
				boolean pastSlop = mDownEvent != null && distanceSquareFromDown(ev) > mTouchSlopSquare;
				if (mInLongTouch) {
					if (pastSlop) {
						mDragging = true;
					}
					handled = mDragging ? mListener.onLongDragMoved(ev) : true;
				} else if (pastSlop) {
					stopWaiting();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancelled long touch ends as a lifted one, so the listener can undo what it
				// started.
				if (mInLongTouch) {
					handled = mDragging ? mListener.onLongDragCompleted(ev) : mListener.onLongTouchCompleted(ev);
				}
				reset();
				break;
		}
		return handled;
	}

	private float distanceSquareFromDown(MotionEvent ev) {
		float dx = ev.getX() - mDownEvent.getX();
		float dy = ev.getY() - mDownEvent.getY();
		return dx * dx + dy * dy;
	}

	private void stopWaiting() {
		mWaitingForLongTouch = false;
		mHandler.removeCallbacks(mLongTouchTimeoutRunnable);
	}

	private void reset() {
		stopWaiting();
		mInLongTouch = false;
		mDragging = false;
		if (mDownEvent != null) {
			mDownEvent.recycle();
			mDownEvent = null;
		}
	}
}
