package com.calvirio.lecture.peldevo.customs.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the reader's popups (see QuickAction): a PopupWindow holding a content view, shown by
 * the subclass after preShow and closed by a touch outside it.
 */
public class PopupWindows {
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	private View mRootView;

	public PopupWindows(Context context) {
		mWindow = new PopupWindow(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Sets the popup's content.
	 */
	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	/**
	 * Prepares the window before it is shown: wrapped size, a transparent background (without
	 * one a touch outside would not close it), touches outside closing it.
	 */
	protected void preShow(boolean focusable) {
		if (mRootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(focusable);
		mWindow.setOutsideTouchable(true);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
