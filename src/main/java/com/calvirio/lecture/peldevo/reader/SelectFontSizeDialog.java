/*
 * Shows a horizontal row of " Aa " labels, one per entry in the text_sizes array, each drawn at
 * that size, and reports the tapped label's index to the host activity. onAttach stores the
 * activity both as the context and as the OnSelectFontSizeListener, so it must run before
 * onCreateView builds the labels. The index saved under "fontSize" in viewerPreferences (default
 * 5) is drawn white and the rest gray. A one-shot layout listener then scrolls that label into
 * view. This class reads the preference but never writes it.
 */
package com.calvirio.lecture.peldevo.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.calvirio.lecture.R;

import java.util.ArrayList;

/**
 * UI element to select the font size
 */
public class SelectFontSizeDialog extends DialogFragment {

    /**
     * Passed to setMinWidth and setMinHeight, which take pixels, so 63 is not scaled by screen
     * density.
     */
    public static final int FONT_BUTTON_MIN_HEIGHT = 63;
    public static final int FONT_BUTTON_MIN_WIDTH = 63;
    public static final String FONT_BUTTON_LABEL_TEXT = " Aa ";
    public static final int FONT_BUTTON_DEFAULT_COLOR = Color.GRAY;
    public static final int FONT_BUTTON_SELECTED_COLOR = Color.WHITE;

    /**
     * Interface for allowing a callback to onFontSizeSelected from the touch of a button
     */
    public interface OnSelectFontSizeListener {
        /**
         * Receives the zero-based position of the tapped label, in text_sizes order, taken from
         * the tag set in onCreateView.
         */
        public void onFontSizeSelected(int fontSizeIndex);
    }

    private OnSelectFontSizeListener mCallback;
    private Context context;
    private LinearLayout fontButtons;
    private HorizontalScrollView buttonScroller;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity; // required for getSharedPreferences
        // Make sure that container activity implement the callback interface
        try {
            // An activity that does not implement the listener fails here with a
            // ClassCastException naming the activity.
            mCallback = (OnSelectFontSizeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectFontSizeListener");
        }
    }

    /**
     * Expects every child of fontButtons to be a TextView and turns all of them gray.
     */
    private void resetFontButtons() {
        final int childCount = fontButtons.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView text = (TextView) fontButtons.getChildAt(i);
            text.setTextColor(FONT_BUTTON_DEFAULT_COLOR);
        }
    }

    /**
     * The index must be below the number of labels; the default of 5 needs at least six entries in
     * text_sizes.
     */
    private void setFontButton(int index) {
        TextView text = (TextView) fontButtons.getChildAt(index);
        text.setTextColor(FONT_BUTTON_SELECTED_COLOR);
    }

    /**
     * Each entry must parse as a double, or Double.parseDouble throws NumberFormatException.
     */
    private ArrayList<Double> parseFontSizeArray() {
        String[] sizeList = getResources().getStringArray(R.array.text_sizes);
        ArrayList<Double> sizes = new ArrayList<Double>();
        for (String size : sizeList) {
            // convert formatted size string into real double value
            sizes.add(Double.parseDouble(size));
        }
        return sizes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selectfontsize, container, false);
        fontButtons = (LinearLayout) view.findViewById(R.id.font_size_linear_layout);
        buttonScroller = (HorizontalScrollView) view
                .findViewById(R.id.font_button_scroll_view);

        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        int fontSizeIndex = 0;

        // create buttons next to each other
        for (double size : parseFontSizeArray()) {
            TextView tv = new TextView(context);
            tv.setText(FONT_BUTTON_LABEL_TEXT, BufferType.SPANNABLE);
            tv.setGravity(Gravity.BOTTOM);
            // setTextSize(float) uses scaled pixels, so each label shows its size as it would
            // appear in text.
            tv.setTextSize((float) size);
            tv.setMinWidth(FONT_BUTTON_MIN_WIDTH);
            tv.setMinHeight(FONT_BUTTON_MIN_HEIGHT);
            // The tag carries the label's position, so the click handler can recover the index
            // without its own counter.
            tv.setTag(Integer.valueOf(fontSizeIndex));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Graying every label before whitening the tapped one leaves exactly one
                    // highlighted.
                    resetFontButtons();
                    TextView text = (TextView) v;
                    text.setTextColor(FONT_BUTTON_SELECTED_COLOR);

                    int selectedSizeIndex = (Integer) v.getTag();
                    mCallback.onFontSizeSelected(selectedSizeIndex);
                }

            });
            fontButtons.addView(tv, params);
            fontSizeIndex++;
        }

        SharedPreferences sp = context.getSharedPreferences("viewerPreferences",
                Context.MODE_PRIVATE);
        // Falls back to index 5 when no size has been saved yet.
        final int initialSizeIndex = sp.getInt("fontSize", 5);

        resetFontButtons();
        setFontButton(initialSizeIndex);

        // scroll so that the selected button is near the left edge
        ViewTreeObserver viewTreeObserver = fontButtons.getViewTreeObserver();

        // Only registers the listener on a live observer; the listener itself fetches a fresh
        // observer before removing itself.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver
                    .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            TextView tv = (TextView) fontButtons
                                    .getChildAt(initialSizeIndex);
                            int x = tv.getLeft();
                            int w = tv.getWidth();
                            // This runs after layout, when getLeft and getWidth are known. It
                            // scrolls so the selected button sits about two button widths from the
                            // left edge: left 300 and width 63 give scrollTo(174). The listener
                            // removes itself, so this runs only once.
                            fontButtons.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            buttonScroller.scrollTo(x - w * 2, 0);
                        }
                    });
        }
        return view;
    }
}
