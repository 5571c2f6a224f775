package com.calvirio.lecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.host.Books;
import com.calvirio.lecture.host.SignedIn;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.peldevo.reader.jni.RMActivationRecord;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.views.popups.QuestionPopupView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import store.BookstoreServer;

/**
 * Jobs A5 and A6: another DRM account added through MultipleActivationFragmentActivity, and the
 * join of DRM accounts, signed in against the bookstore stand-in and the reader SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmAccountsTest {

	@After
	public void tearDown() {
		SignedIn.stop();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static List<String> activatedUsers() {
		DRMProcessorClient.getInstance().updateActivationRecords();
		List<String> users = new ArrayList<String>();
		for (RMActivationRecord record : DRMProcessorClient.getInstance().getActivationsWithCredentials()) {
			users.add(record.getUsername());
		}
		return users;
	}

	/**
	 * A5: the vendor list comes over http from the stand-in, a missing ID or password is met by
	 * the form's error texts, and an ID and password activate the account and end the screen with
	 * RESULT_OK.
	 */
	@Test
	public void addAccount_vendorListIdAndPassword() throws Exception {
		SignedIn.start();
		MultipleActivationFragmentActivity screen = Robolectric.buildActivity(MultipleActivationFragmentActivity.class).setup().get();
		Spinner vendors = (Spinner) screen.findViewById(R.id.multiple_activation_vendor_id);
		SignedIn.waitFor("the vendor list", () -> vendors.getAdapter() != null);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < vendors.getCount(); i++) {
			listed.add((String) vendors.getItemAtPosition(i));
		}
		assertEquals(java.util.Arrays.asList("LibraryCard", "PartnerShop", "ReadBooks"), listed);

		TextView error = (TextView) screen.findViewById(R.id.txt_error);
		screen.findViewById(R.id.btn_submit).performClick();
		assertEquals(text(R.string.MULTIPLE_ACTIVATION_MISSING_ID_PASSWORD), error.getText().toString());
		((EditText) screen.findViewById(R.id.multiple_activation_id)).setText("card-2046");
		screen.findViewById(R.id.btn_submit).performClick();
		assertEquals(text(R.string.MULTIPLE_ACTIVATION_MISSING_PASSWORD), error.getText().toString());

		((EditText) screen.findViewById(R.id.multiple_activation_password)).setText("card-secret");
		screen.findViewById(R.id.btn_submit).performClick();
		SignedIn.waitFor("the activation", screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(activatedUsers().contains("card-2046"));
		assertEquals("card-2046", Persistent.getAdobeId(1));
	}

	/** A5: submitting offline gives the network popup on the screen itself. */
	@Test
	public void addAccount_offline() throws Exception {
		SignedIn.start();
		MultipleActivationFragmentActivity screen = Robolectric.buildActivity(MultipleActivationFragmentActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		screen.findViewById(R.id.btn_submit).performClick();
		assertEquals(text(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT), SignedIn.latestDialogText());
		assertFalse(screen.isFinishing());
	}

	/**
	 * A6: a side-loaded book of a DRM account the device lacks (its rights.xml names another user),
	 * touched in My Books: the SDK reports E_ADEPT_CORE_USER_NOT_ACTIVATED, the joined accounts are
	 * activated, the join question is asked, and joining runs to the stand-in's answer, a refused
	 * licence check shown as its popup; no join page opens and the book stays closed.
	 */
	@Test
	public void joinAccounts_runToTheStandInsRefusal() throws Exception {
		MainTabActivity main = SignedIn.start();
		List<String> before = activatedUsers();

		File file = Books.epub(new File(Constants.BOOK_PATH, "compte.epub"), "Un Autre Compte", "Anne Martin", "Le texte.");
		try (FileSystem epub = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null)) {
			Files.write(epub.getPath("META-INF/rights.xml"), ("<adept:rights xmlns:adept=\"http://ns.adobe.com/adept\"><adept:licenseToken>"
					+ "<adept:user>urn:uuid:other-reader</adept:user><adept:operatorURL>http://" + BookstoreServer.VENDOR_HOST
					+ "/operator</adept:operatorURL></adept:licenseToken></adept:rights>").getBytes(StandardCharsets.UTF_8));
		}
		Book book = new Book();
		book.setAccount(-1);
		book.setFormat(1);
		book.setBookPath(file.getAbsolutePath(), false);
		book.setIsDRMFree(false);
		book.setArchive(false);
		book.setTitle("Un Autre Compte");
		book.updateOpenedDate();
		book.save();
		MyBooksFragmentActivity books = (MyBooksFragmentActivity) main.getCurrentActivity();
		books.filterAndSetData("");
		ShadowLooper.idleMainLooper();
		SignedIn.cover(books.getWindow().getDecorView(), book.getBookID()).performClick();
		SignedIn.waitFor("the join question", SignedIn::questionShowing);
		assertTrue(ShadowDialog.getLatestDialog() instanceof QuestionPopupView);
		assertEquals(text(R.string.ACCOUNT_JOIN_PROMPT), SignedIn.latestDialogText());

		SignedIn.click(ShadowDialog.getLatestDialog(), R.id.accept_btn);
		SignedIn.waitFor("the join answer", () -> SignedIn.latestDialogText() != null);
		assertEquals(text(R.string.ADEPT_NO_TOKEN), SignedIn.latestDialogText());
		for (ShadowActivity.IntentForResult started; (started = shadowOf((Activity) main).getNextStartedActivityForResult()) != null;) {
			assertFalse(started.intent.getComponent().getClassName().equals(WebViewActivity.class.getName()));
		}
		assertEquals(before, activatedUsers());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}
}
