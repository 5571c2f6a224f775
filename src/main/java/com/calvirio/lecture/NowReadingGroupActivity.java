/*
 * Hosts the reading tab as a stack of embedded child activities whose ids live in the inherited
 * mIdList. selectView maps an activity's simple name to an intent and starts it as a child,
 * recording the bookmark id and info tab it was opened with. onSaveInstanceState writes the stack,
 * those two values and any note being edited, and onRestoreInstanceState reads them back so that
 * onResume can replay selectView over the saved ids. goToReading, setRedirection and
 * killNotReadingActivity act on the stack by position, treating index 0 as the reading screen.
 */
package com.calvirio.lecture;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.utils.CommonFunction;

public class NowReadingGroupActivity extends RBTabGroupActivity {

	public static final String NOTE_EDIT_ACTIVITY = NoteEditActivity.class.getSimpleName();
	
	/**
	 * Last bookmark id and info tab passed to selectView, where -1 means none; both are saved
	 * alongside the stack.
	 */
	private int bookmarkId = -1;
	private int tab = -1;
	
	private static final String SAVED_ARRAY_LIST = "SAVED_ARRAY_LIST";
	private static final String SAVED_BOOK_ID = "SAVED_BOOK_ID";
	private static final String SAVED_TAB = "SAVED_TAB";


	private final String NOW_READING_ACTIVITY = NowReadingActivity.class
			.getSimpleName();
	private final String NOTE_ACTIVITY = NoteActivity.class
			.getSimpleName();


	private final String NOW_READING_INFOS_ACTIVITY = NowReadingInfosActivity.class
			.getSimpleName();

	private final String READER_SETTINGS_ACTIVITY = ReaderSettingsActivity.class
			.getSimpleName();

	private final String SEARCH_ACTIVITY = SearchActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		// Runs before onResume, which rebuilds the children from this restored list.
		mIdList = savedInstanceState.getStringArrayList(SAVED_ARRAY_LIST);
		bookmarkId = savedInstanceState.getInt(SAVED_BOOK_ID);
		tab = savedInstanceState.getInt(SAVED_TAB);
		
		// Setting the current tab here lets the next onResume take the rebuild branch instead of
		// starting a bare reading screen.
		RBGlobal.currentTab = RBGlobal.Tab.NOW_READING;
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		
		// The stack is replayed only when a saved list exists and the reading tab is current;
		// otherwise only the reading screen is started.
		if (mIdList != null && !mIdList.isEmpty()
				&& RBGlobal.currentTab == RBGlobal.Tab.NOW_READING) {
			for (int i = 0; i < mIdList.size(); i++) {
				// if we are on note edit, we will catch the latest views,
				// we rebuild the stack :
				// nowReading->toc->info(2)->note(2)->search(2)->noteEdit
				if (mIdList.size() > 2) {
					selectView(mIdList.get(i), bookmarkId, 2);
				} else {
					selectView(mIdList.get(i), bookmarkId, tab);
				}
			}
		} else {
			selectView(NOW_READING_ACTIVITY, -1, -1);
		}
		RBGlobal.currentTab = RBGlobal.Tab.NOW_READING;
		
		super.onResume();
		
