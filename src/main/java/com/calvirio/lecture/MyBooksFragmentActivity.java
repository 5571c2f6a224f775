/*
 * Shows the user's books for either the main library or the archive, chosen by the ARCHIVED intent
 * extra, in one of four swappable mode fragments. onResume loads the saved display and sort for
 * that section and picks a fragment through getOrientationView and selectedView. Each fragment
 * calls back through onAttachFragment into intSynchronizeAction, which applies pending fulfillment
 * results and then calls filterAndSetData. filterAndSetData filters the repository's books by the
 * search keyword, groups them for the current sort and pushes them into the current fragment;
 * changes to books, search text, sort or view all end by calling it. The header, the detailed menu
 * and the search box share the isSearchOn, isMenuOpen and isSortOppened flags, which are saved and
 * restored across recreation. Downloads and DRM fulfillment report back through freeBookListener
 * and libraryListener, which update each book's downloading state and refresh the list, mostly on
 * the UI thread.
 */
package com.calvirio.lecture;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bugsense.trace.BugSenseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.fragments.MyBooksCoverflowModeFragment;
import com.calvirio.lecture.fragments.MyBooksExpandableListModeFragment;
import com.calvirio.lecture.fragments.MyBooksListModeFragment;
import com.calvirio.lecture.fragments.MyBooksShelfModeFragment;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.LibraryListener;
import com.calvirio.lecture.listeners.OnAttachFragmentListener;
import com.calvirio.lecture.listeners.OnFreeBookListener;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener.SortType;
import com.calvirio.lecture.listeners.OnMyBooksHeaderViewListener;
import com.calvirio.lecture.managers.FulfillmentManager;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.tasks.DownloaderTask;
import com.calvirio.lecture.tasks.FulfillementTask;
import com.calvirio.lecture.utils.BookMapUtility;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.ContentFilter;
import com.calvirio.lecture.views.MyBooksDetailedMenuHeaderView;
import com.calvirio.lecture.views.MyBooksHeaderView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MyBooksFragmentActivity extends FragmentActivity{

	/**
	 * Intent extra key. When it is true, the screen lists archived books and reads and writes the
	 * archive's own saved display and sort instead of the library's.
	 */
	public static final String ARCHIVED = "ARCHIVED";

	/**
	 * The mode fragment now in the content area. Its tag is the ViewType name, which selectedView
	 * compares to decide whether to reuse it, and filterAndSetData casts it according to viewType.
	 */
	private Fragment currentFragment;
	/**
	 * Bundle keys for the three UI flags that onSaveInstanceState writes and onCreate reads back.
	 */
	private final String IS_SEARCH_ON = "IS_SEARCH_ON";
	private final String IS_MENU_OPEN = "IS_MENU_OPEN";
	private final String IS_SORT_OPPENED = "IS_SORT_OPPENED";
	private boolean isSearchOn = false;
	private boolean isMenuOpen = false;
	/**
	 * Set to true when onResume finds search on. A true value at the start of the next onResume
	 * cancels the search there, and onCreate resets it.
	 */
	private boolean cancelSearch = false;
	private Boolean isSortOppened = false;
	private RelativeLayout menuContent;

	
	/**
	 * Static, so the download tasks outlive this activity instance. onCreate drops finished tasks
	 * and points the rest at the new instance's freeBookListener.
	 */
	public static List<DownloaderTask> listDownload = new ArrayList<DownloaderTask>();
	
	private boolean isInArchive;
	private EditText my_books_edittext;
	private boolean multipleActivation = false;
	/**
	 * Reset to true in onCreate. On an activated device the first filterAndSetData call only
	 * clears this flag, and later calls clear RBGlobal.isFirstSynchro instead.
	 */
	public static boolean isFirstAction = true;
	
	public void setIsSortOppened(Boolean isSortOppened) {
		this.isSortOppened = isSortOppened;
	}

	public Boolean getIsSortOppened() {
		return isSortOppened;
	}

	private MyBooksDetailedMenuHeaderView detailedMenuHeader;

	private MyBooksHeaderView myBooksHeaderView;
	
	/**
	 * Current display mode. It is loaded from Persistent in onResume and then changed only by
	 * selectedView.
	 */
	private ViewType viewType;
	
	/**
	 * Null until onResume loads it, and filterAndSetData does nothing while it is null.
	 */
	private OnMyBooksHeaderDetailedViewListener.SortType sortType;

	public enum ViewType {
		NONE, LIST, EXPANDABLE, GRID, COVERFLOW
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_my_books_tab);

		// Must follow setContentView, because it looks up the header and menu container by id.
		initContent();

		
		// After a finished task is removed, i-- makes the loop look at the same index again. For
		// example, with [finished, running], the running task shifts to index 0 and still gets the
		// listener instead of being skipped.
		for(int i = 0 ; i< MyBooksFragmentActivity.listDownload.size();i++){
			if(MyBooksFragmentActivity.listDownload.get(i).isFinish()){
				MyBooksFragmentActivity.listDownload.remove(i);
				i--;
			}
			else{
				MyBooksFragmentActivity.listDownload.get(i).setListener(freeBookListener);
			}
		}
		
		// The flags start from defaults and are overridden only when a saved bundle exists.
		isSearchOn = false;
		cancelSearch = false;
		isSortOppened = false;
		MyBooksFragmentActivity.isFirstAction = true;
		if (savedInstanceState != null) {
			isSearchOn = savedInstanceState.getBoolean(IS_SEARCH_ON, false);
			isMenuOpen = savedInstanceState.getBoolean(IS_MENU_OPEN, false);
			isSortOppened = savedInstanceState.getBoolean(IS_SORT_OPPENED, false);
		}
	}

	/**
	 * Wires the header's click and store listeners and builds the detailed menu view, which stays
	 * detached until showMenu or toogleMenu adds it. The search text is restored from
	 * RBGlobal.keyword before the text watcher is attached, so restoring it does not trigger a
	 * refilter.
	 */
	private void initContent() {
		myBooksHeaderView = (MyBooksHeaderView) findViewById(R.id.my_books_header_view);
		myBooksHeaderView.setListener(myBooksHeaderViewListener);
		myBooksHeaderView.setStoreListener(storeListener);
		detailedMenuHeader = new MyBooksDetailedMenuHeaderView(this);
		detailedMenuHeader.setListener(myBooksHeaderDetailedViewListener);
		menuContent = (RelativeLayout) findViewById(R.id.my_books_menu_conent);
		my_books_edittext = (EditText) myBooksHeaderView.findViewById(R.id.my_books_search_header_edittext);
		my_books_edittext.setText(RBGlobal.keyword);
		my_books_edittext.addTextChangedListener(new CustomTextWatcher());
		my_books_edittext.setOnFocusChangeListener(focusListener);
		// Enter only hides the soft keyboard and is consumed, since filtering already happens on
		// every text change. Other keys return false and reach the EditText.
		my_books_edittext.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
                if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                    		getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
			}
			
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Guards a null bundle so the three putBoolean calls cannot fail.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean(IS_SEARCH_ON, isSearchOn);
		savedInstanceState.putBoolean(IS_MENU_OPEN, isMenuOpen);
		savedInstanceState.putBoolean(IS_SORT_OPPENED, isSortOppened);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		
		CommonFunction.FindActivity(this, MainTabActivity.class).showTabBar();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		Intent intent = this.getIntent();
		// Archive mode is read from the intent again on each resume, so the archive and library
		// settings below follow the current intent.
		isInArchive = intent.getBooleanExtra(ARCHIVED, false);
		detailedMenuHeader.showHideArchive(isInArchive);

		if (!isInArchive) {
			// Only the library registers itself with FulfillementTask, so fulfillment callbacks
			// reach libraryListener only outside the archive.
			FulfillementTask.getInstance().setApplicationAndContext((ArchambaultApplication) getApplicationContext(), this, libraryListener);
		}

		if (isInArchive) {
			viewType = Persistent.getArchiveDisplay();
			sortType = Persistent.getArchiveSort();
			ArchambaultTracker.getInstance().getTracker().sendView(this.getString(R.string.ANALYTICS_ARCHIVES)); 

		}
		else {
			
			// Coming back from another tab resets the header, closes the menu and cancels an
			// active search before the tab is marked as current.
			if(RBGlobal.currentTab != RBGlobal.Tab.MY_BOOKS){
				resetView();
				isMenuOpen=false;
				if(isSearchOn){
					cancelSearch();
				}
			}
			RBGlobal.currentTab = RBGlobal.Tab.MY_BOOKS;
			ArchambaultTracker.getInstance().getTracker().sendView(this.getString(R.string.ANALYTICS_LIBRARY)); 

			viewType = Persistent.getMyBooksDisplay();
			sortType = Persistent.getMyBooksSort();
		}

		// sortType and viewType must be loaded before getOrientationView, because selectedView
		// reads sortType to choose between the list and the expandable list.
		resetView();

		getOrientationView();
		myBooksHeaderView.setArchiveVisibility(isInArchive);
		// The flag is captured before the search branch sets it. If search is on at one resume,
		// the captured value is false and the flag becomes true, so nothing is cancelled. At the
		// next resume the captured value is true, so cancelSearch runs.
		boolean tmpCancelSearch=cancelSearch;;
		if (isSearchOn) {
			myBooksHeaderDetailedViewListener.hideDetailedMenu();
			cancelSearch=true;
			isSearchOn=true;
			isMenuOpen = false;
			menuContent.removeView(detailedMenuHeader);
			myBooksHeaderView.selectView(false);				
			myBooksHeaderView.getMenuButton().setSelected(false);
			
		} else {

			myBooksHeaderView.getMenuButton().setSelected(isMenuOpen);
			if (isMenuOpen) {
				myBooksHeaderViewListener.showMenu();
				if (isSortOppened) {
					detailedMenuHeader.selectView(true);
					detailedMenuHeader.setSortButtonSelected(true);
					detailedMenuHeader.setSortButtonIsSelected(true);
					
				} else {
						detailedMenuHeader.selectView(false);
						detailedMenuHeader.setSortButtonIsSelected(false);
				}

			} else {
				myBooksHeaderDetailedViewListener.hideDetailedMenu();
			}
		}
		if(tmpCancelSearch){
			cancelSearch();
		}
		CommonFunction.FindActivity(this, MainTabActivity.class).showTabBar();

		// When this flag is set, the book whose ID FulfillmentManager holds is looked up and run
		// through handleFulfillment once, then the flag is cleared.
		if(multipleActivation)
		{
			Book book = RepoManager.getInstance().books.getByID(FulfillmentManager.getInstance().getMultipleActivationCurrentBook());
			handleFulfillment(book);
			multipleActivation = false;
		}
		
		super.onResume();
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		// Fonts are applied to the whole decor view after the header and fragment state are in
		// place.
		CommonFunction.setFont(root);

	
	}

	@Override
	public void onStop()
	{
		//Stop the ImageLoader
		if (ImageLoader.getInstance() != null)
		{
			// Stops the image loader's pending work while the screen is not visible.
			ImageLoader.getInstance().stop();
		}

		super.onStop();
	}

	/**
	 * Chooses the fragment for the current orientation. Phones switch to cover flow in landscape
	 * and remember the previous view in RBGlobal.currentModeBeforLandscape; portrait restores grid
	 * if that was saved, and otherwise maps cover flow back to a list type.
	 */
	private void getOrientationView() {
		CommonFunction.FindActivity(this, MainTabActivity.class).showTabBar();
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			/* Restore the view used before landscape, then clear RBGlobal.currentModeBeforLandscape */
			if (RBGlobal.currentModeBeforLandscape == ViewType.GRID) {
				selectedView(ViewType.GRID);
			} else {
				// Cover flow has no portrait form. With the recents sort it becomes LIST, and with
				// any other sort it becomes EXPANDABLE.
				if(viewType == ViewType.COVERFLOW){
					if(sortType == SortType.RECENTS){
						//We want to display List View When we switching from LandScape mode to PortRait mode when list mode is Recents list)
						selectedView(ViewType.LIST);
					}
					else {
					
						selectedView(ViewType.EXPANDABLE);
					} 
				}
				else{
					selectedView(viewType);
				}
			}
			// Cleared so that a later portrait resume does not return to grid again.
			RBGlobal.currentModeBeforLandscape = ViewType.NONE;
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			/*
			 * On phones, save the selected view in
			 * RBGlobal.currentModeBeforLandscape and select the cover-flow view
			 */
			if (!getResources().getBoolean(R.bool.isTablet)) {
				RBGlobal.currentModeBeforLandscape = viewType;
				selectedView(ViewType.COVERFLOW);
			} else {
				// Tablets keep the chosen view in landscape.
				selectedView(viewType);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes one layer at a time: first the sort panel, then the detailed menu, then the
		// search header, then a selected menu button. Only when none of these is open does it
		// exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (detailedMenuHeader.getSortButton().isSelected()) {
				detailedMenuHeader.setSortButtonSelected(false);
				detailedMenuHeader.selectView(false);
			} else if (detailedMenuHeader.isShown()) {
				myBooksHeaderDetailedViewListener.hideDetailedMenu();
			} else if (myBooksHeaderView.IsSearchHeader()) {
				myBooksHeaderView.cancelSearch();
			} else if (myBooksHeaderView.getMenuButton().isSelected()) {
				myBooksHeaderDetailedViewListener.hideDetailedMenu();
			} else {
				// Exit resets download flags and closes storage, finishes the parent activity,
				// then ends the whole process.
				cleanExit();
			    getParent().finish();
			    android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
		// Back is reported as handled. Other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	private void cleanExit() {
		//Set all downloading books to not downloading
		Iterator<Book> books = RepoManager.getInstance().books.getDownloadingBooks().iterator();
		while(books.hasNext()) {
			Book book = books.next();
			book.setIsDownloading(false);
			book.save();
		}

		RepoManager.getInstance().close();
		final ArchambaultApplication aReader = (ArchambaultApplication) getApplicationContext();

		RBGlobal.currentBook = null;

		if(aReader != null && aReader.currentBook != null) {
			// The open book is closed through submitRMSDKOperation rather than on this thread, and
			// the reference is cleared after the close.
			Runnable closeBook = new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("closeBook1");
					aReader.currentBook.close();
					aReader.currentBook = null;
				}
			};

			ArchambaultApplication.submitRMSDKOperation(closeBook);
		}
	}
	
	public void cancelSearch(){
		myBooksHeaderView.cancelSearch();
	}

	/**
	 * Picks or reuses the mode fragment for viewId. For example, with sortType TITLES, a request
	 * for LIST becomes EXPANDABLE, the tag becomes "EXPANDABLE", and a new expandable fragment
	 * replaces the content unless the current fragment already has that tag.
	 */
	private void selectedView(ViewType viewId) {
		/* Only the recents sort uses the plain list, other sorts use the expandable list */
		if (viewId == ViewType.LIST && sortType != SortType.RECENTS) {
			viewId = ViewType.EXPANDABLE;
		}

		FragmentManager fm = MyBooksFragmentActivity.this
				.getSupportFragmentManager();

		// viewType takes the requested view only while it is not COVERFLOW. Once it is COVERFLOW,
		// the tag and the fragment stay cover flow until onResume reloads viewType from
		// Persistent.
		if (viewType != ViewType.COVERFLOW) {			
			viewType = viewId;
		}
		RBGlobal.currentTag = viewType;
		FragmentTransaction ft = fm.beginTransaction();

		/* Reuse the current fragment when it already shows the requested view */
		if (currentFragment != null
				&& currentFragment.getTag().equalsIgnoreCase(
						RBGlobal.currentTag.toString())) {
			// When the fragment is reused, no transaction is committed; the list is refreshed by
			// calling the attach listener directly.
			onAttachFragmentListener.onAttachFragment();
		} else {
			switch (viewType) {
			case LIST:
				currentFragment = new MyBooksListModeFragment();
				((MyBooksListModeFragment) currentFragment)
						.setOnAttachListener(onAttachFragmentListener);
				break;
			case GRID:
				currentFragment = new MyBooksShelfModeFragment();
				((MyBooksShelfModeFragment) currentFragment)
						.setOnAttachListener(onAttachFragmentListener);
				break;
			case EXPANDABLE:
				currentFragment = new MyBooksExpandableListModeFragment();
				((MyBooksExpandableListModeFragment) currentFragment)
						.setOnAttachListener(onAttachFragmentListener);
				break;			
			case COVERFLOW:
				currentFragment = new MyBooksCoverflowModeFragment();
				((MyBooksCoverflowModeFragment) currentFragment)
						.setOnAttachListener(onAttachFragmentListener);
				break;
			}

			// New fragments get the attach listener before the replace, so they refresh the data
			// themselves once attached.
			ft.replace(R.id.my_books_mode_fragment_content, currentFragment,
					RBGlobal.currentTag.toString());
			ft.commit();
		}

	}

	// this is our listener for the mode fragments
	private final OnAttachFragmentListener onAttachFragmentListener = new OnAttachFragmentListener() {
		@Override
		public void onAttachFragment() {
			// Each mode fragment triggers this on attach: pending fulfillment results are applied
			// first, then the list is refilled.
			intSynchronizeAction();
		}
	};

	// this is our listener for the MyBooksDetailedMenuHeaderView
	private final OnMyBooksHeaderDetailedViewListener myBooksHeaderDetailedViewListener = new OnMyBooksHeaderDetailedViewListener() {
		@Override
		public void hideDetailedMenu() {
			// Closes the detailed menu and clears the menu-open state used for saving and for back
			// handling.
			menuContent.removeView(detailedMenuHeader);
			isMenuOpen = false;
			// While the menu button is deselected the header has no listener, so the header cannot
			// call back into this activity during that step.
			myBooksHeaderView.setListener(null);
			myBooksHeaderView.getMenuButton().setSelected(false);
			myBooksHeaderView.setListener(myBooksHeaderViewListener);

		}

		@Override
		public void sortAction(SortType sortType) {
			menuContent.removeView(detailedMenuHeader);
			isMenuOpen = false;
			MyBooksFragmentActivity.this.sortType = sortType;
			if(isInArchive){
				Persistent.setArchiveSort(sortType);
			}
			else{
				Persistent.setMyBooksSort(sortType);
			}

			switch (sortType) {
			case RECENTS:
				if (viewType != ViewType.GRID) {
					selectedView(ViewType.LIST);
				} else {
					selectedView(viewType);
				}
				break;
			case TITLES:
			case CONTRIBUTORS:
			case COLLECTIONS:
				if (viewType != ViewType.GRID) {
					selectedView(ViewType.EXPANDABLE);
				} else {
					selectedView(viewType);
				}
				break;
			}
		}

		@Override
		public void hideOpaqueSection() {
			// Closes the sort panel first, then the menu. Clearing isSortOppened keeps a later
			// save from restoring the panel.
			if (detailedMenuHeader.getSortButton().isSelected()) {
				detailedMenuHeader.selectView(false);
				isSortOppened = false;
			}
			if (myBooksHeaderView.getMenuButton().isSelected()) {
				myBooksHeaderViewListener.hideMenu();
				myBooksHeaderView.setOnClickListener(null);
				myBooksHeaderView.getMenuButton().setSelected(false);
			}
		}

		@Override
		public void syncAction() {
			// The loading popup is shown before the network check. When no network is available,
			// the popup is hidden again and an error is shown.
			PopupManager.getInstance().showLoadingPopup(CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class));

			menuContent.removeView(detailedMenuHeader);
			isMenuOpen = false;
			if (CommonFunction.IsNetworkAvailable(MyBooksFragmentActivity.this)) {
				CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).startService(false, true, true);

			} else {
				PopupManager.getInstance().hideLoadingPopup();
				CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).errorMessage.showError(
						getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
			}
		}

		@Override
		public void showSearchMenu() {
			/* Toggles search layout when search button is clicked */
			isSearchOn = true;
			// Turning search on closes the detailed menu and sets the header to its search state.
			isMenuOpen=false;
			menuContent.removeView(detailedMenuHeader);
			myBooksHeaderView.selectView(false);				

		}

		@Override
		public void displayAction(Boolean value) {
			menuContent.removeView(detailedMenuHeader);
			isMenuOpen = false;
			if (value) // Grid mode selected
			{
				selectedView(ViewType.GRID);
				if(isInArchive){
					Persistent.setArchiveDisplay(ViewType.GRID);
				}
				else{
					Persistent.setMyBooksDisplay(ViewType.GRID);
				}
			} else // List mode selected
			{
				selectedView(ViewType.LIST);
				if(isInArchive){
					Persistent.setArchiveDisplay(ViewType.LIST);
				}
				else{
					Persistent.setMyBooksDisplay(ViewType.LIST);
				}

			}

		}

		@Override
		public void openSortMenu(boolean value) {
			// Records whether the sort panel is open, so onSaveInstanceState and onResume can
			// restore it.
			isSortOppened = value;
		}

	};

	private final View.OnClickListener storeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the store address from the string resources in whichever app handles
			// ACTION_VIEW.
			String urlString = MyBooksFragmentActivity.this.getString(R.string.URL_STORE);
			Uri uriUrl = Uri.parse(urlString);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
			startActivity(launchBrowser);
		}
	};
	
	/**
	 * Marks the book archived and saves it. If it is the book now open, it is closed and the
	 * persisted current book is set to 0. The list is then refilled with an empty keyword, not the
	 * current search text.
	 */
	public void archiveBookFromDataSets(Book book) {
		book.setArchive(true);
		book.updateModifyDate();
		book.updateOpenedDate();

		book.save();

		final ArchambaultApplication aReader = (ArchambaultApplication) this.getApplicationContext();
		if(RBGlobal.currentBook != null && RBGlobal.currentBook.getBookID() == book.getBookID()) {
			RBGlobal.currentBook = null;
			
			if(aReader != null && aReader.currentBook != null) {
				// This close runs on the calling thread, whereas cleanExit posts its close through
				// submitRMSDKOperation.
				aReader.currentBook.close();
				aReader.currentBook = null;
			}
			Persistent.setCurrentBook(0);
		}

		filterAndSetData("");
	}

	public void unarchiveBookFromDataSets(Book book) {
		book.setArchive(false);
		book.updateModifyDate();
		book.updateOpenedDate();
		book.save();

		filterAndSetData("");
	}

	public void filterAndSetData(String keyword) {

		List<Book> filteredBooks = new ArrayList<Book>();
		Map<String, List<Book>> genreMap  = new TreeMap<String, List<Book>>();

		// This does nothing until sortType has been loaded in onResume, nor while a newly
		// committed fragment has no view yet: it refreshes itself through onAttachFragment.
		if (sortType != null && RepoManager.getInstance() != null && currentFragment.getView() != null){		
			// Nothing changes here unless the device is activated. On an activated device, the
			// first call after onCreate only clears isFirstAction, and every later call sets
			// RBGlobal.isFirstSynchro to false; that value is passed to the fragment refresh
			// below.
			if(DRMProcessorClient.getInstance().isDeviceActivated()){
				if(MyBooksFragmentActivity.isFirstAction){
					MyBooksFragmentActivity.isFirstAction = false;
				}else{
					RBGlobal.isFirstSynchro = false;
				}
			}
			switch (sortType) {
			case TITLES:
				filteredBooks = ContentFilter.filterBookList(RepoManager.getInstance().books.getList(isInArchive), keyword);
				filterGuide(filteredBooks);
				genreMap = BookMapUtility.getBookTitleMap(filteredBooks);
				
				break;
			case CONTRIBUTORS:
				filteredBooks = ContentFilter.filterBookList(RepoManager.getInstance().books.getList(isInArchive), keyword);
				filterGuide(filteredBooks);
				genreMap = BookMapUtility.getBookAuthorMap(filteredBooks);
				break;

			case RECENTS:
				filteredBooks = ContentFilter.filterBookList(RepoManager.getInstance().books.getAllSortByDate(false, isInArchive), keyword);
				filterGuide(filteredBooks);
				genreMap = BookMapUtility.getBookRecentMap(filteredBooks);
				break;

			case COLLECTIONS:

				// With no collections, the empty list and empty map from above are passed on
				// unchanged.
				if (RepoManager.getInstance().books.hasCollection()) {
					filteredBooks = ContentFilter.filterBookList(RepoManager.getInstance().books.getListWithCollection(isInArchive), keyword);
					filterGuide(filteredBooks);
					genreMap = BookMapUtility.getBookCollectionMap(filteredBooks);
				}
				break;
			}

			// The cast relies on currentFragment matching viewType, which selectedView keeps in
			// step. The list mode gets the flat list, and the other modes get the grouped map.
			// Grid and cover flow also get true when the sort is by contributors.
			switch (viewType) {
			case LIST:
				((MyBooksListModeFragment) currentFragment).refreshListAdapter(RBGlobal.isFirstSynchro,filteredBooks,sortType);
				
				break;
			case EXPANDABLE:
				((MyBooksExpandableListModeFragment) currentFragment).refreshExpandableListAdapter(RBGlobal.isFirstSynchro, genreMap ,my_books_edittext.getText().toString(),sortType);
				break;
			case GRID:
				((MyBooksShelfModeFragment) currentFragment).refresh(RBGlobal.isFirstSynchro, genreMap,sortType == SortType.CONTRIBUTORS, sortType);
				break;
			case COVERFLOW:
				((MyBooksCoverflowModeFragment) currentFragment).refresh(RBGlobal.isFirstSynchro, genreMap,sortType == SortType.CONTRIBUTORS, sortType);
				break;
			}
		}
	}

	/**
	 * Removes at most one book, the first whose title equals, ignoring case, a guide title chosen
	 * by whether the default language is French. The break right after remove stops the for-each
	 * before it touches the changed list, which would otherwise throw
	 * ConcurrentModificationException. The list passed in is modified in place.
	 */
	private List<Book> filterGuide(List<Book> filteredBooks) {
		String value ;
		
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
		   value="User Guide Android";
		}else{
		   value="Guide de l'utilisateur Android";
		}
		
		
		for(Book book : filteredBooks){
			if ( book.getTitle().equalsIgnoreCase(value)) {
				filteredBooks.remove(book);
				break;
			}
		}
		
		return filteredBooks;
	}

	
	/**
	 * The first time a book is reported downloaded, it is flagged as backend-downloaded and its
	 * count may feed analytics. The downloading flag is always saved, and the list is refilled
	 * with the global keyword.
	 */
	public void notifyDownloadState(Book currentBook, boolean downloading) {
		if(!currentBook.IsBackendDownloaded() && !downloading && currentBook.isDownloaded()) {
			currentBook.setIsBackendDownloaded(true);
			currentBook.updateModifyDate();

			long numberOfDownloadedBooks = RepoManager.getInstance().books.countUserTotalDownloadedBook();

			/*If the number of downloads is 1, 10, 20, 30, etc., update the Google Analytics Dimension */
			if(numberOfDownloadedBooks == 1 || numberOfDownloadedBooks % 10 == 0) {
				// For example, a count of 20 passes the modulo test and updates dimension 2, while
				// a count of 15 does not.
				ArchambaultTracker.getInstance().getTracker().setCustomDimension(2,String.valueOf(numberOfDownloadedBooks)); 
			}
		}

		currentBook.setIsDownloading(downloading);
		currentBook.save();

		filterAndSetData(RBGlobal.keyword);
	}

	/**
	 * Each pending task is a list of [Book, result code, Uri]. A task whose book ID matches a
	 * stored library book with the success code is passed to FulfillementTask.onSuccess. With the
	 * error code, a book still marked downloading is cleared and saved. The list is refilled in
	 * both branches.
	 */
	public void intSynchronizeAction() {
		List<ArrayList<Object>> tmpCurrentTask;
		List<Book> tmpBooksList;
		try{	
			tmpBooksList = RepoManager.getInstance().books.getList(false);
			if(!tmpBooksList.isEmpty()){

				tmpCurrentTask = FulfillmentManager.getInstance().getCurrentTasks();
				if(tmpCurrentTask != null && tmpCurrentTask.size() > 0){

					for(ArrayList<Object> tmpArrayList : tmpCurrentTask){

						for(Book item : tmpBooksList){
							if(((Book)tmpArrayList.get(0)).getBookID() == item.getBookID() && Integer.parseInt(tmpArrayList.get(1).toString()) == ServerManager.SUCCESS_RESULT_INT){
								FulfillementTask.getInstance().onSuccess(((Book)tmpArrayList.get(0)).getBookID(), (Uri)tmpArrayList.get(2));
								continue;
							}
							else
								if(((Book)tmpArrayList.get(0)).getBookID() == item.getBookID() && Integer.parseInt(tmpArrayList.get(1).toString()) == ServerManager.ERROR_RESULT_INT && item.isDownloading()){
									item.setIsDownloading(false);
									item.save();
									
								}
						}
					}
				}

				filterAndSetData(RBGlobal.keyword);
				

			} else {
				filterAndSetData(RBGlobal.keyword);
			
			}


		}catch(Exception e){
			// Any failure while applying tasks is printed and reported, and the refill is skipped.
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}

	}

	// Callbacks used by FulfillementTask

	private final LibraryListener libraryListener = new LibraryListener() {
		private ArchambaultApplication aReader;

		@Override
		public void timeout() {
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).errorMessage.showError(getString(R.string.CONNECTION_TIMEOUT));

				}

			});
		}

		@Override
		public void showFulfillmentError(final Book book, final String error) {
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Set<String> errors = new HashSet<String>();
					errors.add(error);
					MyBooksFragmentActivity.this.showFulfillmentError(book, errors);
				}

			});
		}

		@Override
		public void cleanUpFulfillment(final Book book) {
			// Ignored while the archive is shown.
			if(!isInArchive) {
				MyBooksFragmentActivity.this.cleanUpFulfillment(book);
			}
		}

		@Override
		public void refresh() {
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					MyBooksFragmentActivity.this.filterAndSetData(RBGlobal.keyword);
					
				}

			});
		}

		@Override
		public void fulfill(final Book book) {
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					FulfillmentManager.getInstance().fulFillmentTask((ArchambaultApplication) getApplicationContext(), book);
				}

			});
		}

		@Override
		public void updateBook(final int bookID, final int user, final String path) {
			// A null path updates only the account. A non-null path also stores the file path and
			// clears the downloading flag. cleanUpFulfillment then refreshes the list, and an
			// unknown ID is only logged.
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Book book = RepoManager.getInstance().books.getByID(bookID);
					if(book != null) {
						if(path != null) {
							book.setIsDownloading(false);
							book.setBookPath(path, true);
						}

						book.setAccount(user);
						book.save();

						MyBooksFragmentActivity.this.cleanUpFulfillment(book);
					}
					else {
						Log.d("ERROR", "Book not in bd: " + bookID);
					}
				}

			});
		}

		@Override
		public void joinAccount() {
			CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).startJoinAccount();
		}

		@Override
		public void showDismissLoading(final boolean show) {
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(show) {
						PopupManager.getInstance().showLoadingPopup(MyBooksFragmentActivity.this);
					}
					else {
						PopupManager.getInstance().hideLoadingPopup();
					}
				}

			});
		}

		@Override
		public boolean hasInternet() {
			return CommonFunction.IsNetworkAvailable(MyBooksFragmentActivity.this);
		}
	};

	/**
	 * Public and static-list-bound: onCreate attaches it to every unfinished DownloaderTask.
	 * DRM-free books finish right away; other books continue through handleFulfillment.
	 */
	public final OnFreeBookListener freeBookListener = new OnFreeBookListener() {

		@Override
		public void onSuccessWithParams(final Book book) {
			if (book.isDRMFree()) {
				Log.d("READBOOKS", "\n\n**********************\nDownloader - Success - Free Book\n**********************\n\n");
				MyBooksFragmentActivity.this.cleanUpFulfillment(book);
			}
			 else {
				 Log.d("READBOOKS", "\n\n**********************\nDownloader - Success - DRM Book\n**********************\n\n");
			 	MyBooksFragmentActivity.this.handleFulfillment(book);
			 }
		}

		@Override
		public void onErrorWithParams(final Book book, final String error) {
			MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					notifyDownloadState(book, false);

					if(error.equalsIgnoreCase("E_WRONG_CREDENTIALS")) {
						CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).errorMessage.showError("E_WRONG_CREDENTIALS");
					}
					else if(error.equalsIgnoreCase(ServerManager.ERROR_CONTENT_TYPE_RESULT)) {
						CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).errorMessage.showError(ServerManager.ERROR_CONTENT_TYPE_RESULT);
					}
					else if(error.equalsIgnoreCase(ServerManager.ERROR_HOST_EXCEPTION_RESULT)) {
						CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).errorMessage.showError(ServerManager.ERROR_HOST_EXCEPTION_RESULT);
					}
					else {
						CommonFunction.FindActivity(MyBooksFragmentActivity.this, MainTabActivity.class).errorMessage.showError(getString(R.string.ERROR_DOWNLOAD_BOOK_TEXT));
					}
				}
			});

		}

	};
	
	private final OnMyBooksHeaderViewListener myBooksHeaderViewListener = new OnMyBooksHeaderViewListener() {

		@Override
		public void showMenu() {
			// Any existing child is cleared before the detailed menu is added, so the container
			// holds only that view.
			if (menuContent.getChildCount() >= 1)  
				menuContent.removeAllViewsInLayout();
			detailedMenuHeader.init();
			menuContent.addView(detailedMenuHeader);
			isMenuOpen = true;
		
		}

		@Override
		public void hideKeyboard(View v, InputMethodManager imm) {
			// Clearing the text fires CustomTextWatcher, which refills the list with the empty
			// keyword.
			isSearchOn = false;
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			RBGlobal.keyword = "";
			my_books_edittext.setText(RBGlobal.keyword);
			
			
		}

		@Override
		public void hideMenu() {
				menuContent.removeView(detailedMenuHeader);
				isMenuOpen = false;
			
		}

		@Override
		public void toogleMenu() {
			// Any child in the container counts as the menu being open.
			if (menuContent.getChildCount() > 0) {
				menuContent.removeView(detailedMenuHeader);
				isMenuOpen = false;
			} else {
				detailedMenuHeader.init();
				menuContent.addView(detailedMenuHeader);
				detailedMenuHeader.showOpaqueSection();
				isMenuOpen = true;
			}
		}
	};
	
	private class CustomTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1,
				int arg2, int arg3) {
		}

		// On-event listener of the Edit text field
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every keystroke updates the shared keyword and refills the list at once.
			RBGlobal.keyword = s.toString();
			filterAndSetData(RBGlobal.keyword);
		}

	}

	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The plain search background is used while focused. The lens background returns only
			// when focus leaves an empty field.
			if (hasFocus) {
				my_books_edittext
						.setBackgroundResource(R.drawable.navbar_searchzone);

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				mgr.showSoftInput(my_books_edittext, InputMethodManager.SHOW_IMPLICIT);
			} else {
				if (my_books_edittext.getText().length() == 0)
					my_books_edittext
							.setBackgroundResource(R.drawable.navbar_lens_searchzone);
			}

		}
	};

	public void resetView() {
		// Puts the sort button and the header back into their default, non-search state.
		detailedMenuHeader.setSortButtonIsSelected(false);

		myBooksHeaderView.selectView(true);

	}

	public void hideSearchKeyboard() {
		myBooksHeaderView.hideSearchKeyboard(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Marks the book as downloading on the UI thread, makes sure the reader SDK is initialized,
	 * then queues the book. The queue reports back through libraryListener.
	 */
	public void handleFulfillment(final Book book) {
		MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				notifyDownloadState(book, true);
			}

		});

		ArchambaultApplication aReader = (ArchambaultApplication) getApplication();
		aReader.initializeRMSDK();

		FulfillementTask.getInstance().addBookToQueue(book);
	}

	private void showFulfillmentError(final Book book, final Set<String> errors) {
		// The downloading flag is saved immediately, and the list refresh is posted to the UI
		// thread.
		book.setIsDownloading(false);
		book.save();

		MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Thread.currentThread().setName("runOnUiThread");
				notifyDownloadState(book, false);
			}

		});

		// The USB flag is set only for a book with a non-empty acsm path that is not
		// synchronizable. Otherwise it is cleared, so the flag never carries over from an earlier
		// error.
		if(book.getAcsmPath() != null && !book.getAcsmPath().equalsIgnoreCase("") && !book.getSynchronizable())
			CommonFunction.FindActivity(this, MainTabActivity.class).errorMessage.setIsUsbACSM(true);
		else
			CommonFunction.FindActivity(this, MainTabActivity.class).errorMessage.setIsUsbACSM(false);

		CommonFunction.FindActivity(this, MainTabActivity.class).errorMessage.showErrors(errors);
	}

	/**
	 * Ends a download by marking the book not downloading and refilling the list on the UI thread.
	 */
	private void cleanUpFulfillment(final Book book) {
		MyBooksFragmentActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				notifyDownloadState(book, false);
			}

		});
	}
	
	/**
	 * Maps any of the sort layout, image or segmented-button ids to a sort type; an unknown id
	 * falls back to RECENTS. The detailed menu is closed before the sort is applied.
	 */
	public void onClick(View v){
		
		myBooksHeaderDetailedViewListener.hideDetailedMenu();
		
		OnMyBooksHeaderDetailedViewListener.SortType lastSortUsed = OnMyBooksHeaderDetailedViewListener.SortType.RECENTS;


		switch (v.getId()) {
		case R.id.sort_layout_recent:
		case R.id.sort_image_recent:
		case R.id.segmented_button_recent:
			lastSortUsed = OnMyBooksHeaderDetailedViewListener.SortType.RECENTS;
			break;
		case R.id.sort_layout_title:
		case R.id.sort_image_title:
		case R.id.segmented_button_title:
			lastSortUsed = OnMyBooksHeaderDetailedViewListener.SortType.TITLES;
			break;
		case R.id.sort_layout_author:
		case R.id.sort_image_author:
		case R.id.segmented_button_author:
			lastSortUsed = OnMyBooksHeaderDetailedViewListener.SortType.CONTRIBUTORS;
			break;
		case R.id.sort_layout_collection:
		case R.id.sort_image_collection:
		case R.id.segmented_button_genre:
			lastSortUsed = OnMyBooksHeaderDetailedViewListener.SortType.COLLECTIONS;
			break;
		}

		// The detailed menu records the chosen sort before sortAction saves it and switches the
		// view.
		detailedMenuHeader.setLastSortUsed(lastSortUsed);

		myBooksHeaderDetailedViewListener.sortAction(lastSortUsed);
	}
	

}
