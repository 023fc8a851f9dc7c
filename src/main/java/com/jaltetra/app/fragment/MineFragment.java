package com.jaltetra.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.AgencyHomeActivity;
import com.jaltetra.app.activity.AgencyListActivity;
import com.jaltetra.app.activity.FavoriteListActivity;
import com.jaltetra.app.activity.LoginInnerActivity;
import com.jaltetra.app.activity.MessageListActivity;
import com.jaltetra.app.activity.PersonEditActivity;
import com.jaltetra.app.activity.SettingsActivity;
import com.jaltetra.app.activity.TimelineListActivity;
import com.jaltetra.app.activity.TimelineStudentListActivity;
import com.jaltetra.app.base.BaseFragment;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.Latest;
import com.jaltetra.app.network.school.recruit.Organization;
import com.jaltetra.app.network.timeline.TimelineFollow;
import com.jaltetra.app.network.user.Info;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.ImageUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.view.CircleImageView;
import com.jaltetra.app.view.ToolBarView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements
        View.OnClickListener,
        Response.ErrorListener {

    /**
     * Distinct codes let onActivityResult tell a finished login from a finished profile edit.
     */
    private static final int REQUEST_CODE_LOGIN = 1001;
    private static final int REQUEST_CODE_EDIT = 1003;

    /**
     * Senders must use this exact action and put the reason in the "refresh_reason" extra.
     */
    private static final String BROADCAST_ACTION_REFRESH = "com.jaltetra.app.refresh";

    private CircleImageView mImageHead;
    private ImageView mImageBackground;
    private TextView mBannerName;
    private TextView mBannerPhone;
    private TextView mFavCount;
    private ToolBarView mToolBar;
    private View mTimelineNew;

    private DbUserInfo mUserInfo;
    private ProgressDialog mDialog;

    /**
     * Reloads parts of the page when another screen reports a login or a favorite change.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "login" reloads both the banner and the latest counts, while "favorite" reloads only
            // the counts. A missing or other reason is ignored.
            String mode = intent.getStringExtra("refresh_reason");
            if (!TextUtils.isEmpty(mode)) {
                if (mode.equals("login")) {
                    initBanner();
                    checkLatest();
                } else if (mode.equals("favorite")) {
                    checkLatest();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        mImageHead = (CircleImageView) view.findViewById(R.id.iv_mine_head);
        mImageHead.setOnClickListener(this);
        mImageBackground = (ImageView) view.findViewById(R.id.iv_blur_image);
        mBannerName = (TextView) view.findViewById(R.id.tv_banner_mine_name);
        mBannerPhone = (TextView) view.findViewById(R.id.tv_banner_mine_phone);
        mFavCount = (TextView) view.findViewById(R.id.tv_mine_favorite);

        mToolBar = (ToolBarView) view.findViewById(R.id.tool_bar_view);
        mToolBar.getOperator1().setOnClickListener(this);

        view.findViewById(R.id.ll_mine_favorite).setOnClickListener(this);
        view.findViewById(R.id.ll_mine_timeline).setOnClickListener(this);
        view.findViewById(R.id.ll_mine_agency).setOnClickListener(this);
        view.findViewById(R.id.ll_mine_settings).setOnClickListener(this);

        mTimelineNew = view.findViewById(R.id.v_mine_timeline_new);
        mTimelineNew.setVisibility(View.GONE);

        mDialog = new ProgressDialog(getActivity());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_REFRESH);
        // Registered on the host activity once per view and paired with the unregister in
        // onDestroyView. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so the two calls must stay in matching lifecycle methods.
        getActivity().registerReceiver(mRefreshReceiver, filter);

        return view;
    }

    @Override
    public void lazyLoad() {
        // Loads only once, and only for a logged-in user. A user who logs in later is handled by
        // the broadcast or by onActivityResult.
        if (!isLoaded) {
            if (ComUtil.isLogin(getActivity())) {
                Log.v(TAG, "MineFragment::lazyLoad");
                initBanner();
                checkLatest();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_mine_head:
                MobclickAgent.onEvent(getActivity(), "info_edit_click");
                if (ComUtil.isLogin(getActivity())) {
                    // only personal users (role 1) can edit their profile here
                    if (SpHandler.getInstance(getActivity()).getInteger("user_role") == 1) {
                        // Results of getActivity().startActivityForResult go to the host
                        // activity's onActivityResult. This fragment's onActivityResult only sees
                        // them if the activity passes them on.
                        getActivity().startActivityForResult(new Intent(getActivity(), PersonEditActivity.class), REQUEST_CODE_EDIT);
                    }
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
            case R.id.ll_mine_favorite:
                MobclickAgent.onEvent(getActivity(), "favorite_school_click");
                if (ComUtil.isLogin(getActivity())) {
                    Intent intent = new Intent(getActivity(), FavoriteListActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
            case R.id.ll_mine_timeline:
                MobclickAgent.onEvent(getActivity(), "timeline_click");
                if (ComUtil.isLogin(getActivity())) {
                    // Role 3 with the m3 flag goes straight to the student list; everyone else
                    // first asks the server whom they follow.
                    if (SpHandler.getInstance(getActivity()).getInteger("user_role") == 3
                            && SpHandler.getInstance(getActivity()).getBoolean("user_org_member_m3")) {
                        getActivity().startActivity(new Intent(getActivity(), TimelineStudentListActivity.class));
                    } else {
                        timelineStudentRequestForRole12();
                    }
                    // Cleared on every logged-in click, whichever path was taken and before any
                    // request finishes.
                    SpHandler.getInstance(getActivity()).putBoolean("timeline_mark", false);
                    mTimelineNew.setVisibility(View.GONE);
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
            case R.id.ll_mine_agency:
                MobclickAgent.onEvent(getActivity(), "agency_click");
                if (ComUtil.isLogin(getActivity())) {
                    agencyListRequest();
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
            case R.id.ll_mine_settings:
                MobclickAgent.onEvent(getActivity(), "setting_click");
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.iv_operator1:
                if (ComUtil.isLogin(getActivity())) {
                    getActivity().startActivity(new Intent(getActivity(), MessageListActivity.class));
                    // Clears the unread flag so that the next initView keeps the normal message
                    // icon.
                    SpHandler.getInstance(getActivity()).putBoolean("message_mark", false);
                    mToolBar.getOperator1().setImageResource(R.mipmap.toolbar_message_n);
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled login or edit screens leave the banner as is. After an edit only the banner is
        // reloaded.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_LOGIN:
                    if (ComUtil.isLogin(getActivity())) {
                        initBanner();
                        checkLatest();
                    }
                    break;
                case REQUEST_CODE_EDIT:
                    if (ComUtil.isLogin(getActivity())) {
                        initBanner();
                    }
                    break;
            }
        }
    }

    private void headRequest(String url) {
        if (!TextUtils.isEmpty(url)) {
            ImageRequest headRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    if (response != null) {
                        Log.v(TAG, "height = " + response.getHeight() + " width = " + response.getWidth());
                        mImageHead.setImageBitmap(response);
                        mImageBackground.setImageBitmap(response);
                        // The same bitmap is set on the background first, and that view is then
                        // blurred in place.
                        ImageUtil.blurImage(getActivity(), mImageBackground, 10, 20);
                    }
                }
            }, 500, 500, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            headRequest.shouldCache();

            HttpUtil.addRequest(getActivity(), headRequest);
        }
    }

    private void initBanner() {
        String uid = SpHandler.getInstance(getActivity()).getString("user_uid");
        Log.v(TAG, "initBannerImage: " + uid);
        // Null when no local record exists for the stored uid, and then the banner keeps its
        // current contents.
        mUserInfo = DataBaseUtil.getUserInfoByUid(uid);
        if (mUserInfo != null) {
            headRequest(mUserInfo.getUser_attribute_header());
            mBannerName.setText(mUserInfo.getUser_name());
            // Falls back to the email when no phone number is stored.
            mBannerPhone.setText(!TextUtils.isEmpty(mUserInfo.getUser_tel()) ? mUserInfo.getUser_tel() : mUserInfo.getUser_email());
        }
    }

    /**
     * Shows the favorite count and sets both badges from the flags stored by checkLatest.
     */
    private void initView(Latest latest) {
        mFavCount.setText(latest.school_fav.toString());

        if (SpHandler.getInstance(getActivity()).getBoolean("message_mark"))
            mToolBar.getOperator1().setImageResource(R.mipmap.toolbar_message_r);
        else
            mToolBar.getOperator1().setImageResource(R.mipmap.toolbar_message_n);

        if (SpHandler.getInstance(getActivity()).getBoolean("timeline_mark"))
            mTimelineNew.setVisibility(View.VISIBLE);
        else
            mTimelineNew.setVisibility(View.GONE);
    }

    private void userInfoRequest() {
        StringRequest request = new StringRequest(Request.Method.GET, HttpUtil.getUrl(getActivity(), "user/info", null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                mDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    // The profile comes as a string under "info". It is stored through updateInfo
                    // before initBanner, because the banner reads from the local database.
                    Info info = GsonHandler.getInstance().parseJson2Obj(object.getString("info"), Info.class);
                    if (info != null) {
                        ComUtil.updateInfo(getActivity(), info);
                        initBanner();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the headers from getHeader.
                return getHeader();
            }
        };
        HttpUtil.addRequest(getActivity(), request);
    }

    /**
     * Fetches the newest server timestamps, raises the local marks for anything newer and then
     * refreshes the badges.
     */
    private void checkLatest() {
        // 获取信息和申请的最新数据时间
        StringRequest request = new StringRequest(Request.Method.GET, HttpUtil.getUrl(getActivity(), "latest", null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    // 将时间戳固化到本地
                    Latest latest = GsonHandler.getInstance().parseJson2Obj(response, Latest.class);
                    // A mark is raised only when the server timestamp is newer than the stored
                    // one, and the stored value is advanced at the same time. For example, with
                    // 100 stored and 120 received, 120 is saved and the mark set; a later 120
                    // changes nothing. The mark then stays set until a click clears it.
                    if (latest != null && latest.inbox_status != null &&
                            latest.inbox_status > SpHandler.getInstance(getActivity()).getLong("message_time")) {
                        Log.v(TAG, "inbox updated");
                        SpHandler.getInstance(getActivity()).putLong("message_time", latest.inbox_status);
                        SpHandler.getInstance(getActivity()).putBoolean("message_mark", true);
                    }
                    if (latest != null && latest.apply_status != null &&
                            latest.apply_status > SpHandler.getInstance(getActivity()).getLong("apply_time")) {
                        Log.v(TAG, "apply updated");
                        SpHandler.getInstance(getActivity()).putLong("apply_time", latest.apply_status);
                        SpHandler.getInstance(getActivity()).putBoolean("apply_mark", true);
                    }
                    if (latest != null && latest.timeline != null &&
                            latest.timeline > SpHandler.getInstance(getActivity()).getLong("timeline_time")) {
                        Log.v(TAG, "timeline updated");
                        SpHandler.getInstance(getActivity()).putLong("timeline_time", latest.timeline);
                        SpHandler.getInstance(getActivity()).putBoolean("timeline_mark", true);
                    }
                    // Runs after the marks above are persisted, so the badges reflect this
                    // response.
                    initView(latest);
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

        HttpUtil.addRequest(getActivity(), request);
    }

    private void timelineStudentRequestForRole12() {
        String url = HttpUtil.getUrl(getActivity(), "timeline/follow", null);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                mDialog.dismiss();
                try {
                    JSONArray array = new JSONArray(response);
                    List<TimelineFollow> follows = GsonHandler.getInstance().parseJson2List(array, TimelineFollow.class);
                    // Exactly one followed student opens that student's timeline directly. Zero,
                    // several or an unparsable response fall back to the full student list.
                    if (follows != null && follows.size() == 1) {
                        TimelineFollow follow = follows.get(0);
                        Intent intent = new Intent(getActivity(), TimelineListActivity.class);
                        intent.putExtra("id", follow.id);
                        intent.putExtra("name", follow.name);
                        if (follow.school != null) {
                            // Prefers the Chinese school name and uses the English one when it is
                            // empty.
                            intent.putExtra("school", !TextUtils.isEmpty(follow.school.zh_name) ? follow.school.zh_name : follow.school.en_name);
                        } else {
                            intent.putExtra("school", "暂无");
                        }
                        getActivity().startActivity(intent);
                    } else {
                        getActivity().startActivity(new Intent(getActivity(), TimelineStudentListActivity.class));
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
        // The dialog is shown only when the request was actually queued. The success listener or
        // onErrorResponse dismisses it.
        if (HttpUtil.addRequest(getActivity(), request)) {
            mDialog.show();
        }
    }

    private void agencyListRequest() {
        Map<String, String> params = new HashMap<>();
        // Two items per page are enough to tell exactly one related organization from more than
        // one.
        params.put("per-page", "2");
        params.put("page", "1");
        String url = HttpUtil.getUrl(getActivity(), "user/related-org", params);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                mDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    List<Organization> items = GsonHandler.getInstance().parseJson2List(array, Organization.class);
                    // A single organization opens its home page directly; otherwise the list is
                    // shown.
                    if (items != null && items.size() == 1) {
                        Organization organization = items.get(0);
                        Intent intent = new Intent(getActivity(), AgencyHomeActivity.class);
                        intent.putExtra("org_id", organization.id);
                        startActivity(intent);
                    } else {
                        getActivity().startActivity(new Intent(getActivity(), AgencyListActivity.class));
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
        if (HttpUtil.addRequest(getActivity(), request)) {
            mDialog.show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shared error listener for the StringRequests in this class, so every failure closes the
        // progress dialog.
        super.onErrorResponse(error);
        mDialog.dismiss();
    }
}
