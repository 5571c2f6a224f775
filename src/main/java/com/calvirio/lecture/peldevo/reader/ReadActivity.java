package com.calvirio.lecture.peldevo.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudService;
import com.peldevo.cloud.DownloadAnnotationOperation;
import com.peldevo.cloud.DownloadAnnotationsOperation;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.UploadLocationOperation;
import com.peldevo.cloud.VectorClock;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.R;
import com.calvirio.lecture.peldevo.provider.DLReaderDataCommon;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIteratorFlags;
import com.calvirio.lecture.peldevo.reader.jni.RMHitTestFlags;
import com.calvirio.lecture.peldevo.reader.jni.RMLinkInfo;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.peldevo.reader.jni.RMSurface;
import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONException;

/**
 * Implementation of the book reader surface.
 */
public class ReadActivity extends FragmentActivity implements
		EditBookmarkDialog.EditBookmarkDialogListener, 
		SelectFontSizeDialog.OnSelectFontSizeListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "DL Reader [ReadActivity]";

	public static final String FILE_NAME = "fileName";

	public static final String URI = "uri";

	public static final String PASSWORD = "password";

	public static final String WAS_PAUSED = "wasPaused";

	public static final String FONT_SIZE_PREF = "fontSize";

	private static final int GET_RESULT = 1;

	private static final int ONE_BUTTON_ALERT = 1;

	private static final int DICTIONARY_NO_RESULTS_ALERT = 2;

	private static final String REFLOW_PREF = "reflow";

	private static final int REFLOW_ON = 0;

	private static final int REFLOW_OFF = 1;

	private static final float ZOOM_MAX = 5.0f;

	private static final float ZOOM_MIN = 1.0f;

	/**
	 * Alpha value of the highlight paints.
	 */
	private static final int HIGHLIGHT_OPACITY = 160;

	private final static int CLOUD_CURSOR_LOADER = 0;

	private final static int LOCATION_CURSOR_LOADER = 1;

	private final static int MOST_RECENT_ANNOTATION_CURSOR_LOADER = 2;

	private final static int EDIT_BOOKMARK_VIEW_CURSOR_LOADER = 3;

	private final static int PAGE_VIEW_ANNOTATION_CURSOR_LOADER = 4;

	/**
	 * Action ids of the text action items.
	 */
	private static final int CREATE_HIGHLIGHT = 0;
	private static final int DELETE_HIGHLIGHT = 1;
	private static final int EDIT_HIGHLIGHT = 2;
	private static final int DEFINE = 3;

	private static String ACTION_INIT_LOCATION_LOADER = "com.peldevo.reader.LoadReadingLocations";

	private static String ACTION_ANNOTATIONS_SYNC = "com.peldevo.reader.SyncAnnotations";

	private final static String FRAGMENT_READING_LOCATION = "fragment_reading_location";
	
	public static final String SEARCH_RESULT_START = "searchResultStart";

	public static final String SEARCH_RESULT_END = "searchResultEnd";

	private static SharedPreferences viewerPreferences;

	private static SharedPreferences.Editor viewerPreferencesEditor;

	/**
	 * The highlight color when a link is pressed.
	 */
	private static int m_linkHighlightColor = 0;

	private static Toast toast = null;

	public boolean isTurning;

	private static final FrameLayout.LayoutParams mSpinnerLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER);

	private static final FrameLayout.LayoutParams mPageLayoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER);

	/**
	 * A dogeared bookmark graphic to be added to bookmarked pages.
	 */
	private Bitmap m_bookmarkBitmap;

	/**
	 * A point with the x and y dimensions of touchable area of the bookmark
	 * graphic
	 */
	private Point m_bookmarkHitBoxSize;

	/**
	 * The book's file name.
	 */
	private String m_bookFileName;

	private Uri m_bookURI;

	/**
	 * The application object, which holds the current book.
	 */
	ArchambaultApplication dlreader;

	/**
	 * The current zoom factor.
	 */
	private float mGlobalZoomFactor = 1.0f;

	/**
	 * The horizontal pan offset.
	 */
	private float mGlobalPanX = 0.0f;

	/**
	 * The vertical pan offset.
	 */
	private float mGlobalPanY = 0.0f;

	private long m_lastReadDate;

	private String m_lastReadLocation;

	/**
	 * Current screen orientation
	 */
	private int m_orientation = 0;

	/**
	 * An adapter built on the current RMBook.
	 */
	private RMBookAdapter mBookAdapter;

	/**
	 * Used to put rendered pages into memory to speed up page turning
	 */
	private LruCache<String, RMSurface> m_memoryCache;

	private PageTurner m_pageTurner;

	private PTAdapter m_ptAdapter;

	/**
	 * Used for displays that pop up when we run into trouble
	 */
	public String lastErrorMessage = null;

	DisplayMetrics metrics;

	private Integer mBookID;

	private String mCloudUUID;

	private String mCloudReadingLocationsURL;

	private String mCloudAnnotationsURL;

	private String mCloudUserID;

	private String m_lastReadLocationAtResume;

	private long m_lastReadDateAtResume;

	/**
	 * Not used currently
	 */
	private final String CLOUD_USER_ID = "cloudUserID";

	/**
	 * Not used currently
	 */
	private final String CLOUD_ANNOTATIONS_URL = "cloudAnnotationsURL";

	/**
	 * Not used currently
	 */
	private final String CURRENT_BOOK_ID = "currentBookID";

	private CloudServiceReceiver cloudServiceReceiver;

	/**
	 * Current search result or null if none.
	 */
	private SearchResult m_searchResult = null;

	/**
	 * Current text selection or null if none.
	 */
	private TextRange m_selectedText = null;

	/**
	 * The unchanged location where the current text selection began
	 */
	private TextRange m_initialSelectedText = null;

	/**
	 * Set when the text action is shown, used to store the text at the anchor
	 * of the action.
	 */
	private TextRange m_lastContextMenuAnchor = null;

	/*
	 * When long-pressing or tapping text, this text action is the only one
	 * shown.
	 */
	private QuickAction textAction = null;

	private ActionItem createHighlightAction = null;

	private ActionItem deleteHighlightAction = null;

	private ActionItem editHighlightAction = null;

	private ActionItem defineTextAction = null;

	private Boolean wasPaused = false;

	/**
	 * Contains the rectangles surrounding the word-selection for long presses
	 */
	private ArrayList<RectF> m_selectedHighlightRects = null;

	private TextRange m_handledHighlight = null;

	private List<ReaderAnnotation> m_originalHighlights = null;

	/**
	 * Set when a highlight range has been changed with the selection handles.
	 */
	private boolean m_highlightChangedByHandles = false;

	float mOrigHandleBoxWidth;

	float mOrigHandleBoxHeight;

	private RectF m_leadingHandleBox;

	private RectF m_trailingHandleBox;

	private TouchedHandle m_touchedHandleBox;

	/**
	 * Keeps track of which selection handle has been touched
	 */
	private enum TouchedHandle {
		LEADING_HANDLE, TRAILING_HANDLE;
	}

	/**
	 * The kind of content shown by a PageView.
	 */
	private enum PageViewType {
		EPUB, STANDARD_PDF, REFLOW_PDF 
	}

	Paint linkPaint;

	Paint searchResultPaint;

	Paint textHighlightPaint;

	Paint selectedTextPaint;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		cloudServiceReceiver = new CloudServiceReceiver();
		Intent intent = getIntent();
		handleIntent(intent, savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent, null);
	}

	/**
	 * Setup book reader activity based on the given intent.
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		final String action = intent.getAction();

		if (Intent.ACTION_SEARCH.equals(action)) {
			// We ignore searches
		} else {
			dlreader = (ArchambaultApplication) getApplication();
			// perform initialization for the current book in case we 
			// have come from restore instance state
			dlreader.initializeRMSDK();

			// The preferences and editor are static, so all instances of this activity share them.
			viewerPreferences = this.getSharedPreferences("viewerPreferences",
					MODE_PRIVATE);
			viewerPreferencesEditor = viewerPreferences.edit();

			metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Create our memory cache
			m_orientation = getResources().getConfiguration().orientation;
			// maxMemory() is in bytes, and dividing by 1024 gives the cache budget in kilobytes.
			// The budget is an eighth of the heap limit, so a 64 MB heap gives 8192 KB.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 8;
			m_memoryCache = new LruCache<String, RMSurface>(cacheSize) {
				@Override
				protected int sizeOf(String key, RMSurface surface) {
					Bitmap bitmap = surface.getBitmap();
					// The size is in kilobytes, the same unit as the budget. A 612x792 ARGB_8888
					// surface typically has 2448 row bytes, which is 1,938,816 bytes or about 1893
					// KB, so roughly 4 such pages fit in 8192 KB.
					return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
				}
			};

			setContentView(R.layout.book);

			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			m_linkHighlightColor = getLinkHighlightColor();

			makePaintObjects();

			// When restoring, the file name, URI and search result come from the bundle, because
			// the intent may be the original launch intent.
			if (savedInstanceState != null) {
				// state restoration should pull the data for fields / params
				// from the bundle instead of the intent
				if (savedInstanceState.containsKey(FILE_NAME)) {
					m_bookFileName = savedInstanceState.getString(FILE_NAME);
				}
				if (savedInstanceState.containsKey(URI)) {
					m_bookURI = Uri.parse(savedInstanceState.getString(URI));
				}
				if (savedInstanceState.containsKey(SEARCH_RESULT_START) && 
						savedInstanceState.containsKey(SEARCH_RESULT_END)) {
					String startLocation = savedInstanceState.getString(SEARCH_RESULT_START);
					String endLocation = savedInstanceState.getString(SEARCH_RESULT_END);
					SearchResult searchResult = new SearchResult(startLocation, 
							endLocation, -1, null);
					
					setSearchResult(searchResult);
				}
			} else {
				m_bookURI = (Uri) getIntent().getExtras().get(URI);
				m_bookFileName = getIntent().getExtras().getString(FILE_NAME);
			}

			// set up the book
			if (!TextUtils.isEmpty(m_bookFileName) && (dlreader.currentBook == null
					|| !m_bookFileName.equals(dlreader.currentBook.getFileUrl()))) {
				// A book is opened when the application holds none or holds another file. The
				// application's open book of the same file is reused, which is how a recreated
				// activity continues with the same RMBook.
				dlreader.currentBook = new RMBook(m_bookFileName, Math.min(
						metrics.xdpi, metrics.ydpi));
			}

			// create an adapter on that book to handle page turning etc
			mBookAdapter = new RMBookAdapter(dlreader.currentBook);

			// prepare the book for drawing and set up the page turner
			prepareBookForDrawing();

			// Load bookmark graphic and its hit box size
			m_bookmarkBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dogear);

			// The hit box is 50% bigger than the graphic.
			int bookmarkWidth = (int) (m_bookmarkBitmap.getWidth() * 1.5f);
			// The hit box is 1.5 times the graphic, so a 40x60 dog-ear can be touched anywhere in
			// 60x90.
			int bookmarkHeight = (int) (m_bookmarkBitmap.getHeight() * 1.5f);
			m_bookmarkHitBoxSize = new Point(bookmarkWidth, bookmarkHeight);

			textAction = new QuickAction(this, 0);
			textAction
					.setOnActionItemClickListener(new OnHighlightActionItemClickListener());
			createHighlightAction = new ActionItem(
					CREATE_HIGHLIGHT,
					getString(R.string.highlight));
			deleteHighlightAction = new ActionItem(
					DELETE_HIGHLIGHT,
					getString(R.string.delete));
			editHighlightAction = new ActionItem(
					EDIT_HIGHLIGHT,
					getString(R.string.note));
			String apiKey = dlreader.getOnlineDictionaryLookupAPIKey();
			if (!TextUtils.isEmpty(apiKey)) {
				// The define action exists only when an online dictionary key is set, and
				// completeTextSelection adds it under the same check.
				defineTextAction = new ActionItem(
						DEFINE,
						getString(R.string.define));
			}
		}
	}

	private void makePaintObjects() {
		linkPaint = new Paint();
		// The alpha of 160 out of 255 makes every highlight about 63% opaque, so the text stays
		// readable underneath.
		linkPaint.setColor(m_linkHighlightColor);
		linkPaint.setAlpha(HIGHLIGHT_OPACITY);

		searchResultPaint = new Paint();
		searchResultPaint.setColor(getSearchResultHighlightColor());
		searchResultPaint.setAlpha(HIGHLIGHT_OPACITY);

		textHighlightPaint = new Paint();
		textHighlightPaint.setColor(getTextHighlightColor());
		textHighlightPaint.setAlpha(HIGHLIGHT_OPACITY);

		selectedTextPaint = new Paint();
		selectedTextPaint.setColor(getSelectedTextColor());
		selectedTextPaint.setAlpha(HIGHLIGHT_OPACITY);
	}

	@Override
	public void onResume() {

		super.onResume();
		// The page annotations are queried again on every resume, since onPause destroys this
		// loader.
		getSupportLoaderManager().restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER,
				null, this);

		// Set up a receiver for the cloud service
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.peldevo.cloud.ActionGetReadingLocationsFinished");
		intentFilter.addAction(ACTION_INIT_LOCATION_LOADER);
		intentFilter.addAction("com.peldevo.cloud.ActionGetAnnotationsFinished");
		intentFilter.addAction("com.peldevo.cloud.ActionGetSingleAnnotationFinished");
		intentFilter.addAction(ACTION_ANNOTATIONS_SYNC);
		// The receiver is registered here and unregistered in onPause, so cloud broadcasts are
		// handled only while the activity is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				cloudServiceReceiver, intentFilter);

		// After a recreation with WAS_PAUSED set, the cloud requests are skipped once.
		if (wasPaused) {
			wasPaused = false;
		} else {
			// Request the cloud locations and annotations
			if (!TextUtils.isEmpty(mCloudReadingLocationsURL)) {
				requestCloudLocations();
			}
			if (!TextUtils.isEmpty(mCloudAnnotationsURL)) {
				requestCloudAnnotations();
			}
		}

		// While either cloud URL is unknown, the book row is queried, and its result starts the
		// cloud requests.
		if (TextUtils.isEmpty(mCloudReadingLocationsURL) ||
				TextUtils.isEmpty(mCloudAnnotationsURL)) {
			// The cloud URLs of the book are not known yet
			getSupportLoaderManager().initLoader(CLOUD_CURSOR_LOADER, null, this);
		}
	}

	@Override
	public void onPause() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				cloudServiceReceiver);

		// remember current location so we can return to it after
		// library/settings etc.
		if (!TextUtils.isEmpty(m_lastReadLocation)) {
			// The last read location is copied only if one exists. The copy is what the cloud
			// location's age is compared against in onLoadFinished.
			m_lastReadLocationAtResume = m_lastReadLocation;
			m_lastReadDateAtResume = m_lastReadDate;
		}

		// Upload the current location
		if (!TextUtils.isEmpty(mCloudReadingLocationsURL)) {
			// The location is uploaded only when the book has a cloud reading-locations URL.
			uploadCurrentLocationToCloud();
		}

		// Get rid of the loader for the page view annotations.
		getSupportLoaderManager().destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		/*
		 * Close the book when the activity is finishing.
		 */
		if (isFinishing() && dlreader.currentBook != null) {
			// The book is closed through the same submission path as page rendering, not on the UI
			// thread. The application's reference is cleared only after close().
			Runnable closeBook = new Runnable() {
				@Override
				public void run() {
					dlreader.currentBook.close();
					dlreader.currentBook = null;
				}
			};
			ArchambaultApplication.submitRMSDKOperation(closeBook);
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (data != null) {
			boolean isSearchResult = data.getBooleanExtra("SearchResult", false);
			if (isSearchResult) {
				String startLocation = data.getExtras().getString("StartLocation");
				String endLocation = data.getExtras().getString("EndLocation");
				if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation)) {
					// A search result moves to its start, and its range is kept for highlighting.
					// Both branches also reset the resume location and time, so an older cloud
					// location is not offered afterwards.
					m_pageTurner.setCurrentPage(startLocation);
					m_lastReadLocationAtResume = startLocation;
					m_lastReadDateAtResume = System.currentTimeMillis();
					try {
						SearchResult searchResult = new SearchResult(startLocation, 
								endLocation, -1, null);
						setSearchResult(searchResult);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				String location = data.getExtras().getString("Location");
				if (location != null) {
					m_pageTurner.setCurrentPage(location);

					m_lastReadLocationAtResume = location;
					m_lastReadDateAtResume = System.currentTimeMillis();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// onCreateDialog builds each id's dialog once, so onPrepareDialog sets the message again
		// before every show.
		if (lastErrorMessage == null) {
			lastErrorMessage = "error"; // TODO add in string rez
		}
		builder.setMessage(lastErrorMessage);

		switch (id) {
		case ONE_BUTTON_ALERT:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("general_error"); // TODO add in string rez
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case DICTIONARY_NO_RESULTS_ALERT:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.dictionary));
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		}

		dialog = builder.create();

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		((AlertDialog) dialog).setMessage(lastErrorMessage);
	}

	private void showErrorBox(String errorCode) {
		lastErrorMessage = errorCode;
		showDialog(ONE_BUTTON_ALERT);
	}

	private void showDictionaryNoResultsBox() {
		lastErrorMessage = getString(R.string.no_definitions);
		showDialog(DICTIONARY_NO_RESULTS_ALERT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.read, menu);

		// set up the menu items to match the given document
		if (dlreader.currentBook.getMimeType().equals(
				RMBook.RMMimeTypes.PDF)) {
			// PDFs hide the font size item. The page mode item is hidden for every book type.
			menu.findItem(R.id.read_font_size).setVisible(false);
			menu.findItem(R.id.read_page_mode).setVisible(false);
		} else {
			menu.findItem(R.id.read_page_mode).setVisible(false);
		}

		// The checked orientation item follows the saved preference, with sensor orientation as
		// the default.
		int screenOrientation = viewerPreferences.getInt("orientation",
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			menu.findItem(R.id.orientation_landscape).setChecked(true);
		} else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			menu.findItem(R.id.orientation_portrait).setChecked(true);
		} else {
			menu.findItem(R.id.orientation_no_preference).setChecked(true);
		}

		RMTocItem root = mBookAdapter.getRootOfToc();
		if (root != null) {
			menu.findItem(R.id.table_of_contents).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean retval = false;

		// The menu is shown only after the page turner has a current view. Opening it also
		// dismisses the navigation bar.
		if ((m_pageTurner != null) && (m_pageTurner.getCurrentView() != null)) {
			m_pageTurner.dismissNavigationBar();

			retval = true;
		} else {
			retval = false;
		}

		return retval; // show the menu
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		if (item.isCheckable()) {
			item.setChecked(true);
		}

		if (item.getItemId() == R.id.read_library) {
			// Nothing to do here
		} else if (item.getItemId() == R.id.orientation_landscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			viewerPreferencesEditor.putInt("orientation",
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			viewerPreferencesEditor.commit();
		} else if (item.getItemId() == R.id.orientation_portrait) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			viewerPreferencesEditor.putInt("orientation",
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			viewerPreferencesEditor.commit();
		} else if (item.getItemId() == R.id.orientation_no_preference) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			viewerPreferencesEditor.putInt("orientation",
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			viewerPreferencesEditor.commit();
		} else if (item.getItemId() == R.id.read_font_size) {
			showSelectFontSizeDialog();
		} else if (item.getItemId() == R.id.flow_pages) {
			setDBReflowField(true);
			// The pan and zoom are saved before the mode changes. Cached surfaces were drawn in
			// the old mode, so the cache is cleared and the page turner is reset to the last read
			// location.
			updateLastPanZoomPosition();
			m_pageTurner.changePagingMode(RMBook.PagingMode.FLOW_PAGES);
			clearCacheAndResetPageTurner();
		} else if (item.getItemId() == R.id.single_page) {
			setDBReflowField(false);
			updateLastPanZoomPosition();
			m_pageTurner.changePagingMode(RMBook.PagingMode.HARD_PAGES);
			clearCacheAndResetPageTurner();
		} else if (item.getItemId() == R.id.toggle_bookmark) {
			toggleBookmark();
			m_pageTurner.refreshViews();
		} else if (item.getItemId() == R.id.table_of_contents
				|| item.getItemId() == R.id.bookmarks) {
			// Nothing to do here
		} else if (item.getItemId() == R.id.search) {
			onSearchRequested();
		} else {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		/*
		 * Keep track of the raw book data.
		 */
		super.onSaveInstanceState(bundle);
		bundle.putString(FILE_NAME, m_bookFileName);
		// WAS_PAUSED is true only when the activity is being recreated instead of finished, and
		// onResume reads it to skip the cloud requests once.
		if (!isFinishing()) {
			bundle.putBoolean(WAS_PAUSED, true);
		} else {
			bundle.putBoolean(WAS_PAUSED, false);
		}
		if (m_bookURI != null) {
			bundle.putString(URI, m_bookURI.toString());
		}
		if (m_searchResult != null) {
			bundle.putString(SEARCH_RESULT_START, m_searchResult.getStartLocation());
			bundle.putString(SEARCH_RESULT_END, m_searchResult.getEndLocation());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		wasPaused = savedInstanceState.getBoolean(WAS_PAUSED);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> retval = null;

		switch (id) {
		case MOST_RECENT_ANNOTATION_CURSOR_LOADER: {
			// The most recently modified annotation of this book.
			final String[] projection = { "cloud_uuid",
					"cloud_date_last_modified" };

			final String selection = String.format("%s=?",
					"book_id");
			final String[] selectionArgs = { mBookID.toString() };
			final String sortOrder = String.format("%s DESC",
					"cloud_date_last_modified");

			retval = new CursorLoader(this,
					DLReaderDataCommon.Bookmarks.getContentURI(this), projection,
					selection, selectionArgs, sortOrder);
			break;
		}
		case PAGE_VIEW_ANNOTATION_CURSOR_LOADER: {
			// Pages around the current page
			int page = (int) mBookAdapter.getCurrentPageNumber();
			int countPage = (int) mBookAdapter.getPageCount();

			// The annotation query covers the current page and five pages on either side, clamped
			// to the book. Page 2 of 100 gives 0..7, and page 98 gives 93..99. The neighbouring
			// views' highlights are sorted from this same cursor.
			int minPage = page - 5;
			int maxPage = page + 5;
			if (minPage < 0) {
				minPage = 0;
			}
			if (maxPage >= countPage) {
				maxPage = countPage - 1;
			}

			final String[] projection = { "_id",
					"book_id",
					"bookmark_type",
					"page_number",
					"start_location",
					"end_location",
					"cloud_url",
					"vclock" };

			final String selection = String.format("(%s=?) AND (%s BETWEEN ? AND ?) "
					+ "AND (%s=?)", "book_id",
					"page_number",
					"cloud_deletion_is_pending");
			final String[] selectionArgs = { String.valueOf(getBookId()),
					String.valueOf(minPage), String.valueOf(maxPage),
					Integer.toString(0) };
			retval = new CursorLoader(this,
					DLReaderDataCommon.Bookmarks.getContentURI(this), projection,
					selection, selectionArgs, null);
			break;
		}
		}

		return retval;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		final int loaderId = loader.getId();

		switch (loaderId) {
		case LOCATION_CURSOR_LOADER: {
				if ((data != null) && data.moveToFirst()) {
					final long mostRecentLastReadTime = data
							.getLong(data
									.getColumnIndex("last_read_time"));
					final String mostRecentBookmark = data.getString(data
							.getColumnIndex("bookmark"));

					/*
					 * Putting together a reading location from the 
					 * database query.
					 */
					ReadingLocation readingLocation = new ReadingLocation();
					readingLocation.setLastReadTime(mostRecentLastReadTime);
					readingLocation.setBookmark(mostRecentBookmark);
					readingLocation.setDeviceName(
							data.getString(data.getColumnIndex("device_name")));
					readingLocation.setPageNumber(
							data.getDouble(data.getColumnIndex("page_number")));

					/*
					 * Is the cloud location on the current screen?
					 */
					boolean cloudLocOnDisplay = (mBookAdapter.compareLocations(mBookAdapter
							.getStartOfCurrentScreen(), mostRecentBookmark) <= 0)
							&& (mBookAdapter.compareLocations(mBookAdapter.getEndOfCurrentScreen(),
									mostRecentBookmark) > 0);
					
					/*
					 * Is the cloud location the beginning of the book?
					 */
					boolean cloudLocAtBeginning = 
							mBookAdapter.compareLocations(mBookAdapter.getBeginningLocation(),
									mostRecentBookmark) == 0;
					/*
					 * We don't care about the cloud location if it is older 
					 * than the most recent time that we resumed reading locally.
					 */
					boolean cloudLocOutdated = 
							mostRecentLastReadTime <= m_lastReadDateAtResume;

					// The reading-location fragment is shown only when the cloud location is off
					// the current screen, is not the start of the book, and is newer than the last
					// local resume.
					if (!cloudLocOnDisplay && !cloudLocAtBeginning && !cloudLocOutdated) {
						showReadingLocationFragment(readingLocation);
					} else {
						if (cloudLocOutdated) {
							String cloudDate = DateFormat.getDateTimeInstance().format(
									new Date(mostRecentLastReadTime));
							String localDate = DateFormat.getDateTimeInstance().format(
									new Date(m_lastReadDateAtResume));
							RMLog.d(TAG, String.format("The cloud location date (%s) is " +
									"older than or equivalent to the local location date (%s)",
									cloudDate, localDate));
						} else if (mostRecentBookmark.equals(m_lastReadLocationAtResume)) {
							RMLog.d(TAG, String.format(
									"The cloud location (%s) is the same as the local location (%s)", 
									mostRecentBookmark, m_lastReadLocationAtResume));
						}
					}
				}
				// Each location query is used once. initLoader would hand back an existing loader
				// and its old result, so destroying it makes the next broadcast query again.
				getSupportLoaderManager().destroyLoader(loaderId);
				break;
			}
		case MOST_RECENT_ANNOTATION_CURSOR_LOADER: {
			Long mostRecentCloudDate = null;
			if ((data != null) && data.moveToFirst()) {
				// Retrieve the most recent cloud_date_last_modified from
				// the db.
				mostRecentCloudDate = data
						.getLong(data
								.getColumnIndex("cloud_date_last_modified"));
			}
			// A null date is passed when no annotations are stored yet. The rows are sorted newest
			// first, so the first row holds the latest date.
			new DownloadAnnotationsOperation(mCloudAnnotationsURL,
					mCloudUUID, mostRecentCloudDate, null, null);
			getSupportLoaderManager().destroyLoader(loaderId);

			break;
		}
		case CLOUD_CURSOR_LOADER: {
			if (data != null && data.moveToFirst()) {
				mBookID = data.getInt(
						data.getColumnIndex("_id"));

				mCloudUUID = data.getString(
						data.getColumnIndex("cloud_uuid"));
				
				mCloudReadingLocationsURL = data.getString(data
						.getColumnIndex("cloud_reading_locations_url"));
				
				mCloudAnnotationsURL = data.getString(data
						.getColumnIndex("cloud_annotations_url"));
				
				mCloudUserID = data.getString(
						data.getColumnIndex("cloud_user_id"));

				if (!TextUtils.isEmpty(mCloudUserID)) {
					// Cloud requests start only when the book has a user id, and the id gets the
					// URN UUID prefix first.
					mCloudUserID = CloudService.addPrefix(
							mCloudUserID,
							CloudService.PREFIX_URN_UUID);
					requestCloudLocations();
					requestCloudAnnotations();
				}
			}
			// This loader is also one-shot. onResume re-runs it while either cloud URL is still
			// unknown.
			getSupportLoaderManager().destroyLoader(loaderId);

			break;
		}
		case PAGE_VIEW_ANNOTATION_CURSOR_LOADER: {
			processAnnotationsForCurrentPageView(data);
			break;
		}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		loader.getId();
	}

	/**
	 * Upload the current location to the cloud
	 */
	private void uploadCurrentLocationToCloud() {
		ReadingLocation readingLocation = new ReadingLocation();
		readingLocation.setBookmark(m_lastReadLocation);
		readingLocation.setLastReadTime(m_lastReadDate);
		readingLocation.setPageNumber(
				mBookAdapter.getCurrentPageNumber());
		new UploadLocationOperation(
				readingLocation,
				mCloudReadingLocationsURL, 
				mCloudUUID);
	}

	/**
	 * Cloud reading locations are not requested.
	 */
	private void requestCloudLocations() {
	}

	/**
	 * Request the cloud annotations
	 */
	private void requestCloudAnnotations() {
		// Query the most recent date modified of the downloaded annotations
		// and then request the annotations download.
		getSupportLoaderManager().initLoader(MOST_RECENT_ANNOTATION_CURSOR_LOADER, null,
				this);
	}

	/**
	 * Clear the in-memory cache and reset the page turning.
	 */
	public void clearCacheAndResetPageTurner() {
		Log.w(TAG, "zzzz clear cache!!!!!!!!!!!!!!!!!!1");
		// The cache is cleared and the page turner's last populate location is dropped before
		// setting the page again, so the current location is rendered afresh instead of reusing
		// stale surfaces.
		m_memoryCache.evictAll();
		m_pageTurner.clearLastPopulateLocation();
		m_pageTurner.setCurrentPage(m_lastReadLocation);
	}

	/**
	 * Get content from the cache.
	 */
	public RMSurface getSurfaceFromMemoryCache(String key) {
		return m_memoryCache.get(key);
	}

	public void sizeMemoryLog() {
		Log.w(TAG, "zzzz SIZE MEMORY " + m_memoryCache.size() + " "+ m_memoryCache.maxSize() + " " + m_memoryCache.snapshot().size());
	}

	/**
	 * Put page content in the cache if it is not there yet.
	 */
	public void addSurfaceToMemoryCache(String key, RMSurface surface) {
		// An existing surface for a key is never replaced, so the first surface drawn for a tag
		// stays until evicted.
		if (getSurfaceFromMemoryCache(key) == null) {
			m_memoryCache.put(key, surface);
		}
	}

	/**
	 * Keep track of the current location of the open book.
	 * 
	 * @param location
	 */
	private void updateLastReadLocation(String location) {
		ContentValues cv = null;
		long lastRead = System.currentTimeMillis();

		if (m_bookURI != null) {
			cv = new ContentValues();
			cv.put("page_number_last_read", 
					mBookAdapter.getCurrentPageNumber());
			cv.put("location_last_read", location);
			cv.put("date_last_read", lastRead);
			cv.put("zoom_level", mGlobalZoomFactor);
			// The pan is stored as int, so -123.7 is saved as -123. The in-memory fields are
			// updated even when the book has no URI.
			cv.put("pan_x", (int) mGlobalPanX);
			cv.put("pan_y", (int) mGlobalPanY);

			try {
				getContentResolver().update(m_bookURI, cv, null, null);
			} catch (IllegalArgumentException ill) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + ill.toString());
			}
		}

		m_lastReadLocation = location;
		m_lastReadDate = lastRead;
	}

	public void updateLastPanZoomPosition() {
		ContentValues cv = null;
		if (m_bookURI != null) {
			cv = new ContentValues();
			cv.put("zoom_level", mGlobalZoomFactor);
			cv.put("pan_x", (int) mGlobalPanX);
			cv.put("pan_y", (int) mGlobalPanY);
			try {
				getContentResolver().update(m_bookURI, cv, null, null);
			} catch (IllegalArgumentException ill) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + ill.toString());
			}
		}
	}

	/**
	 * Return the last path segment of the book's URI.
	 * 
	 * @return
	 */
	protected String getBookId() {
		// The book id is the last segment of the book URI, and the annotation query filters on it.
		return this.m_bookURI.getLastPathSegment();
	}

	private void setSearchResult(SearchResult searchResult) {
		m_searchResult = searchResult;
	}

	private void clearSearchResult() {
		setSearchResult(null);
	}

	protected TextRange getLastContextMenuAnchor() {
		return m_lastContextMenuAnchor;
	}

	protected void setLastContextMenuAnchor(TextRange range) {
		m_lastContextMenuAnchor = range;
	}

	public void toggleBookmark() {
	}

	private void displayToastNotification(String text) {
		// One toast is reused, so a quick second call changes the visible text instead of queueing
		// another toast.
		if (toast == null) {
			// manage the case where we'd get called before the first time we've
			// made one
			toast = Toast.makeText(dlreader, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * Returns the first few words of a string, separated by single spaces.
	 * 
	 * @param text
	 *            The text to take the words from.
	 * @param wordCount
	 *            The number of words, must be positive.
	 * @throws IllegalArgumentException
	 *             if wordCount is not positive.
	 */
	protected static String captureFirstFewWords(String text, int wordCount)
			throws IllegalArgumentException {
		String result = "";
		if (wordCount <= 0) {
			throw new IllegalArgumentException("Expected a positive number of words");
		}

		final String whitespace = "\\s+";
		// String.split with a limit of n returns at most n pieces, and the last piece keeps the
		// unsplit rest. Asking for one extra piece shows whether the text had more words than
		// wanted.
		int limit = wordCount + 1;
		String[] chunks = text.split(whitespace, limit);

		// The last chunk holds the rest of the text when the limit is reached.
		int chunkCount;
		// When the limit is reached, the last chunk holds the leftover text and is dropped. For "a
		// b c d" with wordCount 2, split gives ["a", "b", "c d"] and the result is "a b". For "a
		// b" with wordCount 2, split gives two chunks and both are kept.
		if (chunks.length == limit) {
			chunkCount = limit - 1;
		} else {
			chunkCount = chunks.length;
		}

		for (int i = 0; i < chunkCount; i++) {
			// Consecutive blanks are already merged by \s+, so only leading whitespace can give an
			// empty chunk. Text such as " a b" therefore ends in this AssertionError, and a null
			// text throws a NullPointerException at split.
			if (chunks[i].length() <= 0) {
				throw new AssertionError(
						"Regular expresseion does not account for consecutive whitespace.");
			}
			result = result + chunks[i];
			if (i != chunkCount - 1) {
				result = result + " ";
			}
		}
		return result;
	}

	public class NavigationBar extends LinearLayout implements
			SeekBar.OnSeekBarChangeListener {

		private PageTurner mTurner;

		private PageTurnerAdapter mAdapter;

		private boolean mRightToLeft;

		private int mMaxPage;

		private int mCurrentPage;

		private SeekBar mSeekBar;

		private TextView mPositionText;

		public NavigationBar(Context context, PageTurner pt) {
			super(context);

			mTurner = pt;
			mAdapter = pt.getPTAdapter();
			mRightToLeft = mBookAdapter.isRightToLeft();

			getLayoutInflater().inflate(R.layout.navigationbar, this, true);

			mMaxPage = ((int) mBookAdapter.getPageCount()) - 1;
			mCurrentPage = (int) mBookAdapter.getCurrentPageNumber();

			mSeekBar = (SeekBar) findViewById(R.id.navigationbar_seek_bar);
			mSeekBar.setOnSeekBarChangeListener(this);

			if (mRightToLeft) {
				Drawable r2l_drawable = getResources().getDrawable(
						R.drawable.reverse_navibar_layers);
				mSeekBar.setProgressDrawable(r2l_drawable);
			}

			mPositionText = (TextView) findViewById(R.id.navigationbar_position_text);
			mPositionText.setText((mCurrentPage + 1) + " / " + (mMaxPage + 1));

			mSeekBar.setMax(mMaxPage);
			mSeekBar.setProgress(calculatePagePosition(mCurrentPage));

			pt.setNavigationBar(this);
		}

		void updateCurrentPosition() {
			mCurrentPage = (int) mBookAdapter.getCurrentPageNumber();
			mSeekBar.setProgress(calculatePagePosition(mCurrentPage));
			mPositionText.setText((mCurrentPage + 1) + " / " + (mMaxPage + 1));
		}

		private int calculatePagePosition(int position) {
			// In right-to-left books the seek bar runs backwards. With mMaxPage 99, progress 0
			// means page 99. Applying the same mapping again gives back the original value.
			return mRightToLeft ? mMaxPage - position : position;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {
			int pagePosition = calculatePagePosition(progress);
			// The page only changes when the drag ends. While dragging, only the label follows.
			mCurrentPage = pagePosition;
			mPositionText.setText((pagePosition + 1) + " / " + (mMaxPage + 1));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Empty definition
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The adapter jumps by page number, and the turner is then set to that screen's start
			// location. The new page is panned toward the edge where reading begins.
			mBookAdapter.jumpToPage(mCurrentPage);
			mTurner.setCurrentPage(mBookAdapter.getStartOfCurrentScreen());
			if (mBookAdapter.isRightToLeft()) {
				mTurner.getCurrentView().notifyLeftPage();
			} else {
				mTurner.getCurrentView().notifyRightPage();
			}
		}
	}

	/**
	 * The Page View adapter
	 * 
	 */
	public class PTAdapter extends PageTurnerAdapter implements
			PageTurner.OnPageChangeListener {
		private static final String TAG = "DL Reader [PTAdapter]";

		private PageView mPV;

		public View getView() {
			return mPV;
		}

		@Override
		public Object instantiateCurrentItem(View container) {
			mPV = new PageView(ReadActivity.this);
			return mPV;
		}

		@Override
		public void destroyItem(View container, String location, Object object) {
		}

		/**
		 * 
		 * Determines whether a page View is associated with a specific key
		 * object as returned by instantiateCurrentItem(View).
		 * 
		 * @param view
		 *            Page View to check for association with object
		 * @param object
		 *            Object to check for association with view
		 * @return true if view is associated with the key object object
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			RMLog.d(TAG, "onPageScrollStateChanged() called: ");
			// isTurning stays true for every state except idle, which covers both dragging and
			// settling.
			isTurning = true;
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
				isTurning = false;
				RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
			} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				RMLog.d(TAG, "state == SCROLL_STATE_DRAGGING");
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				RMLog.d(TAG, "state == SCROLL_STATE_SETTLING");

			} else {
				RMLog.d(TAG, "state unknown!!");
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(String location) {

			// Each page the turner settles on is saved as the last read location, and the search
			// highlight is dropped.
			updateLastReadLocation(location);
			clearSearchResult();

			RMLog.d(TAG, "onPageSelected() called, location:" + location);
		}

	}

	private class CloudServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.peldevo.cloud.ActionGetReadingLocationsFinished".equals(action) ||
					ACTION_INIT_LOCATION_LOADER.equals(action)) {
				// A finished cloud fetch or the local init action both trigger the location query.
				getSupportLoaderManager().initLoader(LOCATION_CURSOR_LOADER, null,
						ReadActivity.this);
			} else if ("com.peldevo.cloud.ActionGetAnnotationsFinished".equals(action) ||
						"com.peldevo.cloud.ActionGetSingleAnnotationFinished".equals(action)) {
				// Update the current page view with new information.
				m_pageTurner.refreshViews();
			} else if (ACTION_ANNOTATIONS_SYNC.equals(action)) {
				// Look for an open edit bookmark dialog...
				EditBookmarkDialog editBookmarkDialog = (EditBookmarkDialog) 
						getSupportFragmentManager().
						findFragmentByTag("fragment_editbookmark");
				
				if (editBookmarkDialog != null) {
					// ...and end its waiting mode.
					editBookmarkDialog.setWaitingModeEnabled(false);
				}
			}
		}
	}

	public class OnHighlightActionItemClickListener implements
			QuickAction.OnActionItemClickListener {

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {

			TextRange anchor = getLastContextMenuAnchor();
			if (anchor == null) {
				return;
			}

			/*
			 * Retrieve all of the highlights that the anchor range intersects
			 * with.
			 */
			ArrayList<ReaderAnnotation> highlights = m_pageTurner
					.getCurrentView().getHighlightList();
			ArrayList<ReaderAnnotation> overlappedHighlights = new ArrayList<ReaderAnnotation>();

			for (ReaderAnnotation highlight : highlights) {
				TextRange highlightRange = new TextRange(highlight
						.getStartLocation(), highlight.getEndLocation());
				if (TextRange.intersects(mBookAdapter, highlightRange, anchor)) {
					overlappedHighlights.add(highlight);
				}
			}

			clearSelectionHandles();

			LoaderManager loaderManager = getSupportLoaderManager();
			
			/*
			 * Execute the requested action on the overlapped highlights.
			 */
			switch (actionId) {
			case CREATE_HIGHLIGHT: {
				setSelectedText(null);
				// The loader is destroyed before the highlight rows are changed and restarted
				// afterwards, so the page is reloaded once with the final set.
				loaderManager.destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);
				
				// No overlap creates a new highlight. One overlap grows that highlight to the
				// union. Several are merged into one covering the anchor.
				if (overlappedHighlights.isEmpty()) {
					addTextHighlight(anchor);
				} else if (overlappedHighlights.size() == 1) {
					ReaderAnnotation highlight = overlappedHighlights.get(0);
					TextRange highlightRange = new TextRange(highlight
							.getStartLocation(), highlight.getEndLocation());
					TextRange resultRange = TextRange.union(mBookAdapter,
							highlightRange, anchor);
					modifyHighlightRange(highlightRange, resultRange, null, 
							highlight.getVclock());
				} else {
					combineHighlights(overlappedHighlights, anchor);
				}
				
				loaderManager.restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, 
						ReadActivity.this);
				break;
			}
			case EDIT_HIGHLIGHT: {
				int bookmarkID = -1;
				String cloudURL = null;

				if (overlappedHighlights.size() == 1) {
					bookmarkID = overlappedHighlights.get(0).getID();
					cloudURL = overlappedHighlights.get(0).getCloudURL();
					showEditHighlightDialog(bookmarkID, cloudURL);
				} else if (overlappedHighlights.size() > 1) {
					RMLog
							.w(TAG,
									"There are multiple highlights here -- picking the most recent one for editing.");

					// Grab the most recent highlight that is equivalent to
					// the anchor.
					ReaderAnnotation mostRecentHighlight = null;
					// With several overlaps, the newest highlight whose range equals the anchor is
					// edited.
					for (ReaderAnnotation highlight : overlappedHighlights) {
						TextRange highlightRange = new TextRange(highlight
								.getStartLocation(), highlight.getEndLocation());

						if (TextRange.compareSets(mBookAdapter, highlightRange,
								anchor).equals(
								TextRange.SetComparison.Equivalent)) {
							if (mostRecentHighlight == null
									|| (highlight.getDateModified() > mostRecentHighlight
											.getDateModified())) {
								mostRecentHighlight = highlight;
							}
						}
					}
					bookmarkID = mostRecentHighlight.getID();
					cloudURL = mostRecentHighlight.getCloudURL();
					showEditHighlightDialog(bookmarkID, cloudURL);
				}
				break;
			}
			case DELETE_HIGHLIGHT: {
				loaderManager.destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);
				
				for (ReaderAnnotation highlight : overlappedHighlights) {
					TextRange highlightRange = new TextRange(highlight
							.getStartLocation(), highlight.getEndLocation());
					removeTextHighlight(highlightRange);
				}
				
				loaderManager.restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, 
								ReadActivity.this);
				break;
			}
			case DEFINE: {
				String defineText = mBookAdapter.getTextAtLocation(
						anchor.getStartLocation(), anchor.getEndLocation()).trim();

				// Leading and trailing runs of anything but ASCII letters are stripped, so a
				// selection of "“Hello,”" is looked up as "Hello".
				defineText = defineText.replaceFirst("^[^a-zA-Z]+", "");
				defineText = defineText.replaceAll("[^a-zA-Z]+$", "");

				defineTextAndDisplayResults(defineText);
				break;
			}
			default: {
			}
			}
		}

		private void defineTextAndDisplayResults(String text) {
		}
	}
	
	public void addTextHighlight(TextRange highlight) {
	}

	public void removeTextHighlight(TextRange highlight) {
	}

	/**
	 * Determines whether a highlight intersects a certain location range.
	 * 
	 * @param highlight
	 *            Valid highlight with a non-null start and end location.
	 * @param rangeStart
	 *            The starting location of the range to test, valid.
	 * @param rangeEnd
	 *            The ending location of the range to test, valid and greater
	 *            than or equal to start.
	 * @throws IllegalArgumentException
	 *             if any of the arguments are invalid.
	 * @return True if the highlight intersects the given range.
	 */
	private boolean highlightDoesIntersectRange(ReaderAnnotation highlight,
			String rangeStart, String rangeEnd) {
		boolean hlDoesIntersectRange = true;

		/*
		 * Examine the highlight.
		 */
		if (highlight == null)
			throw new IllegalArgumentException("Highlight must be non-null!");

		String hlStart = highlight.getStartLocation();
		String hlEnd = highlight.getEndLocation();
		if (TextUtils.isEmpty(hlStart) || TextUtils.isEmpty(hlEnd))
			throw new IllegalArgumentException(
					"Highlight must have valid start and end locations!");

		/*
		 * Examine the range
		 */
		if (TextUtils.isEmpty(rangeStart) || TextUtils.isEmpty(rangeEnd))
			throw new IllegalArgumentException(
					"Range must have valid start and end locations!");
		if (mBookAdapter.compareLocations(rangeEnd, rangeStart) < 0)
			throw new IllegalArgumentException(
					"Range must not end before it starts!");

		/*
		 * The highlight intersects if its start or its end lies in the range,
		 * or if it covers the whole range.
		 */
		hlDoesIntersectRange = !(
					(mBookAdapter.compareLocations(rangeStart, hlStart) > 0 || 
							mBookAdapter.compareLocations(hlStart, rangeEnd) >= 0) &&
					(mBookAdapter.compareLocations(rangeStart, hlEnd) > 0 || 
							mBookAdapter.compareLocations(hlEnd, rangeEnd) >= 0) &&
					(mBookAdapter.compareLocations(hlStart, rangeStart) >= 0 || 
							mBookAdapter.compareLocations(hlEnd, rangeEnd) < 0));

		// The test treats the range as half-open: a highlight intersects if its start lies in
		// [rangeStart, rangeEnd), if its end lies in that span, or if it starts before rangeStart
		// and ends at or after rangeEnd. A highlight that starts exactly at rangeEnd fails all
		// three and does not intersect.
		return hlDoesIntersectRange;
	}

	/**
	 * Split the cursor of annotations for the current page view across the
	 * current, previous and next views and calls invalidate() on those views.
	 * Each annotation has to be evaluated for its location value to determine
	 * which page view a given highlight or bookmark belongs to. This method is
	 * called in onLoadFinished() and thus executes on the main thread.
	 * 
	 * @param cursor
	 */
	private void processAnnotationsForCurrentPageView(Cursor cursor) {
		Log.w(TAG, "zzzz processAnnotationsForCurrentPageView ");
		boolean pageViewIsBookmarked = false;

		/*
		 * Have references on hand for the arraylists storing highlights in each
		 * of the current page view and its neighbors.
		 */
		ArrayList<ReaderAnnotation> currentPageHighlights = new ArrayList<ReaderAnnotation>();
		ArrayList<ReaderAnnotation> previousPageHighlights = new ArrayList<ReaderAnnotation>();
		ArrayList<ReaderAnnotation> nextPageHighlights = new ArrayList<ReaderAnnotation>();

		String currentStart;
		String currentEnd;
		String prevStart;
		String prevEnd;
		String nextStart;
		String nextEnd;

		currentStart = m_pageTurner.getStartOfCurrentView();
		currentEnd = m_pageTurner.getEndOfCurrentView();
		prevStart = m_pageTurner.getStartOfPreviousView();
		prevEnd = m_pageTurner.getEndOfPreviousView();
		nextStart = m_pageTurner.getStartOfNextView();
		nextEnd = m_pageTurner.getEndOfNextView();

		/*
		 * Iterate through the cursor of annotations and place them in their
		 * appropriate home.
		 */
		if (cursor.moveToFirst()) {
			do {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);

				String annotationType = cv
						.getAsString("bookmark_type");

				if (annotationType.equals("bookmark")
						&& !pageViewIsBookmarked) {
					/*
					 * Bookmark test to determine if the current pageview is
					 * bookmarked.
					 */
					final String bookmarkLocation = cv
							.getAsString("start_location");

					// A bookmark belongs to this screen when currentStart <= location <
					// currentEnd. Once one bookmark matches, the remaining bookmark rows are
					// skipped.
					if ((mBookAdapter.compareLocations(currentStart,
							bookmarkLocation) <= 0)
							&& (mBookAdapter.compareLocations(
									bookmarkLocation, currentEnd) < 0)) {
						RMLog.d(TAG, new StringBuilder().append(
								"bookmark location <").append(bookmarkLocation)
								.append("> is contained by the screen")
								.toString());
						pageViewIsBookmarked = true;
					}
				} else if (annotationType.equals("highlight")) {
					/*
					 * Highlight test to determine if the current, previous, or
					 * next pageview contain it.
					 */
					ReaderAnnotation highlight = new ReaderAnnotation();
					highlight
							.setStartLocation(cv.getAsString("start_location"));
					highlight
							.setEndLocation(cv.getAsString("end_location"));
					highlight
							.setAnnotationType(cv.getAsString("bookmark_type"));
					highlight
							.setStartPageNumber(cv.getAsDouble("page_number"));
					highlight
							.setID(cv.getAsInteger("_id"));
					highlight
							.setBookID(cv.getAsInteger("book_id"));
					highlight
							.setCloudURL(cv.getAsString("cloud_url"));

					VectorClock vclock;
					try {
						vclock = VectorClock.fromJSON(cv
								.getAsString("vclock"));
					} catch (JSONException e) {
						RMLog.w(TAG,
						"Error parsing vector clock from database.");
						vclock = new VectorClock();
					}
					highlight.setVclock(vclock);

					if (highlightDoesIntersectRange(highlight, currentStart,
							currentEnd)) {
						currentPageHighlights.add(highlight);
					}

					// The previous and next bounds are empty at the ends of the book.
					// highlightDoesIntersectRange throws on empty bounds, so those checks are
					// guarded.
					if (!TextUtils.isEmpty(prevStart)
							&& !TextUtils.isEmpty(prevEnd)
							&& highlightDoesIntersectRange(highlight,
									prevStart, prevEnd)) {
						previousPageHighlights.add(highlight);
					}

					if (!TextUtils.isEmpty(nextStart)
							&& !TextUtils.isEmpty(nextEnd)
							&& highlightDoesIntersectRange(highlight,
									nextStart, nextEnd)) {
						nextPageHighlights.add(highlight);
					}
				}
			} while (cursor.moveToNext());
		}

		/*
		 * Deliver the information to the views and invalidate them.
		 */
		PageView curPage = m_pageTurner.getCurrentView();
		if (curPage != null) {
			curPage.DebugTag = "IAM CURRENT"+ UUID.randomUUID();
			curPage.setBookmarkState(pageViewIsBookmarked);
			// The current view is filled before any jump, while the book is still on the current
			// screen.
			curPage.setHighlightList(currentPageHighlights);
			
			curPage.invalidate();
		} else {
			RMLog.w(TAG,
					"Could not deliver processed annotations. Current PageView is null!");
		}

		PageView prevPage = m_pageTurner.getPreviousView();
		if (prevPage != null) {
			prevPage.DebugTag = "IAM PREVIOUS"+ UUID.randomUUID();
			// setHighlightList turns each highlight into boxes with getTextBoxes, which works on
			// the book's current screen. The book is moved to the neighbour's start first, so the
			// boxes are computed for that page and not for the current one.
			mBookAdapter.jumpToLocation(prevStart);
			prevPage.setHighlightList(previousPageHighlights);
			
			prevPage.invalidate();
		}

		Log.w(TAG, "zzzz create next Page for the futur use");
		PageView nextPage = m_pageTurner.getNextView();
		if (nextPage != null) {
			nextPage.DebugTag = "IAMPNEXT"+ UUID.randomUUID();
			mBookAdapter.jumpToLocation(nextStart);
			nextPage.setHighlightList(nextPageHighlights);
			
			nextPage.invalidate();
		}
		
		// Return the book to the current page.
		Log.w(TAG, "zzzz we re jump to current page! " + currentStart);
		// The neighbour jumps above left the shared book elsewhere. It must be returned to the
		// current view's start, or later hit tests and selections would run against the wrong
		// page.
		mBookAdapter.jumpToLocation(currentStart);
	}
		

	/**
	 * Modify a highlight's text range to match the given requested range.
	 * 
	 * @param original
	 *            The original text range of the note, valid and non-null.
	 * @param resultRange
	 *            The desired text range of the updated note, valid and
	 *            non-null.
	 * @param resultNote
	 *            The updated note content of the note, must be either null or
	 *            non-empty.
	 * @param origVC
	 *            The highlight's original vector clock, valid and non-null.
	 */
	protected boolean modifyHighlightRange(TextRange original,
			TextRange resultRange, String resultNote, VectorClock origVC) {
		return false;
	}

	/**
	 * Given a set of highlights, combine a range of text into a single
	 * highlight.
	 * 
	 * @param highlights
	 *            The set of highlights to combine, valid and non-null.
	 * @param range
	 *            The desired range of the combined highlight, valid and
	 *            non-null.
	 */
	protected boolean combineHighlights(ArrayList<ReaderAnnotation> highlights,
			TextRange range) {
		return false;
	}

	/**
	 * Returns the current text selection, or null if none.
	 */
	public TextRange getSelectedText() {
		return m_selectedText;
	}

	/**
	 * Keep track of the text selected for the text action.
	 * 
	 * @param text
	 *            - The text is referenced by its start and end location from
	 *            the RMBook.
	 */
	public void setSelectedText(TextRange text) {
		if (text == null) {
			m_selectedText = null;
			setInitialSelectedText(null);
			// Clearing the selection also drops the initial selection and all handle state,
			// dismisses the text action and redraws.
			clearSelectionHandles();
		} else {
			String startLocation = mBookAdapter.getStartOfCurrentScreen();
			String endLocation = mBookAdapter.getEndOfCurrentScreen();

			/*
			 * Do not allow the selection of text that is not completely
			 * contained by the current screen.
			 */
			final String textStart = text.getStartLocation();
			final String textEnd = text.getEndLocation();
			// A selection that reaches past the current screen is only logged, and the previous
			// selection is kept.
			if ((mBookAdapter.compareLocations(startLocation, textStart) <= 0)
					&& (mBookAdapter.compareLocations(textEnd, endLocation) <= 0)) {
				m_selectedText = text;
			} else {
				Log
						.w(TAG,
								"Text selection is not on the current screen! -- ("
										+ textStart + ", " + textEnd + ")");
			}
		}
	}
	
	public void setCurrentLocation(String bookmark) {
		RMBook book = dlreader.currentBook;

		clearSelectionHandles();
		
		// Check for a valid bookmark.
		if (!TextUtils.isEmpty(bookmark)) {
			String lastReadLocation = m_lastReadLocation;
			Vector<String> errorMessages = book.getProcessErrorMessages();
			// The error list is cleared before the jump, so only messages caused by this bookmark
			// are checked. The first matching code wins.
			errorMessages.clear();
			m_pageTurner.dismissNavigationBar();
			m_pageTurner.setCurrentPage(bookmark);

			String errorCode = null;
			for (String message : errorMessages) {
				if (message.contains("W_PKG_BKMK_INVALID")) {
					errorCode = "PKG_BKMK_INVALID"; 
					break;
				} else if (message.contains("W_PDF_BKMK_INVALID")) {
					errorCode = "PDF_BKMK_INVALID";
					break;
				}
			}
			// If we got one, go back to old location and show an alert
			if (errorCode != null) {
				// An invalid bookmark sends the reader back to the location read before the jump.
				showErrorBox(errorCode);
				m_pageTurner.setCurrentPage(lastReadLocation);
				errorMessages.clear();
			}
		} else {
			if (book.getMimeType().equals(
					RMBook.RMMimeTypes.PDF)) {
				showErrorBox("PDF_BKMK_INVALID");
			} else if (book.getMimeType().equals(
					RMBook.RMMimeTypes.EPUB)) {
				showErrorBox("PKG_BKMK_INVALID");
			}
		}
	}

	protected TextRange getInitialSelectedText() {
		return m_initialSelectedText;
	}

	/*
	 * Used for tracking text range change during a touch event.
	 */
	protected void setInitialSelectedText(TextRange text) {
		if (text == null) {
			m_initialSelectedText = null;
		} else {
			String startLocation = mBookAdapter.getStartOfCurrentScreen();
			String endLocation = mBookAdapter.getEndOfCurrentScreen();

			/*
			 * Do not allow the selection of text that is not completely
			 * contained by the current screen.
			 */
			final String textStart = text.getStartLocation();
			final String textEnd = text.getEndLocation();
			if ((mBookAdapter.compareLocations(startLocation, textStart) <= 0)
					&& (mBookAdapter.compareLocations(textEnd, endLocation) <= 0)) {
				m_initialSelectedText = text;
				// Setting the initial range also makes it the current selection. Both are rejected
				// together when off screen.
				setSelectedText(text);
			} else {
				Log
						.w(TAG,
								"Text selection is not on the current screen! -- ("
										+ textStart + ", " + textEnd + ")");
			}
		}
	}

	// when reflow_enabled, we reflow, so when it's 1, we don't reflow, so it's
	// single pages
	protected void setDBReflowField(boolean reflow) {
		ContentValues cv = null;

		if (m_bookURI != null) {
			cv = new ContentValues();
			// The preference and the database use opposite values: REFLOW_ON is 0 in preferences,
			// while reflow_enabled is 1 in the book row.
			viewerPreferencesEditor.putInt(REFLOW_PREF, reflow ? REFLOW_ON
					: REFLOW_OFF);
			viewerPreferencesEditor.commit();
			cv.put("reflow_enabled", reflow ? 1 : 0);
			try {
				getContentResolver().update(m_bookURI, cv, null, null);
			} catch (IllegalArgumentException ill) {
				RMLog.d(TAG, "Caught IllegalArgumentException" + ill.toString());
			}
		}
	}

	private void setDefaultMargins() {
		double top = Double.parseDouble(getResources().getStringArray(
				R.array.margins)[0]);
		double right = Double.parseDouble(getResources().getStringArray(
				R.array.margins)[1]);
		double bottom = Double.parseDouble(getResources().getStringArray(
				R.array.margins)[2]);
		double left = Double.parseDouble(getResources().getStringArray(
				R.array.margins)[3]);

		mBookAdapter.setMargins(top, right, bottom, left);
	}

	/**
	 * Try to query the global highlight color of the app theme. Return a default highlight color if it fails.
	 * @param ctx The activity context
	 * @return The global app color, GREEN if the system theme is unable to be queried.
	 */
	private int getHighlightColor(Context ctx) {
		// Create a default value.
		int retval = Color.GREEN;
		
		// Create a ContextThemeWrapper from which we can retrieve the themed attribute.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(ctx, 
				android.R.style.TextAppearance);
		TypedArray array = themedContext.getTheme().
				obtainStyledAttributes(new int[] { android.R.attr.textColorHighlight });

		// There should be exactly one value from the attribute or else the default color will be used.
		if (array.getIndexCount() > 0) {
			final int index = array.getIndex(0);
			retval = array.getColor(index, retval);
		}
		// A TypedArray must be recycled after use. GREEN is returned when the theme gives no
		// highlight colour.
		array.recycle();

		return retval;
	}
	
	/**
	 * Retrieves the global system text highlight color.
	 * @return The global system color, GREEN if the system theme is unable to be queried.
	 */
	private int getLinkHighlightColor() {
		return getHighlightColor(this);
	}
	
	private int getSelectedTextColor() {
		return this.getResources().getColor(R.color.textSelectionColor);
	}
	
	private int getSearchResultHighlightColor() {
		return this.getResources().getColor(R.color.searchResultColor);
	}
	
	private int getTextHighlightColor() {
		return this.getResources().getColor(R.color.textHighlightColor);
	}

	// performs initialize methods/calculations etc that need to be performed
	// before a book is ready to be shown onscreen
	public boolean prepareBookForDrawing() {
		boolean status = false;

		// A book without a URI always starts in single-page mode.
		if (m_bookURI == null) {
			// set the saved reflow to no, i.e. single pages
			viewerPreferencesEditor.putInt(REFLOW_PREF, REFLOW_OFF);
			viewerPreferencesEditor.commit();
		}

		status = mBookAdapter.createRenderer();
		if (status) {
			// Only a PDF with the saved reflow preference switches to flow pages. EPUBs keep the
			// renderer's mode.
			if ((dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF)) && 
					(viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF) == REFLOW_ON)) {
				// is a PDF and we want to use it in flow mode
				mBookAdapter.setPageMode(RMBook.PagingMode.FLOW_PAGES);
			}

			setDefaultMargins();
			mBookAdapter.getRootOfToc();
		} 

		if (m_bookURI != null) {
			String[] columns = {"location_last_read", "date_last_read", "zoom_level", "pan_x", "pan_y"};
		}

		// set up the page turner and its adapter
		int sizeIndex = viewerPreferences.getInt(FONT_SIZE_PREF, 5);
		// The saved value is an index into text_sizes, with index 5 as the default. Font size and
		// margins are set before the page turner is created so the first page is laid out with
		// them.
		mBookAdapter.setFontSize(Double.parseDouble(getResources()
				.getStringArray(R.array.text_sizes)[sizeIndex]));
		createPageTurner();
		return status;
	}

	private void createPageTurner() {
		m_pageTurner = (PageTurner) findViewById(R.id.book);

		m_ptAdapter = new PTAdapter();
		m_pageTurner.setBookAdapter(mBookAdapter);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		int gutterWidth = getResources().getInteger(R.integer.gutter_width);
		m_pageTurner.setSpacing(gutterWidth);

		m_pageTurner.setPTAdapter(m_ptAdapter);
		m_pageTurner.setDisplay(display);
		m_pageTurner.setOnPageChangeListener(m_ptAdapter);

		// Manually configure the PageTurner to have the correct location.
		m_pageTurner.setCurrentPage(m_lastReadLocation);
		// The navigation bar registers itself with the page turner in its constructor, so the new
		// object is not kept here.
		new NavigationBar(this, m_pageTurner);
	}

	private void showEditHighlightDialog(int bookmarkID, String cloudURLPath) {
		FragmentManager fm = getSupportFragmentManager();
		EditBookmarkDialog editNoteDialog = new EditBookmarkDialog(
				bookmarkID, "highlight");
		editNoteDialog.show(fm, "fragment_editbookmark");

		if (dlreader.isOnline() && !TextUtils.isEmpty(cloudURLPath)) {
			// When online and the highlight has a cloud URL, the dialog waits for the download.
			// The ACTION_ANNOTATIONS_SYNC broadcast turns the waiting mode off.
			editNoteDialog.setWaitingModeEnabled(true);
			new DownloadAnnotationOperation(cloudURLPath, mCloudUUID);
		}
	}

	@Override
	public void onFinishedEditBookmarkDialog(String id, String bookmarkType,
			String encodedTextRange, String editText, String startLocation, 
			String endLocation, VectorClock vclock) {
	}

	@Override
	public int getEditBookmarkDialogLoaderID() {
		return EDIT_BOOKMARK_VIEW_CURSOR_LOADER;
	}

	/**
	 * Show the font size selection dialog.
	 */
	private void showSelectFontSizeDialog() {
		FragmentManager fm = getSupportFragmentManager();
		SelectFontSizeDialog fragment = new SelectFontSizeDialog();
		fragment.show(fm, "fragment_selectfontsize");
	}
	
	@Override
	public void onFontSizeSelected(int sizeIndex) {
		float fontSize = Float.parseFloat(getResources().getStringArray(
				R.array.text_sizes)[sizeIndex]);

		m_pageTurner.changeFontSize(fontSize);
		viewerPreferencesEditor.putInt(FONT_SIZE_PREF, sizeIndex);
		viewerPreferencesEditor.commit();
		clearCacheAndResetPageTurner();
	}

	private void showReadingLocationFragment(ReadingLocation readingLocation) {
	}

	private void clearSelectionHandles() {
		m_selectedHighlightRects = null;
		m_leadingHandleBox = null;
		m_trailingHandleBox = null;
		m_touchedHandleBox = null;
		m_handledHighlight = null;
		m_originalHighlights = null;
		m_highlightChangedByHandles = false;
		m_selectedText = null;
		textAction.dismiss();
		m_pageTurner.invalidate();
	}

	/**
	 * Returns the selection handle containing the given point, or null if none.
	 */
	private TouchedHandle testSelectionHandleHit(float x, float y) {
		TouchedHandle handle = null;
		if (m_leadingHandleBox != null && m_trailingHandleBox != null) {
			// The bounds are strict, so a touch exactly on a box edge misses. When the boxes
			// overlap, the leading handle wins.
			if (x > m_leadingHandleBox.left && x < m_leadingHandleBox.right
					&& y > m_leadingHandleBox.top && y < m_leadingHandleBox.bottom) {
				handle = TouchedHandle.LEADING_HANDLE;
			} else if (x > m_trailingHandleBox.left && x < m_trailingHandleBox.right
					&& y > m_trailingHandleBox.top && y < m_trailingHandleBox.bottom) {
				handle = TouchedHandle.TRAILING_HANDLE;
			}
		}
		return handle;
	}

	/**
	 * The view for a single page with its child views.
	 */
	public class PageView extends FrameLayout {

		private static final String TAG = "DL Reader [ReadActivity(PageView)]";

		private ProgressBar m_progressSpinner = null;

		/**
		 * The low-resolution view of the page.
		 */
		private ImageView m_page = null;

		/**
		 * A low-resolution RMSurface that should be drawn to m_page.
		 */
		private RMSurface m_rmSurface;

		/**
		 * A high-resolution RMSurface of the visible part of the page, drawn
		 * to mHiResView.
		 */
		private RMSurface mHiResSurface;

		/**
		 * This view exists above m_page and under mAnnotationView. It is only
		 * used for standard PDF pages.
		 */
		private ImageView mHiResView = null;

		/**
		 * A view that holds the bitmap mAnnotationCanvas draws on.
		 */
		private ImageView mAnnotationView = null;

		/**
		 * Set when the page has to be drawn again. After a surface is drawn to
		 * the page, the flag is dropped.
		 */
		public boolean m_needsRedraw = true;

		/**
		 * The start location of the page.
		 */
		public String m_pageLocation = null;
		
		public String m_last_pageLocationTag = null;

		public String DebugTag = "";
		/**
		 * A canvas that is associated with mAnnotationView. This can be cleared
		 * and re-drawn with annotations.
		 */
		private Canvas mAnnotationCanvas = null;

		/**
		 * The current scale/pan/zoom matrix for this view.
		 */
		private Matrix mCurrMatrix = new Matrix();

		/**
		 * The default zoom matrix for this view.
		 */
		private Matrix mDefaultZoomMatrix = new Matrix();

		/**
		 * The default offset matrix for this view.
		 */
		private Matrix mDefaultOffsetMatrix = new Matrix();

		/**
		 * The current zoom factor for this view.
		 */
		private float mCurrZoomFactor = 1.0f;

		/**
		 * The current horizontal panning offset for this view.
		 */
		private float mCurrPanX = 0.0f;

		/**
		 * The current vertical panning offset for this view.
		 */
		private float mCurrPanY = 0.0f;

		/**
		 * The default zoom factor used to scale the view to match its screen.
		 */
		private float mDefaultZoomFactor = 1.0f;

		/**
		 * The default horizontal offset used to center the view.
		 */
		private float mDefaultOffsetX = 0.0f;

		/**
		 * The default vertical offset used to center the view.
		 */
		private float mDefaultOffsetY = 0.0f;

		private RMLinkInfo m_Links[] = null; // could be null

		/**
		 * A reference to the link that is being pressed down on, but not yet
		 * released. It is used to provide visual feedback to the user to denote
		 * that the pressed link is being tracked.
		 */
		private RMLinkInfo m_highlightedLink = null;

		/**
		 * Gesture detector object instance
		 */
		private GestureDetectorCompat mGestureDetector = null;

		/**
		 * Scale gesture detector object instance
		 */
		private ScaleGestureDetector mScaleGestureDetector = null;

		/**
		 * LongTouch gesture detector object instance
		 */
		private LongTouchDetector mLongTouchDetector = null;

		/**
		 * Gesture detection listener for shared use by detector objects
		 */
		private PVGestureListener mGestureListener = null;

		/**
		 * An event listener that notifies the Activity of certain events
		 * that occur within the PageView (generally conditions
		 * revolving around panning and zooming). Can optionally be set to null.
		 */
		PageViewEventListener mEventListener = null;

		private boolean mIsZooming = false;

		private boolean mIsPanning = false;

		private boolean mHasZoomed = false;
		
		private boolean mHasPanned = false;

		/**
		 * Highlights that are currently on the page.
		 */
		private ArrayList<ReaderAnnotation> mHighlights = new ArrayList<ReaderAnnotation>();

		/**
		 * The highlights' document space rectangles.
		 */
		private ArrayList<RectF> mHighlightRects = new ArrayList<RectF>();

		/**
		 * Indicates the view type
		 */
		PageViewType mPageType;

		/**
		 * The true/false indications for bookmarks.
		 */
		private boolean mIsBookmarked;

		/**
		 * Page Cache Tag.
		 */
		public String m_pageCacheTag;
		
		/**
		 * Display size cached from the page turner
		 */
		private Point mDisplaySize;

		/**
		 * Book's natural size cached from the book adapter
		 */
		private RectF mNaturalSize;
		
		/**
		 * PageView constructor
		 * 
		 * @param context
		 *            The activity's context
		 */

		public PageView(Context context) {
			super(context);

			/*
			 * Set the PageView type.
			 */
			if (ReadActivity.this.dlreader.currentBook.inStandardPDFMode()) {
				mPageType = PageViewType.STANDARD_PDF;
			} else if (ReadActivity.this.dlreader.currentBook
					.inReflowedPDFMode()) {
				mPageType = PageViewType.REFLOW_PDF;
			} else {
				mPageType = PageViewType.EPUB;
			}

			mIsBookmarked = false;

			// Each new page view restarts the annotation loader, so its highlights and bookmark
			// state are delivered once the query finishes.
			getSupportLoaderManager().restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER,
					null, ReadActivity.this);

			m_pageLocation = mBookAdapter.getStartOfCurrentScreen();
			Log.w(TAG, "zzzz PageView Contructor page " + ReadActivity.this.mBookAdapter.getBook().getCurrentPageNumber());
			Log.w(TAG, "zzzz PageView Contructor location " + m_pageLocation);
			m_pageCacheTag = makePageCacheTag(m_pageLocation);
						
			/*
			 * Instantiate gesture listeners and detectors.
			 */
			mGestureListener = new PVGestureListener();
			mGestureDetector = new GestureDetectorCompat(context,
					mGestureListener);
			mScaleGestureDetector = new ScaleGestureDetector(context,
					mGestureListener);
			mLongTouchDetector = new LongTouchDetector(context,
					mGestureListener);
			mGestureDetector.setIsLongpressEnabled(true);

			/*
			 * Construct the UI elements used by this View.
			 */
			m_progressSpinner = new ProgressBar(context);
			this.addView(m_progressSpinner, mSpinnerLayoutParams);

			m_page = new ImageView(context);
			this.addView(m_page, mPageLayoutParams);
			m_page.setScaleType(ImageView.ScaleType.MATRIX);

			if (mPageType == PageViewType.STANDARD_PDF) {
				mHiResView = new ImageView(context);
				this.addView(mHiResView, mPageLayoutParams);
				mHiResView.setScaleType(ImageView.ScaleType.MATRIX);
			}

			mAnnotationView = new ImageView(context);
			this.addView(mAnnotationView, mPageLayoutParams);
			mAnnotationView.setScaleType(ImageView.ScaleType.MATRIX);

			/*
			 * Calculate default matrices used for this view.
			 */
			mDisplaySize = m_pageTurner.getDisplaySize();
			mNaturalSize = mBookAdapter.getNaturalSize();
			// Each new view starts from the activity-wide zoom and pan, so a turned page keeps the
			// zoom and position of the previous one.
			mCurrZoomFactor = mGlobalZoomFactor;
			mCurrPanX = mGlobalPanX;
			mCurrPanY = mGlobalPanY;

			// Constrain current zoom.
			mCurrZoomFactor = Math.max(ZOOM_MIN, mCurrZoomFactor);

			/*
			 * Calculate zoom factor to fit page on screen.
			 */
			float horizFrac = mDisplaySize.x / mNaturalSize.width();
			float vertFrac = mDisplaySize.y / mNaturalSize.height();
			// The page is fitted by its tighter dimension. A 612x792 page on a 1080x1920 display
			// gives min(1.7647, 2.4242) = 1.7647.
			mDefaultZoomFactor = Math.min(horizFrac, vertFrac);

			/*
			 * Calculate offset for centering the page on the screen.
			 */
			mDefaultOffsetX = (mDisplaySize.x - (mNaturalSize.width() * mDefaultZoomFactor)) / 2.0f;
			// With the numbers above, the scaled height is 1397.6, so the page is centred with
			// offsetY = (1920 - 1397.6) / 2 = 261.2 and offsetX = 0.
			mDefaultOffsetY = (mDisplaySize.y - (mNaturalSize.height() * mDefaultZoomFactor)) / 2.0f;

			/*
			 * Generate the matrices from the zoom factors and offsets.
			 */
			mDefaultZoomMatrix.postScale(mDefaultZoomFactor, mDefaultZoomFactor);
			mDefaultOffsetMatrix.postTranslate(mDefaultOffsetX, mDefaultOffsetY);

			/*
			 * Get a properly-constrained pan vector.
			 */
			PointF p = mGestureListener.constrainPanning(0, 0);
			// constrainPanning is called with no movement only to pull the restored global pan
			// back inside the page bounds for this view's size.
			mCurrPanX -= p.x;
			mCurrPanY -= p.y;

			mCurrMatrix.postScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

			// A standard PDF view starts with both flags set, so its first onDraw also requests a
			// high-resolution surface.
			mHasPanned = mPageType == PageViewType.STANDARD_PDF;
			mHasZoomed = mPageType == PageViewType.STANDARD_PDF;

			this.setBackgroundColor(Color.TRANSPARENT);
		}

		/**
		 * Used to initialize event handler behavior.
		 */
		public void setPageViewEventListener(PageViewEventListener listener) {
			mEventListener = listener;
		}

		/**
		 * Return the event handler, or null...
		 */
		public PageViewEventListener getPageViewEventListener() {
			return mEventListener;
		}

		/**
		 * Makes the link highlight invisible.
		 */
		public void disableHighlightedLink() {
			m_highlightedLink = null;
		}

		/**
		 * Specifies a unique key for an element in the cache.
		 * @param location The location that corresponds to one or more pages.
		 * @return The cache key.
		 */
		private String makePageCacheTag(String location) {
			// The font size is scaled by 10000 and truncated to fit the %d field. 1.25 becomes
			// 12500, so sizes closer than 0.0001 share a cache key.
			int fontSizeTag = (int) (10000.0 * mBookAdapter.getFontSize());
			return String.format("%s~%b~%d", location, m_orientation, fontSizeTag);
		}

		public boolean getBookmarkState() {
			return mIsBookmarked;
		}

		public void setBookmarkState(boolean isBookmarked) {
			mIsBookmarked = isBookmarked;
		}

		/**
		 * Tells the PageView what highlights to display and resets the
		 * instance's internal rectangles.
		 * 
		 * @param highlights
		 */
		public void setHighlightList(ArrayList<ReaderAnnotation> highlights) {
			mHighlights = highlights;

			mHighlightRects = new ArrayList<RectF>();
			for (Annotation highlight : mHighlights) {
				TextRange highlightRange = new TextRange(highlight
						.getStartLocation(), highlight.getEndLocation());

				ArrayList<RectF> rects = mBookAdapter.getTextBoxes(
						highlightRange, false);
				mHighlightRects.addAll(rects);
			}
		}

		/**
		 * Return a copy of the highlights on this page.
		 */
		public ArrayList<ReaderAnnotation> getHighlightList() {
			return new ArrayList<ReaderAnnotation>(mHighlights);
		}

		/**
		 * Notifies the page that the zoom has changed.
		 * @param newZoomFactor
		 */
		public void notifyZoomChanged(float newZoomFactor) {
			if (mCurrZoomFactor != newZoomFactor) {
				mCurrZoomFactor = newZoomFactor;
			}
		}
		
		/**
		 * Pans this page to its left edge; the vertical position depends on
		 * the reading direction.
		 */
		public void notifyRightPage() {
			calculateDefaultOffsets();

			float scaledHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;

			mCurrPanX = 0;
			if (mBookAdapter.isRightToLeft()) {
				// Right-to-left books pan to the bottom of the page, and others to the top. At
				// zoom 2 with the 612x792 example, the scaled height is 2795.3 and offsetY is 0,
				// so panY becomes 1920 - 2795.3 = -875.3.
				mCurrPanY = mDisplaySize.y - scaledHeight - (mDefaultOffsetY * 2);
			} else {
				mCurrPanY = 0;
			}

			mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);
			
			mHasPanned = true;
			mHasZoomed = true;
			invalidateWithRedraw();
		}

		/**
		 * Pans this page to its right edge; the vertical position depends on
		 * the reading direction.
		 */
		public void notifyLeftPage() {
			calculateDefaultOffsets();

			float scaledWidth = mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor;
			float scaledHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;

			// Putting the right edge of the scaled page on the right edge of the screen gives pan
			// = display - scaled width - 2 * offsetX. A page narrower than the screen gets 0.
			mCurrPanX = mDisplaySize.x - scaledWidth - (mDefaultOffsetX * 2);
			if (mBookAdapter.isRightToLeft()) {
				mCurrPanY = 0;
			} else {
				mCurrPanY = mDisplaySize.y - scaledHeight - (mDefaultOffsetY * 2);
			}

			mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
			mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);
			
			mHasPanned = true;
			mHasZoomed = true;
			invalidateWithRedraw();
		}

		/**
		 * Called to notify the page that it must process a final zoom and pan
		 * operation. Generally, this will only apply to PDFs with hi-res views.
		 */
		public void finishPanZoom() {
			if (mIsPanning) {
				mIsPanning = false;
				mHasPanned = true;
			}

			if (mIsZooming) {
				mIsZooming = false;
				mHasZoomed = true;
			}

			this.invalidateWithRedraw();
		}

		/**
		 * Set the PageView to be redrawn upon the next onDraw() call
		 */
		public void invalidateWithRedraw() {
			m_needsRedraw = true;
			invalidate();
		}

		/**
		 * Calculate the offsets that center the page
		 */
		private void calculateDefaultOffsets() {
			/*
			 * Calculate our view's actual on-screen size.
			 */
			int scaledBitmapWidth = (int) (mNaturalSize.width()
					* mDefaultZoomFactor * mCurrZoomFactor);
			int scaledBitmapHeight = (int) (mNaturalSize.height()
					* mDefaultZoomFactor * mCurrZoomFactor);
			// The on-screen size is capped at the display, so a zoomed page gets a zero offset in
			// that dimension.
			int bitmapWidth = Math.min(mDisplaySize.x, scaledBitmapWidth);
			int bitmapHeight = Math.min(mDisplaySize.y, scaledBitmapHeight);

			/*
			 * Center the page for the corresponding dimension if the view's
			 * on-screen size is smaller than the window's size.
			 */
			mDefaultOffsetX = (mDisplaySize.x - bitmapWidth) / 2;
			// Integer division truncates, so an odd gap of 81 px gives an offset of 40.
			mDefaultOffsetY = (mDisplaySize.y - bitmapHeight) / 2;
			mDefaultOffsetMatrix.setTranslate(mDefaultOffsetX, mDefaultOffsetY);
		}

		/**
		 * Returns a transformation matrix for the current state of this page
		 * view.
		 * 
		 * @return A matrix used to draw in document space.
		 */
		private Matrix getPageMatrix() {
			/*
			 * Compute the current transformation matrix from document space to
			 * canvas space.
			 */
			Matrix mResult = new Matrix(mDefaultZoomMatrix);
			// The order matters. Document points are fitted to the screen first, then get the
			// user's zoom and pan, and last the centring offset.
			mResult.postConcat(mCurrMatrix);
			mResult.postConcat(mDefaultOffsetMatrix);
			return mResult;
		}

		/**
		 * Returns the inverse of a transformation matrix for the current state
		 * of this page
		 * 
		 * @return The matrix used to map canvas coordinates to document space.
		 */
		private Matrix getInversePageMatrix() {
			Matrix mResult = new Matrix();
			this.getPageMatrix().invert(mResult);
			return mResult;
		}

		private Matrix getRMSDKMatrix() {
			/*
			 * Compute a matrix to be given to the Book object.
			 */
			Matrix mResult = new Matrix();
			mResult.setScale(mCurrZoomFactor, mCurrZoomFactor);
			// The pan is held in screen pixels. Dividing by the default zoom converts it to
			// natural-size units, so a pan of -300 with default zoom 1.5 becomes -200.
			float transX = mCurrPanX / mDefaultZoomFactor;
			float transY = mCurrPanY / mDefaultZoomFactor;
			mResult.postTranslate(transX, transY);

			return mResult;
		}

		private Matrix getAnnotationMatrix() {
			/*
			 * Compute a transformation matrix for annotations drawn to the
			 * screen.
			 */
			Matrix mResult = new Matrix(mCurrMatrix);
			// Unlike getPageMatrix, this leaves out the default zoom. Boxes from getTextBoxes are
			// drawn with it, while the bookmark and the link boxes use the page matrix.
			mResult.postConcat(mDefaultOffsetMatrix);
			return mResult;
		}

		/**
		 * Draws the page and its annotations.
		 * 
		 * @param canvas
		 *            Display canvas, not used.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				if (dlreader != null && dlreader.currentBook != null) {
					Log.e(TAG, "zzzz ondraw "+Boolean.toString(m_needsRedraw) + " " + DebugTag);
					if (m_needsRedraw) {
						// The flag is cleared before the work starts, so invalidations during
						// gestures do not queue repeated renders. Only a new invalidateWithRedraw
						// or m_needsRedraw = true causes the next one.
						m_needsRedraw = false;
	
						if ((mHiResView != null) && (mIsZooming || mIsPanning)) {
							/*
							 * Hide the high resolution view while the user is
							 * manipulating the page view.
							 */
							mHiResView.setVisibility(INVISIBLE);
						}
	
						/*
						 * Recalculate offsets.
						 */
						calculateDefaultOffsets();
	
						/*
						 * Check to see if we already have a surface that can be drawn.
						 */
						sizeMemoryLog();
						// A cached surface is shown at once. Otherwise rendering is handed to
						// submitRMSDKOperation, and the spinner stays visible until the UI-thread
						// callback clears it.
						final RMSurface tempSurf = getSurfaceFromMemoryCache(m_pageCacheTag);
	
						if (tempSurf != null) {
							m_rmSurface = tempSurf;
							Log.e(TAG, "zzzz use cache "  + m_pageCacheTag);
							if (mPageType == PageViewType.STANDARD_PDF) {
								m_page.setImageMatrix(getPageMatrix());
							}
	
							m_page.setImageBitmap(m_rmSurface.getBitmap());
	
							// Clear the spinner.
							m_progressSpinner.setVisibility(GONE);
						} else {
							/*
							 * The requested surface was not found in cache, must create a new surface
							 * for the page and draw it.
							 */
							ArchambaultApplication.submitRMSDKOperation(new Runnable() {
								@Override
								public void run() {
									// The surface is allocated once per view and reused by later
									// redraws. Reflowed PDFs fill the display, and other types use
									// the page's natural size.
									Log.e(TAG, "zzzz use not in cache "  + m_pageCacheTag);
									if (m_rmSurface == null) {
										/*
										 * Allocate a bitmap to be used as our surface. The size
										 * depends on whether we are flow-drawing or not.
										 */
										final int bitmapWidth;
										final int bitmapHeight;
										if (mPageType == PageViewType.REFLOW_PDF) {
											// Flow-drawing uses the entire display as its drawing area.
											bitmapWidth = mDisplaySize.x;
											bitmapHeight = mDisplaySize.y;
										} else {
											// All of the pages can just fit into their natural size.
											bitmapWidth = (int) mNaturalSize.width();
											bitmapHeight = (int) mNaturalSize.height();
										}

										/*
										 * Create the RMSurface from the bitmap.
										 */
										Bitmap bitmap = Bitmap.createBitmap(bitmapWidth,
												bitmapHeight, Bitmap.Config.ARGB_8888);
										try {
											m_rmSurface = new RMSurface(bitmap,
													m_pageCacheTag,
													m_orientation);
										} catch (IOException iox) {
											Log.e(TAG, "Could not allocate RMSurface in " +
													"PageView.onDraw()");
											iox.printStackTrace();
											return;
										}
									}
	
									/*
									 * Make sure the book is on the page of this view.
									 */
									Log.w(TAG,"zzzz on draw page pos begin jump" + mBookAdapter.getBook().getCurrentPageNumber());
									// All views share one RMBook, and draw() renders whatever
									// location the book is on. The book is therefore moved to this
									// view's start first.
									if (PageView.this.m_pageLocation.compareTo(ReadActivity.this.dlreader.currentBook.getCurrentLocation()) != 0) {
										ReadActivity.this.dlreader.currentBook.jumpToLocation(PageView.this.m_pageLocation);
										Log.w(TAG,"zzzz jump");
									}
									Log.w(TAG,"zzzz on draw page pos after jump" + mBookAdapter.getBook().getCurrentPageNumber());
	
									ReadActivity.this.dlreader.currentBook.draw(m_rmSurface);
									// Get the page links for later hit testing.
									PageView.this.m_Links = ReadActivity.this.dlreader.currentBook.getPageLinks();
	
									/*
									 * Save successfully drawn full page surface in a memory cache.
									 */
									Log.w(TAG, "zzzz on draw page add memory " + m_pageCacheTag);
									// The surface is added to the cache only after it has been
									// drawn. addSurfaceToMemoryCache keeps an existing entry for
									// the same tag.
									addSurfaceToMemoryCache(m_pageCacheTag, m_rmSurface);
									sizeMemoryLog();
	
									/*
									 * Post actions that must be taken on the ui thread.
									 */
									ReadActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Views may only be changed on the UI thread, so the
											// bitmap and spinner updates are posted back with
											// runOnUiThread.
											if (mPageType == PageViewType.STANDARD_PDF) {
												m_page.setImageMatrix(getPageMatrix());
											}
	
											/*
											 * Post the page image.
											 */
											m_page.setImageBitmap(m_rmSurface.getBitmap());
	
											/*
											 * Clear the spinner.
											 */
											m_progressSpinner.setVisibility(GONE);
										}
									});
								}
							});
						}
	
						if ((mHiResView != null) && (mHasZoomed || mHasPanned)) {
							// The flags are cleared when the request is made, so a finished
							// gesture leads to one high-resolution render. A later gesture sets
							// them again through finishPanZoom, checkMotionEnded or onScaleEnd.
							mHasPanned = false;
							mHasZoomed = false;
	
							ArchambaultApplication.submitRMSDKOperation(new Runnable() {
								@Override
								public void run() {
									/*
									 * Calculate dimensions of the drawing.
									 */
									final int bitmapWidth = (int) (mDisplaySize.x - mDefaultOffsetX * 2);
									// The high-resolution bitmap covers only the visible page
									// area. On a 1080x1920 display with offsetY 261, it is 1080 by
									// 1398 pixels.
									final int bitmapHeight = (int) (mDisplaySize.y - mDefaultOffsetY * 2);
	
									/*
									 * Create the RMSurface from the bitmap.
									 */
									Bitmap bitmap = Bitmap.createBitmap(bitmapWidth,
											bitmapHeight, Bitmap.Config.ARGB_8888);
									try {
										mHiResSurface = new RMSurface(bitmap,
												"<<hires>>", m_orientation);
									} catch (IOException iox) {
										Log.e(TAG, "Could not allocate high resolution " +
												"RMSurface in PageView.onDraw()");
										iox.printStackTrace();
										return;
									}
	
									if (PageView.this.m_pageLocation.compareTo(ReadActivity.this.dlreader.currentBook.getCurrentLocation()) != 0) {
										ReadActivity.this.dlreader.currentBook.jumpToLocation(PageView.this.m_pageLocation);
									}
	
									/*
									 * Call the RMSDK to draw.
									 */
									Matrix currentMatrix = ReadActivity.this.dlreader.currentBook.getNavigationMatrix();
									// The book's navigation matrix is shared. It is swapped for
									// the current pan and zoom only for this draw and restored
									// right after, so other renders keep the default matrix.
									ReadActivity.this.dlreader.currentBook.setNavigationMatrix(getRMSDKMatrix());
									ReadActivity.this.dlreader.currentBook.draw(mHiResSurface);
									ReadActivity.this.dlreader.currentBook.setNavigationMatrix(currentMatrix);
	
									/*
									 * Post actions that must be taken on the ui
									 * thread.
									 */
									ReadActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											/*
											 * Post the high resolution image.
											 */
											mHiResView.setImageMatrix(mDefaultOffsetMatrix);
											// Setting the offset matrix places the visible-area
											// bitmap at the centring offset. The view is made
											// visible again after it was hidden during the
											// gesture.
											mHiResView.setImageBitmap(mHiResSurface.getBitmap());
											mHiResView.setVisibility(VISIBLE);
										}
									});
								}
							});
						}
					}
	
					/*
					 * Annotation surface drawing. Create the annotation canvas if it hasnt
					 * already been created.
					 */
					if (mAnnotationCanvas == null) {
						RMLog.d(TAG, "PageView.onDraw(): Creating annotation bitmap");
	
						Bitmap bitmap = Bitmap.createBitmap(mDisplaySize.x,
								mDisplaySize.y, Bitmap.Config.ARGB_8888);
						mAnnotationCanvas = new Canvas(bitmap);
						mAnnotationView.setImageBitmap(bitmap);
					}
	
					// Clear the annotation bitmap.
					mAnnotationCanvas.drawColor(Color.TRANSPARENT,
							PorterDuff.Mode.CLEAR);
	
					/*
					 * The bookmark and the pressed link are drawn in document space.
					 */
					mAnnotationCanvas.setMatrix(getPageMatrix());
	
					// The dog-ear is sized in document units by dividing by the default zoom, so
					// after the page matrix scales it back it is drawn at its bitmap size in the
					// page's top-right corner.
					if (mIsBookmarked) {
						Bitmap mBookmarkBitmap = ReadActivity.this.m_bookmarkBitmap;
						
						float top = 0;
						float left = mNaturalSize.width() - (mBookmarkBitmap.getWidth() / mDefaultZoomFactor);
						float right = mNaturalSize.width();
						float bottom = mBookmarkBitmap.getHeight() / mDefaultZoomFactor;
	
						RectF r = new RectF(left, top, right, bottom);
						mAnnotationCanvas.drawBitmap(mBookmarkBitmap, null, r, null);
					}
	
					if (m_highlightedLink != null) { // highlight any pressed
														// links
						RectF[] linkBoxes = m_highlightedLink.getRects();
						for (int i = 0; i < linkBoxes.length; i++) {
							mAnnotationCanvas.drawRoundRect(linkBoxes[i], 3, 3,
									linkPaint);
						}
					}
	
	
					// From here on, text boxes from the book adapter are drawn with the annotation
					// matrix.
					mAnnotationCanvas.setMatrix(getAnnotationMatrix());
	
					if (ReadActivity.this.m_searchResult != null) {
						/*
						 * If the search result is in the current canvas, it is drawn to the canvas.
						 */
						ArrayList<RectF> searchHighlightBoxes = 
								mBookAdapter.getTextBoxes(ReadActivity.this.m_searchResult, false);
						for (RectF rect : searchHighlightBoxes) {
							mAnnotationCanvas.drawRoundRect(rect, 3, 3, searchResultPaint);
						}
					}
	
					/*
					 * Draw each of the highlights of this page.
					 */
					for (RectF rect : mHighlightRects) {
						final float rounding = 3f;
	
						mAnnotationCanvas.drawRoundRect(rect, rounding, rounding,
								textHighlightPaint);
					}
	
					/*
					 * Draw the selected text, if it exists.
					 */
					if (ReadActivity.this.m_selectedText != null) {
						ArrayList<RectF> selectedRects = 
								mBookAdapter.getTextBoxes(ReadActivity.this.m_selectedText,
										false);
						for (RectF rect : selectedRects) {
							mAnnotationCanvas.drawRoundRect(rect, 3, 3,
									selectedTextPaint);
						}
	
						// While a highlight is being adjusted with the handles,
						// m_selectedHighlightRects holds that highlight's boxes and must not be
						// replaced by the selection's boxes.
						if (ReadActivity.this.m_handledHighlight == null) {
							ReadActivity.this.m_selectedHighlightRects = selectedRects;
						}
	
					}
	
					if (ReadActivity.this.m_selectedHighlightRects != null) {
	
						drawSelectionHandles(ReadActivity.this.m_selectedHighlightRects);
					}
				}
			} catch (OutOfMemoryError oom) {
				Log.e(TAG, "PageView.onDraw()--Caught OutOfMemoryError, exiting");
				// Running out of memory while allocating bitmaps ends the activity instead of
				// crashing.
				ReadActivity.this.finish();
			}
		}

		private void drawSelectionHandles(ArrayList<RectF> boundingRects) {
			if (boundingRects.size() > 0) {
				RectF firstRect, lastRect;
				// In right-to-left books the first box returned is the visual end of the
				// selection, so the two boxes are swapped to keep the leading handle on the left.
				if (ReadActivity.this.mBookAdapter.isRightToLeft()) {
					lastRect = boundingRects.get(0);
					firstRect = boundingRects.get(boundingRects.size() - 1);
				} else {
					firstRect = boundingRects.get(0);
					lastRect = boundingRects.get(boundingRects.size() - 1);
				}

				float selectionStartX = firstRect.left;
				float selectionStartY = firstRect.bottom;
				float selectionEndX = lastRect.right;
				float selectionEndY = lastRect.bottom;

				/*
				 * Draw the handles to indicate text selection. These handles
				 * are sensitive to canvas zoom, so their sizes will shrink when
				 * users zoom in.
				 */
				Bitmap handleStart = BitmapFactory.decodeResource(getResources(),
						R.drawable.text_select_handle_left);
				// The handle bitmaps are shrunk by the zoom, so they keep a constant size on
				// screen while the canvas is magnified. At zoom 2, a 44 px bitmap is drawn at 22
				// canvas units.
				handleStart = Bitmap.createScaledBitmap(handleStart,
						(int) (handleStart.getWidth() / mCurrZoomFactor),
						(int) (handleStart.getHeight() / mCurrZoomFactor), false);
				mAnnotationCanvas.drawBitmap(handleStart, selectionStartX - handleStart.getWidth(),
						selectionStartY, new Paint());

				Bitmap handleEnd = BitmapFactory.decodeResource(getResources(),
						R.drawable.text_select_handle_right);
				handleEnd = Bitmap.createScaledBitmap(handleEnd, (int) (handleEnd
						.getWidth() / mCurrZoomFactor), (int) (handleEnd.getHeight() / mCurrZoomFactor),
						false);
				mAnnotationCanvas.drawBitmap(handleEnd, selectionEndX, selectionEndY, new Paint());

				/*
				 * Grow the selection handle hit boxes to at least 48dp.
				 */
				final int minimumDP = 48;
				float origBoxWidth = handleStart.getWidth();
				float origBoxHeight = handleStart.getHeight();
				float heightPadding, widthPadding;
				int dpi = metrics.densityDpi;

				// The handle size is converted from pixels to dp, where density is dpi / 160. The
				// padding is what brings each side up to 48 dp. At 320 dpi a 44 px handle is 22
				// dp, so the padding is 13 dp, or 26 px each side, and the box becomes 96 px,
				// which is 48 dp.
				origBoxWidth = origBoxWidth / (dpi / 160f);
				origBoxHeight = origBoxHeight / (dpi / 160f);
				widthPadding = (minimumDP - origBoxWidth) / 2.0f;
				heightPadding = (minimumDP - origBoxHeight) / 2.0f;
				widthPadding = widthPadding * (dpi / 160f);
				heightPadding = heightPadding * (dpi / 160f);

				// Handles already larger than 48 dp get no padding. Negative padding would shrink
				// the hit box.
				if (widthPadding < 0) {
					widthPadding = 0;
				}
				if (heightPadding < 0) {
					heightPadding = 0;
				}

				ReadActivity.this.mOrigHandleBoxWidth = handleStart
						.getWidth() + 2 * widthPadding;
				ReadActivity.this.mOrigHandleBoxHeight = handleStart
						.getHeight() + 2 * heightPadding;

				// Scale the padding with the zoom.
				widthPadding = widthPadding / mCurrZoomFactor;
				heightPadding = heightPadding / mCurrZoomFactor;

				ReadActivity.this.m_leadingHandleBox = new RectF();
				ReadActivity.this.m_leadingHandleBox.set(selectionStartX
						- handleStart.getWidth() - widthPadding,
						selectionStartY - heightPadding, selectionStartX
								+ widthPadding, selectionStartY
								+ handleStart.getHeight() + heightPadding);

				ReadActivity.this.m_trailingHandleBox = new RectF();
				ReadActivity.this.m_trailingHandleBox.set(selectionEndX - widthPadding,
						selectionEndY - heightPadding, selectionEndX
								+ handleEnd.getWidth() + widthPadding,
						selectionEndY + handleEnd.getHeight() + heightPadding);
			}
		}

		protected void displayContextMenuNearText(final QuickAction action,
				final TextRange text) {
			/*
			 * Show the text range action near the selected text rectangles.
			 */
			ArrayList<RectF> rects = mBookAdapter.
					getTextBoxes(text, false);
			if (rects != null && !rects.isEmpty()) {
				RectF selectedTextRect = rects.get(0);
				getAnnotationMatrix().mapRect(selectedTextRect);

				/*
				 * Store the text range so that we know where our modifications
				 * should take place.
				 */
				setLastContextMenuAnchor(text);

				/*
				 * Show the text action relative to the page.
				 */
				Bitmap handleStart = BitmapFactory.decodeResource(getResources(),
						R.drawable.text_select_handle_left);

				action.show(m_pageTurner.getCurrentView(), selectedTextRect,
						handleStart.getHeight());
			}
		}

		public class PVGestureListener extends
				GestureDetector.SimpleOnGestureListener implements
				ScaleGestureDetector.OnScaleGestureListener, 
				LongTouchDetector.OnLongTouchListener {

			boolean mInLinkBox = false;

			boolean mInBookmarkBox = false;

			int mBoxNum = -1;

			private float mScaleFocusX = 0.0f;

			private float mScaleFocusY = 0.0f;

			@Override
			public boolean onDown(MotionEvent event) {
				// check for a link press
				float x, y;
				x = event.getX();
				y = event.getY();

				mInLinkBox = findLinkHit(x, y);
				mInBookmarkBox = bookmarkHitTest(x, y);

				/*
				 * Selection handles are accessible during touch down.
				 */
				RMLog.d(TAG, "onDown(): x, y: " + x + ", " + y);

				if (PageView.this.mPageType != PageViewType.REFLOW_PDF) {
					// Convert screen coordinates to page coordinates,
					// taking into account pan and zoom.
					Display display = ReadActivity.this
							.getWindowManager().getDefaultDisplay();

					int scrWidth = display.getWidth();
					int scrHeight = display.getHeight();

					// This reduces to x / zoom - panX / zoom because the screen width cancels.
					// With global zoom 2, a tap at x 600 and panX -400 gives 300 + 200 = 500.
					x = (((x / scrWidth) * (scrWidth / ReadActivity.this.mGlobalZoomFactor)) - (mCurrPanX / ReadActivity.this.mGlobalZoomFactor));
					y = (((y / scrHeight) * (scrHeight / ReadActivity.this.mGlobalZoomFactor)) - (mCurrPanY / ReadActivity.this.mGlobalZoomFactor));

					// Account for the centering of a page smaller than the screen.
					final float scaledWidth = mNaturalSize.width()
							* mCurrZoomFactor * mDefaultZoomFactor;
					final float scaledHeight = mNaturalSize.height()
							* mCurrZoomFactor * mDefaultZoomFactor;
					// A page narrower than the screen is centred, so half the empty margin, in
					// zoomed units, is taken off. For screen 1080, scaled width 880 and zoom 1, x
					// moves left by 100.
					if (scaledWidth < scrWidth) {
						x -= ((scrWidth - scaledWidth) / (mCurrZoomFactor * 2));
					}

					if (scaledHeight < scrHeight) {
						y -= ((scrHeight - scaledHeight) / (mCurrZoomFactor * 2));
					}

					if (ReadActivity.this.m_selectedHighlightRects != null) {
						// The handle boxes are hit tested in the page coordinates computed above,
						// not in the raw touch coordinates.
						final TouchedHandle boxNum = testSelectionHandleHit(x, y);

						if (boxNum == TouchedHandle.LEADING_HANDLE) {
							ReadActivity.this.m_touchedHandleBox = TouchedHandle.LEADING_HANDLE;
							setInitialSelectedText(ReadActivity.this.m_selectedText);
							// disable page turning so the handle can be dragged
							m_pageTurner.disablePageTurning();
						} else if (boxNum == TouchedHandle.TRAILING_HANDLE) {
							ReadActivity.this.m_touchedHandleBox = TouchedHandle.TRAILING_HANDLE;
							setInitialSelectedText(ReadActivity.this.m_selectedText);
							// disable page turning so the handle can be dragged
							m_pageTurner.disablePageTurning();
						}
					}
				}

				return true;
			}

			@Override
			public boolean onScroll(final MotionEvent e1,
					final MotionEvent e2, float distanceX, float distanceY) {

				if (mIsZooming) {
					return false;
				} else {
					mIsPanning = true;
				}

				float x = e2.getX();
				float y = e2.getY();
				if (mInLinkBox) {
					mInLinkBox = verifyLinkHit(x, y);
				} else if (mInBookmarkBox) {
					mInBookmarkBox = bookmarkHitTest(x, y);
				}

				boolean handleMoved = false;
				boolean useHandleBoxDuringHighlightChange = false;
				TextRange tStart = ReadActivity.this.getInitialSelectedText();
				if (ReadActivity.this.m_touchedHandleBox != null) {
					ReadActivity.this.textAction.dismiss();
					// Without an initial selection, the drag is adjusting a tapped highlight, and
					// m_handledHighlight is used as the base.
					if (tStart == null) {
						tStart = ReadActivity.this.m_handledHighlight;
						useHandleBoxDuringHighlightChange = true;
					}
					handleMoved = true;
				}

				if (handleMoved) {
					boolean resetBoundaryLocation = false;

					/*
					 * Offset the touch point by the handle box size to find
					 * the word the dragged handle points to.
					 */
					float wordX;
					float wordY;
					if (ReadActivity.this.m_touchedHandleBox
							.equals(TouchedHandle.TRAILING_HANDLE)) {
						// The touch point is moved off the handle by one handle-box size, toward
						// the text, so the word found is the one the handle points at and not the
						// one under the finger.
						wordX = x - ReadActivity.this.mOrigHandleBoxWidth;
						wordY = y - ReadActivity.this.mOrigHandleBoxHeight;
					} else {
						wordX = x + ReadActivity.this.mOrigHandleBoxWidth;
						wordY = y - ReadActivity.this.mOrigHandleBoxHeight;
					}

					TextRange tEnd = getSingleWord(wordX, wordY);

					if (tEnd != null && tStart != null) {
						String tSL = tStart.getStartLocation();
						String tSE = tStart.getEndLocation();
						String tEL = tEnd.getStartLocation();
						String tEE = tEnd.getEndLocation();

						boolean beforeStart = mBookAdapter.compareLocations(tEL, tSL) < 0;
						boolean afterStart = mBookAdapter.compareLocations(tEL, tSL) > 0;
						boolean beforeEnd = mBookAdapter.compareLocations(tEE, tSE) < 0;
						boolean afterEnd = mBookAdapter.compareLocations(tEE, tSE) > 0;

						TextRange selectedRange = null;

						// if both the same just assign and carry on
						if (tEL.equals(tSL) && tEE.equals(tSE)) {
							selectedRange = tStart;
						} else if (beforeStart) {
							// When a handle is dragged past the other end of the range, the
							// handles swap roles. The initial range is then reset so later moves
							// extend from the new anchor.
							if (ReadActivity.this.m_touchedHandleBox == TouchedHandle.TRAILING_HANDLE) {
								// The trailing handle crossed the start, so
								// it becomes the leading handle.
								selectedRange = new TextRange(tEL, tSL);
								resetBoundaryLocation = true;
								ReadActivity.this.m_touchedHandleBox = 
									TouchedHandle.LEADING_HANDLE;
							} else {
								// extend the beginning
								selectedRange = new TextRange(tEL, tSE);
							}
						} else if (afterStart && beforeEnd) {
							if (ReadActivity.this.m_touchedHandleBox == TouchedHandle.LEADING_HANDLE) {
								selectedRange = new TextRange(tEL, tSE);
							} else if (ReadActivity.this.m_touchedHandleBox == TouchedHandle.TRAILING_HANDLE) {
								selectedRange = new TextRange(tSL, tEE);
							}
						} else if (afterEnd) {
							if (ReadActivity.this.m_touchedHandleBox == TouchedHandle.LEADING_HANDLE) {
								// The leading handle crossed the end, so it
								// becomes the trailing handle.
								selectedRange = new TextRange(tSE, tEE);
								resetBoundaryLocation = true;
								ReadActivity.this.m_touchedHandleBox = 
									TouchedHandle.TRAILING_HANDLE;
							} else {
								// extend the end
								selectedRange = new TextRange(tSL, tEE);
							}
						}

						if (selectedRange != null) {
							if (useHandleBoxDuringHighlightChange) {
								// The old boxes of the highlight being adjusted are replaced in
								// the view's list, so the highlight is redrawn at its new range
								// before any change is saved.
								PageView.this.mHighlightRects
									.removeAll(ReadActivity.this.m_selectedHighlightRects);
								ReadActivity.this.m_handledHighlight = 
									selectedRange;
								ReadActivity.this.m_selectedHighlightRects = 
									mBookAdapter.getTextBoxes(
										ReadActivity.this.m_handledHighlight,
										false);
								ReadActivity.this.m_highlightChangedByHandles = true;
								PageView.this.mHighlightRects
									.addAll(ReadActivity.this.m_selectedHighlightRects);
							} else {
								ReadActivity.this.setSelectedText(selectedRange);
								if (resetBoundaryLocation) {
									ReadActivity.this.setInitialSelectedText(selectedRange);
								}
							}
						}
					}
				} else {
					// Pan the page.
					PointF p = constrainPanning(distanceX,
							distanceY);
					// The matrix and the pan fields are moved by the same constrained amount.
					mCurrMatrix.postTranslate(-p.x, -p.y);
					mCurrPanX += -p.x;
					mCurrPanY += -p.y;
				}

				m_needsRedraw = true;
				ViewCompat.postInvalidateOnAnimation(m_page);

				boolean retval = mInLinkBox || mInBookmarkBox || handleMoved;

				// A scroll that is neither on a link, on the bookmark nor a handle drag clears any
				// selection.
				if (!retval) {
					ReadActivity.this.clearSelectionHandles();
				}

				return retval;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {

				Log.w(TAG, "zzzz onSingleTapConfirmed " + ReadActivity.this.mBookAdapter.getCurrentLocation());
				boolean retval = false;
				TextRange selectedText = null;
				float x = event.getX();
				float y = event.getY();

				/*
				 * If touching the selected text, display a text action tied to
				 * the current selection.
				 */
				if (ReadActivity.this.m_selectedText != null) {
					ArrayList<RectF> selectedTextRects = 
						mBookAdapter.getTextBoxes(ReadActivity.this.m_selectedText,
							false);
					boolean touchedSelection = false;
					for (RectF rect : selectedTextRects) {
						getAnnotationMatrix().mapRect(rect);
						if (rect.contains(x, y)) {
							touchedSelection = true;
							break;
						}
					}
					if (touchedSelection) {
						selectedText = ReadActivity.this.m_selectedText;

						addCreateHighlightActionItems(ReadActivity.this.textAction);
						displayContextMenuNearText(ReadActivity.this.textAction,
								selectedText);
					} else {
						ReadActivity.this.setSelectedText(null);
					}
					retval = true;
				}

				if ((mPageType == PageViewType.EPUB)
						|| (mPageType == PageViewType.STANDARD_PDF)) {
					/*
					 * Iterate through the highlights and compare their
					 * rectangles with the tapped point.
					 */
					TextRange tappedHighlight = null;
					// Highlight boxes are mapped to screen space one by one, and the first
					// highlight containing the tap wins.
					for (ReaderAnnotation highlight : mHighlights) {
						TextRange highlightRange = new TextRange(highlight
								.getStartLocation(), highlight.getEndLocation());
						ArrayList<RectF> highlightRects = mBookAdapter.
								getTextBoxes(highlightRange, false);

						for (RectF rect : highlightRects) {
							getAnnotationMatrix().mapRect(rect);
							if (rect.contains(x, y)) {
								tappedHighlight = highlightRange;
								break;
							}
						}

						// Short-circuit if the highlight was found.
						if (tappedHighlight != null) {
							break;
						}
					}

					/*
					 * Display the modify action for the tapped highlight.
					 */
					if (tappedHighlight != null) {
						addModifyHighlightActionItems(ReadActivity.this.textAction);
						displayContextMenuNearText(ReadActivity.this.textAction,
								tappedHighlight);

						/*
						 * Show the selection handles around the tapped highlight.
						 */
						TextRange highlightRange = new TextRange(tappedHighlight
								.getStartLocation(), tappedHighlight
								.getEndLocation());

						ArrayList<RectF> highlightRects = 
							mBookAdapter.getTextBoxes(highlightRange, false);
						ReadActivity.this.m_selectedHighlightRects = highlightRects;
						ReadActivity.this.m_handledHighlight = highlightRange;
						PageView.this.invalidate();

						retval = true;
					} else if (ReadActivity.this.m_leadingHandleBox != null
							&& ReadActivity.this.m_trailingHandleBox != null) {
						TouchedHandle bounds = testSelectionHandleHit(x, y);

						if (bounds == null) {
							ReadActivity.this.clearSelectionHandles();
						}
						retval = true;
					}
				}

				if (mInLinkBox) {
					if (verifyLinkHit(x, y)) {
						m_pageTurner.dismissNavigationBar();
						// Follow the link.
						String dest = m_highlightedLink.getData();

						// Internal links jump inside the book. URI links open their destination
						// with ACTION_VIEW, and an error is shown when no app can handle it.
						if (m_highlightedLink.getType() == RMLinkInfo.RMLinkInfoTypes.INTERNAL) {

							Log.w(TAG, "zzzz onSingleTapConfirmed !!!!!");
							m_pageTurner.setCurrentPage(dest);
						} else if (m_highlightedLink.getType() == RMLinkInfo.RMLinkInfoTypes.URI) {

							try {
								PageView.this.getContext().startActivity(
										new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(dest)));
							} catch (ActivityNotFoundException anfe) {
								showErrorBox(getString(R.string.bad_web_URI) + ' ' + dest);
							}
						}

						m_highlightedLink = null;
						PageView.this.invalidate();
						retval = true;
					}
					mInLinkBox = false;
					mBoxNum = -1;
				} else if (mInBookmarkBox) {
					if (bookmarkHitTest(x, y)) {
						m_pageTurner.dismissNavigationBar();
						ReadActivity.this.toggleBookmark();

						PageView.this.invalidate();
						retval = true;
					}
					mInBookmarkBox = false;
				}

				if (!retval) {
					// A tap that nothing above used is passed to the event listener.
					retval = mEventListener.onUnhandledSingleTap(event);
				}

				Log.w(TAG, "zzzz onSingleTapConfirmed END ok"+ ReadActivity.this.mBookAdapter.getCurrentLocation());
				return retval;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// pass the event on to the long touch detector
				mLongTouchDetector.onLongPressTriggered(e);
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				boolean retVal = true;

				// Pinch zoom is allowed only for standard PDF pages. Returning false ignores the
				// rest of the gesture.
				if (PageView.this.mPageType != PageViewType.STANDARD_PDF) {
					retVal = false;
				} else {
					mScaleFocusX = detector.getFocusX();
					mScaleFocusY = detector.getFocusY();

					PageView.this.mIsZooming = true;
				}

				return retVal;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {

				boolean retval = true;
				float factor;
				factor = detector.getScaleFactor();

				// keep things within the min-max range
				factor = constrainScaling(factor);

				mCurrMatrix.postScale(factor, factor, mScaleFocusX,
						mScaleFocusY);
				// mCurrZoomFactor must be multiplied by the same constrained factor that went into
				// the matrix. The field and the matrix stay equal only while every change goes
				// through both.
				mCurrZoomFactor *= factor;

				// scale the pan offset around the focus point:
				// newx - center = (oldx - center) * factor
				mCurrPanX = (((mCurrPanX - mScaleFocusX) * factor) + mScaleFocusX);
				// The pan offset is scaled around the focus point, so the point under the fingers
				// stays still. With pan -100, focus 200 and factor 2, the new pan is (-300 * 2) +
				// 200 = -400.
				mCurrPanY = (((mCurrPanY - mScaleFocusY) * factor) + mScaleFocusY);

				float width = mNaturalSize.width() * mCurrZoomFactor
						* mDefaultZoomFactor;
				float height = mNaturalSize.height() * mCurrZoomFactor
						* mDefaultZoomFactor;

				// Each edge clamp translates the matrix by the negated pan before zeroing the
				// field, so the matrix and mCurrPanX/Y describe the same offset.
				if (mCurrPanX > 0) {
					mCurrMatrix.postTranslate(-mCurrPanX, 0);
					mCurrPanX = 0;
				}

				if ((mCurrPanX + width) < mDisplaySize.x) {
					mCurrMatrix.postTranslate(-mCurrPanX, 0);
					mCurrPanX = 0;
				}

				if (mCurrPanY > 0) {
					mCurrMatrix.postTranslate(0, -mCurrPanY);
					mCurrPanY = 0;
				}

				if ((mCurrPanY + height) < mDisplaySize.y) {
					mCurrMatrix.postTranslate(0, -mCurrPanY);
					mCurrPanY = 0;
				}

				m_needsRedraw = true;

				View view = m_page;
				ViewCompat.postInvalidateOnAnimation(view);

				return retval;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mEventListener.onScaleChanged(mCurrZoomFactor);
				// The final zoom becomes the global zoom and is saved, so the next page views
				// start at it.
				ReadActivity.this.mGlobalZoomFactor = mCurrZoomFactor;
				ReadActivity.this.updateLastPanZoomPosition();
				mIsZooming = false;
				mHasZoomed = mPageType == PageViewType.STANDARD_PDF ;
			}

			@Override
			public boolean onLongTouchStarted(MotionEvent event) {
				boolean retval = false;
				TextRange selectedText = null;

				// we don't support selection in reflow
				if (PageView.this.mPageType != PageViewType.REFLOW_PDF) {
					/*
					 * Check for a word-based selection around the long press
					 * area.
					 */
					selectedText = getSingleWord(event.getX(), event.getY());

					/*
					 * Change the current selection, and notify the PageView to
					 * redraw.
					 */
					if (selectedText != null) {
						// The old selection and handles are cleared before the new word becomes
						// the initial selection.
						ReadActivity.this.clearSelectionHandles();

						retval = true;
						ReadActivity.this.setInitialSelectedText(selectedText);

						// disable page turning so the selection can be dragged
						m_pageTurner.disablePageTurning();

						ViewCompat.postInvalidateOnAnimation(PageView.this);
					}
				}

				return retval;
			}

			@Override
			public boolean onLongTouchCompleted(MotionEvent event) {
				boolean retval = false;

				if (ReadActivity.this.getInitialSelectedText() != null) {
					PageView.this.completeTextSelection();
					retval = true;
				}

				ReadActivity.this.m_pageTurner.enablePageTurning();
				return retval;
			}

			@Override
			public boolean onLongDragMoved(MotionEvent event) {
				boolean retval = false;

				/*
				 * If the adjusting of a text range around a word began, the
				 * initial selected text is needed as a base to adjust from.
				 */
				TextRange tStart = ReadActivity.this.getInitialSelectedText();
				if (tStart != null) {
					retval = true;
					TextRange tEnd = PageView.this
							.getSingleWord(event.getX(), event.getY());

					if (tEnd != null) {
						String tSL = tStart.getStartLocation();
						String tSE = tStart.getEndLocation();

						// The selection grows from the initial word toward the dragged word. A
						// word inside the initial one leaves the selection unchanged.
						TextRange selectedRange;
						String tEL = tEnd.getStartLocation();
						String tEE = tEnd.getEndLocation();

						PageView.this.debug(tStart, tStart);
						PageView.this.debug(tEnd, tEnd);

						// if both the same just assign and carry on
						if (tEL.equals(tSL) && tEE.equals(tSE)) {
							selectedRange = tStart;
						} else if (ReadActivity.this.mBookAdapter
								.compareLocations(tEL, tSL) < 0) {
							// The word is located before our initial word
							selectedRange = new TextRange(tEL, tSE);
						} else if (ReadActivity.this.mBookAdapter
								.compareLocations(tSE, tEE) < 0) {
							selectedRange = new TextRange(tSL, tEE);
						} else {
							// The word is inside the initial word
							selectedRange = null;
						}

						if (selectedRange != null) {
							ReadActivity.this
									.setSelectedText(selectedRange);
						}

						ViewCompat.postInvalidateOnAnimation(PageView.this);
					}
				}

				return retval;
			}

			@Override
			public boolean onLongDragCompleted(MotionEvent event) {
				boolean retval = false;
				if (ReadActivity.this.getInitialSelectedText() != null) {

					PageView.this.completeTextSelection();
					retval = true;
				}

				ReadActivity.this.m_pageTurner.enablePageTurning();
				return retval;
			}

			// non-interface helper functions
			public void checkMotionEnded(MotionEvent ev) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					// notify the activity of where we finished dragging to
					mEventListener.onPanChanged(mCurrPanX, mCurrPanY);
					// The final pan is shared with new page views and saved when the finger lifts.
					ReadActivity.this.mGlobalPanX = mCurrPanX;
					ReadActivity.this.mGlobalPanY = mCurrPanY;
					if (mIsPanning) {
						mIsPanning = false;
						mHasPanned = PageView.this.mPageType == PageViewType.STANDARD_PDF ;
					}
		
					ReadActivity.this.updateLastPanZoomPosition();
					ReadActivity.this.m_touchedHandleBox = null;
					ReadActivity.this.m_pageTurner.enablePageTurning();

					TextRange tStart = ReadActivity.this
							.getInitialSelectedText();
					if (tStart != null) {
						PageView.this.completeTextSelection();
					}
				}
			}

			private float constrainScaling(float scaleFactor) {
				float newFactor = scaleFactor;
				float zoom = PageView.this.mCurrZoomFactor
						* scaleFactor;

				// The factor is changed so the resulting zoom lands exactly on the limit. At zoom
				// 4.0 a factor of 1.5 would give 6.0, so it becomes 1.25. At zoom 1.0 any
				// shrinking factor becomes 1.0.
				if (zoom <= ZOOM_MIN) {
					newFactor = ZOOM_MIN / PageView.this.mCurrZoomFactor;
				} else if (zoom >= ZOOM_MAX) {
					newFactor = ZOOM_MAX / PageView.this.mCurrZoomFactor;
				}

				return newFactor;
			}

			protected PointF constrainPanning(float distanceX, float distanceY) {
				// Make adjustments and constrain the floats.
				float width = mNaturalSize.width() * mCurrZoomFactor
						* mDefaultZoomFactor;
				float height = mNaturalSize.height() * mCurrZoomFactor
						* mDefaultZoomFactor;
				float temp;

				temp = mCurrPanX - distanceX;
				// The returned distance is the amount actually applied by the caller, as pan -=
				// distance. When the page fits across the screen, returning the current pan resets
				// it to 0.
				if (width <= mDisplaySize.x) {
					// hold it at the current location
					distanceX = mCurrPanX;
					// The edge callbacks let the listener know which page edges are visible, for
					// example so a swipe can turn the page. mEventListener may be null here,
					// unlike in onScaleEnd and checkMotionEnded.
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageLeftEdgeVisible(true);
						PageView.this.mEventListener.onPageRightEdgeVisible(true);
					}
				} else if (temp > 0) {
					distanceX = mCurrPanX;
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageLeftEdgeVisible(true);
						PageView.this.mEventListener.onPageRightEdgeVisible(false);
					}
				} else if (temp < (mDisplaySize.x - width)) {
					// Overshooting the far edge is cut to the amount that lands exactly on it.
					// With screen 1080, width 2160, pan -1000 and distance 200, the result is 80,
					// leaving the pan at -1080.
					distanceX = mCurrPanX - (mDisplaySize.x - width);
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageLeftEdgeVisible(false);
						PageView.this.mEventListener.onPageRightEdgeVisible(true);
					}
				} else {
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageLeftEdgeVisible(false);
						PageView.this.mEventListener.onPageRightEdgeVisible(false);
					}
				}

				temp = mCurrPanY - distanceY;
				if (height <= mDisplaySize.y) {
					// hold it at the current location
					distanceY = mCurrPanY;
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageTopEdgeVisible(true);
						PageView.this.mEventListener.onPageBottomEdgeVisible(true);
					}
				} else if (temp > 0) {
					distanceY = mCurrPanY;
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageTopEdgeVisible(true);
						PageView.this.mEventListener.onPageBottomEdgeVisible(false);
					}
				} else if (temp < (mDisplaySize.y - height)) {
					distanceY = mCurrPanY - (mDisplaySize.y - height);
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageTopEdgeVisible(false);
						PageView.this.mEventListener.onPageBottomEdgeVisible(true);
					}
				} else {
					if (PageView.this.mEventListener != null) {
						PageView.this.mEventListener.onPageTopEdgeVisible(false);
						PageView.this.mEventListener.onPageBottomEdgeVisible(false);
					}
				}

				return new PointF(distanceX, distanceY);
			}

			private boolean findLinkHit(float x, float y) {
				// The touch is mapped into document space before testing link boxes. The matched
				// box index is kept so verifyLinkHit can check the same box later.
				mBoxNum = -1;
				float pts[] = { x, y };

				// map the point to document space
				getInversePageMatrix().mapPoints(pts);
				float x2 = pts[0];
				float y2 = pts[1];

				for (int i = 0; m_Links != null && i < m_Links.length; i++) {
					RMLinkInfo l = PageView.this.m_Links[i];
					RectF r[] = l.getRects();
					for (int j = 0; r != null && j < r.length; j++) {
						if (r[j].contains(x2, y2)) {
							mBoxNum = j;
							PageView.this.m_highlightedLink = l;
							PageView.this.invalidate();

							return true;
						}
					}
				}

				return false;
			}

			private boolean verifyLinkHit(float x, float y) {
				// A link stays pressed only while the touch remains inside the box found in
				// onDown. Leaving it clears the link highlight for good.
				boolean retval = true;

				float pts[] = { x, y };

				// map the point to document space
				getInversePageMatrix().mapPoints(pts);
				float x2 = pts[0];
				float y2 = pts[1];

				// check that we are still on the pressed link box
				if (mInLinkBox && mBoxNum >= 0) {
					RMLinkInfo l = PageView.this.m_highlightedLink;
					RectF r[] = l.getRects();
					if (!r[mBoxNum].contains(x2, y2)) {
						mBoxNum = -1;
						PageView.this.m_highlightedLink = null;
						PageView.this.invalidate();
						retval = false;
					}
				} else {
					retval = false;
				}

				return retval;
			}

			private boolean bookmarkHitTest(float x, float y) {
				Point bM = ReadActivity.this.m_bookmarkHitBoxSize;

				// The bookmark hit box is the top-right corner of the centred page, bM.x by bM.y
				// screen pixels.
				RectF hBox = new RectF(PageView.this.mDisplaySize.x - PageView.this.mDefaultOffsetX - bM.x, PageView.this.mDefaultOffsetY,
						PageView.this.mDisplaySize.x - PageView.this.mDefaultOffsetX, PageView.this.mDefaultOffsetY + bM.y);
				return hBox.contains((int) x, (int) y);
			}
		}

		/**
		 * Used to debug.
		 * 
		 * @param location
		 * @param location2
		 */
		private void debug(TextRange location, TextRange location2) {
			String text = (mBookAdapter
					.getTextAtLocation(location.getStartLocation(),
									location2.getEndLocation()));
			RMLog.d(TAG, "Text to highlight: ["
					+ text + "]"
					+ Double.toString(mBookAdapter.getCurrentPageNumber()));
		}

		/**
		 * Used as a convenience function when the user taps a text highlight or
		 * selection.
		 * 
		 * @param action
		 */
		private void addCreateHighlightActionItems(final QuickAction action) {
			action.removeAllActionItems();

			action.addActionItem(ReadActivity.this.createHighlightAction);
		}

		/**
		 * Used as a convenience function when the user taps a text highlight or
		 * selection.
		 * 
		 * @param action
		 */
		private void addModifyHighlightActionItems(final QuickAction action) {
			action.removeAllActionItems();

			action.addActionItem(ReadActivity.this.deleteHighlightAction);
			action.addActionItem(ReadActivity.this.editHighlightAction);
		}

		/**
		 * Completes a touch event based selection operation, which includes
		 * displaying the text action (for highlighting, defining, etc).
		 */
		protected void completeTextSelection() {
			if (ReadActivity.this.getInitialSelectedText() != null) {
				TextRange selectedText = ReadActivity.this.getSelectedText();
				/*
				 * Retrieve all highlights intersecting with the selected text.
				 */
				ArrayList<Annotation> overlappedHighlights = new ArrayList<Annotation>();
				for (ReaderAnnotation highlight : mHighlights) {
					TextRange highlightRange = new TextRange(highlight.getStartLocation(),
						highlight.getEndLocation());
					if (TextRange.intersects(mBookAdapter, highlightRange, selectedText)) {
						overlappedHighlights.add(highlight);
					}
				}

				/*
				 * Offer the correct actions based on the set of intersections
				 * that were created above.
				 */
				if (overlappedHighlights.size() == 0) {
					// Selection contains no highlights.
					addCreateHighlightActionItems(ReadActivity.this.textAction);
				} else if (overlappedHighlights.size() == 1) {
					Annotation highlight = overlappedHighlights.get(0);
					TextRange highlightRange = new TextRange(highlight.getStartLocation(),
							highlight.getEndLocation());

					// With one overlapping highlight, a selection that goes past it offers create
					// and delete. A selection inside or equal to it offers only delete.
					switch (TextRange.compareSets(mBookAdapter, highlightRange,
							selectedText)) {
					case Subset:
					case Intersection:
						// Selection overlaps a single highlight.
						ReadActivity.this.textAction.removeAllActionItems();

						ReadActivity.this.textAction
								.addActionItem(ReadActivity.this.createHighlightAction);
						ReadActivity.this.textAction
								.addActionItem(ReadActivity.this.deleteHighlightAction);
						break;
					case Equivalent:
					case Superset:
						// Selection contains only highlights.
						ReadActivity.this.textAction.removeAllActionItems();

						ReadActivity.this.textAction
								.addActionItem(ReadActivity.this.deleteHighlightAction);
						break;
					default:
						Log.w(TAG, "Unexpected TextRange comparison result!");
						throw new AssertionError(
								"Highlight and selectedText must overlap.");
					}
				} else {
					// Selection contains more than one highlight.
					ReadActivity.this.textAction.removeAllActionItems();

					ReadActivity.this.textAction
							.addActionItem(ReadActivity.this.createHighlightAction);
					ReadActivity.this.textAction
							.addActionItem(ReadActivity.this.deleteHighlightAction);
				}

				// Check for Dictionary API key. Add an item if it exists.
				String apiKey = dlreader
						.getOnlineDictionaryLookupAPIKey();
				if (!TextUtils.isEmpty(apiKey)) {
					ReadActivity.this.textAction
							.addActionItem(ReadActivity.this.defineTextAction);
				}

				/*
				 * The final step, showing the text action near the selected
				 * text.
				 */
				displayContextMenuNearText(ReadActivity.this.textAction, selectedText);

				// The initial selection is cleared last, so a further ACTION_UP or drag end does
				// not show the action again.
				ReadActivity.this.setInitialSelectedText(null);
			}
		}

		/**
		 * Single swipes, drags, and taps are processed here.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event is passed to all three detectors, with none short-circuited. The event
			// is reported handled if any of them used it.
			boolean retval = mLongTouchDetector.onTouchEvent(event);

			if (!mScaleGestureDetector.onTouchEvent(event)){
				if (retval) {
					retval = true;
				} else {
					retval = false;
				}
			} else {
				retval = true;
			}
			if (!mGestureDetector.onTouchEvent(event)) {
				if (retval) {
					retval = true;
				} else {
					retval = false;
				}
			} else {
				retval = true;
			}

			// This runs for every event, so pan state is saved and page turning is enabled again
			// on every ACTION_UP, whichever detector handled the gesture.
			mGestureListener.checkMotionEnded(event);

			return retval;
		}

		/**
		 * Returns a selection of text associated around a particular word. This
		 * is used in both the long-press and long-press-drag callbacks.
		 * 
		 * @param x
		 *            The x value of the point to test.
		 * @param y
		 *            The y value of the point to test.
		 * @return A TextRange of either null or a known size.
		 */
		private TextRange getSingleWord(float x, float y) {
			TextRange retVal = null;

			switch (ReadActivity.this.dlreader.currentBook.getMimeType()) {
			case EPUB: {
				String hitLocation = null;

				hitLocation = mBookAdapter.hitTest(x, y, RMHitTestFlags.NONE);

				Log.w(TAG, "zzzz hit currentlocation book page" + PageView.this.mBookAdapter.getBook().getCurrentPageNumber());
				Log.w(TAG, "zzzz hit currentlocation book" + PageView.this.mBookAdapter.getBook().getCurrentLocation());
				Log.w(TAG, "zzzz hit currentlocation" + PageView.this.mBookAdapter.getCurrentLocation());

				Log.w(TAG, "zzzz hit pos x " + x + " y " + y);
				Log.w(TAG, "zzzz hit l"+ hitLocation);
				Log.w(TAG, "zzzz hit s"+ PageView.this.mBookAdapter.getStartOfCurrentScreen());
				Log.w(TAG, "zzzz hit e"+ PageView.this.mBookAdapter.getEndOfCurrentScreen());

				if (!TextUtils.isEmpty(hitLocation)) {
					RMLocation hitlocation = null;
					RMContentIterator backwardIterator = null;
					RMContentIterator forwardIterator = null;
					RMLocation startLocation = null;
					RMLocation endLocation = null;
					int direction = RMContentIteratorFlags.NONE;

					/*
					 * Look for the ends of the word, starting from an
					 * RMLocation for the hit.
					 */
					try {
						hitlocation = mBookAdapter.getLocationFromBookmark(hitLocation);
					} catch (Exception e) {
						Log.e(TAG, "Exception thrown creating RMLocation!", e);
						return null;
					}

					/*
					 * Backward test phase.
					 */
					String backText = "";
					backwardIterator = mBookAdapter.getContentIterator(hitlocation);

					// Walking back stops at the first empty or non-letter-or-digit character. The
					// iterator then sits at the start of the word, and the forward walk below
					// stops at its end.
					do {
						backText = RMContentIteratorThreadAdapter.previous(backwardIterator, direction);
					} while (!(TextUtils.isEmpty(backText)) && Character.isLetterOrDigit(backText.charAt(0)));

					startLocation = RMContentIteratorThreadAdapter.getCurrentLocation(backwardIterator);

					/*
					 * Forward test phase.
					 */
					String forwardText = "";
					forwardIterator = mBookAdapter.getContentIterator(hitlocation);

					do {
						forwardText = RMContentIteratorThreadAdapter.next(forwardIterator, direction);
					} while (!(TextUtils.isEmpty(forwardText)) && Character.isLetterOrDigit(forwardText.charAt(0)));

					endLocation = RMContentIteratorThreadAdapter.getCurrentLocation(forwardIterator);

					// A range is returned only when start comes strictly before end. Otherwise the
					// result stays null.
					if (RMLocationThreadAdapter.compareTo(startLocation, endLocation) < 0) {

						final String sL = RMLocationThreadAdapter.getBookmark(startLocation);
						final String eL = RMLocationThreadAdapter.getBookmark(endLocation);
						retVal = new TextRange(sL, eL);
					}

					// release the rmlocations and content iterators
					if (hitlocation != null) {
						// The native locations and iterators are released on every path that gets
						// here, whether a range was found or not.
						RMLocationThreadAdapter.release(hitlocation);
						hitlocation = null;
					}
					if (startLocation != null) {
						RMLocationThreadAdapter.release(startLocation);
						startLocation = null;
					}
					if (endLocation != null) {
						RMLocationThreadAdapter.release(endLocation);
						endLocation = null;
					}
					if (backwardIterator != null) {
						RMContentIteratorThreadAdapter.release(backwardIterator);
						backwardIterator = null;
					}
					if (forwardIterator != null) {
						RMContentIteratorThreadAdapter.release(forwardIterator);
						forwardIterator = null;
					}
				}
				break;
			}
				case PDF: {
					if (mPageType != PageViewType.REFLOW_PDF) {
						// Map the press to the page.
						float adjustedX = x - mDefaultOffsetX;
						float adjustedY = y - mDefaultOffsetY;

						/*
						 * Temporarily set the navigation matrix of the current
						 * pan and zoom.
						 */
						Matrix currentMatrix = mBookAdapter.getNavigationMatrix();
						// The word lookup works on the screen as currently panned and zoomed, so
						// the navigation matrix is swapped in just for this call and restored
						// right after.
						mBookAdapter.setNavigationMatrix(getRMSDKMatrix());
						long[] foundLocations = new long[] { 0l, 0l, 0l };
						double[] wordBoundary = new double[] { -1.0, -1.0,
								-1.0, -1.0 };
						double[] wordBoundaryRMSDK = new double[] { -1.0, -1.0,
								-1.0, -1.0 };

						mBookAdapter.getWordBoundary(adjustedX, 
								adjustedY, RMHitTestFlags.SELECT,
								foundLocations, wordBoundary,
								wordBoundaryRMSDK, (int) mBookAdapter
										.getCurrentPageNumber(), true);
						mBookAdapter.setNavigationMatrix(currentMatrix);

						// If any of the locations was not found, dont bother
						// processing the locations.
						boolean tryLocationLookup = true;
						// The lookup fills three native addresses: the hit, the word start and the
						// word end. A zero in any of them means nothing was found, and no
						// RMLocation is built.
						for (long addr : foundLocations) {
							if (addr == 0) {
								tryLocationLookup = false;
								break;
							}
						}
						String mStart = null, mEnd = null;
						RMLocation inputLocation = null;
						RMLocation startLocation = null;
						RMLocation endLocation = null;
						if (tryLocationLookup) {
							// Create RMLocations from the found addresses.
							try {
								inputLocation = new RMLocation(foundLocations[0]);
								startLocation = new RMLocation(foundLocations[1]);
								endLocation = new RMLocation(foundLocations[2]);

								// Get bookmarks from the locations.
								mStart = RMLocationThreadAdapter.getBookmark(startLocation);
								mEnd = RMLocationThreadAdapter.getBookmark(endLocation);
							} catch (Exception e) {
								Log.e(TAG, "Error creating RMLocation", e);
							} finally {
								// The three locations are released in finally, so a failure in
								// getBookmark does not leak them.
								if (inputLocation != null) {
									RMLocationThreadAdapter.release(inputLocation);
									inputLocation = null;
								}

								if (startLocation != null) {
									RMLocationThreadAdapter.release(startLocation);
									startLocation = null;
								}

								if (endLocation != null) {
									RMLocationThreadAdapter.release(endLocation);
									endLocation = null;
								}
							}

							if (!TextUtils.isEmpty(mStart) && !TextUtils.isEmpty(mEnd)) {
								retVal = new TextRange(mStart, mEnd);
							}
						}
					}
					break;
				}
				default:
					break;
			}

			if (retVal != null) {
				String text = mBookAdapter.
						getTextAtLocation(retVal.getStartLocation(),
								retVal.getEndLocation());
				RMLog.d(TAG, "Text to highlight: [" + text + "]");
			}

			return retVal;
		}
	}

}
