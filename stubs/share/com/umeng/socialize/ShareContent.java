/*
 * Stand-in for the umeng share SDK (com.umeng.socialize), which no registry serves. Only the
 * members the app calls exist: what one share target is sent.
 */
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {

    public String mTitle;
    public String mText;
    public UMImage mMedia;
    public String mTargetUrl;
}
