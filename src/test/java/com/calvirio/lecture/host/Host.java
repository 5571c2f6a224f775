package com.calvirio.lecture.host;

import android.os.Environment;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.MainTabActivity;
import com.calvirio.lecture.MyBooksFragmentActivity;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.managers.FulfillmentManager;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.tasks.DownloaderTask;
import com.calvirio.lecture.tasks.FulfillementTask;

import java.security.Security;
import java.util.ArrayList;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device gives the app and the JVM under Robolectric does not: on Android, BouncyCastle
 * serves PBEWithMD5AndDES (used by utils/parse/UsersInfos), external storage is mounted, and each
 * start begins as a new process. The network set-up (hosts file, trust
 * store) comes as system properties from the build.
 */
public final class Host {

	private Host() {
	}

	public static void setUp() {
		Security.removeProvider("BC");
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newProcess();
	}

	/**
	 * The process-wide state a new app process starts with (Robolectric keeps one class loader,
	 * and so the app's statics, for all the tests of a run): the reader SDK bridge (its activation
	 * file lives in the test's own folders), the singletons, RBGlobal and the paths of Constants.
	 */
	private static void newProcess() {
		((ArchambaultApplication) RuntimeEnvironment.getApplication()).resetRMSDK();
		for (Class<?> singleton : new Class<?>[] {DRMProcessorClient.class, RepoManager.class, PopupManager.class,
				ServerManager.class, FulfillementTask.class, FulfillmentManager.class}) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		ReflectionHelpers.setStaticField(PopupManager.class, "loadingPopupView", null);
		ReflectionHelpers.setStaticField(MainTabActivity.class, "serviceStarted", false);
		MyBooksFragmentActivity.isFirstAction = true;
		MyBooksFragmentActivity.listDownload = new ArrayList<DownloaderTask>();
		Constants.ACSM_PATH = null;
		Constants.COVER_PATH = null;
		Constants.BOOK_PATH = null;
		RBGlobal.currentTab = null;
		RBGlobal.TOKEN = null;
		RBGlobal.isLooperPrepare = false;
		RBGlobal.pagesReadDuringSession = 0;
		RBGlobal.changingUser = false;
		RBGlobal.searchWord = null;
		RBGlobal.currentBook = null;
		RBGlobal.font = null;
		RBGlobal.bookInitialized = false;
		RBGlobal.downloadingCover = false;
		RBGlobal.currentModeBeforLandscape = MyBooksFragmentActivity.ViewType.NONE;
		RBGlobal.keyword = "";
		RBGlobal.currentTag = MyBooksFragmentActivity.ViewType.LIST;
		RBGlobal.sec_certif = 0;
		RBGlobal.isFirstSynchro = true;
		RBGlobal.currentMultipleActivationID = 0;
		RBGlobal.changingAdobeUser = false;
	}
}
