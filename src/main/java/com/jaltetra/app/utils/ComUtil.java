/*
 * Static helpers used across the app: keyboard control, storage and network checks, login state
 * kept in SpHandler preferences, list lookups, and intents for dialling and email. updateInfo and
 * logout work as a pair. updateInfo writes the user's ids, role and organisation flags to
 * preferences and inserts or updates the DbUserInfo row by uid. logout blanks those same keys plus
 * the token and several marker flags, then opens LoginActivity. isLogin reads back the token and
 * user_uid entries.
 */
package com.jaltetra.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.activity.LoginActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.database.DbUserInfoDao;
import com.jaltetra.app.network.school.Name_Value;
import com.jaltetra.app.network.school.School;
import com.jaltetra.app.network.user.Info;

import java.util.List;
import java.util.Map;

public class ComUtil {
    /**
     * 隐藏系统键盘
     */
    public static void hideSoftKeyboard(Context context) {
        // The context is the activity whose window holds the keyboard; a hidden keyboard stays
        // hidden.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token of the window's decor view is used, so the keyboard closes whichever view in
        // that window has focus.
        imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Context context, EditText editText) {
        // Unlike the one-argument overload, this uses the EditText's own window token; the context
        // only supplies the service, so it need not be an Activity.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 显示系统键盘
     */
    public static void showSoftKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example by
        // hideSoftKeyboard.
        imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
    }

