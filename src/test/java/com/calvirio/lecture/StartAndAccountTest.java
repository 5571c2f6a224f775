package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.host.Host;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.views.popups.QuestionPopupView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs A1 to A4: the start, Welcome, sign-in and change of user, against the bookstore stand-in
 * and the reader SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

	@After
	public void tearDown() {
		SignedIn.stop();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A1: storage folders and database made, four tabs on My Books, Welcome over them. */
	@Test
	public void start_opensTheTabsWithWelcomeOverThem() {
		MainTabActivity main = SignedIn.launch();

		StorageUtil storage = new StorageUtil(main);
		assertTrue(storage.getBookStorageFolder().isDirectory());
		assertTrue(storage.getThumbnailsFolder().isDirectory());
		assertNotNull(RepoManager.getInstance());
		assertEquals(4, main.getTabWidget().getTabCount());
		assertTrue(main.getCurrentActivity() instanceof MyBooksFragmentActivity);
		Intent over = shadowOf((Activity) main).peekNextStartedActivityForResult().intent;
		assertEquals(WelcomeActivity.class.getName(), over.getComponent().getClassName());
	}

	/** A1: storage that can't be written gives a popup, then the app closes. */
	@Test
	public void start_storageNotWritable_popupThenClose() {
		Host.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

		assertEquals(text(R.string.EXT_STORAGE_NOT_WRITABLE_TEXT), SignedIn.latestDialogText());
		SignedIn.click(ShadowDialog.getLatestDialog(), R.id.accept_btn);
		assertTrue(splash.get().isFinishing());
		ShadowLooper.idleMainLooper(Constants.splashscreenDelay + 100, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** A2: the tutorial link opens the tutorial page, activate leads to sign-in, Back quits. */
	@Test
	public void welcome_tutorialActivateAndBack() throws Exception {
		MainTabActivity main = SignedIn.launch();
		ActivityController<WelcomeActivity> welcome = SignedIn.startedForResult(main, WelcomeActivity.class);

		welcome.get().findViewById(R.id.welcome_textview_9).performClick();
		Intent tutorial = shadowOf(welcome.get()).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tutorial).setup().get();
		assertEquals(text(R.string.URL_TUTORIAL), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		welcome.get().findViewById(R.id.welcome_activate_button).performClick();
		SignedIn.returnResult(main, welcome.get());
		ActivityController<ActivationActivity> form = SignedIn.startedForResult(main, ActivationActivity.class);

		form.get().onBackPressed();
		SignedIn.returnResult(main, form.get());
		welcome = SignedIn.startedForResult(main, WelcomeActivity.class);
		welcome.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(welcome.get()).getResultCode());
		SignedIn.returnResult(main, welcome.get());
		assertTrue(main.isFinishing());
	}

	/**
	 * A3: good credentials store the reader login, activate the DRM, complete the connection, run
	 * the first sync (the store's library in the DB) and ask the import question.
	 */
	@Test
	public void signIn_goodCredentials() throws Exception {
		SignedIn.signIn(SignedIn.EMAIL, SignedIn.PASSWORD);

		assertEquals("reader01", Persistent.getAdobeId(0));
		assertEquals(SignedIn.EMAIL, Persistent.getEmailUser(0));
		assertTrue(DRMProcessorClient.getInstance().isDeviceActivated());
		assertTrue(Persistent.isConnectionCompleted());
		TreeSet<Integer> inDb = new TreeSet<Integer>();
		for (Book book : RepoManager.getInstance().books.getAll()) {
			inDb.add(book.getBookID());
		}
		assertEquals(new TreeSet<Integer>(SignedIn.server().library(SignedIn.EMAIL)), inDb);
		assertTrue(ShadowDialog.getLatestDialog() instanceof QuestionPopupView);
		assertEquals(text(R.string.POPUP_IMPORTATION_QUESTION_TEXT), SignedIn.latestDialogText());
	}

	/**
	 * A3: an empty password and then a wrong one are refused: the form stays open with its failure
	 * text, nothing is stored (the form has no check of its own: the store refuses both).
	 */
	@Test
	public void signIn_refused() throws Exception {
		SignedIn.signIn(SignedIn.EMAIL, "");
		ActivationActivity form = SignedIn.activation();
		View failLog = form.findViewById(R.id.textViewFailLog);
		assertEquals(View.VISIBLE, failLog.getVisibility());

		failLog.setVisibility(View.GONE);
		((EditText) form.findViewById(R.id.editTextPassword)).setText("Lecture2023");
		form.findViewById(R.id.buttonContinue).performClick();
		SignedIn.waitFor("the refusal", () -> failLog.getVisibility() == View.VISIBLE);

		assertFalse(form.isFinishing());
		assertEquals("", Persistent.getAdobeId(0));
		assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
	}

	/**
	 * A4: More, change user: the sync, the DRM deactivation, covers, DB and preferences cleared,
	 * Welcome shown again.
	 */
	@Test
	public void changeUser_backToWelcomeWithAllCleared() throws Exception {
		MainTabActivity main = SignedIn.start();
		SignedIn.waitFor("the covers", () -> covers().size() == RepoManager.getInstance().books.getAll().size());
		List<File> covers = covers();

		// On a device the DRM deactivation is a round trip to the vendor, which the stand-in skips:
		// the SDK executor is held until the sync's own follow-up work (its cover check) has run.
		CountDownLatch vendor = new CountDownLatch(1);
		ArchambaultApplication.submitRMSDKOperation(() -> {
			try {
				vendor.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		SignedIn.touch(main.getTabWidget().getChildTabViewAt(3));
		MoreGroupActivity more = (MoreGroupActivity) main.getCurrentActivity();
		more.getCurrentActivity().findViewById(R.id.more_change_user_button).performClick();
		SignedIn.click(ShadowDialog.getLatestDialog(), R.id.accept_btn);
		SignedIn.waitFor("the sync", () -> RBGlobal.changingAdobeUser);
		SignedIn.waitForTasks();
		vendor.countDown();
		SignedIn.waitForSdk();

		SignedIn.startedForResult(main, WelcomeActivity.class);
		assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
		assertTrue(RepoManager.getInstance().books.getAll().isEmpty());
		for (File cover : covers) {
			assertFalse(cover.getPath(), cover.exists());
		}
		assertEquals("", Persistent.getAdobeId(0));
	}

	/** A4: change user is refused while a book downloads. */
	@Test
	public void changeUser_refusedWhileDownloading() throws Exception {
		MainTabActivity main = SignedIn.start();
		Book book = RepoManager.getInstance().books.getByID(101);
		book.setIsDownloading(true);
		book.save();

		SignedIn.touch(main.getTabWidget().getChildTabViewAt(3));
		MoreGroupActivity more = (MoreGroupActivity) main.getCurrentActivity();
		more.getCurrentActivity().findViewById(R.id.more_change_user_button).performClick();

		assertEquals(text(R.string.DOWNLOADING_BOOK_MESSAGE_TEXT), SignedIn.latestDialogText());
		assertTrue(DRMProcessorClient.getInstance().isDeviceActivated());
		assertEquals("reader01", Persistent.getAdobeId(0));
	}

	/** The cover files of the books in the DB that exist. */
	private static List<File> covers() {
		List<File> files = new ArrayList<File>();
		for (Book book : RepoManager.getInstance().books.getAll()) {
			if (book.getImagePath() != null && new File(book.getImagePath()).isFile()) files.add(new File(book.getImagePath()));
		}
		return files;
	}
}
