package com.jaltetra.app.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.SpHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the plain activities. It registers the activity with SchoolApplication, supplies the auth
 * header, turns Volley errors into a toast and wraps the runtime permission request.
 */
public class BaseActivity extends Activity implements Response.ErrorListener {

    /**
     * Shown when the server gave no readable error body, for example when it could not be reached.
     */
    static final String NETWORK_ERROR = "网络连接失败，请稍后重试";

    protected String TAG = getClass().getSimpleName();

    private boolean mSupportSwipeBack = true;

    /**
     * Call before super.onCreate. The flag is only stored and read: the app has no swipe-back
     * library.
     */
    protected void setSupportSwipeBack(boolean supportSwipeBack) {
        mSupportSwipeBack = supportSwipeBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate, swipe back " + mSupportSwipeBack);
        SchoolApplication.getApplication().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        SchoolApplication.getApplication().removeActivity(this);
        super.onDestroy();
    }

    protected Map<String, String> getHeader() {
        return header(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        ErrResponse errResponse = parseError(TAG, error);
        if (errResponse != null) {
            handleErrorResponse(errResponse);
        } else {
            Toast.makeText(this, NETWORK_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the server's message. Subclasses match the messages they know and call this for the
     * rest, including a null message.
     */
    public void handleErrorResponse(ErrResponse errResponse) {
        Toast.makeText(this, !TextUtils.isEmpty(errResponse.message) ? errResponse.message : NETWORK_ERROR,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls requestPermissionSuccess(requestCode) at once when the permission is held, otherwise
     * asks for it and calls it from onRequestPermissionsResult once granted.
     */
    protected void requestPermission(String permission, int requestCode, String rationale) {
        if (checkOrRequestPermission(this, permission, requestCode, rationale)) {
            requestPermissionSuccess(requestCode);
        }
    }

    public void requestPermissionSuccess(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestPermissionSuccess(requestCode);
        }
    }

    /**
     * The headers every authorised request sends: "Authorization: Bearer <token>" once a token is
     * stored, otherwise none.
     */
    static Map<String, String> header(Context context) {
        Map<String, String> headers = new HashMap<>();
        String token = SpHandler.getInstance(context).getString("token");
        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /**
     * Reads the server's error body {"name","message","code","status"}. Returns null when there is
     * no response or its body cannot be parsed.
     */
    static ErrResponse parseError(String tag, VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            Log.v(tag, "onErrorResponse without response: " + error);
            return null;
        }
        try {
            String body = new String(error.networkResponse.data, "UTF-8");
            Log.v(tag, "onErrorResponse " + error.networkResponse.statusCode + " = " + body);
            return GsonHandler.getInstance().parseJson2Obj(body, ErrResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true when the permission is already held. Otherwise shows the rationale when Android
     * asks for one, requests the permission and returns false.
     */
    static boolean checkOrRequestPermission(Activity activity, String permission, int requestCode, String rationale) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
