/*
 * Shows in-book text search hits in a list and lets the reader jump to one. A search word comes
 * from the edit box (button press or Enter release) or, on a fresh start, from
 * RBGlobal.searchWord. startSearch stores the word globally and runs a SearchTask from the book's
 * beginning location. Its results come back through newSearchListener, which replaces
 * currentResult and rebuilds the adapter. The activity's own onClick continues from the last hit's
 * end location and appends through continueSearchListener, guarded by the searching flag. Hits
 * survive recreation as parallel arrays written in onSaveInstanceState and rebuilt in onCreate.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirio.lecture.adapters.SearchAdapter;
import com.calvirio.lecture.peldevo.reader.SearchResult;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.SearchListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.tasks.SearchTask;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.ArrayList;

public class SearchActivity extends Activity implements View.OnClickListener {
	private ListView listSearch;
	private SearchAdapter adapter;

	/**
	 * Every hit shown so far, kept in step with the adapter's items, because onSaveInstanceState
	 * saves from this list and a continued search starts after its last element.
	 */
	private ArrayList<SearchResult> currentResult;
	/**
	 * Bundle keys under which onSaveInstanceState writes the parallel result arrays and the word,
	 * and onCreate reads them back.
	 */
	private final String SEARCH_WORD = "SEARCH_WORD";
	private final String START_LOCATION = "START_LOCATION";
	private final String END_LOCATION = "END_LOCATION";
	private final String PAGE_NUMBER = "PAGE_NUMBER";
	private final String CONTEXT = "CONTEXT";
	private final String SCROLL_POSITION = "SCROLL_POSITION";
	private final String DETAILS = "details";
	private InputMethodManager imm;
	private TextView moreResult;
	private Button btnSearch, btnCancel;
	private EditText editText;
	/**
	 * First visible row restored from saved state; initContent passes it to setSelection, and it
	 * stays 0 on a fresh start.
	 */
	private int position;
	private ArchambaultApplication aReader;
	/**
	 * Set by onClick before a continued search starts and cleared when a search returns a non-null
	 * list, so taps that arrive while a continuation is pending are ignored.
	 */
	private boolean searching;

	private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// Any exception in these steps, including a parent that is not a
				// NowReadingGroupActivity, is only printed; the code below still navigates back.
				aReader.currentBook
						.getLocationFromBookmark(adapter.getItem(position)
								.getStartLocation());
				String strlocation = adapter.getItem(position)
						.getStartLocation();
				// The hit's start location is passed to the parent twice under the same
				// "SEARCH_REDIRECTION" key, as an intent extra and through setRedirection, and the
				// chosen hit is kept in m_searchResult.
				getParent().getIntent().putExtra("SEARCH_REDIRECTION",
						strlocation);
				aReader.m_searchResult = adapter.getItem(position);
				((NowReadingGroupActivity) getParent()).setRedirection(
						"SEARCH_REDIRECTION", strlocation);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Going back through the enclosing NowReadingGroupActivity leaves the search screen
			// once the redirection above has been recorded.
			NowReadingGroupActivity parentActivity = CommonFunction
					.FindActivity(SearchActivity.this,
							NowReadingGroupActivity.class);
			parentActivity.onBackPressed();
		}

	};
	/**
	 * Listener occuring when one button is pressed
	 */
	private final View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Every handled press first hides the keyboard and moves focus from the edit box to
			// the pressed view, before the switch picks the action.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.clearFocus();
			v.requestFocus();
			switch (v.getId()) {
			case R.id.now_reading_searchbar_done:
				// Done clears any chosen hit before leaving, so nothing from the search is carried
				// back.
				aReader.m_searchResult = null;
				NowReadingGroupActivity parentActivity = CommonFunction
						.FindActivity(SearchActivity.this,
								NowReadingGroupActivity.class);
				parentActivity.onBackPressed();
				break;
			case R.id.now_reading_searchbar_text:
				editText.setCursorVisible(true);
				break;
			case R.id.btn_search:
				startSearch();
				aReader.m_searchResult = null;
				break;
			}

		}
	};

	private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean done = false;
			// Only the release of Enter counts, so one key press starts one search instead of one
			// for the down event and one for the up event; returning true consumes that release.
			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				done = true;
				startSearch();
			}
			return done;
		}
	};

	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On gaining focus the box switches to the active search background and opens the
			// keyboard; losing focus changes nothing.
			if (hasFocus) {
				editText.setBackgroundResource(R.drawable.navbar_searchzone);
				imm.showSoftInput(editText, 0);
			}
		}
	};

	/**
	 * Watcher for update the text info on the screen
	 */
	private class CustomTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The same active background as focusListener is applied whenever text is present or
			// the box has focus; nothing ever reverts it here.
			if ((s != null && s.length() > 0) || editText.hasFocus()) {
				editText.setBackgroundResource(R.drawable.navbar_searchzone);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		position = 0;
		// The SDK must be initialised and search enabled on the current book before any SearchTask
		// can run below.
		aReader = (ArchambaultApplication) getApplication();
		aReader.initializeRMSDK();
		aReader.currentBook.setSearchAllowed(true);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		currentResult = new ArrayList<SearchResult>();
		CommonFunction.FindActivity(this, MainTabActivity.class).showTabBar();

		//previous state and recovery step
		String searchWord;
		// The four saved arrays are parallel, one index per hit. The page is reduced by 1 on
		// restore, so a saved page of 5 is rebuilt as 4. currentResult must be filled before
		// initContent, which chooses between the list and the message by its size.
		if (savedInstanceState != null) {
			String[] startLocations = savedInstanceState
					.getStringArray(START_LOCATION);
			String[] endLocations = savedInstanceState
					.getStringArray(END_LOCATION);
			int[] pageNumbers = savedInstanceState.getIntArray(PAGE_NUMBER);
			String[] contexts = savedInstanceState.getStringArray(CONTEXT);
			searchWord = savedInstanceState.getString(SEARCH_WORD);
			position = savedInstanceState.getInt(SCROLL_POSITION);
			SearchResult searchResult;
			for (int i = 0; i < startLocations.length; i++) {
				searchResult = new SearchResult(startLocations[i],
						endLocations[i], pageNumbers[i] - 1,
						new SpannableString(contexts[i]));
				currentResult.add(searchResult);
			}
			initContent(searchWord);
		} else {
			// On a fresh start the last global word fills the box. If it is non-empty, an
			// analytics view built from the book's authors and title is sent and the search is
			// rerun at once.
			searchWord = RBGlobal.searchWord;
			initContent(searchWord);
			if ((RBGlobal.searchWord != null) && (RBGlobal.searchWord.length() > 0)) {
				String authortitle = CommonFunction
						.createAuthorsTitleStringForAnalytics(
								RBGlobal.currentBook.getContributors(),
								RBGlobal.currentBook.getTitle(), "/");

				ArchambaultTracker
						.getInstance()
						.getTracker()
						.sendView(
								getString(R.string.ANALYTICS_RECHERCHE_INTERNE)
										+ authortitle + "/" + DETAILS);
				startSearch();
			}

		}
		// super.onCreate runs only after initContent, which calls requestWindowFeature before
		// setContentView.
		super.onCreate(savedInstanceState);
		ViewGroup view = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(view);
		searching = false;
	}

	/**
	 * Inflates the layout and wires every listener. Shows either the restored hits, scrolled to
	 * position, or a message: SEARCH_NEW when there is no global word and SEARCH_NOT_FOUND when
	 * there is one. The adapter is given RBGlobal.searchWord, not the box text.
	 */
	private void initContent(String searchWord) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_search_result);

		listSearch = (ListView) findViewById(R.id.search_list_view);
		moreResult = (TextView) findViewById(R.id.search_more_result);

		editText = (EditText) findViewById(R.id.now_reading_searchbar_text);
		editText.setOnClickListener(listener);
		editText.addTextChangedListener(new CustomTextWatcher());

		editText.setOnFocusChangeListener(focusListener);
		// start the search when Enter is released in the EditText
		editText.setOnKeyListener(onKeyListener);
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(listener);
		btnCancel = (Button) findViewById(R.id.now_reading_searchbar_done);
		btnCancel.setOnClickListener(listener);
		// The watcher is already attached, so setting a non-empty word here also applies the
		// active background.
		editText.setText(searchWord);
		if (currentResult.size() > 0) {
			adapter = new SearchAdapter(this.currentResult, this,
					RBGlobal.searchWord);

			listSearch.setAdapter(adapter);
			listSearch.setOnItemClickListener(listItemClickListener);
			listSearch.setVisibility(View.VISIBLE);
			moreResult.setVisibility(View.GONE);
			listSearch.setSelection(position);
		} else {
			listSearch.setVisibility(View.GONE);
			moreResult.setVisibility(View.VISIBLE);
			if(RBGlobal.searchWord==null || RBGlobal.searchWord.length()==0){
				moreResult.setText(R.string.SEARCH_NEW);
			}
			else{
				moreResult.setText(R.string.SEARCH_NOT_FOUND);
			}
		}
		if(RBGlobal.searchWord==null || RBGlobal.searchWord.length()==0){
			// With no previous word, focus is requested 100 ms later; through focusListener this
			// opens the keyboard so the user can type at once.
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					editText.requestFocus();
				}
			}, 100);
		}
		// adding listener for enabling reCache if Adapter Caching is used
		listSearch.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Once scrolling stops, all visible rows are redrawn.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					listSearch.invalidateViews();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = new Bundle();
		}
		// this might be better done with parcellable...
		String[] startLocations = new String[currentResult.size()];
		String[] endLocations = new String[currentResult.size()];
		int[] pageNumbers = new int[currentResult.size()];
		String[] contexts = new String[currentResult.size()];
		for (int i = 0; i < currentResult.size(); i++) {
			startLocations[i] = currentResult.get(i).getStartLocation();
			endLocations[i] = currentResult.get(i).getEndLocation();
			pageNumbers[i] = currentResult.get(i).getPageNumber();
			contexts[i] = currentResult.get(i).getContext().toString();
		}
		outState.putInt(SCROLL_POSITION, listSearch.getFirstVisiblePosition());
		outState.putStringArray(START_LOCATION, startLocations);
		outState.putStringArray(END_LOCATION, endLocations);
		outState.putIntArray(PAGE_NUMBER, pageNumbers);
		outState.putStringArray(CONTEXT, contexts);
		outState.putString(SEARCH_WORD, editText.getText().toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Hides the keyboard so it does not stay open after the screen is left.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Refresh the list with the current results
	 */
	private void populate() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Lance la recherche
	 */
	private void startSearch() {

		// A loading popup is shown over MainTabActivity; it is hidden by whichever listener's
		// updateUI receives the results.
		PopupManager.getInstance().showLoadingPopup(
				CommonFunction.FindActivity(this, MainTabActivity.class));
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		editText.setCursorVisible(false);
		// The box text becomes the global word that initContent and onCreate read on the next
		// creation; a new search always starts from the book's beginning location.
		RBGlobal.searchWord = editText.getText().toString();
		if (RBGlobal.searchWord != null) {
			SearchTask searchTask = new SearchTask(aReader,
					aReader.currentBook.getBeginningLocation(),
					RBGlobal.searchWord, newSearchListener);

			ArchambaultTracker
					.getInstance()
					.getTracker()
					.sendView(
							getString(R.string.ANALYTICS_READER_SEARCH)
									+ RBGlobal.searchWord);
			searchTask.execute();
		}
	}

	/**
	 * Appends a continuation's hits to currentResult and to the adapter together so both stay
	 * aligned, then refreshes the list through populate, which needs the adapter already built.
	 */
	private final SearchListener continueSearchListener = new SearchListener() {
		@Override
		public void updateUI(ArrayList<SearchResult> result) {
			if (result != null) {
				currentResult.addAll(result);
				adapter.addItems(result);
				searching = false;
			}
			populate();
			PopupManager.getInstance().hideLoadingPopup();
		}
	};

	/**
	 * For a new search, a non-null list replaces currentResult, and a new adapter is built over
	 * the returned list together with the current box text. A null result clears the hits and
	 * shows SEARCH_NOT_FOUND.
	 */
	private final SearchListener newSearchListener = new SearchListener() {
		@Override
		public void updateUI(ArrayList<SearchResult> result) {
			if (result != null) {
				// A new search replaces the previous one's results.
				currentResult.clear();
				currentResult.addAll(result);
				adapter = new SearchAdapter(result, SearchActivity.this,
						editText.getText().toString());
				listSearch.setAdapter(adapter);
				listSearch.setOnItemClickListener(listItemClickListener);
				listSearch.setVisibility(View.VISIBLE);
				moreResult.setVisibility(View.GONE);
				searching = false;

			} else {
				currentResult.clear();
				listSearch.setVisibility(View.GONE);
				moreResult.setVisibility(View.VISIBLE);
				moreResult.setText(R.string.SEARCH_NOT_FOUND);
			}
			PopupManager.getInstance().hideLoadingPopup();
		}

	};

	/**
	 * Continues the current search from the end location of the last hit. currentResult must not
	 * be empty, or get(size - 1) throws IndexOutOfBoundsException. Setting searching first
	 * prevents a second task until results return.
	 */
	@Override
	public void onClick(View v) {
		if (!searching) {
			searching = true;
			PopupManager.getInstance().showLoadingPopup(
					CommonFunction.FindActivity(this, MainTabActivity.class));
			SearchTask searchTask = new SearchTask(aReader, currentResult
					.get(currentResult.size() - 1).getEndLocation(), editText
					.getText().toString(), continueSearchListener);
			searchTask.execute();
		}
	}
}
