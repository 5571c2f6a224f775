package com.calvirio.lecture.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;

import com.calvirio.lecture.adapters.MyBooksExpandableAdapter;
import com.calvirio.lecture.adapters.MyBooksShelfAdapter;

/**
 * Expandable list of the grouped library with an index bar (#, A to Z) along its right edge.
 * Touching or dragging along the bar selects the group that the adapter's section indexer gives
 * for the touched section. setFastScrollEnabled shows or hides the bar.
 * @see android.widget.ExpandableListView
 */
public class IndexableExpandableListView extends ExpandableListView {

    /**
     * Bar width and largest letter size, in dip.
     */
    private static final float INDEX_BAR_WIDTH = 20;
    private static final float INDEX_TEXT_SIZE = 12;

    /**
     * Set by setFastScrollEnabled, which the list's own constructor already calls.
     */
    private boolean indexBarEnabled;
    private boolean isIndexing;
    private ExpandableListAdapter adapter;
    private Paint indexPaint;

    /**
     * Constructor
     * @param context Context: the context.
     */
    public IndexableExpandableListView(Context context) {
        super(context);
        this.init();
    }

    /**
     * Constructor
     * @param context Context: the context.
     * @param attrs the attrs.
     */
    public IndexableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    private void init() {
        indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indexPaint.setColor(Color.BLACK);
        indexPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    /**
     * Shows (true) or hides (false) the index bar.
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        indexBarEnabled = enabled;
        if (!enabled) {
            isIndexing = false;
        }
        invalidate();
    }

    /**
     * Colour of the index letters.
     */
    public void setTextColor(int color) {
        indexPaint.setColor(color);
        invalidate();
    }

    /**
     * The indexer of the library adapters, asked each time as they may rebuild it; null for any
     * other adapter.
     */
    private SectionIndexer getSectionIndexer() {
        if (adapter instanceof MyBooksExpandableAdapter) {
            return ((MyBooksExpandableAdapter) adapter).getSectionIndexer();
        } else if (adapter instanceof MyBooksShelfAdapter) {
            return ((MyBooksShelfAdapter) adapter).getSectionIndexer();
        }
        return null;
    }

    private boolean isIndexBarShown() {
        SectionIndexer indexer = getSectionIndexer();
        return indexBarEnabled && indexer != null && indexer.getSections() != null
                && indexer.getSections().length > 0;
    }

    private float dip(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float getBarTop() {
        return getPaddingTop();
    }

    private float getBarHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private boolean isInIndexBar(float x, float y) {
        return x >= getWidth() - getPaddingRight() - dip(INDEX_BAR_WIDTH)
                && y >= getBarTop() && y < getBarTop() + getBarHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (isIndexBarShown()) {
            Object[] sections = getSectionIndexer().getSections();
            float cellHeight = getBarHeight() / sections.length;
            indexPaint.setTextSize(Math.min(dip(INDEX_TEXT_SIZE), cellHeight * 0.9f));
            float centerX = getWidth() - getPaddingRight() - dip(INDEX_BAR_WIDTH) / 2;
            // Each letter is centred vertically in its cell.
            float baselineOffset = (cellHeight - indexPaint.descent() - indexPaint.ascent()) / 2;
            for (int i = 0; i < sections.length; i++) {
                canvas.drawText(String.valueOf(sections[i]), centerX,
                        getBarTop() + i * cellHeight + baselineOffset, indexPaint);
            }
        }
    }

    /**
     * Selects the group for the section under y, clamped to the first and last section.
     */
    private void selectSectionAt(float y) {
        SectionIndexer indexer = getSectionIndexer();
        int count = indexer.getSections().length;
        int section = (int) ((y - getBarTop()) * count / getBarHeight());
        section = Math.max(0, Math.min(count - 1, section));
        setSelectedGroup(indexer.getPositionForSection(section));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch that starts on the bar is taken from the rows under it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isIndexBarShown()
                && isInIndexBar(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (isIndexBarShown() && isInIndexBar(ev.getX(), ev.getY())) {
                isIndexing = true;
                selectSectionAt(ev.getY());
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isIndexing) {
                if (isIndexBarShown()) {
                    selectSectionAt(ev.getY());
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isIndexing) {
                isIndexing = false;
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
