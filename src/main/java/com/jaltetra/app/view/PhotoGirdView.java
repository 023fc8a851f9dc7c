/*
 * Lays out a URL list as rows of three equal-width cells, each an ImageView that Picasso fills,
 * and passes a tap on with the cell's position in the list. Each setUrlImageList call first
 * removes all rows, and the listener is read only when a tap happens, so it may be set before or
 * after.
 */
package com.jaltetra.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 九宫格图片：每行三张，按给定顺序排列。
 * setUrlImageList rebuilds every cell, so the view can be reused in list rows. A tap reports the
 * index into the list given.
 */
public class PhotoGirdView extends LinearLayout {

    private static final int COLUMN_COUNT = 3;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private OnItemClickListener mOnItemClickListener;

    public PhotoGirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setUrlImageList(List<String> urls) {
        removeAllViews();
        if (urls == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Cells are 96 dp high with 2 dp margins on each side, turned into pixels with the screen
        // density.
        int height = (int) (96 * density);
        int margin = (int) (2 * density);
        LinearLayout row = null;
        for (int i = 0; i < urls.size(); i++) {
            // A row starts at indexes 0, 3, 6 and so on, so row is set before any image is added.
            if (i % COLUMN_COUNT == 0) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A final copy lets each listener keep its own index.
            final int index = i;
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(index);
                    }
                }
            });
            LayoutParams params = new LayoutParams(0, height, 1);
            params.setMargins(margin, margin, margin, margin);
            row.addView(image, params);
            Picasso.with(getContext()).load(urls.get(i)).into(image);
        }
        // Empty cells keep the last row's images as wide as the others.
        for (int i = urls.size(); i % COLUMN_COUNT != 0; i++) {
            // Filler cells: five URLs start the loop at 5 and add one blank View as cell 6, while
            // a multiple of three, zero included, adds none.
            LayoutParams params = new LayoutParams(0, height, 1);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new View(getContext()), params);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
