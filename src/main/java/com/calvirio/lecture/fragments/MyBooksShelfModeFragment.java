/*
 * Shows the user's books as grouped shelves in an expandable list, with an empty-state panel when
 * no books remain. onActivityCreated runs initContent to build the shelf adapter, sized from the
 * host tab activity's height, and then notifies the attach listener. refresh hands the grouped
 * books to the adapter, expands the groups and switches between the list and the panel. Book taps
 * and long presses arrive through bookListener rather than list listeners, since the adapter
 * receives that listener when it is built.
 */
package com.calvirio.lecture.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.MainTabActivity;
import com.calvirio.lecture.MoreGroupActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.adapters.MyBooksShelfAdapter;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnAttachFragmentListener;
import com.calvirio.lecture.listeners.OnBookClickListener;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener.SortType;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.IndexableExpandableListView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MyBooksShelfModeFragment extends CommonModeFragment {
	private IndexableExpandableListView expandableListView;
	private MyBooksShelfAdapter expandableAdapter;
	private RelativeLayout noCollection;
	private OnAttachFragmentListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.view_my_books_expendable_shelf,
				container, false);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initContent();

		// Notified only after initContent has finished, so the receiver can call refresh at once.
		if (listener != null)
			listener.onAttachFragment();
	}

	private void initContent() {
		expandableListView = (IndexableExpandableListView) view
				.findViewById(R.id.expandableShelfView);
		// The height comes from the enclosing MainTabActivity found by
		// CommonFunction.FindActivity, and the adapter gets it together with the book listener.
		int hostHeight = (CommonFunction.FindActivity(getActivity(),
				MainTabActivity.class)).getHostHeight();
		expandableAdapter = new MyBooksShelfAdapter(activity, bookListener,
				hostHeight);
		expandableListView.setAdapter(expandableAdapter);
		expandableListView.setFastScrollEnabled(true);
		expandableListView.setTextColor(Color.WHITE);

		noCollection = (RelativeLayout) view
				.findViewById(R.id.my_books_collection_error_layout);

		final TextView link = (TextView) noCollection
				.findViewById(R.id.lecture_archambault_link);

		link.setOnClickListener(clickListener);
	}

	public void setOnAttachListener(
			OnAttachFragmentListener onAttachFragmentListener) {
		this.listener = onAttachFragmentListener;
	}

	public void refresh(boolean isFirstSynchro,
			Map<String, List<Book>> booksByGroup, boolean sortByAutor,
			SortType sortType) {

		// The adapter holds the grouped data; sortByAutor is passed to it unchanged.
		expandableAdapter.changeData(booksByGroup, sortByAutor);

		// An earlier empty refresh may have hidden the list, so it is shown again before the
		// emptiness test below decides.
		if (expandableListView.getVisibility() != View.VISIBLE)
			expandableListView.setVisibility(View.VISIBLE);

		noCollection.setVisibility(View.GONE);

		int groupCount = expandableAdapter.getGroupCount();

		// Uses the adapter's group count after changeData and expands only groups that are
		// collapsed.
		for (int i = 0; i < groupCount; i++)
		{
			if (!expandableListView.isGroupExpanded(i))
			{
				expandableListView.expandGroup(i);
			}
		}

		// Sorting the keys makes firstEntry the lowest key; an empty map, tested first so
		// firstEntry is never called on it, or an empty lowest group hides the list and shows the
		// panel.
		TreeMap<String, List<Book>> treeMap = new TreeMap<String, List<Book>>(
				booksByGroup);
		if (booksByGroup.isEmpty()
				|| treeMap.firstEntry().getValue().size() == 0) {
			expandableListView.setVisibility(View.GONE);
			noCollection.setVisibility(View.VISIBLE);
			// The collection wording is chosen only in collection sort with an empty global search
			// keyword.
			setEmptyText(sortType == SortType.COLLECTIONS
					&& (RBGlobal.keyword.length() == 0));
		}

		expandableAdapter.notifyDataSetChanged();
		// Fast scrolling is off only for exactly one group; zero groups or several keep it on.
		if (booksByGroup.size() == 1)
			expandableListView.setFastScrollEnabled(false);
		else
			expandableListView.setFastScrollEnabled(true);

	}

	private final OnBookClickListener bookListener = new OnBookClickListener() {

		@Override
		public void onBookClick(Book book) {
			OnClick(book);

		}

		@Override
		public void onBookLongClick(Book book) {
			// Each long press first reports an options-use event to the analytics tracker, then
			// shows the archive popup.
			ArchambaultTracker.getInstance()
					.getTracker()
					.sendEvent("Navigation","Utilisation des options", "Importer", null);
			showArchivePopupView(book);
		}

	};

	/**
	 * A true isCollection shows link, collection text and image. A false one shows the no-result
	 * text chosen by host: the archive message under a MoreGroupActivity parent, nothing during
	 * the first synchronization, otherwise the no-books message. Exceptions in the host lookup are
	 * printed and reported, leaving the defaults set just before.
	 */
	private void setEmptyText(boolean isCollection) {
		TextView text = (TextView) noCollection
				.findViewById(R.id.txt_no_collection_1);
		TextView link = (TextView) noCollection
				.findViewById(R.id.lecture_archambault_link);
		TextView noResult = (TextView) noCollection
				.findViewById(R.id.txt_no_book);
		ImageView imageBook = (ImageView) noCollection
				.findViewById(R.id.img_no_reading);

		if (isCollection) {
			link.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			imageBook.setVisibility(View.VISIBLE);
			noResult.setVisibility(View.INVISIBLE);
		} else {
			link.setVisibility(View.INVISIBLE);
			text.setVisibility(View.INVISIBLE);
			imageBook.setVisibility(View.VISIBLE);
			noResult.setVisibility(View.VISIBLE);
			try {
				if (getActivity()
						.getParent()
						.getClass()
						.getSimpleName()
						.equalsIgnoreCase(
								MoreGroupActivity.class.getSimpleName())) {
					noResult.setText(R.string.ARCHIVE_NO_RESULT);
					noResult.setVisibility(View.VISIBLE);
				} else {
					if (RBGlobal.isFirstSynchro) {
						imageBook.setVisibility(View.INVISIBLE);
						noResult.setVisibility(View.INVISIBLE);
					} else {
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
	}

	private final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the link in the empty panel is handled; it opens the URL from the string
			// resource with an ACTION_VIEW intent, and other ids are ignored.
			int id = v.getId();

			switch (id) {
			case R.id.lecture_archambault_link:
				String urlString = getString(R.string.URL_ARCHAMBAULT_LECTURE);
				Uri uriUrl = Uri.parse(urlString);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				MyBooksShelfModeFragment.this.startActivity(launchBrowser);
				break;
			}

		}
	};
}
