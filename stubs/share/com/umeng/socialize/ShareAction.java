/*
 * Stand-in for the umeng share SDK (com.umeng.socialize), which no registry serves. Only the
 * members the app calls exist. open() hands the content to Android's own share sheet (an
 * ACTION_SEND chooser); the platform list is not offered, because the sheet lists whatever apps
 * can receive the content, and no listener is ever called, because the sheet reports no result.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ShareAction {

    private static final String TAG = "ShareAction";

    private final Activity mActivity;
    private SHARE_MEDIA[] mDisplayList = new SHARE_MEDIA[0];
    private ShareContent[] mContentList = new ShareContent[0];
    private UMImage mMedia;
    private UMShareListener[] mListenerList = new UMShareListener[0];

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
        return this;
    }

    /** One content per entry of the display list, in the same order. */
    public ShareAction setContentList(ShareContent... list) {
        mContentList = list;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mMedia = image;
        return this;
    }

    /** Kept only; the share sheet gives no result to report. */
    public ShareAction setListenerList(UMShareListener... list) {
        mListenerList = list;
        return this;
    }

    /**
     * Opens the share sheet. With a content list, the first content is sent as text/plain (its
     * title as the subject; its text and target URL as the text). With only an image, a bitmap is
     * written to a file and sent as image/*, and an image URL is sent as text.
     */
    public void open() {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (mContentList.length > 0) {
            ShareContent content = mContentList[0];
            send.setType("text/plain");
            if (!TextUtils.isEmpty(content.mTitle)) {
                send.putExtra(Intent.EXTRA_SUBJECT, content.mTitle);
            }
            send.putExtra(Intent.EXTRA_TEXT, join(content.mText, content.mTargetUrl));
        } else if (mMedia != null && mMedia.getBitmap() != null) {
            Uri uri = imageUri(mMedia.getBitmap());
            if (uri == null) {
                Log.v(TAG, "open: the image could not be written");
                return;
            }
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (mMedia != null && !TextUtils.isEmpty(mMedia.getUrl())) {
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, mMedia.getUrl());
        } else {
            Log.v(TAG, "open: nothing to share");
            return;
        }
        Log.v(TAG, "open for " + Arrays.toString(mDisplayList) + ", " + mListenerList.length + " listener(s)");
        try {
            mActivity.startActivity(Intent.createChooser(send, "分享到"));
        } catch (ActivityNotFoundException e) {
            Log.v(TAG, "open " + e.getMessage());
        }
    }

    private static String join(String text, String url) {
        if (TextUtils.isEmpty(url)) {
            return text != null ? text : "";
        }
        return TextUtils.isEmpty(text) ? url : text + " " + url;
    }

    /**
     * Writes the bitmap to a JPEG in the app's cache and returns a Uri other apps may read: the
     * media store's copy of it where there is one, since a file:// Uri may not leave the app on
     * Android 7 and later, and the file's own Uri otherwise.
     */
    private Uri imageUri(Bitmap bitmap) {
        File dir = mActivity.getExternalCacheDir() != null ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.v(TAG, "imageUri " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            String stored = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),
                    file.getAbsolutePath(), file.getName(), null);
            if (stored != null) {
                return Uri.parse(stored);
            }
        } catch (Exception e) {
            Log.v(TAG, "imageUri " + e.getMessage());
        }
        return Uri.fromFile(file);
    }
}
