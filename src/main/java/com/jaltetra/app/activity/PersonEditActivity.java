/*
 * Lets the user edit their own profile and send it to the server. onCreate reads the stored user
 * for the uid kept in SpHandler and fills the form. Gender, country and phase come back from
 * ListSelectActivity, the birthday from a date picker, and the avatar from the gallery or camera.
 * The avatar is then cropped, rotated and uploaded on a worker thread, which sets mUpload. The
 * save button first copies the form into mUserInfo with getViewData, then posts it as JSON to
 * "user/personal". Back press uses isEdited plus a text-field comparison to decide whether to ask
 * before discarding.
 */
package com.jaltetra.app.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseFragmentActivity;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.dialog.PublicListDialog;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.network.Upload;
import com.jaltetra.app.network.user.Info;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.FileUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.ImageUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.view.CircleImageView;
import com.jaltetra.app.view.ToolBarView;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息编辑页
 */
public class PersonEditActivity extends BaseFragmentActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Crop.pickImage and Crop...start(this) pass no request code, so their results arrive under
     * the Crop library's own codes, which the last two constants are.
     */
    private static final int REQUEST_CODE_SELECT_LIST = 1005;  //列表Dialog
    /**
     * All four codes share one switch in onActivityResult, so they must be distinct compile-time
     * constants. A clash with Crop.REQUEST_PICK or Crop.REQUEST_CROP would not compile as
     * duplicate case labels.
     */
    private static final int REQUEST_CODE_CAMERA = 1006;       // 调用相机
    private static final int REQUEST_CODE_IMAGE = Crop.REQUEST_PICK;   // 调用相册图片
    private static final int REQUEST_CODE_CROP = Crop.REQUEST_CROP;    // 剪裁图片


    private ProgressDialog mDialog;             //网络加载对话框
    private CircleImageView mImageHead;         // 头像
    private EditText mInfoNameEdit;             // 昵称
    private TextView mInfoGenderTV;             // 性别   
    private TextView mInfoBirthTV;              // 生日
    private EditText mInfoQQEdit;               // QQ
    private EditText mInfoWechatEdit;           // 微信
    private EditText mInfoEmailEdit;            // 邮箱
    private EditText mInfoPhoneEdit;            // 手机
    private TextView mInfoAbroadCountryTV;      // 留学国家
    private TextView mInfoAbroadPhaseTV;        // 留学年级

    /**
     * Set only when the camera is chosen and ImageUtil reports an SD card; otherwise it is null,
     * and the camera result is then not cropped.
     */
    private File mTmpFile;       // 临时文件，拍照输出文件
    private DbUserInfo mUserInfo;     // 用户信息
    /**
     * Written by the upload thread and read by getViewData on the UI thread, so volatile makes the
     * write visible. It stays null until an upload succeeds, and then the stored header is left as
     * it was.
     */
    private volatile Upload mUpload;      // 文件上传返回实体类，若未修改过，不更新
    /**
     * Set by list picks, date picks and successful uploads, and also by onBackPressed when a text
     * field differs. Nothing resets it to false.
     */
    private volatile boolean isEdited = false; // 是否改动过


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 禁止本页面滑动返回
        setSupportSwipeBack(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info_edit);

        ((ToolBarView) findViewById(R.id.tool_bar_view)).getBack().setOnClickListener(this);
        ((ToolBarView) findViewById(R.id.tool_bar_view)).getOperator1().setOnClickListener(this);
        findViewById(R.id.ll_info_header).setOnClickListener(this);
        findViewById(R.id.ll_info_gender).setOnClickListener(this);
        findViewById(R.id.ll_info_birth).setOnClickListener(this);
        findViewById(R.id.ll_info_abroad_country).setOnClickListener(this);
        findViewById(R.id.ll_info_abroad_phase).setOnClickListener(this);

        mImageHead = (CircleImageView) findViewById(R.id.iv_info_head);
        mInfoNameEdit = (EditText) findViewById(R.id.et_info_name);
        mInfoGenderTV = (TextView) findViewById(R.id.tv_info_gender);
        mInfoBirthTV = (TextView) findViewById(R.id.tv_info_birth);
        mInfoQQEdit = (EditText) findViewById(R.id.et_info_qq);
        mInfoWechatEdit = (EditText) findViewById(R.id.et_info_wechat);
        mInfoEmailEdit = (EditText) findViewById(R.id.et_info_email);
        mInfoPhoneEdit = (EditText) findViewById(R.id.et_info_phone);
        mInfoAbroadCountryTV = (TextView) findViewById(R.id.tv_info_abroad_country);
        mInfoAbroadPhaseTV = (TextView) findViewById(R.id.tv_info_abroad_phase);

        mDialog = new ProgressDialog(this);

        // If no record exists for this uid, mUserInfo is null. setViewData and the save request
        // then do nothing, and back finishes at once.
        String uid = SpHandler.getInstance(this).getString("user_uid");
        mUserInfo = DataBaseUtil.getUserInfoByUid(uid);
        setViewData();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_info_header:
                MobclickAgent.onEvent(this, "info_head_click");
                // When permission is granted, requestPermissionSuccess is called, which opens the
                // avatar source dialog.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 222,
                        "此功能需要读取用户设备外部存储才能使用，本公司承诺此信息不作为任何其他用途，请用户放心使用");
                break;
            case R.id.ll_info_gender:
                // Only the map's labels are shown. The picked label is turned back into its key by
                // ComUtil.getKeyByValue in getViewData, so labels must be unique within each map.
                showListSelect(view.getId(), "性别", Arrays.asList(ConstUtil.genderMap().values().toArray()));
                break;
            case R.id.ll_info_birth:
                Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date, not the stored birthday, and reports to
                // onDateSet.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                datePickerDialog.show(getSupportFragmentManager(), null);
                break;
            case R.id.ll_info_abroad_country:
                showListSelect(view.getId(), "国家", Arrays.asList(ConstUtil.abroadCountryMap().values().toArray()));
                break;
            case R.id.ll_info_abroad_phase:
                showListSelect(view.getId(), "年级", Arrays.asList(ConstUtil.abroadPhaseMap().values().toArray()));
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            // getViewData must run first so that infoUpdateRequest reads the current form values
            // from mUserInfo rather than the loaded ones.
            case R.id.iv_operator1:
                getViewData();
                infoUpdateRequest();
                break;
            default:
                break;
        }
    }


    /**
     * 选择图片，需要申请访问Sd卡权限
     */
    @Override
    public void requestPermissionSuccess(int requestCode) {
        // The request code is not checked, so any granted permission handled here opens the
        // picker.
        showSelectDialog();
    }


    @Override
    public void onBackPressed() {
        // With no loaded record there is nothing to compare against, so the page closes without
        // asking.
        if (null == mUserInfo) {
            finish();
        } else {
            // 比较值是否修改过
            if (!mInfoNameEdit.getText().toString().equals(mUserInfo.getUser_name() != null ? mUserInfo.getUser_name() : "")
                    || !mInfoQQEdit.getText().toString().equals(mUserInfo.getUser_attribute_qq() != null ? mUserInfo.getUser_attribute_qq() : "")
                    || !mInfoWechatEdit.getText().toString().equals(mUserInfo.getUser_attribute_wechat() != null ? mUserInfo.getUser_attribute_wechat() : "")
                    || !mInfoEmailEdit.getText().toString().equals(mUserInfo.getUser_email() != null ? mUserInfo.getUser_email() : "")
                    || !mInfoPhoneEdit.getText().toString().equals(mUserInfo.getUser_tel() != null ? mUserInfo.getUser_tel() : "")) {
                // Only the five text fields are compared, with null stored values treated as "".
                // Gender, birthday, country, phase and avatar rely on the callbacks that set
                // isEdited. After a save attempt mUserInfo already holds the form values, so only
                // text changed since then counts.
                isEdited = true;
            }
            if (isEdited) {
                final PublicAlertDialog dialog = new PublicAlertDialog(this);
                dialog.setTitleText("温馨提示");
                dialog.setContentText("是否要放弃已编辑的信息？");
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_LIST:
                    // ListSelectActivity must return a SelectResult under "selectResult". Its tag
                    // is the view id passed to showListSelect, which routes the value to the right
                    // TextView.
                    SelectResult result = (SelectResult) data.getExtras().getSerializable("selectResult");
                    Log.v(TAG, result.tag + " " + result.index + " " + result.key + " " + result.vaule);
                    // 根据selectResult，判断点击的View
                    switch (result.tag) {
                        case R.id.ll_info_gender:
                            mInfoGenderTV.setText(result.vaule);
                            break;
                        case R.id.ll_info_abroad_country:
                            mInfoAbroadCountryTV.setText(result.vaule);
                            break;
                        case R.id.ll_info_abroad_phase:
                            mInfoAbroadPhaseTV.setText(result.vaule);
                            break;
                        default:
                            break;
                    }
                    // Marked as edited even if the user picked the value already shown.
                    isEdited = true;
                    break;
                case REQUEST_CODE_CAMERA:
                    // mTmpFile is null when no SD card was available, so nothing is cropped in
                    // that case.
                    if (mTmpFile != null) {
                        //如果拍照成功，开始裁剪
                        beginCrop(Uri.fromFile(mTmpFile));
                        //通知系统扫描文件
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mTmpFile)));
                    }
                    break;
                case REQUEST_CODE_IMAGE:
                    //从相册选择图片
                    if (data != null) {
                        // The picked image's Uri becomes the crop source; the crop result returns
                        // under REQUEST_CODE_CROP.
                        beginCrop(data.getData());
                    }
                    break;
                case REQUEST_CODE_CROP:
                    if (data != null) {
                        handleCrop(data);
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
        // DatePicker months are zero-based, hence +1, and nothing is zero-padded. For example,
        // month 2 and day 5 show as "...-3-5", and this text is saved as dob unchanged.
        mInfoBirthTV.setText(year + "-" + (month + 1) + "-" + day);
        isEdited = true;
    }

    private void setViewData() {
        if (mUserInfo != null) {
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_header())) {
                // The header URL is loaded only when non-empty; otherwise the layout's own image
                // stays.
                Picasso.with(this).load(mUserInfo.getUser_attribute_header()).placeholder(R.mipmap.default_head).into(mImageHead);
            }
            mInfoNameEdit.setText(mUserInfo.getUser_name());
            // The stored key is mapped to its label; a key missing from the map gives null,
            // leaving the field empty.
            mInfoGenderTV.setText(ConstUtil.genderMap().get(mUserInfo.getUser_attribute_gender()));
            mInfoBirthTV.setText(mUserInfo.getUser_attribute_dob());
            mInfoQQEdit.setText(mUserInfo.getUser_attribute_qq());
            mInfoWechatEdit.setText(mUserInfo.getUser_attribute_wechat());
            mInfoEmailEdit.setText(mUserInfo.getUser_email());
            mInfoPhoneEdit.setText(mUserInfo.getUser_tel());
            mInfoAbroadCountryTV.setText(ConstUtil.abroadCountryMap().get(mUserInfo.getUser_attribute_abroad_country()));
            mInfoAbroadPhaseTV.setText(ConstUtil.abroadPhaseMap().get(mUserInfo.getUser_attribute_abroad_phase()));
        }
    }

    private void getViewData() {
        if (mUserInfo != null) {
            // The uploaded path replaces the header only after a successful upload. If the upload
            // is still running when save is pressed, the old header is sent.
            if (mUpload != null) {
                mUserInfo.setUser_attribute_header(mUpload.path);
            }
            mUserInfo.setUser_name(mInfoNameEdit.getText().toString().trim());
            mUserInfo.setUser_attribute_qq(mInfoQQEdit.getText().toString().trim());
            mUserInfo.setUser_attribute_wechat(mInfoWechatEdit.getText().toString().trim());
            mUserInfo.setUser_email(mInfoEmailEdit.getText().toString().trim());
            mUserInfo.setUser_tel(mInfoPhoneEdit.getText().toString().trim());
            // Gender, country and phase are stored as keys found by reverse lookup of the
            // displayed label; the birthday is stored as displayed.
            mUserInfo.setUser_attribute_dob(mInfoBirthTV.getText().toString());
            mUserInfo.setUser_attribute_gender(ComUtil.getKeyByValue(mInfoGenderTV.getText().toString(), ConstUtil.genderMap()));
            mUserInfo.setUser_attribute_abroad_country(ComUtil.getKeyByValue(mInfoAbroadCountryTV.getText().toString(), ConstUtil.abroadCountryMap()));
            mUserInfo.setUser_attribute_abroad_phase(ComUtil.getKeyByValue(mInfoAbroadPhaseTV.getText().toString(), ConstUtil.abroadPhaseMap()));
        }
    }

    //更新AttributeRequest
    private void infoUpdateRequest() {
        if (mUserInfo != null) {
            Map<String, String> attributes = new HashMap<>();
            // Attributes are added only when non-empty, so a cleared attribute is left out of the
            // body rather than sent blank. The email, tel and name fields below are put
            // unconditionally.
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_dob())) {
                attributes.put("dob", mUserInfo.getUser_attribute_dob());
            }
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_gender())) {
                attributes.put("gender", mUserInfo.getUser_attribute_gender());
            }
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_wechat())) {
                attributes.put("wechat", mUserInfo.getUser_attribute_wechat());
            }
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_qq())) {
                attributes.put("qq", mUserInfo.getUser_attribute_qq());
            }
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_abroad_country())) {
                attributes.put("abroad_country", mUserInfo.getUser_attribute_abroad_country());
            }
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_abroad_phase())) {
                attributes.put("abroad_phase", mUserInfo.getUser_attribute_abroad_phase());
            }
            if (!TextUtils.isEmpty(mUserInfo.getUser_attribute_header())) {
                attributes.put("header", mUserInfo.getUser_attribute_header());
            }
            JSONObject attrParam = new JSONObject(attributes);
            Map<String, String> info = new HashMap<>();
            info.put("email", mUserInfo.getUser_email());
            info.put("tel", mUserInfo.getUser_tel());
            info.put("name", mUserInfo.getUser_name());
            JSONObject infoParam = new JSONObject(info);
            try {
                // Nests the attributes object under "attributes", inside the top-level object that
                // holds email, tel and name.
                infoParam.put("attributes", attrParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.v(TAG, "body = " + infoParam.toString());
            // Errors go to this activity's onErrorResponse, which dismisses the progress dialog.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, HttpUtil.getUrl(this, "user/personal", null), infoParam, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.v(TAG, "onResponse = " + response.toString());
                    mDialog.dismiss();
                    try {
                        // A null Info skips the local update but still sets RESULT_OK and
                        // finishes. A parse exception leaves the page open with the dialog already
                        // dismissed.
                        Info info = GsonHandler.getInstance().parseJson2Obj(response.toString(), Info.class);
                        // Info不为空，表示更新成功
                        if (info != null) {
                            Log.v(TAG, "onResponse: 更新成功，更新数据库 ");
                            ComUtil.updateInfo(PersonEditActivity.this, info);
                        }
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, PersonEditActivity.this) {
                // 设置请求头
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers come from the base class's getHeader.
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
        // Hides the spinner shown by infoUpdateRequest once the base class has handled the error.
        super.onErrorResponse(volleyError);
        mDialog.dismiss();
    }

    /**
     * 跳转列表Dialog选择，必须采用startActivityForResult启动
     *
     * @param tag   判断是通过Activity中哪个View调用的
     * @param title 列表的title
     * @param items 数据集合
     */
    private void showListSelect(int tag, String title, List<?> items) {
        // An empty or null list opens nothing.
        if (items != null && items.size() > 0) {
            Intent intent = new Intent(this, ListSelectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("tag", tag);
            bundle.putString("title", title);
            // Arrays.asList returns a serializable list, so the cast holds for every caller here.
            bundle.putSerializable("items", (Serializable) items);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_SELECT_LIST);
        }
    }

    /**
     * 弹出选择图片提示框
     */
    private void showSelectDialog() {
        final PublicListDialog dialog = new PublicListDialog(this);
        dialog.setItems(Arrays.asList(new String[]{"相册图片", "拍照"}));
        dialog.setTitleText("设置头像");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnItemSelectedListener(new PublicListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int tag, int index, String value, Integer key) {
                // Index 0 opens the gallery through Crop, whose result returns under
                // Crop.REQUEST_PICK; index 1 opens the camera.
                switch (index) {
                    case 0:
                        Crop.pickImage(PersonEditActivity.this);
                        break;
                    case 1:
                        //调用照相机
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Nothing happens when no app handles image capture.
                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                            if (ComUtil.isSdCardAvailable()) {
                                mTmpFile = FileUtil.createTmpImageFile();
                                //指定照片的输出地址
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
                            } else {
                                mTmpFile = null;
                                Log.v(TAG, "sd card is not available");
                            }
                            // The camera is started even without an output file, but its result is
                            // then skipped because mTmpFile is null.
                            startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * 开始剪裁图片
     */
    private void beginCrop(Uri source) {
        // Each crop writes to a new temporary file, limited to a square of at most 500 by 500; the
        // result returns under Crop.REQUEST_CROP.
        Uri destination = Uri.fromFile(FileUtil.createTmpImageFile());
        Crop.of(source, destination).asSquare().withMaxSize(500, 500).start(this);
    }

    /**
     * 处理剪裁后的图片
     */
    private void handleCrop(Intent data) {
        Uri uri = Crop.getOutput(data);
        // The cropped file is deleted after rotation below, so only rotatedPath remains on disk.
        String croppedPath = uri.getPath();
        // 旋转图片并压缩图片
        String rotatedPath = ImageUtil.saveImage(ImageUtil.rotateImage(croppedPath), 50);
        // 删除未旋转的图片
        FileUtil.deleteFile(croppedPath);
        // 将ImageView图片设置为选择的图片
        mImageHead.setImageURI(Uri.fromFile(new File(rotatedPath)));
        // The preview is shown at once; the server path arrives later in mUpload.
        uploadImageRequest(rotatedPath);
    }

    // 上传图片
    private void uploadImageRequest(final String rotatedPath) {
        // 此处耗时操作，Thread启动线程进行上传
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is read on the worker thread just before the upload.
                String token = SpHandler.getInstance(PersonEditActivity.this).getString("token");
                File file = new File(rotatedPath);
                if (file.exists()) {
                    // 调用HttpUtil上传文件的方法，来获取返回内容
                    mUpload = HttpUtil.uploadImageWithPost(PersonEditActivity.this, file, token, false);
                    // 上传完成后，删除压缩的缓存图片，直接用返回的路径
                    FileUtil.deleteFile(rotatedPath);
                    if (mUpload != null) {
                        Log.v(TAG, "上传成功！");
                        // Marking the page as edited makes back ask before discarding the new
                        // avatar.
                        isEdited = true;
                    } else {
                        Log.v(TAG, "上传失败！");
                    }
                }
            }
        }).start();
    }
}
