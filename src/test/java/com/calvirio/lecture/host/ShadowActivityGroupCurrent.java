package com.calvirio.lecture.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host set-up: Robolectric's own ActivityGroup shadow answers getCurrentActivity() with a field it
 * never sets; on a device the group's LocalActivityManager answers it.
 */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupCurrent extends ShadowActivityParent {

	@RealObject
	ActivityGroup realGroup;

	@Implementation
	protected Activity getCurrentActivity() {
		return realGroup.getLocalActivityManager().getCurrentActivity();
	}
}
