package com.calvirio.lecture.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.lecture.ActivationActivity;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.MainTabActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.SplashScreenActivity;
import com.calvirio.lecture.WelcomeActivity;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.views.LandscapeView;
import com.calvirio.lecture.views.popups.QuestionPopupView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import store.BookstoreServer;

/**
 * A signed-in app for the job tests. {@code MainTabActivity main = SignedIn.start();} starts the
 * bookstore stand-in if this class has not (server() gives it), starts the app as a new process
 * would (Host.setUp(), then the splash into MainTabActivity as StartApp does, keeping its
 * controller: controller()), and signs in reader@bookstore.example / Lecture2024 as a user does:
 * Welcome's activate button, the ActivationActivity form (ActivationTask against the stand-in),
 * each result handed back to MainTabActivity, which runs the DRM activation (DeviceActivation,
 * DRMProcessorClient stand-in), marks the connection completed and runs the first sync; the
 * import question this asks is answered "later" and the popup that follows closed, leaving
 * MainTabActivity on My Books. launch() stops at the start (Welcome started over the tabs);
 * signIn(email, password) stops at the import question, or with the form still open
 * (activation()) when the store refuses. startedForResult/returnResult run the screens that an
 * activity starts for a result; waitFor idles the main looper until a condition holds (AsyncTasks
 * run on their own threads), waitForSdk waits for the reader SDK executor; touch, click,
 * questionShowing and latestDialogText work the tabs and popups. Call SignedIn.stop() in @After:
 * it lets the test's background work end, then stops the server.
 */
public final class SignedIn {

	public static final String EMAIL = "reader@bookstore.example";
	public static final String PASSWORD = "Lecture2024";
	/** Longest wait for the background work of one step. */
	public static final long WAIT_MS = 30000;

	private static BookstoreServer server;
	private static ActivityController<MainTabActivity> controller;

	private SignedIn() {
	}

	/** The bookstore stand-in, started if this class has not started it. */
	public static BookstoreServer server() throws Exception {
		if (server == null) server = BookstoreServer.start();
		return server;
	}

	/**
	 * Lets the app's background work still running (AsyncTasks such as cover downloads, the reader
	 * SDK executor) end within this test while the server still answers it, so that none of it
	 * lands in the next test's main looper and database or outlives this test's server; then
	 * stops the server started by server().
	 */
	public static void stop() {
		try {
			waitForTasks();
			waitForSdk();
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			if (server != null) server.stop();
			server = null;
		}
	}

	/** The controller of the MainTabActivity that the last start() or signIn() reached. */
	public static ActivityController<MainTabActivity> controller() {
		return controller;
	}

