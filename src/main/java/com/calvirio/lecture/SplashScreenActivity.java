/*
 * Runs startup work at launch, then opens MainTabActivity after a delay. onCreate configures the
 * shared image loader, resources, font and popups, and sets the cover and book paths when external
 * storage is mounted. onResume, if storage is writable, creates the storage folders, initialises
 * the SDK and database, starts a cover download, restores the current book and schedules the
 * launch. Otherwise it shows a popup whose buttons both finish the activity. onPause cancels the
 * pending launch, so a pause before the delay ends stops it until the next onResume schedules it
 * again.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnPopupClickListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.tasks.DownloadCoversTask;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.PopupClass;

import java.io.File;

/**
 * This class does all common method at the launch of the application
 */
public class SplashScreenActivity extends Activity {

	/**
	 * Kept so that onPause can remove exactly the launch runnable that loadRMSDKLibrary posted.
	 */
	private Runnable	initialize;
	private Handler		messageHandler;
	private ArchambaultApplication	aReader;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splashscreen);
		init();
		super.onCreate(savedInstanceState);
	}

	/**
	 * initialisation of the different value
	 */
	private void init() {
		aReader = (ArchambaultApplication) this.getApplication();
		
		// The process-wide loader uses 3 threads at priority NORM_PRIORITY - 2 (5 - 2 = 3), a
		// 1,500,000-byte memory cache and MD5-named disc cache files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(1500000)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.enableLogging()
				.build();
		
		ImageLoader.getInstance().init(config);
		
		messageHandler = new Handler();
		// These globals are set before any other screen runs, because other code reads resources
		// and the font through them.
		CommonFunction.ressource = getResources();
		RBGlobal.font = Typeface.createFromAsset(getAssets(),
				"fonts/National-Regular.otf");
		
		/**
		 * Clean the PopupManager
		 */
		PopupManager.getInstance().removeAll();
		
		// The paths are set only while external storage is mounted. mkdir creates just the last
		// folder level, which works because getExternalFilesDir returns an existing directory.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			Constants.COVER_PATH = getExternalFilesDir(null).getAbsolutePath() + "/"+ "covers";
			Constants.BOOK_PATH = getExternalFilesDir(null).getAbsolutePath() + "/"+ "epubs";
			
			//Create the folder for the BOOK_PATH
			File fileFolderBook = new File(Constants.BOOK_PATH);
			fileFolderBook.mkdir();
		}
		
	}

	private final OnPopupClickListener listener = new OnPopupClickListener() {

		@Override
		public void ok(PopupClass popupClass) {
			finish();

		}

		@Override
		public void cancel(PopupClass popupClass) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		// check that the external storage is writable
		StorageUtil su = new StorageUtil(getApplicationContext());
		if (su.isWritable()) {
			// then create all the desired Folders in it
			if (su.makeBookStorageFolder()) {
				RMLog.d("TAG", "Created Digital Editions Folder");
			}
			if (su.makeActivationStorageFolder()) {
				RMLog.d("TAG", "Created .adobe-digital-editions Folder");
			}
			if (su.makeThumbnailsFolder()) {
				RMLog.d("TAG", "Created Digital Editions/thumbnails Folder");
			}
			
			aReader.initializeRMSDK();
			
			Constants.ACSM_PATH = getExternalFilesDir(null).getAbsolutePath();
			File covers = new File(su.getThumbnailsFolder().getAbsolutePath());
			covers.mkdir();
		
			File books = new File(su.getBookStorageFolder().getAbsolutePath());
			books.mkdir();
			
			// init the DB
			RepoManager.initRepo(this);
	
			RepoManager.getInstance().updateDB();
	
			//request to download all the missing cover
			DownloadCoversTask downloadCoverTask = new DownloadCoversTask();
			downloadCoverTask.execute();
			
			// A stored id of 0 means no book was open, so the global current book is cleared
			// instead of looked up.
			if(Persistent.getCurrentBook() == 0) {
				RBGlobal.currentBook = null;
			} else {
				RBGlobal.currentBook  = RepoManager.getInstance().books.getByID(Persistent.getCurrentBook());
			}

			loadRMSDKLibrary();
			
		} else {
			PopupManager.getInstance().showInformationPopup(
					SplashScreenActivity.this,
					listener,
					getString(R.string.EXT_STORAGE_NOT_WRITABLE_TITLE),
					getString(R.string.EXT_STORAGE_NOT_WRITABLE_TEXT),
					getString(R.string.EXT_STORAGE_NOT_WRITABLE_ACTION));

		}
		super.onResume();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		messageHandler.removeCallbacks(initialize);
		super.onPause();
	}

	private void loadRMSDKLibrary() {
		// check that the external storage is writable
		StorageUtil su = new StorageUtil(getApplicationContext());
		if (su.isWritable()) {

			// The handler was created on the main thread, so this runs there, and runOnUiThread
			// executes the launch directly. Calling finish after starting MainTabActivity removes
			// the splash from the back stack.
			initialize = new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("initialize");
					// launch the main activity on the UI thread
					Runnable
							ActivationRunnable = new Runnable() {
								@Override
								public void run() {
									Thread.currentThread().setName(
											"ActivationRunnable");
									Intent intent = new Intent(
											getApplicationContext(),
											MainTabActivity.class);
									startActivity(intent);
									finish();
								}
							};

					runOnUiThread(ActivationRunnable);

				}
			};
			
			// The launch waits Constants.splashscreenDelay milliseconds, a delay that onPause can
			// cancel.
			messageHandler.postDelayed(initialize, Constants.splashscreenDelay);
		} else {
			// Unlike the popup in onResume, this error popup gets no click listener, so dismissing
			// it does not finish the activity.
			PopupManager.getInstance().showErrorPopup(
					SplashScreenActivity.this,
					getString(R.string.EXT_STORAGE_NOT_WRITABLE_TITLE),
					getString(R.string.EXT_STORAGE_NOT_WRITABLE_TEXT),
					getString(R.string.EXT_STORAGE_NOT_WRITABLE_ACTION));

		}

	}

}
