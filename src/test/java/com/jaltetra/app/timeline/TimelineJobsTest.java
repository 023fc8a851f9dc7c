/*
 * Robolectric tests for the timeline screens: the mine page's entry, one student's post list, the
 * student list with sticky letter headers and a side index, a student's timeline with like, share,
 * delete and forward, and the monthly report. Each test starts the server in setUp and logs in as
 * one of AppTestSupport's accounts. A test may first edit the server's seeded JSON through
 * seeded(...), which changes what the screens load. Loading is asynchronous, so screens are opened
 * through helpers that poll with waitUntil until an exact row count appears. rowAt, layout and
 * toEnd scroll and lay out lists so that a row exists as a child view before its texts are read.
 */
package com.jaltetra.app.timeline;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.MainActivity;
import com.jaltetra.app.activity.PhotoPreviewActivity;
import com.jaltetra.app.activity.ReportDetailActivity;
import com.jaltetra.app.activity.TimelineListActivity;
import com.jaltetra.app.activity.TimelineStudentDetailActivity;
import com.jaltetra.app.activity.TimelineStudentInfoActivity;
import com.jaltetra.app.activity.TimelineStudentListActivity;
import com.jaltetra.app.network.timeline.TimelineFollow;
import com.jaltetra.app.network.timeline.TimelineSchool;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.view.IndexView;
import com.jaltetra.app.view.ToolBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static com.jaltetra.app.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: each timeline and monthly-report job from the log-in screen against the stand-in, then
 * the rules beneath. Seeded students: 30 刘子轩 (Maple Ridge), 31 孙悦 (Lakeside), 32 周杰 (Golden Gate).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {

    /**
     * The storage permission a timeline asks for before it shares a post as an image.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Text of the second row in the first student's seeded timeline; the delete, like and forward
     * tests follow this one post by its text.
     */
    private static final String SPORT = "第一次参加赛艇训练，很累但很开心。";

    @Before
    public void setUp() {
        startServer();
    }

    // ---- the mine page's entry

    @Test
    public void mineEntryOpensTheStudentListForM3() {
        // ADMIN's tap on the entry is expected to open the student list, not a single timeline.
        nextStarted(tapMineTimeline(ADMIN), TimelineStudentListActivity.class);
    }

    @Test
    public void mineEntryOpensTheListForAFamilyFollowingTwo() {
        nextStarted(tapMineTimeline(PERSONAL), TimelineStudentListActivity.class);
    }

    @Test
    public void mineEntryOpensTheTimelineOfTheOnlyFollowedStudent() {
        // Emptying student 31's followers leaves PERSONAL following one student, so the entry goes
        // straight to that student's TimelineListActivity with id, name and school in the extras.
        seeded("tstudents", 31).add("followers", new JsonArray());
        Intent intent = nextStarted(tapMineTimeline(PERSONAL), TimelineListActivity.class);
        assertEquals(30L, intent.getLongExtra("id", 0));
        assertEquals("刘子轩", intent.getStringExtra("name"));
        assertEquals("枫岭中学", intent.getStringExtra("school"));
        // The tool bar's right button leads on to the student list.
        TimelineListActivity timeline = Robolectric.buildActivity(TimelineListActivity.class, intent).setup().get();
        // iv_operator1 is the tool bar's right button on this screen.
        click(timeline, R.id.iv_operator1);
        nextStarted(timeline, TimelineStudentListActivity.class);
    }

    // ---- TimelineListActivity

    @Test
    public void postsArePagedAndTheToolbarFadesInOverTheHeader() {
        // Five seeded rows plus eight older posts make 13. They load as a first page of 10 and a
        // second page of 3, and toEnd waits for all 13.
        morePosts(8);
        TimelineListActivity a = timelineList(10);
        ListView list = list(a);
        assertEquals("刘子轩的留学生活", title(a));
        toEnd(a, list, 13);
        // Row 12 is the last one. morePosts gives each later post an earlier date (1700000000 -
        // i), so post 7 is the oldest and is sorted to the end.
        assertEquals("旧动态7", text(rowAt(a, list, 12), R.id.tv_timeline_content));
        ToolBarView bar = (ToolBarView) a.findViewById(R.id.tool_bar_view);
        // At the end of the list the header is off screen, so the bar is fully opaque with the
        // primary text colour. setSelection(0) brings the header back, and the title turns white
        // again.
        assertEquals(1f, bar.getAlpha(), 0);
        assertEquals(color(R.color.text_primary_color), bar.getTitle().getCurrentTextColor());
        list.setSelection(0);
        layout(a);
        assertEquals(color(R.color.white_color), bar.getTitle().getCurrentTextColor());
    }

    @Test
    public void aPostIsLikedUnlikedAndSharedAsAnImageOnceStorageIsAllowed() {
        TimelineListActivity a = timelineList(5);
        ListView list = list(a);
        assertEquals("加入了学校的机器人社团。", text(rowAt(a, list, 3), R.id.tv_timeline_content));
        // Two taps: the first turns the like button orange and the second turns it back to the
        // secondary colour. Each change waits on the server's reply.
        likeUntil(a, list, 3, R.color.orange_color);
        likeUntil(a, list, 3, R.color.text_secondary_color);

        rowAt(a, list, 3).findViewById(R.id.tv_bottom_right).performClick();
        // Without the permission the share tap only asks for WRITE, so no share sheet has started
        // yet.
        assertEquals(WRITE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(chooser(a));
        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // The grant is fed back by hand with request code 222, the code the activity is expected
        // to check; only then does the share go ahead and open the share sheet.
        a.onRequestPermissionsResult(222, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSharedImage(a);
    }

    @Test
    public void aReportRowOpensTheReportAndAPhotoOpensThePreview() {
        TimelineListActivity a = timelineList(5);
        ListView list = list(a);
        // Row 0 of this timeline is a report; tapping it passes report id 3 and the school name on
        // to ReportDetailActivity.
        View report = rowAt(a, list, 0);
        assertEquals("2026-10份报告", text(report, R.id.tv_report_title));
        report.findViewById(R.id.ll_report_list_item).performClick();
        Intent intent = nextStarted(a, ReportDetailActivity.class);
        assertEquals(3L, intent.getLongExtra("report_id", 0));
        assertEquals("枫岭中学", intent.getStringExtra("school"));

        // Index 1 is the second photo of row 4's grid. The preview opens at index 1 and titles
        // itself "2/2", the second of two photos.
        photo(rowAt(a, list, 4), R.id.ll_timeline_image_gird, 1).performClick();
        intent = nextStarted(a, PhotoPreviewActivity.class);
        assertEquals(1, intent.getIntExtra("index", -1));
        assertEquals("2/2", title(Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get()));
    }

    // ---- TimelineStudentListActivity

    @Test
    public void followedStudentsStandUnderTheirSchoolsLetterAndTheIndexJumpsToOne() {
        login(PERSONAL);
        // A null intent means normal mode; the helper waits until both followed students are in
        // the adapter.
        TimelineStudentListActivity a = studentList(null, 2);
        assertEquals("我的关注(2人)", title(a));
        // A 200 px tall window makes the list shorter than its content, so jumping to a section
        // actually scrolls it.
        layoutAt(a, 200);
        assertEquals("孙悦 Lakeside Preparatory School", student(a, 0));
        assertEquals("L", text(((WrapperView) students(a).getListChildAt(0)).getHeader(), R.id.tv_student_section_name));

        // Touching at 'M' selects that letter's band. The letter pops up in tv_select_index and
        // the list moves to the first M row.
        touch((IndexView) a.findViewById(R.id.ll_index), 'M');
        assertEquals("M", text(a, R.id.tv_select_index));
        layoutAt(a, 200);
        // 刘子轩's row now sits right under the sticky header.
        assertEquals(1, students(a).getWrappedList().pointToPosition(240, 40));
    }

    @Test
    public void aStudentWithoutASchoolStandsUnderHashAndAnEmptiedListShowsItsTip() {
        // Without a school, student 31 shows the no-school text and sorts under '#', ahead of any
        // letter.
        seeded("tstudents", 31).getAsJsonObject("user_info").remove("school");
        login(PERSONAL);
        TimelineStudentListActivity a = studentList(null, 2);
        layoutAt(a, 200);
        assertEquals("孙悦 暂无", student(a, 0));
        assertEquals("#", text(((WrapperView) students(a).getListChildAt(0)).getHeader(), R.id.tv_student_section_name));
        // Back from a timeline after both students were unfollowed elsewhere.
        item(a, 1).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        seeded("tstudents").forEach(student -> student.add("followers", new JsonArray()));
        shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitUntil(() -> students(a).getAdapter().getCount() == 0);
        assertEquals("无关注学生", text(a, R.id.empty_view_text));
    }

    @Test
    public void myStudentsAreAllTheOrganisationsForItsAdmin() {
        login(ADMIN);
        // ADMIN sees all three seeded students, ordered by the first letters of their schools: G,
        // L, M.
        TimelineStudentListActivity a = studentList(null, 3);
        assertEquals("我的学生(3人)", title(a));
        layout(a);
        assertEquals("周杰 Golden Gate Academy", student(a, 0));
        assertEquals("孙悦 Lakeside Preparatory School", student(a, 1));
        assertEquals("刘子轩 Maple Ridge Academy", student(a, 2));
    }

    @Test
    public void aRowOpensTheStudentsTimelineWhoseHeaderOpensTheStudentsInfo() {
        login(PERSONAL);
        TimelineStudentListActivity a = studentList(null, 2);
        layout(a);
        item(a, 1).performClick();
        TimelineStudentDetailActivity detail = open(TimelineStudentDetailActivity.class,
                nextStarted(a, TimelineStudentDetailActivity.class), 5);
        assertEquals("刘子轩的留学生活", title(detail));
        assertEquals("Maple Ridge Academy", text(detail, R.id.tv_student_school));

        click(detail, R.id.ll_student_header);
        Intent intent = nextStarted(detail, TimelineStudentInfoActivity.class);
        Activity info = Robolectric.buildActivity(TimelineStudentInfoActivity.class, intent).setup().get();
        assertEquals("刘子轩的基本信息", title(info));
        // texts(...) returns the texts of the listed view ids in the order given, read from the
        // whole info screen.
        assertEquals(Arrays.asList("刘子轩", "男", "2009-6-1", "2025-9-1", "启航留学", "2027-6", "Maple Ridge Academy",
                "刘先生 13900000011"), texts(info.getWindow().getDecorView(), R.id.tv_timeline_student_name,
                R.id.tv_timeline_student_gender, R.id.tv_timeline_student_birth, R.id.tv_timeline_student_start,
                R.id.tv_timeline_student_agency, R.id.tv_timeline_student_graduate, R.id.tv_timeline_student_school,
                R.id.tv_timeline_student_contact));
    }

    @Test
    public void selectModePicksStudentsSelectsAllAndReturnsTheirIds() {
        login(ADMIN);
        // As 刘子轩's timeline opens the list to forward one of its posts.
        TimelineStudentListActivity a = studentList(new Intent(app(),
                TimelineStudentListActivity.class).putExtra("name", "刘子轩").putExtra("id", 30L), 3);
        layout(a);
        CheckBox locked = (CheckBox) item(a, 2).findViewById(R.id.cb_student_check);
        assertTrue(locked.isChecked());
        assertFalse(locked.isEnabled());

        // Tapping row 0 picks one student. Select-all then adds the other free row, giving two,
        // and the layout pass rebinds the rows before the count is read.
        item(a, 0).performClick();
        assertEquals("已选择1人", text(a, R.id.tv_timeline_student_count));
        click(a, R.id.cb_timeline_student_all);
        layout(a);
        assertEquals("已选择2人", text(a, R.id.tv_timeline_student_count));
        // The confirm button returns RESULT_OK with "select_result" holding the picked ids as
        // strings; id 30 is never among them.
        click(a, R.id.iv_operator1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new HashSet<>(Arrays.asList("31", "32")),
                new HashSet<>(shadowOf(a).getResultIntent().getStringArrayListExtra("select_result")));
    }

    // ---- TimelineStudentDetailActivity

    @Test
    public void aStudentsTimelineIsRefreshedAndPaged() {
        morePosts(8);
        login(PERSONAL);
        TimelineStudentDetailActivity a = detail(30, 10);
        ListView list = list(a);
        // This post is added to the server after the first load and has a later date, so a pull to
        // refresh must bring it in at the top. 5 + 8 + 1 gives 14 rows, and index 13 is the oldest
        // added post.
        seeded("timelines").add(post(200, "放假回国了。", 1900000000L));
        layout(a);
        pullToRefresh(a);
        assertEquals("放假回国了。", text(rowAt(a, list, 0), R.id.tv_timeline_content));
        toEnd(a, list, 14);
        assertEquals("旧动态7", text(rowAt(a, list, 13), R.id.tv_timeline_content));
    }

    @Test
    public void m3DeletesAPostOnlyAfterConfirming() {
        login(ADMIN);
        TimelineStudentDetailActivity a = detail(30, 5);
        ListView list = list(a);
        assertEquals("删除", text(rowAt(a, list, 1), R.id.tv_bottom_left));
        // Delete asks first. Cancelling keeps all 5 rows, even after a 200 ms settle; confirming
        // removes one row, sets RESULT_OK for the caller, and the timeline reopened with 4 rows no
        // longer holds the post.
        rowAt(a, list, 1).findViewById(R.id.tv_bottom_left).performClick();
        assertEquals("是否要删除这条留学生活？", dialogText());
        dialogPress(R.id.tv_dialog_alert_cancel);
        settle(200);
        assertEquals(5, rows(list));

        rowAt(a, list, 1).findViewById(R.id.tv_bottom_left).performClick();
        dialogPress(R.id.tv_dialog_alert_ok);
        waitUntil(() -> rows(list) == 4);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(posts(detail(30, 4)).contains(SPORT));
    }

    @Test
    public void othersLikeAPostAndShareItAtOnceWhenStorageIsAllowed() {
        login(PERSONAL);
        TimelineStudentDetailActivity a = detail(30, 5);
        ListView list = list(a);
        // For a family user the tool bar button is hidden. The seeded post is already liked
        // (orange), so one tap unlikes it to the secondary colour.
        assertEquals(View.GONE, a.findViewById(R.id.iv_operator1).getVisibility());
        assertEquals(SPORT, text(rowAt(a, list, 1), R.id.tv_timeline_content));
        assertEquals(color(R.color.orange_color),
                ((TextView) rowAt(a, list, 1).findViewById(R.id.tv_bottom_left)).getCurrentTextColor());
        likeUntil(a, list, 1, R.color.text_secondary_color);

        // The permission is granted before the tap, so sharing opens the share sheet at once, with
        // no request.
        shadowOf(a.getApplication()).grantPermissions(WRITE);
        rowAt(a, list, 1).findViewById(R.id.tv_bottom_right).performClick();
        assertSharedImage(a);
    }

    // ---- ReportDetailActivity

    @Test
    public void aReportShowsItsSectionsAndAPhotoFullScreen() {
        login(PERSONAL);
        // Report id 1 is loaded; a separate test shows that id 3 is reached from the timeline.
        ReportDetailActivity a = report();
        ListView list = (ListView) a.findViewById(R.id.lv_report_detail_list);
        waitUntil(() -> rows(list) > 0);
        assertEquals("2026-09份报告", title(a));
        // Expected texts of each section row in order, as all() joins them; the empty string is a
        // row whose texts are all hidden or empty.
        String[] shown = {"学校内容 本月在校表现良好，积极参加课堂讨论。", "成绩单", "", "Math A (4.0) English B+ (3.3)",
                "Physics A- (3.7)", "出勤情况", "出勤 20天", "缺勤 0天", "住家内容 与寄宿家庭相处融洽。", "机构评注 适应良好，学习态度认真。"};
        assertEquals(shown.length, rows(list));
        // Position 0 of the list's adapter is the report's top row, which includes the school
        // name, so section i is read at adapter position i + 1.
        assertTrue(all(list.getAdapter().getView(0, null, list)).contains("枫岭中学"));
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], all(list.getAdapter().getView(i + 1, null, list)));
        }
        layout(a);
        // After layout, child 1 is the first section row; its only photo opens the preview at
        // index 0, titled "1/1".
        photo(list.getChildAt(1), R.id.ll_report_image_gird, 0).performClick();
        Intent intent = nextStarted(a, PhotoPreviewActivity.class);
        assertEquals(0, intent.getIntExtra("index", -1));
        assertEquals("1/1", title(Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get()));
    }

    @Test
    public void aReportThatFailedToLoadIsRetriedByATap() {
        login(PERSONAL);
        SpHandler sp = SpHandler.getInstance(app());
        String token = sp.getString("token");
        // A blank token makes the report load fail and shows the retry text; restoring the token
        // and tapping that text reloads all 10 rows.
        sp.putString("token", "");
        ReportDetailActivity a = report();
        TextView retry = (TextView) a.findViewById(R.id.empty_view_text);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("加载失败，点击重试", retry.getText().toString());

        sp.putString("token", token);
        retry.performClick();
        ListView list = (ListView) a.findViewById(R.id.lv_report_detail_list);
        waitUntil(() -> rows(list) == 10);
    }

    // ---- the rules beneath

    @Test
    public void anAgencyUserWithoutM3IsAskedWhomItFollows() {
        JsonArray m1 = new JsonArray();
        m1.add(new JsonPrimitive("M1"));
        // Giving staff member 12 only M1 takes away the privilege that lists a staff member's own
        // students. The entry then opens the student list with no rows and the tip for no followed
        // students.
        seeded("members", 12).add("privilege", m1);
        nextStarted(tapMineTimeline(STAFF), TimelineStudentListActivity.class);
        TimelineStudentListActivity a = studentList(null, 0);
        waitUntil(() -> "无关注学生".equals(text(a, R.id.empty_view_text)));
    }

    @Test
    public void staffWithM3SeeOnlyTheirOwnStudentsAndManageTheirTimelines() {
        login(STAFF);
        // With the seeded privileges STAFF lists only two of the three students. On a timeline
        // STAFF gets the tool bar button, a like count and a forward label in the row's corners.
        TimelineStudentListActivity a = studentList(null, 2);
        assertEquals("我的学生(2人)", title(a));
        layout(a);
        assertEquals("周杰 Golden Gate Academy", student(a, 0));
        assertEquals("刘子轩 Maple Ridge Academy", student(a, 1));

        TimelineStudentDetailActivity detail = detail(30, 5);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_operator1).getVisibility());
        View row = rowAt(detail, list(detail), 1);
        assertEquals("喜欢+2", text(row, R.id.tv_top_right));
        assertEquals("群发", text(row, R.id.tv_bottom_right));
    }

    @Test
    public void schoolsGroupByTheirUpperCasedFirstLetterAndTheIndexIsClamped() {
        TimelineStudentListActivity a = Robolectric.buildActivity(TimelineStudentListActivity.class).setup().get();
        List<TimelineFollow> items = new ArrayList<>();
        for (String school : new String[]{"Maple Ridge Academy", "golden lake school", "北京中学", "Golden Gate Academy", "3rd Street School"}) {
            TimelineFollow follow = new TimelineFollow();
            follow.school = new TimelineSchool();
            follow.school.en_name = school;
            items.add(follow);
        }
        // Both classes are inner classes, so they are created through an activity instance.
        // Sorted, the list is 3rd Street, 北京中学, Golden Gate, golden lake, Maple Ridge: names that
        // do not start with a letter come first under '#', and a lower-case 'g' sorts with 'G'.
        Collections.sort(items, a.new CharComparator());
        TimelineStudentListActivity.TimelineFollowAdapter adapter = a.new TimelineFollowAdapter(a);
        adapter.setItems(items);

        assertEquals("3rd Street School", items.get(0).school.en_name);
        assertEquals("golden lake school", items.get(3).school.en_name);
        // Sections are '#', 'G' and 'M', and the two G schools at positions 2 and 3 share one
        // header id.
        assertArrayEquals(new Object[]{'#', 'G', 'M'}, adapter.getSections());
        assertEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));
        // Section -1 clamps to position 0, and section 9, past the last one, gives 4, the M row,
        // which is also the last position. Position 3 lies in section 1 (G) and position 4 in
        // section 2 (M).
        assertEquals(0, adapter.getPositionForSection(-1));
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(4, adapter.getPositionForSection(9));
        assertEquals(1, adapter.getSectionForPosition(3));
        assertEquals(2, adapter.getSectionForPosition(4));
    }

    @Test
    public void aForwardGoesToEachChosenStudentOnce() {
        login(ADMIN);
        TimelineStudentDetailActivity a = detail(30, 5);
        // The forward button starts the student picker for a result, passing the post's student id
        // 30.
        ShadowActivity.IntentForResult pick = forwardPick(a);
        assertEquals(TimelineStudentListActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(30L, pick.intent.getLongExtra("id", 0));

        Intent chosen = new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList("31", "32")));
        // Feeding back ids 31 and 32 posts one copy to each. Student 31's timeline grows to 4 rows
        // and 32's to 2, and student 30 still holds its one original.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        toast("群发完成");
        assertEquals(1, Collections.frequency(posts(detail(31, 4)), SPORT));
        assertEquals(1, Collections.frequency(posts(detail(32, 2)), SPORT));
        assertEquals(1, Collections.frequency(posts(detail(30, 5)), SPORT));
    }

    @Test
    public void aForwardWithoutNetworkEndsWithTheFailureShown() {
        login(ADMIN);
        TimelineStudentDetailActivity a = detail(30, 5);
        ShadowActivity.IntentForResult pick = forwardPick(a);
        // With the network off, the forward's progress dialog closes, the failure toast shows and
        // the result code stays RESULT_CANCELED.
        network(false);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList("31", "32"))));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        toast("网络连接失败，请稍后重试");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    // ---- helpers

    /** Logs in, opens the main screen's mine page and taps its timeline entry. */
    private static Activity tapMineTimeline(String account) {
        login(account);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_main_mine);
        // The short pause lets the mine page appear after the tab switch, before its timeline
        // entry is tapped.
        settle(100);
        click(main, R.id.ll_mine_timeline);
        return main;
    }

    /** 刘子轩's posts as the mine page opens them for the family. */
    private static TimelineListActivity timelineList(int rows) {
        login(PERSONAL);
        return open(TimelineListActivity.class, new Intent(app(), TimelineListActivity.class)
                .putExtra("id", 30L).putExtra("name", "刘子轩").putExtra("school", "枫岭中学"), rows);
    }

    /** A student's timeline, as the list opens it. */
    private static TimelineStudentDetailActivity detail(long id, int rows) {
        TimelineFollow student = new TimelineFollow();
        // Only the id and a name built from it are set on the student passed in the extra.
        student.id = id;
        student.name = "学生" + id;
        return open(TimelineStudentDetailActivity.class, new Intent(app(),
                TimelineStudentDetailActivity.class).putExtra("student", student), rows);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent, int rows) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Waiting for an exact row count both waits for the asynchronous load and checks the first
        // page's size.
        waitUntil(() -> rows(list(activity)) == rows);
        return activity;
    }

    /** The student list; in select mode with a forward's intent. */
    /** Taps the forward button of the second post and returns the student picker it starts. */
    private static ShadowActivity.IntentForResult forwardPick(TimelineStudentDetailActivity a) {
        // On this timeline the forward button is the bottom-right text of row 1.
        rowAt(a, list(a), 1).findViewById(R.id.tv_bottom_right).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static TimelineStudentListActivity studentList(Intent intent, int rows) {
        TimelineStudentListActivity a = Robolectric.buildActivity(TimelineStudentListActivity.class, intent).setup().get();
        // The adapter count includes only students, not section headers, so it equals the number
        // of students loaded.
        waitUntil(() -> students(a).getAdapter().getCount() == rows);
        return a;
    }

    private static ReportDetailActivity report() {
        return Robolectric.buildActivity(ReportDetailActivity.class, new Intent(app(),
                ReportDetailActivity.class).putExtra("report_id", 1L).putExtra("school", "枫岭中学")).setup().get();
    }


    /** Adds n posts, older than the seeded ones, to 刘子轩's timeline: two pages in all. */
    private static void morePosts(int n) {
        for (int i = 0; i < n; i++) {
            // Ids 100 + i and dates 1700000000 - i keep these posts older than the seeded ones,
            // and each one older than the last.
            seeded("timelines").add(post(100 + i, "旧动态" + i, 1700000000L - i));
        }
    }

    private static JsonObject post(long id, String text, long date) {
        // The JSON is built by string concatenation, so the text must contain no quote or
        // backslash, or the parse fails.
        return new JsonParser().parse("{\"id\":" + id + ",\"student\":30,\"type\":0,\"content\":{\"text\":\"" + text
                + "\",\"imgs\":[]},\"occur_date\":" + date + "}").getAsJsonObject();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lv_timeline_list);
    }

    /** Scrolls a row into view and returns it as laid out. */
    private static View rowAt(Activity activity, ListView list, int position) {
        // List positions include header views, so the post index is shifted by the header count.
        // getChildAt counts only on-screen children, so the first visible position is subtracted:
        // with one header, post 3 is position 4, and if 4 is first visible it is child 0.
        list.setSelection(position + list.getHeaderViewsCount());
        layout(activity);
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** The texts of a timeline's posts. */
    private static List<String> posts(Activity activity) {
        return texts(list(activity), R.id.tv_timeline_content);
    }

    /** Scrolls to the end as a person does, until the next page is laid out. */
    private static void toEnd(Activity activity, ListView list, int rows) {
        layout(activity);
        // scrollToEnd moves the list to its last row, which triggers the next page; the second
        // layout pass turns the added rows into child views.
        scrollToEnd(list);
        waitUntil(() -> rows(list) == rows);
        layout(activity);
    }

    /** Taps a post's like button until it takes the given colour. */
    private static void likeUntil(Activity a, ListView list, int position, int colorRes) {
        rowAt(a, list, position).findViewById(R.id.tv_bottom_left).performClick();
        // The row is looked up again on each poll, because the list may rebind its views once the
        // server answers.
        waitUntil(() -> ((TextView) rowAt(a, list, position).findViewById(R.id.tv_bottom_left))
                .getCurrentTextColor() == color(colorRes));
    }

    /** The share sheet opened, if any. */
    private static Intent chooser(Activity activity) {
        Intent intent;
        // Started intents are drained in order and any that are not share sheets are dropped; null
        // means the queue ran empty without one.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The share sheet opened with a post's snapshot as an image. */
    private static void assertSharedImage(Activity activity) {
        // The share sheet wraps the actual send intent in EXTRA_INTENT; it must carry an image
        // type and a stream.
        Intent send = chooser(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
    }

    private static View photo(View row, int gridId, int index) {
        ViewGroup grid = (ViewGroup) row.findViewById(gridId);
        // Photos sit in rows of three, so index 4 is row 1, column 1.
        return ((ViewGroup) grid.getChildAt(index / 3)).getChildAt(index % 3);
    }

    private static StickyListHeadersListView students(Activity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.lv_timeline_student_list);
    }

    /** A student row as laid out. */
    private static View item(Activity activity, int child) {
        // Each list child is a WrapperView that holds an optional header and the item, so getItem
        // skips the header.
        return ((WrapperView) students(activity).getListChildAt(child)).getItem();
    }

    private static String student(Activity activity, int child) {
        View row = item(activity, child);
        return text(row, R.id.tv_student_user_name) + " " + text(row, R.id.tv_student_school);
    }

    /** Touches the side index at a letter. */
    private static void touch(IndexView index, char letter) {
        // The index is split into 26 equal bands and the touch lands in the middle of a band: on
        // an index 260 px tall, 'M' gives (12 + 0.5) × 10 = 125. x = 10 keeps the touch inside the
        // index.
        float y = (letter - 'A' + 0.5f) * index.getHeight() / 26;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
    }

    /** Lays the screen out on a short phone, so the list can scroll. */
    private static void layoutAt(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY at 480 × height, then laying out at the same size, gives every
        // view a real size without a display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** The texts a row shows, in order, joined by spaces. */
    private static String all(View view) {
        // Hidden views add nothing, and empty parts are skipped so that no double spaces appear. A
        // row with no visible text yields "".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String part = all(((ViewGroup) view).getChildAt(i));
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return String.join(" ", parts);
    }

    private static int color(int res) {
        // Resolves a colour resource to the int that getCurrentTextColor is compared with.
        return app().getResources().getColor(res);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
