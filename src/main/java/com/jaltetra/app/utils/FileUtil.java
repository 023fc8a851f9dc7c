package com.jaltetra.app.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * function : 文件操作
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * 在外部存储的缓存目录新建一个空的jpg文件
     * The file is created with a unique name under Jaltetra/cache on external storage. If it
     * cannot be created the File is still returned, so a camera or crop can write to it.
     */
    public static File createTmpImageFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Jaltetra/cache");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.v(TAG, "mkdirs failed " + dir.getPath());
        }
        try {
            return File.createTempFile("IMG_", ".jpg", dir);
        } catch (IOException e) {
            Log.v(TAG, "createTmpImageFile " + e.getMessage());
            return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        }
    }

    /**
     * 删除文件，返回是否删除成功
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        boolean deleted = file.isFile() && file.delete();
        Log.v(TAG, "deleteFile " + path + " " + deleted);
        return deleted;
    }
}
