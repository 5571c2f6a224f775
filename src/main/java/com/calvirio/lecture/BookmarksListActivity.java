/*
 * Shows the bookmarks of one book in a list that a radio group sorts by date or by page. The book
 * and the analytics view name come from NowReadingInfosActivity when the parent is that activity
 * or NoteActivity, and from MoreArchivesDetails otherwise. Under NowReadingInfosActivity, tapping
 * a row sends the reader to that bookmark's position, and a long press opens a delete confirmation
 * whose open state and target id survive recreation through the saved instance state. The
 * adapter's note listener opens NoteActivity in whichever group activity hosts this one.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.calvirio.lecture.adapters.BookmarkAdapter;
import com.calvirio.lecture.collections.DateBookmarkComparator;
import com.calvirio.lecture.collections.PageBookmarkComparator;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.popups.DeletePopupView;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarksListActivity extends Activity {
	private ArrayList<com.calvirio.lecture.database.models.Bookmark> bookmarkList;
	private ListView bookmarkListView;
	private RadioGroup radioGroup;
	private BookmarkAdapter bookmarkAdapter;
	private Book currentBook;

	/**
	 * Id of the bookmark awaiting delete confirmation, or -1 when there is none; it is saved and
	 * restored together with isDeletePopupViewOpenned.
	 */
	private int currentBookmarkSelected = -1;
	private Boolean isDeletePopupViewOpenned = false;
	private DeletePopupView deletePopup;
	private static final String NOWREADING_CURRENT_BOOKMARK_SELECTED_ID = "NOWREADING_CURRENT_BOOKMARK_SELECTED_ID";
	private static final String NOWREADING_DELETE_POPUP_VIEW_OPENNED_ID = "NOWREADING_DELETE_POPUP_VIEW_OPENNED_ID";
	private static final String NOWREADING_SAVE_SCROLL_POSITION = "NOWREADING_SAVE_SCROLL_POSITION";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.view_bookmarks);
		
		initContent();
		
		// The popup is reopened only under NowReadingInfosActivity, the same parent that enables
		// long-press deletion. The scroll key is saved only while the popup is open, so in other
		// cases getInt falls back to 0 and the list starts at the top.
		if(savedInstanceState!=null) {
			if ( savedInstanceState.getBoolean(NOWREADING_DELETE_POPUP_VIEW_OPENNED_ID) && 
				 getParent() instanceof NowReadingInfosActivity) {
				
				showDeletePopupView(savedInstanceState.getInt(NOWREADING_CURRENT_BOOKMARK_SELECTED_ID));
			}
			bookmarkListView.setSelection(savedInstanceState.getInt(NOWREADING_SAVE_SCROLL_POSITION));
		}
			
		super.onCreate(savedInstanceState);
		
		if (getParent() instanceof NowReadingInfosActivity || getParent() instanceof NoteActivity) {
			currentBook = NowReadingInfosActivity.currentBook;
			ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_BOOKMARKS_VIEW));
		} else {
			currentBook = MoreArchivesDetails.currentBook;
			ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_ARCHIVED_BOOKMARK));
		}
		
		// The list is cleared and refilled rather than replaced, because the adapter built in
		// initContent holds this same instance.
		if(bookmarkList != null)
			bookmarkList.clear();

		ArrayList<Bookmark> bookmarksFromDatabase = (ArrayList<Bookmark>)RepoManager.getInstance().bookmarks.getByBook(this.currentBook);
		
		if (bookmarksFromDatabase != null) {
			if(bookmarkList == null)
				bookmarkList = new ArrayList<Bookmark>();
			for (final com.calvirio.lecture.database.models.Bookmark bookmark:bookmarksFromDatabase) {
				bookmarkList.add(bookmark);
			}
		}
		
		// An empty list shrinks the view to a fixed 62 passed through dpToPixel. A non-empty list
		// keeps its layout height.
		if (bookmarkList.isEmpty()) {
			bookmarkListView.getLayoutParams().height = (int)CommonFunction.dpToPixel(62);
		}
		
		radioGroup.setOnCheckedChangeListener(radioListener);
		// When this changes the checked button, radioListener runs, sorts the freshly loaded list
		// by date and refreshes the adapter.
		radioGroup.check(R.id.now_reading_bookmark_date);
		
	}

	private void initContent() {
		bookmarkList = new ArrayList<com.calvirio.lecture.database.models.Bookmark>();
		radioGroup = (RadioGroup)findViewById(R.id.now_reading_bookmark_radiogroup);
		bookmarkAdapter = new BookmarkAdapter(this, bookmarkList, true);
		bookmarkAdapter.setListener(onNoteClickListener);
		bookmarkListView = (ListView)findViewById(R.id.now_reading_bookmarks);
		bookmarkListView.setAdapter(bookmarkAdapter);
		bookmarkListView.setClickable(true);
		// Row taps and long-press deletion are wired only under NowReadingInfosActivity; elsewhere
		// only the adapter's note listener set above responds.
		if(getParent() instanceof NowReadingInfosActivity) {
			bookmarkListView.setOnItemClickListener(onBookmarkClickListener);
			bookmarkListView.setOnItemLongClickListener(bookmarkLongClickListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses an open delete dialog so it does not outlive the activity's window.
		if(deletePopup != null)
			deletePopup.dismiss();
		super.onDestroy();
	}
	
	private final RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.now_reading_bookmark_date:
				Collections.sort(bookmarkList, new DateBookmarkComparator());
				break;
			case R.id.now_reading_bookmark_page:
				Collections.sort(bookmarkList,
						new PageBookmarkComparator());
				break;
			default:
				break;
			}
			bookmarkAdapter.notifyDataSetChanged();
		}
	};
	
	private final AdapterView.OnItemClickListener onBookmarkClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos,
				final long id) {			
			PopupManager.getInstance().showLoadingPopup(CommonFunction.FindActivity(BookmarksListActivity.this, MainTabActivity.class));

			final com.calvirio.lecture.database.models.Bookmark bookmark = (com.calvirio.lecture.database.models.Bookmark)bookmarkListView.getItemAtPosition(pos);
			// The bookmark position is left on the parent activity's intent under
			// HIGHLIGHT_REDIRECTION_PAGE. The shared search result is cleared, and the reading
			// group is then backed out of, with the loading popup shown on MainTabActivity.
			getParent().getIntent().putExtra("HIGHLIGHT_REDIRECTION_PAGE", bookmark.getPosition());
			((ArchambaultApplication)getApplication()).m_searchResult = null;
			final NowReadingGroupActivity parentActivity = CommonFunction.FindActivity(BookmarksListActivity.this, NowReadingGroupActivity.class);
			parentActivity.onBackPressed();
		}
	};
	
	private final AdapterView.OnItemLongClickListener bookmarkLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(final AdapterView<?> parent,
				final View view, final int position, final long id) {
			final Bookmark b = bookmarkAdapter.getItem(position);
			showDeletePopupView(b.getId());
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	};

	private final View.OnClickListener onNoteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final Bookmark bookmark = (Bookmark)v.getTag();
			final int bookmarkId = bookmark.getId();
			
			final NowReadingGroupActivity readingGroup = CommonFunction.FindActivity(BookmarksListActivity.this, NowReadingGroupActivity.class);
			// Inside the reading group, NoteActivity is selected with the bookmark id and 3;
			// otherwise the more group is looked up and selects NoteActivity with the id alone.
			if (readingGroup != null) {
				readingGroup.selectView(NoteActivity.class.getSimpleName(), bookmarkId, 3);
			} else {
				final MoreGroupActivity moreGroup = CommonFunction.FindActivity(BookmarksListActivity.this, MoreGroupActivity.class);
				moreGroup.selectView(NoteActivity.class.getSimpleName(), bookmarkId);
			}
		}
	};

	private final OnQuestionListener bookmarkPopupListener = new OnQuestionListener() {
		
		@Override
		public void ok(final Object obj, final Integer what) {
			isDeletePopupViewOpenned = false;
			currentBookmarkSelected = -1;
			// what is taken as the bookmark id. Only the first bookmark with that id is flagged,
			// saved and removed from the in-memory list.
			final int bookmarkId = what;
			for (int i = 0; i< bookmarkList.size(); i++) {
				if (bookmarkList.get(i).getId() == bookmarkId) {
					bookmarkList.get(i).setIsMarkForDelete(true);
					// The bookmark is flagged for deletion and saved rather than deleted outright.
					bookmarkList.get(i).save();
					bookmarkList.remove(bookmarkList.get(i));
					break;
				}
			}
			// Height follows the list after removal: deleting the last bookmark shrinks the view
			// to 62 passed through dpToPixel, and any remaining bookmark restores FILL_PARENT.
			if (bookmarkList.isEmpty()) {
				bookmarkListView.getLayoutParams().height = (int)CommonFunction.dpToPixel(62);
			} else {
				bookmarkListView.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
			}
			bookmarkAdapter.notifyDataSetChanged(); 
		}
		
		@Override
		public void cancel() {
			isDeletePopupViewOpenned = false;
		}
	};

	
	private void showDeletePopupView(final int bookmarkID) {
		// The flag keeps a second long press from stacking another dialog. The dialog is attached
		// to the grandparent activity.
		if (!isDeletePopupViewOpenned) {
			isDeletePopupViewOpenned = true;
			currentBookmarkSelected = bookmarkID;

			deletePopup = new DeletePopupView(getParent().getParent(), bookmarkPopupListener);
			String title = getString(R.string.DIALOG_DELETE_BOOKMARK_TITLE);
			String message = getString(R.string.DIALOG_DELETE_BOOKMARK_TEXT);
			String btn1 = getString(R.string.DIALOG_DELETE_BOOKMARK_ACTION1);
			String btn2 = getString(R.string.DIALOG_DELETE_BOOKMARK_ACTION2);
			deletePopup.setInformations(title, message, btn1, btn2);
			deletePopup.setInputContent(Integer.valueOf(bookmarkID));
			deletePopup.show();

		
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		if (outState == null)
			outState = new Bundle();
		
		// State is written only while a delete dialog is open for a real id, so the scroll
		// position is saved only in that case too.
		if( isDeletePopupViewOpenned && currentBookmarkSelected != -1 ) {
			outState.putInt(NOWREADING_CURRENT_BOOKMARK_SELECTED_ID, currentBookmarkSelected);
			outState.putBoolean(NOWREADING_DELETE_POPUP_VIEW_OPENNED_ID, isDeletePopupViewOpenned);
			outState.putInt(NOWREADING_SAVE_SCROLL_POSITION, bookmarkListView.getFirstVisiblePosition());
		}
		
	}

}
