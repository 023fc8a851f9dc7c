/*
 * Loads one apply by its id from the server and shows it as a list: a header with the current and
 * next track point, the point's owners and an add-log button, one row per log of the current point
 * (newest first), then a footer with student and apply details and links to other screens. The
 * network callbacks and the adapter share the activity's fields, so handlePoints or
 * handleApplyData must update them before ApplyDetailAdapter.setData rebuilds the rows. The push,
 * complete, add-log and cancel requests each replace that state from the response, rebuild the
 * list and set RESULT_OK. For the agency role a member list is also fetched, and it fills in the
 * owner line later.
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.apply.Apply;
import com.jaltetra.app.network.apply.ApplyFollow;
import com.jaltetra.app.network.apply.Cancel;
import com.jaltetra.app.network.apply.StudentLite;
import com.jaltetra.app.network.apply.TrackLog;
import com.jaltetra.app.network.apply.TrackPoint;
import com.jaltetra.app.network.user.OrgMember;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "apply_id" extra, which gives 0 when the extra is absent; the same id is
     * reused by every reload and retry.
     */
    private Long mApplyId = null;
    /**
     * Replaced by the initial load and by the complete and cancel responses; the push and add-log
     * responses only replace the points, so this object's own point list is not updated by them.
     */
    private Apply mApply = null;
    private StudentLite mStudent = null;
    /**
     * Stays null until memberListRequest succeeds, and that request is only sent for the agency
     * role; it is also passed unchanged to the follow screen.
     */
    private List<OrgMember> mOrgMemberList = null;
    private List<TrackPoint> mAllPoints = null;
    private TrackPoint mCurrentPoint = null;
    /**
     * The current point's tracking list itself, sorted in place, so it and mCurrentPoint.tracking
     * are the same object in the same order.
     */
    private List<TrackLog> mAllLogs = null;
    /**
     * Null when no point is flagged current or when the current point is the last one.
     */
    private TrackPoint mNextPoint = null;

    private ListView mApplyListView = null;
    private View mEmptyView = null;
    private ApplyDetailAdapter mApplyAdapter = null;

    private TextView mApplyCancelBtn = null;
    private TextView mApplyPushBtn = null;

    private boolean mIsCanceled = false;
    private boolean mIsCompleted = false;
    private boolean mIsAgencyRole = false;
    /**
     * True when the current point is the last in the list, and also when the list is empty; it
     * decides between the complete and push requests.
     */
    private boolean mIsLastPoint = false;
    /**
     * Member names joined with a full-width comma; stays empty until the member list has arrived
     * at least once.
     */
    private String mPointOwnerStr = "";

    private ProgressDialog mDialog = null;

    private static final int REQUEST_CODE_RELOAD = 1002;
    private static final int REQUEST_CODE_EDIT_TEXT = 1004;
    private static final int REQUEST_CODE_APPLY_CANCEL = 1011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_detail);

        Intent intent = getIntent();
        if(null == intent)
            return;

        // A missing extra yields 0, and the request below is still sent with that id.
        mApplyId = intent.getLongExtra("apply_id", 0L);

        mApplyListView = (ListView)findViewById(R.id.lv_apply_detail_list);

        mEmptyView = findViewById(R.id.empty_view);
        mApplyListView.setEmptyView(mEmptyView);

        mApplyAdapter = new ApplyDetailAdapter(this);
        mApplyListView.setAdapter(mApplyAdapter);

        mApplyCancelBtn = (TextView)findViewById(R.id.tv_apply_detail_cancel);
        mApplyCancelBtn.setOnClickListener(this);

        mApplyPushBtn = (TextView)findViewById(R.id.tv_apply_detail_push);
        mApplyPushBtn.setOnClickListener(this);
        
        mDialog = new ProgressDialog(this);

        // check role is agency or not
        int role = SpHandler.getInstance(ApplyDetailActivity.this).getInteger("user_role");
        // Only this flag gates the member list request, the owner line, the add-log button, the
        // bottom bar and the agency section of the footer.
        mIsAgencyRole = (role == 3);

        // Sent last, so that the list, adapter, buttons and dialog exist before any response can
        // arrive and touch them.
        applyRequest(mApplyId);
    }

    @Override
    public void onClick(View view) {
        // Clicks come from the bottom bar and also from the header and footer rows, whose
        // listeners the adapter points at this activity; the row handlers read mApply and
        // mStudent, which are set before setData first builds those rows.
        switch (view.getId()) {
            case R.id.ll_apply_detail_follow: {
                Intent intent = new Intent(ApplyDetailActivity.this, ApplyFollowActivity.class);
                Bundle bundle = new Bundle();
                // A RESULT_OK from the follow screen comes back under REQUEST_CODE_RELOAD and
                // triggers a full reload.
                bundle.putSerializable("all_follows", (Serializable)mApply.related_user);
                bundle.putSerializable("orgMemberlist", (Serializable)mOrgMemberList);
                bundle.putLong("apply_id", mApply.id);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_RELOAD);
            } break;
            case R.id.ll_apply_detail_all_process: {
                MobclickAgent.onEvent(ApplyDetailActivity.this, "apply_all_point_click");
                Intent intent = new Intent(ApplyDetailActivity.this, ApplyProcessActivity.class);
                Bundle bundle = new Bundle();
                // Started without a result code, so nothing that happens there reloads this
                // screen.
                bundle.putSerializable("all_log", (Serializable)mAllPoints);
                bundle.putInt("cancelled", mApply.cancelled);
                intent.putExtras(bundle);
                startActivity(intent);
            } break;
            case R.id.ll_apply_detail_material: {
                Intent intent = new Intent(ApplyDetailActivity.this, ApplyMaterialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("all_materials", (Serializable)mApply.materials);
                bundle.putLong("apply_id", mApply.id);
                intent.putExtras(bundle);
                startActivity(intent);
            } break;
            case R.id.tv_apply_detail_add_log: {
                MobclickAgent.onEvent(ApplyDetailActivity.this, "apply_add_log_click");
                Intent intent = new Intent(ApplyDetailActivity.this, TextEditActivity.class);
                intent.putExtra("title", "添加日志");
                intent.putExtra("text", "");
                intent.putExtra("tip", "提示：请编辑日志信息！");
                startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
            } break;
            case R.id.tv_apply_detail_cancel: {
                MobclickAgent.onEvent(ApplyDetailActivity.this, "apply_cancel_click");
                Intent intent = new Intent(ApplyDetailActivity.this, ApplyCancelDialogActivity.class);
                // The cancel dialog gets the student's name and returns a Cancel object under the
                // "cancel" extra.
                intent.putExtra("name", mStudent.chinese_name);
                startActivityForResult(intent, REQUEST_CODE_APPLY_CANCEL);
            } break;
            case R.id.tv_apply_detail_push: {
                MobclickAgent.onEvent(ApplyDetailActivity.this, "apply_push_click");
                final PublicAlertDialog dialog = new PublicAlertDialog(ApplyDetailActivity.this);
                dialog.setTitleText("温馨提示");
                dialog.setContentText("此操作不能回退，请确认是否推进到下一个状态？");
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // mIsLastPoint picks the request: at the last point the apply is
                        // completed; otherwise the push names the next point's order, and
                        // mNextPoint is set whenever a current point exists and is not the last.
                        if(mIsLastPoint)
                            applyCompleteRequest(mApply.id);
                        else
                            applyPushRequest(mApply.id, mNextPoint.order);
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a dismissed editor or cancel dialog, is
        // ignored.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_RELOAD: {
                applyRequest(mApplyId);
            } break;
            case REQUEST_CODE_EDIT_TEXT: {
                String result = data.getStringExtra("edit_text_result");
                // An empty log text sends no request and only shows a toast.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(ApplyDetailActivity.this, "日志内容不能为空", Toast.LENGTH_LONG).show();
                } else {
                    addLogRequest(mApply.id, result);
                }
            } break;
            case REQUEST_CODE_APPLY_CANCEL: {
                Cancel cancel = (Cancel)data.getExtras().getSerializable("cancel");
                applyCancelRequest(mApply.id, cancel);
            } break;
        }
    }

    /**
     * With a message, shows it and hides the progress bar. With a null or empty message, shows the
     * text view, leaving its text as it is, and makes a tap on it show the progress bar again and
     * repeat applyRequest.
     */
    private void showEmptyView(String message) {
        if (!TextUtils.isEmpty(message)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(message);
        } else {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    applyRequest(mApplyId);
                }
            });
        }
    }

    private void handleApplyData(Apply apply) {
        // When a later response has no student, the previously loaded one is kept, so the toolbar
        // title and footer can still read mStudent.
        if (apply.student != null)
            mStudent = apply.student;

        // Only a value of exactly 1 counts as cancelled or completed.
        mIsCanceled = (apply.cancelled == 1);
        mIsCompleted = (apply.completed == 1);

        handlePoints(apply.points);
    }

    /**
     * Recomputes all point-derived state from a fresh list: current and next point, sorted logs,
     * last-point flag, owner line and bottom bar visibility. It does not rebuild the rows; every
     * caller calls mApplyAdapter.setData afterwards.
     */
    private void handlePoints(final List<TrackPoint> points) {
        mCurrentPoint = null;
        mNextPoint = null;

        mAllPoints = points;
        int current_index = currentPointIndex(points);

        if (current_index > -1) {
            mCurrentPoint = points.get(current_index);

            // With 5 points and the current one at index 2, the next is index 3; with the current
            // at index 4 there is no next point.
            if (current_index < points.size() - 1)
                mNextPoint = points.get(current_index + 1);

            // sort by created time descend
            Comparator comparator = new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    TrackLog log0 = (TrackLog) arg0;
                    TrackLog log1 = (TrackLog) arg1;
                    if (log0.time > log1.time)
                        return -1;
                    else if (log0.time == log1.time)
                        return 0;
                    else if (log0.time < log1.time)
                        return 1;
                    return 0;
                }
            };
            // When no point is flagged current this block is skipped, and mAllLogs keeps whatever
            // list it held before.
            Collections.sort(mCurrentPoint.tracking, comparator);
            mAllLogs = mCurrentPoint.tracking;
        }

        // With 5 points and the current at index 4, 4 + 1 == 5 gives true; with no current point
        // the index is -1, so this is true only for an empty list.
        mIsLastPoint = (current_index + 1 == points.size());

        // The owner line follows the current point once the member list is there.
        if (mOrgMemberList != null)
            mPointOwnerStr = MemberArray2String(currentPointOwners());

        // The bar shows only when all four hold: the user may operate the current point, is in the
        // agency role, and the apply is neither cancelled nor completed. The push button text
        // changes to the completion label at the last point.
        if (isOperableRole(mCurrentPoint) && mIsAgencyRole && !mIsCanceled && !mIsCompleted) {
            findViewById(R.id.rl_apply_detail_bottom_bar).setVisibility(View.VISIBLE);

            if (mIsLastPoint)
                mApplyPushBtn.setText("完成申请");
        } else {
            findViewById(R.id.rl_apply_detail_bottom_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index of the last point whose current flag is 1, or -1 when none is flagged;
     * flags [0, 1, 1] give 2.
     */
    private int currentPointIndex(final List<TrackPoint> points) {
        int current_index = -1;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint point = points.get(i);
            if (point.current == 1)
                current_index = i;
        }
        return current_index;
    }

    /**
     * Reads the comma-separated role ids stored under "user_org_roles". An entry equal to "1"
     * makes any non-null point operable; any other entry must match the decimal text of one of the
     * point's operate ids, so "2,5" with operate [5] returns true on "5". A null point is never
     * operable, and a null operate list leaves only the "1" entry able to match.
     */
    private boolean isOperableRole(TrackPoint point) {
        if (point == null)
            return false;

        String[] orgRoles = SpHandler.getInstance(this).getString("user_org_roles").split(",");
        for (String roleStr : orgRoles) {
            if (roleStr.equals("1"))
                return true;

            if (point.operate == null)
                continue;

            for (Long operateLong : point.operate) {
                if (roleStr.equals(operateLong.toString()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Linear search by numeric id value; entries or a lookup id that are null never match, and the
     * first match is returned.
     */
    private OrgMember getMemberById(List<OrgMember> mOrgMemberList, Long member_id) {
        for (OrgMember m : mOrgMemberList) {
            if((m.id != null) && (member_id != null) && (m.id.longValue() == member_id.longValue()))
                return m;
        }

        return null;
    }

    /**
     * Collects the related users who can operate the current point: each one with a member id is
     * looked up in the org list, skipped when absent or when there is no current point or operate
     * list, and added once if any of its roles appears in operate. Roles [2, 4] against operate
     * [4, 7] add the member once; a member listed twice in related_user is added twice.
     */
    private List<OrgMember> currentPointOwners() {
        List<OrgMember> currentMembers = new ArrayList<OrgMember>();

        for (ApplyFollow member : mApply.related_user) {
            if (member.member == null)
                continue;

            OrgMember curr_m = getMemberById(mOrgMemberList, member.member);
            if (curr_m == null || mCurrentPoint == null || mCurrentPoint.operate == null)
                continue;

            for (Long role_1 : curr_m.roles) {
                boolean bFound = false;
                for (Long role_2 : mCurrentPoint.operate) {
                    if (role_1.longValue() == role_2.longValue()) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    currentMembers.add(curr_m);
                    break;
                }
            }
        }

        return currentMembers;
    }

    /**
     * Joins names with the full-width comma, so three members give "A，B，C" and an empty list gives
     * "".
     */
    private String MemberArray2String(List<OrgMember> pointOwners) {
        String resultStr = "";
        for (int i = 0; i < pointOwners.size(); i++) {
            OrgMember curr_m = pointOwners.get(i);
            if(i == 0)
                resultStr = curr_m.name;
            else{
                resultStr += "，";
                resultStr += curr_m.name;
            }
        }
        return resultStr;
    }

    /**
     * 申请详情请求
     */
    private void applyRequest(Long apply_id) {
        Map<String, String> params = new HashMap<String, String>();
        // Asks the server to embed the student, which the toolbar title and the footer read.
        params.put("expand", "student");

        String url = HttpUtil.getUrl(ApplyDetailActivity.this, "task/" + apply_id.toString(), params);
        Log.v(TAG, "url = " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v(TAG, "onResponse = " + s);
                try {
                    mApply = GsonHandler.getInstance().parseJson2Obj(s, Apply.class);
                    // A response that parses to null leaves the screen on the empty view with a
                    // message to reopen it.
                    if(mApply != null) {
                        handleApplyData(mApply);
                        ToolBarView toolBarView = (ToolBarView) findViewById(R.id.tool_bar_view);
                        toolBarView.getTitle().setText(mStudent.chinese_name + "的申请跟踪");
                        // The header and footer are refreshed before the member list arrives. The
                        // owner line stays empty until memberListRequest first finishes.
                        mApplyAdapter.setData();

                        if(mIsAgencyRole)
                            memberListRequest();
                    }else
                        showEmptyView("申请跟踪加载失败，退出重新打开");
                } catch (Exception e) {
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

        // When the request cannot be queued, the retry view is shown at once.
        if (!HttpUtil.addRequest(this, request))
            showEmptyView(null);
    }

    /**
     * 取成员列表数据请求.
     */
    private void memberListRequest() {
        String url = HttpUtil.getUrl(ApplyDetailActivity.this, "member/query", null);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v(TAG, "onResponse = " + s);
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    // On success the owner line is recomputed for the current point and the rows
                    // rebuilt; any failure is only printed, and the owner line stays as it was.
                    mOrgMemberList = GsonHandler.getInstance().parseJson2List(jsonArray, OrgMember.class);
                    if(mOrgMemberList != null) {
                        mPointOwnerStr = MemberArray2String(currentPointOwners());
                        mApplyAdapter.setData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        HttpUtil.addRequest(this, request);
    }

    /**
     * 推进任务
     * @param apply_id 申请ID
     * @param next_order 推进到的阶段order
     */
    private void applyPushRequest(Long apply_id, final Integer next_order) {
        // Sends a PUT with the body {"next": "<order>"}, and the response is the updated point
        // list rather than the whole apply.
        String url = HttpUtil.getUrl(this, "task/push/" + apply_id.toString(), null);

        StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v(TAG, "onResponse = " + s);
                mDialog.dismiss();

                try {
                    JSONArray jsonArray = new JSONArray(s);

                    List<TrackPoint> temp_points = GsonHandler.getInstance().parseJson2List(jsonArray, TrackPoint.class);
                    // A null or empty list leaves the screen and the result code unchanged.
                    if(temp_points != null && temp_points.size() > 0) {
                        handlePoints(temp_points);

                        int current_index = currentPointIndex(temp_points);
                        // Recomputed the same way handlePoints just did, then the push button text
                        // follows it.
                        mIsLastPoint = (current_index + 1 == temp_points.size());

                        if(mIsLastPoint)
                            mApplyPushBtn.setText("完成申请");

                        // Marks this screen's result as RESULT_OK, so the screen that started it
                        // receives that result when this one finishes.
                        ApplyDetailActivity.this.setResult(RESULT_OK);
                        mApplyAdapter.setData();
                    }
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
                Map<String, String> map = new HashMap<>();
                // The order goes in as a string, so order 3 gives the body {"next":"3"}.
                map.put("next", next_order.toString());
                JSONObject json = new JSONObject(map);
                Log.v(TAG, "body = " + json.toString());
                // String.getBytes with no argument encodes with the platform default charset.
                return json.toString().getBytes();
            }
        };

        // The progress dialog is shown only when the request was queued; the response or
        // onErrorResponse dismisses it.
        if (HttpUtil.addRequest(this, request))
            mDialog.show();
    }

    /**
     * 完成任务
     * @param apply_id 申请ID
     */
    private void applyCompleteRequest(Long apply_id) {
        // Sends a PUT with no body; the response is the full apply, which replaces mApply and
        // rebuilds all state through handleApplyData.
        String url = HttpUtil.getUrl(this, "task/complete/" + apply_id.toString(), null);

        StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v(TAG, "onResponse = " + s);
                mDialog.dismiss();

                try {
                    Apply temp_app = GsonHandler.getInstance().parseJson2Obj(s, Apply.class);
                    if(temp_app != null) {
                        mApply = temp_app;
                        handleApplyData(mApply);

                        ApplyDetailActivity.this.setResult(RESULT_OK);
                        mApplyAdapter.setData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };

        if (HttpUtil.addRequest(this, request))
            mDialog.show();
    }

    /**
     * 添加日志
     * @param apply_id 申请ID
     * @param content 日志内容
     */
    private void addLogRequest(Long apply_id, final String content) {
        // Sends a PUT with the body {"content": "<text>"}; like the push, the response is the
        // updated point list.
        String url = HttpUtil.getUrl(this, "task/track/" + apply_id.toString(), null);

        StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v(TAG, "onResponse = " + s);
                mDialog.dismiss();

                try {
                    JSONArray jsonArray = new JSONArray(s);

                    List<TrackPoint> temp_points = GsonHandler.getInstance().parseJson2List(jsonArray, TrackPoint.class);
                    if(temp_points != null && temp_points.size() > 0) {
                        handlePoints(temp_points);

                        ApplyDetailActivity.this.setResult(RESULT_OK);
                        mApplyAdapter.setData();
                    }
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
                Map<String, String> map = new HashMap<>();
                map.put("content", content);
                JSONObject json = new JSONObject(map);
                Log.v(TAG, "body = " + json.toString());
                return json.toString().getBytes();
            }
        };

        if (HttpUtil.addRequest(this, request))
            mDialog.show();
    }

    /**
     * 终止流程
     * @param apply_id 申请ID
     * @param cancel_reason 终止原因
     */
    private void applyCancelRequest(Long apply_id, final Cancel cancel_reason) {
        // Sends a PUT whose body nests the reason, as {"desc": ..., "reason": {"name": ...,
        // "code": "<code>"}}, with the code written as a string; the response is the full apply.
        String url = HttpUtil.getUrl(this, "task/cancel/" + apply_id.toString(), null);

        StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.v(TAG, "onResponse = " + s);
                mDialog.dismiss();

                try {
                    Apply temp_app = GsonHandler.getInstance().parseJson2Obj(s, Apply.class);
                    if(temp_app != null) {
                        mApply = temp_app;
                        handleApplyData(mApply);

                        ApplyDetailActivity.this.setResult(RESULT_OK);
                        mApplyAdapter.setData();
                    }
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
                Map<String, String> map = new HashMap<>();
                map.put("desc", cancel_reason.desc);
                Map<String, String> reason_map = new HashMap<>();
                reason_map.put("name", cancel_reason.reason.name);
                reason_map.put("code", cancel_reason.reason.code.toString());
                JSONObject reason_json = new JSONObject(reason_map);
                JSONObject json = new JSONObject(map);
                try {
                    // A JSONException here is only printed, and the body is then sent without the
                    // reason object.
                    json.put("reason", reason_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.v(TAG, "body = " + json.toString());
                return json.toString().getBytes();
            }
        };

        if (HttpUtil.addRequest(this, request))
            mDialog.show();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        mDialog.dismiss();
        showEmptyView(null);
    }

    @Override
    public void handleErrorResponse(ErrResponse errResponse) {
        if (errResponse.message != null && errResponse.message.contains("You have no privilege to access task")) {
            setResult(RESULT_OK);
            Toast.makeText(ApplyDetailActivity.this, "你已被移除关注人列表，无权进行此操作", Toast.LENGTH_LONG).show();
        } else if (errResponse.message != null && errResponse.message.contains("Next status already had pushed")) {
            setResult(RESULT_OK);
            Toast.makeText(ApplyDetailActivity.this, "当前状态已经被其他用户推进，请退出当前页面重新进入", Toast.LENGTH_LONG).show();
        } else if (errResponse.message != null && errResponse.message.contains("Task already successfully completed")) {
            setResult(RESULT_OK);
            Toast.makeText(ApplyDetailActivity.this, "当前申请已经被其他用户完成，请退出当前页面重新进入", Toast.LENGTH_LONG).show();
        } else if (errResponse.message != null && errResponse.message.contains("Task already cancelled")) {
            setResult(RESULT_OK);
            Toast.makeText(ApplyDetailActivity.this, "当前申请已经被其他用户终止，请退出当前页面重新进入", Toast.LENGTH_LONG).show();
        } else {
            super.handleErrorResponse(errResponse);
        }
    }

    /**
     * Rows are one header, one row per log of the current point, then one footer; getView reads
     * the activity's fields when a row is drawn, so the values shown are those current at drawing
     * time.
     */
    class ApplyDetailAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<Item> mItems = null;

        public ApplyDetailAdapter(Context context) {
            this.mContext = context;
            mItems = new ArrayList<Item>();
        }

        /**
         * Rebuilds the row list from scratch; log rows are added only when there is a current
         * point with at least one log, so 3 logs give 5 rows.
         */
        public void setData() {
            mItems.clear();

            mItems.add(new Item(Item.APPLY_HEADER, 0));
            boolean showLog = (mCurrentPoint != null && mAllLogs != null && mAllLogs.size() > 0);
            if(showLog) {
                for(int i = 0; i < mAllLogs.size(); i++) {
                    mItems.add(new Item(Item.APPLY_LOG_ITEM, i));
                }
            }
            mItems.add(new Item(Item.APPLY_FOOTER, 0));

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a data object.
            return position;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated anew, and any recycled convertView is replaced.
            Item item = mItems.get(position);

            if(item.type == Item.APPLY_HEADER) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_detail_header, null);

                TextView tvLatestName = (TextView) convertView.findViewById(R.id.tv_apply_detail_relate_user);
                TextView tvCurStatus = (TextView) convertView.findViewById(R.id.tv_apply_detail_cur_status);
                TextView tvNextStatus = (TextView) convertView.findViewById(R.id.tv_apply_detail_next_status);
                TextView tvUseTime = (TextView) convertView.findViewById(R.id.tv_apply_detail_use_time);
                TextView tvSetTime = (TextView) convertView.findViewById(R.id.tv_apply_detail_set_time);

                TextView tvLogTitle = (TextView) convertView.findViewById(R.id.tv_apply_detail_log);
                TextView tvAddLogBtn = (TextView) convertView.findViewById(R.id.tv_apply_detail_add_log);
                tvAddLogBtn.setOnClickListener(ApplyDetailActivity.this);

                if(mIsAgencyRole){
                    tvLatestName.setVisibility(View.VISIBLE);
                    // The owner line shows mPointOwnerStr, which stays empty until the member list
                    // has loaded.
                    tvLatestName.setText("负责人：" + (!TextUtils.isEmpty(mPointOwnerStr) ? mPointOwnerStr : ""));
                } else {
                    tvLatestName.setVisibility(View.GONE);
                }

                // A completed apply shows no elapsed or expected time. Otherwise the current
                // point's name is shown, with a red "[终止]" suffix when cancelled; with no point
                // flagged current, the three fields stay blank.
                if(mIsCompleted) {
                    tvCurStatus.setTextColor(getResources().getColor(R.color.green_color));
                    tvCurStatus.setText("已完成");

                    tvUseTime.setText("");
                    tvSetTime.setText("");
                } else if (mCurrentPoint != null) {
                    if (mIsCanceled) {
                        tvCurStatus.setTextColor(getResources().getColor(R.color.red_color));
                        tvCurStatus.setText(mCurrentPoint.name + "[终止]");
                    } else {
                        tvCurStatus.setTextColor(getResources().getColor(R.color.green_color));
                        tvCurStatus.setText(mCurrentPoint.name);
                    }

                    // Elapsed hours come from ComUtil.timeFromReference applied to the point's
                    // create value; the expected time shows only when reference is positive, so 48
                    // gives "预计48小时" and 0 gives blank.
                    tvUseTime.setText("已耗时" + ComUtil.timeFromReference(mCurrentPoint.create) + "小时");
                    tvSetTime.setText(mCurrentPoint.reference > 0 ? ("预计" + mCurrentPoint.reference + "小时") : "");
                }

                // With no next point, "完成" shows when the current point is last; "无" shows only
                // when no point is flagged current in a non-empty list.
                if(mNextPoint != null)
                    tvNextStatus.setText(mNextPoint.name);
                else
                    tvNextStatus.setText(mIsLastPoint ? "完成" : "无");

                // The add-log button replaces the log title only for the agency role on an apply
                // that is neither cancelled nor completed.
                if (mIsAgencyRole && !mIsCanceled && !mIsCompleted) {
                    tvLogTitle.setVisibility(View.GONE);
                    tvAddLogBtn.setVisibility(View.VISIBLE);
                } else {
                    tvLogTitle.setVisibility(View.VISIBLE);
                    tvAddLogBtn.setVisibility(View.GONE);
                }
            }
            if(item.type == Item.APPLY_LOG_ITEM) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_detail_log_item, null);

                TextView tvLogDate = (TextView) convertView.findViewById(R.id.tv_apply_detail_log_date);
                TextView tvLogTime = (TextView) convertView.findViewById(R.id.tv_apply_detail_log_time);
                TextView tvLogContent = (TextView) convertView.findViewById(R.id.tv_apply_detail_log_content);

                // The row's index points into mAllLogs, which is already sorted newest first.
                TrackLog log = mAllLogs.get(item.index);
                tvLogDate.setText(StringUtil.getFullDate(log.time));
                tvLogTime.setText(StringUtil.getFullTime(log.time));
                // The author's name is added in brackets unless the content already contains it;
                // for example, author "A" and content "sent" show "[A] sent", and empty content
                // shows "无".
                if(log.content.contains(log.user_name))
                    tvLogContent.setText(!TextUtils.isEmpty(log.content) ? log.content : "无");
                else
                    tvLogContent.setText(!TextUtils.isEmpty(log.content) ? ("[" + log.user_name + "] " + log.content) : "无");
            }
            if(item.type == Item.APPLY_FOOTER) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_detail_footer, null);

                convertView.findViewById(R.id.ll_apply_detail_all_process).setOnClickListener(ApplyDetailActivity.this);
                convertView.findViewById(R.id.ll_apply_detail_material).setOnClickListener(ApplyDetailActivity.this);
                convertView.findViewById(R.id.ll_apply_detail_follow).setOnClickListener(ApplyDetailActivity.this);

                // The agency section, which holds the follow link, is hidden for other roles.
                if (mIsAgencyRole)
                    convertView.findViewById(R.id.ll_apply_detail_for_agency).setVisibility(View.VISIBLE);
                else
                    convertView.findViewById(R.id.ll_apply_detail_for_agency).setVisibility(View.GONE);

                String chineseName = mStudent.chinese_name;
                // The numeric gender is turned into a string key for the lookup.
                String genderStr = ConstUtil.genderMap().get(mStudent.gender + "");
                String dob = mStudent.dob;

                String provinceName = "";
                // Province and city use the zh_CN name while the school below uses the en_US name;
                // a missing value falls back to "" or "暂无".
                if ((mStudent.state_province != null) && (!TextUtils.isEmpty(mStudent.state_province.name.zh_CN)))
                    provinceName = mStudent.state_province.name.zh_CN;

                String cityName = "";
                if ((mStudent.city != null) && (!TextUtils.isEmpty(mStudent.city.name.zh_CN)))
                    cityName = mStudent.city.name.zh_CN;

                String school_name = "暂无";
                if((mApply.school_info != null) && (!TextUtils.isEmpty(mApply.school_info.name.en_US)))
                    school_name = mApply.school_info.name.en_US;

                String apply_year = mApply.apply_year + "年";
                // Season and grade are looked up in ConstUtil's maps, and a code not found there
                // leaves those fields with null text.
                String seasonStr = ConstUtil.seasonMap().get(mApply.apply_semester);
                String gradeStr = ConstUtil.gradeMap().get(mApply.apply_grade);

                ((TextView) convertView.findViewById(R.id.tv_apply_detail_user_name)).setText(chineseName);
                ((TextView) convertView.findViewById(R.id.tv_apply_detail_gender)).setText(genderStr);
                ((TextView) convertView.findViewById(R.id.tv_apply_detail_dob)).setText(dob);

                // Shows "暂无" only when both parts are empty; when just one part is empty, a
                // leading or trailing space remains.
                String cityCombo = (TextUtils.isEmpty(provinceName) && TextUtils.isEmpty(cityName)) ? "暂无" : (provinceName + " " + cityName);
                ((TextView) convertView.findViewById(R.id.tv_apply_detail_city)).setText(cityCombo);

                ((TextView) convertView.findViewById(R.id.tv_apply_detail_school)).setText(school_name);
                ((TextView) convertView.findViewById(R.id.tv_apply_detail_year)).setText(apply_year);
                ((TextView) convertView.findViewById(R.id.tv_apply_detail_season)).setText(seasonStr);
                ((TextView) convertView.findViewById(R.id.tv_apply_detail_grade)).setText(gradeStr);
            }

            return convertView;
        }

        /**
         * One list row: a row type, plus an index into mAllLogs that only log rows use and that is
         * 0 for the header and footer.
         */
        class Item {
            public int type;
            public int index;
            public static final int APPLY_HEADER = 0;
            public static final int APPLY_LOG_ITEM = 1;
            public static final int APPLY_FOOTER = 2;

            public Item(int type, int index) {
                this.type = type;
                this.index = index;
            }
        }
    }
}
