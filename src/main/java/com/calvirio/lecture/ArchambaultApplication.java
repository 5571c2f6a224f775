/*
 * Holds process-wide state for the reader: the open book, zoom, selection, search and paint fields
 * that reader screens share, plus the static executors through which RMSDK work and fulfillment
 * work run. onCreate must run first, because it creates the queues, executors and display metrics
 * that the static submit methods and initializeRMSDK use; it also points Persistent at the private
 * preferences file. initializeRMSDK builds the RMSDK_JNI instance on the RMSDK executor and blocks
 * until that finishes.
 */
package com.calvirio.lecture;

import android.app.Application;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.adobe.rmsdk.android.RMSDKJavaBridge;
import com.calvirio.lecture.peldevo.customs.view.ActionItem;
import com.calvirio.lecture.peldevo.customs.view.QuickAction;
import com.calvirio.lecture.peldevo.reader.FulfillmentExecutor;
import com.calvirio.lecture.peldevo.reader.PausableExecutor;
import com.calvirio.lecture.peldevo.reader.SearchResult;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.peldevo.reader.TextRange;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMSDK_JNI;
import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;
import com.calvirio.lecture.peldevo.reader.jni.SurfaceCache;
import com.calvirio.lecture.persistent.Persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ArchambaultApplication extends Application {

	public static final String SHARED_PREFERENCES_NAME = "viewerPreferences";
	public String m_bookFileName;
	public Uri m_bookURI;
	public float m_fit_zoom = -1;
	public float m_fit_width;
	public float m_fit_height;
	public int m_orientation = 0;
	
	public float m_dpi;
	
	public double m_lastReadLocation;
	public SearchResult m_searchResult = null;	
	public TextRange m_selectedText = null;
	public TextRange m_lastContextMenuAnchor = null;
	public QuickAction textAction = null;
	public ActionItem createHighlightAction = null;
	public ActionItem deleteHighlightAction = null;
	public ActionItem createNoteHighlightAction = null;
	public ActionItem editNoteHighlightAction = null;
	public ActionItem deleteNoteHighlightAction = null;

	public DisplayMetrics metrics;
	/**
	 * Read once in onCreate and passed to the RMSDK_JNI constructor.
	 */
	private static DisplayMetrics dm = null;	//for JNI
	
	public RMBook currentBook;
	public RMTocItem rmTocItem;
	public ArrayList<RMTocItem> arrayList;
	
	public Paint textHighlightPaint;
	public Paint selectedTextPaint;
	public Paint searchResultPaint;
	public Paint linkPaint;

	//provides the application context
    private static ArchambaultApplication instance;

	private static RMSDK_JNI m_jni;

	/**
	 * Returns the instance stored in onCreate, so it is null if called before the application has
	 * been created.
	 */
	public static Context getContext(){
        return instance;
    }

	public String getOnlineDictionaryLookupAPIKey() {
		return getResources().getString(R.string.online_dictionary_key);
	}

	public MainTabActivity mainTabActivity;
	private static LinkedBlockingQueue<Runnable> queue;
	private static PausableExecutor executor;
	
	private static LinkedBlockingQueue<Runnable> thumbnailQueue;

	private static LinkedBlockingQueue<Runnable> fulfillmentQueue;
	private static FulfillmentExecutor fulfillmentExecutor;
	
	public static final SurfaceCache unusedSurfaceCache = new SurfaceCache();
	public static final SurfaceCache activeSurfaceCache = new SurfaceCache();

	@Override
	public void onCreate() {	
        instance = this;
		
		// Each static is created only when null, so a later onCreate in the same process keeps the
		// existing queues, executors and any queued work.
		if(queue == null) {
			queue = new LinkedBlockingQueue<Runnable>();
		}
		if(executor == null) {
			// Built with bounds of 1 and 1 over its own queue; the fulfillment executor below is
			// also handed this RMSDK executor.
			executor = new PausableExecutor(1, 1, 0, TimeUnit.NANOSECONDS, queue);
		}
		
		if(thumbnailQueue == null) {
			thumbnailQueue = new LinkedBlockingQueue<Runnable>();
		}
		if(fulfillmentQueue == null) {
			fulfillmentQueue = new LinkedBlockingQueue<Runnable>();
		}
		if(fulfillmentExecutor == null) {
			fulfillmentExecutor = new FulfillmentExecutor(1, 1, 0, TimeUnit.NANOSECONDS, fulfillmentQueue, executor);
		}
		
		if (dm == null) {
			dm = getResources().getDisplayMetrics();
		}
		
		super.onCreate();
		
		Persistent.setSharedPreferences(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE));			
	}

	private boolean isRMSDKInitialized() {
		return m_jni != null;
	}

	public void resetRMSDK() {
		// Clearing m_jni makes the next initializeRMSDK build a fresh RMSDK_JNI and call
		// RMSDKJavaBridge.initialize again.
		m_jni = null;
	}
	
	public void initializeRMSDK() {
		// This check skips the blocking submit once m_jni exists. The runnable repeats it on the
		// executor thread because another queued initialization may have set m_jni first.
		if (!isRMSDKInitialized()) {
			final String appID = getApplicationInfo().packageName;
			final StorageUtil util = new StorageUtil(this);
			final String xmlFileStoragePath = util.getXMLFileStoragePath();
			final String fulfilledBookPath = util.getFulfilledBookPath();
			
			final Runnable initialization = new Runnable() {

				@Override
				public void run() {
					
					RMSDKJavaBridge.initialize(getApplicationContext());
					
					if (m_jni == null) {
						m_jni = new RMSDK_JNI(getApplicationContext(), dm);
						m_jni.initRMSDK(ArchambaultApplication.this.getString(R.string.APP_NAME),
								appID,
									   ArchambaultApplication.this.getString(R.string.clientOS),
									   Locale.getDefault().getLanguage(),
									   xmlFileStoragePath,
									   fulfilledBookPath);
					}
				}				
			};
			
			Future<?> initialized = submitRMSDKOperation(initialization);
			try {
				// Blocks the caller until the runnable completes. InterruptedException and
				// ExecutionException are only printed, so the method returns normally either way
				// and callers cannot assume m_jni was set.
				initialized.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static Future<?> submitRMSDKOperation(Runnable r) {
		return executor.submit(r);
	}
	
	public static <T> Future<T> submitRMSDKOperation(Callable<T> c) {
		return executor.submit(c);
	}
	
	public static Future<?> submitFulfillmentOperation(Runnable r) {
		return fulfillmentExecutor.submit(r);
	}

	public static void pauseNonVitalExecutors() {
	}

	private static void pauseThumbnailExecution() {
	}
	
	private void pauseFulfillmentExecution() {
		fulfillmentExecutor.pause();
	}

	private void resumeFulfillmentExecution() {
		fulfillmentExecutor.resume();
	}

	/**
	 * Only the fulfillment executor is resumed here.
	 */
	public void resumeNonVitalExecutors() {
		resumeFulfillmentExecution();
	}

	public boolean isOnline()     {
		ConnectivityManager cm
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline here.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Ranks each error by the index of its first character in "MWEF", ignoring strings shorter
	 * than 3 characters or starting with any other character. For example, {"W01", "F02", "E03"}
	 * gives indexes 1, 3 and 2, so "F02" is returned. Because the comparison is >=, a later error
	 * of equal rank replaces an earlier one. An empty or all-ignored collection returns null.
	 */
	public String getMostSevereError(Collection<String> errors) {
		
		int maxSeverity = 0;
		String mostSevere = null;

		for (String error : errors) {
			if (error.length() >= 3) {
				int severity = "MWEF".indexOf(error.charAt(0));
				if (severity >= 0
						&& (mostSevere == null || severity >= maxSeverity)) {
					maxSeverity = severity;
					mostSevere = error;
				}
			}
		}
		return mostSevere;
	}
	
	/**
	 * Returns the text after the last '/'; for example, "/sdcard/books/a.epub" gives "a.epub". A
	 * path ending in '/' gives an empty string, and a path with no '/' throws
	 * IllegalArgumentException.
	 */
	public static String getBookFilenameFromPath(String filepath) throws IllegalArgumentException {
		// get filename
		int beginIndexOfFilename = filepath.lastIndexOf('/');
		if ( beginIndexOfFilename <= -1 ) {
			throw new IllegalArgumentException("filepath should be formatted as an absolute path.");
		}
		return filepath.substring(beginIndexOfFilename+1);
	}
}
