/*
 * Stand-in for the umeng share SDK (com.umeng.socialize), which no registry serves. Only the
 * members the app calls exist: an image given either as a URL or as a bitmap.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private final String mUrl;
    private final Bitmap mBitmap;

    public UMImage(Context context, String url) {
        mUrl = url;
        mBitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        mUrl = null;
        mBitmap = bitmap;
    }

    /** Null when the image was given as a bitmap. */
    public String getUrl() {
        return mUrl;
    }

    /** Null when the image was given as a URL. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
