/*
 * Loads one school by GET on school/{uid} when the screen is created, parses the reply into
 * mSchool and only then builds the page. Until that happens onClick ignores every tap, and a bad
 * reply or a network error shows the empty view instead. initView fills three row containers
 * through addRow, which drops empty values, and sets the favourite and compare buttons from
 * mSchool and the local comparison table. The favourite button POSTs the uid and replaces
 * mSchool.fav_user with the reply, while the compare button inserts a record into the local
 * database. Results from the login and compare-list screens either reload the school or refresh
 * only the compare button, so the buttons match what changed there.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.model.GradePie;
import com.jaltetra.app.model.RaceChart;
import com.jaltetra.app.network.school.Eng_Chs;
import com.jaltetra.app.network.school.Key_Code;
import com.jaltetra.app.network.school.Media;
import com.jaltetra.app.network.school.Name_Value;
import com.jaltetra.app.network.school.School;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.DataFormatUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.ShareHandler;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one school, fetched by the "school_uid" extra: its names, logo and place, its facts as
 * label and value rows, the student figures when there are any, and its texts. From here the user
 * can favourite the school, add it to the comparison, open the comparison list, the photos and the
 * admissions, and share it. RESULT_OK is set once the favourite changed, so a list of favourites
 * opened this screen for result can reload.
 */
