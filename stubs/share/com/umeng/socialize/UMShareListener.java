/*
 * Stand-in for the umeng share SDK (com.umeng.socialize), which no registry serves. The app
 * implements exactly these three methods. Android's share sheet reports no result, so the
 * stand-in never calls them.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
