package com.calvirio.lecture.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host set-up: TabActivity keeps its own getTabHost() and takes getCurrentActivity() from its
 * LocalActivityManager, as on a device (Robolectric's TabActivity shadow replaces both).
 */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivityGroupCurrent {
}
