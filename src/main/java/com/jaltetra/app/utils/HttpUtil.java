package com.jaltetra.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jaltetra.app.R;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.network.Upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Builds request URLs from the server_url setting and queues requests on one app-wide Volley
 * queue. getUrl and addRequest may be called from worker threads.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    private static RequestQueue mRequestQueue;
    /**
     * The application the queue was made for. A new application (Robolectric makes one per test)
     * gets a new queue.
     */
    private static SchoolApplication mQueueOwner;

    /**
     * server_url + path, then "?k=v&k=v" with the values URL-encoded when params is non-empty.
     * A null params map means no query, so callers may append "&k=v" only after a non-empty one.
     */
    public static String getUrl(Context context, String path, Map<String, String> params) {
        StringBuilder url = new StringBuilder(context.getString(R.string.server_url)).append(path);
        if (params != null && !params.isEmpty()) {
            String separator = "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(param.getKey()).append('=').append(encode(param.getValue()));
                separator = "&";
            }
        }
        return url.toString();
    }

    /**
     * Returns false, and queues nothing, when there is no network. No callback follows then.
     */
    public static boolean addRequest(Context context, Request<?> request) {
        if (ComUtil.isNetworkAvailable(context) == 0) {
            Log.v(TAG, "no network, not sent: " + request.getUrl());
            return false;
        }
        getRequestQueue(context).add(request);
        return true;
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        SchoolApplication application = SchoolApplication.getApplication();
        if (mRequestQueue == null || mQueueOwner != application) {
            if (mRequestQueue != null) {
                mRequestQueue.stop();
            }
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            mQueueOwner = application;
        }
        return mRequestQueue;
    }

    /**
     * Posts the file as multipart/form-data (part "file") to "upload", on the caller's thread.
     * Returns the server's Upload, or null on any failure.
     */
    public static Upload uploadImageWithPost(Context context, File file, String token, boolean b) {
        // b: its meaning is not known from the callers (they pass false); it is accepted and unused.
        String boundary = "----" + UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl(context, "upload", null)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            OutputStream out = connection.getOutputStream();
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.v(TAG, "upload failed: " + code);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream response = connection.getInputStream();
            try {
                copy(response, body);
            } finally {
                response.close();
            }
            String json = body.toString("UTF-8");
            Log.v(TAG, "upload = " + json);
            return GsonHandler.getInstance().parseJson2Obj(json, Upload.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
