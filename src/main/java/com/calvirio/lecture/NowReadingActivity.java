package com.calvirio.lecture;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.VectorClock;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.customs.NowReadingOverlayView;
import com.calvirio.lecture.peldevo.customs.helpers.SearchHelper;
import com.calvirio.lecture.peldevo.customs.view.ActionItem;
import com.calvirio.lecture.peldevo.customs.view.QuickAction;
import com.calvirio.lecture.peldevo.provider.DLReaderDataCommon;
import com.calvirio.lecture.peldevo.reader.EditBookmarkDialog;
import com.calvirio.lecture.peldevo.reader.LongTouchDetector;
import com.calvirio.lecture.peldevo.reader.PageTurnerAdapter;
import com.calvirio.lecture.peldevo.reader.PageTurnerOld;
import com.calvirio.lecture.peldevo.reader.PageViewEventListener;
import com.calvirio.lecture.peldevo.reader.RMBookAdapter;
import com.calvirio.lecture.peldevo.reader.RMContentIteratorThreadAdapter;
import com.calvirio.lecture.peldevo.reader.RMLocationThreadAdapter;
import com.calvirio.lecture.peldevo.reader.ReaderAnnotation;
import com.calvirio.lecture.peldevo.reader.SearchResult;
import com.calvirio.lecture.peldevo.reader.SearchResultsActivity;
import com.calvirio.lecture.peldevo.reader.SelectFontSizeDialog;
import com.calvirio.lecture.peldevo.reader.TextRange;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIterator;
import com.calvirio.lecture.peldevo.reader.jni.RMContentIteratorFlags;
import com.calvirio.lecture.peldevo.reader.jni.RMHitTestFlags;
import com.calvirio.lecture.peldevo.reader.jni.RMLinkInfo;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.peldevo.reader.jni.RMSurface;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnInfoReaderListener;
import com.calvirio.lecture.listeners.OnNowReadingOverlayListener;
import com.calvirio.lecture.listeners.ReaderListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

// LoaderCallbacks<Cursor> lets the NowReadingActivity load the annotations of the current page
public class NowReadingActivity extends FragmentActivity implements EditBookmarkDialog.EditBookmarkDialogListener, SelectFontSizeDialog.OnSelectFontSizeListener, LoaderManager.LoaderCallbacks<Cursor> {

  //for bookmark
  private String m_bookFileName;

  // Log tag
  private static final String TAG = "DL Reader [NowReadingActivity]";

  private static final int ONE_BUTTON_ALERT = 1;
  private static final int DICTIONARY_NO_RESULTS_ALERT = 2;

  public static final String FILE_NAME = "fileName";
  public static final String URI = "uri";
  public static final String SEARCH_RESULT_START = "searchResultStart";
  public static final String SEARCH_RESULT_END = "searchResultEnd";
  public static final String WAS_PAUSED = "wasPaused";
  public static final String FONT_SIZE_PREF = "fontSize";
  public static final String PASSWORD = "password";
  /**
   * onResume acts on at most one of these four extras per resume, checked in this order, and
   * removes the one it used from the intent so a later resume does not repeat the jump. TOC and
   * search extras carry location strings; bookmark and highlight extras carry page positions as
   * doubles.
   */
  public static final String TOC_REDIRECTION_PAGE = "TOC_REDIRECTION_PAGE";
  public static final String BOOKMARK_REDIRECTION_PAGE = "BOOKMARK_REDIRECTION_PAGE";
  public static final String SEARCH_REDIRECTION = "SEARCH_REDIRECTION";
  public static final String HIGHLIGHT_REDIRECTION_PAGE = "HIGHLIGHT_REDIRECTION_PAGE";

  /****** BEGIN : For Create bookmark ********/
  public static final String POSITION_BOOKMARK = "POSITION_BOOKMARK";

  public static final String USER_TEXT_BOOKMARK = "USER_TEXT_BOOKMARK";

  /**
   * TEXT_BOOKMARK is the text at the bookmarked location. It can be a part of a
   * paragraph or span more than one page.
   */
  public static final String TEXT_BOOKMARK = "TEXT_BOOKMARK";

  /**
   * Start and end locations of the bookmarked text.
   */
  public static final String STARTLOCATION_BOOKMARK = "STARTLOCATION_BOOKMARK";

  public static final String ENDLOCATION_BOOKMARK = "ENDLOCATION_BOOKMARK";

  /**
   * Set true by showAddBookmark when it opens the note editor for a new page bookmark.
   */
  public static final String NEW_BOOKMARK = "NEW_BOOKMARK";

  /**
   * Static instances shared by every PageView: the progress spinner is centred at its own size,
   * and the page, hi-res and annotation images each fill the frame.
   */
  private static final FrameLayout.LayoutParams mSpinnerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

  private static final FrameLayout.LayoutParams mPageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

  /**
   * Bounds for mCurrZoomFactor, the user zoom multiplied on top of the fit-to-screen default zoom:
   * 1 shows the whole page fitted, 5 shows it five times larger. constrainScaling holds pinch zoom
   * between them, and the PageView constructor raises a smaller saved zoom to ZOOM_MIN.
   */
  private static final float ZOOM_MIN = 1.0f;

  private static final float ZOOM_MAX = 5.0f;

  /**
   * Values of the int preference named by REFLOW_PREF. prepareBookForDrawing switches a PDF to
   * flowing pages only when it reads REFLOW_ON, and an absent preference counts as REFLOW_OFF.
   */
  private static final int REFLOW_ON = 0;

  private static final int REFLOW_OFF = 1;

  private static final String REFLOW_PREF = "reflow";

  /**
   * Loader ids must differ within the activity's LoaderManager. onCreateLoader builds a loader
   * only for PAGE_VIEW_ANNOTATION_CURSOR_LOADER; EDIT_BOOKMARK_VIEW_CURSOR_LOADER is the id handed
   * to the bookmark dialog through getEditBookmarkDialogLoaderID.
   */
  private static final int CLOUD_CURSOR_LOADER = 0;

  private static final int EDIT_BOOKMARK_VIEW_CURSOR_LOADER = 3;

  private static final String FRAGMENT_READING_LOCATION = "fragment_reading_location";
  /**
   * Ids of the QuickAction items. OnHighlightActionItemClickListener switches on them, and turns
   * CREATE_NOTE_HIGHLIGHT into EDIT_NOTE_HIGHLIGHT when the text already has a bookmark.
   */
  private static final int CREATE_HIGHLIGHT = 0;

  private static final int DELETE_HIGHLIGHT = 1;

  private static final int CREATE_NOTE_HIGHLIGHT = 2;

  private static final int EDIT_NOTE_HIGHLIGHT = 3;

  private static final int DELETE_NOTE_HIGHLIGHT = 4;

  /**
   * Static; filled from the theme in handleIntent just before makePaintObjects copies it into
   * linkPaint. Read any earlier, it is 0, a fully transparent colour.
   */
  private static int m_linkHighlightColor = 0;

  /**
   * Alpha applied to every annotation paint: 160 of 255, about 63 % opaque, so the page text stays
   * readable under search hits, links, highlights and selections.
   */
  private static final int HIGHLIGHT_OPACITY = 160;

  /**
   * The renderer's font face (CSSMediaType name part) of each font of R.array.fonts_array, in its
   * order.
   */
  private static final String[] FONT_FACES = { "DROID_SERIF", "DROID_SANS", "ROBOTO", "DROID_SANS_MONO" };

  /**
   * Filled from the default display in handleIntent; drawSelectionHandles reads its densityDpi to
   * size the handle hit boxes.
   */
  DisplayMetrics metrics;
  /**
   * Written by PTAdapter.onPageScrollStateChanged: false only while the page turner is idle, true
   * while it drags, settles or reports any other state.
   */
  public boolean isTurning;

  /**
   * The application object, shared with other screens. It holds the open book, the search result
   * and the selection fields this activity reads. handleIntent assigns it on every path except a
   * search intent, so it stays null when the first intent is a search, which is why onResume tests
   * it.
   */
  ArchambaultApplication dlreader;

  public String lastErrorMessage = null;

  /**
   * Static, so every instance of the activity shares one preferences handle and editor. Both are
   * reassigned in handleIntent, and onFontSizeSelected writes the font index through the editor.
   */
  private static SharedPreferences viewerPreferences;

  private static SharedPreferences.Editor viewerPreferencesEditor;

  private static String ACTION_INIT_LOCATION_LOADER = "com.calvirio.lecture.peldevo.reader.LoadReadingLocations";

  private static String ACTION_ANNOTATIONS_SYNC = "com.calvirio.lecture.peldevo.reader.SyncAnnotations";

  // An adapter and paints for writing information on top of a page

  Paint linkPaint;

  /**
   * Define text to search when you want to search for text on the current book
   */
  private SearchResult m_searchResult;

  private Button settingsHeaderButton;

  private LinearLayout detailedMenuHeader;

  private Button addBookmarkButton;

  private Button infoButton;

  private Button settingsDetailedHeaderButton;

  private Button bookmarksButton;

  private SearchHelper searchHelper;

  private Button searchButton;

  /**
   * Static, so one Toast is reused: displayToastNotification replaces its text rather than
   * stacking new toasts. It is built with the application object as its context.
   */
  private static Toast toast = null;

  private Boolean isSettingMenuBarShowing = false;

  private RMBookAdapter mBookAdapter;

  private Button menuButton;

  private OnInfoReaderListener onInfoReaderListerner;

  private final String CLOUD_USER_ID = "cloudUserID";

  private final String CLOUD_ANNOTATIONS_URL = "cloudAnnotationsURL";

  private final String CURRENT_BOOK_ID = "currentBookID";

  private final String IS_NOWREADING_OVERLAY = "IS_NOWREADING_OVERLAY";
  /**
   * Read by onSaveInstanceState and onRestoreInstanceState for the overlay and menu flags;
   * onSaveInstanceState writes those flags only when this view is set.
   */
  private NowReadingOverlayView nowReadingOverlayView;

  private final String IS_MENU_OPEN = "IS_MENU_OPEN";

  /**
   * Callbacks for opening other screens from the reader. showSearchBar casts getParent() to
   * TabGroupActivity, so it needs this activity to run inside one; show and hide do nothing.
   */
  private final OnNowReadingOverlayListener onNowReadingOverlayListener = new OnNowReadingOverlayListener() {

    public void show() {
    }

    public void hide() {
    }

    public void showSearchBar() {
      Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
      final TabGroupActivity parentActivity = (TabGroupActivity) getParent();
      parentActivity.startChildActivity(SearchActivity.class.getSimpleName(), intent);
    }

    // Empty start and end locations are sent here. getHighlightsOnScreen and
    // processAnnotationsForCurrentPageView skip bookmarks whose start or end location is empty, so
    // such a bookmark is never drawn as a highlight. The callers pass a truncated page number,
    // which reaches the editor widened to a double.
    public void showAddBookmark(double bookmarkPosition, String bookmarkText) {
      Intent intent = new Intent(NowReadingActivity.this, NoteEditActivity.class);
      intent.putExtra(NowReadingActivity.POSITION_BOOKMARK, bookmarkPosition);
      intent.putExtra(NowReadingActivity.TEXT_BOOKMARK, bookmarkText);
      intent.putExtra(NowReadingActivity.STARTLOCATION_BOOKMARK, "");
      intent.putExtra(NowReadingActivity.ENDLOCATION_BOOKMARK, "");
      intent.putExtra(NowReadingActivity.NEW_BOOKMARK, true);
      startActivity(intent);
    }

  };

  /**
   * zoom, pan and orientation are stored here from the last time this activity
   * was active
   */
  private float mGlobalZoomFactor = 1f;

  /**
   * Zoom and pan shared across PageView instances. Each new page view starts from these values,
   * and the gesture listener writes them back after a pinch or when a finger lifts, so a zoom
   * carries over page turns.
   */
  private float mGlobalPanX = 0f;

  private float mGlobalPanY = 0f;

  /**
   * This is for saving the last orientation
   */
  private int m_orientation = Configuration.ORIENTATION_UNDEFINED;

  /**
   * Opens the info, bookmarks and settings screens as children of the TabGroupActivity parent, so
   * getParent() must be one. The info variants pass the current book's id under "CURRENT_BOOK_ID",
   * so RBGlobal.currentBook must be set. show(int) also passes the tab to select under "tab".
   */
  private final OnInfoReaderListener onInfoReadingListener = new OnInfoReaderListener() {

    public void show() {
      final Intent intent = new Intent(getParent(), NowReadingInfosActivity.class);
      intent.putExtra("CURRENT_BOOK_ID", RBGlobal.currentBook.getBookID());
      final TabGroupActivity parentActivity = (TabGroupActivity) getParent();
      parentActivity.startChildActivity(NowReadingInfosActivity.class.getSimpleName(), intent);
    }

    public void showSettings() {
      final Intent intent = new Intent(getParent(), ReaderSettingsActivity.class);
      final TabGroupActivity parentActivity = (TabGroupActivity) getParent();
      parentActivity.startChildActivity(ReaderSettingsActivity.class.getSimpleName(), intent);
    }

    public void show(int tabToShow) {
      final Intent intent = new Intent(getParent(), NowReadingInfosActivity.class);
      intent.putExtra("CURRENT_BOOK_ID", RBGlobal.currentBook.getBookID());
      intent.putExtra("tab", tabToShow);
      final TabGroupActivity parentActivity = (TabGroupActivity) getParent();
      parentActivity.startChildActivity(NowReadingInfosActivity.class.getSimpleName(), intent);
    }
  };

  /**
   * Shows a long toast from this activity; PageView.onDraw uses it to report an OutOfMemoryError
   * before finishing.
   */
  public void Toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  // Return the first n words of the input String.
  protected static String captureFirstFewWords(String input, int numWords) throws IllegalArgumentException {
    // Any run of whitespace separates words, so tabs and repeated spaces collapse to the single
    // space the loop puts back.
    String regex = "\\s+";
    String output = "";
    // A zero or negative count fails at once, before the input is split.
    if (numWords <= 0) {
      throw new IllegalArgumentException("Expected a positive number of words");
    }

    // Split into at most numWords + 1 pieces; the last piece holds the remainder.
    int max = numWords + 1;
    // Example with numWords 2 and "one two three four": the limit of 3 yields "one", "two" and
    // "three four". Three pieces means the input had more words, so the last piece is dropped and
    // the result is "one two". "one two" splits into two pieces, and both are kept. A leading
    // space yields an empty first piece, which counts as a word.
    String elements[] = input.split(regex, max);

    int words = elements.length;
    if (words == (numWords + 1)) {
      // Then the input String contained more than numWords words
      words -= 1;
    }

    // Joins the kept pieces with one space between them and none after the last. An empty input
    // splits into one empty piece, so the result is the empty string.
    for (int i = 0; i < words; i++) {
      output += elements[i];
      if (i != (words - 1))
        output += " ";
    }

    return output;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The no-title feature must be requested before any content is set; setContentView runs later,
    // in handleIntent.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    // All setup lives in handleIntent so onNewIntent can repeat it for a new intent; the saved
    // state is passed only from here.
    handleIntent(intent, savedInstanceState);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onNewIntent(android.content.Intent)
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // Replaces the stored intent so that onResume, which reads getIntent() for its jump extras,
    // sees the new ones. No saved state is passed, so handleIntent takes the book from the
    // application object.
    setIntent(intent);
    handleIntent(intent, null);
  }

    /**
     * Binds the header buttons, so it needs the layout set by setContentView; it runs last in
     * handleIntent. The header buttons share clickListener, which switches on the view id, while
     * the menu button has its own listener.
     */
    private  void initContentReadbook() {
        settingsHeaderButton = (Button) findViewById(R.id.now_reading_settings_header_button);
        settingsHeaderButton.setOnClickListener(clickListener);

        detailedMenuHeader = (LinearLayout) findViewById(R.id.now_reading_detailed_header);

        addBookmarkButton = (Button) findViewById(R.id.now_reading_add_bookmark);
        addBookmarkButton.setOnClickListener(clickListener);

        searchButton = (Button) findViewById(R.id.now_reading_header_search_button);
        searchButton.setOnClickListener(clickListener);

        infoButton = (Button) findViewById(R.id.now_reading_header_info_button);
        infoButton.setOnClickListener(clickListener);

        settingsDetailedHeaderButton = (Button) findViewById(R.id.now_reading_header_settings_button);
        settingsDetailedHeaderButton.setOnClickListener(clickListener);

        bookmarksButton = (Button) findViewById(R.id.now_reading_header_bookmarks_button);
        bookmarksButton.setOnClickListener(clickListener);

        menuButton = (Button) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(clickListenerMenu);
        // bringToFront moves the button to the end of its parent's child list, so it draws above
        // its siblings.
        menuButton.bringToFront();

        //========== Search function
        searchHelper = new SearchHelper(dlreader);
    }

  public void setOnInfoReaderListerner(OnInfoReaderListener onInfoReaderListerner) {
    this.onInfoReaderListerner = onInfoReaderListerner;
  }

