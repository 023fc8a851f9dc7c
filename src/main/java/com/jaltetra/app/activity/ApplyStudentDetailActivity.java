/*
 * Shows one student's header (gender, date of birth, region) and the list of schools applied for,
 * loaded by a GET for that student with the schools summary expanded. onCreate reads the
 * StudentLite passed in the intent, fills the header from it and starts studentRequest. The reply
 * either fills the inner adapter or shows a tip in the empty view, and any failure shows a
 * tap-to-retry text there. The toolbar operator and the edit text open other screens for a result.
 * When one of them returns RESULT_OK, this screen either reloads the list or redraws the header
 * from the returned student, then sets its own result to OK so the screen that opened it can
 * refresh as well.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.apply.ApplyLite;
import com.jaltetra.app.network.apply.Student;
import com.jaltetra.app.network.apply.StudentLite;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.ToolBarView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyStudentDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult: RELOAD leads onActivityResult to refetch the list,
     * and EDIT leads it to read the edited student back from the result.
     */
    private static final int REQUEST_CODE_RELOAD = 1002;
    private static final int REQUEST_CODE_EDIT = 1003;
    private ToolBarView mToolBar;
    private TextView mStudentGender;
    private TextView mStudentDob;
    private TextView mStudentDistrict;
    /**
     * The last parsed reply; only its apply_schools_summary is used, as the adapter's rows.
     */
    private Student mStudent;
    private ListView mStudentDetailList;
    private View mEmptyView;
    private ApplyStudentDetailListAdapter mStudentDetailListAdapter;
    /**
     * Student summary from the intent, replaced by the one an edit returns; its id builds the
     * request path and its fields fill the header.
     */
    private StudentLite mStudentLite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_student_detail);

        Bundle bundle = getIntent().getExtras();
        // All view setup and the first load sit inside this check, so an intent without extras
        // leaves the views unbound and sends no request.
        if (bundle != null) {
            mStudentLite = (StudentLite) bundle.getSerializable("studentLite");

            mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
            mToolBar.getOperator1().setOnClickListener(this);

            // initStudentHeader sets the toolbar title, so mToolBar must be found before it runs.
            initStudentHeader();

            mStudentDetailList = (ListView) findViewById(R.id.lv_apply_student_detail_list);

            mEmptyView = findViewById(R.id.empty_view);
            // The empty view shows whenever the adapter has zero rows, including while the first
            // request is pending; showEmptyView switches it between progress bar and text.
            mStudentDetailList.setEmptyView(mEmptyView);
            mStudentDetailListAdapter = new ApplyStudentDetailListAdapter(this);
            mStudentDetailList.setAdapter(mStudentDetailListAdapter);

            studentRequest();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply_student_detail_edit:
                Intent intent = new Intent(this, ApplyStudentEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("studentLite", mStudentLite);
                intent.putExtras(bundle);
                // With REQUEST_CODE_EDIT, onActivityResult takes the edited student from the
                // result extras.
                startActivityForResult(intent, REQUEST_CODE_EDIT);
                break;
            case R.id.iv_operator1:
                Intent searchIntent = new Intent(this, SearchSelectActivity.class);
                Bundle searchBundle = new Bundle();
                searchBundle.putSerializable("studentLite", mStudentLite);
                searchIntent.putExtras(searchBundle);
                startActivityForResult(searchIntent, REQUEST_CODE_RELOAD);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored, so the list and header stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_RELOAD:
                    studentRequest();
                    // Passing RESULT_OK on tells the screen that opened this one that its data
                    // changed; ApplyStudentListActivity reloads its first page on it.
                    setResult(RESULT_OK);
                    break;
                case REQUEST_CODE_EDIT:
                    // Only the header is redrawn after an edit; the school list is not fetched
                    // again.
                    mStudentLite = (StudentLite) data.getExtras().getSerializable("studentLite");
                    initStudentHeader();
                    setResult(RESULT_OK);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs from onCreate and again after an edit, so it looks the views up each time and registers
     * the edit listener again.
     */
    private void initStudentHeader() {
        mToolBar.getTitle().setText(mStudentLite.chinese_name + "的申请列表");

        mStudentGender = (TextView) findViewById(R.id.tv_apply_student_gender);
        mStudentDob = (TextView) findViewById(R.id.tv_apply_student_dob);
        mStudentDistrict = (TextView) findViewById(R.id.tv_apply_student_district);

        // The numeric gender is joined with "" to form the string key that the gender map is
        // looked up with.
        mStudentGender.setText(ConstUtil.genderMap().get(mStudentLite.gender + ""));

        mStudentDob.setText(mStudentLite.dob);

        // Each name is used only when its object exists and the Chinese name is non-empty; for
        // example, a province "A" with no city gives "A " with a trailing space, and neither gives
        // the placeholder text.
        String state = "";
        String city = "";
        if (mStudentLite.state_province != null && !TextUtils.isEmpty(mStudentLite.state_province.name.zh_CN)) {
            state = mStudentLite.state_province.name.zh_CN;
        }
        if (mStudentLite.city != null && !TextUtils.isEmpty(mStudentLite.city.name.zh_CN)) {
            city = mStudentLite.city.name.zh_CN;
        }
        mStudentDistrict.setText(TextUtils.isEmpty(state) && TextUtils.isEmpty(city) ? "暂无" : state + " " + city);

        findViewById(R.id.tv_apply_student_detail_edit).setOnClickListener(this);
    }

    /**
     * A non-empty tip is shown as a plain message; null or empty means failure and shows the retry
     * text, which on a tap brings back the progress bar and calls studentRequest again.
     */
    private void showEmptyView(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(tip);
        } else {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText("加载失败，点击重试");
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    studentRequest();
                }
            });
        }
    }

    /**
     * Sends GET task/student/{id} with expand=apply_schools_summary so the reply carries the
     * school list; headers come from getHeader, and Volley errors reach this activity's
     * onErrorResponse because the activity is the error listener.
     */
    private void studentRequest() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("expand", "apply_schools_summary");
        String url = HttpUtil.getUrl(this, "task/student/" + mStudentLite.id, params);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    mStudent = GsonHandler.getInstance()
                            .parseJson2Obj(response, Student.class);

                    // A null student, a missing list or an empty list all lead to the empty
                    // message, and the rows of an earlier load are dropped.
                    if (mStudent != null && mStudent.apply_schools_summary != null && mStudent.apply_schools_summary.size() > 0) {
                        mStudentDetailListAdapter.setItems(mStudent.apply_schools_summary);
                    } else {
                        mStudentDetailListAdapter.setItems(null);
                        showEmptyView("无申请学校，点击右上角“＋”号添加");
                    }
                } catch (Exception e) {
                    // A reply that fails to parse takes the error path.
                    e.printStackTrace();
                    onErrorResponse(new ParseError(e));
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };

        // A false return from HttpUtil.addRequest is handled like a failed load, so the retry text
        // shows at once.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
        }
    }

    /**
     * Handles both network errors and the parse errors raised in onResponse. Because the empty
     * view only shows when the adapter is empty, rows from an earlier load stay on screen after a
     * failed reload.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        showEmptyView(null);
    }

    /**
     * Adapter with one row per ApplyLite, showing the school, update date, year and season, and a
     * status.
     */
    public class ApplyStudentDetailListAdapter extends BaseAdapter {

        private Context mContext;
        private List<ApplyLite> mItems;

        public ApplyStudentDetailListAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Keeps the given list reference itself; null means no rows.
         */
        public void setItems(List<ApplyLite> items) {
            this.mItems = items;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which is what lets the ListView show its empty
            // view.
            return (mItems != null) ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row carries its ViewHolder in its tag, so findViewById only runs when a
            // row is inflated.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_student_detail_list_item, null);
                holder.applySchool = (TextView) convertView.findViewById(R.id.tv_apply_school);
                holder.applyUpdateTime = (TextView) convertView.findViewById(R.id.tv_apply_update_time);
                holder.applySeason = (TextView) convertView.findViewById(R.id.tv_apply_year_season);
                holder.applyStatus = (TextView) convertView.findViewById(R.id.tv_apply_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApplyLite applyLite = mItems.get(position);
            // The listener is set on every bind rather than at inflation because a reused row
            // shows a different applyLite; REQUEST_CODE_RELOAD makes an OK result from the apply
            // detail fetch the list again.
            convertView.findViewById(R.id.ll_apply_student_detail_list_item)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ApplyStudentDetailActivity.this, ApplyDetailActivity.class);
                            intent.putExtra("apply_id", applyLite.id);
                            startActivityForResult(intent, REQUEST_CODE_RELOAD);
                        }
                    });

            holder.applySchool.setText(applyLite.school_info.name.en_US);

            holder.applyUpdateTime.setText(StringUtil.getFullDate(applyLite.update_time) + "更新");
            // For example, year 2020 with a semester key the season map knows gives "2020年"
            // followed by that season's label.
            holder.applySeason.setText(applyLite.apply_year
                    + "年" + ConstUtil.seasonMap().get(applyLite.apply_semester));

            // Completed takes priority over cancelled, and otherwise the current point's name
            // shows, or an empty text when there is none; every branch sets the colour so a reused
            // row doesn't keep the previous row's colour.
            if (applyLite.completed == 1) {
                holder.applyStatus.setText("已完成");
                holder.applyStatus.setTextColor(getResources().getColor(R.color.text_third_color));
            } else if (applyLite.cancelled == 1) {
                holder.applyStatus.setText("已终止");
                holder.applyStatus.setTextColor(getResources().getColor(R.color.red_color));
            } else {
                holder.applyStatus.setText(applyLite.current_point != null ? applyLite.current_point.name : "");
                holder.applyStatus.setTextColor(getResources().getColor(R.color.green_color));
            }

            return convertView;
        }

        /**
         * Caches a row's four text views and is stored as that row's tag.
         */
        class ViewHolder {
            TextView applySchool;
            TextView applyUpdateTime;
            TextView applySeason;
            TextView applyStatus;
        }
    }
}
