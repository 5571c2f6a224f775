package com.calvirio.lecture.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.StringMatcher;
import com.calvirio.lecture.views.CustomProgressionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * List adapter for the expandable ListView.
 * Takes a Map<String, List<Book>> through replaceData and makes an element for each List<Book>.
 */
@SuppressWarnings({ "unchecked", "WeakerAccess" })
public class MyBooksExpandableAdapter extends BaseExpandableListAdapter
{

    /**
     * Allows iteration into the hashmap using a key
     */
    private final SparseArray<String> lookUp;

    /**
     * Sections of the indexer
     */
    private final String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final LayoutInflater inflater;

    private final Context context;

	private SectionIndexer sectionIndexer;

    /**
     * Key->value: String -> book value
     */
    private final HashMap<String, List<Book>> myData = new HashMap<String, List<Book>>();

	private final DisplayImageOptions options;

    /**
     * Creates the adapter with empty data and its sectionIndexer. When scrolling, the indexer displays
     * the first letter of the group names.
     * @param theContext the context of the view
     * @param theMap the initial map (not used, data is set through replaceData)
     */
    public MyBooksExpandableAdapter(Context theContext,Map<String, List<Book>> theMap) {
		super();
		inflater = LayoutInflater.from(theContext);
		this.context = theContext;
		
		this.options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.missingcover)
		.cacheInMemory()
		.cacheOnDisc()
		.build();

        // Maps display position (0, 1, 2...) to group name. Positions are handed out by addGroup
        // in the order groups arrive, so the list order follows theMap's key iteration order.
        lookUp = new SparseArray<String>();

