/*
 * Lays the books out as shelves sized to the screen. The constructor measures how many covers fit
 * across a shelf and how many shelves fit down the screen. changeData splits each map entry's
 * books into shelves of that width, then pads with empty shelves. getChildView draws each shelf's
 * single row of covers and shows a shelf's name only when it differs from the shelf above. The
 * SectionIndexer maps an index into "#" plus A to Z to the first shelf whose section name starts
 * with that character, reading the same collection that changeData replaces.
 */
package com.calvirio.lecture.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.listeners.OnBookClickListener;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.MyBooksShelfGroupEntity;
import com.calvirio.lecture.utils.StringMatcher;
import com.calvirio.lecture.views.LandscapeView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the books as shelves in an expandable list. Each group has a single child holding one row of covers.
 */
public class MyBooksShelfAdapter extends BaseExpandableListAdapter
{

  private final Context mContext;

  private final LayoutInflater mInflater;

  private Map<Integer, MyBooksShelfGroupEntity> mGroupCollection;

  /**
   * Starts as 90 % of the display width. The constructor then resets it to the exact width of the
   * covers that fit, plus the two margins. getChildView uses it as the label width.
   */
  private double bookViewWidth;

  /**
   * Number of covers per shelf; changeData starts a new shelf once this many books are placed.
   */
  private final int bookViewNbWidth;

  /**
   * Number of shelves that fit below the tabs; changeData pads the collection up to this count.
   */
  private final int bookViewNbHeight;

  private final OnBookClickListener bookListener;

  /**
   * Index 0 ('#') stands for titles starting with a digit; indexes 1 to 26 are the letters A to Z.
   */
  private final String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  private SectionIndexer sectionIndexer;

