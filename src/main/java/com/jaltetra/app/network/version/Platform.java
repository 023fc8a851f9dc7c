/*
 * Release data for one platform: minimum version, description and download location, all as
 * strings.
 */
package com.jaltetra.app.network.version;

public class Platform {
    public String min_version;
    public String description;
    public String download;
}