        // Section 0 ("#") collects group names that start with a digit, and sections 1 to 26 are
        // the letters A to Z in order.
        this.sectionIndexer = new SectionIndexer() {                  
            @Override
            public int getSectionForPosition(int position) {
                return 0;
            }

            @Override
            public Object[] getSections() {

                // Produces 27 one-character labels, "#" first, in the same order that
                // getPositionForSection indexes them.
                String[] sectionsArr = new String[ mSections.length()];

                for (int i=0; i < mSections.length(); i++)
                {
                    sectionsArr[i]= String.valueOf(mSections.charAt(i));
                }
                return sectionsArr;
            }

            @Override
            public int getPositionForSection(int section) {

                // Walks down from the requested section toward 0, so a letter with no group falls
                // back to the nearest earlier one. For example, asking for 'C' with no C groups
                // tries 'B', then 'A', then '#'.
                for (int i=section; i >= 0 ; i--)
                {
                    for (int j=0; j < lookUp.size(); j++)
                    {
                        // For "#", a group matches when StringMatcher matches its first character
                        // against any digit 0 to 9.
                        if (i == 0) {
                            for (int k=0; k <= 9; k++)
                            {
                                // Empty group names are skipped because charAt(0) would throw on
                                // them.
                                if (lookUp.get(j).length() > 0) {
                                    if (StringMatcher.match(String.valueOf(lookUp.get(j).charAt(0)), String.valueOf(k))) {
                                        return j;
                                    }
                                }
                            }
                        } else {
                            if (lookUp.get(j).length() > 0) {
                                // The comparison is made on the upper-cased first character, using
                                // the default locale.
                                if(lookUp.get(j).toUpperCase(Locale.getDefault()).charAt(0) == mSections.charAt( i )) {
                                    return j;
                                }
                            }

                            if (lookUp.get(j).length() > 0) {
                                // Stopping at the first name that sorts after the letter relies on
                                // groups sitting in ascending order of first letter by position.
                                if(lookUp.get(j).toUpperCase(Locale.getDefault()).charAt(0) > mSections.charAt( i )) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Reached only when no section from the requested one down to "#" matches any
                // group.
                return 0;
            }
        };
    }

    /**
     * Replace current data with a new list of book, using a map and displays it in the List View
     * @param theMap the new Map
     * @param isSortByAutors boolean true if sort by authors, else false
     */
    public void replaceData(Map<String, List<Book>> theMap, boolean isSortByAutors) {
        // Both structures are cleared together so that every position in lookUp names a key of
        // myData.
        myData.clear();
        lookUp.clear();
        for(String order : theMap.keySet()) {
            // Groups with no books are never added, so each group has at least one child and
            // get(0) below is in range. A null list for a key is not accepted.
            if(!theMap.isEmpty() && !theMap.get(order).isEmpty()) {
                if (isSortByAutors){
                    // In author mode the label is the first book's contributors string, not the
                    // map key. Two keys whose first books share that string end up under one
                    // label.
                    String author = theMap.get(order).get(0).getContributorsString();
                    if (myData.containsKey(author)) {
                        // A book of both authors is listed once.
                        List<Book> merged = new ArrayList<Book>(myData.get(author));
                        for (Book book : theMap.get(order)) {
                            if (!merged.contains(book)) {
                                merged.add(book);
                            }
                        }
                        myData.put(author, merged);
                    } else {
                        this.addGroup(author, theMap.get(order));
                    }
                } else {
                    this.addGroup(order, theMap.get(order));
                }
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Add a new element (and then list view item) to the List view. Check first if adding this element is not redundant
     * @param groupName The element's name to add
     * @param list the list of (book) children of the item to add
     * @return true if adding is allowed else false
     */
	private boolean addGroup(String groupName, List<Book> list) {

		// put runs before the duplicate check, so a repeated name replaces the stored list but
		// keeps its existing position.
		List<Book> ret = myData.put(groupName, list);
        boolean isAdded;
        if (ret != null) {
            isAdded = false;//duplicate element
        } else {
			// A new group takes the next free position, since size() already counts it: the first
			// group gets 0, the second gets 1.
			lookUp.put(myData.size() - 1, groupName);
			notifyDataSetChanged();
			isAdded = true;
		}
		return isAdded;
	}

    /**
     * Returns the information of a book at a given position
     * @param groupPosition the position of the group
     * @param childPosition the position of the book
     * @return the Book informations
     */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object ret = null;
		String groupName = lookUp.get(groupPosition);
		if (groupName != null) {
			List<Book> data = myData.get(groupName);
			// childPosition must lie inside the group's list, otherwise List.get throws.
			ret = data.get(childPosition);
		}
		return ret;
	}

    /**
     * Returns the id of a given child
     * @param groupPosition the group position
     * @param childPosition the child position
     * @return the id of the child, equal to its position
     */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which hasStableIds reports as not stable.
		return childPosition;
	}

	@Override
    /**
     * Returns the number of children of a element
     * @param groupPosition the group to consider
     * @return the number of children (book) of this item (subject, category or publisher)
     */
	public int getChildrenCount(int groupPosition) {
		String groupName = lookUp.get(groupPosition);
		if (groupName != null) {
			// A position with no group reports zero children.
			return myData.get(groupName).size();
		}
		return 0;
	}

    /**
     * Returns the view of an item
     * @param groupPosition the group of this item
     * @param childPosition the child of this item
     * @param isLastChild if it is the last children in the element
     * @param theConvertView the view of the element
     * @param parent the parent of this item
     * @return the view
     */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View theConvertView,
                             ViewGroup parent) {
		View resultView = theConvertView;
		ChildViewHolder holder = null;

		if (resultView == null) {
			resultView = inflater.inflate(R.layout.my_books_listview_item_row, null);

			holder = new ChildViewHolder();
			holder.imgArrow = (ImageView) resultView.findViewById(R.id.my_books_listview_item_arrow);

            // Converts 30dp to pixels and rounds to the nearest pixel. At density 1.5 this gives
            // (int)(45 + 0.5) = 45, and at 1.33 it gives (int)(39.9 + 0.5) = 40.
            float scale = context.getResources().getDisplayMetrics().density;
            int padding_30dp = (int) (30 * scale + 0.5f);
            // The cast requires the arrow's parent in the row layout to be a RelativeLayout.
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams )holder.imgArrow.getLayoutParams();
            params.setMargins(0, 0, padding_30dp, 0);
            holder.imgArrow.setLayoutParams(params);

			holder.imgIcon = (ImageView) resultView.findViewById(R.id.my_books_listview_item_icon);
			holder.imgPDF = (ImageView) resultView.findViewById(R.id.my_books_listview_item_pdf);
			holder.txtAuthor = (TextView) resultView.findViewById(R.id.my_books_listview_item_authors);
			holder.txtPages = (TextView) resultView.findViewById(R.id.my_books_listview_item_page_number);
			holder.txtTitle = (TextView) resultView.findViewById(R.id.my_books_listview_item_title);
			holder.background = (RelativeLayout) resultView.findViewById(R.id.my_books_listview_item_background);
			holder.shape = (RelativeLayout) resultView.findViewById(R.id.my_books_listview_item_shape);
			holder.downloadBtn = (RelativeLayout) resultView.findViewById(R.id.my_books_listview_item_download_btn);
			holder.downloadImg = (ImageView) resultView.findViewById(R.id.my_books_listview_item_download_icon);
			holder.downloadText = (TextView) resultView.findViewById(R.id.my_books_listview_item_download_text);
			holder.loading = (ProgressBar) resultView.findViewById(R.id.loading);
            holder.tabletIcon = (CustomProgressionItem) resultView.findViewById(R.id.my_books_listview_item_tablet_icon);


			// The font is applied only when the row is inflated; recycled rows keep it.
			ViewGroup root = (ViewGroup)resultView.getRootView();
			CommonFunction.setFont(root);

			resultView.setTag(holder);
		} else {
			holder = (ChildViewHolder) resultView.getTag();
		}

		// The group position is expected to be known: getChild returns null otherwise, and item is
		// used right away.
		final Book item = (Book) getChild(groupPosition, childPosition);
		
		// The arrow view carries its book, so code holding only the arrow can reach it.
		holder.imgArrow.setTag(item);
		holder.txtTitle.setText(item.getTitle());
		holder.txtAuthor.setText(item.getContributorsString());
		
		// There are three states: downloaded and not archived, archived, or neither. Each branch
		// sets visibility explicitly because a recycled row still shows the previous book's state.
		if(item.isDownloaded() && !item.isArchive()) {
			hideSpinner(resultView, holder, item);

			holder.imgArrow.setBackgroundResource(R.drawable.arrow);
			holder.imgArrow.setVisibility(View.VISIBLE);
			holder.shape.setVisibility(View.INVISIBLE);
			holder.downloadText.setVisibility(View.INVISIBLE);
			holder.downloadBtn.setVisibility(View.INVISIBLE);
			// 255 is fully opaque; 127 dims the cover to about half for books that are not
			// downloaded.
			holder.imgIcon.setAlpha(255);
			holder.txtPages.setVisibility(View.VISIBLE);
		} else {
			if(item.isArchive()) {
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.imgIcon.setAlpha(255);
				holder.imgArrow.setBackgroundResource(R.drawable.arrow);
				holder.imgArrow.setVisibility(View.VISIBLE);
				holder.txtPages.setVisibility(View.VISIBLE);
			}else {
				holder.downloadText.setVisibility(View.VISIBLE);
				holder.downloadText.setText(R.string.MY_BOOKS_DOWNLOAD_BUTTON);
				holder.downloadBtn.setVisibility(View.VISIBLE);
				holder.downloadImg.setBackgroundResource(R.drawable.download_button_off);
				holder.imgArrow.setVisibility(View.INVISIBLE);
				holder.txtPages.setVisibility(View.GONE);
				holder.imgIcon.setAlpha(Constants.CoverAlpha);
			} 
			if(item.isDownloading()) {
				showSpinner(resultView, holder, item);
			} else {
				hideSpinner(resultView, holder, item);
			}
			item.save();
		}

		if(item.isPDF())
		{
			holder.imgPDF.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imgPDF.setVisibility(View.INVISIBLE);
		}

        // This overrides the txtPages visibility set above. Progress shows only for an opened book
        // with at least one page that is downloaded or archived.
        if(item.isOpened() && item.getPageCount()>0 && (item.isDownloaded() || item.isArchive())) {
            holder.txtPages.setVisibility(View.VISIBLE);
            // The reading position is shown one higher than stored, so position 0 of a 120-page
            // book reads as page 1 of 120.
            holder.txtPages.setText(context.getString(R.string.MY_BOOKS_DETAILS_PAGE) + " " + Integer.valueOf((int) item.getReadingPosition() + 1).toString() + " " + context.getString(R.string.MY_BOOKS_DETAILS_OF) + " " + Integer.valueOf(item.getPageCount()).toString());
            holder.tabletIcon.diplayProgression(item.getReadingPosition(), item.getPageCount());
        } else {
            holder.txtPages.setVisibility(View.INVISIBLE);
            holder.tabletIcon.setVisibility(View.INVISIBLE);
        }

		// Null paths and paths of 0 or 1 characters get the placeholder cover.
		if (item.getImagePath()!=null && item.getImagePath().length() > 1) {
			String value;
			if(item.getImagePath().contains("http://") || item.getImagePath().contains("https://")){
				value=item.getImagePath();
			}
			else{
				value="file://" + item.getImagePath();
			}
			ImageLoader.getInstance().displayImage(value, holder.imgIcon,options);
		}
		else{
			holder.imgIcon.setImageResource(R.drawable.missingcover);
		}
		// Even and odd shading counts children within their own group, so it restarts at each
		// group.
		if(childPosition%2==0) {
			holder.background.setBackgroundResource(R.drawable.selector_list_even);
		}
		else {
			holder.background.setBackgroundResource(R.drawable.selector_list_odd);
		}
		
		return resultView;
	}

    /**
     * Show loading spinner for downloading
     * @param convertView the view
     * @param holder the viewHolder
     * @param book the book
     */
	private void showSpinner(View convertView, ChildViewHolder holder, Book book) {
		holder.shape.setVisibility(View.VISIBLE);
		holder.loading.setVisibility(View.VISIBLE);
		holder.downloadImg.setVisibility(View.INVISIBLE);
		holder.downloadText.setVisibility(View.VISIBLE);
		holder.downloadText.setText(context.getString(R.string.MY_BOOKS_DOWNLOADING_BUTTON));
		holder.downloadText.setTextColor(context.getResources().getColor(R.color.download_text_color));
	}

    /**
     * Hide loading spinner for downloading
     * @param convertView the view
     * @param holder the viewHolder
     * @param book the book
     */
	private void hideSpinner(View convertView, ChildViewHolder holder, Book book) {
		// The label is reset to the download text even when the caller keeps it hidden, so a later
		// reveal never shows the "downloading" text.
		holder.loading.setVisibility(View.GONE);
		holder.shape.setVisibility(View.INVISIBLE);
		holder.downloadImg.setVisibility(View.VISIBLE);
		holder.downloadText.setText(context.getString(R.string.MY_BOOKS_DOWNLOAD_BUTTON));
		holder.downloadText.setTextColor(context.getResources().getColor(R.color.download_text_color));
	}

    /**
     * Returns the information at a given position
     * @param groupPosition the position
     * @return the information
     */
	@Override
	public List<Book> getGroup(int groupPosition) {

		List<Book> ret = null;
		String groupName = lookUp.get(groupPosition);
		if (groupName != null) {
			ret = myData.get(groupName);
		}
		return ret;
	}

    /**
     * Get the number of groups
     * @return an int equals to the number of groups
     */
	@Override
	public int getGroupCount() {
		return myData.size();
	}

    /**
     * Returns the id of the group at a given position
     * @param groupPosition the position
     * @return the id of the group, equal to its position
     */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

    /**
     * Returns the view of the group
     * @param groupPosition the group position
     * @param isExpanded if the group is expanded
     * @param theConvertView the view to display
     * @param parent the parent of this view
     * @return the view to display
     */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View theConvertView, ViewGroup parent) {
		View resultView = theConvertView;
		ParentViewHolder holder = null;

		if (resultView == null) {
			resultView = inflater.inflate(R.layout.my_books_expandable_listview_group_row, null);
			holder = new ParentViewHolder();
			holder.textLabel = (TextView) resultView.findViewById(R.id.txtTitle);
			holder.groupLabel = (RelativeLayout) resultView.findViewById(R.id.listview_background);
			resultView.setTag(holder);
		} else {
			holder = (ParentViewHolder) resultView.getTag();
		}

		//If there is no group, the list is empty, so do not display anything
		if (myData.size() == 1 && (myData.toString().equalsIgnoreCase("{=[]}"))){
			holder.groupLabel.setVisibility(View.GONE);
		}else{
			holder.groupLabel.setVisibility(View.VISIBLE);
			holder.textLabel.setText(lookUp.get(groupPosition));
		}

		return resultView;
	}

    /**
     * Check if Ids are stable.
     * @return false, since Ids are positions
     */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Return true: all children in ExpandableListView can be selected.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	 /**
     * Indexer of the adapter
     * @return interface SectionIndexer (Indexer for a given adapter that will display an alphabet)
     */
	public SectionIndexer getSectionIndexer(){
		return this.sectionIndexer;
	}

    /**
     * Viewholder class for book viewITem
     */
	@SuppressWarnings("WeakerAccess")
    private class ChildViewHolder {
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

    /**
     * Viewholder class for group viewITem
     */
    private static final class ParentViewHolder {
        TextView textLabel;
        RelativeLayout groupLabel;
    }
}
