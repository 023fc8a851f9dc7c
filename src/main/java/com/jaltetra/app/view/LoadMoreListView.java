package com.jaltetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

/**
 * 滑动到底部自动加载更多的ListView。
 * When the user scrolls so that the last item shows, onLoadMore() fires once and the footer
 * "加载中…" shows; isLoadingMore() stays true until onLoadMoreComplete(). Headers and the footer
 * do not count as items, so an empty list never asks for more.
 */
public class LoadMoreListView extends ObservableListView {

    private static final String TAG = "LoadMoreListView";

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoadingMore;
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /** Inside the footer, so the footer takes no height while hidden. */
    private View mFooterContent;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        content.setPadding(0, padding, 0, padding);
        content.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(context);
        text.setText("加载中…");
        text.setPadding(padding, 0, 0, 0);
        content.addView(text);
        content.setVisibility(GONE);
        mFooterContent = content;

        LinearLayout footer = new LinearLayout(context);
        footer.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                if (scrollState != SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a scroll the user makes asks for more, not a layout pass.
                if (mScrollState != SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd();
                }
            }
        });
    }

    private void loadMoreIfAtEnd() {
        int itemCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        int lastItem = getCount() - getFooterViewsCount() - 1;
        if (mOnLoadMoreListener != null && !mIsLoadingMore && itemCount > 0 && getLastVisiblePosition() >= lastItem) {
            Log.v(TAG, "onLoadMore");
            mIsLoadingMore = true;
            mFooterContent.setVisibility(VISIBLE);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /** true from onLoadMore() until onLoadMoreComplete() */
    public boolean isLoadingMore() {
        return mIsLoadingMore;
    }

    /** Ends the loading state and hides the footer; harmless when not loading. */
    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
        mFooterContent.setVisibility(GONE);
    }
}
