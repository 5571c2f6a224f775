/*
 * Binds a list of Bookmark objects to list view rows, one row per bookmark in list order. getView
 * inflates the row layout only when no recycled view is given, caches its child views in a holder
 * stored as the view's tag, then fills in text, page, date and note from the bookmark at that
 * position. The arrow image carries its bookmark as a tag, so the click listener passed to
 * setListener can tell which bookmark was tapped.
 */
package com.calvirio.lecture.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.utils.CommonFunction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for Bookmark List View
 */

public class BookmarkAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<Bookmark> mItem;
	private final Boolean hideArrow;
	private final DateFormat format;
	/**
	 * Attached to an arrow only when its row is first inflated, so setListener must be called
	 * before the list builds rows; later calls do not reach rows that already exist.
	 */
	private View.OnClickListener listener;

	public BookmarkAdapter(Activity activity, ArrayList<Bookmark> pItem,
			Boolean hide) {
		mInflater = LayoutInflater.from(activity);
		mItem = pItem;
		hideArrow = false;
		format = android.text.format.DateFormat.getDateFormat(activity);
	}

	@Override
	public int getCount() {
		return mItem.size();
	}

	@Override
	public Bookmark getItem(int position) {
		return mItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BookmarkListDataHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_item_row_bookmark,
					null);
			holder = new BookmarkListDataHolder();
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.bookmark_listview_item_title);
			holder.txtPage = (TextView) convertView
					.findViewById(R.id.bookmark_listview_item_page);
			holder.txtDate = (TextView) convertView
					.findViewById(R.id.bookmark_listview_item_date);
			holder.txtNote = (TextView) convertView
					.findViewById(R.id.bookmark_listview_item_note);
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.bookmark_listview_item_arrow);
			holder.txtLabelNote = (TextView) convertView
					.findViewById(R.id.bookmark_listview_item_note_word);
			holder.arrow.setOnClickListener(listener);
			ViewGroup root = (ViewGroup) convertView.getRootView();
			CommonFunction.setFont(root);
			convertView.setTag(holder);
		} else {
			holder = (BookmarkListDataHolder) convertView.getTag();
		}

		Bookmark item = getItem(position);
		holder.arrow.setTag(item);
		holder.txtContent.setText(item.getText());
		// Positions are zero-based, so a stored position of 0 is shown as p.1.
		holder.txtPage.setText("p." + (int) (item.getPosition() + 1));
		// dates stored in seconds are converted to milliseconds
		long unixTime = item.getDate();
		// Values below 10^12 are taken as seconds: 1,400,000,000 becomes 1,400,000,000,000 ms,
		// while a value already in milliseconds is left unchanged.
		if (unixTime < 1000000000000l) {
			unixTime = unixTime * 1000;
		}
		Date date = new Date(unixTime);
		holder.txtDate.setText(String.valueOf(format.format(date)));

		String note = item.getUserNote();
		// A null, empty or whitespace-only note hides both the note and its label; INVISIBLE keeps
		// their space in the row layout.
		if (note != null && note.trim().length() > 0) {
			holder.txtNote.setVisibility(View.VISIBLE);
			holder.txtNote.setText(note);
			holder.txtLabelNote.setVisibility(View.VISIBLE);
		} else {
			holder.txtNote.setVisibility(View.INVISIBLE);
			holder.txtLabelNote.setVisibility(View.INVISIBLE);
		}
		if (hideArrow) {
			holder.arrow.setVisibility(View.INVISIBLE);
		} else {
			holder.arrow.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class BookmarkListDataHolder {
		TextView txtContent;
		TextView txtPage;
		TextView txtNote;
		TextView txtDate;
		ImageView arrow;
		TextView txtLabelNote;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

}
