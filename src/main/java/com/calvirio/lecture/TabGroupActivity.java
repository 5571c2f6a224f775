package com.calvirio.lecture;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Tab content that stacks its child screens. Each child is started by string id through the local
 * activity manager, and mIdList keeps those ids in push order, the root at index 0.
 */
public class TabGroupActivity extends ActivityGroup {

	/**
	 * Ids of the children on the stack, the shown one last. Subclasses may replace the list, e.g.
	 * when restoring a saved stack.
	 */
	protected ArrayList<String> mIdList = new ArrayList<String>();

	/**
	 * Starts the child under this id and shows its window. An id already on the stack is started
	 * again and shown without being added a second time, so replaying mIdList through this method
	 * keeps the list as it is.
	 */
	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id,
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// The id is recorded and the content switched only when the manager returned a window.
		if (window != null) {
			if (!mIdList.contains(id)) {
				mIdList.add(id);
			}
			setContentView(window.getDecorView());
		}
	}

	/**
	 * Back belongs to the group for its whole stack: the key goes to onBackPressed (which pops the
	 * shown child or leaves the root) before the child screen can take it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
