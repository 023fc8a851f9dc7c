package com.jaltetra.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题吸顶的ListView。
 * Rows whose view type the adapter reports as pinned are section titles; once the current
 * section's title has scrolled off the top, a copy of it is drawn over the top of the list.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private PinnedSectionListAdapter mPinnedAdapter;
    private View mPinnedView;
    private int mPinnedViewType;
    private boolean mShadowVisible = true;
    private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0x40000000, 0x00000000 });

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether a thin shadow is drawn under the pinned title; on by default. */
    public void setShadowVisible(boolean visible) {
        mShadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
        mPinnedView = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (mPinnedAdapter == null || adapter == null || getChildCount() == 0) {
            return;
        }
        // The section of the first visible row: the nearest pinned row at or above it.
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !mPinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        int viewType = adapter.getItemViewType(section);
        mPinnedView = adapter.getView(section, viewType == mPinnedViewType ? mPinnedView : null, this);
        mPinnedViewType = viewType;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        mPinnedView.draw(canvas);
        if (mShadowVisible) {
            int height = mPinnedView.getHeight();
            mShadow.setBounds(0, height, width, height + (int) (4 * getResources().getDisplayMetrics().density));
            mShadow.draw(canvas);
        }
        canvas.restore();
    }
}
