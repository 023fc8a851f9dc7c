/*
 * Shows a paged list of application records fetched from the server, which the user can filter by
 * status and by school name. Typing in the search box, picking a status in the title's drop-down,
 * pulling to refresh and returning from a detail screen with RESULT_OK all call applyListRequest
 * with page 1. Scrolling to the end asks for the next page, using the paging metadata from the
 * last reply. The reply handler replaces or extends the shared mApplyItems list, passes it to the
 * adapter and stops every progress indicator, while failures show a retry view. mApplyStatus,
 * mFilterName and mTitleStr form the shared state that each request and reply reads.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.network.apply.ApplyLite;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.LoadMoreListView;
import com.jaltetra.app.view.ToolBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyListActivity extends BaseActivity implements View.OnClickListener,
    TextView.OnEditorActionListener, SwipeRefreshLayout.OnRefreshListener,
    LoadMoreListView.OnLoadMoreListener {

  /**
   * Each text change stores the whole current text as the school-name filter and reloads page 1,
   * so every keystroke sends a new request.
   */
  private TextWatcher mTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      Log.v(TAG, "beforeTextChanged:" + s.toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      Log.v(TAG, "onTextChanged:" + s.toString());
      mFilterName = s.toString();
      applyListRequest(1);
    }

    @Override
    public void afterTextChanged(Editable s) {
      Log.v(TAG, "afterTextChanged:" + s.toString());
    }
  };

  private EditText mSearchEt;
  private TextView mSearchCancel;
  private SwipeRefreshLayout mSwipeLayout;
  private LoadMoreListView mApplyList;
  private List<ApplyLite> mApplyItems;
  private ApplyListAdapter mApplyAdapter;
  private View mEmptyView;
  private ProgressDialog mDialog;
  private PopupWindow mPopupWindow;
  private ListView mPopupListView;
  private ToolBarView mToolBar;
  private String mTitleStr;
  /**
   * Status filter sent as "status". It is 0 at start and otherwise the position of the item picked
   * in the status popup, so it ranges from 0 to 3.
   */
  private Integer mApplyStatus;
  /**
   * Paging metadata, replaced by each successfully parsed reply. onLoadMore reads currentPage and
   * pageCount from it, and the title shows its totalCount.
   */
  private Meta mMeta;
  /**
   * Request code used when opening a detail screen. A RESULT_OK coming back with this code reloads
   * page 1.
   */
  private static final int REQUEST_CODE_RELOAD = 1002;
  /**
   * School-name filter taken from the search box. It is added to the query only when non-empty.
   */
  private String mFilterName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_apply_list);
    // The initial title matches status 0, the first popup entry.
    mTitleStr = "全部申请";
    mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
    mToolBar.getTitle().setEnabled(true);
    mToolBar.getTitle().setOnClickListener(this);
    // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set before the
    // arrow is attached to the right of the title.
    Drawable drawable = getResources().getDrawable(R.mipmap.icon_arrow_down);
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    mToolBar.getTitle().setCompoundDrawables(null, null, drawable, null);
    mToolBar.getTitle().setText(mTitleStr);
    // Only user_role 3 gets the operator button, which opens ApplyStudentListActivity. For every
    // other role the button is hidden.
    if (SpHandler.getInstance(this).getInteger("user_role") == 3) {
      mToolBar.getOperator1().setOnClickListener(this);
    } else {
      mToolBar.getOperator1().setVisibility(View.GONE);
    }

    mSearchEt = (EditText) findViewById(R.id.et_search);
    mSearchEt.setHint("学校名");
    mSearchEt.setOnEditorActionListener(this);
    mSearchEt.addTextChangedListener(mTextWatcher);
    mSearchCancel = (TextView) findViewById(R.id.tv_cancel);
    mSearchCancel.setOnClickListener(this);

    mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    mSwipeLayout.setOnRefreshListener(this);
    mSwipeLayout.setColorSchemeResources(R.color.green_color, R.color.blue_color,
        R.color.red_color);
    mApplyList = (LoadMoreListView) findViewById(R.id.lv_apply_list);
    mApplyList.setOnLoadMoreListener(this);
    mEmptyView = findViewById(R.id.empty_view);
    mApplyList.setEmptyView(mEmptyView);
    mApplyItems = new ArrayList<ApplyLite>();
    mApplyAdapter = new ApplyListAdapter(this);
    mApplyList.setAdapter(mApplyAdapter);
    mDialog = new ProgressDialog(this);
    // The status must be set before the first request, because applyListRequest calls toString()
    // on it.
    mApplyStatus = 0;
    applyListRequest(1);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_tip:
        // Because a status is picked by its position, the order of these labels fixes the status
        // codes: 0 all, 1 in progress, 2 completed, 3 cancelled.
        List<String> items = new ArrayList<String>();
        items.add("全部申请");
        items.add("正在申请");
        items.add("完成申请");
        items.add("终止申请");
        showPopupWindow(v, items);
        break;
      // Cancel only hides the keyboard. The search text and the filter it set stay as they are.
      case R.id.tv_cancel:
        ComUtil.hideSoftKeyboard(this, mSearchEt);
        break;
      case R.id.iv_operator1:
        startActivity(new Intent(this, ApplyStudentListActivity.class));
        break;
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Filtering already happens as the text changes, so the search key only hides the keyboard.
    // Returning false leaves the default editor handling in place.
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      ComUtil.hideSoftKeyboard(this, mSearchEt);
    }
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case REQUEST_CODE_RELOAD:
          applyListRequest(1);
          break;
      }
    }
  }

  @Override
  public void onLoadMore() {
    // For example, currentPage 2 of pageCount 3 requests page 3. At 3 of 3 no request is made and
    // the loading footer is closed at once.
    if (mMeta.currentPage < mMeta.pageCount) {
      applyListRequest(mMeta.currentPage + 1);
    } else {
      mApplyList.onLoadMoreComplete();
    }
  }

  @Override
  public void onRefresh() {
    applyListRequest(1);
  }

  /**
   * Holds a reference to the activity's mApplyItems list, so setItems with that same list just
   * triggers a redraw of the current contents.
   */
  public class ApplyListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ApplyLite> mItems;

    public ApplyListAdapter(Context context) {
      mContext = context;
    }

    public void setItems(List<ApplyLite> items) {
      mItems = items;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      // Reports 0 rows until setItems has been called.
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
      // A new row view is inflated and its text views are cached in a holder. A recycled row
      // reuses the holder stored in its tag.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_list_item, null);
        holder.applyUserName = (TextView) convertView.findViewById(R.id.tv_apply_user_name);
        holder.applyStatus = (TextView) convertView.findViewById(R.id.tv_apply_status);
        holder.applySchool = (TextView) convertView.findViewById(R.id.tv_apply_school);
        holder.applySeason = (TextView) convertView.findViewById(R.id.tv_apply_year_season);
        holder.applyUpdateTime = (TextView) convertView.findViewById(R.id.tv_apply_update_time);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      final ApplyLite applyLite = mItems.get(position);
      // The click listener is set on every bind so that a recycled row opens the record it
      // currently shows. The detail screen is started for a result, so returning RESULT_OK reloads
      // page 1.
      convertView.findViewById(R.id.ll_apply_list_item).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(ApplyListActivity.this, ApplyDetailActivity.class);
              intent.putExtra("apply_id", applyLite.id);
              ApplyListActivity.this.startActivityForResult(intent, REQUEST_CODE_RELOAD);
            }
          });
      holder.applyUserName.setText(applyLite.student_name.chinese_name);
      holder.applyUpdateTime.setText(StringUtil.getFullDate(applyLite.update_time) + "更新");
      // Completed takes priority over cancelled. A record that is neither shows the name of its
      // current point in green, or empty text when that point is null.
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
      // The season line joins the year with the label that ConstUtil.seasonMap() gives for
      // apply_semester.
      holder.applySeason.setText(applyLite.apply_year + "年" + ConstUtil.seasonMap().get(applyLite.apply_semester));
      holder.applySchool.setText(applyLite.school_info.name.en_US);
      return convertView;
    }

    class ViewHolder {

      TextView applyUserName;
      TextView applyStatus;
      TextView applySchool;
      TextView applySeason;
      TextView applyUpdateTime;
    }
  }

  /**
   * The popup is built on the first call and reused afterwards, so the items list only matters on
   * that first call. Showing it flips the title arrow up, and any dismissal flips it back down.
   */
  private void showPopupWindow(View view, List<String> items) {
    if (mPopupWindow == null) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View popupView = inflater.inflate(R.layout.popup_window_list, null);
      // A touch that reaches the popup content closes the popup. Returning false leaves the event
      // unconsumed.
      popupView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          closePopupWindow();
          return false;
        }
      });
      mPopupListView = (ListView) popupView.findViewById(R.id.lv_popup_window_list_view);
      PopupListAdapter spinnerAdapter = new PopupListAdapter(this, items);
      mPopupListView.setAdapter(spinnerAdapter);

      // The popup fills the parent in both directions and is focusable, so it takes key and touch
      // input while shown.
      mPopupWindow = new PopupWindow(
          popupView,
          WindowManager.LayoutParams.FILL_PARENT,
          WindowManager.LayoutParams.FILL_PARENT,
          true
      );
      mPopupWindow.setOutsideTouchable(true);
      // Gives the window a background, which PopupWindow needs on older platform versions before
      // outside touches and the back key will dismiss it.
      mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
      mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          Drawable drawable = getResources().getDrawable(R.mipmap.icon_arrow_down);
          drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
          mToolBar.getTitle().setCompoundDrawables(null, null, drawable, null);
        }
      });
    }
    // Shown only when not already visible, anchored 1 pixel below the title view.
    if (mPopupWindow != null && !mPopupWindow.isShowing()) {
      mPopupWindow.showAsDropDown(view, 0, 1);
      Drawable drawable = getResources().getDrawable(R.mipmap.icon_arrow_up);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      mToolBar.getTitle().setCompoundDrawables(null, null, drawable, null);
    }
  }

  public class PopupListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mItems;

    public PopupListAdapter(Context context, List<String> items) {
      mContext = context;
      mItems = items;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(mContext).inflate(
            R.layout.view_popup_window_list_item, null
        );
        holder.item = (TextView) convertView.findViewById(R.id.tv_popup_window_list_name);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      // Picking an entry closes the popup and shows the progress dialog. It then stores the status
      // and base title and reloads page 1. The reply or error handler dismisses the dialog.
      convertView.findViewById(R.id.ll_popup_window_list_item).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              closePopupWindow();
              mDialog.show();
              // The item position is used directly as the status filter
              mApplyStatus = position;
              // mTitleStr is the base label. Each reply appends the total count to it.
              mTitleStr = mItems.get(position);
              mToolBar.getTitle().setText(mTitleStr);
              applyListRequest(1);
            }
          }
      );
      holder.item.setText(mItems.get(position));
      return convertView;
    }

    class ViewHolder {

      TextView item;
    }
  }

  /**
   * Does nothing when no popup exists yet or it is already hidden.
   */
  private void closePopupWindow() {
    if (mPopupWindow != null && mPopupWindow.isShowing()) {
      mPopupWindow.dismiss();
    }
  }

  /**
   * A non-empty tip is shown as plain text. A null or empty tip shows the failure text as a retry
   * button that shows the progress bar and reloads page 1.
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
          // Tapping the retry text swaps it for the progress bar before the page 1 reload.
          mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
          mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
          applyListRequest(1);
        }
      });
    }
  }

  /**
   * Builds and sends one page request for the current status and school-name filter. The reply to
   * the first page replaces the list, and a later page extends it.
   */
  private void applyListRequest(Integer page) {
    // Every page holds 20 rows. Page, status and the optional school name are passed as query
    // parameters, and HttpUtil builds the final URL from them together with "task".
    Map<String, String> data = new HashMap<String, String>();
    data.put("per-page", "20");
    data.put("page", page.toString());
    data.put("status", mApplyStatus.toString());
    data.put("expand", "student_name");
    if (!TextUtils.isEmpty(mFilterName)) {
      data.put("school_name", mFilterName);
    }
    String url = HttpUtil.getUrl(ApplyListActivity.this, "task", data);
    Log.v(TAG, "url = " + url);
    StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.v(TAG, "onResponse = " + response);
            try {
              JSONObject jsonObject = new JSONObject(response);
              // The reply must contain an "items" array and a "_meta" object. A missing key or
              // malformed JSON throws, and the catch below routes it to the error handler.
              JSONArray items = jsonObject.getJSONArray("items");
              List<ApplyLite> result = GsonHandler.getInstance()
                  .parseJson2List(items, ApplyLite.class);
              mMeta = GsonHandler.getInstance().parseJson2Obj(jsonObject.getString("_meta"),
                  Meta.class);
              // With the base title "全部申请" and a totalCount of 35, the title becomes "全部申请(35条)".
              mToolBar.getTitle().setText(mTitleStr + "(" + mMeta.totalCount + "条)");
              // The first page is a fresh load, so the list is cleared first and an empty result
              // shows the "no schools" tip. An empty later page leaves the existing rows as they
              // are.
              if (page == 1) {
                mApplyItems.clear();
                if (result == null || result.size() <= 0) {
                  mApplyAdapter.setItems(mApplyItems);
                  showEmptyView("无申请学校");
                } else {
                  mApplyItems.addAll(result);
                  mApplyAdapter.setItems(mApplyItems);
                }
              } else {
                if (result != null && result.size() > 0) {
                  mApplyItems.addAll(result);
                  mApplyAdapter.setItems(mApplyItems);
                }
              }
              // Every indicator is stopped, whichever of them started this request: swipe refresh,
              // load-more footer or dialog.
              mSwipeLayout.setRefreshing(false);
              mApplyList.onLoadMoreComplete();
              mDialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
              // Parse failures follow the same path as network errors, so the user sees the retry
              // view.
              onErrorResponse(new ParseError(e));
            }
          }
        }, this) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        // Request headers come from BaseActivity's getHeader.
        return getHeader();
      }
    };
    boolean isConnected = HttpUtil.addRequest(ApplyListActivity.this, stringRequest);
    // When addRequest returns false, the request is treated as not sent. The retry view is shown
    // and every indicator is stopped, as on an error.
    if (!isConnected) {
      showEmptyView(null);
      mSwipeLayout.setRefreshing(false);
      mApplyList.onLoadMoreComplete();
      mDialog.dismiss();
    }
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    super.onErrorResponse(error);
    showEmptyView(null);
    mSwipeLayout.setRefreshing(false);
    mApplyList.onLoadMoreComplete();
    mDialog.dismiss();
  }
}
