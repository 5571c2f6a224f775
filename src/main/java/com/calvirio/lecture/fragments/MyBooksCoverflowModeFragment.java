/*
 * Shows the user's books as a list grouped by string keys, through a
 * MyBooksListViewLandscapeAdapter, and shows an empty-state panel when there is nothing to list.
 * The owner gives new data through refresh. The listener passed to setOnAttachListener is notified
 * at the end of initContent, once the adapter and panel refresh relies on exist. A tap opens a
 * book through the inherited OnClick and a long press shows the archive popup. The empty panel's
 * link opens a web page.
 */
package com.calvirio.lecture.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.MoreGroupActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.adapters.MyBooksListViewLandscapeAdapter;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnAttachFragmentListener;
import com.calvirio.lecture.listeners.OnBookClickListener;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/* *
 * This Fragment handles the Coverflow mode
 * */
public class MyBooksCoverflowModeFragment extends CommonModeFragment {

    /**
     * Starts as an empty map given to the adapter. refresh passes later data to the adapter
     * through changeData and leaves this field as it was.
     */
    private Map<String, List<Book>> coverflowFilteredBooks;
    private RelativeLayout noCollection;
    private OnAttachFragmentListener listener;
    private MyBooksListViewLandscapeAdapter adapterCoverFlow;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view and activity are fields inherited from CommonModeFragment, and initContent reads
        // both.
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
        coverflowFilteredBooks = new TreeMap<String, List<Book>>();
        adapterCoverFlow = new MyBooksListViewLandscapeAdapter(activity, coverflowFilteredBooks, bookListener);
        listView = (ListView) view.findViewById(R.id.items_list);
        listView.setAdapter(adapterCoverFlow);
        listView.setClickable(true);
        listView.setScrollingCacheEnabled(false);
        noCollection = (RelativeLayout) view.findViewById(R.id.coverflow_no_collection);
        TextView link = (TextView) noCollection.findViewById(R.id.lecture_archambault_link);
        link.setOnClickListener(clickListener);

        // If no listener was set before onActivityCreated, the owner gets no signal that refresh
        // can now be called.
        if (listener != null) {
            listener.onAttachFragment();
        }
    }

    /**
     * The decision uses only the first key in sorted order. For example, {"A": [], "B": [book]}
     * takes entry "A", finds it empty and shows the empty panel, unless isFirstSynchro is true.
     */
    public void refresh(boolean isFirstSynchro, Map<String, List<Book>> books, boolean sortByContributor, OnMyBooksHeaderDetailedViewListener.SortType sortType) {
        adapterCoverFlow.changeData(books, sortByContributor);
        noCollection.setVisibility(View.GONE);
        TreeMap<String, List<Book>> treeMap = new TreeMap<String, List<Book>>(books);
        // isFirstSynchro alone forces the list state. The panel is made INVISIBLE rather than
        // GONE, so it keeps its layout space.
        if (!books.isEmpty() && treeMap.firstEntry().getValue().size() != 0 || isFirstSynchro) {
            noCollection.setVisibility(View.INVISIBLE);
            adapterCoverFlow.setHasBooks(true);
        } else {
            noCollection.setVisibility(View.VISIBLE);
            // The collection invitation is shown only when sorting by collections with an empty
            // search keyword; every other empty case gets a no-result message.
            setEmptyText(sortType == OnMyBooksHeaderDetailedViewListener.SortType.COLLECTIONS && RBGlobal.keyword.length() == 0);
            adapterCoverFlow.setHasBooks(false);
        }
        adapterCoverFlow.notifyDataSetChanged();
    }

    private final OnBookClickListener bookListener = new OnBookClickListener() {
        @Override
        public void onBookClick(Book book) {
            OnClick(book);
        }

        @Override
        public void onBookLongClick(Book book) {
            showArchivePopupView(book);
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lecture_archambault_link:
                    String urlString = getString(R.string.URL_ARCHAMBAULT_LECTURE);
                    Uri uriUrl = Uri.parse(urlString);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Needs getActivity().getParent() to be non-null in the non-collection branch. The host is
     * recognised by comparing the parent's simple class name with MoreGroupActivity, ignoring
     * case. During a first sync the image and message are both hidden.
     */
    private void setEmptyText(boolean isCollection) {
        TextView text = (TextView) noCollection.findViewById(R.id.txt_no_collection_1);
        TextView link = (TextView) noCollection.findViewById(R.id.lecture_archambault_link);
        TextView noResult = (TextView) noCollection.findViewById(R.id.txt_no_book);
        ImageView imageBook = (ImageView) noCollection.findViewById(R.id.img_no_reading);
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
            if (getActivity().getParent().getClass().getSimpleName().equalsIgnoreCase(MoreGroupActivity.class.getSimpleName())) {
                noResult.setText(R.string.ARCHIVE_NO_RESULT);
                noResult.setVisibility(View.VISIBLE);
            } else if (RBGlobal.isFirstSynchro) {
                imageBook.setVisibility(View.INVISIBLE);
                noResult.setVisibility(View.INVISIBLE);
            } else {
                imageBook.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.VISIBLE);
                noResult.setText(R.string.MY_BOOKS_NO_RESULT);
            }
        }
    }

    public void setOnAttachListener(OnAttachFragmentListener onAttachFragmentListener) {
        listener = onAttachFragmentListener;
    }
}
