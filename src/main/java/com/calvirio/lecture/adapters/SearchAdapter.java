/*
 * Lists search results, each as a snippet of surrounding text followed by its page number. The
 * searched word is highlighted in bold on a colored background. The list passed to the constructor
 * is used directly and grown by addItems. The activity is also the click listener, and getView
 * calls it with the row view whenever the last row is bound.
 */
package com.calvirio.lecture.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.SearchActivity;
import com.calvirio.lecture.peldevo.reader.SearchResult;
import com.calvirio.lecture.tasks.SearchTask;

import java.util.ArrayList;
import java.util.Locale;

public class SearchAdapter extends BaseAdapter
{

  private final LayoutInflater mInflater;

  /**
   * This is the caller's list itself, not a copy; addItems appends to it, so the caller sees the
   * new results too.
   */
  private final ArrayList<SearchResult> resultArray;

  private final View.OnClickListener clickListener;

  private final String wordSearched;

  private ResultHolder holder;

  private class ResultHolder
  {
    TextView txtResult;
    TextView txtPage;
  }

  public SearchAdapter(final ArrayList<SearchResult> currentResult, final SearchActivity activity,
                       final String wordSearched)
  {
    resultArray = currentResult;
    mInflater = LayoutInflater.from(activity);
    this.wordSearched = wordSearched;
    clickListener = activity;
  }

  public void addItems(final ArrayList<SearchResult> newResult)
  {
    resultArray.addAll(newResult);
  }

  @Override
  public int getCount()
  {
    return resultArray.size();
  }

  @Override
  public SearchResult getItem(final int position)
  {
    return resultArray.get(position);
  }

  @Override
  public long getItemId(final int position)
  {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent)
  {
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.view_search_result_item, null);
      holder = new ResultHolder();
      holder.txtResult = (TextView) convertView.findViewById(R.id.search_text);
      holder.txtPage = (TextView) convertView.findViewById(R.id.search_text_page);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ResultHolder) convertView.getTag();
    }
    // When the context holds CONTEXT_CHARS_TO_GET characters on each side of the word, the match
    // is taken to start at offset CONTEXT_CHARS_TO_GET.
    int startPositon = SearchTask.CONTEXT_CHARS_TO_GET;
    final Spannable contextText = getItem(position).getContext();
    // A context shorter than the full width means the snippet was cut at a text edge, so the
    // offset is searched for instead, ignoring case.
    if (contextText.length() < wordSearched.length() + 2 * SearchTask.CONTEXT_CHARS_TO_GET)
    {
      startPositon = 0;
      final String wordContext = contextText.toString();
      // Finds the (position + 1)-th occurrence in this row's context, keeping the last one found
      // if there are fewer. For the word "le", context "le lac le" and position 1, pass 0 finds 0
      // and pass 1 searches from 1 and finds 7, so the span starts at 7. If no occurrence exists,
      // the span starts at 0.
      for (int i = 0; i <= position; i++)
      {
        final int newStartPosition = wordContext.toLowerCase(Locale.getDefault()).indexOf(wordSearched.toLowerCase(Locale.getDefault()),
                                                                                          startPositon
                                                                                              + (i == 0 ? 0 : 1));
        if (newStartPosition < 0)
        {
          break;
        }
        startPositon = newStartPosition;
      }
    }
    // Reaching the last item notifies the activity
    if (position >= resultArray.size() - 1)
    {
      clickListener.onClick(convertView);
    }
    // Both spans cover wordSearched.length() characters from the chosen offset.
    contextText.setSpan(new StyleSpan(Typeface.BOLD), startPositon, startPositon + wordSearched.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    contextText.setSpan(new BackgroundColorSpan(convertView.getResources().getColor(R.color.searchResultColor)),
                        startPositon, startPositon + wordSearched.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    holder.txtResult.setText(contextText);
    holder.txtPage.setText("p. " + String.valueOf(getItem(position).getPageNumber()));
    return convertView;
  }

}
