/*
 * Shows the user's books grouped under string keys in an expandable list whose groups stay open,
 * with an empty-state panel when nothing is left to show. onCreateView inflates the layout,
 * onActivityCreated wires the adapter and listeners through initContent, and only then is the
 * attach listener told, so callers push data with refreshExpandableListAdapter after that
 * callback. Each refresh replaces the adapter data, re-expands every group, decides whether the
 * empty panel appears and turns fast scrolling on or off by group count. Taps open a book and long
 * presses on a child row show the archive popup, both through helpers inherited from
 * CommonModeFragment.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.MoreGroupActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.adapters.MyBooksExpandableAdapter;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnAttachFragmentListener;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener.SortType;
import com.calvirio.lecture.views.IndexableExpandableListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MyBooksExpandableListModeFragment extends CommonModeFragment {
	private MyBooksExpandableAdapter expandableAdapter;
	/**
	 * Starts as an empty insertion-ordered map given to the adapter and is replaced by the
	 * caller's map on each refresh; its size is used as the group count when groups are expanded.
	 */
	private Map<String, List<Book>> filteredDisplayMap;
	private RelativeLayout collectionEmptyLayout;
	private IndexableExpandableListView expandableListView;
	/**
	 * Set through setOnAttachListener and read only at the end of initContent, so it must be set
	 * before onActivityCreated to be notified.
	 */
	private OnAttachFragmentListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_books_expandable_list_mode_fragment, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initContent();
	}

	private void initContent() {
		filteredDisplayMap = new LinkedHashMap<String, List<Book>>();
		expandableAdapter = new MyBooksExpandableAdapter(activity.getApplicationContext(), filteredDisplayMap);
		
		// The layout must hold this view under the platform list id, and it must be an
		// IndexableExpandableListView or the cast fails.
		expandableListView = (IndexableExpandableListView) view.findViewById(android.R.id.list);
		expandableListView.setAdapter(expandableAdapter);
		expandableListView.setFastScrollEnabled(true);
		expandableListView.setScrollingCacheEnabled(false);
		expandableListView.setOnChildClickListener(onChildItemClickListener);
		expandableListView.setOnItemLongClickListener(expandableListLongClickListener);
		expandableListView.setOnGroupClickListener(groupClickListener);
		expandableListView.setTextColor(Color.BLACK);
		
		collectionEmptyLayout = (RelativeLayout)view.findViewById(R.id.my_books_collection_error_layout);
		TextView link = (TextView) collectionEmptyLayout.findViewById(R.id.lecture_archambault_link);
		link.setOnClickListener(clickListener);
		
		// Called last so the receiver can refresh at once: adapter, list and empty panel are all
		// ready by now.
		if(listener != null)
			listener.onAttachFragment();
	}

	/**
	 * Nouvelles données
	 * @param isFirstSynchro
	 * @param genreMap
	 * @param keyword
	 * @param sortType
	 */
	public void refreshExpandableListAdapter(boolean isFirstSynchro, Map<String, List<Book>> genreMap, String keyword, SortType sortType) {
			
		filteredDisplayMap = genreMap;
				
		// Contributor sorting is the only sort type that sets the adapter's boolean flag.
		expandableAdapter.replaceData(filteredDisplayMap, sortType == SortType.CONTRIBUTORS ? true : false);
		
		collectionEmptyLayout.setVisibility(View.GONE);
		// A TreeMap sorts the keys, so firstEntry is the lowest key rather than the first inserted
		// one; keys "B" with one book and "A" with none give firstEntry "A" with size 0, which
		// counts as empty although "B" has a book.
		TreeMap<String, List<Book>> treeMap = new TreeMap<String, List<Book>>(genreMap);
		
		// The isEmpty test comes first so firstEntry, which returns null on an empty map, is never
		// reached then. The panel stays hidden during the first synchronization, and the
		// collection wording is used only in collection sort with an empty global keyword.
		if ((genreMap.isEmpty() || treeMap.firstEntry().getValue().size() == 0) && !isFirstSynchro) {
			collectionEmptyLayout.setVisibility(View.VISIBLE);
			setEmptyText(sortType == SortType.COLLECTIONS && (RBGlobal.keyword.length() == 0));	
		}
		
		// Every group is expanded after each refresh; together with groupClickListener this keeps
		// all groups open.
		for (int i = 0; i < filteredDisplayMap.size(); i++)
			expandableListView.expandGroup(i);
		
		expandableAdapter.notifyDataSetChanged();
		
		// With zero or one group fast scrolling is off; the text colour is applied again whenever
		// it is turned back on.
		if (treeMap.size() <= 1) {
			expandableListView.setFastScrollEnabled(false);
		} else {	
			expandableListView.setFastScrollEnabled(true);
			expandableListView.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * A true isCollection shows the link, collection text and image and hides the no-result text.
	 * A false one hides link and text and picks the message by host: the archive message when the
	 * activity's parent is a MoreGroupActivity, matched by simple class name ignoring case, no
	 * image or message while the global first-synchro flag is set, and the no-books message
	 * otherwise.
	 */
	private void setEmptyText(boolean isCollection)
	{
		TextView text = (TextView) collectionEmptyLayout.findViewById(R.id.txt_no_collection_1);
		TextView link = (TextView) collectionEmptyLayout.findViewById(R.id.lecture_archambault_link);
		TextView noResult = (TextView) collectionEmptyLayout.findViewById(R.id.txt_no_book);
		ImageView imageBook = (ImageView) collectionEmptyLayout.findViewById(R.id.img_no_reading);
		
		if(isCollection)
		{
			link.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			imageBook.setVisibility(View.VISIBLE);
			noResult.setVisibility(View.INVISIBLE);
		}
		else
		{
			link.setVisibility(View.INVISIBLE);
			text.setVisibility(View.INVISIBLE);
			imageBook.setVisibility(View.VISIBLE);
			noResult.setVisibility(View.VISIBLE);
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
		}
	}
	
	private final OnChildClickListener onChildItemClickListener = new OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The adapter resolves the group and child positions to the book; returning true marks
			// the click as handled.
			Book currentBook = (Book)expandableAdapter.getChild(groupPosition, childPosition);
			
			OnClick(currentBook);
			return true;
		}
	};
	
	private final OnItemLongClickListener expandableListLongClickListener = new OnItemLongClickListener() {

		/**
		 * Display the archive of the book after long click on this one
		 */

        @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean handled = true;

            // The id is read as a packed position: only child rows open the archive popup, and
            // group rows return false so the long press is left to the list.
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                int childPosition = ExpandableListView.getPackedPositionChild(id);

                Book currentBook = (Book)expandableAdapter.getChild(groupPosition, childPosition);
                MyBooksExpandableListModeFragment.this.showArchivePopupView(currentBook);
            } else {
                handled = false;
            }

            return handled;
        }
    };

    private final OnGroupClickListener groupClickListener  =new OnGroupClickListener() {
        @Override public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true consumes every group click, so tapping a header never collapses or
            // expands it.
            return true;
        }
    };

    private final OnClickListener clickListener = new OnClickListener()
    {
        @Override public void onClick(View v)
        {
            // Only the link in the empty panel is handled; it opens the URL from the string
            // resource in whichever app handles ACTION_VIEW, and other ids do nothing.
            int id = v.getId();

            switch(id)
            {
                case R.id.lecture_archambault_link:
                    String urlString = getString(R.string.URL_ARCHAMBAULT_LECTURE);
                    Uri uriUrl = Uri.parse(urlString);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    MyBooksExpandableListModeFragment.this.startActivity(launchBrowser);
                    break;
            }
        }
    };

	public void setOnAttachListener(OnAttachFragmentListener onAttachFragmentListener) {
		this.listener  = onAttachFragmentListener;
	}
}
