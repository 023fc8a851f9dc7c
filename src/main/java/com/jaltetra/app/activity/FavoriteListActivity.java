/*
 * Shows the user's favorite schools as a paged list with pull-to-refresh, load-more and long-press
 * removal. schoolsFavoriteRequest fetches one page of 20 and parses its items and _meta. Page 1
 * replaces mSchoolItems and later pages append to it, while mMeta keeps the paging state that
 * onLoadMore reads. Refresh, the retry tap, the activity result and onCreate all restart at page
 * 1. A long press asks for confirmation, then schoolDeleteRequest posts the school uid and drops
 * the row once the returned fav_user ids no longer hold the stored user id. Both requests report
 * failures to onErrorResponse.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.adapter.OnFavoriteLongClickListener;
import com.jaltetra.app.adapter.SchoolListAdapter;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.network.school.SchoolLite;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.view.LoadMoreListView;
import com.jaltetra.app.view.ToolBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteListActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener, OnFavoriteLongClickListener {
    private SwipeRefreshLayout mSwipeLayout;
    private LoadMoreListView mFavoriteList;
    private SchoolListAdapter mSchoolListAdapter;
    /**
     * Backing list for the adapter. Responses and deletions change it in place, and then pass it
     * to setItems again so the adapter shows the change.
     */
    private List<SchoolLite> mSchoolItems;
    /**
     * Paging state from the _meta of the last parsed page response. onLoadMore compares its
     * currentPage against pageCount to pick the next page.
     */
    private Meta mMeta;
    /**
     * onActivityResult reloads page 1 only for this request code combined with RESULT_OK.
     */
    private static final int REQUEST_CODE_FAVORITE = 8888;
    /**
     * Shown only while a delete request is queued. The delete response and onErrorResponse both
     * dismiss it.
     */
    private ProgressDialog mDialog;
    private View mEmptyView;
    /**
     * Action of the broadcast sent after a favorite is removed.
     */
    private static final String BROADCAST_ACTION_REFRESH = "com.jaltetra.app.refresh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_list);

        Intent intent = getIntent();
        // Views are wired and the first page requested only when an intent is present.
        if (intent != null) {
            mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setColorSchemeResources(R.color.green_color, R.color.blue_color, R.color.red_color);
            mFavoriteList = (LoadMoreListView) findViewById(R.id.lv_favorite_list);
            mFavoriteList.setOnLoadMoreListener(this);
            mEmptyView = findViewById(R.id.empty_view);
            // The list shows mEmptyView whenever the adapter holds no rows, and showEmptyView
            // switches that view between its progress bar and its text.
            mFavoriteList.setEmptyView(mEmptyView);
            mDialog = new ProgressDialog(this);

            ToolBarView toolBarView = (ToolBarView) findViewById(R.id.tool_bar_view);
            TextView title = toolBarView.getTitle();
            title.setText("学校收藏");

            mSchoolItems = new ArrayList<>();
            mSchoolListAdapter = new SchoolListAdapter(this);
            mSchoolListAdapter.setOnFavoriteLongClickListener(this);
            mFavoriteList.setAdapter(mSchoolListAdapter);
            schoolsFavoriteRequest(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result, or any other request code, leaves the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FAVORITE:
                    schoolsFavoriteRequest(1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        schoolsFavoriteRequest(1);
    }

    @Override
    public void onLoadMore() {
        // Example: with currentPage 2 and pageCount 3, page 3 is requested. At 3 of 3 the footer
        // is only marked complete, so the list stops waiting for more rows.
        if (mMeta.currentPage < mMeta.pageCount) {
            schoolsFavoriteRequest(mMeta.currentPage + 1);
        } else {
            mFavoriteList.onLoadMoreComplete();
        }
    }

    @Override
    public void onFavoriteItemLongClick(final int index) {
        // OK closes the dialog and then starts the delete for the pressed position. Cancel only
        // closes it.
        final PublicAlertDialog dialog = new PublicAlertDialog(this);
        dialog.setTitleText("温馨提示");
        dialog.setContentText("是否要删除这条收藏？");
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                schoolDeleteRequest(index);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A non-empty msg is shown as plain text with the progress bar hidden. A null or empty msg
     * shows the failure text and makes it tappable. The tap brings back the progress bar and
     * reloads page 1.
     */
    private void showEmptyView(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(msg);
        } else {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText("加载失败，点击重试");
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    schoolsFavoriteRequest(1);
                }
            });
        }
    }

    /**
     * page is 1-based and is sent as a query parameter with a fixed page size of 20. The same
     * request serves the first load, pull-to-refresh, load-more and retry, so its handlers reset
     * both indicators.
     */
    private void schoolsFavoriteRequest(final Integer page) {
        Map<String, String> params = new HashMap<>();
        params.put("per-page", "20");
        params.put("page", page.toString());
        final String url = HttpUtil.getUrl(this, "user/favSchools", params);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    // A response without items or _meta throws into the catch below, which only
                    // prints the stack trace.
                    List<SchoolLite> items = GsonHandler.getInstance().parseJson2List(array,
                            SchoolLite.class);
                    mMeta = GsonHandler.getInstance().parseJson2Obj(object.getString("_meta"), Meta.class);

                    // A later page is appended and the first page replaces the list. A later page
                    // with no items leaves the list unchanged.
                    if (page > 1) {
                        if (items != null && items.size() > 0) {
                            mSchoolItems.addAll(items);
                            mSchoolListAdapter.setItems(mSchoolItems);
                        }
                    } else {
                        // Clearing first lets a page-1 reply replace rather than extend the rows.
                        // The empty branch still calls setItems so the adapter drops the old rows
                        // before the message appears.
                        mSchoolItems.clear();
                        if (items != null && items.size() > 0) {
                            mSchoolItems.addAll(items);
                            mSchoolListAdapter.setItems(mSchoolItems);
                        } else {
                            mSchoolListAdapter.setItems(mSchoolItems);
                            showEmptyView("无收藏学校");
                        }
                    }
                    // Both indicators are reset on every parsed reply, because the caller could
                    // have been either the refresh gesture or the load-more footer.
                    mSwipeLayout.setRefreshing(false);
                    mFavoriteList.onLoadMoreComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers come from getHeader, the same source used by both requests here.
                return getHeader();
            }
        };
        // addRequest returning false means nothing was queued and no callback will arrive, so the
        // failure view and the indicator resets are applied right away.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
            mSwipeLayout.setRefreshing(false);
            mFavoriteList.onLoadMoreComplete();
        }
    }

    /**
     * index is a position in mSchoolItems at long-press time. The school there is the row removed
     * when the response comes, wherever it stands in the list by then.
     */
    private void schoolDeleteRequest(final int index) {
        final SchoolLite schoolItem = mSchoolItems.get(index);
        StringRequest request = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "school/fav", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        try {
                            JSONObject object = new JSONObject(response);
                            // fav_user lists the ids of the users who favor this school after the
                            // POST. Only when the stored user_id is missing from it is the row
                            // removed. A reply that still lists the user leaves the list
                            // unchanged.
                            JSONArray array = object.getJSONArray("fav_user");

                            List<Long> items = new LinkedList<>();
                            for (int i = 0; i < array.length(); i++) {
                                Long id = array.getLong(i);
                                items.add(id);
                            }
                            Long userId = SpHandler.getInstance(FavoriteListActivity.this).getLong("user_id");
                            if (!ComUtil.isContainUser(items, userId)) {
                                // Removal is by element rather than by position, matching the item
                                // captured when the request was built.
                                mSchoolItems.remove(schoolItem);
                                mSchoolListAdapter.setItems(mSchoolItems);
                                // Removing the last row shows the no-favorites message in the
                                // empty view.
                                if (mSchoolItems.size() == 0) {
                                    showEmptyView("无收藏学校");
                                }
                                // Announces the removal to any registered receiver under this
                                // action, with refresh_reason set to favorite.
                                Intent intent = new Intent(BROADCAST_ACTION_REFRESH);
                                intent.putExtra("refresh_reason", "favorite");
                                sendBroadcast(intent);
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
                // Body is the JSON object {"school_uid": uid}, turned into bytes with the platform
                // default charset by getBytes().
                Map<String, String> map = new HashMap<>();
                map.put("school_uid", schoolItem.uid);
                JSONObject jsonObject = new JSONObject(map);
                Log.v(TAG, "body = " + jsonObject.toString());
                return jsonObject.toString().getBytes();
            }
        };
        // The progress dialog opens only if the request was queued, so a failed enqueue leaves no
        // dialog open.
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mDialog.dismiss();
        showEmptyView(null);
        mSwipeLayout.setRefreshing(false);
        mFavoriteList.onLoadMoreComplete();
    }
}
