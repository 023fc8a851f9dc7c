package com.jaltetra.app.base;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.jaltetra.app.database.DaoMaster;
import com.jaltetra.app.database.DaoSession;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The application class named in the manifest. It registers the device for push, opens the local
 * database and keeps track of the open activities so that exit() can close them all.
 */
public class SchoolApplication extends Application {

    private static final String TAG = "SchoolApplication";
    private static final String DB_NAME = "school-db";

    private static SchoolApplication mApplication;
    private static DaoSession mDaoSession;

    private final List<Activity> mActivities = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set again on every onCreate. Robolectric builds a new application for
        // each test in the same class loader, and the old session's database is gone by then.
        mApplication = this;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DB_NAME, null);
        mDaoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        // MainActivity reads the registration id and binds it to the user once logged in.
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.v(TAG, "push register success, device token = " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.v(TAG, "push register failure: " + s + " " + s1);
            }
        });
    }

    public static SchoolApplication getApplication() {
        return mApplication;
    }

    public static DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Called by the base activities in onCreate.
     */
    void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    /**
     * Called by the base activities in onDestroy.
     */
    void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every activity that is still open. The list is copied first, because a finishing
     * activity removes itself from it.
     */
    public void exit() {
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
