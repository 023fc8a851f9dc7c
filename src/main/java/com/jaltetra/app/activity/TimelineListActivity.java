/*
 * Shows one student's paginated timeline in a list whose header stays under a toolbar that fades
 * in as the user scrolls. onCreate reads the student id, name and school from the intent and
 * requests page 1. timelineRequest fills mMeta and the shared mTimelineItems list, which
 * TimelineAdapter renders either as a monthly report row or as a post with images, a like button
 * and a share button. Like taps go through likeRequest, which replaces the post's likes_user list.
 * Share taps store a snapshot bitmap and wait for the storage permission before sharing. Both
 * requests report failures to onErrorResponse, which turns the empty view into a retry button.
 */
package com.jaltetra.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.network.timeline.Timeline;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.DataFormatUtil;
import com.jaltetra.app.utils.DipUtil;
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
import org.json.JSONObject;

/**
 * 个人的留学生活页面
 *
 */
public class TimelineListActivity extends BaseActivity implements
        View.OnClickListener, LoadMoreListView.OnLoadMoreListener, ObservableScrollViewCallbacks {

    private ToolBarView mToolBar;
    private LoadMoreListView mTimelineList;
    private View mEmptyView;
    private TimelineAdapter mTimeLineAdapter;
    /**
     * Paging state from the latest "_meta" response; onLoadMore compares its currentPage with
     * pageCount to decide whether another page exists.
     */
    private Meta mMeta;
    /**
     * The one list the adapter is given by reference, so clearing or appending here changes what
     * the adapter draws after its next notify.
     */
    private List<Timeline> mTimelineItems;
    /**
     * Filled from the "id" extra, which defaults to 0 when absent; it becomes part of the timeline
     * URL path.
     */
    private Long mStudentId;
    private String mName;
    private String mSchool;
    /**
     * Snapshot of the tapped post, held here between the share tap and the permission callback
     * that uses it.
     */
    private Bitmap mShareBitmap;
    /**留学动态点赞时的等待框 */
    private ProgressDialog mDialog;

    private static final int TOOLBAR_HEIGHT = 56;
    private static final int SCROLL_HEADER = 172;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_list);

        Intent intent = getIntent();
        if (intent != null) {
            // The name and school are kept so the report rows can pass them on to
            // ReportDetailActivity.
            mStudentId = intent.getLongExtra("id", 0);
            mName = intent.getStringExtra("name");
            mSchool = intent.getStringExtra("school");
        }

        mTimelineItems = new ArrayList<>();
        mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        mToolBar.getTitle().setText(mName + "的留学生活");
        mToolBar.getOperator1().setOnClickListener(this);

        mTimelineList = (LoadMoreListView) findViewById(R.id.lv_timeline_list);
        mTimelineList.setOnLoadMoreListener(this);
        mEmptyView = findViewById(R.id.empty_view);
        // The list shows mEmptyView only while the adapter's isEmpty is true, which
        // TimelineAdapter overrides to keep the header visible.
        mTimelineList.setEmptyView(mEmptyView);
        // Inflated with no parent because addHeaderView attaches it to the list.
        View header =
                LayoutInflater.from(this).inflate(R.layout.view_timeline_header, null);
        mTimelineList.addHeaderView(header);
        // Scroll callbacks drive onScrollChanged, which fades the toolbar over the header.
        mTimelineList.setScrollViewCallbacks(this);

        mTimeLineAdapter = new TimelineAdapter(this);
        mTimelineList.setAdapter(mTimeLineAdapter);

        // Page 1 takes the replace-the-list path in timelineRequest.
        timelineRequest(1);
        mDialog = new ProgressDialog(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The toolbar's first operator button opens the student list screen.
            case R.id.iv_operator1:
                Intent intent = new Intent(this, TimelineStudentListActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * A non-empty tip is shown as plain text. An empty or null tip shows the text view as a retry
     * control: tapping it brings the spinner back and requests page 1 again.
     */
    private void showEmptyView(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(tip);
        } else {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            // The text view keeps whatever text it already has; only the click listener is added
            // here.
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    timelineRequest(1);
                }
            });
        }
    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        Log.v(TAG, "scrollY = " + scrollY + "firstScroll = " + firstScroll + "dragging = " + dragging);
        // Three bands: up to 144dp the toolbar is transparent with white title and back icon. From
        // 144dp to 200dp (a span of TOOLBAR_HEIGHT, 56dp) it is opaque and its alpha rises
        // linearly. Beyond 200dp it stays at full alpha.
        if (scrollY <= DipUtil.dp2px(this, 144)) {
            mToolBar.setTransparent(true);
            mToolBar.getTitle().setTextColor(getResources().getColor(R.color.white_color));
            mToolBar.getBack().setImageDrawable(getResources().getDrawable(R.mipmap.toolbar_back_w));
            mToolBar.setAlpha(1.0f);
        } else if (scrollY <= DipUtil.dp2px(this, 200)) {
            // At density 2, 144dp is 288px and 56dp is 112px, so scrollY 344 gives (344 - 288) /
            // 112 = 0.5.
            float percent = (float) (scrollY - DipUtil.dp2px(this, 144)) / (float) DipUtil.dp2px(this, TOOLBAR_HEIGHT);
            mToolBar.setTransparent(false);
            mToolBar.getTitle().setTextColor(getResources().getColor(R.color.text_primary_color));
            mToolBar.getBack().setImageDrawable(getResources().getDrawable(R.mipmap.toolbar_back_n));
            mToolBar.setAlpha(percent);
        } else {
            mToolBar.setTransparent(false);
            mToolBar.getTitle().setTextColor(getResources().getColor(R.color.text_primary_color));
            mToolBar.getBack().setImageDrawable(getResources().getDrawable(R.mipmap.toolbar_back_n));
            mToolBar.setAlpha(1.0f);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onLoadMore() {
        // When the last page has already loaded, only the footer's loading state is cleared and no
        // request is sent.
        if (mMeta.currentPage < mMeta.pageCount) {
            timelineRequest(mMeta.currentPage + 1);
        } else {
            mTimelineList.onLoadMoreComplete();
        }
    }


    /**
     * Invoked by the adapter's row buttons. position indexes mTimelineItems, which is the same
     * list the adapter renders.
     */
    public void onTimelineClick(int buttonId, int position, Bitmap bitmap) {
        final Timeline timeline = mTimelineItems.get(position);
        switch (buttonId) {
            case R.id.tv_bottom_left:
                // 点击了喜欢
                MobclickAgent.onEvent(this, "timeline_like_click");
                likeRequest(timeline);
                break;

            case R.id.tv_bottom_right:
                // 点击了分享
                MobclickAgent.onEvent(this, "timeline_share_click");
                // The bitmap must be stored before the permission request, because
                // requestPermissionSuccess reads mShareBitmap rather than taking it as a
                // parameter.
                mShareBitmap = bitmap;
                // Request code 222 is passed through to requestPermissionSuccess. This screen
                // handles only this one permission request there.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 222,
                        "此功能需要读取用户设备外部存储才能使用，本公司承诺此信息不作为任何其他用途，请用户放心使用");
                break;
        }
    }

    @Override
    public void requestPermissionSuccess(int code) {
        // Shares the snapshot taken from the tapped post's content view.
        ShareHandler.getInstance().shareImageContent(this, null, mShareBitmap);
    }


    /**
     * 网络请求
     */

    private void timelineRequest(Integer page) {
        Map<String, String> params = new HashMap<>();
        // Asks for ten posts per page.
        params.put("per-page", "10");
        params.put("page", page.toString());
        // The student id goes into the path, so an id of 0 from a missing extra is still sent
        // as-is.
        String url = HttpUtil.getUrl(this, "timeline/user/" + mStudentId, params);
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("items");
                            // "items" becomes the page's Timeline list, and "_meta" replaces mMeta
                            // for the next onLoadMore decision.
                            List<Timeline> items = GsonHandler.getInstance().parseJson2List(array, Timeline.class);

                            mMeta = GsonHandler.getInstance().parseJson2Obj(object.getString("_meta"), Meta.class);

                            // The first page (a load, refresh or retry) replaces the list. A later
                            // page appends to it. An empty first page keeps the header visible and
                            // shows empty_tip instead of the empty view.
                            if (page == 1) {
                                mTimelineItems.clear();
                                if (items != null && items.size() > 0) {
                                    mTimelineItems.addAll(items);
                                    mTimeLineAdapter.setItems(mTimelineItems);
                                } else {
                                    mTimeLineAdapter.showHeaderWhenEmpty(true);
                                    findViewById(R.id.empty_tip).setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (items != null && items.size() > 0) {
                                    mTimelineItems.addAll(items);
                                    mTimeLineAdapter.setItems(mTimelineItems);
                                }
                            }

                            // Clears the footer's loading state once any page is handled, so a
                            // later scroll can trigger another load.
                            mTimelineList.onLoadMoreComplete();
                        } catch (Exception e) {
                            // A parse failure is only logged, so the footer's loading state is not
                            // cleared on this path.
                            e.printStackTrace();
                        }
                    }
                }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Supplies the base activity's headers for every request.
                return getHeader();
            }
        };
        // If the request cannot be queued, the footer is cleared and the retry empty view appears,
        // the same as on an error response.
        if (!HttpUtil.addRequest(this, request)) {
            mTimelineList.onLoadMoreComplete();
            showEmptyView(null);
        }

    }

    /**
     * 给留学动态点赞的请求
     *
     * @param timeline 给留学动态点赞
     */
    private void likeRequest(final Timeline timeline) {
        // PUT to the praise path with the post's id and no query parameters.
        String url = HttpUtil.getUrl(this, "timeline/praise/" + timeline.id.toString(), null);
        StringRequest request = new StringRequest(Request.Method.PUT,
                url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();
                        try {
                            // The response is read as a JSON array of user ids. Each id is read
                            // with getLong, and the whole array replaces the post's likes_user.
                            JSONArray array = new JSONArray(response);

                            List<Long> list = new LinkedList<>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(array.getLong(i));
                            }
                            timeline.likes_user = list;
                            // Redrawing lets getView recompute the like state from the new list.
                            mTimeLineAdapter.notifyDataSetChanged();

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
        // The waiting dialog is shown only after the request is queued; both the success and error
        // paths dismiss it.
        if (HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shared by the timeline and like requests. It clears the footer, turns the empty view
        // into a retry control and closes the like dialog, so every call is made whichever request
        // failed.
        super.onErrorResponse(error);
        mTimelineList.onLoadMoreComplete();
        showEmptyView(null);
        mDialog.dismiss();
    }


    /**
     * 适配器
     */
    public class TimelineAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        /**
         * Holds the activity's mTimelineItems by reference once setItems is called; it stays null
         * before that, giving a count of 0.
         */
        private List<Timeline> mItems;
        private Context mContext;
        /** 当列表为空时，是否显示headerview*/
        private boolean mShowHeader = false;

        public TimelineAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void setItems(List<Timeline> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        public void showHeaderWhenEmpty(boolean isShow) {
            mShowHeader = isShow;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEmpty() {
            // ListView hides itself and shows its empty view when the adapter reports empty.
            // Returning false here keeps the header row on screen even with zero items.
            return mShowHeader ? false : super.isEmpty();
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup viewGroup) {
            // The list's header is not counted here, because ListView wraps this adapter and
            // passes positions relative to the items.
            final Timeline timeline = mItems.get(position);

            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();

                // One layout holds both the post view and the report view. Each bind sets their
                // visibility, so a recycled row of either kind can be reused for the other.
                convertView = mInflater.inflate(R.layout.view_timeline_with_header_item, null);
                holder.userHead = (CircleImageView) convertView.findViewById(R.id.iv_timeline_user_head);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_timeline_user_name);
                holder.occurDate = (TextView) convertView.findViewById(R.id.tv_timeline_occur_date);
                holder.occurAddress = (TextView) convertView.findViewById(R.id.tv_timeline_occur_addr);
                holder.content = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                holder.imageContainer = (PhotoGirdView) convertView.findViewById(R.id.ll_timeline_image_gird);
                holder.bottomLeft = (DrawableTextView) convertView.findViewById(R.id.tv_bottom_left);
                holder.bottomRight = (DrawableTextView) convertView.findViewById(R.id.tv_bottom_right);
                holder.reportMonth = (TextView) convertView.findViewById(R.id.tv_report_month);
                holder.reportTitle = (TextView) convertView.findViewById(R.id.tv_report_title);
                holder.reportTime = (TextView) convertView.findViewById(R.id.tv_report_update_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Type 1 is a monthly report row. It fills only the report fields and returns early,
            // skipping the user, image and button bindings below.
            if (timeline.type == 1) {
                convertView.findViewById(R.id.ll_timeline_view).setVisibility(View.GONE);
                convertView.findViewById(R.id.ll_report_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.ll_report_list_item).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ReportDetailActivity.class);
                        intent.putExtra("report_id", timeline.ext_attr.related_id);
                        intent.putExtra("name", mName);
                        intent.putExtra("school", mSchool);
                        mContext.startActivity(intent);
                    }
                });
                // Characters 5 and 6 of the month string; for a "YYYY-MM" value these are the two
                // month digits.
                holder.reportMonth.setText(timeline.ext_attr.month.substring(5, 7));
                holder.reportTitle.setText(timeline.ext_attr.month + "份报告");
                holder.reportTime.setText("发布日期" + StringUtil.getFullDate(timeline.create_time));
                return convertView;
            }

            convertView.findViewById(R.id.ll_timeline_view).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ll_report_view).setVisibility(View.GONE);

            // An empty header string becomes null because Picasso rejects an empty path. A null
            // path makes it show the placeholder instead.
            String header = TextUtils.isEmpty(timeline.userinfo.header) ? null : timeline.userinfo.header;
            Picasso.with(mContext)
                    .load(header)
                    .placeholder(R.mipmap.default_head_g)
                    .into(holder.userHead);

            holder.userName.setText(timeline.userinfo.name);
            holder.occurDate.setText(StringUtil.getFullChsDate(timeline.occur_date));
            holder.occurAddress.setText(timeline.occur_addr);
            holder.content.setText(timeline.content.text);

            // With no images the grid is hidden. Otherwise the grid's tap handler opens
            // PhotoPreviewActivity with the full image list and the tapped index.
            int imageSize = timeline.content.imgs.size();
            if (imageSize == 0) {
                holder.imageContainer.setVisibility(View.GONE);
            } else {
                holder.imageContainer.setVisibility(View.VISIBLE);
                holder.imageContainer.setUrlImageList(timeline.content.imgs);
                holder.imageContainer.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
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
                });
            }

            // The like icon and colour depend on whether the stored "user_id" is in the post's
            // likes_user list. A null list draws the not-liked state.
            Long userId = SpHandler.getInstance(mContext).getLong("user_id");
            if (timeline.likes_user != null && ComUtil.isContainUser(timeline.likes_user, userId)) {
                holder.bottomLeft.setTextViewStatus(R.mipmap.icon_timeline_like_r, "喜欢", R.color.orange_color);
            } else {
                holder.bottomLeft.setTextViewStatus(R.mipmap.icon_timeline_like_n, "喜欢", R.color.text_secondary_color);
            }
            holder.bottomRight.setTextViewStatus(R.mipmap.icon_timeline_share, "分享", R.color.text_secondary_color);
            // Listeners are reattached on every bind so a recycled row reports its current
            // position, not the one it was first built for.
            holder.bottomLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTimelineClick(R.id.tv_bottom_left, position, null);
                }
            });
            final View content = convertView.findViewById(R.id.ll_timeline_content);
            holder.bottomRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The drawing cache of the post's content view serves as the image that gets
                    // shared.
                    content.buildDrawingCache();
                    Bitmap shareBitmap = content.getDrawingCache();
                    onTimelineClick(R.id.tv_bottom_right, position, shareBitmap);
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            CircleImageView userHead;
            TextView userName;
            TextView occurDate;
            TextView occurAddress;
            TextView content;
            PhotoGirdView imageContainer;
            DrawableTextView bottomLeft;
            DrawableTextView bottomRight;

            TextView reportMonth; //月份
            TextView reportTitle; //标题
            TextView reportTime; //发布时间
        }
    }


}
