/*
 * Turns a map of book lists into one list row per map entry, each row showing a title above a
 * horizontally scrolling strip of cover views. changeData rebuilds the row collection from the
 * map, while getCount and getItem read it by row index. getView inflates fresh covers for a row
 * each time the row is bound. Taps and long presses on a cover are forwarded to the
 * OnBookClickListener with that cover's book, and setHasBooks only toggles whether row titles are
 * visible.
 */
package com.calvirio.lecture.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.listeners.OnBookClickListener;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.MyBooksShelfGroupEntity;
import com.calvirio.lecture.views.LandscapeView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MyBooksListViewLandscapeAdapter extends BaseAdapter
{

  private final LayoutInflater mInflater;

  /**
   * Keyed by consecutive row index starting at 0, so getItem(position) is a plain map lookup;
   * changeData replaces the whole map rather than editing it.
   */
  private Map<Integer, MyBooksShelfGroupEntity> mGroupCollection;

  private boolean hasBooks = true;

  private final OnBookClickListener listener;

  /**
   * Attached only to LandscapeView covers in getView, which is what makes the cast hold.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(final View v)
    {
      listener.onBookClick(((LandscapeView) v).getBook());
    }
  };

  private final View.OnLongClickListener longClickListener = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(final View v)
    {
      listener.onBookLongClick(((LandscapeView) v).getBook());
      // Returning true consumes the long press, so the same touch does not also fire the click
      // listener.
      return true;
    }
  };

  private class MyBooksListDataHolder
  {
    TextView title;
    HorizontalScrollView gallery;
    LinearLayout items;
  }

  public MyBooksListViewLandscapeAdapter(final Context context, final Map<String, List<Book>> books,
                            final OnBookClickListener listener)
  {
    mInflater = LayoutInflater.from(context.getApplicationContext());
    mGroupCollection = new TreeMap<Integer, MyBooksShelfGroupEntity>();
    this.listener = listener;
    changeData(books, false);
  }

  public void setHasBooks(final boolean hasBooks)
  {
    this.hasBooks = hasBooks;
  }

  /**
   * Rows follow the map's iteration order: {"A": [b1, b2], "B": [b3]} gives row 0 = A with b1 and
   * b2, and row 1 = B with b3. An entry with an empty list still yields a row, but its Name is
   * never assigned here.
   */
  public void changeData(final Map<String, List<Book>> books, final boolean sortByContributor)
  {
    mGroupCollection = new TreeMap<Integer, MyBooksShelfGroupEntity>();
    int i = 0;
    for (Map.Entry<String, List<Book>> entryBook : books.entrySet())
    {
      mGroupCollection.put(i, new MyBooksShelfGroupEntity());
      for (Book book : entryBook.getValue())
      {
        if (sortByContributor)
        {
          // Assigned once per book, so the row title ends up as the contributors string of the
          // entry's last book.
          mGroupCollection.get(i).Name = book.getContributorsString();
        }
        else
        {
          mGroupCollection.get(i).Name = entryBook.getKey();
        }
        mGroupCollection.get(i).GroupItemCollection.add(book);
      }
      i++;
    }
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent)
  {
    MyBooksListDataHolder holder;
    if (convertView == null)
    {
      try
      {
        convertView = mInflater.inflate(R.layout.my_books_landscape_item, null);
      }
      catch (final Exception e)
      {
        // If inflation fails, this row is shown as an empty plain View.
        return new View(parent.getContext());
      }
      holder = new MyBooksListDataHolder();
      holder.title = (TextView) convertView.findViewById(R.id.my_books_gallery_title);
      holder.gallery = (HorizontalScrollView) convertView.findViewById(R.id.my_books_gallery);
      holder.items = (LinearLayout) holder.gallery.findViewById(R.id.my_books_items);
      final ViewGroup root = (ViewGroup) convertView.getRootView();
      CommonFunction.setFont(root);
      convertView.setTag(holder);
    }
    else
    {
      holder = (MyBooksListDataHolder) convertView.getTag();
    }
    // Only rows after the first get the shelf shadow. The else branch clears the background
    // because a recycled view keeps the previous row's background.
    if (position > 0)
    {
      holder.gallery.setBackgroundResource(R.drawable.land_coverview_shelf_shadow);
    }
    else
    {
      holder.gallery.setBackgroundDrawable(null);
    }
    final MyBooksShelfGroupEntity books = getItem(position);
    holder.title.setText(books.Name);
    // Recycling keeps only the row container: old covers are dropped and one new LandscapeView is
    // inflated per book on every bind.
    holder.items.removeAllViews();
    for (Book book : books.GroupItemCollection)
    {
      final LandscapeView view = (LandscapeView) mInflater.inflate(R.layout.cover_shelf_landscape, null);
      view.setBook(book);
      view.refresh(85);
      view.setOnClickListener(clickListener);
      view.setOnLongClickListener(longClickListener);
      holder.items.addView(view);
    }
    holder.gallery.setTag(position);
    if (hasBooks)
    {
      holder.title.setVisibility(View.VISIBLE);
    }
    else
    {
      // INVISIBLE rather than GONE keeps the title's space, so row height is the same whether or
      // not titles are shown.
      holder.title.setVisibility(View.INVISIBLE);
    }
    return convertView;
  }

  @Override
  public int getCount()
  {
    return mGroupCollection.size();
  }

  @Override
  public MyBooksShelfGroupEntity getItem(final int position)
  {
    return mGroupCollection.get(position);
  }

  @Override
  public long getItemId(final int position)
  {
    return position;
  }
}
