/*
 * Builds one timeline post for the student whose id comes from the intent, and sends it. The date
 * starts at today and is kept in mOccurDate as seconds; the date picker can change it. Each picked
 * photo is compressed and uploaded on a worker thread, and the returned URL is appended to
 * mPost.content.imgs on the main thread before the grid is redrawn. submit checks for text or a
 * photo, copies the fields into mPost, and postTimelineRequest sends the post as JSON. The
 * progress dialog covers each upload and the post, and onErrorResponse closes it when the post
 * fails.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseFragmentActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.Upload;
import com.jaltetra.app.network.timeline.Timeline;
import com.jaltetra.app.network.timeline.Timeline_Post;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.FileUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.ImageUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.PhotoGirdView;
import com.jaltetra.app.view.ToolBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布留学生活
 * Extras: "name" (the student's name, for the title) and "id" (Long, the timeline student's id).
 * A post is its text, date (today unless picked), place and up to nine album photos. Each photo is
 * uploaded as soon as it is picked, so the post only carries the returned URLs. Send posts a
 * Timeline_Post to timeline/{id}; on success the screen returns RESULT_OK and closes.
 */
public class TimelineEditActivity extends BaseFragmentActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Crop.pickImage passes no request code of its own, so the pick arrives under Crop's code.
     */
    private static final int REQUEST_CODE_IMAGE = Crop.REQUEST_PICK;   // 调用相册图片
    /**
     * This limit is checked against mPost.content.imgs when the add button is tapped.
     */
    private static final int MAX_IMAGE_COUNT = 9;                       // 最多图片数
    /**
     * This is the longest side in pixels of the uploaded JPEG. It is used both to choose the
     * decode sample size and to set the final scale.
     */
    private static final int MAX_IMAGE_SIZE = 1280;                     // 上传图片最长边

    private ProgressDialog mDialog;             // 网络加载对话框
    private EditText mContentEdit;              // 内容
    private TextView mDateTv;                   // 日期
    private EditText mAddrEdit;                 // 地点
    private PhotoGirdView mImageGird;           // 图片

    /**
     * The id is read with a default of 0 when the extra is missing, and it forms the path
     * timeline/{id}.
     */
    private Long mStudentId;                    // 学生id
    /**
     * The date is stored in Unix seconds. The date picker multiplies it by 1000 to get back to the
     * milliseconds that Calendar uses.
     */
    private Long mOccurDate;                    // 日期，秒
    /**
     * The post being written. Its content.imgs holds the URLs the server returned for the uploaded
     * photos, in the order they were picked; it is only touched on the main thread.
     */
    private Timeline_Post mPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_edit);

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        mStudentId = intent.getLongExtra("id", 0);

        ToolBarView toolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        toolBar.getTitle().setText("发布" + (TextUtils.isEmpty(name) ? "" : name + "的") + "留学生活");
        toolBar.getOperator1().setOnClickListener(this);
        findViewById(R.id.ll_timeline_edit_date).setOnClickListener(this);
        findViewById(R.id.tv_timeline_edit_add_image).setOnClickListener(this);

        mContentEdit = (EditText) findViewById(R.id.et_timeline_edit_content);
        mDateTv = (TextView) findViewById(R.id.tv_timeline_edit_date);
        mAddrEdit = (EditText) findViewById(R.id.et_timeline_edit_addr);
        mImageGird = (PhotoGirdView) findViewById(R.id.ll_timeline_edit_image_gird);

        mDialog = new ProgressDialog(this);
        // The code reads content.imgs without a null check, starting with showImages just below
        // and the limit check on the add button.
        mPost = new Timeline_Post();

        // 默认今天
        setOccurDate(Calendar.getInstance());
        // The grid is hidden until the first photo has been uploaded.
        showImages();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_timeline_edit_date: {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mOccurDate * 1000);
                // The picker opens on the date already chosen.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                datePickerDialog.show(getSupportFragmentManager(), null);
            } break;
            case R.id.tv_timeline_edit_add_image:
                if (mPost.content.imgs.size() >= MAX_IMAGE_COUNT) {
                    Toast.makeText(this, "最多添加" + MAX_IMAGE_COUNT + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    // The album is read through the system picker, which needs no storage
                    // permission; the copies made for the upload live in the app's cache.
                    Crop.pickImage(this);
                }
                break;
            case R.id.iv_operator1:
                MobclickAgent.onEvent(this, "timeline_submit_click");
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_IMAGE:
                    if (data != null && data.getData() != null) {
                        // The upload starts straight from the picked URI; no crop step follows the
                        // pick here.
                        uploadImageRequest(data.getData());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * DatePicker选择回调方法
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Log.v(TAG, "year:" + year + " month:" + month + " day:" + day);
        // getInstance starts from now and set changes only the date, so the time of day stays at
        // the current time.
        Calendar calendar = Calendar.getInstance();
        // month is zero-based, as the picker gives it.
        calendar.set(year, month, day);
        setOccurDate(calendar);
    }

    private void setOccurDate(Calendar calendar) {
        // Integer division by 1000 drops the part below one second.
        mOccurDate = calendar.getTimeInMillis() / 1000;
        mDateTv.setText(StringUtil.getFullDate(mOccurDate));
    }

    private void showImages() {
        if (mPost.content.imgs.size() == 0) {
            mImageGird.setVisibility(View.GONE);
        } else {
            mImageGird.setVisibility(View.VISIBLE);
            // The grid is given the server URLs rather than local files, because the compressed
            // copies are deleted after each upload.
            mImageGird.setUrlImageList(mPost.content.imgs);
        }
    }

    /**
     * A post needs text or at least one photo; the place may be empty.
     */
    private void submit() {
        // The text is trimmed, so text made only of spaces counts as empty, and with no photo such
        // a post is refused.
        String text = mContentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text) && mPost.content.imgs.size() == 0) {
            Toast.makeText(this, "请输入内容或添加图片", Toast.LENGTH_SHORT).show();
            return;
        }
        ComUtil.hideSoftKeyboard(this, mContentEdit);
        mPost.content.text = text;
        // occur_date is sent in StringUtil.getFullDate form, as forwarded posts are.
        mPost.occur_date = StringUtil.getFullDate(mOccurDate);
        // The place is trimmed and is sent even when it is an empty string.
        mPost.occur_addr = mAddrEdit.getText().toString().trim();
        postTimelineRequest(mPost);
    }

    // 上传图片
    private void uploadImageRequest(final Uri uri) {
        // The dialog is shown on the main thread before the worker starts, and the UI callback
        // dismisses it.
        mDialog.show();
        // 此处耗时操作，Thread启动线程进行压缩和上传
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = SpHandler.getInstance(TimelineEditActivity.this).getString("token");
                Upload upload = null;
                String path = compressImage(uri);
                if (path != null) {
                    // 调用HttpUtil上传文件的方法，来获取返回内容
                    upload = HttpUtil.uploadImageWithPost(TimelineEditActivity.this, new File(path), token, false);
                    // 上传完成后，删除压缩的缓存图片，直接用返回的路径
                    FileUtil.deleteFile(path);
                }
                // The result is copied into a final local so that the UI runnable can read it.
                final Upload result = upload;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen is finishing, the result is dropped and no view is
                        // touched.
                        if (isFinishing()) {
                            return;
                        }
                        mDialog.dismiss();
                        if (result != null && !TextUtils.isEmpty(result.path)) {
                            Log.v(TAG, "上传成功！" + result.path);
                            mPost.content.imgs.add(result.path);
                            showImages();
                        } else {
                            Log.v(TAG, "上传失败！");
                            Toast.makeText(TimelineEditActivity.this, "图片上传失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the picked image into the cache, turns it upright by its EXIF orientation, scales it
     * to at most MAX_IMAGE_SIZE on its longer side and saves it as a JPEG of quality 50. Returns
     * that file's path, or null when the image cannot be read. Runs on the worker thread.
     */
    private String compressImage(Uri uri) {
        // A timestamped name keeps successive picks in separate cache files.
        File source = new File(getCacheDir(), "timeline_src_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The source is copied to a file first because the EXIF reader and decodeFile both
            // work from a path.
            OutputStream out = new FileOutputStream(source);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the image size without allocating any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), options);
            int sample = 1;
            // The sample size doubles while halving again still leaves the longest side at
            // MAX_IMAGE_SIZE or more. For a 4000 px side, 4000/2 = 2000 ≥ 1280 gives 2, and 4000/4
            // = 1000 < 1280 stops, so the image decodes at 2000 px and the matrix later scales by
            // 0.64. An unreadable file reports -1 sizes, which leaves the sample at 1.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_IMAGE_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            if (bitmap == null) {
                Log.v(TAG, "compressImage: cannot decode " + uri);
                return null;
            }

            // Rotation is read from the EXIF of the copied file. Scale is capped at 1, so small
            // images are never enlarged.
            int degree = ImageUtil.readDegree(source.getPath());
            float scale = Math.min(1f, (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (degree != 0 || scale < 1f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // Scaling comes before rotation, so the limit applies to the longer side whichever
                // way the image ends up turned.
                matrix.postRotate(degree);
                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return the same bitmap when nothing changes, so the original is
                // recycled only when a new bitmap was made.
                if (transformed != bitmap) {
                    bitmap.recycle();
                    bitmap = transformed;
                }
            }

            File target = new File(getCacheDir(), "timeline_" + System.currentTimeMillis() + ".jpg");
            OutputStream targetOut = new FileOutputStream(target);
            try {
                // The bitmap is recycled even if writing the JPEG fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, targetOut);
            } finally {
                targetOut.close();
                bitmap.recycle();
            }
            return target.getPath();
        } catch (IOException | SecurityException e) {
            Log.v(TAG, "compressImage " + e.getMessage());
            return null;
        } finally {
            // The source copy is deleted in every case, including the early returns. The target
            // file is left for the upload code, which deletes it after sending.
            FileUtil.deleteFile(source.getPath());
        }
    }

    /**
     * Body shape is {occur_addr, occur_date, content: {text, imgs: [...]}}, as the forward in
     * TimelineStudentDetailActivity sends it, without copy=1.
     */
    private void postTimelineRequest(final Timeline_Post post) {
        JSONObject jsonBody = null;
        try {
            Map<String, String> textMap = new HashMap<>();
            textMap.put("text", post.content.text);
            JSONObject contentObject = new JSONObject(textMap);
            // JSONArray builds "imgs" from the URL strings in list order, and an empty list gives
            // [].
            JSONArray imgJSONArray = new JSONArray(post.content.imgs);
            contentObject.put("imgs", imgJSONArray);
            Map<String, String> timelineMap = new HashMap<>();
            timelineMap.put("occur_addr", post.occur_addr);
            timelineMap.put("occur_date", post.occur_date);
            jsonBody = new JSONObject(timelineMap);
            jsonBody.put("content", contentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonBody != null) {
            Log.v(TAG, "body = " + jsonBody.toString());
            String url = HttpUtil.getUrl(this, "timeline/" + mStudentId, null);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.v(TAG, "onResponse = " + response.toString());
                            mDialog.dismiss();
                            // Any reply that parses into a Timeline counts as success. If the
                            // parse gives null, the screen stays open with the dialog already
                            // closed.
                            try {
                                Timeline timeline = GsonHandler.getInstance().
                                        parseJson2Obj(response.toString(), Timeline.class);
                                // Timeline不为空，表示发布成功
                                if (timeline != null) {
                                    Toast.makeText(TimelineEditActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    this) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getHeader();
                }
            };
            // 请求加入队列成功时显示加载框
            if (HttpUtil.addRequest(this, request)) {
                mDialog.show();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // Dismisses the dialog that was opened when the request was queued.
        mDialog.dismiss();
    }
}
