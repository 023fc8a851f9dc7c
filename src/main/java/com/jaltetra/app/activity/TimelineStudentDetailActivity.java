/*
 * Shows one student's timeline as a paged list of posts and monthly reports, with pull-to-refresh
 * and load-more. The student comes from the launching intent. What each entry offers depends on
 * whether the signed-in user is role 3 with M3 membership: such users can open the editor, delete
 * entries and forward them to other students, while others can like and share. Every call is a
 * Volley request queued through HttpUtil, with this activity as the error listener they all share.
 * timelineRequest fills mTimelineItems, which the inner TimelineAdapter reads directly; edits,
 * deletes and forwards call setResult(RESULT_OK) so the caller can refresh.
 */
package com.jaltetra.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.network.timeline.Content;
import com.jaltetra.app.network.timeline.Result;
import com.jaltetra.app.network.timeline.Timeline;
import com.jaltetra.app.network.timeline.TimelineFollow;
import com.jaltetra.app.network.timeline.Timeline_Post;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.DataFormatUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.ShareHandler;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.CircleImageView;
import com.jaltetra.app.view.DrawableTextView;
import com.jaltetra.app.view.LoadMoreListView;
import com.jaltetra.app.view.PhotoGirdView;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own header and toolbar taps, pull-to-refresh and list-end paging. Entry buttons
 * reach it through onTimelineClick, which the adapter calls.
 */
public class TimelineStudentDetailActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener {

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult: 1003 for the
     * editor and 1012 for the student picker used when forwarding.
     */
    private final static int REQUEST_CODE_EDIT = 1003;
    private final static int REQUEST_CODE_SELECT_STUDENT = 1012;

    // Agency users (role 3) with M3 membership can add, delete and forward entries
    private boolean mIsAgencyWithM3;

    /**
     * Read from the "student" extra in onCreate. Its name, id, header and school are used
     * unchecked, so the activity must be started with that extra.
     */
    private TimelineFollow mStudent;
    private LoadMoreListView mTimelineList;
    private List<Timeline> mTimelineItems;
    private TimelineAdapter mTimeLineAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private View mEmptyView;
    /**
     * Paging info from the last page reply; onLoadMore reads currentPage and pageCount from it.
     */
    private Meta mMeta;

    private ProgressDialog mDialog;
    private ToolBarView mToolBar;

    /**
     * Set when the forward button is tapped and the picker opens; forwardRequest reads it once the
     * picker returns the chosen ids.
     */
    private Timeline mForwardTimeline;
    /**
     * Number of forwarded copies still waiting for a reply. The progress dialog is dismissed when
     * it drops to zero or below.
     */
    private int mForwardCount;

    /**
     * Kept while the storage permission is requested, because the share runs later in
     * requestPermissionSuccess.
     */
    private Bitmap mShareBitmap;

