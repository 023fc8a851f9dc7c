/*
 * Shows a paged, filterable list of schools for either a Category or a keyword passed in the
 * launching Intent. Two Search objects are kept: mFilterBean collects edits made in the right-hand
 * filter drawer, and mSearchBean holds what is actually sent. Pressing the drawer's OK button
 * copies the first into the second and reloads page 1. schoolListRequest builds a GET URL from the
 * page number, a page size of 20 and the Search's string form; its response replaces or extends
 * mSchoolLiteItems, and the Meta it carries drives load-more paging. Pick-list filters go through
 * ListSelectActivity, whose result writes the chosen key back into mFilterBean, and every failure
 * path ends in a tap-to-retry empty view.
 */
package com.jaltetra.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import com.jaltetra.app.adapter.SchoolListAdapter;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.model.Category;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.model.search.Filter;
import com.jaltetra.app.model.search.Search;
import com.jaltetra.app.network.page.Meta;
import com.jaltetra.app.network.school.SchoolLite;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.LoadMoreListView;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, drawer, swipe-refresh and load-more listener, so one onClick
 * dispatches all toolbar and drawer taps by view id.
 */
public class SchoolListActivity extends BaseActivity implements View.OnClickListener,
        DrawerLayout.DrawerListener, SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLoadMoreListener {

    /**
     * Every ListSelectActivity launch uses this one code; which filter was picked is told apart by
     * the tag carried back in the result.
     */
    private static final int REQUEST_CODE_SELECT_LIST = 1005;

    /**
     * Non-null only when the extras carry a "category"; it selects the category layout, the fixed
     * presets of initDrawerByCategory, and the banner rather than the title as the place for the
     * result count.
     */
    private Category mCategory;
    /**
     * Keyword mode only; shown in the title and, URL-encoded, stored in both Search objects.
     */
    private String mKeyword;

    private ToolBarView mToolBar;

    /**
     * Exists only in the category layout and is written only when mCategory is non-null.
     */
    private TextView mCategoryCount;

    /**
     * Shown only when a search is confirmed with OK, but dismissed on every success and failure
     * path.
     */
    private ProgressDialog mDialog;

    private DrawerLayout mDrawerLayout;

    private SwipeRefreshLayout mSwipeLayout;
    private LoadMoreListView mSchoolList;
    private View mEmptyView;

    /**
     * Draft filter edited by the drawer rows and checkboxes; it has no effect on requests until OK
     * copies it into mSearchBean.
     */
    private Search mFilterBean;
    /**
     * The search sent by every request, including first load, refresh, load-more and retry, so
     * unconfirmed drawer edits never reach the list.
     */
    private Search mSearchBean;
    /**
     * Paging data from the latest parsed response; replaced on each successful page and read by
     * onLoadMore.
     */
    private Meta mMeta;
    /**
     * Rows from all pages loaded so far; the same list instance is handed to the adapter after
     * each change.
     */
    private List<SchoolLite> mSchoolLiteItems;

    private SchoolListAdapter mSchoolListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // With no extras nothing past super.onCreate runs: no layout is set and no request is
        // made.
        if (bundle != null) {
            mCategory = (Category) bundle.getSerializable("category");
            if (mCategory != null) {
                setContentView(R.layout.activity_school_list_by_cat);
                mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
                mToolBar.getTitle().setText(mCategory.getChineseTitle());
                mToolBar.getOperator1().setOnClickListener(this);
                // Category mode attaches no listener to the back icon, unlike keyword mode.
                mToolBar.getOperator2().setOnClickListener(this);
                ((ImageView)findViewById(R.id.iv_school_list_banner)).setImageResource(mCategory.getBackgroundId());
                mCategoryCount = (TextView) findViewById(R.id.tv_banner_category_count);
                // Two separate instances so drawer edits in mFilterBean stay apart from the live
                // mSearchBean.
                mFilterBean = new Search(null, null, new Filter());
                mSearchBean = new Search(null, null, new Filter());
            } else {
                setContentView(R.layout.activity_school_list_by_key);
                mKeyword = getIntent().getStringExtra("keyword");
                mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
                mToolBar.getTitle().setText(mKeyword);
                mToolBar.getBack().setOnClickListener(this);
                mToolBar.getOperator1().setOnClickListener(this);
                mToolBar.getOperator2().setOnClickListener(this);
                // The keyword is URL-encoded once here and kept inside both searches under the
                // "keyword" argument.
                mFilterBean = new Search("keyword", StringUtil.toEncodedURL(mKeyword), new Filter());
                mSearchBean = new Search("keyword", StringUtil.toEncodedURL(mKeyword), new Filter());
            }

            mDialog = new ProgressDialog(this);

            mSchoolLiteItems = new ArrayList<SchoolLite>();

            mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setColorSchemeResources(R.color.green_color, R.color.blue_color, R.color.red_color);

            mSchoolList = (LoadMoreListView) findViewById(R.id.lv_school_list);
            mSchoolList.setOnLoadMoreListener(this);
            mEmptyView = findViewById(R.id.empty_view);
            // The list falls back to mEmptyView when it has no rows; showEmptyView later swaps its
            // progress bar for a text tip.
            mSchoolList.setEmptyView(mEmptyView);
            mSchoolListAdapter = new SchoolListAdapter(this);
            mSchoolList.setAdapter(mSchoolListAdapter);

            // initDrawer must run after both Search objects exist, because the category presets
            // write into them.
            initDrawer();

            // The first load asks for page 1 with mSearchBean and shows no progress dialog.
            schoolListRequest(1, mSearchBean);
        }
    }

    /**
     * Wires every drawer row and both buttons to onClick, and binds each checkbox directly to a
     * field of mFilterBean, so toggling only edits the draft.
     */
    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(this);
        findViewById(R.id.btn_filter_ok).setOnClickListener(this);
        findViewById(R.id.btn_filter_clear).setOnClickListener(this);
        findViewById(R.id.ll_filter_country).setOnClickListener(this);
        findViewById(R.id.ll_filter_state).setOnClickListener(this);
        findViewById(R.id.ll_filter_phase).setOnClickListener(this);
        findViewById(R.id.ll_filter_type_public).setOnClickListener(this);
        findViewById(R.id.ll_filter_type).setOnClickListener(this);
        findViewById(R.id.ll_filter_lodging).setOnClickListener(this);
        findViewById(R.id.ll_filter_religion).setOnClickListener(this);

        CheckBox checkBoxAP = (CheckBox) findViewById(R.id.cb_filter_ap);
        checkBoxAP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked stores 1 and unchecked stores null, the same cleared value resetDrawer
                // uses.
                if (isChecked) {
                    mFilterBean.filter.ap = 1;
                } else {
                    mFilterBean.filter.ap = null;
                }
            }
        });

        CheckBox checkBoxESL = (CheckBox) findViewById(R.id.cb_filter_esl);
        checkBoxESL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mFilterBean.filter.esl = 1;
                } else {
                    mFilterBean.filter.esl = null;
                }
            }
        });

        CheckBox checkBoxRecruit = (CheckBox) findViewById(R.id.cb_filter_recruit);
        checkBoxRecruit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mFilterBean.filter.admission = 1;
                } else {
                    mFilterBean.filter.admission = null;
                }
            }
        });

        CheckBox checkBoxInterview = (CheckBox) findViewById(R.id.cb_filter_interview);
        checkBoxInterview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unlike ap, esl and admission, the interview and language boxes store 0 when
                    // checked; unchecking still clears to null.
                    mFilterBean.filter.interview = 0;
                } else {
                    mFilterBean.filter.interview = null;
                }
            }
        });

        CheckBox checkBoxLanguage = (CheckBox) findViewById(R.id.cb_filter_language);
        checkBoxLanguage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mFilterBean.filter.language = 0;
                } else {
                    mFilterBean.filter.language = null;
                }
            }
        });

        // Only category mode has presets, and they are applied after the checkbox wiring.
        if (mCategory != null) {
            initDrawerByCategory();
        }
    }

    /**
     * Matches the category's Chinese title against fixed names. Each state category puts country 1
     * and a fixed state id into both searches, shows fixed labels and disables the country and
     * state rows; "寄宿学校" fixes lodging to 1 and locks its row. "全部学校" or any unmatched title
     * leaves every filter unset. Writing into mSearchBean too means the first request from
     * onCreate is already filtered, before any OK press.
     */
    private void initDrawerByCategory() {
        if (!mCategory.getChineseTitle().equals("全部学校")) {
            if (mCategory.getChineseTitle().equals("麻州")) {
                // For example, "麻州" ends with country 1 and state 21 in both searches and both
                // rows locked.
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 21;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 21;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("马萨诸塞州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("新泽西")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 30;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 30;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("新泽西州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("宾州")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 38;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 38;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("宾夕法尼亚州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("马里兰")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 20;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 20;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("马里兰州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("佛罗里达")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 9;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 9;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("佛罗里达州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("纽约州")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 32;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 32;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("纽约州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("德州")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 43;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 43;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("得克萨斯州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("加州")) {
                mSearchBean.filter.country = 1;
                mSearchBean.filter.state = 5;
                mFilterBean.filter.country = 1;
                mFilterBean.filter.state = 5;
                ((TextView) findViewById(R.id.tv_filter_country)).setText("美国");
                findViewById(R.id.ll_filter_country).setEnabled(false);
                ((TextView) findViewById(R.id.tv_filter_state)).setText("加利福尼亚州");
                findViewById(R.id.ll_filter_state).setEnabled(false);
            } else if (mCategory.getChineseTitle().equals("寄宿学校")) {
                // Only the lodging field and its row are fixed here; country and state stay free.
                mSearchBean.filter.lodging = 1;
                mFilterBean.filter.lodging = 1;
                ((TextView) findViewById(R.id.tv_filter_lodging)).setText("寄宿学校");
                findViewById(R.id.ll_filter_lodging).setEnabled(false);
            }
        }
    }

    /**
     * Resets each drawer label to "不限", each checkbox to unchecked and each matching field of
     * mFilterBean to null, then reapplies the category presets so locked rows keep their fixed
     * values. Only the draft changes; nothing reloads until OK.
     */
    private void resetDrawer() {
        ((TextView) findViewById(R.id.tv_filter_country)).setText("不限");
        mFilterBean.filter.country = null;
        ((TextView) findViewById(R.id.tv_filter_state)).setText("不限");
        mFilterBean.filter.state = null;
        ((TextView) findViewById(R.id.tv_filter_phase)).setText("不限");
        mFilterBean.filter.level = null;
        ((TextView) findViewById(R.id.tv_filter_type_public)).setText("不限");
        mFilterBean.filter.type_public = null;
        ((TextView) findViewById(R.id.tv_filter_type)).setText("不限");
        mFilterBean.filter.type = null;
        ((TextView) findViewById(R.id.tv_filter_lodging)).setText("不限");
        mFilterBean.filter.lodging = null;
        ((TextView) findViewById(R.id.tv_filter_religion)).setText("不限");
        mFilterBean.filter.religion = null;

        ((CheckBox) findViewById(R.id.cb_filter_ap)).setChecked(false);
        mFilterBean.filter.ap = null;
        ((CheckBox) findViewById(R.id.cb_filter_esl)).setChecked(false);
        mFilterBean.filter.esl = null;
        ((CheckBox) findViewById(R.id.cb_filter_recruit)).setChecked(false);
        mFilterBean.filter.admission = null;
        ((CheckBox) findViewById(R.id.cb_filter_interview)).setChecked(false);
        mFilterBean.filter.interview = null;
        ((CheckBox) findViewById(R.id.cb_filter_language)).setChecked(false);
        mFilterBean.filter.language = null;

        // The rows disabled by the presets are never re-enabled, so they stay locked after a
        // reset.
        if (mCategory != null) {
            initDrawerByCategory();
        }
    }

    /**
     * Opens the picker only for a non-empty list; a null or empty list does nothing, so e.g. a
     * country with no states opens no picker. The clicked view id travels as "tag" and returns in
     * SelectResult.tag. The list must be Serializable at runtime or the cast throws.
     */
    private void showListSelect(int tag, String title, List<?> items) {
        if (items != null && items.size() > 0) {
            Intent intent = new Intent(this, ListSelectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("tag", tag);
            bundle.putString("title", title);
            bundle.putSerializable("items", (Serializable) items);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_SELECT_LIST);
        }
    }

    /**
     * A non-empty tip, such as "无学校" for an empty first page, just shows that text. A null or
     * empty tip means failure: it shows "加载失败，点击重试" and makes the text tappable to bring back the
     * progress bar and request page 1 again with mSearchBean.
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
                    schoolListRequest(1, mSearchBean);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Toolbar ids only exist in whichever layout onCreate chose; the drawer ids are shared by
        // both.
        switch (v.getId()) {
            case R.id.btn_filter_clear:
                MobclickAgent.onEvent(this, "search_list_filter_clear_click");
                resetDrawer();
                break;
            case R.id.btn_filter_ok:
                MobclickAgent.onEvent(this, "search_list_filter_ok_click");
                // Posting with zero delay runs the scroll to the top after this click returns
                // rather than in the middle of it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSchoolList.setSelection(0);
                    }
                }, 0L);
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                // The draft is copied into the live search before the request, so later refresh,
                // load-more and retry also use the confirmed filter.
                mSearchBean.copy(mFilterBean);
                mDialog.show();
                schoolListRequest(1, mSearchBean);
                break;
            case R.id.ll_filter_country:
                showListSelect(v.getId(), "国家", DataBaseUtil.getCountryList());
                break;
            case R.id.ll_filter_state:
                // State lists are looked up by country id, so with no country chosen a toast asks
                // for one and no picker opens.
                if (mFilterBean.filter == null || mFilterBean.filter.country == null) {
                    Toast.makeText(this, "请先选择国家", Toast.LENGTH_SHORT).show();
                } else {
                    showListSelect(v.getId(), "州", DataBaseUtil.getStateListByCountryId(mFilterBean.filter.country));
                }
                break;
            case R.id.ll_filter_phase:
                showListSelect(v.getId(), "学段", DataBaseUtil.getLevelList());
                break;
            case R.id.ll_filter_type_public:
                showListSelect(v.getId(), "学校性质", DataBaseUtil.getPublicTypeList());
                break;
            case R.id.ll_filter_type:
                showListSelect(v.getId(), "学生性别", DataBaseUtil.getTypeList());
                break;
            case R.id.ll_filter_lodging:
                showListSelect(v.getId(), "住宿类型", DataBaseUtil.getLodgingList());
                break;
            case R.id.ll_filter_religion:
                showListSelect(v.getId(), "宗教", DataBaseUtil.getReligionList());
                break;
            // Reaches here only in keyword mode, the one layout where the back icon has a
            // listener.
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_operator2:
                MobclickAgent.onEvent(this, "search_list_search_click");
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_operator1:
                MobclickAgent.onEvent(this, "search_list_filter_click");
                mDrawerLayout.openDrawer(Gravity.RIGHT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves every filter untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_LIST:
                    // On RESULT_OK the picker is expected to return extras holding a
                    // "selectResult".
                    SelectResult result = (SelectResult) data.getExtras().getSerializable("selectResult");
                    Log.v(TAG, result.tag + " " + result.index + " " + result.key + " " + result.vaule);
                    // result.tag is the view id given to showListSelect; result.key goes into the
                    // filter field and result.vaule onto the row's label.
                    switch (result.tag) {
                        case R.id.ll_filter_country:
                            ((TextView) findViewById(R.id.tv_filter_country)).setText(result.vaule);
                            // Changing the country clears the state, since state ids are listed
                            // per country when the state row opens.
                            mFilterBean.filter.country = result.key;
                            ((TextView) findViewById(R.id.tv_filter_state)).setText("不限");
                            mFilterBean.filter.state = null;
                            break;
                        case R.id.ll_filter_state:
                            ((TextView) findViewById(R.id.tv_filter_state)).setText(result.vaule);
                            mFilterBean.filter.state = result.key;
                            break;
                        case R.id.ll_filter_phase:
                            ((TextView) findViewById(R.id.tv_filter_phase)).setText(result.vaule);
                            mFilterBean.filter.level = result.key;
                            break;
                        case R.id.ll_filter_type_public:
                            ((TextView) findViewById(R.id.tv_filter_type_public)).setText(result.vaule);
                            mFilterBean.filter.type_public = result.key;
                            break;
                        case R.id.ll_filter_type:
                            ((TextView) findViewById(R.id.tv_filter_type)).setText(result.vaule);
                            mFilterBean.filter.type = result.key;
                            break;
                        case R.id.ll_filter_lodging:
                            ((TextView) findViewById(R.id.tv_filter_lodging)).setText(result.vaule);
                            mFilterBean.filter.lodging = result.key;
                            break;
                        case R.id.ll_filter_religion:
                            ((TextView) findViewById(R.id.tv_filter_religion)).setText(result.vaule);
                            mFilterBean.filter.religion = result.key;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The four drawer callbacks are empty; they exist only to satisfy DrawerListener.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter drawer; only when it is closed does it report RESULT_OK
        // and leave.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh asks for page 1 with the confirmed search, which clears and refills the
        // list when the response arrives.
        schoolListRequest(1, mSearchBean);
    }

    @Override
    public void onLoadMore() {
        // Requests the next page only while pages remain; e.g. at currentPage 3 of pageCount 3 it
        // just ends the load-more state without a request.
        if (mMeta.currentPage < mMeta.pageCount) {
            schoolListRequest(mMeta.currentPage + 1, mSearchBean);
        } else {
            mSchoolList.onLoadMoreComplete();
        }
    }

    private void schoolListRequest(Integer page, Search search) {
        Map<String, String> params = new HashMap<String, String>();
        // The page size is fixed at 20 for every request, so page numbers from onLoadMore refer to
        // 20-row pages.
        params.put("per-page", "20");
        params.put("page", page.toString());
        // HttpUtil builds the base URL with the paging params, and the Search's string form is
        // appended after it as-is; the keyword inside it was encoded in onCreate.
        String url = HttpUtil.getUrl(this, "school/search", params) + search.toString();
        Log.v(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any exception here, from bad JSON to a missing "items" or "_meta"
                            // key, falls to the catch and is turned into a ParseError handled by
                            // onErrorResponse.
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("items");
                            List<SchoolLite> items = GsonHandler.getInstance().parseJson2List(array, SchoolLite.class);
                            mMeta = GsonHandler.getInstance().parseJson2Obj(object.getString("_meta"), Meta.class);
                            if (mMeta != null) {
                                if (mCategory != null) {
                                    // Category mode writes a count such as "42所学校" to the banner,
                                    // with "0所学校" when totalCount is null; keyword mode puts e.g.
                                    // "abc(42所)" in the title.
                                    mCategoryCount.setText(mMeta.totalCount != null ? mMeta.totalCount + "所学校" : "0所学校");
                                } else {
                                    mToolBar.getTitle().setText(mKeyword + "(" + mMeta.totalCount + "所)");
                                }
                            }
                            // A page-1 load clears the list, and an empty result shows the "无学校"
                            // tip. A later page is appended.
                            if (page == 1) {
                                mSchoolLiteItems.clear();
                                if (items != null && items.size() > 0) {
                                    mSchoolLiteItems.addAll(items);
                                    mSchoolListAdapter.setItems(mSchoolLiteItems);
                                } else {
                                    mSchoolListAdapter.setItems(mSchoolLiteItems);
                                    showEmptyView("无学校");
                                }
                            } else {
                                // A later page with no rows leaves the list and adapter unchanged.
                                if (items != null && items.size() > 0) {
                                    mSchoolLiteItems.addAll(items);
                                    mSchoolListAdapter.setItems(mSchoolLiteItems);
                                }
                            }
                            // These three resets run after every successful response, since a
                            // swipe, a load-more or the OK button could have started it.
                            mSwipeLayout.setRefreshing(false);
                            mSchoolList.onLoadMoreComplete();
                            mDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            onErrorResponse(new ParseError(e));
                        }
                    }
                }, this
        ) {
            // Every request carries the headers from the base activity's getHeader().
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        // If the request is not queued no callback will ever arrive, so the failure view is shown
        // and all loading indicators stopped right away.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
            mSwipeLayout.setRefreshing(false);
            mSchoolList.onLoadMoreComplete();
            mDialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        showEmptyView(null);
        mSwipeLayout.setRefreshing(false);
        mSchoolList.onLoadMoreComplete();
        mDialog.dismiss();
    }
}
