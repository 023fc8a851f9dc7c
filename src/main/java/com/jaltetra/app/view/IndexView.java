/*
 * Shows the letters A to Z as 26 equal rows, turns a touch's height into one letter, shows that
 * letter in a separate TextView and scrolls the sticky-header list to the matching adapter
 * section. init must be called first; until then, and before layout, touches get plain
 * LinearLayout handling.
 */
package com.jaltetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 竖向A-Z字母索引条。
 * Touching a letter shows it in the selected-index TextView and scrolls the list to the section of
 * that letter, or to the last section before it when no section starts with it. The list's adapter
 * must implement SectionIndexer, whose sections start with their letter.
 */
public class IndexView extends LinearLayout {

    private static final int LETTER_COUNT = 26;

    private StickyListHeadersListView mListView;
    private TextView mSelectedIndexView;

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            TextView text = new TextView(context);
            text.setText(String.valueOf(letter));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // Height 0 with weight 1 gives each letter an equal share of the bar's height.
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void init(StickyListHeadersListView listView, TextView selectedIndexView) {
        mListView = listView;
        mSelectedIndexView = selectedIndexView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no list or no height yet, there is nothing to map the touch onto.
        if (mListView == null || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        // Lifting or cancelling the touch hides the letter but leaves the list where it scrolled.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSelectedIndexView.setVisibility(GONE);
            return true;
        }
        // Example: height 520 px, touch at y=100 gives 100*26/520 = 5, the letter F; a finger
        // dragged past either end is clamped to A or Z.
        int index = Math.max(0, Math.min(LETTER_COUNT - 1, (int) (event.getY() * LETTER_COUNT / getHeight())));
        char letter = (char) ('A' + index);
        mSelectedIndexView.setText(String.valueOf(letter));
        mSelectedIndexView.setVisibility(VISIBLE);

        if (mListView.getAdapter() instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) mListView.getAdapter();
            Object[] sections = indexer.getSections();
            if (sections != null && sections.length > 0) {
                int section = 0;
                // Keeps the last section whose first letter comes before the touched one, unless
                // one matches exactly; sections A, C, F with a touch on E pick C, and if all come
                // after it, section 0 stays.
                for (int i = 0; i < sections.length; i++) {
                    char first = String.valueOf(sections[i]).charAt(0);
                    if (first == letter) {
                        section = i;
                        break;
                    } else if (first < letter) {
                        section = i;
                    }
                }
                mListView.setSelection(indexer.getPositionForSection(section));
            }
        }
        return true;
    }
}