    /**
     * Order matters here: initStudentHeader assigns mToolBar before the operator button is wired,
     * and the list and adapter exist before the first page request fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_student_detail);

        Intent intent = getIntent();
        if (intent != null) {
            mStudent = (TimelineFollow) intent.getSerializableExtra("student");
        }

        // Both preferences must hold. Role 3 without the M3 flag gets the same like/share view as
        // any other user.
        mIsAgencyWithM3 = SpHandler.getInstance(this).getInteger("user_role") == 3 &&
                SpHandler.getInstance(this).getBoolean("user_org_member_m3");

        mTimelineItems = new ArrayList<>();
        initStudentHeader();
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.green_color, R.color.blue_color, R.color.red_color);

        mTimelineList = (LoadMoreListView) findViewById(R.id.lv_timeline_list);
        mTimelineList.setOnLoadMoreListener(this);
        mEmptyView = findViewById(R.id.empty_view);
        mTimelineList.setEmptyView(mEmptyView);
        mTimeLineAdapter = new TimelineAdapter(this);
        mTimelineList.setAdapter(mTimeLineAdapter);
        // Only the privileged role keeps the toolbar's operator button, which opens the editor;
        // for everyone else it is removed from the layout.
        if (mIsAgencyWithM3) {
            mToolBar.getOperator1().setOnClickListener(this);
        } else {
            mToolBar.getOperator1().setVisibility(View.GONE);
        }

        // The first load asks for page 1, so the list is built from scratch.
        timelineRequest(1);

        mDialog = new ProgressDialog(this);
    }

    /**
     * The header opens the student info screen. The operator button opens the editor for this
     * student's name and id and waits for its result.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_student_header:
                Intent detailIntent = new Intent(TimelineStudentDetailActivity.this, TimelineStudentInfoActivity.class);
                detailIntent.putExtra("student", mStudent);
                startActivity(detailIntent);
                break;
            case R.id.iv_operator1:
                MobclickAgent.onEvent(this, "timeline_edit_click");
                Intent editIntent = new Intent(TimelineStudentDetailActivity.this, TimelineEditActivity.class);
                editIntent.putExtra("name", mStudent.name);
                editIntent.putExtra("id", mStudent.id);
                startActivityForResult(editIntent, REQUEST_CODE_EDIT);
                break;
            default:
                break;
        }
    }

    /**
     * Results other than RESULT_OK are ignored. A successful edit reloads page 1 and passes
     * RESULT_OK on to this activity's caller. A picker result carries the chosen student ids under
     * "select_result", and each id gets a copy of mForwardTimeline.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT:
                    timelineRequest(1);
                    setResult(Activity.RESULT_OK);
                    break;
                case REQUEST_CODE_SELECT_STUDENT:
                    ArrayList<String> idList = data.getStringArrayListExtra("select_result");
                    if (idList != null) {
                        forwardRequest(idList);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        timelineRequest(1);
    }

    /**
     * Requests the next page while the last reply says more exist. For example, with currentPage 2
     * and pageCount 3 it asks for page 3; at 3 of 3 it only stops the load-more spinner.
     */
    @Override
    public void onLoadMore() {
        if (mMeta.currentPage < mMeta.pageCount)
            timelineRequest(mMeta.currentPage + 1);
        else
            mTimelineList.onLoadMoreComplete();
    }

    /**
     * Fills the header from mStudent and sets mToolBar, which onCreate needs right after this
     * call. The school shows the English name when one is set, else the Chinese name, and a fixed
     * fallback text when the student has no school.
     */
    private void initStudentHeader() {
        mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        mToolBar.getTitle().setText(mStudent.name + "的留学生活");
        CircleImageView userHead = (CircleImageView) findViewById(R.id.iv_student_user_head);
        TextView userName = (TextView) findViewById(R.id.tv_student_user_name);
        TextView school = (TextView) findViewById(R.id.tv_student_school);

        // An empty header URL is turned into null, so Picasso shows only the placeholder.
        Picasso.with(this)
                .load(TextUtils.isEmpty(mStudent.header) ? null : mStudent.header)
                .placeholder(R.mipmap.default_head_g)
                .into(userHead);
        userName.setText(mStudent.name);
        if (mStudent.school != null)
            school.setText(TextUtils.isEmpty(mStudent.school.en_name) ? mStudent.school.zh_name : mStudent.school.en_name);
        else
            school.setText("暂无");

        findViewById(R.id.ll_student_header).setOnClickListener(this);
    }