public class SchoolDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult uses these request codes to choose between reloading the whole school after
     * a login and refreshing only the compare button.
     */
    private static final int REQUEST_CODE_LOGIN = 1001;
    private static final int REQUEST_CODE_COMPARE = 1009;

    /**
     * Sent after a favourite changed, with extra "refresh_reason" = "favorite", so the mine page
     * reloads its count.
     */
    private static final String BROADCAST_ACTION_REFRESH = "com.jaltetra.app.refresh";

    /**
     * This is the uid from the launching intent, and it forms the request path school/{uid} for
     * every load and reload.
     */
    private String mSchoolUid;
    /**
     * This stays null until a reply with a name arrives. onClick and onErrorResponse both test it
     * to tell a loaded page from one that is still loading or has failed.
     */
    private School mSchool;

    private ToolBarView mToolBar;
    private View mEmptyView;
    private View mContent;
    private TextView mFavorite;
    private TextView mCompare;
    /**
     * The dialog is shown only for the favourite POST; the load never shows it.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_detail);

        mSchoolUid = getIntent().getStringExtra("school_uid");

        mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        mToolBar.getOperator1().setOnClickListener(this);

        mEmptyView = findViewById(R.id.empty_view);
        mContent = findViewById(R.id.sv_school_detail);
        // The content stays hidden until initView runs, so the empty view is what shows during the
        // first load.
        mContent.setVisibility(View.GONE);

        mFavorite = (TextView) findViewById(R.id.tv_school_detail_favorite);
        mFavorite.setOnClickListener(this);
        mCompare = (TextView) findViewById(R.id.tv_school_detail_compare);
        mCompare.setOnClickListener(this);
        findViewById(R.id.tv_school_detail_compare_list).setOnClickListener(this);
        findViewById(R.id.tv_school_detail_photo).setOnClickListener(this);
        findViewById(R.id.tv_school_detail_recruit).setOnClickListener(this);

        mDialog = new ProgressDialog(this);

        schoolRequest();
    }

    @Override
    public void onClick(View v) {
        // Nothing can be done with the school before it is loaded.
        if (mSchool == null)
            return;
        switch (v.getId()) {
            case R.id.iv_operator1:
                MobclickAgent.onEvent(this, "school_detail_share_click");
                // The title and description go through formatText, so a school with no Chinese
                // text still shares its English name.
                ShareHandler.getInstance().shareUrlContent(this, formatText(mSchool.name),
                        formatText(mSchool.description), mSchool.official_site, mSchool.logo);
                break;
            case R.id.tv_school_detail_favorite:
                MobclickAgent.onEvent(this, "school_detail_favorite_click");
                // A guest is sent to log in first. The RESULT_OK from that screen reloads the
                // school rather than toggling the favourite, so the user must tap again after
                // logging in.
                if (ComUtil.isLogin(this)) {
                    favoriteRequest();
                } else {
                    startActivityForResult(new Intent(this, LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
            case R.id.tv_school_detail_compare:
                MobclickAgent.onEvent(this, "school_detail_compare_click");
                addCompare();
                break;
            case R.id.tv_school_detail_compare_list:
                MobclickAgent.onEvent(this, "school_detail_compare_list_click");
                startActivityForResult(new Intent(this, CompareListActivity.class), REQUEST_CODE_COMPARE);
                break;
            case R.id.tv_school_detail_photo:
                MobclickAgent.onEvent(this, "school_detail_photo_list_click");
                // PhotoListActivity counts both lists, so neither may be null.
                Intent photoIntent = new Intent(this, PhotoListActivity.class);
                Bundle photoBundle = new Bundle();
                photoBundle.putSerializable("media_image_list", (Serializable) (mSchool.media_image != null ? mSchool.media_image : new ArrayList<Media>()));
                photoBundle.putSerializable("media_video_list", (Serializable) (mSchool.media_video != null ? mSchool.media_video : new ArrayList<Media>()));
                photoIntent.putExtras(photoBundle);
                startActivity(photoIntent);
                break;
            case R.id.tv_school_detail_recruit:
                MobclickAgent.onEvent(this, "school_detail_recruit_click");
                // Admissions open only when authorized has entries. The output of
                // DataFormatUtil.formatRecruit is passed to RecruitActivity as the "authorized"
                // extra.
                if (mSchool.authorized != null && mSchool.authorized.size() > 0) {
                    Intent recruitIntent = new Intent(this, RecruitActivity.class);
                    Bundle recruitBundle = new Bundle();
                    recruitBundle.putSerializable("authorized", (Serializable) DataFormatUtil.formatRecruit(mSchool.authorized));
                    recruitIntent.putExtras(recruitBundle);
                    startActivity(recruitIntent);
                } else {
                    Toast.makeText(this, "暂无招生信息", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login or compare-list screen that was cancelled changes nothing here, so only
        // RESULT_OK is acted on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_LOGIN:
                    // Reloaded so the favourite shows the state of the user now logged in.
                    schoolRequest();
                    break;
                case REQUEST_CODE_COMPARE:
                    // The school may have been removed from the comparison there.
                    initCompare();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A non-empty msg is shown as plain text. A null or empty msg shows the text as a tap target
     * that shows the progress bar and loads the school again.
     */
    private void showEmptyView(String msg) {
        // The message case and the retry case both start from the same state: content hidden,
        // spinner hidden and text shown.
        mContent.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
        mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(msg)) {
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(msg);
        } else {
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While retrying, the spinner replaces the text. The next call to
                    // showEmptyView or initView decides what shows once the reply arrives.
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    schoolRequest();
                }
            });
        }
    }

    private void initView() {
        mEmptyView.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);

        // formatText puts Chinese first and falls back to English, so the title is never null,
        // even when only one language is present.
        mToolBar.getTitle().setText(formatText(mSchool.name));

        ImageView logo = (ImageView) findViewById(R.id.iv_school_detail_logo);
        // When there is no logo URL, the ImageView keeps what the layout gives it. Picasso shows
        // default_logo both while the logo loads and if it fails.
        if (!TextUtils.isEmpty(mSchool.logo)) {
            Picasso.with(this).load(mSchool.logo).placeholder(R.mipmap.default_logo)
                    .error(R.mipmap.default_logo).into(logo);
        }
        ((TextView) findViewById(R.id.tv_school_detail_chs)).setText(mSchool.name != null ? mSchool.name.zh_CN : "");
        ((TextView) findViewById(R.id.tv_school_detail_eng)).setText(mSchool.name != null ? mSchool.name.en_US : "");

        // 国家 州 城市
        String place = "";
        // The place joins country, state and city with single spaces, and trim removes the leading
        // space left by a missing country. For example, a null state with country 美国 and city 波士顿
        // gives "美国 波士顿".
        if (mSchool.country != null)
            place += formatText(mSchool.country.name);
        if (mSchool.state != null)
            place += " " + formatText(mSchool.state.name);
        if (mSchool.city != null)
            place += " " + formatText(mSchool.city.name);
        ((TextView) findViewById(R.id.tv_school_detail_place)).setText(place.trim());

        // Both buttons are refreshed on every load, which is how a reload after login comes to
        // show the new user's favourite state.
        initFavorite();
        initCompare();

        // 基本信息
        LinearLayout base = (LinearLayout) findViewById(R.id.ll_school_detail_base);
        // Each container is cleared first because initView runs again after every successful
        // reload; without this, the rows would be added twice.
        base.removeAllViews();
        addRow(base, "中文名称", mSchool.name != null ? mSchool.name.zh_CN : null);
        addRow(base, "英文名称", mSchool.name != null ? mSchool.name.en_US : null);
        addRow(base, "所在地区", place.trim());
        addRow(base, "学校地址", formatText(mSchool.address));
        // A level of 1 shows as 大学, and any other non-null value shows as 中学.
        addRow(base, "学段", mSchool.level == null ? null : (mSchool.level == 1 ? "大学" : "中学"));
        // The four code rows map a server code through ConstUtil.codeMap. A code missing from the
        // map gives null, so addRow leaves that row out.
        addRow(base, "学生性别", getCode(mSchool.type));
        addRow(base, "学校性质", getCode(mSchool.type_public));
        addRow(base, "住宿方式", getCode(mSchool.lodging));
        addRow(base, "宗教背景", getCode(mSchool.religion));
        addRow(base, "学校排名", mSchool.rank == null ? null : mSchool.rank.toString());
        addRow(base, "建校时间", TextUtils.isEmpty(mSchool.school_birth) ? null : mSchool.school_birth + "年");
        addRow(base, "校园面积", mSchool.acreage == null ? null : mSchool.acreage + "英亩");
        addRow(base, "学校年级", mSchool.grade_text);
        addRow(base, "在校人数", TextUtils.isEmpty(mSchool.student_num) ? null : mSchool.student_num + "人");
        addRow(base, "中国学生", mSchool.chinese_student_num == null ? null : mSchool.chinese_student_num + "人");
        addRow(base, "国际学生", mSchool.international_student_rate == null || mSchool.international_student_rate <= 0 ? null : "1 : " + mSchool.international_student_rate);
        addRow(base, "师生比例", TextUtils.isEmpty(mSchool.teacher_student_rate) ? null : "1 : " + mSchool.teacher_student_rate);
        // enroll_rate is a fraction that is turned into a rounded percent. For example, 0.236
        // becomes 23.6 + 0.5 = 24.1, which is cast to 24 and shown as "24%".
        addRow(base, "录取率", mSchool.enroll_rate == null ? null : (int) (mSchool.enroll_rate * 100.0f + 0.5f) + "%");
        addRow(base, "托福", mSchool.toefl == null ? null : mSchool.toefl.toString());
        addRow(base, "雅思", mSchool.ielts == null ? null : mSchool.ielts.toString());
        addRow(base, "SAT", mSchool.sat);
        addRow(base, "SSAT Code", mSchool.ssat_code);
        addRow(base, "TOEFL Code", mSchool.toefl_code);
        // has_esl is tested for null, so null hides the row, while false still shows 不提供.
        addRow(base, "ESL课程", mSchool.has_esl == null ? null : (mSchool.has_esl ? "提供" : "不提供"));
        addRow(base, "毕业时间", formatText(mSchool.graduation));
        addRow(base, "学期时间", formatText(mSchool.semester_date));
        addRow(base, "官网", mSchool.official_site);

        // 学生信息
        LinearLayout student = (LinearLayout) findViewById(R.id.ll_school_detail_student);
        student.removeAllViews();
        // ComUtil.isStudentInfo decides whether the section title and its container are shown or
        // hidden together. Inside the section, each group of rows appears only when its source
        // list has entries.
        if (ComUtil.isStudentInfo(mSchool)) {
            findViewById(R.id.tv_school_detail_student_title).setVisibility(View.VISIBLE);
            student.setVisibility(View.VISIBLE);
            if (mSchool.student_race_rate != null && mSchool.student_race_rate.size() > 0) {
                // Race2RaceChart turns the race list into the five rates, and each rate is shown
                // as a percent row.
                RaceChart raceChart = DataFormatUtil.Race2RaceChart(mSchool.student_race_rate);
                addRow(student, "白人", raceChart.whiteRate + "%");
                addRow(student, "黑人", raceChart.blackRate + "%");
                addRow(student, "亚裔", raceChart.asiaRate + "%");
                addRow(student, "西班牙裔", raceChart.spanishRate + "%");
                addRow(student, "其他", raceChart.otherRate + "%");
            }
            if (mSchool.grade != null && mSchool.grade.size() > 0) {
                // Both the row labels and the rates are taken from the GradePie that
                // Grade2GradePie builds.
                GradePie gradePie = DataFormatUtil.Grade2GradePie(mSchool.grade);
                addRow(student, gradePie.grade9, gradePie.grade9Rate + "%");
                addRow(student, gradePie.grade10, gradePie.grade10Rate + "%");
                addRow(student, gradePie.grade11, gradePie.grade11Rate + "%");
                addRow(student, gradePie.grade12, gradePie.grade12Rate + "%");
            }
        } else {
            findViewById(R.id.tv_school_detail_student_title).setVisibility(View.GONE);
            student.setVisibility(View.GONE);
        }

        // 学校介绍
        LinearLayout text = (LinearLayout) findViewById(R.id.ll_school_detail_text);
        // The text container is cleared on each rebuild, like the other two containers.
        text.removeAllViews();
        addRow(text, "学校简介", formatText(mSchool.description));
        addRow(text, "美校特色", formatText(mSchool.characteristic));
        addRow(text, "周边环境", formatText(mSchool.surrounding));
        addRow(text, "区域交通", formatText(mSchool.nearby_transportation));
        addRow(text, "AP课程", formatText(mSchool.ap_course));
        addRow(text, "荣誉课程", formatText(mSchool.honor_course));
        addRow(text, "社团组织", formatText(mSchool.social_group));
        addRow(text, "课外活动", formatText(mSchool.ext_activity));
    }

    /**
     * Adds one label and value row; an empty value adds nothing.
     */
    private void addRow(LinearLayout container, String label, String value) {
        if (TextUtils.isEmpty(value))
            return;
        // The row is inflated with the container as its parent but is not attached, so it gets the
        // container's layout params and addView attaches it only once.
        View row = LayoutInflater.from(this).inflate(R.layout.view_school_detail_row, container, false);
        ((TextView) row.findViewById(R.id.tv_school_detail_row_label)).setText(label);
        ((TextView) row.findViewById(R.id.tv_school_detail_row_value)).setText(value);
        container.addView(row);
    }

    /**
     * The Chinese text, or the English one when there is no Chinese.
     */
    private String formatText(Eng_Chs text) {
        if (text == null)
            return "";
        // An empty Chinese string also falls back to English, and a null English gives "", so
        // callers can append the result without null checks.
        return !TextUtils.isEmpty(text.zh_CN) ? text.zh_CN : (text.en_US != null ? text.en_US : "");
    }

    /**
     * This maps a Key_Code to its display text through ConstUtil.codeMap. It returns null when the
     * key or its code is null, and addRow then skips the row.
     */
    private String getCode(Key_Code keyCode) {
        return keyCode != null && keyCode.code != null ? ConstUtil.codeMap().get(keyCode.code) : null;
    }

    /**
     * Favourite when the stored "user_id" is among the school's fav_user.
     */
    private void initFavorite() {
        boolean favorite = false;
        // A guest, or a school with no fav_user list, always shows as not favourited.
        if (ComUtil.isLogin(this) && mSchool.fav_user != null) {
            favorite = ComUtil.isContainUser(mSchool.fav_user, SpHandler.getInstance(this).getLong("user_id"));
        }
        // The selected state and the text change together, and favoriteRequest reads isSelected
        // afterwards to choose its toast.
        mFavorite.setSelected(favorite);
        mFavorite.setText(favorite ? "已收藏" : "收藏");
    }

    private void initCompare() {
        // The local comparison table is looked up by the school's uid. Because of this, the button
        // also reflects removals made on the compare list once that screen returns.
        boolean added = DataBaseUtil.getCompareByUid(mSchool.uid) != null;
        mCompare.setSelected(added);
        mCompare.setText(added ? "已加入对比" : "加入对比");
    }

    /**
     * Stores the school for the comparison once; a second press only says it is there already.
     */
    private void addCompare() {
        if (DataBaseUtil.getCompareByUid(mSchool.uid) != null) {
            Toast.makeText(this, "该学校已在对比列表中", Toast.LENGTH_SHORT).show();
            return;
        }
        // School2Compare reads the race rates without a check.
        if (mSchool.student_race_rate == null)
            mSchool.student_race_rate = new ArrayList<Name_Value>();
        // The record is inserted through the application's DAO session. initCompare then reads the
        // table again, so the button switches to its added state.
        SchoolApplication.getDaoSession().getDbCompareDao().insert(DataFormatUtil.School2Compare(mSchool));
        initCompare();
        Toast.makeText(this, "已加入对比", Toast.LENGTH_SHORT).show();
    }

    private void schoolRequest() {
        String url = HttpUtil.getUrl(this, "school/" + mSchoolUid, null);
        Log.v(TAG, "url = " + url);
        // The listener handles only the parsed reply. Network errors go to this activity's
        // onErrorResponse, which is passed as the error listener.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    School school = GsonHandler.getInstance().parseJson2Obj(response, School.class);
                    // A reply that parses but has no name is treated as no data. It gets a fixed
                    // message and no retry target.
                    if (school != null && school.name != null) {
                        mSchool = school;
                        initView();
                    } else {
                        showEmptyView("暂无学校信息");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while parsing or building the page shows the tappable retry text,
                    // just as a network failure does.
                    showEmptyView(null);
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both requests take their headers from the inherited getHeader.
                return getHeader();
            }
        };
        // If the request cannot be queued, the empty view offers a retry at once.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
        }
    }

    /**
     * Toggles the favourite on the server; the reply's fav_user tells the new state.
     */
    private void favoriteRequest() {
        // The uid is captured in a final local for getBody, which Volley calls later.
        final String uid = mSchool.uid;
        StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "school/fav", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        // The dialog is dismissed before parsing, so a bad reply does not leave it
                        // on screen.
                        mDialog.dismiss();
                        try {
                            JSONObject object = new JSONObject(response);
                            // The reply's fav_user is the whole list after the toggle. Replacing
                            // mSchool.fav_user with it lets initFavorite work out the new state
                            // with the same check used on load.
                            JSONArray array = object.getJSONArray("fav_user");
                            List<Long> items = new LinkedList<>();
                            for (int i = 0; i < array.length(); i++) {
                                items.add(array.getLong(i));
                            }
                            mSchool.fav_user = items;
                            initFavorite();
                            Toast.makeText(SchoolDetailActivity.this, mFavorite.isSelected() ? "收藏成功" : "已取消收藏",
                                    Toast.LENGTH_SHORT).show();

                            // The favourites list reloads on this result, and the mine page reloads
                            // its count on the broadcast.
                            setResult(RESULT_OK);
                            Intent intent = new Intent(BROADCAST_ACTION_REFRESH);
                            intent.putExtra("refresh_reason", "favorite");
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is the JSON object {"school_uid": uid}, sent as bytes in the platform's
                // default charset.
                Map<String, String> map = new HashMap<>();
                map.put("school_uid", uid);
                JSONObject jsonObject = new JSONObject(map);
                Log.v(TAG, "body = " + jsonObject.toString());
                return jsonObject.toString().getBytes();
            }
        };
        // The dialog is shown only when the request was queued, so a request that failed to queue
        // leaves no dialog to dismiss.
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    /**
     * Shared by both requests: a failed load offers a retry; a failed favourite leaves the school
     * on screen.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mDialog.dismiss();
        if (mSchool == null) {
            showEmptyView(null);
        }
    }
}
