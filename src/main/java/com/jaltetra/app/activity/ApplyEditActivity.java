/*
 * Collects the grade, academic year and semester for one student's application to one school, then
 * posts it to the server. onCreate reads the school and student from the intent extras and seeds
 * mApplyPost with their ids. Each row click opens ListSelectActivity through showListSelect, and
 * onActivityResult shows the picked label and stores its mapped key in mApplyPost. The toolbar
 * action checks that all four labels are filled before applyCreateRequest sends the POST. On
 * success the activity returns RESULT_OK and closes; errors dismiss the shared progress dialog.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.apply.ApplyLite;
import com.jaltetra.app.network.apply.Apply_Post;
import com.jaltetra.app.network.apply.StudentLite;
import com.jaltetra.app.network.school.SchoolFast;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApplyEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * One request code serves all three pickers; the row's view id, sent as "tag", tells the
     * results apart.
     */
    private static final int REQUEST_CODE_SELECT_LIST = 1005;
    private TextView mApplySemesterTv;

    private TextView mApplyYearTv;

    private TextView mApplySchoolTv;

    private TextView mApplyGradeTv;
    private ProgressDialog mDialog;
    /**
     * Accumulates the posted form: school and student ids are set in onCreate, and grade, year and
     * semester keys are set as picks come back.
     */
    Apply_Post mApplyPost;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_edit);
        Bundle bundle = getIntent().getExtras();
        // Without extras no listeners or views are wired, so the screen stays inert and mApplyPost
        // stays null.
        if (bundle != null) {
            // Both extras must be present, because their id fields are read straight away.
            SchoolFast schoolFast = (SchoolFast) bundle
                    .getSerializable("schoolFast");
            StudentLite studentLite = (StudentLite) bundle
                    .getSerializable("studentLite");
            mApplyPost = new Apply_Post();
            mApplyPost.school = schoolFast.id;
            mApplyPost.apply_student_id = studentLite.id;
            ((ToolBarView) findViewById(R.id.tool_bar_view)).getTitle().setText(studentLite.chinese_name + "的申请学校");
            ((ToolBarView) findViewById(R.id.tool_bar_view)).getOperator1().setOnClickListener(this);
            findViewById(R.id.ll_apply_grade).setOnClickListener(this);
            findViewById(R.id.ll_apply_year).setOnClickListener(this);
            findViewById(R.id.ll_apply_semester).setOnClickListener(this);
            mApplySchoolTv = (TextView) findViewById(R.id.tv_apply_school);
            mApplyGradeTv = (TextView) findViewById(R.id.tv_apply_grade);
            mApplyYearTv = (TextView) findViewById(R.id.tv_apply_year);
            mApplySemesterTv = (TextView) findViewById(R.id.tv_apply_semester);
            mDialog = new ProgressDialog(this);
            // Filling the school label here is what lets the school check in onClick pass, as long
            // as en_name is non-empty.
            mApplySchoolTv.setText(schoolFast.en_name);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_apply_grade: {
                // The picked text is later looked up by value in ConstUtil.gradeMap() to get the
                // grade key that is posted.
                String[] items = {"学前班", "幼儿园", "1年级", "2年级", "3年级", "4年级", "5年级", "6年级", "7年级", "8年级", "9年级", "10年级", "11年级", "12年级"};
                showListSelect(view.getId(), "申请年级", Arrays.asList(items));
                break;
            }
            case R.id.ll_apply_year: {
                // orders the year labels by their leading four-digit year
                Comparator yearComparator = new Comparator() {
                    public int compare(Object o1, Object o2) {

                        String d1 = (String) o1;
                        String d2 = (String) o2;
                        // Each label needs at least four leading digits, or substring or parseInt
                        // throws; for example "2019-2020" against "2018-2019" compares 2019 with
                        // 2018 and returns 1, giving ascending order.
                        d1 = d1.substring(0, 4);
                        d2 = d2.substring(0, 4);
                        int i = 0;
                        if (Integer.parseInt(d1) > Integer.parseInt(d2)) {
                            i = 1;
                        } else if (Integer.parseInt(d1) == Integer.parseInt(d2)) {
                            i = 0;
                        } else if (Integer.parseInt(d1) < Integer.parseInt(d2)) {
                            i = -1;
                        }
                        return i;
                    }
                };
                // The map's values come in no fixed order, so they are sorted here; the fixed-size
                // list from Arrays.asList can still be sorted in place.
                List<?> items = Arrays.asList(ConstUtil.yearMap().values().toArray());
                Collections.sort(items, yearComparator);
                showListSelect(view.getId(), "申请学年", items);
                break;
            }
            case R.id.ll_apply_semester: {
                // Semesters are shown in the map's own iteration order, with no sorting.
                showListSelect(view.getId(), "申请学季", Arrays.asList(ConstUtil.seasonMap().values().toArray()));
                break;
            }
            case R.id.iv_operator1:
                // Validation reads the displayed labels, not mApplyPost; the first empty one
                // raises its toast and nothing is sent.
                if (TextUtils.isEmpty(mApplySchoolTv.getText().toString().trim())) {
                    Toast.makeText(this, "申请学校不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mApplyGradeTv.getText().toString().trim())) {
                    Toast.makeText(this, "申请年级不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mApplyYearTv.getText().toString().trim())) {
                    Toast.makeText(this, "申请学年不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mApplySemesterTv.getText().toString().trim())) {
                    Toast.makeText(this, "申请学季不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    applyCreateRequest(mApplyPost);
                }
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns another code, so the earlier selection and its key stay
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_LIST:
                    Bundle bundle = data
                            .getExtras();
                    SelectResult selectResult = (SelectResult) bundle
                            .getSerializable("selectResult");
                    Log.v(TAG, selectResult.tag + " " + selectResult.index + " " + selectResult.key + " " + selectResult.vaule);
                    // tag is the row id passed to showListSelect, which routes the result to the
                    // matching label and key.
                    switch (selectResult.tag) {
                        case R.id.ll_apply_grade: {
                            mApplyGradeTv.setText(selectResult.vaule);
                            // The key is found by reverse lookup of the picked label, so the label
                            // and the stored key always come from the same pick.
                            mApplyPost.apply_grade = ComUtil.getKeyByValue(selectResult.vaule, ConstUtil.gradeMap());
                            break;
                        }
                        case R.id.ll_apply_year: {
                            mApplyYearTv.setText(selectResult.vaule);
                            mApplyPost.apply_year = ComUtil.getKeyByValue(selectResult.vaule, ConstUtil.yearMap());
                            break;
                        }
                        case R.id.ll_apply_semester: {
                            mApplySemesterTv.setText(selectResult.vaule);
                            mApplyPost.apply_semester = ComUtil.getKeyByValue(selectResult.vaule, ConstUtil.seasonMap());
                            break;
                        }
                        default:
                    }
                    break;
                default:
            }

        }
    }

    /**
     * A null or empty list opens no picker, and the row then does nothing.
     */
    private void showListSelect(int tag, String title, List<?> items) {
        if (items != null && items.size() > 0) {
            Intent intent = new Intent(this, ListSelectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("tag", tag);
            bundle.putString("title", title);
            // The list is passed as Serializable, so the list types used here must be
            // serializable.
            bundle.putSerializable("items", (Serializable) items);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_SELECT_LIST);
        }
    }


    /**
     * All values go as strings; the student id is converted with String.valueOf, and the other
     * fields are copied as they are.
     */
    private void applyCreateRequest(Apply_Post apply_post) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("apply_student_id", String.valueOf(apply_post.apply_student_id));
        map.put("school", apply_post.school);
        map.put("apply_year", apply_post.apply_year);
        map.put("apply_grade", apply_post.apply_grade);
        map.put("apply_semester", apply_post.apply_semester);
        JSONObject body = new JSONObject(map);
        Log.v(TAG, "body = " + body.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                HttpUtil.getUrl(this, "task", null), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.v(TAG, "onResponse = " + json.toString());
                // The dialog is dismissed before parsing, so a parse failure leaves the screen
                // open with no spinner.
                mDialog.dismiss();
                try {
                    ApplyLite applyLite = GsonHandler.getInstance().parseJson2Obj(json.toString(), ApplyLite.class);
                    // A non-null ApplyLite counts as success; RESULT_OK tells the caller the
                    // application was created.
                    if (applyLite != null) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    // Parse errors are only printed; the user gets no message and can submit
                    // again.
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers come from BaseActivity's getHeader, so each request carries whatever
                // that method supplies.
                return ApplyEditActivity.this.getHeader();
            }
        };
        // The dialog is shown only when HttpUtil.addRequest accepts the request, so a refused
        // request shows no spinner that would never be dismissed.
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // The base handling runs first, then the dialog opened for the request is closed.
        super.onErrorResponse(volleyError);
        mDialog.dismiss();
    }

    @Override
    public void handleErrorResponse(ErrResponse err) {
        // A duplicate application is recognised by this text in the server message and gets its
        // own toast; every other error goes to the base handler.
        if (err.message != null && err.message.contains("Application was already existed")) {
            Toast.makeText(this, "你已经申请过了这所学校，请选择其他学校", Toast.LENGTH_LONG).show();
        } else {
            super.handleErrorResponse(err);
        }
    }
}
