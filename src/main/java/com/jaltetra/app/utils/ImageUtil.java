/*
 * Bitmap helpers. blurImage shrinks an ImageView's bitmap and runs a two-pass box blur over its
 * pixel array. saveImage writes a bitmap as a JPEG into a folder of the public pictures directory.
 * rotateImage decodes a file and turns it upright using readDegree's reading of the EXIF
 * orientation. The blur works on an int ARGB array: boxBlur calls blurLine once per direction, and
 * index and clamp map line positions to array slots.
 */
package com.jaltetra.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * function : 图片处理（模糊、保存、旋转）
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * 模糊ImageView当前的图片
     * The view's bitmap is scaled down by downscale, box-blurred with the given radius and set
     * back as a new bitmap; the original bitmap is left untouched, since other views may show it.
     * Does nothing when the view holds no bitmap.
     */
    public static void blurImage(Context context, ImageView view, int radius, int downscale) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            Log.v(TAG, "blurImage: no bitmap");
            return;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        // A downscale below 1 is treated as 1, and each side keeps at least 1 pixel. Example: a
        // 1000x600 bitmap with downscale 8 becomes 125x75.
        int scale = Math.max(1, downscale);
        int width = Math.max(1, source.getWidth() / scale);
        int height = Math.max(1, source.getHeight() / scale);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // A negative radius becomes 0, which boxBlur treats as no blur, so the downscaled copy is
        // shown as it is.
        boxBlur(pixels, width, height, Math.max(0, radius));
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        view.setImageDrawable(new BitmapDrawable(context.getResources(), blurred));
    }

    /**
     * 横向、纵向各做一次均值模糊，边缘取最近的像素
     */
    private static void boxBlur(int[] pixels, int width, int height, int radius) {
        if (radius == 0) {
            return;
        }
        int[] tmp = new int[pixels.length];
        // The horizontal pass writes into tmp and the vertical pass reads tmp back into pixels.
        // The result ends up in the caller's array, and neither pass reads a value it has already
        // overwritten.
        blurLine(pixels, tmp, width, height, radius, true);
        blurLine(tmp, pixels, width, height, radius, false);
    }

    private static void blurLine(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Example: radius 2 gives a window of 5 pixels, which is the divisor for each channel sum.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // Running sums of the four 8-bit channels over the current window; alpha uses an
            // unsigned shift so it stays in 0..255.
            int a = 0, r = 0, g = 0, b = 0;
            // The window starts centred on position 0, edge pixels repeated.
            for (int k = -radius; k <= radius; k++) {
                int p = in[index(line, clamp(k, length), width, horizontal)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel sum is at most 255 times the window size, so each average fits in 8
                // bits when it is repacked.
                out[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // The window slides one step: it drops the pixel at i - radius and adds the one at
                // i + radius + 1, both clamped. Example with radius 1 and length 4 at i = 3: the
                // leaving pixel is 2, and the entering position 5 clamps to 3.
                int leaving = in[index(line, clamp(i - radius, length), width, horizontal)];
                int entering = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // Horizontal lines are rows (line * width + i) and vertical lines are columns (i * width +
        // line) of the same row-major array.
        return horizontal ? line * width + i : i * width + line;
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * 将图片以JPEG保存到外部存储的Pictures/Jaltetra目录，返回文件路径
     * Returns null when the bitmap is null or the file cannot be written.
     */
    public static String saveImage(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            Log.v(TAG, "saveImage: bitmap is null");
            return null;
        }
        // Files go under the shared Pictures directory. A failed mkdirs is only logged, and
        // opening the file below then throws, so the method returns null.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jaltetra");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.v(TAG, "mkdirs failed " + dir.getPath());
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // quality is passed straight to JPEG compression. The stream is flushed before the
            // path is returned and is closed in finally.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            Log.v(TAG, "saveImage " + file.getPath());
            return file.getPath();
        } catch (IOException e) {
            Log.v(TAG, "saveImage " + e.getMessage());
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
    }

    /**
     * 按EXIF方向旋转图片
     * Returns the decoded bitmap as it is when there is no orientation to apply, and null when the
     * file cannot be decoded.
     */
    public static Bitmap rotateImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.v(TAG, "rotateImage: cannot decode " + path);
            return null;
        }
        int degree = 0;
        try {
            degree = readDegree(path);
        } catch (IOException e) {
            Log.v(TAG, "rotateImage " + e.getMessage());
        }
        // A degree of 0, including when EXIF could not be read, returns the decoded bitmap without
        // copying it.
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 or 270 degrees the width and height swap. The source is recycled only when
        // createBitmap made a new object, because it may return the same one.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * The clockwise rotation, 0, 90, 180 or 270, that the file's EXIF orientation asks for.
     */
    public static int readDegree(String path) throws IOException {
        // A missing orientation tag reads as ORIENTATION_NORMAL, and flipped or unknown values
        // fall through to 0.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
