/*
 * Shows a book's details in a tab host, with info and bookmarks tabs plus a table-of-contents tab
 * between them when the application holds a table of contents. The book and starting tab come from
 * the launching intent, sent by NowReadingGroupActivity.selectView, or otherwise fall back to the
 * global current book and tab 2. When state is saved, the selected tab is stored in the bundle and
 * also reported to the parent group through setTab, so the group can reopen this screen on the
 * same tab.
 */
package com.calvirio.lecture;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.utils.CommonFunction;

public class NowReadingInfosActivity extends TabActivity {

	// Name for the state we want to keep
	private static final String CURRENT_BOOK_ID = "CURRENT_BOOK_ID";
	private static final String CURRENT_TAB_ID = "CURRENT_TAB_ID";

	/**
	 * Static, so the book chosen here is shared by every instance and is readable from other
	 * classes.
	 */
	public static Book currentBook;

	private TextView tabTitle;
	private int tabToShowOnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_reading_infos_reading_tabs);
		if (getIntent() != null && getIntent().getExtras() != null) {
			currentBook = RepoManager.getInstance().books.getByID(getIntent()
					.getExtras().getInt(CURRENT_BOOK_ID));
			// A missing "tab" extra reads as 0, the first tab.
			tabToShowOnStart = getIntent().getExtras().getInt("tab");
		} else {
			currentBook = RBGlobal.currentBook;
			tabToShowOnStart = 2;
		}
		initContent();
		ViewGroup contentView = (ViewGroup) getWindow().getDecorView()
				.getRootView();
		CommonFunction.setFont(contentView);
	}

	private void initContent() {
		tabTitle = (TextView) findViewById(R.id.txtHeader);
		tabTitle.setText(currentBook.getTitle());
		tabTitle.setVisibility(View.VISIBLE);
		ArchambaultApplication aReader = (ArchambaultApplication) getApplication();
		// Tab indexes depend on this branch. With a table of contents, index 1 is contents and
		// index 2 is bookmarks; without one, index 1 is bookmarks.
		if (aReader.rmTocItem == null) {
			addTab(getString(R.string.READER_INFO_TEXT),
					R.drawable.selector_archives_info,
					InfoBookDetailsActivity.class);
			addTab(getString(R.string.NOW_READING_BOOKMARKS),
					R.drawable.selector_archives_bookmarks,
					BookmarksListActivity.class);
		} else {
			addTab(getString(R.string.READER_INFO_TEXT),
					R.drawable.selector_info_tab,
					InfoBookDetailsActivity.class);
			addTab(getString(R.string.READER_CONTENT_TAB),
					R.drawable.selector_content_tab,
					NowReadingTocListActivity.class);
			addTab(getString(R.string.NOW_READING_BOOKMARKS),
					R.drawable.selector_bookmarks_tab,
					BookmarksListActivity.class);
		}
		// All tabs must be added before a tab can be selected by index.
		getTabHost().setCurrentTab(tabToShowOnStart);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The cast below assumes the parent is the reading group. The group saves this index and
		// later passes it back as the "tab" extra; for example, choosing bookmarks in the
		// three-tab layout gives setTab(2) and, on rebuild, setCurrentTab(2).
		if (outState != null) {
			outState.putInt(CURRENT_BOOK_ID, currentBook.getBookID());
			outState.putInt(CURRENT_TAB_ID, getTabHost().getCurrentTab());
		}
		((NowReadingGroupActivity) getParent()).setTab(getTabHost()
				.getCurrentTab());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.getTabHost().setCurrentTab(
					savedInstanceState.getInt(CURRENT_TAB_ID));
			currentBook = RepoManager
					.getInstance()
					.books
					.getByID(savedInstanceState.getInt(CURRENT_BOOK_ID));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// The analytics view name is built from RBGlobal.currentBook, not from the currentBook
		// field.
		CommonFunction.FindActivity(this, MainTabActivity.class).showTabBar();
		String authorsAndTitle = CommonFunction
				.createAuthorsTitleStringForAnalytics(
						RBGlobal.currentBook.getContributors(),
						RBGlobal.currentBook.getTitle(), "/");
		ArchambaultTracker
				.getInstance()
				.getTracker()
				.sendView(
						getString(R.string.ANALYTICS_READING)
								+ authorsAndTitle);
		super.onStart();
	}

	/**
	 * Utility function for adding a TabSpec for the current activity.
	 * 
	 * @param labelId
	 *            label for the tab indicator, also used as the tab tag
	 * @param drawableId
	 *            background drawable resource ID for the tab indicator
	 * @param cls
	 *            activity to launch in the tab
	 */
	private void addTab(String labelId, int drawableId, Class<?> cls) {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(this, cls);
		TabHost.TabSpec spec = tabHost.newTabSpec(labelId);
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_details, getTabWidget(), false);
		tabIndicator.setBackgroundResource(drawableId);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		
		// Only the contents tab in portrait orientation gets the smaller 13 sp label. The label
		// string also serves as the tab tag, so tags are unique only if the labels are.
		if (R.drawable.selector_content_tab == drawableId
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			title.setTextSize(13);
		}
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

}
