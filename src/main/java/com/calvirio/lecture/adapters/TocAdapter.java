/*
 * Feeds a table-of-contents list. Each row is a list of strings whose first element is shown as
 * the title and second as the page, so every row needs at least two elements. Rows alternate
 * between even and odd background selectors, and the app font is applied each time a row is bound.
 */
package com.calvirio.lecture.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.ArrayList;

/**
 * Adapter for the table of contents ListView. Each item holds a title and a page.
 */
public class TocAdapter extends BaseAdapter
{

  private final LayoutInflater mInflater;

  /**
   * Used as given, not copied, so changes made by the caller show up on the next bind.
   */
  private final ArrayList<ArrayList<String>> arrayList;

  /**
   * Holds the views of a row.
   */
  private class NowReadingHolder
  {
    RelativeLayout background;
    TextView txtTitle;
    TextView txtPage;
  }

  /**
   * @param context context
   * @param arrayList rows, each made of a title and a page
   */
  public TocAdapter(final Context context, final ArrayList<ArrayList<String>> arrayList)
  {
    mInflater = LayoutInflater.from(context);
    this.arrayList = arrayList;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent)
  {
    NowReadingHolder holder;
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.now_reading_infos_reading_toc_listview_item_row, null);
      holder = new NowReadingHolder();
      holder.txtTitle = (TextView) convertView.findViewById(R.id.tvTocTitle);
      holder.txtPage = (TextView) convertView.findViewById(R.id.tvTocPage);
      holder.background = (RelativeLayout) convertView.findViewById(R.id.rlTocBackground);
      convertView.setTag(holder);
    }
    else
    {
      holder = (NowReadingHolder) convertView.getTag();
    }
    holder.txtTitle.setText(arrayList.get(position).get(0));
    holder.txtPage.setText(arrayList.get(position).get(1));
    // Row 0 takes the even selector. Setting the background on every bind keeps a recycled row
    // from showing another row's parity.
    if (position % 2 == 0)
    {
      holder.background.setBackgroundResource(R.drawable.selector_bookmark_listview_even);
    }
    else
    {
      holder.background.setBackgroundResource(R.drawable.selector_bookmark_listview_odd);
    }
    // Applied on every bind, recycled rows included, not only when a row is first inflated.
    final ViewGroup root = (ViewGroup) convertView.getRootView();
    CommonFunction.setFont(root);
    return convertView;
  }

  @Override
  public int getCount()
  {
    return arrayList.size();
  }

  @Override
  public ArrayList<String> getItem(final int position)
  {
    return arrayList.get(position);
  }

  @Override
  public long getItemId(final int position)
  {
    return position;
  }

}
