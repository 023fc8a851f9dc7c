package com.jaltetra.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.school.Media;
import com.jaltetra.app.utils.DataFormatUtil;
import com.jaltetra.app.view.PhotoGirdView;

import java.io.Serializable;
import java.util.List;

/**
 * 显示图片/视频列表，点击图片进入预览，点击视频调用系统播放
 */
public class PhotoListActivity extends BaseActivity {

    private PhotoGirdView mImageContainer;    // 图片网格控件
    private PhotoGirdView mVideoContainer;    // 视频网格控件
    private List<Media> mImageList;          // 图片集合
    private List<Media> mVideoList;          // 视频集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Unchecked casts; the sender must put List<Media> under both keys.
            mImageList = (List<Media>) bundle.getSerializable("media_image_list");
            mVideoList = (List<Media>) bundle.getSerializable("media_video_list");
            // 显示介绍信息
            ((TextView) findViewById(R.id.tv_photo_count)).setText(getString(R.string.photo_image_indicator, mImageList.size()));
            ((TextView) findViewById(R.id.tv_video_count)).setText(getString(R.string.photo_video_indicator, mVideoList.size()));
            // 加载图片、视频
            mImageContainer = (PhotoGirdView) findViewById(R.id.ll_image_gird_photo);
            // The grids receive string lists built by DataFormatUtil from the Media lists, so grid
            // positions follow list order.
            mVideoContainer = (PhotoGirdView) findViewById(R.id.ll_image_gird_video);
            // 将集合转为字符串集合，导入到GirdView中
            mImageContainer.setUrlImageList(DataFormatUtil.MediaList2StringList(mImageList));
            // 设置Listener
            mImageContainer.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    // The preview gets the full list and the tapped index, so it can start on that
                    // image and move to the others.
                    Intent intent = new Intent(PhotoListActivity.this, PhotoPreviewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("media_image_list", (Serializable) mImageList);
                    bundle.putInt("index", index);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mVideoContainer.setUrlImageList(DataFormatUtil.MediaList2StringList(mVideoList));
            mVideoContainer.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The grid position indexes mVideoList directly, relying on the grid keeping
                    // list order.
                    Media media = mVideoList.get(position);
                    // 调用系统视频播放
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String type = "video/*";
                    // media.path must parse as a Uri that a video player can open.
                    Uri uri = Uri.parse(media.path);
                    intent.setDataAndType(uri, type);
                    try {
                        // ActivityNotFoundException is caught, so having no player does not crash
                        // the page.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Without a video player on the phone, nothing happens.
                    }
                }
            });
        }
    }
}
