/*
 * Shows the user's books as a flat list, with an empty-state panel when the filtered list has no
 * books. initContent, run from onActivityCreated, builds the adapter around listFilteredBooks and
 * wires tap and long-press handlers; refreshListAdapter refills that same list and then notifies
 * the adapter. Taps open a book and long presses show the archive popup through helpers inherited
 * from CommonModeFragment.
 */
package com.calvirio.lecture.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.MoreGroupActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.adapters.MyBooksListViewAdapter;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnAttachFragmentListener;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener.SortType;

import java.util.ArrayList;
import java.util.List;

public class MyBooksListModeFragment extends CommonModeFragment {
	/**
	 * Created once in initContent and handed to the adapter; refreshes clear and refill this
	 * instance instead of replacing it.
	 */
	private ArrayList<Book> listFilteredBooks;
	private MyBooksListViewAdapter adapterList;
	private RelativeLayout noCollection;
	private ListView listView;
	private OnAttachFragmentListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_books_list_mode_fragment, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initContent();
	}

	private void initContent() {
		
		listFilteredBooks = new ArrayList<Book>();
		adapterList = new MyBooksListViewAdapter(activity.getApplicationContext(), listFilteredBooks);
		
		listView = (ListView) view.findViewById(R.id.items_list);
		listView.setAdapter(adapterList);
		listView.setClickable(true);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnItemLongClickListener(listItemLongClickListener);
		listView.setScrollingCacheEnabled(false);
		
		// The attach listener runs before noCollection is looked up below, so a refresh started
		// from that callback would find it null; refreshListAdapter looks it up itself in that
		// case.
		if(listener != null)
			listener.onAttachFragment();
		
		noCollection =(RelativeLayout) view.findViewById(R.id.coverflow_no_collection);
	}
	/**
	 * Nouvelles données
	 * @param isFirstSynchro
	 * @param filteredBooks
	 * @param sortType
	 */
	public void refreshListAdapter(Boolean isFirstSynchro, List<Book> filteredBooks, SortType sortType) {

		// Null until initContent has run, so a refresh that arrives earlier is dropped without any
		// change.
		if(listFilteredBooks != null)
		{
			// Clearing and copying keeps the same list instance that was passed to the adapter's
			// constructor.
			listFilteredBooks.clear();
			for (Book book : filteredBooks)
				listFilteredBooks.add(book);
	
			
			if(noCollection == null)
				noCollection =(RelativeLayout) view.findViewById(R.id.coverflow_no_collection);
			
			// An empty list shows the panel except during the first synchronization; every other
			// case hides it with INVISIBLE, which keeps its layout space.
			if (filteredBooks.isEmpty() && !isFirstSynchro)
			{		
				noCollection.setVisibility(View.VISIBLE);
				setEmptyText();
			}
			else
				noCollection.setVisibility(View.INVISIBLE);
			adapterList.notifyDataSetChanged();
		}
	}

	/**
	 * Always uses the non-collection wording: link and collection text hidden, then the message
	 * chosen by host activity and the global first-synchro flag.
	 */
	private void setEmptyText()
	{

		TextView text = (TextView) noCollection.findViewById(R.id.txt_no_collection_1);
		TextView link = (TextView) noCollection.findViewById(R.id.lecture_archambault_link);
		TextView noResult = (TextView) noCollection.findViewById(R.id.txt_no_book);
		ImageView imageBook = (ImageView) noCollection.findViewById(R.id.img_no_reading);
		
		link.setVisibility(View.INVISIBLE);
		text.setVisibility(View.INVISIBLE);
		imageBook.setVisibility(View.VISIBLE);
		noResult.setVisibility(View.VISIBLE);
		
		// Any exception in the host lookup, such as a missing parent activity, is printed and sent
		// to the crash reporter, leaving the visibilities set above.
		try {
			if(getActivity().getParent().getClass().getSimpleName().equalsIgnoreCase(MoreGroupActivity.class.getSimpleName()))
			{
				noResult.setText(R.string.ARCHIVE_NO_RESULT);
				noResult.setVisibility(View.VISIBLE);
			}
			else
			{
				if (RBGlobal.isFirstSynchro)
				{
					imageBook.setVisibility(View.INVISIBLE);
					noResult.setVisibility(View.INVISIBLE);
				}
				else
				{
					imageBook.setVisibility(View.VISIBLE);
					noResult.setVisibility(View.VISIBLE);
					noResult.setText(R.string.MY_BOOKS_NO_RESULT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}

	private final OnItemLongClickListener listItemLongClickListener = new OnItemLongClickListener() {

		/**
		 * Display the archive of the book after long click on this one
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The row position goes straight to the adapter to get the book; returning true
			// consumes the long press so no tap follows.
			Book currentBook = adapterList.getItem(position);

			MyBooksListModeFragment.this.showArchivePopupView(currentBook);
			return true;
		}
	};

	private final OnItemClickListener listItemClickListener = new OnItemClickListener() {

		/**
		 * Open the book after click on it
		 */
		public void onItemClick(AdapterView<?> parent, View view,int position, long id)
		{
			Book currentBook = adapterList.getItem(position);
			OnClick(currentBook);
		}
	};

	public void setOnAttachListener(OnAttachFragmentListener onAttachFragmentListener) {
		this.listener = onAttachFragmentListener;
	}
}