    /**
     * @return 检测sdcard是否可用
     */
    public static boolean isSdCardAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
    }

    /**
     * @param context
     * @return 检查网络状态
     */
    public static int isNetworkAvailable(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: wifi; 2: cmwap mobile; 3: other mobile
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            result = 0;
        } else {
            // Scans the networks in array order and stops at the first connected Wi-Fi or mobile
            // one. If a connected mobile network comes before Wi-Fi, the result is 2 or 3, not 1.
            // Connected networks of any other type are skipped, and the result stays 0 if nothing
            // else matches.
            NetworkInfo[] netinfo = connectivityManager.getAllNetworkInfo();
            if (netinfo != null) {
                for (int i = 0; i < netinfo.length; i++) {
                    if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (netinfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            result = 1;
                            break;
                        } else if (netinfo[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                            String netMode = netinfo[i].getExtraInfo();
                            // The extra info is matched case-insensitively, so CMWAP:GSM gives 2;
                            // null or any other value gives 3.
                            if ((netMode != null) && ("cmwap".equalsIgnoreCase(netMode) || "cmwap:gsm".equalsIgnoreCase(netMode))) {
                                result = 2;
                            } else {
                                result = 3;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param context context
     * @return 用户登录状态
     */
    public static boolean isLogin(Context context) {
        // Both entries must be non-empty. logout sets both to an empty string, which makes this
        // return false.
        String token = SpHandler.getInstance(context).getString("token");
        String user_uid = SpHandler.getInstance(context).getString("user_uid");
        return (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user_uid));
    }

    public static boolean isBindPush(Context context) {
        // Returns false when the key was never stored; logout does not reset this key.
        return SpHandler.getInstance(context).getBoolean("push_unicast", false);
    }

    /**
     * @param school School
     * @return 是否有 StudentInfo
     */
    public static boolean isStudentInfo(School school) {
        // Checks race rates first, then grades, and returns true at the first entry with a
        // non-empty value. A null school, null or empty lists, or only blank values all give
        // false.
        if (school != null) {
            if (school.student_race_rate != null && school.student_race_rate.size() > 0) {
                for (Name_Value student_race : school.student_race_rate) {
                    if (!TextUtils.isEmpty(student_race.value)) {
                        return true;
                    }
                }
            }
            if (school.grade != null && school.grade.size() > 0) {
                for (Name_Value g : school.grade) {
                    if (!TextUtils.isEmpty(g.value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param list 列表
     * @param id   目标
     * @return 判断列表中是否包含相应 id
     */
    public static boolean isContainUser(List<Long> list, Long id) {
        // Compares with longValue, so equal numbers held in different Long objects match. For
        // example, list [3, 7] with id 7 gives true. The list, id and every element it reaches
        // must be non-null.
        boolean isContained = false;
        for (Long userId : list) {
            if (userId.longValue() == id.longValue()) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * @param list 列表
     * @param key  目标
     * @return 判断列表中是否包含相应 key
     */
    public static boolean isContainPrivilege(List<String> list, String key) {
        // Uses a substring test, not equality: key M3 matches M3 and also any longer string that
        // contains it. The list and its elements must be non-null.
        boolean isContained = false;
        for (String str : list) {
            if (str.contains(key)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * @param context 上下文
     * @param info    登录后用户信息
     */
    public static void updateInfo(Context context, Info info) {

        // Preferences are written first; the database row is then inserted or updated, matched by
        // uid.
        SpHandler.getInstance(context).putLong("user_id", info.id);
        SpHandler.getInstance(context).putString("user_uid", info.uid);
        SpHandler.getInstance(context).putInteger("user_role", info.role);
        // A missing org id is stored as 0, the same value logout writes.
        SpHandler.getInstance(context).putLong("user_org_id", info.org_id != null ? info.org_id : 0);
        // The roles list is turned into one string by DataFormatUtil; with no org member an empty
        // string is stored, as logout does.
        SpHandler.getInstance(context).putString("user_org_roles", info.org_member != null ? DataFormatUtil.NumberArray2String(info.org_member.roles) : "");
        SpHandler.getInstance(context).putLong("user_org_member_id", info.org_member != null ? info.org_member.id : 0);
        // True only when org_member exists and at least one of its privilege strings contains M3.
        SpHandler.getInstance(context).putBoolean("user_org_member_m3", info.org_member != null && ComUtil.isContainPrivilege(info.org_member.privilege, "M3"));

        DbUserInfoDao dbUserInfoDao = SchoolApplication.getDaoSession().getDbUserInfoDao();
        DbUserInfo dbUserInfo = DataFormatUtil.Info2DbUserInfo(info);
        // Reusing the existing row's id makes update overwrite that row instead of adding a second
        // row for the same uid.
        DbUserInfo oldDbUserInfo = DataBaseUtil.getUserInfoByUid(info.uid);
        if (oldDbUserInfo != null) {
            dbUserInfo.setId(oldDbUserInfo.getId());
            dbUserInfoDao.update(dbUserInfo);
        } else {
            dbUserInfoDao.insert(dbUserInfo);
        }
    }

    public static void logout(Context context) {
        // Ends the analytics profile before clearing local state.
        MobclickAgent.onProfileSignOff();
        // Resets every key that updateInfo writes, plus the token, the ignore flag and three
        // marker flags. The DbUserInfo row and push_unicast are left untouched.
        SpHandler.getInstance(context).putBoolean("ignore", false);
        SpHandler.getInstance(context).putString("token", "");
        SpHandler.getInstance(context).putLong("user_id", 0);
        SpHandler.getInstance(context).putString("user_uid", "");
        SpHandler.getInstance(context).putInteger("user_role", 0);
        SpHandler.getInstance(context).putLong("user_org_id", 0);
        SpHandler.getInstance(context).putString("user_org_roles", "");
        SpHandler.getInstance(context).putLong("user_org_member_id", 0);
        SpHandler.getInstance(context).putBoolean("user_org_member_m3", false);
        SpHandler.getInstance(context).putBoolean("message_mark", false);
        SpHandler.getInstance(context).putBoolean("apply_mark", false);
        SpHandler.getInstance(context).putBoolean("timeline_mark", false);
        // Only starts LoginActivity; it adds no intent flags and finishes no activity, so the
        // caller manages the back stack.
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * @param context
     * @return 检测当前程序版本
     */
    public static String getVersion(Context context) {
        // Returns the versionName of this app's own package. Any exception is printed and leaves
        // the empty string.
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void openCall(Context context, String tel) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            // Failures such as no app to handle the intent are printed, not thrown.
            Uri uri = Uri.parse("tel:" + tel);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openEmail(Context context, String email) {
        try {
            // ACTION_SENDTO with a mailto URI leaves the choice to apps that handle mailto.
            // Failures are caught and printed.
            Uri uri = Uri.parse("mailto:" + email);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int timeFromReference(Long time) {
        // time is in seconds and must be non-null, because the comparison unboxes it. Zero means
        // no reference and gives 0.
        if (0 == time)
            return 0;
        // Returns whole hours between now and the reference, either way round. For example, a time
        // 3.5 hours ago gives 12600 s / 3600 = 3.5, floored to 3. The multiply uses a double, so
        // large values do not overflow a long.
        return (int) Math.floor(Math.abs((System.currentTimeMillis() - time * 1000.0) / 1000.0) / 3600.0);
    }

    public static String getKeyByValue(String value, Map<String, String> map) {
        // Returns the first key whose value equals the argument, or an empty string if none does.
        // If several keys share the value, the map's iteration order decides which key is
        // returned. For example, {a=x} with value x gives a. value must be non-null.
        String result = "";
        for (String key : map.keySet()) {
            if (value.equals(map.get(key))) {
                result = key;
                break;
            }
        }
        return result;
    }
}
