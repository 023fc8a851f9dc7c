/*
 * Pages through the inbox endpoint and shows each message with its title, content, relative time
 * and an unread dot. messageListRequest fetches one page of 20. Page 1 is fetched on create, on
 * refresh and on the retry tap; currentPage + 1 is fetched from onLoadMore while mMeta reports
 * more pages. Page 1 clears the shared mMessageItems list, later pages append to it, and setItems
 * redraws the adapter over that same list. A successfully parsed answer, a Volley error or a
 * request that addRequest rejects stops the refresh spinner and the load-more footer; the two
 * failure cases also bring up the retry text.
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
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.message.Message;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user's inbox, 20 per page, newest first as the server sends it. Pull-to-refresh
 * reloads page 1 and reaching the list end loads the next page. A message about an application
 * (params.task_id set) opens that application.
 */
public class MessageListActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener {
    private SwipeRefreshLayout mSwipeLayout;
    private LoadMoreListView mMessageList;
    private MessageListAdapter mMessageListAdapter;
    /**
     * Shared with the adapter by reference; it is cleared and refilled in place, so the adapter
     * keeps pointing at it.
     */
    private List<Message> mMessageItems;
    /**
     * Paging info of the latest answer, overwritten on each parsed page.
     */
    private Meta mMeta;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.green_color, R.color.blue_color, R.color.red_color);
        mMessageList = (LoadMoreListView) findViewById(R.id.lv_message_list);
        mMessageList.setOnLoadMoreListener(this);
        mEmptyView = findViewById(R.id.empty_view);
        // Registered as the list's empty view, so the list displays it whenever the adapter has no
        // rows.
        mMessageList.setEmptyView(mEmptyView);

        mMessageItems = new ArrayList<>();
        mMessageListAdapter = new MessageListAdapter(this);
        mMessageList.setAdapter(mMessageListAdapter);
        messageListRequest(1);
    }

    @Override
    public void onRefresh() {
        messageListRequest(1);
    }

    @Override
    public void onLoadMore() {
        // mMeta is null until a page has arrived; then there is nothing more to ask for.
        if (mMeta != null && mMeta.currentPage < mMeta.pageCount) {
            // With currentPage 1 and pageCount 3 this asks for page 2; at 3 of 3 the else branch
            // only closes the footer.
            messageListRequest(mMeta.currentPage + 1);
        } else {
            mMessageList.onLoadMoreComplete();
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
            // Only the failure case gets a listener; the tap brings back the progress bar and
            // reloads page 1.
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    messageListRequest(1);
                }
            });
        }
    }

    /**
     * page travels as a string beside a fixed per-page of 20; for page 2 the params map holds
     * per-page=20 and page=2 before getUrl builds the inbox URL.
     */
    private void messageListRequest(final Integer page) {
        Map<String, String> params = new HashMap<>();
        params.put("per-page", "20");
        params.put("page", page.toString());
        final String url = HttpUtil.getUrl(this, "inbox", params);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    // Expects an object with an items array and a _meta object; a missing key
                    // makes getJSONArray or getString throw into the catch.
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    List<Message> items = GsonHandler.getInstance().parseJson2List(array, Message.class);
                    // Read without a has check, so an answer missing _meta throws before any of
                    // its items are added.
                    mMeta = GsonHandler.getInstance().parseJson2Obj(object.getString("_meta"), Meta.class);

                    // A later page is appended; the first page replaces the list.
                    if (page > 1) {
                        // An empty later page changes nothing.
                        if (items != null && items.size() > 0) {
                            mMessageItems.addAll(items);
                            mMessageListAdapter.setItems(mMessageItems);
                        }
                    } else {
                        // Cleared in place rather than replaced, so the adapter's reference stays
                        // valid.
                        mMessageItems.clear();
                        if (items != null && items.size() > 0) {
                            mMessageItems.addAll(items);
                        } else {
                            // The message replaces the failure wording in the empty view's text.
                            showEmptyView("暂无消息");
                        }
                        // Runs for an empty first page too, so old rows vanish and the list falls
                        // back to its empty view.
                        mMessageListAdapter.setItems(mMessageItems);
                    }
                    // Both indicators are reset for refresh and load-more alike.
                    mSwipeLayout.setRefreshing(false);
                    mMessageList.onLoadMoreComplete();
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
        // A false result from addRequest is handled like a network error: retry text shown,
        // spinner and footer stopped.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
            mSwipeLayout.setRefreshing(false);
            mMessageList.onLoadMoreComplete();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // null chooses the retry wording and its listener.
        showEmptyView(null);
        mSwipeLayout.setRefreshing(false);
        mMessageList.onLoadMoreComplete();
    }

    /**
     * Adapter over the list passed to setItems, kept by reference, not copied.
     */
    public class MessageListAdapter extends BaseAdapter {

        private Context mContext;
        private List<Message> mItems;

        public MessageListAdapter(Context context) {
            mContext = context;
        }

        public void setItems(List<Message> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows until the first setItems.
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
            // New rows are inflated and their four views cached in a ViewHolder tag; recycled rows
            // fetch the holder back.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_message_list_item, null);
                holder.unread = convertView.findViewById(R.id.v_message_unread);
                holder.title = (TextView) convertView.findViewById(R.id.tv_message_title);
                holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
                holder.content = (TextView) convertView.findViewById(R.id.tv_message_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Message message = mItems.get(position);
            holder.title.setText(message.title);
            holder.content.setText(message.content);
            // StringUtil.prettyDateWithReference turns create_time into the row's time text.
            holder.time.setText(StringUtil.prettyDateWithReference(message.create_time));
            // status 1 = 未读, 2 = 已读
            holder.unread.setVisibility(message.status != null && message.status == 1 ? View.VISIBLE : View.GONE);
            // Set on every bind because rows are recycled. Only an application message opens
            // anything; the others are read in place.
            convertView.findViewById(R.id.ll_message_list_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both params and params.task_id are checked because either can be null; the
                    // task id is passed on as apply_id.
                    if (message.params != null && message.params.task_id != null) {
                        Intent intent = new Intent(MessageListActivity.this, ApplyDetailActivity.class);
                        intent.putExtra("apply_id", message.params.task_id);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            View unread;
            TextView title;
            TextView time;
            TextView content;
        }
    }
}
