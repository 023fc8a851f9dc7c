/*
 * Lists students 20 to a page from task/students, with a name search that filters as the user
 * types, pull-to-refresh, and load-more at the end of the list. All loads go through
 * studentListRequest: page 1 replaces the rows in mStudentItems and cancels the request still in
 * flight, and later pages are appended. Each reply's _meta block sets mMeta, which onLoadMore
 * reads to decide whether there is another page. Every reply or failure stops both the refresh
 * spinner and the load-more footer. Tapping a row opens the student detail and the toolbar
 * operator opens the editor for a new student; an OK result from either reloads page 1.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.apply.StudentLite;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.LoadMoreListView;
import com.jaltetra.app.view.ToolBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyStudentListActivity extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLoadMoreListener {

    /**
     * Both request codes lead to the same page-1 reload in onActivityResult.
     */
    private static final int REQUEST_CODE_RELOAD = 1002;
    private static final int REQUEST_CODE_EDIT = 1003;
    private EditText mSearchEt;
    private TextView mSearchCancel;
    private SwipeRefreshLayout mSwipeLayout;
    private LoadMoreListView mStudentList;
    private View mEmptyView;
    /**
     * Holds all the pages loaded so far; the adapter is handed this same list object, so clearing
     * or appending here followed by setItems is what the list shows.
     */
    private List<StudentLite> mStudentItems;
    private ApplyStudentListAdapter mStudentListAdapter;
    private ToolBarView mToolBar;
    /**
     * Paging info (currentPage, pageCount) from the last reply that parsed.
     */
    private Meta mMeta;
    /**
     * Current search text, updated on every change; sent as the name parameter only when
     * non-empty.
     */
    private String mFilterName;
    /** The list request sent last. */
    private StringRequest mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_student_list);

        // Created before the first request so that onResponse can clear it or append to it.
        mStudentItems = new ArrayList<StudentLite>();

        mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        mToolBar.getOperator1().setOnClickListener(this);

        mSearchEt = (EditText) findViewById(R.id.et_search);
        mSearchEt.setHint("学生姓名");
        mSearchEt.setOnEditorActionListener(this);
        // The watcher starts a page-1 request on every text change, so the list filters while the
        // user types; mTextWatcher is a field initializer, so it already exists here.
        mSearchEt.addTextChangedListener(mTextWatcher);

        mSearchCancel = (TextView) findViewById(R.id.tv_cancel);
        mSearchCancel.setOnClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.green_color,
                R.color.blue_color, R.color.red_color);

        mStudentList = (LoadMoreListView) findViewById(R.id.lv_apply_student_list);
        mStudentList.setOnLoadMoreListener(this);
        mEmptyView = findViewById(R.id.empty_view);
        mStudentList.setEmptyView(mEmptyView);
        mStudentListAdapter = new ApplyStudentListAdapter(this);
        mStudentList.setAdapter(mStudentListAdapter);

        studentListRequest(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel only hides the keyboard; the filter text and the list stay as they are.
                ComUtil.hideSoftKeyboard(this, mSearchEt);
                break;
            case R.id.iv_operator1:
                Intent intent = new Intent(this, ApplyStudentEditActivity.class);
                startActivityForResult(intent, REQUEST_CODE_EDIT);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key only hides the keyboard, since filtering already happened on each change;
        // returning false leaves the key to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ComUtil.hideSoftKeyboard(this, mSearchEt);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the detail or the editor reloads page 1 so that added or changed
        // students show up; other results leave the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_RELOAD:
                    studentListRequest(1);
                    break;
                case REQUEST_CODE_EDIT:
                    studentListRequest(1);
                    break;
            }
        }
    }


    @Override
    public void onLoadMore() {
        // Uses the paging info of the last reply: with currentPage 2 and pageCount 3 it asks for
        // page 3, while at 3 of 3 it only hides the footer.
        if (mMeta.currentPage < mMeta.pageCount) {
            studentListRequest(mMeta.currentPage + 1);
        } else {
            mStudentList.onLoadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts again from page 1, which also cancels the request still in
        // flight.
        studentListRequest(1);
    }

    /**
     * Same behaviour as on the detail screen: a tip shows as plain text, while null or empty shows
     * the retry text, and a tap on it requests page 1.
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
                    studentListRequest(1);
                }
            });
        }
    }

    /**
     * Builds GET task/students with per-page=20, the page number and, when a filter is set, name;
     * for example, page 2 with the filter "Li" sends per-page=20, page=2, name=Li.
     */
    private void studentListRequest(final Integer page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("per-page", "20");
        params.put("page", page.toString());
        if (!TextUtils.isEmpty(mFilterName)) {
            params.put("name", mFilterName);
        }
        String url = HttpUtil.getUrl(this, "task/students", params);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    // The reply must be an object with an items array and a _meta object; if
                    // either is missing a JSONException is thrown and the catch below handles it.
                    JSONArray array = object.getJSONArray("items");
                    List<StudentLite> items = GsonHandler.getInstance()
                            .parseJson2List(array, StudentLite.class);

                    mMeta = GsonHandler.getInstance().parseJson2Obj(object.getString("_meta"), Meta.class);

                    // The first page replaces the rows and a later page is appended.
                    if (page == 1) {
                        mStudentItems.clear();
                        if (items != null && items.size() > 0) {
                            mStudentItems.addAll(items);
                            mStudentListAdapter.setItems(mStudentItems);
                        } else {
                            // The cleared list is still passed in so the old rows disappear and
                            // the empty view with the no-students tip becomes visible; an empty
                            // later page changes nothing.
                            mStudentListAdapter.setItems(mStudentItems);
                            showEmptyView("无学生，点击右上角“＋”号添加");
                        }
                    } else if (items != null && items.size() > 0) {
                        mStudentItems.addAll(items);
                        mStudentListAdapter.setItems(mStudentItems);
                    }

                    // Both indicators are stopped after every successful reply, whatever the page.
                    mSwipeLayout.setRefreshing(false);
                    mStudentList.onLoadMoreComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that fails to parse follows the same path as a network error.
                    onErrorResponse(new ParseError(e));
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };

        // A first page supersedes the request still in flight, so no older answer lands after it.
        if (page == 1 && mRequest != null) {
            mRequest.cancel();
        }
        // mRequest tracks the latest request of any page, so the next page-1 load can also cancel
        // a pending load-more.
        mRequest = request;
        // If the request could not be queued, the UI is reset as it is after an error so neither
        // spinner is left running.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
            mSwipeLayout.setRefreshing(false);
            mStudentList.onLoadMoreComplete();
        }
    }

    /**
     * Shows the retry text, which is visible only when there are no rows, and stops both the
     * refresh spinner and the load-more footer.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        showEmptyView(null);
        mSwipeLayout.setRefreshing(false);
        mStudentList.onLoadMoreComplete();
    }

    /**
     * Adapter with one row per StudentLite: name, update date, gender, date of birth, region and
     * number of applications.
     */
    public class ApplyStudentListAdapter extends BaseAdapter {

        private Context mContext;
        private List<StudentLite> mItems;

        public ApplyStudentListAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Always receives the activity's mStudentItems; notifyDataSetChanged redraws the rows
         * after that list was cleared or appended to.
         */
        public void setItems(List<StudentLite> items) {
            this.mItems = items;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mItems != null) ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row brings its ViewHolder in its tag, so the views are only looked up
            // when a row is inflated.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_student_list_item, null);
                holder.applyUserName = (TextView) convertView.findViewById(R.id.tv_apply_user_name);
                holder.applyUpdateTime = (TextView) convertView.findViewById(R.id.tv_apply_update_time);
                holder.applyStudentGender = (TextView) convertView.findViewById(R.id.tv_apply_student_gender);
                holder.applyStudentDob = (TextView) convertView.findViewById(R.id.tv_apply_student_dob);
                holder.applyStudentDistrict = (TextView) convertView.findViewById(R.id.tv_apply_student_district);
                holder.applyCount = (TextView) convertView.findViewById(R.id.tv_apply_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final StudentLite studentLite = mItems.get(position);
            // The listener is set on every bind because a reused row shows a different student;
            // the detail screen returns OK after changes, and REQUEST_CODE_RELOAD then reloads
            // page 1.
            convertView.findViewById(R.id.ll_apply_student_list_item).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ApplyStudentListActivity.this, ApplyStudentDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("studentLite", studentLite);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE_RELOAD);
                }
            });

            holder.applyUserName.setText(studentLite.chinese_name);

            holder.applyUpdateTime.setText(StringUtil.getFullDate(studentLite.update_time)
                    + "更新");

            // As in the detail header, the numeric gender is turned into a string key for the
            // gender map.
            holder.applyStudentGender.setText(ConstUtil.genderMap().get(studentLite.gender + ""));

            holder.applyStudentDob.setText(studentLite.dob);

            // A name is used only when its object exists and its Chinese text is non-empty; a city
            // "B" with no province gives " B", and neither gives the placeholder text.
            String state = "";
            String city = "";
            if (studentLite.state_province != null && !TextUtils.isEmpty(studentLite.state_province.name.zh_CN)) {
                state = studentLite.state_province.name.zh_CN;
            }
            if (studentLite.city != null && !TextUtils.isEmpty(studentLite.city.name.zh_CN)) {
                city = studentLite.city.name.zh_CN;
            }
            holder.applyStudentDistrict.setText(TextUtils.isEmpty(state) && TextUtils.isEmpty(city) ? "暂无" : state + " " + city);

            holder.applyCount.setText(studentLite.apply_schools_count + "个申请");
            return convertView;
        }

        class ViewHolder {
            TextView applyUserName;
            TextView applyUpdateTime;
            TextView applyStudentGender;
            TextView applyStudentDob;
            TextView applyStudentDistrict;
            TextView applyCount;
        }
    }

    /**
     * Only onTextChanged acts: it stores the text and requests page 1, and that request cancels
     * the one still in flight, so an answer to an older query does not overwrite the newer one.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Log.v(TAG, "onTextChanged:" + s.toString());
            mFilterName = s.toString();
            studentListRequest(1);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Log.v(TAG, "beforeTextChanged:" + s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.v(TAG, "afterTextChanged:" + s.toString());
        }
    };
}