    /**
     * With a tip, the empty view shows that text in place of the spinner. With null or empty, it
     * shows a retry text whose click brings back the spinner and requests page 1.
     */
    private void showEmptyView(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(tip);
        } else {
            // No tip: the text becomes a tap-to-retry button
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText("加载失败，点击重试");
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    timelineRequest(1);
                }
            });
        }
    }

    /**
     * Runs an entry's bottom button action for the entry at position. The same two buttons mean
     * different things by role. The left one deletes after a confirm dialog for the privileged
     * role and likes for others. The right one forwards for the privileged role and shares for
     * others. shareBitmap is only used by the share path.
     */
    public void onTimelineClick(int buttonId, final int position, Bitmap shareBitmap) {
        switch (buttonId) {
            case R.id.tv_bottom_left:
                if (mIsAgencyWithM3) {
                    MobclickAgent.onEvent(this, "timeline_delete_click");
                    final PublicAlertDialog dialog = new PublicAlertDialog(this);
                    dialog.setTitleText("温馨提示");
                    dialog.setContentText("是否要删除这条留学生活？");
                    dialog.setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            deleteRequestForRole3(position);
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
                    MobclickAgent.onEvent(this, "timeline_like_click");
                    likeRequest(position);
                }
                break;
            case R.id.tv_bottom_right:
                if (mIsAgencyWithM3) {
                    MobclickAgent.onEvent(this, "timeline_forward_click");
                    // Remembered here because the selected ids only come back later through
                    // onActivityResult.
                    mForwardTimeline = mTimelineItems.get(position);
                    Intent intent = new Intent(this, TimelineStudentListActivity.class);
                    intent.putExtra("name", mStudent.name);
                    intent.putExtra("id", mStudent.id);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_STUDENT);
                } else {
                    MobclickAgent.onEvent(this, "timeline_share_click");
                    mShareBitmap = shareBitmap;
                    // Sharing goes through the storage permission request with code 222.
                    // BaseActivity reports a grant by calling requestPermissionSuccess.
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 222,
                            "此功能需要读取用户设备外部存储才能使用，本公司承诺此信息不作为任何其他用途，请用户放心使用");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shares the bitmap saved by the last share tap. The request code is not checked, since 222 is
     * the only permission this activity asks for.
     */
    @Override
    public void requestPermissionSuccess(int requestCode) {
        ShareHandler.getInstance().shareImageContent(this, null, mShareBitmap);
    }

    /**
     * Sends DELETE timeline/<id> for the entry at index. On a true result the entry is removed by
     * that same index, the adapter is refreshed, and the caller is told something changed. When
     * the list becomes empty, the empty tip for the privileged role is shown.
     */
    private void deleteRequestForRole3(final int index) {
        final Timeline timeline = mTimelineItems.get(index);
        String url = HttpUtil.getUrl(this,
                "timeline/" + timeline.id.toString(), null);
        StringRequest request = new StringRequest(
                Request.Method.DELETE,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        try {
                            Result result = GsonHandler.getInstance().
                                    parseJson2Obj(response, Result.class);
                            // A null or false result leaves the list as it was. Only the progress
                            // dialog is dismissed.
                            if (result != null && result.result) {
                                mTimelineItems.remove(index);
                                mTimeLineAdapter.setItems(mTimelineItems);
                                setResult(Activity.RESULT_OK);
                                if (mTimelineItems.size() == 0) {
                                    showEmptyView("无留学生活，点击右上角“＋”号添加");
                                }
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
        // The dialog is only shown if the request was queued, so a request that never ran leaves
        // nothing to dismiss.
        if (HttpUtil.addRequest(this, request))
            mDialog.show();
    }

    /**
     * Loads one page of 10 entries. Page 1 replaces the list and a later page extends it. A
     * pull-to-refresh or retry always asks for page 1.
     */
    private void timelineRequest(Integer currentPage) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("per-page", "10");
        params.put("page", currentPage.toString());
        String url;
        // The privileged role reads timeline/list/<id>, others read timeline/user/<id>. Both use
        // the same paging params and reply shape.
        if (mIsAgencyWithM3) {
            url = HttpUtil.getUrl(this, "timeline/list/" + mStudent.id, params);
        } else {
            url = HttpUtil.getUrl(this, "timeline/user/" + mStudent.id, params);
        }
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray items = object.getJSONArray("items");
                            // The reply is an object with an "items" array of entries and a
                            // "_meta" object that replaces mMeta with every page.
                            List<Timeline> timelineItems = GsonHandler.getInstance().
                                    parseJson2List(items, Timeline.class);
                            mMeta = GsonHandler.getInstance().
                                    parseJson2Obj(object.getString("_meta"), Meta.class);
                            // On page 1 the list is cleared before the new items are added. An
                            // empty first page therefore still clears stale entries and shows the
                            // tip that fits the role.
                            if (currentPage == 1) {
                                mTimelineItems.clear();
                                if (timelineItems != null && timelineItems.size() > 0) {
                                    mTimelineItems.addAll(timelineItems);
                                    mTimeLineAdapter.setItems(mTimelineItems);
                                } else {
                                    mTimeLineAdapter.setItems(mTimelineItems);
                                    if (mIsAgencyWithM3) {
                                        showEmptyView("无留学生活，点击右上角“＋”号添加");
                                    } else {
                                        showEmptyView("无留学生活");
                                    }
                                }
                            } else {
                                // An empty later page changes nothing. The spinners below still
                                // stop.
                                if (timelineItems != null && timelineItems.size() > 0) {
                                    mTimelineItems.addAll(timelineItems);
                                    mTimeLineAdapter.setItems(mTimelineItems);
                                }
                            }
                            mSwipeLayout.setRefreshing(false);
                            mTimelineList.onLoadMoreComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse failure goes to the shared error handler, so the spinners
                            // stop and the retry view appears.
                            onErrorResponse(new ParseError(e));
                        }
                    }
                },
                this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        // If the request could not be queued, no callback will come. The retry view is shown and
        // both spinners are stopped here.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
            mSwipeLayout.setRefreshing(false);
            mTimelineList.onLoadMoreComplete();
        }
    }

    /**
     * Sends PUT timeline/praise/<id> for the entry at position. The reply replaces that entry's
     * likes_user, and the list is redrawn so the like state reflects the server. The reply is
     * applied to the captured Timeline object, not looked up by position again.
     */
    private void likeRequest(int position) {
        final Timeline timeline = mTimelineItems.get(position);
        String url = HttpUtil.getUrl(this,
                "timeline/praise/" + timeline.id.toString(), null);
        StringRequest request = new StringRequest(
                Request.Method.PUT,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        try {
                            // Response is the updated list of user ids who liked this entry
                            JSONArray array = new JSONArray(response);
                            List<Long> likeList = new LinkedList<>();
                            for (int i = 0; i < array.length(); i++) {
                                likeList.add(array.getLong(i));
                            }
                            timeline.likes_user = likeList;
                            mTimeLineAdapter.notifyDataSetChanged();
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
        if (HttpUtil.addRequest(this, request))
            mDialog.show();
    }

    /**
     * Shows the dialog and sets the pending count on the UI thread before starting a background
     * thread. That thread builds one Timeline_Post from mForwardTimeline and queues a copy for
     * each chosen student. For example, three chosen ids set mForwardCount to 3, and each reply or
     * error lowers it until the dialog goes at zero.
     */
    private void forwardRequest(final ArrayList<String> studentList) {
        mDialog.show();
        mForwardCount = studentList.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timeline_Post post = new Timeline_Post();
                Content content = new Content();
                content.text = mForwardTimeline.content.text;
                content.imgs = mForwardTimeline.content.imgs;
                post.content = content;
                post.occur_addr = mForwardTimeline.occur_addr;
                // The entry's occur_date is passed through StringUtil.getFullDate before it is
                // posted.
                post.occur_date = StringUtil.getFullDate(mForwardTimeline.occur_date);
                // The same post object is reused for every student. It is only read while each
                // request body is built.
                for (String studentId : studentList) {
                    postTimelineRequest(post, studentId);
                }
            }
        }).start();
    }

    /**
     * Builds the body {"occur_addr", "occur_date", "content": {"text", "imgs"}} and sends it as
     * POST timeline/<studentId>?copy=1. It runs on the forward thread, and only the callbacks
     * touch the UI.
     */
    private void postTimelineRequest(final Timeline_Post post, String studentId) {
        JSONObject jsonBody = null;
        try {
            Map<String, String> textMap = new HashMap<>();
            textMap.put("text", post.content.text);
            JSONObject contentObject = new JSONObject(textMap);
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

        // If building the JSON throws, nothing is sent for this student.
        if (jsonBody != null) {
            Log.v(TAG, "body = " + jsonBody.toString());
            Map<String, String> params = new HashMap<String, String>();
            params.put("copy", "1");
            String url = HttpUtil.getUrl(this, "timeline/" + studentId, params);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.v(TAG, "onResponse = " + response.toString());
                            mForwardCount--;
                            // Each copy that lands changes a timeline, so the result is OK even
                            // when another copy fails.
                            setResult(Activity.RESULT_OK);
                            // Only the reply that brings the count to zero closes the dialog and
                            // shows the done toast. If the last reply to arrive is an error, the
                            // dialog closes in onErrorResponse without the toast.
                            if (mForwardCount <= 0) {
                                mDialog.dismiss();
                                Toast.makeText(TimelineStudentDetailActivity.this, "群发完成", Toast.LENGTH_SHORT).show();
                            }
                            try {
                                Timeline timeline = GsonHandler.getInstance().
                                        parseJson2Obj(response.toString(), Timeline.class);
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
            // A copy that could not be queued gets no reply, so it counts as failed.
            if (!HttpUtil.addRequest(this, request)) {
                // The error handler changes views and the count, so it is posted to the UI thread,
                // not run on this background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onErrorResponse(new NoConnectionError());
                    }
                });
            }
        }
    }

    /**
     * This one error handler serves every request in the activity. So it resets all progress UI
     * and decrements mForwardCount even when the failed request was not a forward. forwardRequest
     * sets the count again before each batch. The dialog stays while copies of a forward are
     * still pending.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mForwardCount--;
        showEmptyView(null);
        mSwipeLayout.setRefreshing(false);
        mTimelineList.onLoadMoreComplete();
        if (mForwardCount <= 0)
            mDialog.dismiss();
    }

    /**
     * Renders mTimelineItems. setItems stores the activity's own list, so removals and additions
     * made there show after the next notifyDataSetChanged. Row buttons call back into the outer
     * activity.
     */
    public class TimelineAdapter extends BaseAdapter {
        private Context mContext;
        private List<Timeline> mItems;
        private LayoutInflater mInflater = null;

        public TimelineAdapter(Context context) {
            mContext = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Stores the list by reference and redraws at once.
         */
        public void setItems(List<Timeline> items) {
            this.mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 until setItems is first called, so the list can be attached before any
            // data arrives.
            return (mItems != null) ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through a ViewHolder kept in the view tag. Each row is one of two layouts, a
         * monthly report or a regular post. Visibility, text and click listeners are set again on
         * every call, because a recycled row may have shown the other kind of entry or a different
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Timeline timeline = mItems.get(position);
            ViewHolder holder;
            // A new row is inflated and its child views are cached once. Recycled rows get them
            // from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.view_timeline_item, null);
                holder.occurDate = (TextView) convertView.findViewById(R.id.tv_timeline_occur_date);
                holder.occurAddress = (TextView) convertView.findViewById(R.id.tv_timeline_occur_addr);
                holder.content = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                holder.imageContainer = (PhotoGirdView) convertView.findViewById(R.id.ll_timeline_image_gird);
                holder.topRight = (DrawableTextView) convertView.findViewById(R.id.tv_top_right);
                holder.bottomLeft = (DrawableTextView) convertView.findViewById(R.id.tv_bottom_left);
                holder.bottomRight = (DrawableTextView) convertView.findViewById(R.id.tv_bottom_right);
                holder.reportMonth = (TextView) convertView.findViewById(R.id.tv_report_month);
                holder.reportTitle = (TextView) convertView.findViewById(R.id.tv_report_title);
                holder.reportTime = (TextView) convertView.findViewById(R.id.tv_report_update_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Type 1 entries are monthly reports, everything else is a regular timeline post
            if (timeline.type == 1) {
                convertView.findViewById(R.id.ll_timeline_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.ll_report_view).setVisibility(View.VISIBLE);
                // Opens the report by ext_attr.related_id. The school text is chosen with the same
                // rule the header uses.
                convertView.findViewById(R.id.ll_report_list_item).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent detailIntent = new Intent(mContext, ReportDetailActivity.class);
                                detailIntent.putExtra("report_id", timeline.ext_attr.related_id);
                                if (mStudent.school != null) {
                                    detailIntent.putExtra("school",
                                            TextUtils.isEmpty(mStudent.school.en_name) ? mStudent.school.zh_name : mStudent.school.en_name);
                                } else {
                                    detailIntent.putExtra("school", "暂无");
                                }
                                mContext.startActivity(detailIntent);
                            }
                        }
                );
                // ext_attr.month is taken as a "yyyy-MM" string. Characters 5 and 6 are the
                // two-digit month shown in the badge, and the full value is used in the title.
                holder.reportMonth.setText(timeline.ext_attr.month.substring(5, 7));
                holder.reportTitle.setText(timeline.ext_attr.month + "份报告");
                holder.reportTime.setText("发布日期" + StringUtil.getFullDate(timeline.create_time));
            } else {
                convertView.findViewById(R.id.ll_timeline_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.ll_report_view).setVisibility(View.GONE);
                // The privileged role sees the like count in the top corner, since its bottom
                // buttons are delete and forward. Others see their own like state on the
                // bottom-left button.
                if (mIsAgencyWithM3) {
                    holder.topRight.setVisibility(View.VISIBLE);
                    if (timeline.likes_user != null && timeline.likes_user.size() > 0) {
                        holder.topRight.setTextViewStatus(R.mipmap.icon_timeline_like_small_r,
                                "喜欢+" + timeline.likes_user.size(), R.color.orange_color);
                    } else {
                        holder.topRight.setTextViewStatus(R.mipmap.icon_timeline_like_small_n,
                                "喜欢", R.color.text_secondary_color);
                    }
                } else {
                    holder.topRight.setVisibility(View.GONE);
                }

                holder.occurDate.setText(StringUtil.getFullChsDate(timeline.occur_date));
                holder.occurAddress.setText(timeline.occur_addr);
                holder.content.setText(timeline.content.text);

                // Posts with no images hide the grid. Otherwise the grid gets the URLs, and a
                // tapped image opens the preview at that index with the whole list.
                int imgSize = timeline.content.imgs.size();
                if (imgSize == 0) {
                    holder.imageContainer.setVisibility(View.GONE);
                } else {
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    holder.imageContainer.setUrlImageList(timeline.content.imgs);
                    holder.imageContainer.setOnItemClickListener(
                            new PhotoGirdView.OnItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("media_image_list",
                                            (Serializable) DataFormatUtil.StringList2MediaList(timeline.content.imgs));
                                    bundle.putInt("index", position);
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                }
                            }
                    );
                }

                if (mIsAgencyWithM3) {
                    holder.bottomLeft.setTextViewStatus(
                            R.mipmap.icon_timeline_delete, "删除", R.color.text_secondary_color);
                    holder.bottomRight.setTextViewStatus(
                            R.mipmap.icon_timeline_forward, "群发", R.color.text_secondary_color);
                } else {
                    // The entry counts as liked when the stored user_id is in likes_user.
                    Long userId = SpHandler.getInstance(mContext).
                            getLong("user_id");
                    if (timeline.likes_user != null &&
                            ComUtil.isContainUser(timeline.likes_user, userId)) {
                        holder.bottomLeft.setTextViewStatus(
                                R.mipmap.icon_timeline_like_r, "喜欢", R.color.orange_color);
                    } else {
                        holder.bottomLeft.setTextViewStatus(
                                R.mipmap.icon_timeline_like_n, "喜欢", R.color.text_secondary_color);
                    }
                    holder.bottomRight.setTextViewStatus(
                            R.mipmap.icon_timeline_share, "分享", R.color.text_secondary_color);
                }

                // The position is captured so the row's buttons act on the entry this row shows
                // now. That is the index onTimelineClick reads from mTimelineItems.
                final int pos = position;
                holder.bottomLeft.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onTimelineClick(R.id.tv_bottom_left, pos, null);
                            }
                        }
                );
                // The content block is the area captured as the share image.
                final View content = convertView.findViewById(R.id.ll_timeline_content);
                holder.bottomRight.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mIsAgencyWithM3) {
                                    onTimelineClick(R.id.tv_bottom_right, pos, null);
                                } else {
                                    // Snapshot the entry view as the image to share
                                    content.buildDrawingCache();
                                    Bitmap shareBitmap = content.getDrawingCache();
                                    onTimelineClick(R.id.tv_bottom_right, pos, shareBitmap);
                                }
                            }
                        }
                );
            }
            return convertView;
        }

        /**
         * Holds the child views of one inflated row so getView does not search for them again on
         * reuse. Report fields and post fields are both kept, since a row can switch kinds.
         */
        class ViewHolder {
            TextView occurDate;
            TextView occurAddress;
            TextView content;
            PhotoGirdView imageContainer;
            DrawableTextView topRight;
            DrawableTextView bottomLeft;
            DrawableTextView bottomRight;
            TextView reportMonth;
            TextView reportTitle;
            TextView reportTime;
        }
    }
}