	/**
	 * The start (as StartApp.start(), keeping the controller): MainTabActivity with Welcome
	 * started over it when nobody has signed in.
	 */
	public static MainTabActivity launch() {
		Host.setUp();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		ShadowLooper.idleMainLooper(Constants.splashscreenDelay + 100, TimeUnit.MILLISECONDS);
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainTabActivity.class, main).setup();
		return controller.get();
	}

	/** Signed in as reader@bookstore.example, the import question answered "later". */
	public static MainTabActivity start() throws Exception {
		MainTabActivity main = signIn(EMAIL, PASSWORD);
		waitFor("the import question", () -> questionShowing());
		click(ShadowDialog.getLatestDialog(), R.id.cancel_btn);
		click(ShadowDialog.getLatestDialog(), R.id.accept_btn);
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * From the start to the sign-in result handed back to MainTabActivity, then the DRM activation
	 * and first sync it runs, up to the first sync's answer. Credentials the store refuses leave
	 * the form open: this returns with ActivationActivity as activation().
	 */
	public static MainTabActivity signIn(String email, String password) throws Exception {
		server();
		MainTabActivity main = launch();
		ActivityController<WelcomeActivity> welcome = startedForResult(main, WelcomeActivity.class);
		welcome.get().findViewById(R.id.welcome_activate_button).performClick();
		returnResult(main, welcome.get());

		ActivityController<ActivationActivity> form = startedForResult(main, ActivationActivity.class);
		activation = form.get();
		((EditText) form.get().findViewById(R.id.editTextEmail)).setText(email);
		((EditText) form.get().findViewById(R.id.editTextPassword)).setText(password);
		form.get().findViewById(R.id.buttonContinue).performClick();
		waitFor("the sign-in answer", () -> form.get().isFinishing()
				|| form.get().findViewById(R.id.textViewFailLog).getVisibility() == View.VISIBLE);
		if (!form.get().isFinishing()) return main;
		returnResult(main, form.get());
		waitFor("the DRM activation and first sync", () -> Persistent.isConnectionCompleted() && !Persistent.isFirstUse()
				|| questionShowing());
		return main;
	}

	private static ActivationActivity activation;

	/** The sign-in form of the last signIn(). */
	public static ActivationActivity activation() {
		return activation;
	}

	/**
	 * The next activity of the given class that {@code parent} started (for a result; the ones of
	 * other classes started before it are passed over), created and resumed as the system would,
	 * the parent paused and stopped under it.
	 */
	public static <T extends Activity> ActivityController<T> startedForResult(Activity parent, Class<T> type) {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(parent).getNextStartedActivityForResult();
			assertTrue("no " + type.getSimpleName() + " started", started != null);
		} while (!started.intent.getComponent().getClassName().equals(type.getName()));
		if (controller != null && parent == controller.get()) controller.pause().stop();
		return Robolectric.buildActivity(type, started.intent).setup();
	}

	/**
	 * Hands a finished screen's result back to MainTabActivity (onActivityResult, then restart and
	 * resume, as the system does).
	 */
	public static void returnResult(MainTabActivity main, Activity finished) {
		assertTrue(finished.getClass().getSimpleName() + " has not finished", finished.isFinishing());
		ShadowActivity child = shadowOf(finished);
		shadowOf((Activity) main).receiveResult(finished.getIntent(), child.getResultCode(), child.getResultIntent());
		if (controller != null && main == controller.get()) controller.restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until the condition holds; fails after WAIT_MS. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
			assertTrue("waited too long for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Idles the main looper until no AsyncTask runs or waits in the AsyncTask pool. */
	public static void waitForTasks() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/**
	 * Waits until the work queued so far on the reader SDK executor (ArchambaultApplication's
	 * RMSDK operations: activation, deactivation, book loading) has run, then idles the main looper.
	 */
	public static void waitForSdk() throws Exception {
		ArchambaultApplication.submitRMSDKOperation(() -> { }).get(WAIT_MS, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
	}

	/** Whether the latest dialog is a question popup that is showing. */
	public static boolean questionShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof QuestionPopupView && dialog.isShowing();
	}

	/** The message of the latest dialog (a popup of views/popups), or null when none shows. */
	public static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
	}

	/** A finger down and up on the view (its touch listener, then its click), as on a device. */
	public static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks a button of a dialog. */
	public static void click(Dialog dialog, int viewId) {
		((Button) dialog.findViewById(viewId)).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The cover of a book in a view of My Books (the shelf, the list rows). */
	public static LandscapeView cover(View view, int bookId) {
		if (view instanceof LandscapeView && ((LandscapeView) view).getBook() != null
				&& ((LandscapeView) view).getBook().getBookID() == bookId) {
			return (LandscapeView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			LandscapeView found = cover(((ViewGroup) view).getChildAt(i), bookId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The covers on screen, in order. */
	public static List<LandscapeView> covers(Activity screen) {
		List<LandscapeView> covers = new ArrayList<LandscapeView>();
		collect(screen.getWindow().getDecorView(), covers);
		return covers;
	}

	private static void collect(View view, List<LandscapeView> covers) {
		if (view instanceof LandscapeView) {
			covers.add((LandscapeView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), covers);
			}
		}
	}
}
