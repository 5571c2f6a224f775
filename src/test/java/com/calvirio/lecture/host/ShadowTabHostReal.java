package com.calvirio.lecture.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: TabHost and its TabSpec run as on a device (Robolectric's shadows keep the tabs in
 * a list of their own and start no tab content).
 */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpecReal {
	}
}
