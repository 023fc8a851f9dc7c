/*
 * Gives layouts a zoomable image preview whose behaviour comes entirely from the library
 * PhotoView.
 */
package com.jaltetra.app.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可缩放的图片预览，由 uk.co.senab.photoview.PhotoView 完成。
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    /**
     * Only the layout-inflation constructor exists, so code must pass an AttributeSet.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
