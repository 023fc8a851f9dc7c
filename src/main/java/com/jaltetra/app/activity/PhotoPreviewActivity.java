/*
 * Shows a swipeable full-screen gallery of Media images passed in the launching Intent, with a
 * toolbar title that tracks the current page and the total. The extras supply the list under
 * "media_image_list" and the starting page under "index", and onCreate wires the pager, its
 * PhotoPagerAdapter and the title from them. A toolbar click is stored in mClickView and first
 * goes through a storage permission request. requestPermissionSuccess then replays it through
 * handleOperation, which fetches the current image with a Volley ImageRequest and either shares or
 * saves it. Tapping a photo closes the screen.
 */
package com.jaltetra.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.squareup.picasso.Picasso;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.school.Media;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.ImageUtil;
import com.jaltetra.app.utils.ShareHandler;
import com.jaltetra.app.view.PhotoView;
import com.jaltetra.app.view.ToolBarView;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ToolBarView mToolBar;                // 工具栏
    private ViewPager mViewPager;                // 图片显示列表
    private PhotoPagerAdapter mAdapter;          // 图片显示适配器
    private List<Media> mMediaList;                 // 图片地址列表
    private ProgressDialog mDialog;              // 通用进度条对话框
    /**
     * The toolbar view clicked last, kept so handleOperation can act on it once the permission
     * result arrives; each click overwrites it.
     */
    private View mClickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Swipe-back is turned off before super.onCreate runs; on this screen horizontal swipes
        // move between photos.
        setSupportSwipeBack(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        Bundle bundle = getIntent().getExtras();
        // Views, listeners and the dialog are set up only when extras exist; without them nothing
        // on the screen is wired.
        if (bundle != null) {

            mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
            mToolBar.getOperator1().setOnClickListener(this);
            mToolBar.getOperator2().setOnClickListener(this);

            mMediaList = (List<Media>) bundle.getSerializable("media_image_list");
            int index = bundle.getInt("index");
            /* 显示图片 */
            mViewPager = (ViewPager) findViewById(R.id.photo_preview_view_pager);
            mViewPager.addOnPageChangeListener(this);
            // Keeps up to 10 pages on each side of the current one alive, so nearby photos are not
            // torn down and loaded again while swiping.
            mViewPager.setOffscreenPageLimit(10);
            mAdapter = new PhotoPagerAdapter(this);
            mViewPager.setAdapter(mAdapter);
            mAdapter.setItems(mMediaList);
            // The title starts at page 1. setCurrentItem below fires onPageSelected when the index
            // differs from 0, so index 3 of 8 pages redraws it with arguments 4 and 8, while index
            // 0 leaves it as is.
            String text = getString(R.string.photo_preview_indicator, 1, mViewPager.getAdapter().getCount());
            mToolBar.getTitle().setText(text);  // 更新工具栏标题
            mViewPager.setCurrentItem(index);

            mDialog = new ProgressDialog(this);
        }
    }

    @Override
    public void onClick(View view) {
        mClickView = view;
        // The click is not handled here; it waits until requestPermissionSuccess reports that the
        // request with code 222 succeeded.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 222,
                "此功能需要读取用户设备外部存储才能使用，本公司承诺此信息不作为任何其他用途，请用户放心使用");
    }

    @Override
    public void requestPermissionSuccess(int requestCode) {
        handleOperation(mClickView);
    }

    private void handleOperation(View view) {
        // Dispatches on the clicked button id: iv_operator2 saves the current page's image and
        // iv_operator1 shares it, and other ids do nothing. The pager index maps straight into
        // mMediaList because the adapter shows that same list.
        switch (view.getId()) {
            case R.id.iv_operator2:
                int index = mViewPager.getCurrentItem();
                String url = mMediaList.get(index).path;
                imageRequestForDown(url);
                break;
            case R.id.iv_operator1:
                index = mViewPager.getCurrentItem();
                url = mMediaList.get(index).path;
                imageRequestForShare(url);
                break;
        }
    }

    /* ******************
     * OnPageChangeListener
     * ****************** */

    public void onPageSelected(int position) {
        // Pager positions are zero-based, so position 0 in a five-photo list gives arguments 1 and
        // 5.
        String text = getString(R.string.photo_preview_indicator, position + 1, mViewPager.getAdapter().getCount());
        mToolBar.getTitle().setText(text);
    }

    /**
     * 发起图片分享请求
     *
     * @param url URL路径
     */
    private void imageRequestForShare(final String url) {
        // A null or empty path makes the button do nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The bitmap is requested at no more than 500 by 500 pixels, scaled CENTER_INSIDE to keep
        // its aspect ratio, in ARGB_8888.
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // A decoded bitmap is shared as an image. A null bitmap or a failed request falls
                // back to sharing the URL itself.
                if (response != null) {
                    ShareHandler.getInstance().shareImageContent(PhotoPreviewActivity.this, null, response);
                } else {
                    ShareHandler.getInstance().shareImageContent(PhotoPreviewActivity.this, url, null);
                }
            }
        }, 500, 500, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ShareHandler.getInstance().shareImageContent(PhotoPreviewActivity.this, url, null);
            }
        });

        imageRequest.shouldCache();
        HttpUtil.addRequest(PhotoPreviewActivity.this, imageRequest);
    }

    /**
     * 发起图片下载请求
     *
     * @param url URL路径
     */
    private void imageRequestForDown(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                if (response != null) {
                    // Saves the image at quality 100, then asks the media scanner to index the new
                    // file so the gallery picks it up. A null bitmap skips both the save and the
                    // success message.
                    String path = ImageUtil.saveImage(response, 100);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    Toast.makeText(PhotoPreviewActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed on success, on a null result and on error alike.
                mDialog.dismiss();
            }
        }, 500, 500, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
            }
        });

        imageRequest.shouldCache();
        // The progress dialog is shown only when HttpUtil.addRequest returns true, so a refused
        // request leaves no dialog waiting for a callback.
        if (HttpUtil.addRequest(PhotoPreviewActivity.this, imageRequest)) {
            mDialog.show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Builds one page view per Media. It keeps the caller's list reference, so the pages and
     * mMediaList index the same items.
     */
    static class PhotoPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;
        private Activity mActivity;
        private List<Media> mItems;

        public PhotoPagerAdapter(Context context) {
            // The context must be an Activity, because a photo tap calls finish on it; any other
            // context fails this cast.
            mActivity = (Activity) context;
            mInflater = LayoutInflater.from(context);
        }

        public void setItems(List<Media> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // A fresh page view is inflated every time, with no reuse. The view itself is returned
            // as the page key, which isViewFromObject compares by identity.
            View view = mInflater.inflate(R.layout.view_photo_preview_item, null);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_photo_preview_item);
            Picasso.with(mActivity).load(mItems.get(position).path).into(photoView);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // A single tap on the photo closes the preview.
                    mActivity.finish();
                }
            });
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
