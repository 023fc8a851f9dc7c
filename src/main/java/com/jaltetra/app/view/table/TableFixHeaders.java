/*
 * Builds a table out of four LinearLayouts: a corner cell, a header strip, a fixed first column
 * and the body rows. The header strip and the body sit in two horizontal scroll views linked as
 * partners, and the body and fixed column share one vertical ScrollView. setAdapter registers an
 * observer and posts a rebuild; a change notice cancels any pending rebuild and rebuilds at once.
 */
package com.jaltetra.app.view.table;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jaltetra.app.view.table.adapter.BaseTableAdapter;

/**
 * 表头和首列固定的表格。
 * The header row (row -1) stays on top and the first column (column -1) on the left; the body
 * scrolls both ways and the header row follows it sideways. Cells are built from the adapter
 * after setAdapter and again on every notifyDataSetChanged().
 */
public class TableFixHeaders extends LinearLayout {

    private BaseTableAdapter mAdapter;
    private final LinearLayout mCorner;
    private final LinearLayout mHeaderCells;
    private final LinearLayout mFixedColumn;
    private final LinearLayout mBodyRows;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Dropping the posted rebuild stops a notice that comes right after setAdapter from
            // building the cells twice.
            removeCallbacks(mRebuild);
            rebuild();
        }
    };

    private final Runnable mRebuild = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mCorner = new LinearLayout(context);
        mHeaderCells = new LinearLayout(context);
        mFixedColumn = new LinearLayout(context);
        mFixedColumn.setOrientation(VERTICAL);
        mBodyRows = new LinearLayout(context);
        mBodyRows.setOrientation(VERTICAL);

        LinearLayout headerRow = new LinearLayout(context);
        SyncScrollView headerScroll = new SyncScrollView(context);
        headerScroll.addView(mHeaderCells);
        headerRow.addView(mCorner);
        headerRow.addView(headerScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout bodyRow = new LinearLayout(context);
        SyncScrollView bodyScroll = new SyncScrollView(context);
        bodyScroll.addView(mBodyRows);
        bodyRow.addView(mFixedColumn);
        bodyRow.addView(bodyScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Only the body row goes inside the vertical ScrollView, so the header stays on top while
        // the fixed column scrolls with the data.
        ScrollView verticalScroll = new ScrollView(context);
        verticalScroll.addView(bodyRow, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(verticalScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Each one copies the other's horizontal position, so dragging the header or the body
        // moves both.
        headerScroll.mPartner = bodyScroll;
        bodyScroll.mPartner = headerScroll;
    }

    /**
     * The cells are built on the next main-loop turn (or at once on notifyDataSetChanged), so an
     * adapter may be set before it has its data.
     */
    public void setAdapter(BaseTableAdapter adapter) {
        // Unregisters the old adapter so its later notices no longer rebuild this table.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        removeCallbacks(mRebuild);
        post(mRebuild);
    }

    private void rebuild() {
        mCorner.removeAllViews();
        mHeaderCells.removeAllViews();
        mFixedColumn.removeAllViews();
        mBodyRows.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int rowCount = mAdapter.getRowCount();
        int columnCount = mAdapter.getColumnCount();
        // Rows and columns run from -1 to count - 1, so 2 rows and 3 columns need 3 × 4 = 12
        // cells. Row -1 goes to the header strip, except column -1, which goes to the corner;
        // column -1 of data rows goes to the fixed column.
        for (int row = -1; row < rowCount; row++) {
            LinearLayout cells = row == -1 ? mHeaderCells : new LinearLayout(getContext());
            for (int column = -1; column < columnCount; column++) {
                LinearLayout parent = column != -1 ? cells : row == -1 ? mCorner : mFixedColumn;
                // convertView is always null, so each rebuild makes new views; sizes come per
                // column and per row, which keeps the fixed column lined up with the body.
                View cell = mAdapter.getView(row, column, null, parent);
                parent.addView(cell, new LayoutParams(mAdapter.getWidth(column), mAdapter.getHeight(row)));
            }
            if (row != -1) {
                mBodyRows.addView(cells);
            }
        }
    }

    /** A sideways scroll view that keeps its partner at the same scroll position. */
    private static class SyncScrollView extends HorizontalScrollView {

        private HorizontalScrollView mPartner;

        SyncScrollView(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (mPartner != null) {
                // Only x is copied and y is held at 0; the partner's own callback echoes back here
                // with a position that has not changed.
                mPartner.scrollTo(l, 0);
            }
        }
    }
}
