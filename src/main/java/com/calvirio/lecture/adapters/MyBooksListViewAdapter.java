/*
 * Binds a caller-owned list of books to rows of a flat ListView. getView inflates a row layout
 * only when no recycled view is given, caching its child views in a holder stored as the view's
 * tag, then rebinds every row from its Book. The download, archive and downloading flags decide
 * which of the arrow, download button and spinner are shown, and how opaque the cover is. The row
 * also gets reading progress, an author line, a cover loaded through Universal Image Loader and an
 * alternating background.
 */
package com.calvirio.lecture.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.CustomProgressionItem;

import java.util.ArrayList;

/**
 * List Adapter for listView 
 */
public class MyBooksListViewAdapter extends BaseAdapter {
	private final ArrayList<Book> mItem;
	private final LayoutInflater mInflater;
	private final Context context;
	private final DisplayImageOptions options;
	
	/**
     * Constructor
     * @param context the context
     * @param books the list of the book
     */
	public MyBooksListViewAdapter(Context context, ArrayList<Book> books) {
		super();
		mInflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so later changes to it appear once the list view
		// asks for data again.
		this.mItem = books;
		this.context=context;
		
		// While a cover loads, the missing-cover drawable is shown; loaded images are cached both
		// in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.missingcover  )
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
	
	/**
     * Show loading spinner for downloading
     * @param convertView the view
     * @param holder the viewHolder
     * @param book the book
     */
	private void showSpinner(View convertView, MyBooksListDataHolder holder, Book book) {
			// Shows the progress bar and its shape overlay and swaps the download icon for the
			// "downloading" label; convertView and book are not read.
			holder.loading.setVisibility(View.VISIBLE);
			holder.shape.setVisibility(View.VISIBLE);
			holder.downloadImg.setVisibility(View.INVISIBLE);
			holder.downloadText.setVisibility(View.VISIBLE);
			holder.downloadText.setText(context.getString(R.string.MY_BOOKS_DOWNLOADING_BUTTON));
	}
	
	/**
     * Hide loading spinner for downloading
     * @param convertView the view
     * @param holder the viewHolder
     * @param book the book
     */
	private void hideSpinner(View convertView, MyBooksListDataHolder holder, Book book) {
			// Undoes showSpinner. Rows are recycled, so this must run for every book that is not
			// downloading, or a spinner left by an earlier book would stay on screen.
			holder.loading.setVisibility(View.GONE);
			holder.shape.setVisibility(View.INVISIBLE);
			holder.downloadImg.setVisibility(View.VISIBLE);
			holder.downloadText.setTextColor((context.getResources().getColor(R.color.download_text_color)));
			holder.downloadText.setText(context.getString(R.string.MY_BOOKS_DOWNLOAD_BUTTON));
	}

	/**
     * Get the number of item
     * @return the number of item
     */
	@Override
	public int getCount() {
		return mItem.size();
	}

	/**
     * Get the book at 'position' position
     * @param position the position
     * @return the book at 'position' position
     */
	@Override
	public Book getItem(int position) {
		return mItem.get(position);
	}

	/**
     * Get the id of item at the given position
     * @param position the position
     * @return the id of the item
     */
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list order changes.
		return position;
	}

