/*
 * Shows the followed or assigned students as a list grouped by the first letter of each student's
 * English school name, and can also act as a multi-select picker that returns the chosen student
 * ids. onCreate picks the mode from the Intent extras and picks one of two requests from the user
 * role saved in SpHandler. Each request fills mFollows, sorts it with CharComparator and hands it
 * to TimelineFollowAdapter, which builds the section tables used by the sticky headers and the
 * index bar. In select mode, row checkboxes and the select-all box share the adapter's id set, and
 * the done button returns that set to the caller.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.timeline.TimelineFollow;
import com.jaltetra.app.network.timeline.TimelineStudent;
import com.jaltetra.app.utils.CharacterParser;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.CircleImageView;
import com.jaltetra.app.view.IndexView;
import com.jaltetra.app.view.ToolBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Handles the toolbar done button and the select-all checkbox itself; row taps and row checkbox
 * changes reach it through onTimelineStudentClick.
 */
public class TimelineStudentListActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * The two display modes; the adapter reads mMode on every getView to pick the row layout and
     * its bindings.
     */
    private static final int TIMELINE_STUDENT_LIST_NORMAL = 0;
    private static final int TIMELINE_STUDENT_LIST_SELECT = 1;

    private ToolBarView mToolBar;
    private View mEmptyView;

    private StickyListHeadersListView mFollowList;
    private TimelineFollowAdapter mFollowAdapter;

    private int mMode = TIMELINE_STUDENT_LIST_NORMAL;

    /**
     * The sorted rows currently shown. It is the same list object that the adapter holds, so
     * positions in onTimelineStudentClick index both.
     */
    private List<TimelineFollow> mFollows;

    /**
     * Chooses between the two request endpoints and, together with select mode, whether the picker
     * toolbar and bottom bar are set up.
     */
    private boolean mIsAgencyWithM3;

    private String mName;
    /**
     * The student opened from the caller; in select mode its row is shown checked and locked and
     * is never put in the selection set.
     */
    private Long mStudentId;

    private TextView mSelectCount;
    private CheckBox mAllCheckBox;
    private static final int REQUEST_CODE_RELOAD = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Select mode needs both a non-empty name and a positive id; for example id 0, the
        // getLongExtra default, keeps normal mode.
        Intent intent = getIntent();
        if (intent != null) {
            mName = intent.getStringExtra("name");
            mStudentId = intent.getLongExtra("id", 0);

            if (!TextUtils.isEmpty(mName) && mStudentId > 0) {
                mMode = TIMELINE_STUDENT_LIST_SELECT;
            }
        }

        // The theme is set before setContentView so that the inflated layout uses it.
        if (mMode == TIMELINE_STUDENT_LIST_SELECT) {
            setTheme(R.style.PopGreenTheme);
        }

        setContentView(R.layout.activity_timeline_student_list);

        mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
        // The done button stays hidden unless the agency select-mode branch below shows it.
        mToolBar.getOperator1().setVisibility(View.GONE);

        mEmptyView = findViewById(R.id.empty_view);

        mFollowAdapter = new TimelineFollowAdapter(this);
        mFollowList = (StickyListHeadersListView) findViewById(R.id.lv_timeline_student_list);
        mFollowList.setDivider(new ColorDrawable(getResources().getColor(R.color.divider_line_color)));
        mFollowList.setDividerHeight(1);
        mFollowList.setVerticalScrollBarEnabled(false);
        mFollowList.setEmptyView(mEmptyView);
        mFollowList.setAdapter(mFollowAdapter);

        TextView selectIndexView = (TextView) findViewById(R.id.tv_select_index);
        IndexView indexView = (IndexView) findViewById(R.id.ll_index);
        // Connects the side index bar to the list and to the letter popup; it uses the adapter's
        // SectionIndexer methods.
        indexView.init(mFollowList, selectIndexView);

        // An agency user is role 3 with the m3 membership flag set; every other user takes the
        // follow-list request.
        mIsAgencyWithM3 = SpHandler.getInstance(this).getInteger("user_role").intValue() == 3 && SpHandler.getInstance(this).getBoolean("user_org_member_m3");

        if (mIsAgencyWithM3) {
            if (mMode == TIMELINE_STUDENT_LIST_SELECT) {
                mToolBar.getTitle().setText("选择学生");
                mToolBar.getBack().setImageDrawable(getResources().getDrawable(R.mipmap.toolbar_close_n));
                mToolBar.getOperator1().setVisibility(View.VISIBLE);
                mToolBar.getOperator1().setImageDrawable(getResources().getDrawable(R.mipmap.toolbar_done_g));
                mToolBar.getOperator1().setOnClickListener(this);

                (findViewById(R.id.ll_timeline_student_bottom)).setVisibility(View.VISIBLE);

                mSelectCount = (TextView) findViewById(R.id.tv_timeline_student_count);
                mSelectCount.setText(getString(R.string.timeline_student_selected, 0));
                mAllCheckBox = (CheckBox) findViewById(R.id.cb_timeline_student_all);
                mAllCheckBox.setOnCheckedChangeListener(this);

                mFollowAdapter.setStudentId(mStudentId);
            }
            // The adapter has no mode field of its own, so this writes the activity's mMode, which
            // getView then reads.
            mFollowAdapter.setMode(mMode);
            studentListRequestForRole3();
        } else {
            studentListRequestForRole12();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_operator1:
                // With nothing selected the tap does nothing and the activity stays open.
                if (mFollowAdapter.getSelects().size() > 0) {
                    Intent data = new Intent();

                    // Copies the id strings from the set into an ArrayList, the type
                    // putStringArrayListExtra needs; the order is that of the HashSet.
                    List list = Arrays.asList(mFollowAdapter.getSelects().toArray(new String[0]));
                    ArrayList<String> result = new ArrayList<String>(list);

                    data.putStringArrayListExtra("select_result", result);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Select-all rebuilds the set from scratch with every loaded id except mStudentId, matching
        // the locked row that getView never adds.
        if (isChecked) {
            if (mFollows != null) {
                mFollowAdapter.getSelects().clear();
                for (TimelineFollow student : mFollows) {
                    if (student.id.longValue() != mStudentId.longValue()) {
                        mFollowAdapter.getSelects().add(student.id.toString());
                    }
                }
                // Redrawing the rows makes getView restore each checkbox from the selection set,
                // and those restored changes also refresh the counter.
                mFollowAdapter.notifyDataSetChanged();
            }
        } else {
            mFollowAdapter.getSelects().clear();
            mFollowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared callback from the adapter rows: res 0 is a tap in normal mode and opens the detail
     * page, while the checkbox id means a row's check state changed in select mode.
     */
    public void onTimelineStudentClick(int res, int position) {
        switch (res) {
            case 0:
                TimelineFollow student = mFollows.get(position);

                Intent intent = new Intent(TimelineStudentListActivity.this, TimelineStudentDetailActivity.class);
                intent.putExtra("student", student);
                // The detail page is started for a result so that a RESULT_OK return reloads the
                // list.
                startActivityForResult(intent, REQUEST_CODE_RELOAD);
                break;
            case R.id.cb_student_check:
                // The select-all listener is detached while its state is set here; otherwise
                // setChecked would run onCheckedChanged and rebuild or clear the whole selection.
                mAllCheckBox.setOnCheckedChangeListener(null);

                // The locked row never enters the set, so everything is selected at size minus
                // one: with 5 rows, 4 selected ids check the box.
                if (mFollowAdapter.getSelects().size() == mFollows.size() - 1) {
                    mAllCheckBox.setChecked(true);
                } else {
                    mAllCheckBox.setChecked(false);
                }

                mAllCheckBox.setOnCheckedChangeListener(this);
                mSelectCount.setText(getString(R.string.timeline_student_selected, mFollowAdapter.getSelects().size()));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the detail page triggers a reload; a cancel leaves the
        // current list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_RELOAD:
                if (mIsAgencyWithM3) {
                    studentListRequestForRole3();
                } else {
                    studentListRequestForRole12();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Network failures and, through the ParseError wrappers below, bad responses both end here and
     * show the tap-to-retry empty view.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        showEmptyView(null);
    }

    /**
     * With a message it shows that fixed text and adds no retry. With null or empty text it shows
     * the text view as a retry button that brings back the progress bar and repeats the request
     * for the current role.
     */
    private void showEmptyView(String text) {
        if (!TextUtils.isEmpty(text)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);

            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(text);
        } else {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);

                    if (mIsAgencyWithM3) {
                        studentListRequestForRole3();
                    } else {
                        studentListRequestForRole12();
                    }
                }
            });
        }
    }

    /**
     * Loads the followed students from "timeline/follow", whose body is parsed as a bare JSON
     * array of TimelineFollow.
     */
    private void studentListRequestForRole12() {
        String url = HttpUtil.getUrl(this, "timeline/follow", null);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);

                try {
                    JSONArray student = new JSONArray(response);
                    // The parsed list is stored before the size check, so an empty or null result
                    // still reaches the adapter below, and the adapter then reports no rows.
                    mFollows = GsonHandler.getInstance().parseJson2List(student, TimelineFollow.class);

                    if (mFollows != null && mFollows.size() > 0) {
                        mToolBar.getTitle().setText(String.format("我的关注(%d人)", mFollows.size()));
                        CharComparator comparator = new CharComparator();
                        // Sorting must happen before setItems, because the section tables assume
                        // rows with the same first letter are next to each other.
                        Collections.sort(mFollows, comparator);

                        mFollowAdapter.setItems(mFollows);
                    } else {
                        mFollowAdapter.setItems(mFollows);
                        showEmptyView("无关注学生");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onErrorResponse(new ParseError(e));
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the headers supplied by the base activity's getHeader.
                return getHeader();
            }
        };

        // When the request cannot be queued, the retry empty view is shown at once instead of
        // waiting for a response.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
        }
    }

    /**
     * Loads the agency's students from "timeline/student"; non-admins add only=1, and the body is
     * an object whose "items" array holds TimelineStudent records.
     */
    private void studentListRequestForRole3() {
        Map<String, String> params = new HashMap<>();
        if (!isAdmin()) {
            params.put("only", "1");
        }
        String url = HttpUtil.getUrl(this, "timeline/student", params);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);

                try {
                    JSONArray students = (new JSONObject(response)).getJSONArray("items");
                    List<TimelineStudent> list = GsonHandler.getInstance().parseJson2List(students, TimelineStudent.class);

                    if (list != null && list.size() > 0) {
                        mToolBar.getTitle().setText(String.format("我的学生(%d人)", list.size()));
                        mFollows = Student2Follow(list);
                        CharComparator comparator = new CharComparator();
                        Collections.sort(mFollows, comparator);

                        mFollowAdapter.setItems(mFollows);
                    } else {
                        // A fresh empty list is used here instead of a possibly null parse result,
                        // so select-all and the index bar see zero rows.
                        mFollows = new ArrayList<>();
                        mFollowAdapter.setItems(mFollows);
                        showEmptyView("请到官网portal.example添加学生");
                    }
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

        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
        }
    }

    /**
     * Splits the saved comma-separated role list and looks for an entry exactly equal to "1":
     * "2,1" is admin, "11" is not.
     */
    private boolean isAdmin() {
        boolean isAdmin = false;
        String roles = SpHandler.getInstance(this).getString("user_org_roles");
        String[] split = roles.split(",");
        for (String role : split) {
            if (role.equals("1")) {
                isAdmin = true;
                break;
            }
        }
        return isAdmin;
    }

    /**
     * Each student's user_info object is reused and changed in place: its id and lastUpdate are
     * overwritten with the student record's. The list therefore carries the ids that selection and
     * select-all compare with mStudentId.
     */
    private List<TimelineFollow> Student2Follow(List<TimelineStudent> list) {
        List<TimelineFollow> follows = new LinkedList<>();
        for (TimelineStudent student : list) {
            TimelineFollow follow = student.user_info;
            follow.id = student.id;
            follow.lastUpdate = student.lastUpdate;

            follows.add(follow);
        }
        return follows;
    }

    /**
     * Adapter for the sticky-header list. It also implements SectionIndexer for the index bar, and
     * in select mode it keeps the set of selected student ids.
     */
    public class TimelineFollowAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

        private Context mContext;
        private List<TimelineFollow> mItems;

        private LayoutInflater mInflater;
        /**
         * Start position of each letter group, rebuilt together with mSectionLetters on each
         * setItems so that both match mItems.
         */
        private int[] mSectionIndices;

        private Character[] mSectionLetters;

        /**
         * Selected student ids as decimal strings; the activity reads and clears it directly
         * through getSelects.
         */
        private Set<String> mSelects;
        private Long mStudentId;

        public TimelineFollowAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);

            mSelects = new HashSet<>();
        }

        public void setItems(List<TimelineFollow> items) {
            mItems = items;
            mSectionIndices = getSectionIndices();
            mSectionLetters = getSectionLetters();

            notifyDataSetChanged();
        }

        public void setMode(int mode) {
            mMode = mode;
        }

        public void setStudentId(Long id) {
            mStudentId = id;
        }

        public Set getSelects() {
            return mSelects;
        }

        /**
         * Records the position where each new school first letter starts. The list must already be
         * sorted by that letter; an empty or null list has no sections. For example
         * "Alpha", "Avon", "Brown", "Cole" gives [0, 2, 3].
         */
        private int[] getSectionIndices() {
            if (mItems == null || mItems.size() == 0)
                return new int[0];
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            CharacterParser characterParser = CharacterParser.getInstance();
            char lastFirstLetter = characterParser.getFirstChar(schoolName(mItems.get(0)));
            sectionIndices.add(0);
            for (int i = 1; i < mItems.size(); i++) {
                if (characterParser.getFirstChar(schoolName(mItems.get(i))) != lastFirstLetter) {
                    lastFirstLetter = characterParser.getFirstChar(schoolName(mItems.get(i)));
                    sectionIndices.add(i);
                }
            }
            int[] sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
            }
            return sections;
        }

        /**
         * Takes the first letter at each section start, so it runs parallel to mSectionIndices;
         * for [0, 2, 3] it reads the rows at positions 0, 2 and 3.
         */
        private Character[] getSectionLetters() {
            Character[] letters = new Character[mSectionIndices.length];
            for (int i = 0; i < mSectionIndices.length; i++) {
                letters[i] = CharacterParser.getInstance().getFirstChar(schoolName(mItems.get(mSectionIndices[i])));
            }
            return letters;
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The row position doubles as the item id, so ids change whenever the list is reloaded or
         * re-sorted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();

                // The mode decides the layout at inflation time: select rows have a checkbox and
                // no time field, and normal rows the reverse, so later code touches only the field
                // that mode filled.
                if (mMode == TIMELINE_STUDENT_LIST_SELECT) {
                    view = mInflater.inflate(R.layout.view_timeline_student_check_item, parent, false);

                    holder.userHead = (CircleImageView) view.findViewById(R.id.iv_student_user_head);
                    holder.userName = (TextView) view.findViewById(R.id.tv_student_user_name);
                    holder.school = (TextView) view.findViewById(R.id.tv_student_school);
                    holder.check = (CheckBox) view.findViewById(R.id.cb_student_check);
                } else {
                    view = mInflater.inflate(R.layout.view_timeline_student_item, parent, false);

                    holder.userHead = (CircleImageView) view.findViewById(R.id.iv_student_user_head);
                    holder.userName = (TextView) view.findViewById(R.id.tv_student_user_name);
                    holder.school = (TextView) view.findViewById(R.id.tv_student_school);
                    holder.time = (TextView) view.findViewById(R.id.tv_student_time);
                }

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final TimelineFollow follow = mItems.get(position);

            if (mMode == TIMELINE_STUDENT_LIST_SELECT) {
                // The caller's own student is shown checked and disabled. Its listener is cleared
                // first, because a recycled view may still carry another row's listener, which
                // setChecked would fire for the wrong id.
                if (follow.id.longValue() == mStudentId.longValue()) {
                    view.findViewById(R.id.ll_student_list_check_item).setEnabled(false);
                    view.findViewById(R.id.ll_student_list_check_item).setOnClickListener(null);
                    holder.check.setOnCheckedChangeListener(null);
                    holder.check.setChecked(true);
                    holder.check.setEnabled(false);
                } else {
                    view.findViewById(R.id.ll_student_list_check_item).setEnabled(true);

                    final ViewHolder rowHolder = holder;
                    view.findViewById(R.id.ll_student_list_check_item).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rowHolder.check.setChecked(!rowHolder.check.isChecked());
                        }
                    });

                    // The new listener is attached before the state is restored below. Restoring a
                    // changed state therefore fires it, its add or remove is idempotent, and
                    // onTimelineStudentClick refreshes the counter and the select-all box.
                    holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (isChecked) {
                                mSelects.add(follow.id.toString());
                            } else {
                                mSelects.remove(follow.id.toString());
                            }
                            onTimelineStudentClick(R.id.cb_student_check, position);
                        }
                    });

                    holder.check.setEnabled(true);
                    if (mSelects.contains(follow.id.toString())) {
                        holder.check.setChecked(true);
                    } else {
                        holder.check.setChecked(false);
                    }
                }
            } else {
                // In normal mode a tap anywhere on the row opens that student's detail page.
                view.findViewById(R.id.ll_student_list_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTimelineStudentClick(0, position);
                    }
                });

                holder.time.setText(StringUtil.prettyDateWithReference(follow.lastUpdate));
            }

            // An empty header string is passed to Picasso as null, leaving the default head
            // placeholder in the image.
            String userHead = !TextUtils.isEmpty(follow.header) ? follow.header : null;
            Picasso.with(mContext)
                    .load(userHead)
                    .placeholder(R.mipmap.default_head_g)
                    .into(holder.userHead);
            holder.userName.setText(follow.name);

            holder.userName.setTextColor(mContext.getResources().getColor(R.color.text_primary_color));
            holder.school.setTextColor(mContext.getResources().getColor(R.color.text_secondary_color));
            // Only the normal layout has a time field, so colouring it in select mode would hit a
            // null holder field.
            if (mMode == TIMELINE_STUDENT_LIST_NORMAL) {
                holder.time.setTextColor(mContext.getResources().getColor(R.color.text_secondary_color));
            }

            if (follow.school != null) {
                // The English school name is preferred with the Chinese one as fallback, but
                // grouping uses only en_name; a school with just a Chinese name is shown by that
                // name yet grouped under the empty name.
                String school = !TextUtils.isEmpty(follow.school.en_name) ? follow.school.en_name : follow.school.zh_name;
                holder.school.setText(school);
            } else {
                holder.school.setText("暂无");
            }

            return view;
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup parent) {
            HeaderViewHolder holder;

            if (view == null) {
                holder = new HeaderViewHolder();

                view = mInflater.inflate(R.layout.view_timeline_student_section, parent, false);
                holder.text = (TextView) view.findViewById(R.id.tv_student_section_name);
                view.setTag(holder);
            } else {
                holder = (HeaderViewHolder) view.getTag();
            }

            // The header shows the first-letter string of the row's English school name, so every
            // row in a group gives the same header text.
            String headerText = CharacterParser.getInstance().getFirstString(schoolName(mItems.get(position)));
            holder.text.setText(headerText);

            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows whose school names start with the same character share a header id and so one
            // sticky header; the sort keeps such rows next to each other.
            return CharacterParser.getInstance().getFirstChar(schoolName(mItems.get(position)));
        }

        /**
         * Clamps the section number into range before the lookup, so an out-of-range index bar
         * value maps to the first or last group, and an empty list maps to position 0.
         */
        @Override
        public int getPositionForSection(int section) {
            if (mSectionIndices.length == 0) {
                return 0;
            }

            if (section >= mSectionIndices.length) {
                section = mSectionIndices.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            return mSectionIndices[section];
        }

        /**
         * Returns the last section starting at or before the position: with [0, 2, 3], position 2
         * stops at index 2 and gives 1, and position 3 runs past the loop and gives 2. An empty
         * table gives -1.
         */
        @Override
        public int getSectionForPosition(int position) {
            for (int i = 0; i < mSectionIndices.length; i++) {
                if (position < mSectionIndices[i]) {
                    return i - 1;
                }
            }
            return mSectionIndices.length - 1;
        }

        @Override
        public Object[] getSections() {
            return mSectionLetters;
        }

        class ViewHolder {
            CircleImageView userHead;
            TextView userName;
            TextView school;
            TextView time;

            CheckBox check;
        }

        class HeaderViewHolder {
            TextView text;
        }
    }

    /** The English school name that rows are sorted and grouped by; "" for a student without a school. */
    private static String schoolName(TimelineFollow follow) {
        return follow.school != null && follow.school.en_name != null ? follow.school.en_name : "";
    }

    /**
     * Sorts rows by the first character of the English school name. Rows whose first character
     * lies outside 'A' to 'Z', including those with no school, come first, and ties are broken by
     * the whole name.
     */
    public class CharComparator implements Comparator<TimelineFollow> {

        @Override
        public int compare(TimelineFollow lhs, TimelineFollow rhs) {
            char front = CharacterParser.getInstance().getFirstChar(schoolName(lhs));   // 前者
            char behind = CharacterParser.getInstance().getFirstChar(schoolName(rhs));  // 后者
            char letterA = 'A';
            char letterZ = 'Z';

            boolean frontIsLetter = front >= letterA && front <= letterZ;
            boolean behindIsLetter = behind >= letterA && behind <= letterZ;

            // Returning 1 when only the left side is a letter puts letters after non-letters, so
            // for example a '#' group comes before 'A'.
            if (frontIsLetter && !behindIsLetter) {
                return 1;
            } else if (!frontIsLetter && behindIsLetter) {
                return -1;
            } else {
                if (front == behind) {
                    return schoolName(lhs).compareTo(schoolName(rhs));
                } else {
                    // Two letters, or two non-letters, are ordered by character code, so 'B' minus
                    // 'A' gives 1 and 'A' sorts first.
                    return front - behind;
                }
            }
        }
    }
}
