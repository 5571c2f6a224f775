package com.calvirio.lecture.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up: a child started by a LocalActivityManager (tabs, tab groups) knows its parent, as
 * on a device (Robolectric's Activity shadow answers getParent() only with what a test set), and
 * its finish() goes to the parent's finishFromChild, as on a device (the tab groups pop it there).
 */
@Implements(Activity.class)
public class ShadowActivityParent extends ShadowActivity {

	@RealObject
	Activity realActivity;

	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void finish() {
		Activity parent = (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}
}