  private final View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(final View v)
    {
      final Book book = ((LandscapeView) v).getBook();
      // Taps on a null book or on a book that is still downloading are ignored.
      if (book != null && !book.isDownloading())
      {
        bookListener.onBookClick(book);
      }
    }
  };

  private final View.OnLongClickListener longClickListener = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(final View v)
    {
      final Book book = ((LandscapeView) v).getBook();
      if (book != null && !book.isDownloading())
      {
        bookListener.onBookLongClick(book);
      }
      // The long press is consumed even when ignored, so no click follows it.
      return true;
    }
  };

  private class ChildHolder
  {
    private LinearLayout items;
    private TextView label;
    private LinearLayout shelfBackground;
  }

  /**
   * @param pContext context
   * @param bookListener listener notified of clicks on a book
   * @param myBooksTabSize height taken by the tabs, not available to the shelves
   */
  public MyBooksShelfAdapter(final Context pContext, final OnBookClickListener bookListener, final int myBooksTabSize)
  {
    mContext = pContext;
    mInflater = LayoutInflater.from(mContext.getApplicationContext());
    mGroupCollection = new TreeMap<Integer, MyBooksShelfGroupEntity>();
    this.bookListener = bookListener;
    final Display display = ((WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    bookViewWidth = display.getWidth() * 0.9;
    final float bookWidthPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85,
        pContext.getResources().getDisplayMetrics());
    final float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                                   pContext.getResources().getDisplayMetrics());
    // Example at density 3 on a 1080 x 1920 display: the width is 972, a cover is 255 px and a
    // margin is 30 px. (972 - 60) / 255 = 3.57 truncates to 3 covers, and the width becomes 3 *
    // 255 + 60 = 825.
    bookViewNbWidth = (int) ((bookViewWidth - (2 * margin)) / bookWidthPix);
    bookViewWidth = (bookViewNbWidth * bookWidthPix) + (2 * margin);
    // Each shelf counts as 130 dip. With the same display and 300 px of tabs, (1920 - 300) / 390
    // truncates to 4 shelves.
    bookViewNbHeight = (int) ((display.getHeight() - myBooksTabSize) / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130,
        pContext.getResources().getDisplayMetrics()));

    sectionIndexer = new SectionIndexer()
    {

      @Override
      public int getPositionForSection(final int section)
      {

        // Falls back to the previous sections until a matching group is found
        for (int i = section; i >= 0; i--)
        {
          // Scans shelves in order and stops at the first shelf without a section name.
          for (int j = 0; j < mGroupCollection.size() && mGroupCollection.get(j).SectionName != null; j++)
          {
            if (i == 0)
            {
              // For numeric section
              for (int k = 0; k <= 9; k++)
              {

                if (mGroupCollection.get(j).SectionName.length() > 0
                    && StringMatcher.match(String.valueOf(mGroupCollection.get(j).SectionName.charAt(0)), String.valueOf(k)))
                {
                  return j;
                }
              }
            }
            else
            {
              // Shelves are expected in ascending section order. A match returns that shelf, and a
              // first letter past the wanted one ends the scan, since no later shelf can match.
              // For shelves A, A, B, D and section 3 ('C'), the scan breaks at D, the fallback
              // tries 'B' and returns 2.
              if (mGroupCollection.get(j).SectionName.length() > 0
                  && mGroupCollection.get(j).SectionName.toUpperCase(Locale.getDefault()).charAt(0) == mSections.charAt(i))
              {
                return j;
              }
              else if (mGroupCollection.get(j).SectionName.length() > 0
                  && mGroupCollection.get(j).SectionName.toUpperCase(Locale.getDefault()).charAt(0) > mSections.charAt(i))
              {
                break;
              }
            }
          }

        }

        // When no section at or before the requested one matches, the list goes to the top.
        return 0;
      }

      @Override
      public int getSectionForPosition(final int position)
      {
        // Not used
        return 0;
      }

      @Override
      public Object[] getSections()
      {
        // Rebuilt on each call as 27 one-character strings, in the same order the section indexes
        // use.
        final String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
        {
          sections[i] = String.valueOf(mSections.charAt(i));
        }
        return sections;
      }
    };
  }

  /**
   * With a shelf width of 3, an entry with 7 books fills three shelves holding 3, 3 and 1 books,
   * all with the entry's key as section name. The next entry always starts a new shelf. Shelves
   * are numbered consecutively from 0 across all entries.
   */
  public void changeData(final Map<String, List<Book>> books, final boolean sortByAutor)
  {
    mGroupCollection = new TreeMap<Integer, MyBooksShelfGroupEntity>();
    int i = 0;

    for (Map.Entry<String, List<Book>> entryBook : books.entrySet())
    {
      int j = 0;
      mGroupCollection.put(i, new MyBooksShelfGroupEntity());
      for (Book book : entryBook.getValue())
      {
        // Checked before placing a book, so a full shelf is only closed when another book needs
        // room, and no empty shelf is left at the end of an entry.
        if (j >= bookViewNbWidth)
        {
          j = 0;
          i++;
          mGroupCollection.put(i, new MyBooksShelfGroupEntity());
        }
        mGroupCollection.get(i).SectionName = entryBook.getKey();
        if (sortByAutor)
        {
          // When sorting by author, each shelf takes the contributors string of the last book
          // placed on it.
          mGroupCollection.get(i).Name = book.getContributorsString();
        }
        else
        {
          mGroupCollection.get(i).Name = mGroupCollection.get(i).SectionName;
        }
        mGroupCollection.get(i).GroupItemCollection.add(book);
        j++;
      }
      i++;
    }
    // Fill the screen with empty shelves
    for (; i < bookViewNbHeight; i++)
    {
      // Padding shelves get no section name and no books. If the entries already need
      // bookViewNbHeight shelves or more, none are added.
      mGroupCollection.put(i, new MyBooksShelfGroupEntity());
    }
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public MyBooksShelfGroupEntity getChild(final int groupPosition, final int childPosition)
  {

    // Each group has exactly one child, so the child's data is the group's own shelf.
    return mGroupCollection.get(groupPosition);
  }

  @Override
  public long getChildId(final int groupPosition, final int childPosition)
  {

    return 0;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView,
                           final ViewGroup parent)
  {
    ChildHolder childHolder;
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.my_books_shelf_item_group, null);
      childHolder = new ChildHolder();
      childHolder.items = (LinearLayout) convertView.findViewById(R.id.coverview_layout);
      childHolder.label = (TextView) convertView.findViewById(R.id.section_title);
      // The label spans exactly the computed shelf width, so it lines up with the covers.
      childHolder.label.getLayoutParams().width = (int) bookViewWidth;
      childHolder.shelfBackground = (LinearLayout) convertView.findViewById(R.id.coverview_background);
      final ViewGroup root = (ViewGroup) convertView.getRootView();
      CommonFunction.setFont(root);
      convertView.setTag(childHolder);
    }
    else
    {
      childHolder = (ChildHolder) convertView.getTag();
    }
    final MyBooksShelfGroupEntity entity = getGroup(groupPosition);

    List<Book> items;
    try
    {
      items = entity.GroupItemCollection;
      // Covers are rebuilt on every bind; only the row container is recycled.
      childHolder.items.removeAllViews();
      LandscapeView view;
      for (int i = 0; i < items.size(); i++)
      {
        view = (LandscapeView) mInflater.inflate(R.layout.cover_shelf_landscape, null);
        view.setBook(items.get(i));
        view.refresh(65);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        childHolder.items.addView(view);
      }

      childHolder.label.setText(entity.Name);
      // getGroup returns null when no shelf exists at that index, hence the check on the previous
      // shelf.
      if (groupPosition > 0 && getGroup(groupPosition - 1) != null)
      {
        // manage label
        childHolder.shelfBackground.setBackgroundResource(R.drawable.coverview_shelf_shadow);
        // Consecutive shelves with the same name, such as the overflow shelves of one entry, show
        // the name only on the first of them.
        if (getGroup(groupPosition - 1).Name != null && getGroup(groupPosition - 1).Name.equals(entity.Name))
        {
          childHolder.label.setText("");
        }
      }
      else
      {
        // The first shelf gets a solid color instead of the shadow drawn by the shelf above.
        childHolder.shelfBackground.setBackgroundColor(convertView.getResources().getColor(R.color.bookmarksOdd));
      }
    }
    catch (NullPointerException e)
    {
      // A NullPointerException, for instance when no shelf exists at groupPosition, is reported
      // and logged. The view is then returned as far as it was filled.
      BugSenseHandler.sendException(e);
      e.printStackTrace();
    }
    return convertView;
  }

  @Override
  public int getChildrenCount(final int groupPosition)
  {
    return 1;
  }

  @Override
  public MyBooksShelfGroupEntity getGroup(final int groupPosition)
  {
    return mGroupCollection.get(groupPosition);
  }

  @Override
  public int getGroupCount()
  {
    return mGroupCollection.size();
  }

  @Override
  public long getGroupId(final int groupPosition)
  {
    return groupPosition;
  }

  @Override
  public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent)
  {
    View v = convertView;
    if (v == null)
    {
      final LayoutInflater vi = LayoutInflater.from(mContext);
      // The group view carries no data; the shelf content is drawn by its single child.
      v = vi.inflate(R.layout.my_books_shelf_group, null);
    }

    return v;
  }

  @Override
  public boolean isChildSelectable(final int groupPosition, final int childPosition)
  {
    return true;
  }

  public SectionIndexer getSectionIndexer()
  {
    return sectionIndexer;
  }

}
