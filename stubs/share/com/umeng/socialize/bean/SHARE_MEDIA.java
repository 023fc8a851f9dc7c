/*
 * Stand-in for the umeng share SDK (com.umeng.socialize), which no registry serves. Only the
 * platforms the app names exist.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    EMAIL,
    SMS
}