	/**
     * List adapter how an item looks
     * @param position the position
     * @param convertView the view
     * @param parent the parent
     * @return the view of the item
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		MyBooksListDataHolder holder = null;

		// A new row is inflated and its views looked up only once; recycled rows reuse the holder
		// saved in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_books_listview_item_row, null);
			holder = new MyBooksListDataHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.my_books_listview_item_icon);
			holder.imgPDF = (ImageView) convertView.findViewById(R.id.my_books_listview_item_pdf);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.my_books_listview_item_title);
			holder.txtAuthor = (TextView) convertView.findViewById(R.id.my_books_listview_item_authors);
			holder.txtPages = (TextView) convertView.findViewById(R.id.my_books_listview_item_page_number);
			holder.imgArrow = (ImageView) convertView.findViewById(R.id.my_books_listview_item_arrow);
            // Converts 9 dp to pixels, rounding to the nearest pixel: at density 2.0, 9 * 2 + 0.5
            // = 18.5, truncated to 18 px for the arrow's right margin.
            float scale = context.getResources().getDisplayMetrics().density;
            int padding_9dp = (int) (9 * scale + 0.5f);
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams )holder.imgArrow.getLayoutParams();
            params.setMargins(0, 0, padding_9dp, 0);
            holder.imgArrow.setLayoutParams(params);
			holder.background = (RelativeLayout) convertView.findViewById(R.id.my_books_listview_item_background);
			holder.shape = (RelativeLayout) convertView.findViewById(R.id.my_books_listview_item_shape);
			holder.downloadBtn = (RelativeLayout) convertView.findViewById(R.id.my_books_listview_item_download_btn);
			holder.downloadImg = (ImageView) convertView.findViewById(R.id.my_books_listview_item_download_icon);
			holder.downloadText = (TextView) convertView.findViewById(R.id.my_books_listview_item_download_text);
			holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
            holder.tabletIcon = (CustomProgressionItem) convertView.findViewById(R.id.my_books_listview_item_tablet_icon);


			ViewGroup root = (ViewGroup)convertView.getRootView();
			CommonFunction.setFont(root);
			
			convertView.setTag(holder);
		} 
		else {
			holder = (MyBooksListDataHolder) convertView.getTag();
		}
		
		final Book book = getItem(position);

		holder.txtTitle.setText(book.getTitle());
		// The arrow carries the bound book as its tag, replaced on every rebind.
		holder.imgArrow.setTag(book);

		// There are three states. A downloaded non-archive book shows the arrow at full cover
		// opacity. An archive shows the arrow with the download button hidden. Any other book
		// shows the download button and a cover faded to Constants.CoverAlpha.
		if(book.isDownloaded() && !book.isArchive()) {
			hideSpinner(convertView, holder, book);
			holder.imgArrow.setBackgroundResource(R.drawable.arrow);
			holder.imgArrow.setVisibility(View.VISIBLE);
			holder.shape.setVisibility(View.INVISIBLE);
			holder.downloadText.setVisibility(View.INVISIBLE);
			holder.downloadBtn.setVisibility(View.INVISIBLE);
			holder.imgIcon.setAlpha(255);
		} else {
			if(book.isArchive()) {
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.imgIcon.setAlpha(255);
				holder.imgArrow.setBackgroundResource(R.drawable.arrow);
				holder.imgArrow.setVisibility(View.VISIBLE);
			}else {
				holder.downloadText.setVisibility(View.VISIBLE);
				holder.downloadText.setText(R.string.MY_BOOKS_DOWNLOAD_BUTTON);
				holder.downloadImg.setBackgroundResource(R.drawable.download_button_off);
				holder.imgIcon.setAlpha(Constants.CoverAlpha);
				holder.downloadBtn.setVisibility(View.VISIBLE);
				holder.imgArrow.setVisibility(View.INVISIBLE);
			} 
			if(book.isDownloading()) {
				showSpinner(convertView, holder, book);
			} else {
				hideSpinner(convertView, holder, book);
			}
			// The book is saved on every bind in which it is not a downloaded non-archive book.
			book.save();
		}

		if(book.isPDF())
		{
			holder.imgPDF.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imgPDF.setVisibility(View.INVISIBLE);
		}

        // The page label is one-based. A reading position of 4 in a 120-page book reads "page 5 of
        // 120", with the cast dropping any fraction of the position.
        if(book.isOpened() && book.getPageCount()>0 && (book.isDownloaded() || book.isArchive())) {
            holder.txtPages.setVisibility(View.VISIBLE);
            holder.txtPages.setText(context.getString(R.string.MY_BOOKS_DETAILS_PAGE) + " " + Integer.valueOf((int) book.getReadingPosition()+1).toString() + " " + context.getString(R.string.MY_BOOKS_DETAILS_OF) + " " + Integer.valueOf(book.getPageCount()).toString());
            holder.tabletIcon.diplayProgression(book.getReadingPosition(), book.getPageCount());
        } else {
            holder.txtPages.setVisibility(View.INVISIBLE);
            holder.tabletIcon.setVisibility(View.INVISIBLE);
        }
		
		// A trailing "..." marks books with more than one contributor; a null contributor string
		// gives an empty author line.
		if (book.getContributorsString()!= null) {
			if (book.getContributors().size()>1) {
				holder.txtAuthor.setText(book.getContributorsString() + "...");
			} else {
				holder.txtAuthor.setText(book.getContributorsString());
			}
		} else {
			holder.txtAuthor.setText("");
		}

		if (book.getImagePath()!=null && book.getImagePath().length() > 1) {
			String value;
			if(book.getImagePath().contains("http://") || book.getImagePath().contains("https://"))
			{
				value=book.getImagePath();
			}
			else
			{
				value="file://" + book.getImagePath();
			}		
			ImageLoader.getInstance().displayImage(value, holder.imgIcon,options);
		}
		else
		{
			holder.imgIcon.setImageResource(R.drawable.missingcover);
		}
		// Even positions get the even selector and odd positions the odd one, giving striped rows.
		if(position%2==0)
		{
			holder.background.setBackgroundResource(R.drawable.selector_list_even);
		}
		else
		{
			holder.background.setBackgroundResource(R.drawable.selector_list_odd);
		}
		return convertView;
	}

	/**
     * Viewholder class for book viewItem
     */
	private static class MyBooksListDataHolder {
		ImageView imgArrow;
		ImageView imgIcon;
		ImageView imgPDF;
		TextView txtPages;
		TextView txtAuthor;
		TextView txtTitle;
		RelativeLayout background;
		RelativeLayout shape;
		RelativeLayout downloadBtn;
		ImageView downloadImg;
		TextView downloadText;
		ProgressBar loading;
        CustomProgressionItem tabletIcon;
	}
}