  /**
   * Handles the header buttons by view id. openMenu also calls it directly with the settings
   * button, so that path toggles the detailed header just like a tap.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    /**
     * Manage event for the bar on the top of the reader
     * Icon search, information,...
     */
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.now_reading_add_bookmark:
          // Stays null when the position cannot be resolved, and the tap then falls to the add
          // branch below.
          Bookmark b = null;
          try {
            // The tiny addition lifts a page position that falls just under a whole number, such
            // as 4.99999999999995, over it before the int cast truncates. It then maps to page 5
            // rather than 4. The same nudge is used wherever a position is cast or jumped to
            // below.
            // On the last page the bookmark was saved at the book's end, as checkPageBookmarked
            // finds it.
            boolean lastPage = false;
            try {
              dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getEndOfCurrentScreen());
            } catch (Exception e2) {
              lastPage = true;
            }
            b = RepoManager.getInstance().bookmarks.getByBookPosition(RBGlobal.currentBook, (int) (dlreader.currentBook.getLocationFromBookmark(lastPage ? dlreader.currentBook.getEndLocation() : dlreader. //
                currentBook.getStartOfCurrentScreen()).getPagePosition() + 0.0000000000001d));
          } catch (Exception e1) {
            // Bugsense
            e1.printStackTrace();
            BugSenseHandler.sendException(e1);
          }
          // A selected button plus a bookmark found at this page means the page is bookmarked: the
          // bookmark is marked for deletion and saved rather than removed. Otherwise the note
          // editor opens and the button is selected at once, before the editor has saved anything.
          if (addBookmarkButton.isSelected() && b != null) {
            b.setIsMarkForDelete(true);
            b.save();
            addBookmarkButton.setSelected(false);
          } else {
            addBookmark();
            addBookmarkButton.setSelected(true);
          }
          break;
        case R.id.now_reading_settings_header_button:
          // Each reader instance starts with the detailed header closed.
          isSettingMenuBarShowing = !isSettingMenuBarShowing;
          if (isSettingMenuBarShowing) {
            settingsHeaderButton.setSelected(true);
            detailedMenuHeader.setVisibility(View.VISIBLE);
            detailedMenuHeader.bringToFront();
          } else {
            detailedMenuHeader.setVisibility(View.GONE);
            settingsHeaderButton.setSelected(false);
          }
          break;
        // Search closes the detailed header and deselects the settings button before opening the
        // search screen.
        case R.id.now_reading_header_search_button:
          detailedMenuHeader.setVisibility(View.GONE);
          onNowReadingOverlayListener.showSearchBar();
          settingsHeaderButton.setSelected(false);
          break;
        case R.id.now_reading_header_info_button:
          onInfoReadingListener.show(0);
          break;
        case R.id.now_reading_header_bookmarks_button:
          // The bookmarks tab index is 2 when dlreader.rmTocItem is set and 1 otherwise; index 0
          // is the info tab opened by the info button.
          onInfoReadingListener.show(dlreader.rmTocItem != null ? 2 : 1);
          break;
        case R.id.now_reading_header_settings_button:
          onInfoReadingListener.showSettings();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Lets the reader views toggle the header bar, ask for the highlights on screen, and ask whether
   * the detailed header is showing.
   */
  private final ReaderListener readerListener = new ReaderListener() {

    public void toogleOverlay() {

      View readingHeader = findViewById(R.id.now_reading_header);
      // INVISIBLE, not GONE, keeps the header's space in the layout while it is hidden.
      if (readingHeader.getVisibility() == View.INVISIBLE) {
        readingHeader.setVisibility(View.VISIBLE);
        readingHeader.bringToFront();

        if (isDetailedMenuSelected()){
          openMenu();
        }


      } else {
        readingHeader.setVisibility(View.INVISIBLE);
      }

    }

    public ArrayList<TextRange> getHighlightsOnScreen() {
      return NowReadingActivity.this.getHighlightsOnScreen();
    }

    // Reports the detailed header's visibility, not that of the main header that toogleOverlay
    // switches.
    @Override
    public boolean isOverlayDisplayed() {
      View readingHeader = findViewById(R.id.now_reading_detailed_header);
      if (readingHeader.getVisibility() == View.VISIBLE) {
        return true;
      } else {
        return false;
      }
    }
  };

  /**
   * Intermediary listener to synchronize the action of showing the overlay
   */
  private final View.OnClickListener clickListenerMenu = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      readerListener.toogleOverlay();

    }
  };

  /**
   * Opens the note editor for a new bookmark on the current screen (or on the
   * last page when the end of the current screen cannot be resolved).
   */
  private void addBookmark() {
    // Any exception while resolving the end of the current screen is taken to mean the last page;
    // the book's end location then stands in for the screen end.
    boolean lastPage = false;

    try {
      dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getEndOfCurrentScreen());
    } catch (Exception e) {
      lastPage = true;
    }

    try {
      String bookmarkText;
      if (lastPage) {
        bookmarkText = dlreader.currentBook.getTextAtLocation(dlreader.currentBook.getStartOfCurrentScreen(), dlreader.currentBook.getEndLocation());
      } else {
        bookmarkText = dlreader.currentBook.getTextAtLocation(dlreader.currentBook.getStartOfCurrentScreen(), dlreader.currentBook.getEndOfCurrentScreen());
      }
      if (bookmarkText == null) {
        bookmarkText = "";
      }
      // Texts of 255 characters or more are trimmed and cut to at most 255, so 300 characters
      // become the first 255 after trimming; shorter texts are only trimmed.
      if (bookmarkText.length() >= 255) {
        bookmarkText = bookmarkText.trim().substring(0, Math.min(255, bookmarkText.trim().length()));
      } else {
        bookmarkText = bookmarkText.trim();
      }

      // The editor gets the truncated page number: a position of 12.7 becomes page 12.
      if (lastPage) {
        onNowReadingOverlayListener.showAddBookmark((int) (dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getEndLocation()).getPagePosition() + 0.0000000000001d), bookmarkText);
      } else {
        onNowReadingOverlayListener.showAddBookmark((int) (dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getStartOfCurrentScreen()).getPagePosition() + 0.0000000000001d), bookmarkText);
      }
    } catch (Exception e) {
      e.printStackTrace();
      BugSenseHandler.sendException(e);
    }
  }

  /**
   * Goes through clickListener, so it toggles: calling it while the detailed header shows closes
   * it.
   */
  public void openMenu(){
    clickListener.onClick(findViewById(R.id.now_reading_settings_header_button));
  }

  /**
   * isShown is true only when the header and all its ancestors are visible and it is attached to a
   * window.
   */
  public boolean isDetailedMenuSelected(){
    return detailedMenuHeader.isShown();
  }

  /**
   * Get List of Text Range for current page.
   * @return ArrayList<TextRange>
   */
  protected ArrayList<TextRange> getHighlightsOnScreen() {
    ArrayList<TextRange> result = new ArrayList<TextRange>();
    String startOfScreen = dlreader.currentBook.getStartOfCurrentScreen();
    String endOfScreen = dlreader.currentBook.getEndOfCurrentScreen();
    List<Bookmark> list = RepoManager.getInstance().bookmarks.getByBook(RBGlobal.currentBook);

    if (list != null && !list.isEmpty()) {
      // Every bookmark of the book with both locations set goes into the result. A bookmark whose
      // locations, or the screen bounds, fail to resolve is reported and skipped, and the loop
      // carries on.
      for (Bookmark bookmark : list) {
        try {
          // Page bookmarks made through showAddBookmark carry empty locations and so have no text
          // range to draw.
          if (bookmark.getStartLocation().contentEquals("") || bookmark.getEndLocation().contentEquals("")) {
            // Problem with this annotation.
            continue;
          } else {
            RMLocation startOfAnnot = dlreader.currentBook.getLocationFromBookmark(bookmark.getStartLocation());
            RMLocation endOfAnnot = dlreader.currentBook.getLocationFromBookmark(bookmark.getEndLocation());
            RMLocation startOfCurrScrn = dlreader.currentBook.getLocationFromBookmark(startOfScreen);
            RMLocation endOfCurrScrn = dlreader.currentBook.getLocationFromBookmark(endOfScreen);

            result.add(new TextRange(bookmark.getStartLocation(), bookmark.getEndLocation()));
          }
        } catch (Exception e) {
          // Bugsense
          e.printStackTrace();
          BugSenseHandler.sendException(e);
        }
      }
    }
    return result;
  }

  private void handleIntent(Intent intent,Bundle savedInstanceState){
    // A search intent is only forwarded. SearchResultsActivity runs the query, and its result
    // comes back to onActivityResult under GET_RESULT. Nothing else is set up on this path, so on
    // a first launch dlreader stays null and onResume returns early.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String searchFor = intent.getStringExtra(SearchManager.QUERY);

      Intent search = new Intent(this, SearchResultsActivity.class);
      search.setAction(Intent.ACTION_SEARCH);
      search.putExtra(SearchManager.QUERY, searchFor);
      setIntent(new Intent());// don't handle same search twice
      startActivityForResult(search, GET_RESULT);
    } else {
      // Initialize RMSDK

      dlreader = ((ArchambaultApplication) getApplication());
      // The renderer must be initialised before any book object below is used.
      dlreader.initializeRMSDK();

      viewerPreferences = getSharedPreferences("viewerPreferences", MODE_PRIVATE);
      viewerPreferencesEditor = viewerPreferences.edit();

      // The activity keeps its own display metrics; the application object gets a fresh, empty
      // metrics object here.
      metrics = new DisplayMetrics();
      dlreader.metrics = new DisplayMetrics();
      // Get display size to use to maximize the initial render
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // Kept for the surfaces: each RMSurface is created with this orientation.
      m_orientation = getResources().getConfiguration().orientation;

      // Use a quarter of the available memory (in kilobytes) for the memory cache.
      int cacheSize = (int) (Runtime.getRuntime().maxMemory() / (1024 * 4));

      // Initialize LRU cache for holding the most recently used RMSurface
      // bitmaps
      m_memoryCache = new LruCache<String, RMSurface>(cacheSize) {
        // Sizes are counted in kilobytes to match cacheSize. With a 64 MB heap limit the cache
        // holds 16384 KB. A 1080 × 1920 ARGB_8888 page with 4320-byte rows counts 4320 × 1920 /
        // 1024 = 8100 KB, so about two such pages fit before the least recently used one is
        // evicted.
        @Override
        protected int sizeOf(String key, RMSurface surface) {
          // Measure the size of the underlying bitmap.
          Bitmap bitmap = surface.getBitmap();
          return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
      };

      // Sets the layout before prepareBookForDrawing and initContentReadbook look up the page
      // turner and the header buttons by id.
      setContentView(R.layout.booknew);

      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      m_linkHighlightColor = getLinkHighlightColor();

      makePaintObjects();


      // Keys missing from the bundle leave the fields as they were, so m_bookURI can stay null
      // here.
      if (savedInstanceState != null) {
        // Retrieve file name
        if (savedInstanceState.containsKey(FILE_NAME)) {
          m_bookFileName = savedInstanceState.getString(FILE_NAME);
        }

        if (savedInstanceState.containsKey(URI)) {
          m_bookURI = Uri.parse(savedInstanceState.getString(URI));
        }

        // Retrieve any previous search result
        if (savedInstanceState.containsKey(SEARCH_RESULT_START) && savedInstanceState.containsKey(SEARCH_RESULT_END)) {
          String startLoc = savedInstanceState.getString(SEARCH_RESULT_START);
          String endLoc = savedInstanceState.getString(SEARCH_RESULT_END);
          // The restored hit is rebuilt from its start and end locations only.
          SearchResult lastSearch = new SearchResult(startLoc, endLoc, -1, null);
          setSearchResult(lastSearch);
        }
      } else {
        // A fresh start takes the book from the application object. Without a book the activity
        // finishes and returns, so nothing below runs on a null book.
        if (dlreader.currentBook != null) {
          m_bookURI = Uri.parse(dlreader.currentBook.getFileUrl());
          m_bookFileName = dlreader.m_bookFileName;
        } else {
          // No book to display
          finish();
          return;
        }
      }

      if (dlreader.currentBook == null && !TextUtils.isEmpty(m_bookFileName)) {

      }

      // The adapter must exist before prepareBookForDrawing, which creates the renderer and the
      // page turner through it.
      mBookAdapter = new RMBookAdapter(dlreader.currentBook);
      prepareBookForDrawing();

      // The dog-ear corner's tap target is 1.5 times its bitmap, so a 40 × 40 bitmap gives a 60 ×
      // 60 box for bookmarkHitTest.
      m_bookmarkBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.dogear);
      int boxWidth = (int) (m_bookmarkBitmap.getWidth() * 1.5f);
      int boxHeight = (int) (m_bookmarkBitmap.getHeight() * 1.5f);
      m_bookmarkHitBoxSize = new Point(boxWidth, boxHeight);

      // Context menu for text selections and highlights
      textAction = new QuickAction(this, 0);
      // One QuickAction serves every text menu. completeTextSelection and the tap handlers swap
      // its items before showing it, and OnHighlightActionItemClickListener acts on the chosen id.
      textAction.setOnActionItemClickListener(new OnHighlightActionItemClickListener());
      createHighlightAction = new ActionItem(CREATE_HIGHLIGHT, getString(R.string.highlight));
      deleteHighlightAction = new ActionItem(DELETE_HIGHLIGHT, getString(R.string.delete));
      editHighlightAction = new ActionItem(EDIT_NOTE_HIGHLIGHT, getString(R.string.note));

      // Hides the tab bar of the hosting MainTabActivity so the page gets the full screen.
      CommonFunction.FindActivity(this, MainTabActivity.class).hideTabBar();

      initContentReadbook();
    }
  }

  /**
   * setAlpha must follow setColor, since setColor also sets the paint's alpha from the colour.
   */
  private void makePaintObjects() {
    linkPaint = new Paint();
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

  /**
   * The jumps below apply only once the book is loaded. The popup, orientation and brightness
   * steps after them run on every resume that has a set-up application object.
   */
  @Override
  protected void onResume() {
    // Moves to a potentially new section (e.g. search result) based on the
    // state of this activity prior to pausing.
    if (dlreader == null) {
      super.onResume();
      return;
    }
    if (dlreader.currentBook != null && RBGlobal.currentBook != null && dlreader.currentBook.isLoaded()) {
      if (getIntent().hasExtra(TOC_REDIRECTION_PAGE)) {

        try {
          // The TOC target arrives as a location string and is turned into a page position before
          // the jump. If that fails, the previous position is kept and is still jumped to.
          dlreader.m_lastReadLocation = dlreader.currentBook.getLocationFromBookmark(getIntent().getExtras().getString(TOC_REDIRECTION_PAGE)).getPagePosition();

        } catch (Exception e) {
          // Bugsense
          e.printStackTrace();
          BugSenseHandler.sendException(e);
        }
        getIntent().removeExtra(TOC_REDIRECTION_PAGE);
        // The cache and page turner are reset before the jump, so cached surfaces are dropped.
        clearCacheAndResetPageTurner();
        dlreader.currentBook.jumpToPageReadBook(dlreader.m_lastReadLocation + 0.0000000000001d);
        // The Book model stores the page number reached after the jump, not the raw position.
        RBGlobal.currentBook.setReadingPosition(dlreader.currentBook.getCurrentPageNumber());
        RBGlobal.currentBook.save();
        Log.v("CERTIFICATION", "Step_3 : " + (System.currentTimeMillis() - RBGlobal.sec_certif));

      } else if (getIntent().hasExtra(BOOKMARK_REDIRECTION_PAGE)) {
        // A bookmark position of 12.0 jumps to page 12. The Book model is then saved with the
        // position exactly as passed, without truncation.
        dlreader.m_lastReadLocation = getIntent().getExtras().getDouble(BOOKMARK_REDIRECTION_PAGE);
        mBookAdapter.jumpToPage((int) dlreader.m_lastReadLocation);
        getIntent().removeExtra(BOOKMARK_REDIRECTION_PAGE);
        RBGlobal.currentBook.setReadingPosition(dlreader.m_lastReadLocation);
        RBGlobal.currentBook.save();

      } else if (getIntent().hasExtra(SEARCH_REDIRECTION)) {
        // Search targets are location strings and go straight to the page turner rather than
        // through a page number.
        m_lastReadLocation = getIntent().getExtras().getString(SEARCH_REDIRECTION);
        getIntent().removeExtra(SEARCH_REDIRECTION);
        // The jump's page change drops the search result; the chosen hit stays painted.
        SearchResult hit = dlreader.m_searchResult;
        m_pageTurnerOld.setCurrentPage(m_lastReadLocation);
        setSearchResult(hit);
        RBGlobal.currentBook.setReadingPosition(mBookAdapter.getCurrentPageNumber());
        RBGlobal.currentBook.save();
      } else if (getIntent().hasExtra(HIGHLIGHT_REDIRECTION_PAGE)) {
        try {
          // A failure here is reported, and the saved position is then taken from wherever the
          // adapter stands.
          dlreader.m_lastReadLocation = getIntent().getExtras().getDouble(HIGHLIGHT_REDIRECTION_PAGE);
          mBookAdapter.jumpToPage((int) dlreader.m_lastReadLocation);
        } catch (Exception e) {
          // Bugsense
          e.printStackTrace();
          BugSenseHandler.sendException(e);
        }
        getIntent().removeExtra(HIGHLIGHT_REDIRECTION_PAGE);
        RBGlobal.currentBook.setReadingPosition(mBookAdapter.getCurrentPageNumber());
        RBGlobal.currentBook.save();

      } else {

        // For non-PDF books, apply the font size and the margins.
        if (!dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
          // set FontSize
          int index_fonts = Persistent.getCurrentSize();
          // -1 means no size has been chosen yet, so the first default value is used. Sizes are
          // doubled before reaching the renderer, so a stored 1.2 becomes 2.4, the same doubling
          // prepareBookForDrawing applies.
          if (index_fonts == -1) {
            dlreader.currentBook.setFontSize(2 * Double.parseDouble(this.getResources().getStringArray(R.array.default_values)[0]));
          } else {
            dlreader.currentBook.setFontSize(2 * Float.parseFloat(this.getResources().getStringArray(R.array.text_sizes)[index_fonts]));
          }
          // Margins are re-read from the settings on each resume, so a changed margin index takes
          // effect here.
          setDefaultMargins();
          // Night mode and the chosen font face go to the renderer as a CSS media type.
          int face = Arrays.asList(getResources().getStringArray(R.array.fonts_array)).indexOf(Persistent.getCurrentfont());
          // The enum name is built from the mode and the face: night mode with the second font
          // gives NIGHT_MODE_DROID_SANS. A font name not in the array gives index -1, which
          // Math.max turns into the first face.
          dlreader.currentBook.setCSSMediaType(RMBook.CSSMediaType.valueOf((Persistent.getNightMode() ? "NIGHT_MODE_" : "DEFAULT_MODE_") + FONT_FACES[Math.max(face, 0)]));
        }

        // The first resume while the flag is clear logs step 1 and sets the flag; later resumes
        // log step 2. Both log the milliseconds since RBGlobal.sec_certif.
        if (!RBGlobal.bookInitialized) {
          RBGlobal.bookInitialized = true;
          Log.v("CERTIFICATION", "Step_1 : " + (System.currentTimeMillis() - RBGlobal.sec_certif));
        } else {
          Log.v("CERTIFICATION", "Step_2 : " + (System.currentTimeMillis() - RBGlobal.sec_certif));
        }

      }
    }

    // The loading popup is hidden on every resume. The stored brightness becomes the alpha of a
    // black foreground over the page: 0.3 gives (int) 76.5 = 76, and 0 leaves the page undimmed.
    PopupManager.getInstance().hideLoadingPopup();
    // The saved orientation lock, and the brightness dimming the page as the settings preview does.
    setRequestedOrientation(Persistent.getScreenReadingOrientation());
    ((FrameLayout) findViewById(R.id.framelayout_now_reading)).setForeground(new ColorDrawable(Color.argb((int) (255 * Persistent.getCurrentBrightness()), 0, 0, 0)));

    super.onResume();

    // Font setting
    ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
    CommonFunction.setFont(root);
  }

  /**
   * Keyed by PageView cache tags and sized in kilobytes. It is created in handleIntent, so it
   * stays null on the search-intent path.
   */
  private LruCache<String, RMSurface> m_memoryCache;


  /*
   * (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause() {
    // Only a non-empty location replaces the snapshot; an empty one keeps the previous values.
    if (!TextUtils.isEmpty(m_lastReadLocation)) {
      m_lastReadLocationAtResume = m_lastReadLocation;
      m_lastReadDateAtResume = m_lastReadDate;
    }
    // Destroying the page annotation loader stops it delivering to page views while paused; each
    // new PageView restarts it.
    getSupportLoaderManager().destroyLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER);
    super.onPause();
  }

  /**
   * Snapshot of the last read location and its time. onPause takes it, and onActivityResult sets
   * it after a jump.
   */
  private long m_lastReadDateAtResume;

  private String m_lastReadLocationAtResume;

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.FragmentActivity#onDestroy()
   */
  @Override
  public void onDestroy() {
    if (isFinishing()) { // On pause somtimes is called before Destroy, do
                         // nothing then.

      // Remove the generated text selection if the book was closed while text
      // was selected.
      if (dlreader.currentBook != null && dlreader.textAction != null) {
        // The application object outlives this activity, so the selection and menu it holds are
        // cleared when the book is closed with text selected.
        dlreader.m_selectedText = null;
        dlreader.textAction = null;
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code is not checked. Any result with a "SearchResult" flag is treated as a
    // search, and any other with a "Location" extra as a plain jump. A result without data changes
    // nothing.
    if (data != null) {
      Boolean isSearchResult = data.getBooleanExtra("SearchResult", false);
      if (isSearchResult) {
        String start = data.getExtras().getString("StartLocation");
        String end = data.getExtras().getString("EndLocation");
        // A search result lacking either end is ignored, and the page stays where it was.
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
          return;
        } else {
          m_pageTurnerOld.setCurrentPage(start);

          // since turning to a page may cause this current NowReadingActivity
          // to pause (by switching to another view like Highlights view),
          // store the page positions of interest in member variables. Once we
          // resume, we can load the proper page
          m_lastReadLocationAtResume = start;
          m_lastReadDateAtResume = System.currentTimeMillis();

          try {
            SearchResult result = new SearchResult(start, end, -1, null);

            // Apply the changes to paint the search result
            setSearchResult(result);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        String location = data.getExtras().getString("Location");
        if (location != null) {
          // since turning to a page may cause this current NowReadingActivity
          // to pause (by switching to another view like Highlights view),
          // store the page positions of interest in member variables. Once we
          // resume, we can load the proper page
          m_pageTurnerOld.setCurrentPage(location);
          m_lastReadLocationAtResume = location;
          m_lastReadDateAtResume = System.currentTimeMillis();
        }
      }
    }
  }

  /***
   * Save current activity state, including any search results and current file
   * name
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    if (savedInstanceState == null) {
      savedInstanceState = new Bundle();
    }
    // The file name, book URI and search range are read back in handleIntent, and the overlay
    // flags in onRestoreInstanceState.
    savedInstanceState.putString(FILE_NAME, dlreader.m_bookFileName);
    // The URI is stored as a string and parsed back with Uri.parse in handleIntent.
    if (m_bookURI != null) {
      savedInstanceState.putString(URI, m_bookURI.toString());
    }
    if (nowReadingOverlayView != null) {
      savedInstanceState.putBoolean(IS_NOWREADING_OVERLAY, nowReadingOverlayView.isShown());
      savedInstanceState.putBoolean(IS_MENU_OPEN, nowReadingOverlayView.isDetailedMenuSelected());
    }
    // The search range is taken from the application object, so a search hit survives recreation.
    if (dlreader.m_searchResult != null) {
      savedInstanceState.putString(SEARCH_RESULT_START, dlreader.m_searchResult.getStartLocation());
      savedInstanceState.putString(SEARCH_RESULT_END, dlreader.m_searchResult.getEndLocation());
    }

    // Reports the pages read this session as custom metric 1 whenever state is saved.
    ArchambaultTracker.getInstance().getTracker().setCustomMetric(1, RBGlobal.pagesReadDuringSession);
    super.onSaveInstanceState(savedInstanceState);
  }



  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Restores the overlay only when it was visible, and reopens the detailed menu only in that
    // case too.
    if (savedInstanceState != null && savedInstanceState.getBoolean(IS_NOWREADING_OVERLAY, false)) {
      nowReadingOverlayView.setVisibility(View.VISIBLE);
      if (savedInstanceState.getBoolean(IS_MENU_OPEN)) {
        nowReadingOverlayView.openMenu();
      }
    }
    super.onRestoreInstanceState(savedInstanceState);
  }


  private String m_lastReadLocation;

  private long m_lastReadDate;

  private Bitmap m_bookmarkBitmap = null;

  private Point m_bookmarkHitBoxSize = null;

  private Uri m_bookURI = null;

  private static final int LOCATION_CURSOR_LOADER = 1;

  private static final int MOST_RECENT_ANNOTATION_CURSOR_LOADER = 2;

  private static final int PAGE_VIEW_ANNOTATION_CURSOR_LOADER = 4;

  /**
   * Builds the cursor loader for annotations near the current page; PageView's constructor
   * restarts it and onPause destroys it.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle arguments) {
    Loader<Cursor> result = null;

    switch (loaderId) {
    case PAGE_VIEW_ANNOTATION_CURSOR_LOADER:

      // Wider than needed range from which to get highlights
      int currentPage = (int) mBookAdapter.getCurrentPageNumber();
      int pageCount = (int) mBookAdapter.getPageCount();
      final int locationWindowSize = 5;
      // A window of five pages on each side, clamped to the book: page 2 of 100 gives 0 to 7, and
      // page 98 gives 93 to 99.
      int startPage = currentPage - locationWindowSize;
      int endPage = currentPage + locationWindowSize;
      if (startPage < 0) startPage = 0;
      if (endPage >= pageCount) endPage = pageCount - 1;

      //
      // Restrict results based on:
      // (1) owning book,
      // (2) page range, and
      // (3) candidates for deletion
      //

      final String projection[] = {
          "_id", "book_id", "bookmark_type", "page_number",
          "start_location", "end_location", "cloud_url", "vclock"
      };

      // BETWEEN is inclusive at both ends. Requiring 0 for the pending flag excludes rows already
      // marked for cloud deletion.
      final String selection = String.format(
          "(%s=?) AND (%s BETWEEN ? AND ?) AND (%s=?)",
          "book_id",
          "page_number",
          "cloud_deletion_is_pending");

      // The arguments fill the four placeholders in order: book id, first page, last page and the
      // pending flag.
      final String selectionArgs[] = {
          String.valueOf(getBookId()),
          String.valueOf(startPage),
          String.valueOf(endPage),
          Integer.toString(0)
      };

      final Uri uri = DLReaderDataCommon.Bookmarks.getContentURI(this);
      // The CursorLoader runs the query off the main thread and hands the cursor to
      // onLoadFinished.
      result = new CursorLoader(this, uri, projection, selection, selectionArgs, null);
      break;
    }

    // Any other id gets null.
    return result;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    int loaderId = loader.getId();
    switch (loaderId) {
    case PAGE_VIEW_ANNOTATION_CURSOR_LOADER:
      processAnnotationsForCurrentPageView(data);
      break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Nothing here keeps the cursor, so there is nothing to release.
    loader.getId();
  }

  /**
   * Deletes cache and resets the page, best used when deviceorientation changes
   * (implicitly resetting image sizes)
   */
  public void clearCacheAndResetPageTurner() {
    // Evicts first, so the page turner, once pointed back at m_lastReadLocation, finds no old
    // surface under any tag.
    m_memoryCache.evictAll();
    m_pageTurnerOld.clearLastPopulateLocation();
    m_pageTurnerOld.setCurrentPage(m_lastReadLocation);
  }

  public RMSurface getSurfaceFromMemoryCache(String key) {
    // A get also marks the entry as most recently used, so recently fetched pages stay cached
    // longest.
    return m_memoryCache.get(key);
  }

  public void addSurfaceToMemoryCache(String key, RMSurface surface) {
    // The first surface stored under a tag is kept; a later one under the same tag is not put.
    if (getSurfaceFromMemoryCache(key) == null) {
      m_memoryCache.put(key, surface);
    }
  }

  // Stores the current page number as the last read location.
  private void updateLastReadLocation(double current_page) {

    // Saves the Book model only while a book is open, then records the position on the application
    // object.
    if (dlreader != null && dlreader.currentBook != null) {
      Book bk = RBGlobal.currentBook;
      bk.setReadingPosition(current_page);
      bk.save();
    }
    dlreader.m_lastReadLocation = current_page;
  }

  public void updateLastPanZoomPosition(){
  }

  /**
   * Returns the last path segment of the book URI, used as the book ID
   * @return String book ID
   */
  protected String getBookId() {
    // A URI whose last path segment is 42 gives the id "42"; the bookmark queries compare this
    // value with book_id.
    return m_bookURI.getLastPathSegment();
  }

  /**
   * Request code for the search results screen. Request codes and loader ids are separate, so
   * sharing the value 1 with LOCATION_CURSOR_LOADER does not clash.
   */
  private static final int GET_RESULT = 1;

  /**
   * Each PageView paints dlreader.m_searchResult in onDraw, so setting or clearing it here changes
   * what the next redraw shows.
   */
  private void setSearchResult(SearchResult searchResult) {
    // The pages draw the hit from the application's search result.
    dlreader.m_searchResult = searchResult;
  }

  /**
   * Called when a new page is selected, so a hit stays painted only until the page changes.
   */
  private void clearSearchResult() {
    setSearchResult(null);
  }

  /**
   * If the current page is bookmarked, marks for deletion the bookmarks that
   * lie on the current screen.
   */
  public void toggleBookmark() {
    // The bookmark database table knows about any bookmarks which may lie
    // beyond the current screen, so we expand our search to include a range of
    // pages surrounding the current one by this value
    final Uri uri = DLReaderDataCommon.Bookmarks.getContentURI(this);
    // Writes only when the current PageView reports itself bookmarked. The rows come from the
    // bookmarks provider, not from the repository used elsewhere.
    String bookID = getBookId();
    String startLocation = mBookAdapter.getStartOfCurrentScreen();
    String endLocation = mBookAdapter.getEndOfCurrentScreen();
    int currentPage = (int) mBookAdapter.getCurrentPageNumber();
    if (m_pageTurnerOld.getCurrentView().getBookmarkState()) {
      final String projection[] = {
          "_id", "book_id", "page_number", "start_location",
          "end_location", "note", "content", "vclock",
          "cloud_url", "_id"
      };

      // Selects this book's page bookmarks in the page window that are not already pending
      // deletion.
      final String selection = String.format(
          "(%s=?) AND (%s=?) AND (%s BETWEEN ? AND ?) AND (%s=?)",
          "book_id",
          "bookmark_type",
          "page_number",
          "cloud_deletion_is_pending");

      // Same five-page window as onCreateLoader, clamped to the book.
      int pageCount = (int) mBookAdapter.getPageCount();
      final int locationWindowSize = 5;
      int boundingStartPage = currentPage - locationWindowSize;
      int boundingEndPage = currentPage + locationWindowSize;
      if (boundingStartPage < 0) boundingStartPage = 0;
      if (boundingEndPage >= pageCount) boundingEndPage = pageCount - 1;
      final String selectionArgs[] = {
          String.valueOf(getBookId()),
          "bookmark",
          String.valueOf(boundingStartPage),
          String.valueOf(boundingEndPage),
          Integer.toString(0)
      };

      RMLog.v(TAG, "Deleting bookmarks with the following constraints :");
      RMLog.v(TAG, "\tBookmark type: bookmark");
      RMLog.v(TAG, "\tBook ID: " + bookID);
      RMLog.v(TAG, "\t between Start location: " + startLocation);
      RMLog.v(TAG, "\t and End location: " + endLocation);
      RMLog.v(TAG, "\t on Pages: " + boundingStartPage + " to " + boundingEndPage);
      // Each row is tested against the screen bounds in location order; the cursor is closed after
      // the loop.
      Cursor c = this.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      while (c.moveToNext()) {
        boolean intersects = false;
        String bookmarkStartLocation = c.getString(c.getColumnIndex("start_location"));
        String bookmarkEndLocation = c.getString(c.getColumnIndex("end_location"));
        VectorClock vclock = null;
        // A vclock that fails to parse is logged and left null.
        String jsonVClock = c.getString(c.getColumnIndex("vclock"));
        try {
          JSONObject json = new JSONObject(jsonVClock);
          vclock = VectorClock.fromJSON(json);
        } catch (JSONException e) {
          RMLog.d(TAG, String.format("Error parsing json object %s", jsonVClock));
        }


        // We check to see whether the bookmark's location is within the
        // current screen
        if (mBookAdapter.compareLocations(startLocation, bookmarkStartLocation) < 1) {
          // The bookmark must start at or after the screen start, since compare < 1 means ≤ 0. It
          // then counts when its end, if any, is before the screen end, or failing that when its
          // start is. So a bookmark starting exactly at the screen end is not touched.
          if (bookmarkEndLocation != null && mBookAdapter.compareLocations(endLocation, bookmarkEndLocation) > 0) {
            intersects = true;
          } else if (mBookAdapter.compareLocations(endLocation, bookmarkStartLocation) > 0 ) {
            intersects = true;
          }
        }

        if (intersects) {
          // Mark our current bookmark for deletion so that the sync mechanism
          // deletes it remotely
          Long now = System.currentTimeMillis();

          // This updates only the local mirror of the annotation.
          final ContentValues values = new ContentValues();
          // The row is kept, with the pending flag set, a new modification time and its vector
          // clock written back.
          values.put("vclock", vclock.toJSON().toString());
          values.put("date_last_modified", now);
          values.put("cloud_deletion_is_pending", Integer.valueOf(1));
          String cursorID = c.getString(c.getColumnIndex("_id"));
          String where = String.format("(%s=?)", "_id");
          try {
            // Updates the single row by _id; an IllegalArgumentException from the provider is
            // logged and the loop moves on.
            this.getContentResolver().update(uri, values, where, new String[] { cursorID });
          } catch (IllegalArgumentException e) {
            RMLog.d(TAG, "Caught IllegalArgumentException" + e.toString());
          }
        }
      }
      c.close();
    } else {
      final String currentLocation = mBookAdapter.getTextAtLocation(startLocation, endLocation);
      final String displayedText = captureFirstFewWords(currentLocation, 10);
    }
  }

  /**
   * Display a notification toast that lasts a short amount of time.
   * @param notification
   */
  private void displayToastNotification(String notification) {
    // The first call creates the Toast and later calls reuse it with new text, so in a quick run
    // of notices only the last one shows.
    if (toast == null) toast = Toast.makeText(dlreader, notification, Toast.LENGTH_SHORT);
    else toast.setText(notification);
    toast.show();
  }

  /**
   * Saves a new bookmark for the range with its text, its page position and the current time,
   * through the repository rather than the provider.
   */
  private void addTextHighlight(TextRange textRange) {
    String startLocationAtPress = textRange.getStartLocation();
    String endLocationAtPress = textRange.getEndLocation();
    String bookmarkDefaultText = dlreader.currentBook.getTextAtLocation(startLocationAtPress, endLocationAtPress);
    double bookmarkStartLocationPosition = 0d;

    if ((startLocationAtPress != null)) {
      try {
        // A start that fails to resolve leaves the position at 0, and the bookmark is still saved.
        bookmarkStartLocationPosition = dlreader.currentBook.getLocationFromBookmark(startLocationAtPress).getPagePosition();
      } catch (Exception e) {
        e.printStackTrace();
        BugSenseHandler.sendException(e);
      }
      /***** BEGIN : CREATE BOOKMARK ********/

      Bookmark bookmark = new Bookmark();
      bookmark.setBookId(RBGlobal.currentBook);
      bookmark.setStartLocation(startLocationAtPress);
      bookmark.setEndLocation(endLocationAtPress);
      bookmark.setPosition(bookmarkStartLocationPosition);
      bookmark.setDate(new Date().getTime());
      bookmark.setText(bookmarkDefaultText);

      bookmark.save();
    }
  }

  private void removeTextHighlight(TextRange textRange) {
    // Finds the bookmark whose start and end match the range exactly, so a range that only
    // overlaps a highlight finds none and nothing changes. A found bookmark is marked for deletion
    // and saved, not removed.
    Bookmark bookmark = RepoManager.getInstance().bookmarks.getByBookLocation(
        RBGlobal.currentBook,
        textRange.getStartLocation(),
        textRange.getEndLocation());

    if (bookmark != null) {
      bookmark.setIsMarkForDelete(true);
      bookmark.save();
    }

  }

  /**
   * Tells whether the highlight starts or ends inside the range, or encloses it.
   */
  private boolean highlightDoesIntersectRange(ReaderAnnotation highlight, String rangeStart, String rangeEnd) {
    // Throws for a null highlight, empty locations or a reversed range;
    // processAnnotationsForCurrentPageView catches these for each bookmark.
    if (highlight == null) {
      throw new IllegalArgumentException("Highlight must be non-null!");
    }
    String highlightStart = highlight.getStartLocation();
    String highlightEnd = highlight.getEndLocation();
    if (TextUtils.isEmpty(highlightStart) || TextUtils.isEmpty(highlightEnd)) {
      throw new IllegalArgumentException("Highlight must have valid start and end locations!");
    }
    if (TextUtils.isEmpty(rangeStart) || TextUtils.isEmpty(rangeEnd)) {
      throw new IllegalArgumentException("Range must have valid start and end locations!");
    }
    if (mBookAdapter.compareLocations(rangeEnd, rangeStart) < 0) {
      throw new IllegalArgumentException("Range must not end before it starts!");
    }
    // Worked example, treating locations as numbers, with range [10, 20): a highlight 15–25 starts
    // inside it and intersects. A highlight 5–25 encloses it and intersects. A highlight 20–30
    // starts exactly at the range end: all three groups hold, so the result is false.
    return !((mBookAdapter.compareLocations(rangeStart, highlightStart) > 0
        || mBookAdapter.compareLocations(highlightStart, rangeEnd) >= 0)
        && (mBookAdapter.compareLocations(rangeStart, highlightEnd) > 0
        || mBookAdapter.compareLocations(highlightEnd, rangeEnd) >= 0)
        && (mBookAdapter.compareLocations(highlightStart, rangeStart) >= 0
        || mBookAdapter.compareLocations(highlightEnd, rangeEnd) < 0));
  }

  /**
   * Delivers the highlights of the book that lie on the current view to the
   * page views, then refreshes the bookmark button.
   */
  private void processAnnotationsForCurrentPageView(Cursor cursor) {
    // Rebuilds the current view's highlights from every bookmark the repository holds for the
    // book, then sets them on the page views.
    boolean pageViewIsBookmarked = false;
    ArrayList<ReaderAnnotation> currentHighlights = new ArrayList<ReaderAnnotation>();
    ArrayList<ReaderAnnotation> previousHighlights = new ArrayList<ReaderAnnotation>();
    ArrayList<ReaderAnnotation> nextHighlights = new ArrayList<ReaderAnnotation>();
    // Bounds of the views around the current one, read before any adapter jump below moves the
    // book.
    String currentViewStart = m_pageTurnerOld.getStartOfCurrentView();
    String currentViewEnd = m_pageTurnerOld.getEndOfCurrentView();
    String previousViewStart = m_pageTurnerOld.getStartOfPreviousView();
    m_pageTurnerOld.getEndOfPreviousView();
    String nextViewStart = m_pageTurnerOld.getStartOfNextView();
    m_pageTurnerOld.getEndOfNextView();

    List<Bookmark> list = RepoManager.getInstance().bookmarks.getByBook(RBGlobal.currentBook);
    for (Bookmark bookmark : list) {
      try {
        // Bookmarks with an empty location have no range and are skipped.
        if (!bookmark.getStartLocation().contentEquals("") && !bookmark.getEndLocation().contentEquals("")) {
          ReaderAnnotation highlight = new ReaderAnnotation();
          highlight.setStartLocation(bookmark.getStartLocation());
          highlight.setEndLocation(bookmark.getEndLocation());
          highlight.setID(bookmark.getId());
          highlight.setBookID(bookmark.getBook().getBookID());
          if (highlightDoesIntersectRange(highlight, currentViewStart, currentViewEnd)) {
            currentHighlights.add(highlight);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        BugSenseHandler.sendException(e);
      }
    }

    // Setting the list rebuilds the page's highlight rectangles; invalidate then redraws the
    // annotation layer.
    PageView currentPage = m_pageTurnerOld.getCurrentView();
    if (currentPage != null) {
      currentPage.setBookmarkState(pageViewIsBookmarked);
      currentPage.setHighlightList(currentHighlights);
      currentPage.invalidate();
    } else {
      RMLog.w(TAG, "Could not deliver processed annotations. Current PageView is null!");
    }

    PageView previousPage = m_pageTurnerOld.getPreviousView();
    if (previousPage != null) {
      // setHighlightList computes rectangles through the adapter, so the book is moved to each
      // neighbouring view's start before that view's list is set.
      mBookAdapter.jumpToLocation(previousViewStart);
      previousPage.setHighlightList(previousHighlights);
      previousPage.invalidate();
    }

    PageView nextPage = m_pageTurnerOld.getNextView();
    if (nextPage != null) {
      mBookAdapter.jumpToLocation(nextViewStart);
      nextPage.setHighlightList(nextHighlights);
      nextPage.invalidate();
    }

    // The book goes back to the current view last, because checkPageBookmarked reads the current
    // screen.
    mBookAdapter.jumpToLocation(currentViewStart);
    checkPageBookmarked();
  }

  /***
   * Modify the start and/or end locations of the existing highlight, as well as it's user note.
   * @param highlight
   * @param range
   * @param note
   * @param vclock
   * @return true if successful
   */
  protected boolean modifyHighlightRange(final TextRange highlight, final TextRange range, String note, VectorClock vclock) {
    Boolean success = false;
    String newStartLoc = range.getStartLocation();
    String newEndLoc = range.getEndLocation();

    String modifiedText = mBookAdapter.getTextAtLocation(newStartLoc, newEndLoc);

    success = true;
    return success;
  }

  protected boolean combineHighlights(ArrayList<ReaderAnnotation> highlights, TextRange range) {
    Boolean success = false;
    if (highlights != null && highlights.isEmpty()) {
    }
    return success;
  }

  /*** BEGIN : TEXT SELECTION FUNCTIONS ****/

  private QuickAction textAction = null;

  /**
   * Menu items created once in handleIntent and reused by completeTextSelection and the tap
   * handlers.
   */
  private ActionItem createHighlightAction = null;

  private ActionItem deleteHighlightAction = null;

  private ActionItem editHighlightAction = null;

  private ActionItem defineTextAction = null;

  private Boolean wasPaused = false;


  //
  // Text selection and highlighting as well as other PageView helper objects
  //
  Paint searchResultPaint;

  /**
   * Paints for the annotation layer, set up by makePaintObjects from the resource colours.
   */
  Paint textHighlightPaint;

  Paint selectedTextPaint;

  /**
   * The selection that PageView.onDraw paints. It is kept apart from dlreader.m_selectedText,
   * which the action handlers and onDestroy clear.
   */
  private TextRange m_selectedText = null;

  /**
   * Get currently selected text. Can be null if there is no currently selected
   * text.
   * @return TextRange
   */
  public TextRange getSelectedText() {
    return m_selectedText;
  }

  /**
   * Text which the user selects on the screen (and possibly adjusts after the
   * selection is considered complete) will be retrieved using this method.
   * @param textRange
   */
  public void setSelectedText(TextRange textRange) {
    // Null clears the selection, the initial selection and the handles. A range is kept only when
    // it lies fully on the current screen; otherwise the previous selection stays and a warning is
    // logged.
    if (textRange == null) {
      m_selectedText = null;
      setInitialSelectedText(null);
      clearSelectionHandles();
    } else {
      String startLoc = mBookAdapter.getStartOfCurrentScreen();
      String endLoc = mBookAdapter.getEndOfCurrentScreen();
      String selectedTextStart = textRange.getStartLocation();
      String selectedTextEnd = textRange.getEndLocation();
      // With the screen spanning locations A to B, a range is accepted when A ≤ its start and its
      // end ≤ B, so touching either bound still counts as on screen.
      if (mBookAdapter.compareLocations(startLoc, selectedTextStart) <= 0 //
          && mBookAdapter.compareLocations(selectedTextEnd, endLoc) <= 0) {
        m_selectedText = textRange;
      } else {
        Log.w(TAG, "Text selection is not on the current screen! -- (" + selectedTextStart + ", " + selectedTextEnd + ")");
      }
    }

  }

  /**
   * Jumps to a location string, and returns to the previous location if the book reports an
   * invalid bookmark for the jump.
   */
  public void setCurrentLocation(String bookmarkLocation) {
    final RMBook book = dlreader.currentBook;
    clearSelectionHandles();

    // bookmarkLocation will be empty if a book is first loaded and the
    // initial location is not set
    if (!TextUtils.isEmpty(bookmarkLocation)) {
      String currentlyReadBookmark = bookmarkLocation;
      String previousLocation = m_lastReadLocation;
      // The error list is cleared before the jump, so only messages raised by this jump are
      // checked.
      Vector<String> processMessage = book.getProcessErrorMessages();
      processMessage.clear();
      m_pageTurnerOld.dismissNavigationBar();
      m_pageTurnerOld.setCurrentPage(currentlyReadBookmark);
      boolean foundError = false;
      for (String err : processMessage) {
        if (err.contains("W_PKG_BKMK_INVALID") || err.contains("W_PDF_BKMK_INVALID")) {
          foundError = true;
          break;
        }
      }
      // Go back to the previous location if the new one was invalid
      if (foundError) {
        // The earlier location goes back to the turner, and the messages from that return jump are
        // cleared too.
        m_pageTurnerOld.setCurrentPage(previousLocation);
        processMessage.clear();
      }
    } else if (book.getMimeType().equals(RMBook.RMMimeTypes.PDF)) {
    } else if (book.getMimeType().equals(RMBook.RMMimeTypes.EPUB)) {
    }
  }

  /**
   * This should be set when the user starts a multi-gesture text selection. If
   * the text is only selected for a brief moment and the selection is never
   * finalized, this should be set to null.
   */
  private TextRange m_initialSelectedText = null; // set when the selection is
                                                  // just started

  protected TextRange getInitialSelectedText() {
    return m_initialSelectedText;
  }

  /**
   * Accepts only a range on the current screen, as setSelectedText does, and on success also makes
   * it the selection, so a long touch sets both at once. Null clears only the initial selection.
   */
  protected void setInitialSelectedText(TextRange textRange) {
    if (textRange == null) {
      m_initialSelectedText = null;
    } else {
      String startLoc = mBookAdapter.getStartOfCurrentScreen();
      String endLoc = mBookAdapter.getEndOfCurrentScreen();
      String selectedTextStart = textRange.getStartLocation();
      String selectedTextEnd = textRange.getEndLocation();
      if (mBookAdapter.compareLocations(startLoc, selectedTextStart) <= 0 //
          && mBookAdapter.compareLocations(selectedTextEnd, endLoc) <= 0) {
        m_initialSelectedText = textRange;
        setSelectedText(textRange);
      } else {
        Log.w(TAG, "Text selection is not on the current screen! -- (" + selectedTextStart + ", " + selectedTextEnd + ")");
      }
    }
  }

  private void setDefaultMargins() {
    // Top and bottom come from the first and third entries of R.array.margins. The side margins
    // are 100 times the chosen text_margins entry, so an entry of 0.25 gives 25, and left equals
    // right.
    double top =  Double.parseDouble(this.getResources().getStringArray(R.array.margins)[0]);
    // The sides take the margin chosen in the reader settings, a fraction of the width.
    double right = 100 * Double.parseDouble(this.getResources().getStringArray(R.array.text_margins)[Persistent.getCurrentMargin()]);
    double bottom = Double.parseDouble(this.getResources().getStringArray(R.array.margins)[2]);
    double left = right;
    mBookAdapter.setMargins(top, right, bottom, left);

  }

  // BEGIN : Finds the highlight color used in reader when a user selects text.
  private int getHighlightColor(Context context) {
    // Falls back to green when the theme does not define textColorHighlight.
    int result = Color.GREEN;

    ContextThemeWrapper wrapper = new ContextThemeWrapper(context, android.R.style.TextAppearance);
    TypedArray a = wrapper.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorHighlight });

    if (a.getIndexCount() > 0) {
      int index = a.getIndex(0);
      result = a.getColor(index, result);
    }

    // The TypedArray is recycled once the colour is read, as the platform requires.
    a.recycle();

    return result;
  }

  private int getLinkHighlightColor() {
    return getHighlightColor(this);
  }

  private int getSelectedTextColor() {
    return getResources().getColor(R.color.textSelectionColor);
  }

  private int getSearchResultHighlightColor() {
    return getResources().getColor(R.color.searchResultColor);
  }

  private int getTextHighlightColor() {
    return getResources().getColor(R.color.textHighlightColor);
  }

  // END : Finds the highlight color used in reader when a user selects text.

  /** ****************** BEGIN: RMBookAdapter initializers and HELPERS ****************** */

  /**
   * @return True if book renderer ready to draw, otherwise False.
   */
  public boolean prepareBookForDrawing() {
    // Returns whether the renderer was created; the page turner is built either way.
    boolean rmReady = false;

    // This part creates RMBookRenderer
    if(mBookAdapter.createRenderer()){
      rmReady = true;
      // Only a PDF can switch to flowing pages, and only when the reflow preference is REFLOW_ON.
      if (dlreader.currentBook.getMimeType().equals(RMBook.RMMimeTypes.PDF) && viewerPreferences.getInt(REFLOW_PREF, REFLOW_OFF) == REFLOW_ON) {
        mBookAdapter.setPageMode(RMBook.PagingMode.FLOW_PAGES);
      }
      setDefaultMargins();

      mBookAdapter.getRootOfToc();
    }

    if (m_bookURI != null) {
      final String locationProjection[] = {
          "location_last_read",
          "date_last_read",
          "zoom_level",
          "pan_x",
          "pan_y"
      };
    }

    // Set Font size: the size saved by the reader settings, doubled as in onResume
    int index = Persistent.getCurrentSize();
    // Doubles the stored size as onResume does; -1 means none chosen, so the first default value
    // is used. A stored "1.2" becomes 2.4.
    mBookAdapter.setFontSize(2 * Double.parseDouble(index == -1 ? this.getResources().getStringArray(R.array.default_values)[0] : this.getResources().getStringArray(R.array.text_sizes)[index]));

    createPageTurner();

    return rmReady;
  }



  private void createPageTurner() {
    // The page turner is the layout view with id book. The book adapter and PTAdapter are set on
    // it before the first page is positioned.
    m_pageTurnerOld = (PageTurnerOld)findViewById(R.id.book);
    m_ptAdapter = new PTAdapter();
    m_pageTurnerOld.setBookAdapter(mBookAdapter);
    Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int spacing = getResources().getInteger(R.integer.gutter_width);
    m_pageTurnerOld.setSpacing(spacing);
    m_pageTurnerOld.setPTAdapter(m_ptAdapter);
    m_pageTurnerOld.setDisplay(disp);
    m_pageTurnerOld.setOnPageChangeListener(m_ptAdapter);

    // Opens the book at the Book model's saved reading position.
    mBookAdapter.jumpToPageReadbook(RBGlobal.currentBook.getReadingPosition() + 0.0000000000001d);
    // The NavigationBar registers itself with the turner and saves the page count in its
    // constructor, which is why nothing keeps the instance.
    new NavigationBar(this, m_pageTurnerOld);

  }

  @Override
  public int getEditBookmarkDialogLoaderID() {
    return EDIT_BOOKMARK_VIEW_CURSOR_LOADER;
  }

  @Override
  public void onFinishedEditBookmarkDialog(String bookID, String bookmarkType, String userNote, String defaultNote, String startLocation, String endLocation, VectorClock vclock) {
  }

  private void showSelectFontSizeDialog() {
  }

  @Override
  public void onFontSizeSelected(int index) {

    // Reads the size at index from R.array.text_sizes; an index outside the array throws.
    float font = Float.parseFloat(this.getResources().getStringArray(R.array.text_sizes)[index]);
    m_pageTurnerOld.changeFontSize(font);

    // Save preference
    viewerPreferencesEditor.putInt(FONT_SIZE_PREF, index);
    // The index is saved under FONT_SIZE_PREF with a synchronous commit.
    viewerPreferencesEditor.commit();

    // Surfaces cached under the old size are dropped, and the page is reloaded at the last read
    // location.
    clearCacheAndResetPageTurner();
  }

  private PageTurnerOld m_pageTurnerOld;

  private PTAdapter m_ptAdapter;

  /**
   * Find if the bookmark is already added on DataBase and use the result to select/deselect
   * the Add Bookmark Button in NowReadingActivity
   */
  private void checkPageBookmarked() {

    // Uses the same last-page rule and page key as the bookmark button, so the button shows
    // selected only when a bookmark not marked for deletion sits at this page.
    boolean lastPage = false;

    try {
      RMLocation temp = dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getEndOfCurrentScreen());
    } catch (Exception e2) {
      lastPage = true;
    }

    Bookmark b = null;
    try {
      if (lastPage) {
        b = RepoManager.getInstance().bookmarks.getByBookPosition(RBGlobal.currentBook, (int) (dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getEndLocation()).getPagePosition() + 0.0000000000001d));
      } else {
        b = RepoManager.getInstance().bookmarks.getByBookPosition(RBGlobal.currentBook, (int) (dlreader.currentBook.getLocationFromBookmark(dlreader.currentBook.getStartOfCurrentScreen()).getPagePosition() + 0.0000000000001d));
      }

      if (b != null) {
        if (b.isMarkForDelete()) {
          addBookmarkButton.setSelected(false);
        } else {
          addBookmarkButton.setSelected(true);
        }
      } else {
        addBookmarkButton.setSelected(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      BugSenseHandler.sendException(e);
    }

  }

  //
  // Context menu creator
  //

  private static final int DEFINE = 3;

  /**
   * Selection-handle state, all reset by clearSelectionHandles: the rectangles the handles attach
   * to, the highlight being adjusted, and whether the handles changed it.
   */
  private ArrayList<RectF> m_selectedHighlightRects = null;

  private TextRange m_handledHighlight = null;

  private List<ReaderAnnotation> m_originalHighlights = null;

  private boolean m_highlightChangedByHandles = false;

  /**
   * The handle a drag started on; checkMotionEnded clears it on ACTION_UP.
   */
  private TouchedHandle m_touchedHandleBox;

  /**
   * A handle's hit-box size in view pixels, padding included; onScroll offsets a dragged handle's
   * point by it.
   */
  float mOrigHandleBoxWidth;

  float mOrigHandleBoxHeight;

  /**
   * Handle hit boxes in page coordinates, set by drawSelectionHandles; testSelectionHandleHit
   * needs both of them set to find a handle.
   */
  private RectF m_leadingHandleBox;

  private RectF m_trailingHandleBox;

  private enum TouchedHandle {
    LEADING_HANDLE, TRAILING_HANDLE
  };

  /**
   * Clears every selection and handle field, dismisses the context menu and redraws the page
   * turner. textAction must already exist when this runs.
   */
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
    m_pageTurnerOld.invalidate();
  }

  /**
   * Returns the selection handle whose hit box contains the point, or null.
   */
  private TouchedHandle testSelectionHandleHit(float x, float y) {
    // Edges are excluded, and the leading box wins when the two boxes overlap. x and y must be in
    // the same page coordinates as the boxes.
    TouchedHandle handle = null;
    if (m_leadingHandleBox != null && m_trailingHandleBox != null) {
      if (x > m_leadingHandleBox.left && x < m_leadingHandleBox.right && y > m_leadingHandleBox.top && y < m_leadingHandleBox.bottom) {
        handle = TouchedHandle.LEADING_HANDLE;
      } else if (x > m_trailingHandleBox.left && x < m_trailingHandleBox.right && y > m_trailingHandleBox.top && y < m_trailingHandleBox.bottom) {
        handle = TouchedHandle.TRAILING_HANDLE;
      }
    }
    return handle;
  }

  /**
   * Carries out the chosen menu item on the text the menu was shown for.
   */
  private class OnHighlightActionItemClickListener implements QuickAction.OnActionItemClickListener {

    public void onItemClick(QuickAction source, int pos, int actionId) {
      // Handles and selection are cleared before acting. The anchor set by
      // displayContextMenuNearText is held separately, so it survives this.
      clearSelectionHandles();
      LoaderManager loaderManager = getSupportLoaderManager();
      TextRange textAtRightClick = getLastContextMenuAnchor();
      if (textAtRightClick == null) { // the text that triggered the context menu
        return;
      }

      Bookmark bookmark = RepoManager.getInstance().bookmarks.getByBookLocation(
          RBGlobal.currentBook, textAtRightClick.getStartLocation(), textAtRightClick.getEndLocation());
      // A note on an existing highlight is edited instead of created
      if (actionId == NowReadingActivity.CREATE_NOTE_HIGHLIGHT && bookmark != null) {
        actionId = NowReadingActivity.EDIT_NOTE_HIGHLIGHT;
      }

      switch (actionId) {
        case CREATE_HIGHLIGHT:
          setSelectedText(null);
          dlreader.m_selectedText = null;
          addTextHighlight(textAtRightClick);
          // Restarting the loader makes processAnnotationsForCurrentPageView run again and redraw
          // the highlights.
          loaderManager.restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, NowReadingActivity.this);
          break;
        case DELETE_HIGHLIGHT:
          removeTextHighlight(textAtRightClick);
          loaderManager.restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, NowReadingActivity.this);
          break;
        case CREATE_NOTE_HIGHLIGHT:
            // The note editor gets the reading position, the range and its text, and opens as a
            // child of the tab group.
            dlreader.m_selectedText = null;

            Intent intent = new Intent(NowReadingActivity.this, NoteEditActivity.class);
            intent.putExtra(POSITION_BOOKMARK, RBGlobal.currentBook.getReadingPosition());
            intent.putExtra(STARTLOCATION_BOOKMARK, textAtRightClick.getStartLocation());
            intent.putExtra(ENDLOCATION_BOOKMARK, textAtRightClick.getEndLocation());
            intent.putExtra(TEXT_BOOKMARK, dlreader.currentBook.getTextAtLocation(textAtRightClick.getStartLocation(), textAtRightClick.getEndLocation()));

            // Go to NoteEdit view
            final TabGroupActivity parentActivity = (TabGroupActivity) getParent();
            parentActivity.startChildActivity(NoteEditActivity.class.getSimpleName(), intent);

          break;
        case EDIT_NOTE_HIGHLIGHT:
          // Switches the hosting group to its note editor for this bookmark.
          dlreader.m_selectedText = null;

          ((NowReadingGroupActivity) getParent()).selectView(NowReadingGroupActivity.NOTE_EDIT_ACTIVITY, bookmark.getId(), 3);
          break;
        case DELETE_NOTE_HIGHLIGHT:
          dlreader.m_selectedText = null;
          // Clears the note but keeps the highlight.
          bookmark.setUserNote("");
            bookmark.save();
          m_pageTurnerOld.invalidate();
          break;

        default:
          break;
      }
    }
  }

  /**
   * One rendered page: the page image from the renderer, a hi-res image over it for standard PDF,
   * and a transparent annotation layer on top of both, with its own gesture handling.
   */
  public class PageView extends FrameLayout {

    private static final String TAG = "DL Reader [NowReadingActivity(PageView)]";

    /**
     * Set when the page bitmaps must be rebuilt. onDraw clears it, so frames that only change
     * annotations reuse the existing images.
     */
    public boolean m_needsRedraw = true;

    /**
     * Start location of the screen this view shows, fixed at construction; rendering jumps the
     * shared book here when the book stands elsewhere.
     */
    public String m_pageLocation = null;

    public String m_last_pageLocationTag = null;

    private RMSurface m_rmSurface; // surface used by RMSDK

    PageViewEventListener mEventListener = null;

    private ProgressBar m_progressSpinner = null;

    private ImageView m_page = null;

    private ImageView mHiResView = null;

    private ImageView mAnnotationView = null;

    private Canvas mAnnotationCanvas = null;

    /**
     * Current user zoom and pan as a matrix. mCurrZoomFactor and mCurrPanX/Y mirror it, and the
     * gesture code updates both together.
     */
    private Matrix mCurrMatrix = new Matrix();

    private Matrix mDefaultZoomMatrix = new Matrix();

    private Matrix mDefaultOffsetMatrix = new Matrix();

    private float mCurrZoomFactor = 1f;

    private float mCurrPanX = 0f;

    private float mCurrPanY = 0f;

    /**
     * Fit-to-screen scale and centring offsets, derived from the page's natural size and the
     * display size.
     */
    private float mDefaultZoomFactor = 1f;

    private float mDefaultOffsetX = 0f;

    private float mDefaultOffsetY = 0f;

    /**
     * Links of this page, read after each render or cache hit; findLinkHit searches them in
     * document coordinates.
     */
    private RMLinkInfo[] m_Links = null;

    private RMLinkInfo m_highlightedLink = null;

    private GestureDetectorCompat mGestureDetector = null;

    private ScaleGestureDetector mScaleGestureDetector = null;

    private LongTouchDetector mLongTouchDetector = null;

    private PVGestureListener mGestureListener = null;

    /**
     * Gesture flags: mIsZooming and mIsPanning hold during a gesture, while mHasZoomed and
     * mHasPanned ask the next redraw for a new hi-res render.
     */
    private boolean mIsZooming = false;

    private boolean mIsPanning = false;

    private boolean mHasZoomed = false;

    private boolean mHasPanned = false;

    /**
     * Highlights delivered by processAnnotationsForCurrentPageView, and their text boxes;
     * setHighlightList rebuilds both together.
     */
    private ArrayList<ReaderAnnotation> mHighlights = new ArrayList<ReaderAnnotation>();
    private ArrayList<RectF> mHighlightRects = new ArrayList<RectF>();



    PageViewType mPageType = null;

    private RMSurface mHiResSurface;

    private boolean mIsBookmarked = false;

    /**
     * Cache key built by makePageCacheTag from the location and the font size.
     */
    public String m_pageCacheTag;

    private Point mDisplaySize;

    private RectF mNaturalSize;

    public PageViewEventListener getPageViewEventListener() {
      return mEventListener;
    }

    public void setPageViewEventListener(PageViewEventListener listener) {
      mEventListener = listener;
    }

    public void disableHighlightedLink() {
      m_highlightedLink = null;
    }

    public PageView(final Context context) {
      super(context);

      // The page type is fixed at construction from the book's current mode, so a mode change
      // needs new PageViews.
      if (dlreader.currentBook.inStandardPDFMode()) {
        mPageType = PageViewType.STANDARD_PDF;
      } else if (dlreader.currentBook.inReflowedPDFMode()) {
        mPageType = PageViewType.REFLOW_PDF;
      } else {
        mPageType = PageViewType.EPUB;
      }

      // Set default member environment variables
      mIsBookmarked = false;

      // Begin loading annotation data for the current screen
      getSupportLoaderManager().restartLoader(PAGE_VIEW_ANNOTATION_CURSOR_LOADER, null, NowReadingActivity.this);

      // The view takes the adapter's current screen as its page, so the adapter must stand there
      // when the turner creates it.
      m_pageLocation = mBookAdapter.getStartOfCurrentScreen();
      m_pageCacheTag = makePageCacheTag(m_pageLocation);
      mGestureListener = new PVGestureListener();
      mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
      mScaleGestureDetector = new ScaleGestureDetector(context, mGestureListener);
      mLongTouchDetector = new LongTouchDetector(context, mGestureListener);
      mGestureDetector.setIsLongpressEnabled(true);

      // Construct and layout a new progress bar spinner
      m_progressSpinner = new ProgressBar(context);
      // Children are drawn in the order they are added, so the annotation layer, added last, lies
      // over the page and the hi-res image.
      addView(m_progressSpinner, mSpinnerLayoutParams);

      // Construct and layout a new image view
      m_page = new ImageView(context);
      addView(m_page, mPageLayoutParams);
      m_page.setScaleType(ImageView.ScaleType.MATRIX);
      if (mPageType == PageViewType.STANDARD_PDF) {
        mHiResView = new ImageView(context);
        addView(mHiResView, mPageLayoutParams);
        mHiResView.setScaleType(ImageView.ScaleType.MATRIX);
      }

      mAnnotationView = new ImageView(context);
      addView(mAnnotationView, mPageLayoutParams);
      mAnnotationView.setScaleType(ImageView.ScaleType.MATRIX);

      // Determine current matrices for the product of zoom/pan, size, and offset, based on global settings/defaults
      mDisplaySize = m_pageTurnerOld.getDisplaySize();
      mNaturalSize = mBookAdapter.getNaturalSize();
      mCurrZoomFactor = mGlobalZoomFactor;
      mCurrPanX = mGlobalPanX;
      mCurrPanY = mGlobalPanY;
      mCurrZoomFactor = Math.max(ZOOM_MIN, mCurrZoomFactor);
      // The fit scale is the smaller ratio. A 600 × 800 page on a 1080 × 1920 display gives 1.8
      // and 2.4, so 1.8, and the page is centred with offsets (1080 − 1080) / 2 = 0 and (1920 −
      // 1440) / 2 = 240.
      float scaleX = mDisplaySize.x / mNaturalSize.width();
      float scaleY = mDisplaySize.y / mNaturalSize.height();
      mDefaultZoomFactor = Math.min(scaleX, scaleY);
      mDefaultOffsetX = (mDisplaySize.x - mNaturalSize.width() * mDefaultZoomFactor) / 2;
      mDefaultOffsetY = (mDisplaySize.y - mNaturalSize.height() * mDefaultZoomFactor) / 2;
      mDefaultZoomMatrix.postScale(mDefaultZoomFactor, mDefaultZoomFactor);
      mDefaultOffsetMatrix.postTranslate(mDefaultOffsetX, mDefaultOffsetY);
      // With zero deltas, constrainPanning returns how far the saved pan lies outside the allowed
      // range, so subtracting it moves the pan back in. When the page fits the width, x returns to
      // 0.
      PointF panDelta = mGestureListener.constrainPanning(0, 0);
      mCurrPanX -= panDelta.x;
      mCurrPanY -= panDelta.y;
      mCurrMatrix.postScale(mCurrZoomFactor, mCurrZoomFactor);
      mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

      // A high resolution render is only needed in standard PDF mode
      mHasPanned = mHasZoomed = mPageType == PageViewType.STANDARD_PDF;
      setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Creates a tag that describes this page based on the location, orientation, and current font size
     * @param location Location of the page as defined by {@link RMBook#getStartOfCurrentScreen()}
     * @return the cache tag
     */
    private String makePageCacheTag(final String location) {
      // Scaled by 10000 and truncated, so 1.5 gives 15000, and sizes that differ only below that
      // precision share a tag.
      final int fontSize = (int) (10000 * mBookAdapter.getFontSize());
      return String.format("%s~%b~%d", location, m_orientation, fontSize);
    }

    public boolean getBookmarkState() {
      return mIsBookmarked;
    }

    public void setBookmarkState(boolean isBookmarked) {
      mIsBookmarked = isBookmarked;
    }

    public ArrayList<ReaderAnnotation> getHighlightList() {
      // Returns a copy, so callers cannot change the list this view draws.
      return new ArrayList<ReaderAnnotation>(mHighlights);
    }

    /**
     * Stores the given list itself and rebuilds every rectangle through the adapter, whose current
     * screen must be this page's.
     */
    public void setHighlightList(ArrayList<ReaderAnnotation> highlightList) {
      // Update local highlights list
      mHighlights = highlightList;

      // Rebuild highlight rectangle cache
      mHighlightRects = new ArrayList<RectF>();
      for (Annotation note : mHighlights) {
        TextRange range = new TextRange(note.getStartLocation(), note.getEndLocation());
        ArrayList<RectF> currRects = mBookAdapter.getTextBoxes(range, false);
        mHighlightRects.addAll(currRects);
      }
    }

    /**
     * Only records the new factor; the matrix and the bitmaps are left for a later redraw.
     */
    public void notifyZoomChanged(float zoomFactor) {
      if (mCurrZoomFactor != zoomFactor) {
        mCurrZoomFactor = zoomFactor;
      }

    }

    /*
     * This is called from PageTurnerOld when a view is the right page. It is
     * used to position the image being displayed on the view according to
     * content direction.
     */
    public void notifyRightPage() {
      // Recomputes the offsets for the current zoom, then aligns the page for the right-hand slot:
      // its left edge, top for left-to-right or bottom for right-to-left. It then asks for a
      // redraw with a hi-res render.
      calculateDefaultOffsets();

      float scaledHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;

      // With a scaled height of 2400, a display height of 1920 and offset 0, right-to-left puts
      // pan y at 1920 − 2400 = −480, showing the bottom edge.
      mCurrPanX = (0);
      if (mBookAdapter.isRightToLeft()) {
        // set position to bottom for rtl
        mCurrPanY = (mDisplaySize.y - scaledHeight - mDefaultOffsetY * 2);
      } else {
        // set position to top for ltr
        mCurrPanY = 0;
      }
      mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
      mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

      mHasPanned = true;
      mHasZoomed = true;
      invalidateWithRedraw();
    }

    /**
     * This is called from PageTurnerOld when a view is the left page. It is
     * used to position the image being displayed on the view according to
     * content direction.
     */
    public void notifyLeftPage() {
      // Mirror of notifyRightPage for the left-hand slot: the right edge, bottom for left-to-right
      // or top for right-to-left.
      calculateDefaultOffsets();

      float scaledWidth = mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor;
      float scaledHeight = mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor;
      // Reposition view to its utmost left position

      mCurrPanX = (mDisplaySize.x - scaledWidth - mDefaultOffsetX * 2);
      // On a 1080-wide display, a page scaled to 2160 has offset 0, so pan x is 1080 − 2160 =
      // −1080 and the right half shows. A page narrower than the display gets pan x 0, because the
      // offset already fills the gap.
      if (mBookAdapter.isRightToLeft()) {
        // set position to top for rtl
        mCurrPanY = 0;

      } else {
        // set position to bottom for ltr
        mCurrPanY = (mDisplaySize.y - scaledHeight - mDefaultOffsetY * 2);
      }

      mCurrMatrix.setScale(mCurrZoomFactor, mCurrZoomFactor);
      mCurrMatrix.postTranslate(mCurrPanX, mCurrPanY);

      mHasPanned = true;
      mHasZoomed = true;
      invalidateWithRedraw();
    }

    /**
     * Ends any pan or zoom in progress, marks it as done for the hi-res render, and redraws.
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

      invalidateWithRedraw();
    }

    /**
     * Forces the next onDraw to rebuild the bitmaps, not just the annotation layer.
     */
    public void invalidateWithRedraw() {
      m_needsRedraw = true;
      invalidate();
    }

    private void calculateDefaultOffsets() {
      // Calculate default bitmap pan/zoom and dimensions
      // This is done to ensure that the bitmap does not extend beyond the screen size in any way
      int scaledWidth = (int) (mNaturalSize.width() * mDefaultZoomFactor * mCurrZoomFactor);
      // Offsets centre the scaled page only where it is smaller than the display: 600 × 800 at fit
      // 1.8 and zoom 1 gives 1080 × 1440 on 1080 × 1920, so offsets 0 and 240. At any zoom that
      // fills the display, both offsets are 0.
      int scaledHeight = (int) (mNaturalSize.height() * mDefaultZoomFactor * mCurrZoomFactor);
      int bitmapWidth = Math.min(mDisplaySize.x, scaledWidth);
      int bitmapHeight = Math.min(mDisplaySize.y, scaledHeight);
      mDefaultOffsetX = (mDisplaySize.x - bitmapWidth) / 2;
      mDefaultOffsetY = (mDisplaySize.y - bitmapHeight) / 2;
      mDefaultOffsetMatrix.setTranslate(mDefaultOffsetX, mDefaultOffsetY);
    }

    /**
     * Returns a transformation approximating the combined current zoom/pan
     * values. Note that this matrix is minimally faulty with respect to rotation
     *
     * @return Returns a matrix that will correctly transform vectors in
     *         document-space (i.e., offsets from the upper left of the
     *         document, with units corresponding to pixels unscaled by the
     *         RMSDK) into vectors in device-space (i.e., offsets from the upper
     *         left corner of the display, with units corresponding to physical
     *         display pixels)
     */
    private Matrix getPageMatrix() {
      // Applies the fit scale, then the user zoom and pan, then the centring offset, in that
      // order.
      Matrix result = new Matrix(mDefaultZoomMatrix);
      result.postConcat(mCurrMatrix);
      result.postConcat(mDefaultOffsetMatrix);

      return result;
    }

    /**
     * Returns a transformation approximating the inverse of the combined
     * current zoom/pan values. Note that this matrix is minimally faulty with
     * respect to rotation.
     *
     * @return Returns a matrix that will correctly transform vectors in
     *         device-space (i.e., offsets from the upper left corner of the
     *         display, with units corresponding to physical display pixels)
     *         into vectors in document-space (i.e., offsets from the upper left
     *         of the document, with units corresponding to pixels unscaled by
     *         the RMSDK)
     */
    private Matrix getInversePageMatrix() {
      // Maps a touch point back into document coordinates; findLinkHit and verifyLinkHit use it.
      Matrix result = new Matrix();
      getPageMatrix().invert(result);

      return result;
    }

    private Matrix getRMSDKMatrix() {
      Matrix result = new Matrix();
      result.setScale(mCurrZoomFactor, mCurrZoomFactor);
      // The pan is divided by the fit scale for the renderer, so a pan of −900 at fit 1.8 becomes
      // −500.
      float translateX = mCurrPanX / mDefaultZoomFactor;
      float translateY = mCurrPanY / mDefaultZoomFactor;
      result.postTranslate(translateX, translateY);

      return result;
    }

    private Matrix getAnnotationMatrix() {
      // Like getPageMatrix without the fit scale; search hits, highlights, selections and tap
      // tests use it.
      Matrix result = new Matrix(mCurrMatrix);
      result.postConcat(mDefaultOffsetMatrix);

      return result;
    }

    /**
     * Logs the text from the first range's start to the second range's end, with the page number.
     */
    private void debug(TextRange resultstart, TextRange resultEnd) {

      String text = mBookAdapter.getTextAtLocation(resultstart.getStartLocation(), resultEnd.getEndLocation());

      RMLog.d(TAG, "Text to highlight: [" + text + "]" + Double.toString(mBookAdapter.getCurrentPageNumber()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Page bitmaps are rebuilt only when m_needsRedraw is set, while the annotation layer is
      // redrawn on every call.
      try { // bitmap allocation here may run out of memory
        if (dlreader == null || dlreader.currentBook == null) {
          return;
        }

        //
        // BITMAP RENDERING CODE
        //
        if (m_needsRedraw) {
          m_needsRedraw = false;

          // Hide the hi-res bitmap while panning or zooming
          if (mHiResView != null && (mIsZooming || mIsPanning)) {
            // The hi-res image is hidden during a gesture because it was rendered for the zoom and
            // pan at its own render time.
            mHiResView.setVisibility(INVISIBLE);
          }


          // Resize the ImageView so that it matches the display size plus offsets defined by the current zoom
          calculateDefaultOffsets();
          // A surface already cached under this page's tag skips the render.
          RMSurface tempSurf = getSurfaceFromMemoryCache(m_pageCacheTag);
          if (tempSurf == null) {
            // Runs on the renderer queue, so the book is touched only from there; changes to the
            // views are posted back to the main thread.
            Runnable renderPageCommand = new Runnable() {

              public void run() {

                // TODO this bitmap allocation should not be part of the RMSDKCommand Queue
                if (m_rmSurface == null) {
                  // Reflowed PDF pages are rendered at display size, all other pages at the page's
                  // natural size.
                  int width = 0;
                  int height = 0;

                  if (mPageType == PageViewType.REFLOW_PDF) {
                    width = mDisplaySize.x;
                    height = mDisplaySize.y;
                  } else {
                    width = (int) mNaturalSize.width();
                    height = (int) mNaturalSize.height();
                  }
                  Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                  try {
                    m_rmSurface = new RMSurface(bm, m_pageCacheTag, m_orientation);
                  } catch (IOException iox) {
                    Log.e(TAG, "Could not allocate RMSurface in PageView.onDraw()");
                    iox.printStackTrace();
                    return;
                  }
                }

                // The book is shared by every page view, so it is moved to this page first when it
                // stands elsewhere.
                if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0) {
                  Log.e(TAG, "zzzz m_pageLocation" + m_pageLocation);
                  Log.e(TAG, "zzzz .getCurrentLocation" + dlreader.currentBook.getCurrentLocation());
                  dlreader.currentBook.jumpToLocation(m_pageLocation);
                }

                dlreader.currentBook.draw(m_rmSurface);
                m_Links = dlreader.currentBook.getPageLinks();

                // Stored under the tag only if nothing is cached there yet.
                addSurfaceToMemoryCache(m_pageCacheTag, m_rmSurface);


                runOnUiThread(new Runnable() {
                  public void run() {
                    if (mPageType == PageViewType.STANDARD_PDF) {
                      m_page.setImageMatrix(getPageMatrix());
                    }
                    m_page.setImageBitmap(m_rmSurface.getBitmap());
                    m_progressSpinner.setVisibility(View.GONE);
                  }
                });
              }
            };

            ArchambaultApplication.submitRMSDKOperation(renderPageCommand);
          } else {
            // On a cache hit the bitmap is shown at once, and the page's links are read on the
            // queue with the book moved to this page and back.
            m_rmSurface = tempSurf;
            // The page's links, as a render gives them; the book goes back to where it was.
            ArchambaultApplication.submitRMSDKOperation(new Runnable() {
              public void run() {
                String current = dlreader.currentBook.getCurrentLocation();
                dlreader.currentBook.jumpToLocation(m_pageLocation);
                m_Links = dlreader.currentBook.getPageLinks();
                dlreader.currentBook.jumpToLocation(current);
              }
            });
            if (mPageType == PageViewType.STANDARD_PDF) {
              m_page.setImageMatrix(getPageMatrix());
            }
            m_page.setImageBitmap(m_rmSurface.getBitmap());
            m_progressSpinner.setVisibility(View.GONE);
          }

          // Set up new high resolution bitmap
          if (mHiResView != null && (mHasZoomed || mHasPanned)) {
            // The flags are cleared now, so one request starts exactly one hi-res render.
            mHasPanned = mHasZoomed = false;

            Runnable renderHiResPageCommand = new Runnable() {

              public void run() {
                // Rendered at the visible part of the display: 1080 × 1920 with offsets 0 and 240
                // gives a 1080 × 1440 bitmap.
                int width = (int) (mDisplaySize.x - 2 * mDefaultOffsetX);
                int height = (int) (mDisplaySize.y - 2 * mDefaultOffsetY);
                Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                try {
                  mHiResSurface = new RMSurface(bm, "<<hires>>", m_orientation);
                } catch (IOException iox) {
                  Log.e(TAG, "Could not allocate high resolution RMSurface in PageView.onDraw()");
                  iox.printStackTrace();
                  return;
                }

                // Draw hi-res page with a temporary navigation matrix and set relevant ImageView properties
                if (m_pageLocation.compareTo(dlreader.currentBook.getCurrentLocation()) != 0) {
                  dlreader.currentBook.jumpToLocation(m_pageLocation);
                }
                // The zoom-and-pan matrix is set only for this draw and the old one is put back,
                // so other renders use the book's own matrix.
                Matrix oldMatrix = dlreader.currentBook.getNavigationMatrix();
                dlreader.currentBook.setNavigationMatrix(getRMSDKMatrix());
                dlreader.currentBook.draw(mHiResSurface);
                dlreader.currentBook.setNavigationMatrix(oldMatrix);
                runOnUiThread(new Runnable() {
                  public void run() {
                    mHiResView.setImageMatrix(mDefaultOffsetMatrix);
                    mHiResView.setImageBitmap(mHiResSurface.getBitmap());
                    mHiResView.setVisibility(VISIBLE);
                  }
                });
              }
            };

            ArchambaultApplication.submitRMSDKOperation(renderHiResPageCommand);
          }

        }

        //
        // ANNOTATION RENDERING CODE
        //

        // Form new alpha-enabled canvas (if it doesn't yet exist)
        if (mAnnotationCanvas == null) {
          // Allocated once at display size and reused; each call clears it to transparent before
          // drawing.
          RMLog.d(TAG, "PageView.onDraw(): Creating annotation bitmap");
          Bitmap tempBitmap = Bitmap.createBitmap(mDisplaySize.x, mDisplaySize.y, Bitmap.Config.ARGB_8888);
          mAnnotationCanvas = new Canvas(tempBitmap);
          mAnnotationView.setImageBitmap(tempBitmap);
        }

        // Clear image
        mAnnotationCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // Set annotation matrix
        mAnnotationCanvas.setMatrix(getPageMatrix());

        // Render link rectangles
        if (m_highlightedLink != null) {
          // Links are drawn with the page matrix, in the same document coordinates that
          // findLinkHit tests.
          RMLinkInfo link = m_highlightedLink;
          RectF[] rects = link.getRects();
          for (int j = 0; j < rects.length; j++) {
            mAnnotationCanvas.drawRoundRect(rects[j], 3, 3, linkPaint);
          }
        }

        // Apply coordinate transformation for annotations
        mAnnotationCanvas.setMatrix(getAnnotationMatrix());

        // Draw Search Result rectangles
        if (dlreader.m_searchResult != null) {
          // Search hits are drawn from the application object's result on every page view.
          ArrayList<RectF> rects = mBookAdapter.getTextBoxes(dlreader.m_searchResult, false);
          for (RectF rect : rects) {
            mAnnotationCanvas.drawRoundRect(rect, 3, 3, searchResultPaint);
          }
        }

        // Draw link rectangles
        if (m_highlightedLink != null) {
          RMLinkInfo link = m_highlightedLink;
          RectF[] rects = link.getRects();
          for (int j = 0; j < rects.length; j++) {
            mAnnotationCanvas.drawRoundRect(rects[j], 3, 3, linkPaint);
          }
        }

        // Draw highlight rectangles
        for (RectF rect : mHighlightRects) {
          mAnnotationCanvas.drawRoundRect(rect, 3, 3, textHighlightPaint);
        }

        // Draw selected text rectangles
        if (m_selectedText != null) {
          ArrayList<RectF> rects = mBookAdapter.getTextBoxes(m_selectedText, false);
          for (RectF rect : rects) {
            mAnnotationCanvas.drawRoundRect(rect, 3, 3, selectedTextPaint);
          }
          // The handles follow the selection unless an existing highlight is being adjusted, in
          // which case onScroll keeps that highlight's rectangles.
          if (m_handledHighlight == null) {
            m_selectedHighlightRects = rects;
          }
        }

        // Draw selection handles
        if (m_selectedHighlightRects != null) {
          drawSelectionHandles(m_selectedHighlightRects);
        }

      } catch (OutOfMemoryError e) {
        // An allocation failure here ends the activity after a toast.
        Log.e(TAG, "PageView.onDraw()--Caught OutOfMemoryError, exiting");
        Toast("OutOfMemoryError");
        finish();
      }
    }

    /**
     * Places a handle at each end of the selection and works out their hit boxes.
     */
    private void drawSelectionHandles(ArrayList<RectF> rects) {
      if (rects.size() > 0) {
        // Set handle canvas positions
        RectF leadingRect = null;
        RectF trailingRect = null;
        if (mBookAdapter.isRightToLeft()) {
          // Right-to-left text starts at the last box, so the handles swap ends.
          trailingRect = rects.get(0);
          leadingRect = rects.get(rects.size() - 1);
        } else {
          leadingRect = rects.get(0);
          trailingRect = rects.get(rects.size() - 1);
        }

        final int NECESSARY_MIN = 48; // minimum touch target size in dp
        float leadingX = leadingRect.left, leadingY = leadingRect.bottom;
        float trailingX = trailingRect.right, trailingY = trailingRect.bottom;

        // Drop leading handle at bottom-left corner of leadingRect
        Bitmap leadingHandle = BitmapFactory.decodeResource(this.getResources(), R.drawable.text_select_handle_left);
        // The canvas matrix scales by the user zoom, so the handle bitmaps are shrunk by the same
        // factor to keep their size on screen.
        leadingHandle = Bitmap.createScaledBitmap(leadingHandle, (int) (leadingHandle.getWidth() / mCurrZoomFactor), (int) (leadingHandle.getHeight() / mCurrZoomFactor), false);
        mAnnotationCanvas.drawBitmap(leadingHandle, leadingX - leadingHandle.getWidth(), leadingY, new Paint());

        // Drop trailing handle at bottom-right corner of trailingRect
        Bitmap trailingHandle = BitmapFactory.decodeResource(this.getResources(), R.drawable.text_select_handle_right);
        trailingHandle = Bitmap.createScaledBitmap(trailingHandle, (int) (trailingHandle.getWidth() / mCurrZoomFactor), (int) (trailingHandle.getHeight() / mCurrZoomFactor), false);
        mAnnotationCanvas.drawBitmap(trailingHandle, trailingX, trailingY, new Paint());

        // Determine hit boxes (padded up to 48 x 48-dp squares) so they're
        // uniform across different devices with varying density/DPI
        float handleWidth = leadingHandle.getWidth(), handleHeight = leadingHandle.getHeight();
        int dpi = metrics.densityDpi;
        // densityDpi / 160 in whole numbers: 480 gives 3 and 240 gives 1. A 66-pixel handle at 480
        // dpi is 22 dp, so it is padded by (48 − 22) / 2 = 13 dp, which is 39 pixels, on each
        // side, for a 144-pixel box.
        int dpiScalar = dpi / 160;
        float handleWidthDp = handleWidth / dpiScalar, handleHeightDp = handleHeight / dpiScalar;
        float diffX = (NECESSARY_MIN - handleWidthDp) / 2, diffY = (NECESSARY_MIN - handleHeightDp) / 2;
        float paddingX = diffX * dpiScalar, paddingY = diffY * dpiScalar;
        float posXOverlap = (paddingX < 0) ? 0 : paddingX;
        float posYOverlap = (paddingY < 0) ? 0 : paddingY;
        mOrigHandleBoxWidth = leadingHandle.getWidth() + 2 * posXOverlap;
        mOrigHandleBoxHeight = leadingHandle.getHeight() + 2 * posYOverlap;

        // Set handle hit boxes
        posXOverlap /= mCurrZoomFactor;
        posYOverlap /= mCurrZoomFactor;
        // The padding is divided by the zoom so the boxes share the rectangles' page coordinates.
        // The leading box hangs below and left of the selection's start, the trailing one below
        // and right of its end.
        m_leadingHandleBox = new RectF();
        m_leadingHandleBox.set(leadingX - leadingHandle.getWidth() - posXOverlap, leadingY - posYOverlap, leadingX + posXOverlap, leadingY + leadingHandle.getHeight() + posYOverlap);
        m_trailingHandleBox = new RectF();
        m_trailingHandleBox.set(trailingX - posXOverlap, trailingY - posYOverlap, trailingX + trailingHandle.getWidth() + posXOverlap, trailingY + trailingHandle.getHeight() + posYOverlap);
      }
    }

    /**
     * Shows the menu by the text's boxes and records the text as the anchor the menu's click
     * listener acts on; text with no boxes shows nothing.
     */
    protected void displayContextMenuNearText(QuickAction actionItem, TextRange text) {

      ArrayList<RectF> rects = mBookAdapter.getTextBoxes(text, false);
      if (rects == null || rects.isEmpty()) return;

      RectF rect = rects.get(0);
      getAnnotationMatrix().mapRect(rect);

      setLastContextMenuAnchor(text);

      Bitmap squareHandleGraphic = BitmapFactory.decodeResource(this.getResources(), R.drawable.text_select_handle_left);
      actionItem.show(m_pageTurnerOld.getCurrentView(), rects, 1, false, RBGlobal.currentBook.isPDF(), //
          new Point());
    }

    /**
     * Once the user removes their finger(s) from the screen or completes a
     * long press, display a context menu with options reflecting what they
     * selected (highlight, delete, ...). If the selected text intersects other
     * highlights, those can be modified.
     */
    protected void completeTextSelection() {
      // Runs only while a selection is starting. It picks the menu items from the highlights the
      // selection touches and shows the menu, then clears the initial selection so a later
      // finger-up does not show the menu again.
      TextRange startWord = getInitialSelectedText();
      if (startWord != null) {
        TextRange textAtLongtouchBeginning = getSelectedText();

        // Collect the highlights of the page that intersect the selected text
        ArrayList<Annotation> intersectingHighlights = new ArrayList<Annotation>();
        for (ReaderAnnotation h : mHighlights) {
          TextRange toCompare = new TextRange(h.getStartLocation(), h.getEndLocation());
          if (TextRange.intersects(mBookAdapter, toCompare, textAtLongtouchBeginning)) {
            intersectingHighlights.add(h);
          }
        }

        // Update quick action menu items based on current local highlights
        if (intersectingHighlights.size() == 0) {
          // When no highlight is touched, only Highlight is offered.
          addCreateHighlightActionItems(textAction);
        } else if (intersectingHighlights.size() == 1) {
          Annotation intersectingHighlight = intersectingHighlights.get(0); // 1-element list
          TextRange toCompare1 = new TextRange(intersectingHighlight.getStartLocation(), intersectingHighlight.getEndLocation());
          // Equivalent or Superset means the highlight already covers the selection, so only
          // Delete is offered; Subset or Intersection offers both Highlight and Delete.
          switch (TextRange.compareSets(mBookAdapter, toCompare1, textAtLongtouchBeginning)) {
            case Equivalent:
            case Superset:
              // The selection lies entirely within the existing highlight
              textAction.removeAllActionItems();
              textAction.addActionItem(deleteHighlightAction, "FIRST_POSITION");
              break;
            case Subset:
            case Intersection:
              // The selection extends beyond the existing highlight
              textAction.removeAllActionItems();
              textAction.addActionItem(createHighlightAction, "FIRST_POSITION");
              textAction.addActionItem(deleteHighlightAction, "MIDDLE_POSITION");
              break;
            default:
              Log.w(TAG, "Unexpected TextRange comparison result!");
              break;
          }
        } else {
          textAction.removeAllActionItems(); // at least 2 intersecting highlights
          textAction.addActionItem(createHighlightAction, "FIRST_POSITION");
          textAction.addActionItem(deleteHighlightAction, "MIDDLE_POSITION");
        }

        // Now add a definition popup if we have a valid key
        if (!TextUtils.isEmpty(dlreader.getOnlineDictionaryLookupAPIKey())) {
          // The define item is added only when an online dictionary key is set.
          textAction.addActionItem(defineTextAction, "MIDDLE_POSITION");
        }

        displayContextMenuNearText(textAction, textAtLongtouchBeginning);

        setInitialSelectedText(null);
      }
    }

    /**
     * Detects link taps and long taps, ignoring double taps
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
      // Every event reaches all three detectors in this order and their results are OR-ed;
      // checkMotionEnded then looks for the finger lifting.
      boolean gesturedProcessed = false;

      // Attempt to determine long touches first so that they're not passed into the generic gestureDetector
      gesturedProcessed |= mLongTouchDetector.onTouchEvent(me);

      // Use scale detector to determine if a scaling gesture is in progress
      gesturedProcessed |= mScaleGestureDetector.onTouchEvent(me);

      // Use generic gesture detector in case generic gestures are in progress
      gesturedProcessed |= mGestureDetector.onTouchEvent(me);

      // Check if we need to signal the PageView that it needs to update its state after a pan
      mGestureListener.checkMotionEnded(me);

      return gesturedProcessed;
    }

    /**
     * Finds the word under a point as a location range, or null when there is none; reflowed PDF
     * pages always give null.
     */
    private TextRange getSingleWord(float x, float y) {
      TextRange result = null;
      String start = null, end = null;
      RMLocation hitLocation = null;
      RMLocation startOfWord = null, endOfWord = null;

      switch (dlreader.currentBook.getMimeType()) {
        case EPUB:
          // EPUB hit test on the view point; an empty hit gives no word.
          String hit = mBookAdapter.hitTest(x, y, RMHitTestFlags.NONE);
          if (!TextUtils.isEmpty(hit)) {
            try {
              hitLocation = mBookAdapter.getLocationFromBookmark(hit);
            } catch (Exception e) {
              Log.e(TAG, "Exception thrown creating RMLocation!", e);
              return null;
            }

            int flags = RMContentIteratorFlags.NONE;

            // Find start of word (backward moving iterator)
            RMContentIterator backIterator = mBookAdapter.getContentIterator(hitLocation);
            String current = null;
            // Walks outward from the hit until the first character that is not a letter or digit,
            // then steps back over it: the iterator's location then marks that end of the word.
            do {
              current = RMContentIteratorThreadAdapter.previous(backIterator, flags);
            } while (!TextUtils.isEmpty(current) && Character.isLetterOrDigit(current.charAt(0)));
            if (!TextUtils.isEmpty(current)) RMContentIteratorThreadAdapter.next(backIterator, flags);
            startOfWord = RMContentIteratorThreadAdapter.getCurrentLocation(backIterator);

            // Find end of word (forward moving iterator)
            RMContentIterator forwardIterator = mBookAdapter.getContentIterator(hitLocation);
            do {
              current = RMContentIteratorThreadAdapter.next(forwardIterator, flags);
            } while (!TextUtils.isEmpty(current) && Character.isLetterOrDigit(current.charAt(0)));
            if (!TextUtils.isEmpty(current)) RMContentIteratorThreadAdapter.previous(forwardIterator, flags);
            endOfWord = RMContentIteratorThreadAdapter.getCurrentLocation(forwardIterator);

            // A word is returned only when its start lies before its end, so a tap on a space or
            // on punctuation gives null.
            if (RMLocationThreadAdapter.compareTo(startOfWord, endOfWord) < 0) {
              start = RMLocationThreadAdapter.getBookmark(startOfWord);
              end = RMLocationThreadAdapter.getBookmark(endOfWord);
              result = new TextRange(start, end);
            }

            // Every native location and iterator made above is released before leaving.
            if (hitLocation != null) {
              RMLocationThreadAdapter.release(hitLocation);
            }
            if (startOfWord != null) {
              RMLocationThreadAdapter.release(startOfWord);
            }
            if (endOfWord != null) {
              RMLocationThreadAdapter.release(endOfWord);
            }
            if (backIterator != null) {
              RMContentIteratorThreadAdapter.release(backIterator);
            }
            if (forwardIterator != null) {
              RMContentIteratorThreadAdapter.release(forwardIterator);
            }
          }

          break;
        case PDF:
          if (mPageType == PageViewType.REFLOW_PDF) {
            // Text selection is not supported in Reflow mode
            return null;
          }

          // PDF points are taken relative to the centring offsets.
          float docX = x - mDefaultOffsetX;
          float docY = y - mDefaultOffsetY;

          // The zoom-and-pan matrix is set only for this lookup, and the previous one is restored.
          Matrix oldMatrix = mBookAdapter.getNavigationMatrix();
          mBookAdapter.setNavigationMatrix(getRMSDKMatrix());

          // The location/device/document bounds elements will be populated by the method
          long[] wordBoundaryLocations = { 0, 0, 0 };
          double[] wordBoundary = { -1, -1, -1, -1 };
          double[] wordMarquee = { -1, -1, -1, -1 };
          mBookAdapter.getWordBoundary(docX, docY, RMHitTestFlags.SELECT, //
              wordBoundaryLocations, wordBoundary, wordMarquee, (int) mBookAdapter.getCurrentPageNumber(), true);

          mBookAdapter.setNavigationMatrix(oldMatrix);

          boolean valid = true;
          // A zero among the three returned locations means no word was found.
          for (long i : wordBoundaryLocations) {
            if (i == 0) {
              valid = false;
              break;
            }
          }

          if (valid) {
            try {
              hitLocation = new RMLocation(wordBoundaryLocations[0]);
              startOfWord = new RMLocation(wordBoundaryLocations[1]);
              endOfWord = new RMLocation(wordBoundaryLocations[2]);

              start = RMLocationThreadAdapter.getBookmark(startOfWord);
              end = RMLocationThreadAdapter.getBookmark(endOfWord);
            } catch (Exception e) {
              Log.e(TAG, "Error creating RMLocation", e);
            } finally {
              if (hitLocation != null) {
                RMLocationThreadAdapter.release(hitLocation);
              }
              if (startOfWord != null) {
                RMLocationThreadAdapter.release(startOfWord);
              }
              if (endOfWord != null) {
                RMLocationThreadAdapter.release(endOfWord);
              }
              // Locations are released in finally and then nulled, so none is released twice.
              startOfWord = endOfWord = hitLocation = null;
            }

            if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
              result = new TextRange(start, end);
            }
          }

          break;
      }

      if (result != null) {
        String text = mBookAdapter.getTextAtLocation(result.getStartLocation(), result.getEndLocation());
        RMLog.d(TAG, "Text to highlight: [" + text + "]");
      }

      return result;
    }

    private void addCreateHighlightActionItems(QuickAction actionItem) {
      actionItem.removeAllActionItems();
      actionItem.addActionItem(createHighlightAction, "FIRST_POSITION");
    }

    private void addModifyHighlightActionItems(QuickAction actionItem) {
      actionItem.removeAllActionItems();
      actionItem.addActionItem(deleteHighlightAction, "FIRST_POSITION");
      actionItem.addActionItem(editHighlightAction, "MIDDLE_POSITION");
    }

    /**
     * Turns gestures on the page into link and bookmark taps, text selection, handle dragging,
     * panning and, on standard PDF pages, pinch zoom. One instance serves all three detectors of
     * its PageView.
     */
    public class PVGestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener, LongTouchDetector.OnLongTouchListener {

      /**
       * Whether the current touch started on a link or on the bookmark corner; set in onDown and
       * re-checked as the finger moves.
       */
      boolean mInLinkBox = false;

      boolean mInBookmarkBox = false;

      /**
       * Index of the link rectangle hit in onDown, or −1.
       */
      int mBoxNum = -1;

      /**
       * Pinch focus captured in onScaleBegin and used for the whole pinch.
       */
      private float mScaleFocusX = 0;

      private float mScaleFocusY = 0;

      /**
       * Records link and bookmark hits, then checks the selection handles in page coordinates.
       */
      @Override
      public boolean onDown(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        mInLinkBox = findLinkHit(x, y);
        mInBookmarkBox = bookmarkHitTest(x, y);
        RMLog.d(TAG, "onDown(): x, y: " + x + ", " + y);

        // Selection handles are not checked in Reflowable PDF mode
        if (mPageType != PageViewType.REFLOW_PDF) {

          WindowManager wm = getWindowManager();
          Display display = wm.getDefaultDisplay();
          int screenWidth = display.getWidth();
          int screenHeight = display.getHeight();

          // Convert the touch point into page coordinates
          x = x / screenWidth * (screenWidth / mGlobalZoomFactor) - mCurrPanX / mGlobalZoomFactor;

          // Together these amount to (point − pan) / zoom: at zoom 2 with pan x −500, a touch at x
          // 300 maps to 400.
          y = y / screenHeight * (screenHeight / mGlobalZoomFactor) - mCurrPanY / mGlobalZoomFactor;

          // Factoring in vertical and horizontal padding
          float mHorizontalScaleFactor = mNaturalSize.width() * mCurrZoomFactor;
          float mVerticalScaleFactor = mNaturalSize.height() * mCurrZoomFactor;
          mVerticalScaleFactor *= mDefaultZoomFactor;
          mHorizontalScaleFactor *= mDefaultZoomFactor;

          // When the page is narrower or shorter than the screen, the centring gap, scaled by the
          // zoom, is removed as well.
          if (mHorizontalScaleFactor < screenWidth) {
            x -= ((screenWidth - mHorizontalScaleFactor) / (2 * mCurrZoomFactor));
          }

          if (mVerticalScaleFactor < screenHeight) {
            y -= ((screenHeight - mVerticalScaleFactor) / (2 * mCurrZoomFactor));
          }

          // A touch on a handle makes the current selection the starting point of the drag and
          // stops page turns until the finger lifts.
          if (m_selectedHighlightRects != null) {
            TouchedHandle mHandle = testSelectionHandleHit(x, y);
            if (mHandle == TouchedHandle.LEADING_HANDLE) {
              m_touchedHandleBox = TouchedHandle.LEADING_HANDLE;
              setInitialSelectedText(m_selectedText);
              m_pageTurnerOld.disablePageTurning();
            } else if (mHandle == TouchedHandle.TRAILING_HANDLE) {
              m_touchedHandleBox = TouchedHandle.TRAILING_HANDLE;
              setInitialSelectedText(m_selectedText);
              m_pageTurnerOld.disablePageTurning();
            }
          }
        }
        return true;
      }

      /**
       * Ignored while zooming. Drags a handle when one was touched, and pans otherwise; link and
       * bookmark hits are dropped once the finger leaves them.
       */
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean used = false;

        // Don't pan while zooming
        if (!mIsZooming) {
          mIsPanning = true;
          float x = e2.getX();
          float y = e2.getY();

          if (mInLinkBox) {
            mInLinkBox = verifyLinkHit(x, y);
          } else if (mInBookmarkBox) {
            mInBookmarkBox = bookmarkHitTest(x, y);
          }

          boolean draggingHandle = false;
          boolean draggingHighlightSelection = false;
          TextRange startSelection = getInitialSelectedText();
          if (m_touchedHandleBox != null) {
            draggingHandle = true;
            textAction.dismiss();
            // With no initial selection, the handles belong to a tapped highlight, which is
            // adjusted in place.
            if (startSelection == null) { // Selecting existing highlight
              // Lock selection and start adjusting handles
              startSelection = m_handledHighlight;
              draggingHighlightSelection = true;
            }
          }
          if (draggingHandle) {
            // The point is moved one hit box inward, left for the trailing handle and right for
            // the leading one, and up by one box height.
            x += (m_touchedHandleBox.equals(TouchedHandle.TRAILING_HANDLE)) ? -mOrigHandleBoxWidth : mOrigHandleBoxWidth;
            y += (m_touchedHandleBox.equals(TouchedHandle.TRAILING_HANDLE)) ? -mOrigHandleBoxHeight : -mOrigHandleBoxHeight;
            TextRange dragLocation = getSingleWord(x, y);

            if (dragLocation != null && startSelection != null) {
              boolean resetInitialSelection = false;

              // Set boundary locations
              String startStartLocation = startSelection.getStartLocation(), startEndLocation = startSelection.getEndLocation();
              String dragStartLocation = dragLocation.getStartLocation(), dragEndLocation = dragLocation.getEndLocation();

              // Set comparison flags
              Boolean startEarlierToFirst = (mBookAdapter.compareLocations(dragStartLocation, startStartLocation) < 0);
              Boolean startLaterToFirst = (mBookAdapter.compareLocations(dragStartLocation, startStartLocation) > 0);
              Boolean endEarlierToFirst = (mBookAdapter.compareLocations(dragEndLocation, startEndLocation) < 0);
              Boolean endLaterToFirst = (mBookAdapter.compareLocations(dragEndLocation, startEndLocation) > 0);

              // Determine what text to select, given the originally selected TextRange and the single word currently being touched
              TextRange selectionRegion = null;
              // Treating locations as numbers, with the start word at [10, 13): a trailing-handle
              // drag onto [2, 5) selects [2, 10) and the handle becomes the leading one. A
              // leading-handle drag onto [20, 25) selects [13, 25) and the handle becomes the
              // trailing one. A word inside, such as [11, 12), moves only the handle being
              // dragged.
              if (dragStartLocation.equals(startStartLocation) && dragEndLocation.equals(startEndLocation)) { // Touching the original word keeps it
                selectionRegion = startSelection;
              } else if (startEarlierToFirst) {
                if (m_touchedHandleBox == TouchedHandle.TRAILING_HANDLE) {
                  // The trailing handle crossed the start: it becomes the leading handle
                  selectionRegion = new TextRange(dragStartLocation, startStartLocation);
                  resetInitialSelection = true;
                  m_touchedHandleBox = TouchedHandle.LEADING_HANDLE;
                } else { // Assume LEADING_HANDLE
                  selectionRegion = new TextRange(dragStartLocation, startEndLocation);
                }
              } else if (startLaterToFirst && endEarlierToFirst) {
                if (m_touchedHandleBox == TouchedHandle.LEADING_HANDLE) {
                  selectionRegion = new TextRange(dragStartLocation, startEndLocation);
                } else if (m_touchedHandleBox == TouchedHandle.TRAILING_HANDLE) {
                  selectionRegion = new TextRange(startStartLocation, dragEndLocation);
                }
              } else if (endLaterToFirst) {
                if (m_touchedHandleBox == TouchedHandle.LEADING_HANDLE) {
                  // The leading handle crossed the end: it becomes the trailing handle
                  selectionRegion = new TextRange(startEndLocation, dragEndLocation);
                  resetInitialSelection = true;
                  m_touchedHandleBox = TouchedHandle.TRAILING_HANDLE;
                } else { // Assume TRAILING_HANDLE
                  selectionRegion = new TextRange(startStartLocation, dragEndLocation);
                }
              }

              if (selectionRegion != null) {
                // The old rectangles are swapped for the new range's in the drawn highlight list,
                // and the change is flagged for checkMotionEnded.
                if (draggingHighlightSelection) {
                  mHighlightRects.removeAll(m_selectedHighlightRects);
                  m_handledHighlight = selectionRegion;
                  m_selectedHighlightRects = mBookAdapter.getTextBoxes(m_handledHighlight, false);
                  m_highlightChangedByHandles = true;
                  mHighlightRects.addAll(m_selectedHighlightRects);
                } else {
                  // After a handle crosses, the new range also becomes the initial range, so later
                  // moves grow from it.
                  setSelectedText(selectionRegion);
                  if (resetInitialSelection) {
                    setInitialSelectedText(selectionRegion);
                  }
                }
              }
            }
          } else {
            // Panning moves the matrix and the pan fields by the same constrained amount.
            PointF constrainedDelta = constrainPanning(distanceX, distanceY);
            mCurrMatrix.postTranslate(-constrainedDelta.x, -constrainedDelta.y);
            mCurrPanX += -constrainedDelta.x;
            mCurrPanY += -constrainedDelta.y;
          }

          // Allows for custom invalidation when drawing image views (that will have the same content, but maybe a different matrix)
          m_needsRedraw = true;
          ViewCompat.postInvalidateOnAnimation(m_page);
          // A move not used by a link, the bookmark corner or a handle clears any selection.
          used = mInLinkBox || mInBookmarkBox || draggingHandle;
          if (!used) {
            clearSelectionHandles();
          }
        }

        return used;
      }

      /**
       * A tap inside the selection shows the Highlight menu, and a tap outside clears it. A tap on
       * a highlight shows its menu and handles. Links and the bookmark corner are handled last,
       * and anything left goes to the event listener.
       */
      @Override
      public boolean onSingleTapConfirmed(MotionEvent event) {
        boolean used = false;
        float x = event.getX(), y = event.getY();

        if (m_selectedText != null) {
          // Boxes are mapped to view coordinates before the test.
          ArrayList<RectF> selectedTextRects = mBookAdapter.getTextBoxes(m_selectedText, false);
          boolean wasTap = false;
          for (RectF selectedTextRect : selectedTextRects) {
            getAnnotationMatrix().mapRect(selectedTextRect);
            if (selectedTextRect.contains(x, y)) {
              wasTap = true;
              break;
            }
          }
          if (wasTap) {
            addCreateHighlightActionItems(textAction);
            displayContextMenuNearText(textAction, m_selectedText);
          } else {
            // Reset current selection
            setSelectedText(null);
          }
          used = true;
        }

        // Reflowed PDF pages skip highlight taps.
        if (mPageType == PageViewType.EPUB || mPageType == PageViewType.STANDARD_PDF) {
          TextRange selectedHighlight = null;
          for (ReaderAnnotation h : mHighlights) {
            TextRange toCompare = new TextRange(h.getStartLocation(), h.getEndLocation());
            ArrayList<RectF> rects = mBookAdapter.getTextBoxes(toCompare, false);
            for (RectF rect : rects) {
              getAnnotationMatrix().mapRect(rect);
              if (rect.contains(x, y)) {
                selectedHighlight = toCompare;
                break;
              }
            }
            if (selectedHighlight != null) {
              break;
            }
          }

          if (selectedHighlight != null) {
            addModifyHighlightActionItems(textAction);
            displayContextMenuNearText(textAction, selectedHighlight);
            TextRange selectedText = new TextRange(selectedHighlight.getStartLocation(), selectedHighlight.getEndLocation());
            ArrayList<RectF> toSetSelected = mBookAdapter.getTextBoxes(selectedText, false);
            m_selectedHighlightRects = toSetSelected;
            m_handledHighlight = selectedText;
            invalidate();
            used = true;
          }
          // Check if the user hit any of the selection handle regions,
          else if (m_leadingHandleBox != null && m_trailingHandleBox != null) {
            // A tap off both handles clears them; either way the tap counts as used.
            TouchedHandle handle = testSelectionHandleHit(x, y);
            if (handle == null) {
              clearSelectionHandles();
            }
            used = true;
          }
        }
        // Follow the link if the tap started and ended on it
        if (mInLinkBox) {
          // The tap must end on the same link rectangle it started on.
          if (verifyLinkHit(x, y)) {
            m_pageTurnerOld.dismissNavigationBar();
            String data = m_highlightedLink.getData();
            // An internal link is followed as a location in the book. A URI is opened by another
            // app, and the tap is dropped if no app can handle it.
            if (m_highlightedLink.getType() == RMLinkInfo.RMLinkInfoTypes.INTERNAL) {
              m_pageTurnerOld.setCurrentPage(data);
            } else if (m_highlightedLink.getType() == RMLinkInfo.RMLinkInfoTypes.URI) {
              try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
              } catch (ActivityNotFoundException anf) {
              }
            }
            // The link highlight is cleared whether the link was internal, a URI or of another
            // type.
            m_highlightedLink = null;
            invalidate();
            used = true;
          }

          mInLinkBox = false;
          mBoxNum = -1;
        } else if (mInBookmarkBox) {
          // The tap must both start and end in the corner box.
          if (bookmarkHitTest(x, y)) {
            // Local touch of the bookmark
            m_pageTurnerOld.dismissNavigationBar(); // dismiss the moving navigation bar
            toggleBookmark();
            invalidate(); // Do localized invalidation
            used = true;
          }
          mInBookmarkBox = false;
        }

        if (!used) {
          used = mEventListener.onUnhandledSingleTap(event);
        }
        return used;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        // Long presses go to the long-touch detector, which drives the selection callbacks below.
        mLongTouchDetector.onLongPressTriggered(e);
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinch zoom starts only on standard PDF pages.
        boolean valid = mPageType == PageViewType.STANDARD_PDF;
        if (valid) {
          mScaleFocusX = detector.getFocusX();
          mScaleFocusY = detector.getFocusY();
          mIsZooming = true;
        }
        return valid;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // Constrain factor between two values, then update mCurrMatrix and mCurrZoomFactor
        float factor = detector.getScaleFactor();
        factor = constrainScaling(factor);
        mCurrMatrix.postScale(factor, factor, mScaleFocusX, mScaleFocusY);
        mCurrZoomFactor *= factor;

        // The pan scales about the focus: zooming by 1.5 at focus x 500 from pan 0 gives (0 − 500)
        // × 1.5 + 500 = −250.
        mCurrPanX = (mCurrPanX - mScaleFocusX) * factor + mScaleFocusX;
        mCurrPanY = (mCurrPanY - mScaleFocusY) * factor + mScaleFocusY;

        float effectiveWidth = mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor;
        float effectiveHeight = mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor;
        // A pan that leaves a gap at the left or top, or at the right or bottom, is set back to 0,
        // and the matrix is moved by the same amount.
        if (mCurrPanX > 0.0f) {
          mCurrMatrix.postTranslate(-mCurrPanX, 0.0f);
          mCurrPanX = 0.0f;
        }
        if (mCurrPanX + effectiveWidth < mDisplaySize.x) {
          mCurrMatrix.postTranslate(-mCurrPanX, 0.0f);
          mCurrPanX = 0.0f;
        }
        if (mCurrPanY > 0.0f) {
          mCurrMatrix.postTranslate(0.0f, -mCurrPanY);
          mCurrPanY = 0.0f;
        }
        if (mCurrPanY + effectiveHeight < mDisplaySize.y) {
          mCurrMatrix.postTranslate(0.0f, -mCurrPanY);
          mCurrPanY = 0.0f;
        }

        m_needsRedraw = true;
        ViewCompat.postInvalidateOnAnimation(m_page);
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        // The final zoom goes to the listener and into mGlobalZoomFactor for new page views;
        // standard PDF pages then ask for a hi-res render.
        mEventListener.onScaleChanged(mCurrZoomFactor);
        mGlobalZoomFactor = mCurrZoomFactor;
        updateLastPanZoomPosition();
        mIsZooming = false;
        mHasZoomed = mPageType == PageViewType.STANDARD_PDF;
      }

      /** ***** Long Touch Listener Methods ******* */

      @Override
      public boolean onLongTouchStarted(final MotionEvent e) {
        // Starts a selection on the word under the finger, clearing any old one first, and stops
        // page turns while the touch is held.
        boolean result = false;
        if (mPageType != PageViewType.REFLOW_PDF) {
          TextRange foundWord = getSingleWord(e.getX(), e.getY());
          if (foundWord != null) {
            clearSelectionHandles(); // quietly erase old selection

            result = true;
            setInitialSelectedText(foundWord);

            ViewCompat.postInvalidateOnAnimation(PageView.this);
            m_pageTurnerOld.disablePageTurning();
          }
        }
        return result;
      }

      @Override
      public boolean onLongTouchCompleted(MotionEvent e) {
        // Shows the menu when a selection was started; page turns are enabled again in any case.
        boolean result = false;
        if (getInitialSelectedText() != null) {
          completeTextSelection();

          result = true;
        }
        m_pageTurnerOld.enablePageTurning();
        return result;
      }

      @Override
      public boolean onLongDragMoved(MotionEvent e) {
        // Extends the selection from the start word to the word under the finger; a word lying
        // inside the start word's span leaves the selection as it is.
        boolean result = false;

        final TextRange startWord = getInitialSelectedText();
        if (startWord != null) {
          result = true;

          TextRange dragLocation = getSingleWord(e.getX(), e.getY());
          if (dragLocation != null) {
            // Set boundary locations
            String startStartLocation = startWord.getStartLocation(), startEndLocation = startWord.getEndLocation();
            String dragStartLocation = dragLocation.getStartLocation(), dragEndLocation = dragLocation.getEndLocation();

            debug(startWord, startWord);
            debug(dragLocation, dragLocation);

            // Determine what text to select, given the originally selected word and the single word currently being touched
            if (dragStartLocation.equals(startStartLocation) && dragEndLocation.equals(startEndLocation)) {
              setSelectedText(startWord); // copy over originally touched word
            } else if (mBookAdapter.compareLocations(dragStartLocation, startStartLocation) < 0) {
              // Dragging before the start word selects from the dragged word to the end of the
              // start word; dragging after it selects from the start word to the dragged word's
              // end.
              setSelectedText(new TextRange(dragStartLocation, startEndLocation));
            } else if (mBookAdapter.compareLocations(startEndLocation, dragEndLocation) < 0) {
              setSelectedText(new TextRange(startStartLocation, dragEndLocation));
            }

            ViewCompat.postInvalidateOnAnimation(PageView.this);
          }
        }

        return result;
      }

      @Override
      public boolean onLongDragCompleted(MotionEvent e) {
        // Same as onLongTouchCompleted, for a long touch that ended after a drag.
        boolean result = false;
        if (getInitialSelectedText() != null) {
          completeTextSelection();

          result = true;
        }
        m_pageTurnerOld.enablePageTurning();
        return result;
      }

      // Notify the parent activity when panning is done
      public void checkMotionEnded(MotionEvent e) {
        // On finger up: saves the pan for new page views, flags a hi-res render after a standard
        // PDF pan, drops the touched handle, re-enables page turns, and finishes a started
        // selection.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
          mEventListener.onPanChanged(mCurrPanX, mCurrPanY);
          mGlobalPanX = mCurrPanX;
          mGlobalPanY = mCurrPanY;

          if (mIsPanning) {
            mIsPanning = false;
            mHasPanned = mPageType == PageViewType.STANDARD_PDF;
          }

          updateLastPanZoomPosition();

          m_touchedHandleBox = null;

          // Handle changes to highlights are applied only when a list of original highlights was
          // recorded and the handles changed it.
          if (m_originalHighlights != null && m_highlightChangedByHandles) {
            for (Annotation a : m_originalHighlights) {
              TextRange textToMatch = new TextRange(a.getStartLocation(), a.getEndLocation());
              modifyHighlightRange(textToMatch, m_handledHighlight, a.getNotes(), a.getVclock());
            }
          }

          m_pageTurnerOld.enablePageTurning();

          if (getInitialSelectedText() != null) {
            completeTextSelection();
          }
        }
      }

      // Keeps the total zoom factor between ZOOM_MIN and ZOOM_MAX
      private float constrainScaling(float factor) {
        // A factor of 1.5 at zoom 4 would give 6, so it becomes 5 / 4 = 1.25. A factor of 0.5 at
        // zoom 1.2 would give 0.6, so it becomes 1 / 1.2 ≈ 0.833. Reaching a bound exactly gives
        // the same factor.
        float tempFactor = mCurrZoomFactor * factor;
        if (tempFactor <= ZOOM_MIN) {
          tempFactor = ZOOM_MIN / mCurrZoomFactor;
        } else if (tempFactor >= ZOOM_MAX) {
          tempFactor = ZOOM_MAX / mCurrZoomFactor;
        } else {
          tempFactor = factor;
        }
        return tempFactor;
      }

      /**
       * Ensures the delta pan value won't cause the document to pan past any of
       * its edges, if the scaled document size is larger than the document size.
       * NOTE: This method updates the panning feedback listener as a side-effect
       *
       * @param deltaX The amount the display is to be panned in the x direction
       * @param deltaY The amount the display is to be panned in the y direction
       * @return A PointF whose x and y values contain the modified deltaX and
       *         deltaY values respectively.
       */
      protected PointF constrainPanning(float deltaX, float deltaY) {
        // Determine if the left/right and/or top/bottom sides are currently
        // visible
        float widthScaleFactor = mNaturalSize.width() * mCurrZoomFactor * mDefaultZoomFactor;
        // Scaled page size at the current zoom, compared with the display on each axis.
        float heightScaleFactor = mNaturalSize.height() * mCurrZoomFactor * mDefaultZoomFactor;
        float newPanX = mCurrPanX - deltaX;
        float newPanY = mCurrPanY - deltaY;

        // Constrain X deltas
        if (widthScaleFactor <= mDisplaySize.x) {
          // The return value is what must be subtracted from the pan. On a page narrower than the
          // display it equals the pan, which brings the pan to 0, and the listener, if set, hears
          // that both edges show.
          deltaX = mCurrPanX;
          if (mEventListener != null) {
            mEventListener.onPageLeftEdgeVisible(true);
            mEventListener.onPageRightEdgeVisible(true);
          }
        } else if (newPanX > 0) {
          deltaX = mCurrPanX;
          if (mEventListener != null) {
            mEventListener.onPageLeftEdgeVisible(true);
            mEventListener.onPageRightEdgeVisible(false);
          }
        } else if (newPanX < mDisplaySize.x - widthScaleFactor) {
          // On a 1080-wide display with the page scaled to 2160, pan x may range from −1080 to 0.
          // From −1000, a delta of 200 would give −1200, so the delta becomes −1000 − (−1080) = 80
          // and the pan stops at −1080.
          deltaX = mCurrPanX - (mDisplaySize.x - widthScaleFactor);
          if (mEventListener != null) {
            mEventListener.onPageLeftEdgeVisible(false);
            mEventListener.onPageRightEdgeVisible(true);
          }
        } else if (mEventListener != null) {
          mEventListener.onPageLeftEdgeVisible(false);
          mEventListener.onPageRightEdgeVisible(false);
        }

        // Constrain Y deltas
        if (heightScaleFactor <= mDisplaySize.y) {
          deltaY = mCurrPanY;
          if (mEventListener != null) {
            mEventListener.onPageTopEdgeVisible(true);
            mEventListener.onPageBottomEdgeVisible(true);
          }
        } else if (newPanY > 0) {
          deltaY = mCurrPanY;
          if (mEventListener != null) {
            mEventListener.onPageTopEdgeVisible(true);
            mEventListener.onPageBottomEdgeVisible(false);
          }
        } else if (newPanY < mDisplaySize.y - heightScaleFactor) {
          deltaY = mCurrPanY - (mDisplaySize.y - heightScaleFactor);
          if (mEventListener != null) {
            mEventListener.onPageTopEdgeVisible(false);
            mEventListener.onPageBottomEdgeVisible(true);
          }
        } else if (mEventListener != null) {
          mEventListener.onPageTopEdgeVisible(false);
          mEventListener.onPageBottomEdgeVisible(false);
        }

        return new PointF(deltaX, deltaY);
      }

      // Finds the link rectangle under the point and highlights its link
      private boolean findLinkHit(float x, float y) {
        // Tests the touch in document coordinates against each link's rectangles. The first hit
        // becomes the highlighted link, and its rectangle index is kept for verifyLinkHit.
        mBoxNum = -1;
        float[] pt = new float[] { x, y };
        getInversePageMatrix().mapPoints(pt);
        float tx = pt[0], ty = pt[1];

        for (int i = 0; m_Links != null && i < m_Links.length; i++) {
          RMLinkInfo link = m_Links[i];
          RectF[] rects = link.getRects();
          if (rects == null) {
            continue;
          }
          for (int j = 0; j < rects.length; j++) {
            if (rects[j].contains(tx, ty)) {
              mBoxNum = j;
              m_highlightedLink = link;
              invalidate();
              return true;
            }
          }
        }

        return false;
      }

      /**
       * Ensure the user is still hitting a link.
       * @param x
       * @param y
       * @return true if hit, false otherwise.
       */
      private boolean verifyLinkHit(float x, float y) {
        float[] pt = new float[] { x, y };
        getInversePageMatrix().mapPoints(pt);
        float tx = pt[0], ty = pt[1];

        // Fails unless a link rectangle was hit in onDown; leaving that rectangle clears the
        // highlighted link and redraws.
        if (mInLinkBox && mBoxNum >= 0) {
          RMLinkInfo link = m_highlightedLink;
          if (!link.getRects()[mBoxNum].contains(tx, ty)) {
            mBoxNum = -1;
            m_highlightedLink = null;
            invalidate();
            return false;
          }
        } else {
          return false;
        }

        return true;
      }

      /**
       * Test to see if the user pressed on the bookmark corner of the page.
       * @param x
       * @param y
       * @return true if the point is inside the bookmark hit box
       */
      private boolean bookmarkHitTest(float x, float y) {
        // The hit box is the top-right corner of the fitted page, inside the centring offsets, and
        // ignores the user zoom and pan. The point is truncated to whole pixels before the test.
        Point reqBox = m_bookmarkHitBoxSize;

        // --Hit-box at the top right corner of the page
        float corner1X = mDisplaySize.x - mDefaultOffsetX - reqBox.x;
        // A 1080-wide display, offset 0 and a 60 × 60 box give x from 1020 to 1080, and y from the
        // top offset to 60 below it.
        float corner2X = mDisplaySize.x - mDefaultOffsetX;
        float corner1Y = mDefaultOffsetY;
        float corner2Y = mDefaultOffsetY + reqBox.y;

        RectF bookmark_boundary = new RectF(corner1X, corner1Y, corner2X, corner2Y);

        if (bookmark_boundary.contains((int) x, (int) y)) {
          return true;
        } else {
          return false;
        }
      }

    }
  }

  /**
   * Feeds PageViews to the page turner and reacts to its page changes; it keeps only the last view
   * it made.
   */
  public class PTAdapter extends PageTurnerAdapter implements PageTurnerOld.OnPageChangeListener {

    private static final String TAG = "DL Reader [PTAdapter]";

    private PageView mPV = null;

    public PTAdapter() {
      super();
    }

    public View getView() {
      return mPV;
    }

    @Override
    public Object instantiateCurrentItem(View container) {
      // Each call makes a new PageView for the adapter's current screen, and constructing it
      // restarts the annotation loader.
      mPV = new PageView(NowReadingActivity.this);
      return mPV;
    }

    /**
     * Nothing to release here: the turner owns the views, and the surfaces stay in the cache.
     */
    @Override
    public void destroyItem(View container, String location, Object object) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == (View) object;
    }

    @Override
    public void restoreState(Parcelable in, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
      // No state is saved; the position is kept on the Book model.
      return null;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      RMLog.d(TAG, "onPageScrollStateChanged() called: ");
      // isTurning is true in every state but idle.
      isTurning = true;
      if (state == PageTurnerOld.SCROLL_STATE_IDLE) {
        RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
        isTurning = false;
        RMLog.d(TAG, "state == SCROLL_STATE_IDLE");
      } else if (state == PageTurnerOld.SCROLL_STATE_DRAGGING) {
        RMLog.d(TAG, "state == SCROLL_STATE_DRAGGING");
      } else if (state == PageTurnerOld.SCROLL_STATE_SETTLING) {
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
      // Saves the new page number as the reading position and clears the search hit.
      updateLastReadLocation(mBookAdapter.getCurrentPageNumber());
      clearSearchResult();
      RMLog.d(TAG, "onPageSelected() called, location:" + location);
    }

  }

  private enum PageViewType {
    EPUB, STANDARD_PDF, REFLOW_PDF
  };

  /**
   * Seek bar and page counter for the turner. The counter shows 1-based pages while the bar works
   * in 0-based pages, mirrored for right-to-left books.
   */
  public class NavigationBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private PageTurnerOld mTurner;

    private PageTurnerAdapter mAdapter;

    private boolean mRightToLeft;

    private int mMaxPage;

    private int mCurrentPage;

    private SeekBar mSeekBar;

    private TextView mPositionText;

    public NavigationBar(Context context, PageTurnerOld pt) {
      super(context);
      mTurner = pt;
      mAdapter = pt.getPTAdapter();
      mRightToLeft = mBookAdapter.isRightToLeft();
      getLayoutInflater().inflate(R.layout.navigationbar, this, true);
      // The bar's maximum is the last 0-based page, so 100 pages give 0 to 99.
      mMaxPage = (int) mBookAdapter.getPageCount() - 1;
      mCurrentPage = (int) mBookAdapter.getCurrentPageNumber();
      mSeekBar = (SeekBar) findViewById(R.id.navigationbar_seek_bar);
      mSeekBar.setOnSeekBarChangeListener(this);
      // Right-to-left books use a reversed progress drawable.
      if (mRightToLeft) {
        Drawable r2l_drawable = getResources().getDrawable(R.drawable.reverse_navibar_layers);
        mSeekBar.setProgressDrawable(r2l_drawable);
      }
      mPositionText = (TextView) findViewById(R.id.navigationbar_position_text);
      mPositionText.setText("1 / " + (mMaxPage + 1));
      mSeekBar.setMax(mMaxPage);
      mSeekBar.setProgress(mCurrentPage);
      // Registers the bar with the turner.
      pt.setNavigationBar(this);
      // The book's row in My Books shows its progress out of this count.
      RBGlobal.currentBook.setPageCount(mMaxPage + 1);
      // Saves the page count on the Book model each time a bar is built.
      RBGlobal.currentBook.save();
    }

    /**
     * Moves the bar and the counter to the adapter's current page.
     */
    public void updateCurrentPosition() {
      mCurrentPage = (int) mBookAdapter.getCurrentPageNumber();
      mSeekBar.setProgress(calculatePagePosition(mCurrentPage));
      mPositionText.setText((mCurrentPage + 1) + " / " + (mMaxPage + 1));
    }

    private int calculatePagePosition(int seekBarPos) {
      // Maps between bar positions and pages in both directions: with 100 pages, a right-to-left
      // bar at 10 is page 89, shown as 90 / 100.
      return mRightToLeft ? mMaxPage - seekBarPos : seekBarPos;
    }

    /**
     * Only the counter follows the thumb; the jump waits until the touch ends.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      int seekBarPos = calculatePagePosition(progress);
      mCurrentPage = seekBarPos;
      mPositionText.setText((seekBarPos + 1) + " / " + (mMaxPage + 1));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Jumps to the chosen page, points the turner at the resulting screen start, and aligns the
     * new view for the reading direction.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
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
   * Text the last context menu was shown for; OnHighlightActionItemClickListener reads it.
   */
  protected TextRange getLastContextMenuAnchor() {
    return m_lastContextMenuAnchor;
  }

  protected void setLastContextMenuAnchor(TextRange textRange) {
    m_lastContextMenuAnchor = textRange;
  }

  private TextRange m_lastContextMenuAnchor = null;

  /** ******************* END : TEXT SELECTION FUNCTIONS ***************************** */
}
