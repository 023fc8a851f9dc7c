/*
 * Stand-in for the umeng share SDK (com.umeng.socialize), which no registry serves. Only the
 * members the app calls exist. The keys are only recorded: Android's own share sheet needs none.
 */
package com.umeng.socialize;

public class PlatformConfig {

    public static String weixinId;
    public static String weixinSecret;
    public static String qqZoneId;
    public static String qqZoneKey;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    public static void setQQZone(String id, String key) {
        qqZoneId = id;
        qqZoneKey = key;
    }
}
