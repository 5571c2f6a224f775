/*
 * Lists a book's table of contents as rows of title, page label and location, built by walking the
 * application's native table-of-contents tree. Picking a row stores that location as
 * TOC_REDIRECTION_PAGE on the enclosing info screen's intent and sends a back press to the reading
 * group. When the group pops the info screen, it hands that extra to the screen beneath. Time
 * elapsed since onCreate is logged under a certification tag.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.adapters.TocAdapter;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.ArrayList;

public class NowReadingTocListActivity extends Activity {

	private ArrayList<ArrayList<String>> arrayList;
	private ListView listView;
	private TocAdapter adapter;
	private ArchambaultApplication aReader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Start time for the certification log written at the end of initContent.
		RBGlobal.sec_certif = System.currentTimeMillis();

		setContentView(R.layout.view_now_reading_infos_reading_toc);
		aReader = (ArchambaultApplication) getApplication();
		initContent();
		super.onCreate(savedInstanceState);
		ViewGroup contentView = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(contentView);
	}

	private void initContent() {
		listView = (ListView) findViewById(R.id.now_reading_toc);
		listView.setOnItemClickListener(itemClickListener);
		this.arrayList = new ArrayList<ArrayList<String>>();
		// The tree is flattened into arrayList before the adapter is built over it.
		walkTableOfContents(aReader.rmTocItem);

		adapter = new TocAdapter(this, arrayList);
		listView.setAdapter(adapter);
		
		Log.v("CERTIFICATION", "Step_7 : " + (System.currentTimeMillis() - RBGlobal.sec_certif));
	}

	@Override
	protected void onStart() {
		
		ArchambaultTracker.getInstance().getTracker()
				.sendView(getString(R.string.ANALYTICS_READER_TOC));
		super.onStart();
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// reset search result to avoid problems
			((ArchambaultApplication) getApplication()).m_searchResult = null;

			RBGlobal.sec_certif = System.currentTimeMillis();
			// show the loading popup while the reader moves to the chapter
			PopupManager.getInstance().showLoadingPopup(CommonFunction.FindActivity(NowReadingTocListActivity.this, MainTabActivity.class));

			// redirect to the chapter we click on
			getParent()
					.getIntent()
					.putExtra("TOC_REDIRECTION_PAGE",
							adapter.getItem(position).get(2));
			// Row index 2 holds the location string. The grandparent is the reading group: its
			// back press finishes the info screen, and RBTabGroupActivity.finishFromChild copies
			// TOC_REDIRECTION_PAGE from that screen's intent to the activity below.
			NowReadingGroupActivity parent = (NowReadingGroupActivity) getParent()
					.getParent();
			parent.onBackPressed();
		}
	};

	private void walkTableOfContents(RMTocItem Chapter) {
		// Walks the tree depth-first, adding each entry before its children. An entry without a
		// location is skipped together with its whole subtree, because recursion happens only
		// inside that check.
		for (int i = 0; i < Chapter.getChildCount(); i++) {
			RMTocItem TocItem = null;
			try {
				ArrayList<String> arrayString = new ArrayList<String>();
				TocItem = Chapter.getChild(i);

				if (TocItem.getLocation() != null) // The 'Title' entry doesn't
													// have a location
				{
					arrayString.add(TocItem.getTitle());
					try {
						RMLocation rmLoc = aReader.currentBook
								.getLocationFromBookmark(TocItem.getLocation());
						// Page positions are zero-based, so a position of 4.7 gives "p.5". If the
						// lookup fails, the label is empty but the row is still kept.
						arrayString.add("p." + (((int) rmLoc.getPagePosition()) + 1));
					} catch (Exception ex) {
						ex.printStackTrace();
						BugSenseHandler.sendException(ex);
						arrayString.add("");
					}
					arrayString.add(TocItem.getLocation());
					arrayList.add(arrayString);

					walkTableOfContents(TocItem);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// release the native item
				if (TocItem != null) {
					// Each child is released after its subtree has been walked, whether or not an
					// exception occurred.
					TocItem.release();
				}
			}
		}
	}
}
