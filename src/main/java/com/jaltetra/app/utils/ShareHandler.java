/*
 * Opens the Umeng share panel for either a titled link or a single image. Each platform gets
 * content sized to its own limits. The singleton's constructor registers the WeChat and QQ app
 * credentials with PlatformConfig once, the first time getInstance runs, before any share. Both
 * share methods first check their inputs and show a toast instead of opening the panel when the
 * inputs are insufficient. The result listeners only log the outcome.
 */
package com.jaltetra.app.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareHandler {

    private static ShareHandler ourInstance;
    private static final String TAG = "ShareHandler";

    /**
     * These credentials are passed to PlatformConfig in configPlatforms.
     */
    private static final String WXAppID = "YOUR_WX_APP_ID";
    private static final String WXAppSecret = "YOUR_WX_APP_SECRET";
    private static final String QQAppID = "YOUR_QQ_APP_ID";
    private static final String QQAppKey = "YOUR_QQ_APP_KEY";

    public static ShareHandler getInstance() {
        if (ourInstance == null) {
            ourInstance = new ShareHandler();
        }
        return ourInstance;
    }

    /**
     * Creating the instance is what configures the platforms, so shares must go through
     * getInstance.
     */
    private ShareHandler() {
        configPlatforms();
    }

    private void configPlatforms() {
        PlatformConfig.setWeixin(WXAppID, WXAppSecret);
        PlatformConfig.setQQZone(QQAppID, QQAppKey);
    }

    public void shareUrlContent(Activity activity, String title, String content, String url, String imageUrl) {

        // All four values are required. If any is null or empty, the method shows a short toast
        // and returns without opening the panel.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content) || TextUtils.isEmpty(url) || TextUtils.isEmpty(imageUrl)) {
            Toast.makeText(activity, "资料完善中，暂不支持分享", Toast.LENGTH_SHORT).show();
            return;
        }

        ShareContent wx = new ShareContent();
        wx.mTitle = title;
        // WeChat text is cut to its first 140 characters. For example, a 200-character text keeps
        // characters 0 to 139.
        wx.mText = content.length() <= 140 ? content : content.substring(0, 140);
        wx.mMedia = new UMImage(activity, imageUrl);
        wx.mTargetUrl = url;

        ShareContent wxc = new ShareContent();
        wxc.mTitle = title;
        wxc.mText = content.length() <= 140 ? content : content.substring(0, 140);
        wxc.mMedia = new UMImage(activity, imageUrl);
        wxc.mTargetUrl = url;

        ShareContent qq = new ShareContent();
        // For QQ and QZone, the title is cut to 20 characters and the text to 30.
        qq.mTitle = title.length() <= 20 ? title : title.substring(0, 20);
        qq.mText = content.length() <= 30 ? content : content.substring(0, 30);
        qq.mMedia = new UMImage(activity, imageUrl);
        qq.mTargetUrl = url;

        ShareContent qzone = new ShareContent();
        qzone.mTitle = title.length() <= 20 ? title : title.substring(0, 20);
        qzone.mText = content.length() <= 30 ? content : content.substring(0, 30);
        qzone.mMedia = new UMImage(activity, imageUrl);
        qzone.mTargetUrl = url;

        // Email has no target URL, so the URL is appended to the body text instead.
        ShareContent mail = new ShareContent();
        mail.mTitle = title;
        mail.mText = content + " 点击查看详情：" + url;
        mail.mMedia = new UMImage(activity, imageUrl);

        // SMS carries text only, with the URL appended, and has no title or image.
        ShareContent msg = new ShareContent();
        msg.mText = content + " 点击查看详情：" + url;

        // There are six platforms, and the content objects passed to setContentList are given in
        // this same order, one per platform.
        SHARE_MEDIA [] dis = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.EMAIL,
                SHARE_MEDIA.SMS
        };

        new ShareAction(activity)
                .setDisplayList(dis)
                .setContentList(wx, wxc, qq, qzone, mail, msg)
                .setListenerList(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Log.v(TAG, "onResult1 " + share_media.toString());
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.v(TAG, "onError1 " + share_media.toString());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Log.v(TAG, "onCancel1 " + share_media.toString());
                    }
                }).open();
    }

    /**
     * Shares a single image, using the bitmap when one is given and the URL otherwise. The toast
     * appears only when both are missing.
     */
    public void shareImageContent(Activity activity, String imageUrl, Bitmap image) {
        if (TextUtils.isEmpty(imageUrl) && image == null) {
            Toast.makeText(activity, "图片分享失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }

        UMImage img = null;
        if (image != null) {
            img = new UMImage(activity, image);
        } else {
            img = new UMImage(activity, imageUrl);
        }

        // Image sharing offers four platforms, without QZone or SMS.
        SHARE_MEDIA [] dis = new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.EMAIL,
        };

        new ShareAction(activity)
                .setDisplayList(dis)
                .withMedia(img)
                .setListenerList(new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Log.v(TAG, "onResult2 " + share_media.toString());
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.v(TAG, "onError2 " + share_media.toString());
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Log.v(TAG, "onCancel2 " + share_media.toString());
                    }
                }).open();
    }

}
