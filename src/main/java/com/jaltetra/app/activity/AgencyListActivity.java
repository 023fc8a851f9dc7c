/*
 * Lists the organizations that user/related-org returns, as rows of logo and name, and each row
 * opens AgencyHomeActivity for its id. Every load goes through agencyListRequest. Page 1 loads on
 * create, on pull-to-refresh and on the retry tap; currentPage + 1 loads when LoadMoreListView
 * reaches the end and the last _meta reports more pages. Results land in mAgencyItems, which page
 * 1 clears and later pages extend, and the adapter is given that same list. After a parsed answer,
 * a Volley error or a rejected request, the refresh spinner and the load-more footer are both
 * reset.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.network.school.recruit.Organization;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.view.LoadMoreListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The organizations related to the logged-in user, 20 per page. A row opens the agency's home
 * page.
 */
public class AgencyListActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener {
    private SwipeRefreshLayout mSwipeLayout;
    private LoadMoreListView mAgencyList;
    private AgencyListAdapter mAgencyListAdapter;
    /**
     * The one list shared with the adapter through setItems; changes reach the screen when
     * setItems calls notifyDataSetChanged.
     */
    private List<Organization> mAgencyItems;
    /**
     * Paging info from the latest answer; null before the first answer and whenever an answer
     * lacks _meta, which stops further load-more requests.
     */
    private Meta mMeta;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_list);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.green_color, R.color.blue_color, R.color.red_color);
        mAgencyList = (LoadMoreListView) findViewById(R.id.lv_agency_list);
        mAgencyList.setOnLoadMoreListener(this);
        mEmptyView = findViewById(R.id.empty_view);
        // Registered as the list's empty view, so the list shows it by itself whenever the adapter
        // has no rows.
        mAgencyList.setEmptyView(mEmptyView);

        mAgencyItems = new ArrayList<>();
        mAgencyListAdapter = new AgencyListAdapter(this);
        mAgencyList.setAdapter(mAgencyListAdapter);
        agencyListRequest(1);
    }

    @Override
    public void onRefresh() {
        agencyListRequest(1);
    }

    @Override
    public void onLoadMore() {
        // Without a "_meta" in the answer there is no further page to ask for.
        if (mMeta != null && mMeta.currentPage < mMeta.pageCount) {
            // For example, currentPage 2 of pageCount 5 asks for page 3, while 5 of 5 only closes
            // the footer.
            agencyListRequest(mMeta.currentPage + 1);
        } else {
            mAgencyList.onLoadMoreComplete();
        }
    }

    /**
     * A non-empty msg is shown as plain text. A null or empty msg shows the text view as a tap
     * target that reloads page 1.
     */
    private void showEmptyView(String msg) {
        mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
        mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(msg)) {
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(msg);
        } else {
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText("加载失败，点击重试");
            // A listener is attached only in the failure case; the tap restores the progress bar
            // and reloads from page 1, not from the page that failed.
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    agencyListRequest(1);
                }
            });
        }
    }

    /**
     * page travels as a string beside a fixed per-page of 20; for page 3 the map holds per-page=20
     * and page=3, and getUrl turns it into the request URL.
     */
    private void agencyListRequest(final Integer page) {
        Map<String, String> params = new HashMap<>();
        params.put("per-page", "20");
        params.put("page", page.toString());
        final String url = HttpUtil.getUrl(this, "user/related-org", params);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    // Expects an object holding an items array and, optionally, a _meta object; a
                    // missing items array throws into the catch below.
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    List<Organization> items = GsonHandler.getInstance().parseJson2List(array, Organization.class);
                    // mMeta is replaced on every answer, so a page without _meta ends load-more
                    // even if earlier pages had one.
                    mMeta = object.has("_meta")
                            ? GsonHandler.getInstance().parseJson2Obj(object.getString("_meta"), Meta.class)
                            : null;

                    // A later page is appended; the first page replaces the list.
                    if (page > 1) {
                        // An empty later page leaves both the list and the adapter untouched.
                        if (items != null && items.size() > 0) {
                            mAgencyItems.addAll(items);
                            mAgencyListAdapter.setItems(mAgencyItems);
                        }
                    } else {
                        // The shared list is cleared in place, so the adapter's reference stays
                        // valid.
                        mAgencyItems.clear();
                        if (items != null && items.size() > 0) {
                            mAgencyItems.addAll(items);
                        } else {
                            // Passing a message replaces the failure wording in the empty view's
                            // text.
                            showEmptyView("暂无机构");
                        }
                        // Called even for an empty page, so rows from a previous load disappear.
                        mAgencyListAdapter.setItems(mAgencyItems);
                    }
                    // Both indicators are reset, whichever way the load was started.
                    mSwipeLayout.setRefreshing(false);
                    mAgencyList.onLoadMoreComplete();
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
        // When addRequest returns false, the failure view appears and both indicators stop, as in
        // onErrorResponse.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
            mSwipeLayout.setRefreshing(false);
            mAgencyList.onLoadMoreComplete();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // null selects the retry wording and its listener.
        showEmptyView(null);
        mSwipeLayout.setRefreshing(false);
        mAgencyList.onLoadMoreComplete();
    }

    /**
     * Adapter over the list given to setItems, held by reference rather than copied, so rows the
     * activity adds appear after the next setItems.
     */
    public class AgencyListAdapter extends BaseAdapter {

        private Context mContext;
        private List<Organization> mItems;

        public AgencyListAdapter(Context context) {
            mContext = context;
        }

        public void setItems(List<Organization> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows before the first setItems.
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
            // Only new rows are inflated, with their two views cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_agency_list_item, null);
                holder.logo = (ImageView) convertView.findViewById(R.id.iv_agency_logo);
                holder.name = (TextView) convertView.findViewById(R.id.tv_agency_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Organization organization = mItems.get(position);
            holder.name.setText(organization.name);
            // Picasso refuses an empty path, so a missing logo keeps the default one.
            if (!TextUtils.isEmpty(organization.logo)) {
                Picasso.with(mContext).load(organization.logo).placeholder(R.mipmap.default_logo).into(holder.logo);
            } else {
                holder.logo.setImageResource(R.mipmap.default_logo);
            }
            // The listener is replaced on every bind, so a recycled row opens the organization now
            // at its position, not the one it showed before.
            convertView.findViewById(R.id.ll_agency_list_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AgencyListActivity.this, AgencyHomeActivity.class);
                    // Passes organization.id under org_id, which AgencyHomeActivity reads back
                    // with getLongExtra.
                    intent.putExtra("org_id", organization.id);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView logo;
            TextView name;
        }
    }
}
