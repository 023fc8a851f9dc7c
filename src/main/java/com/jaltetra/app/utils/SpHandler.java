/*
 * Wraps one private SharedPreferences file in a singleton and exposes typed put and get helpers
 * under a fixed set of key names. The first Context passed to getInstance opens the file, and
 * later calls get the same instance whatever context they pass. Every put goes through one shared
 * Editor and commits straight away.
 */
package com.jaltetra.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * function : 用于操作sp
 */
public class SpHandler {

    private static final String SP_NAME = "SP_SCHOOL_HULU";
    private SharedPreferences mSP;
    private SharedPreferences.Editor mEditor;
    private static SpHandler INSTANCE = null;

    /**
     * These are the key names callers pass to the put and get methods.
     */
    public static final String TOKEN = "token";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String ACCOUNT = "account";
    public static final String USER_UID = "user_uid";
    public static final String USER_ROLE = "user_role";
    public static final String USER_ID = "user_id";
    public static final String USER_ORG_ID = "user_org_id";
    public static final String USER_ORG_MEMBER_ID = "user_org_member_id";
    public static final String USER_ORG_MEMBER_M3 = "user_org_member_m3";
    public static final String USER_ORG_ROLES = "user_org_roles";

    public static final String IGNORE = "ignore";

    public static final String VERSION = "version";

    public static final String TIMELINE_TIME = "timeline_time";
    public static final String APPLY_TIME = "apply_time";
    public static final String MESSAGE_TIME = "message_time";

    public static final String TIMELINE_MARK = "timeline_mark";
    public static final String APPLY_MARK = "apply_mark";
    public static final String MESSAGE_MARK = "message_mark";

    public static final String PUSH_UNICAST = "push_unicast";

    public static SpHandler getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SpHandler(context);
        }
        return INSTANCE;
    }

    private SpHandler(Context context) {
        // The context is used only here and is not stored.
        mSP = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        mEditor = mSP.edit();
    }

    /**
     * commit writes synchronously and returns true only if the write to storage succeeded.
     */
    public boolean putString(String key, String value) {
        mEditor.putString(key, value);
        return mEditor.commit();
    }

    /**
     * Returns null when the key has never been set.
     */
    public String getString(String key) {
        return mSP.getString(key, null);
    }

    public boolean putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        return mEditor.commit();
    }

    /**
     * Returns false when the key is missing. Use the two-argument overload to choose a different
     * default.
     */
    public boolean getBoolean(String key) {
        return mSP.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSP.getBoolean(key, defValue);
    }

    public boolean putInteger(String key, Integer value) {
        mEditor.putInt(key, value);
        return mEditor.commit();
    }

    /**
     * A missing key reads as 0, which cannot be told apart from a stored 0.
     */
    public Integer getInteger(String key) {
        return mSP.getInt(key, 0);
    }

    public boolean putLong(String key, long value) {
        mEditor.putLong(key, value);
        return mEditor.commit();
    }

    /**
     * A missing key likewise reads as 0.
     */
    public Long getLong(String key) {
        return mSP.getLong(key, 0);
    }

}