		ViewGroup contentView = (ViewGroup) getWindow().getDecorView()
				.getRootView();
		CommonFunction.setFont(contentView);
		// Highlight the reading tab in the tab bar
		CommonFunction
				.FindActivity(this, MainTabActivity.class)
				.changeReadingTabTextColor(
						getResources().getColor(R.color.main_tab_blue_color));
	}

	@Override
	protected void onPause() {
		// Restores the gray label on the reading tab, undoing the blue highlight applied in
		// onResume.
		CommonFunction
				.FindActivity(this, MainTabActivity.class)
				.changeReadingTabTextColor(
						getResources().getColor(R.color.main_tab_gray_color));
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		Bookmark bookmark;
		
		// The note text and bookmark location are written both to this group's intent and to the
		// bundle. selectView copies this group's intent extras into the NoteEditActivity intent,
		// so an editor rebuilt from the stack receives them.
		if (getCurrentActivity() instanceof NoteEditActivity) {
			NoteEditActivity editActivity = (NoteEditActivity) getCurrentActivity();
			bookmark = editActivity.getBookmark();
			getIntent().putExtra("POSITION_BOOKMARK",
					bookmark.getPosition());
			getIntent().putExtra("TEXT_BOOKMARK",
					bookmark.getText());
			getIntent().putExtra("STARTLOCATION_BOOKMARK",
					bookmark.getStartLocation());
			getIntent().putExtra("ENDLOCATION_BOOKMARK",
					bookmark.getEndLocation());
			getIntent().putExtra("USER_TEXT_BOOKMARK",
					editActivity.getUserNoteText());
			savedInstanceState.putDouble("POSITION_BOOKMARK",
					bookmark.getPosition());
			savedInstanceState.putString("TEXT_BOOKMARK",
					bookmark.getText());
			savedInstanceState.putString(
					"STARTLOCATION_BOOKMARK",
					bookmark.getStartLocation());
			savedInstanceState.putString("ENDLOCATION_BOOKMARK",
					bookmark.getEndLocation());
			savedInstanceState.putString("USER_TEXT_BOOKMARK",
					editActivity.getUserNoteText());
		}
		// The saved tab is whichever value selectView last recorded or NowReadingInfosActivity
		// last reported through setTab.
		savedInstanceState.putStringArrayList(SAVED_ARRAY_LIST, mIdList);
		savedInstanceState.putInt(SAVED_BOOK_ID, bookmarkId);
		savedInstanceState.putInt(SAVED_TAB, tab);
		super.onSaveInstanceState(savedInstanceState);
	}

	/*
	 * @activity : to know from wich view from the tab the manager have to refresh;
	 */
	public void selectView(String activity, int bookmark, int tabToReach) {

		// These are stored first, so onSaveInstanceState has them even when no branch below
		// matches.
		bookmarkId = bookmark;
		tab = tabToReach;
		// Names are matched case-insensitively against simple class names. While the book is not
		// initialized, every request opens the reading screen instead, and a name that matches no
		// branch starts nothing.
		if (activity.equalsIgnoreCase(NOW_READING_ACTIVITY) || !RBGlobal.bookInitialized) {

			Intent intent = new Intent(this, NowReadingActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startChildActivity(NowReadingActivity.class.getSimpleName(), intent);
		} else if (activity.equalsIgnoreCase(NOTE_ACTIVITY)) {

			Intent intent = new Intent(this, NoteActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			intent.putExtra("BOOKMARK_ID", bookmark);
			startChildActivity(NOTE_ACTIVITY, intent);
		} else if (activity.equalsIgnoreCase(NOTE_EDIT_ACTIVITY)) {

			Intent intent = new Intent(this, NoteEditActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			intent.putExtra("BOOKMARK_ID", bookmark);
			startChildActivity(NOTE_EDIT_ACTIVITY, intent);
		}

		else if (activity.equalsIgnoreCase(NOW_READING_INFOS_ACTIVITY)) {
			Intent intent = new Intent(this, NowReadingInfosActivity.class);
			// The info screen reads this book id, and reads the "tab" index to choose its starting
			// tab.
			intent.putExtra("CURRENT_BOOK_ID", RBGlobal.currentBook.getBookID());
			intent.putExtra("tab", tabToReach);
			startChildActivity(NOW_READING_INFOS_ACTIVITY, intent);
		}

		else if (activity.equalsIgnoreCase(READER_SETTINGS_ACTIVITY)) {
			Intent intent = new Intent(this, ReaderSettingsActivity.class);
			startChildActivity(READER_SETTINGS_ACTIVITY, intent);
		}

		else if (activity.equalsIgnoreCase(SEARCH_ACTIVITY)) {
			Intent intent = new Intent(this, SearchActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startChildActivity(SEARCH_ACTIVITY, intent);
		}
	}

	/**
	 * Called by NowReadingInfosActivity when it saves state, so that screen can later reopen on
	 * the tab the user had selected.
	 */
	public void setTab(int tab) {
		this.tab = tab;
	}
	
	public void goToReading(double page) {
		// The page is placed on the root child's intent, then each child above the root is
		// finished. Length is read once, so the loop runs once per entry above index 0, each time
		// finishing whichever id sits at index 1.
		getLocalActivityManager().getActivity(mIdList.get(0)).getIntent().putExtra("BOOKMARK_REDIRECTION_PAGE", page);
		for(int i = 1, length = mIdList.size(); i < length; i++) {
			getLocalActivityManager().getActivity(mIdList.get(1)).finish();
		}
	}
	
	public void killNotReadingActivity() {
		// Same traversal as goToReading, without setting a page; if finishing one child fails, the
		// failure is reported and the loop continues.
		for(int i = 1, length = mIdList.size(); i < length; i++) {
			try {
				getLocalActivityManager().getActivity(mIdList.get(1)).finish();
			}
			catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
		}
	}
	
	public void setRedirection(String constant, String searchResult) {
		// Stores the value under the given key on the intent of the child at index 0.
		getLocalActivityManager().getActivity(mIdList.get(0)).getIntent().putExtra(constant, searchResult);
	}
}
