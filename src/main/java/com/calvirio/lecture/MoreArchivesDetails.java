/*
 * Shows an archived book's details as two tabs, book info and bookmarks, each backed by its own
 * activity started through an Intent. The book comes from an id passed in the launching Intent or
 * the saved state and is kept in a public static field. A saved "deleted" flag is kept statically
 * too, and it is forwarded as an extra to both tab activities.
 */
package com.calvirio.lecture;

import android.app.TabActivity;
import android.content.Intent;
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
import com.calvirio.lecture.utils.CommonFunction;

public class MoreArchivesDetails extends TabActivity
{
	public static final String DELETED_BOOK = "DELETED_BOOK";

	public static final String CURRENT_BOOK_ID = "CURRENT_BOOK_ID";

	private static final String CURRENT_TAB_ID = "CURRENT_TAB_ID";

	/**
	 * Static, so it keeps the last book loaded even across instances. initContent and
	 * onSaveInstanceState read it and need it to be non-null.
	 */
	public static Book currentBook;

	private TextView tabTitle;

	/**
	 * Once set, the tabs built afterwards get the DELETED_BOOK extra. This class only ever sets it
	 * to true.
	 */
	public static Boolean hasDeletedQuestion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_reading_infos_reading_tabs);

		// Without the id extra, the book left in the static field by an earlier instance is used
		// as is.
		if(getIntent()!=null && getIntent().hasExtra(CURRENT_BOOK_ID))
		{			
			currentBook = RepoManager.getInstance().books.getByID(getIntent().getExtras().getInt(CURRENT_BOOK_ID));
		}
		if(savedInstanceState != null && savedInstanceState.getBoolean(DELETED_BOOK, false))
		{
			hasDeletedQuestion = true;
		}

		// Tabs are added here, after the book and the deleted flag are known, because addTab reads
		// the flag when it builds each tab's Intent.
		initContent();
	}

	private void initContent()
	{
		tabTitle = (TextView)findViewById(R.id.txtHeader);;
		tabTitle.setText(currentBook.getTitle());
		tabTitle.setVisibility(View.VISIBLE);

		addTab(getString(R.string.READER_INFO_TEXT), R.drawable.selector_archives_info,InfoBookDetailsActivity.class); 
		addTab(getString(R.string.NOW_READING_BOOKMARKS), R.drawable.selector_archives_bookmarks, BookmarksListActivity.class);

		// Always starts on the info tab (index 0); onRestoreInstanceState, which runs after
		// onCreate, can switch to the saved tab.
		getTabHost().setCurrentTab(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
		if (savedInstanceState == null) 
		{
			savedInstanceState = new Bundle();
		}

		savedInstanceState.putInt(CURRENT_BOOK_ID,currentBook.getBookID());
		savedInstanceState.putInt(CURRENT_TAB_ID, getTabHost().getCurrentTab());
		savedInstanceState.putBoolean(DELETED_BOOK, hasDeletedQuestion);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) 
	{
		if (state != null) 
		{
			getTabHost().setCurrentTab(state.getInt(CURRENT_TAB_ID));
			// Reloads the book from the saved id, so the static field matches the restored
			// instance.
			currentBook = RepoManager.getInstance().books.getByID(state.getInt(CURRENT_BOOK_ID));
		}
		super.onRestoreInstanceState(state);
	}


	@Override
	protected void onResume() 
	{
		CommonFunction.FindActivity(MoreArchivesDetails.this, MainTabActivity.class).showTabBar();
		super.onResume();
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}

	@Override
	protected void onStart() {	 
		ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_ARCHIVED_DETAILS));          
		super.onStart();
	}

	private void addTab(String labelId, int drawableId, Class<?> c) 
	{
		TabHost tabHost = getTabHost();
		// Create an Intent to launch an Activity for the tab
		Intent intent = new Intent(this, c);
		// The label doubles as the tab's tag in the TabHost.
		TabHost.TabSpec spec = tabHost.newTabSpec(labelId);
		if(hasDeletedQuestion)
		{
			intent.putExtra(DELETED_BOOK,true);
		}

		// The indicator is inflated against the tab widget for layout params but not attached to
		// it, since addTab attaches it.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_details,getTabWidget(), 
				false);
		tabIndicator.setBackgroundResource(drawableId);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
}
