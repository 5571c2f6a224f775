package com.calvirio.lecture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calvirio.lecture.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.calvirio.lecture.globals.Constants;

/**
 * The start command (README): the launcher activity under the manifest's Application class, the
 * splash run into MainTabActivity, and the screen reached printed with the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Runs the splash to its end and returns the activity it opened (MainTabActivity). */
	public static MainTabActivity start() {
		Host.setUp();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		ShadowLooper.idleMainLooper(Constants.splashscreenDelay + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
	}

	@Test
	public void start_printsTheScreenReached() {
		MainTabActivity main = start();
		Intent over = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		StringBuilder tabs = new StringBuilder();
		TabWidget widget = main.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.title)).getText());
		}
		Activity tab = main.getCurrentActivity();
		System.out.println("Screen reached: " + main.getClass().getSimpleName() + ", tab "
				+ (tab == null ? "none" : tab.getClass().getSimpleName()) + " [" + tabs + "]"
				+ (over == null ? "" : ", over it: " + over.getComponent().getShortClassName()));
	}
}
