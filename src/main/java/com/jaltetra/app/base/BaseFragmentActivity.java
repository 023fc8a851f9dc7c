/*
 * Every method here mirrors BaseActivity and delegates to its package-private static helpers
 * (header, parseError, checkOrRequestPermission), so both bases behave the same. The activity is
 * added to SchoolApplication's list in onCreate and removed in onDestroy, which keeps exit() from
 * touching destroyed activities.
 */
package com.jaltetra.app.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaltetra.app.network.ErrResponse;

import java.util.Map;

/**
 * The same base as BaseActivity for the activities that need the support FragmentManager. It does
 * not override onActivityResult, which subclasses declare both protected and public.
 */
public class BaseFragmentActivity extends FragmentActivity implements Response.ErrorListener {

    protected String TAG = getClass().getSimpleName();

    /**
     * Defaults to true and is only written to the onCreate log.
     */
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
        // Runs after super.onCreate, so the activity is listed only once it exists.
        SchoolApplication.getApplication().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so exit() never finishes an activity that is already
        // being torn down.
        SchoolApplication.getApplication().removeActivity(this);
        super.onDestroy();
    }

    protected Map<String, String> getHeader() {
        return BaseActivity.header(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Null when there was no response or the body was not readable JSON; that case falls back
        // to the generic NETWORK_ERROR toast.
        ErrResponse errResponse = BaseActivity.parseError(TAG, error);
        if (errResponse != null) {
            handleErrorResponse(errResponse);
        } else {
            Toast.makeText(this, BaseActivity.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    public void handleErrorResponse(ErrResponse errResponse) {
        // A null or empty server message falls back to NETWORK_ERROR.
        Toast.makeText(this, !TextUtils.isEmpty(errResponse.message) ? errResponse.message : BaseActivity.NETWORK_ERROR,
                Toast.LENGTH_SHORT).show();
    }

    protected void requestPermission(String permission, int requestCode, String rationale) {
        if (BaseActivity.checkOrRequestPermission(this, permission, requestCode, rationale)) {
            // When the permission is already held, the success callback runs synchronously inside
            // this call rather than later from onRequestPermissionsResult.
            requestPermissionSuccess(requestCode);
        }
    }

    public void requestPermissionSuccess(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only index 0 is read, because checkOrRequestPermission asks for one permission; an empty
        // array from a cancelled dialog calls nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestPermissionSuccess(requestCode);
        }
    }
}
