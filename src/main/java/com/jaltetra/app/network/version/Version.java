package com.jaltetra.app.network.version;

/**
 * Either platform block may be null independently of the other.
 */
public class Version {
    public String version;         // 最新版本号
    public Platform android;       // Android 版本信息
    public Platform ios;           // IOS 版本信息
}
