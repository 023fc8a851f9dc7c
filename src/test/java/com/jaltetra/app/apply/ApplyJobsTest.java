/*
 * Exercises the applications and students screens end to end under Robolectric. Each test logs in
 * as a seeded account and walks from MainActivity's applications entry through the list, the
 * detail and their child screens by clicking rows and opening the started intents. It then checks
 * what the screens show from the stub server. Tests change server state directly through
 * seeded(...) or with send(...) requests that act as another user, then reload a screen to see the
 * effect. Child screens hand results back through returnResult after they finish. The helpers at
 * the end find the detail list's header and footer rows and read status, logs and rights from
 * them.
 */
package com.jaltetra.app.apply;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.*;

import com.google.gson.JsonObject;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static com.jaltetra.app.AppTestSupport.*;
import static com.jaltetra.app.R.id.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The applications and students jobs, each reached from the home page's applications entry as a
 * person would, against the stand-in server; then the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyJobsTest {

    /**
     * Schools used to find rows by their displayed name in the lists.
     */
    private static final String MAPLE = "Maple Ridge Academy", LAKESIDE = "Lakeside Preparatory School",
            GOLDEN = "Golden Gate Academy", SUNSHINE = "Sunshine Coast Academy";

    @Before
    public void setUp() {
        // Starts the server before each test, so edits to seeded data and requests stay within one
        // test.
        startServer();
    }

    @Test
    public void listIsPagedByTwentyAndRefreshedFromTheFirstPage() throws Exception {
        ApplyListActivity list = openList(ADMIN);
        // Fifteen new applications for the seeded student. i/2 spreads them over s-1001 to s-1008,
        // and the semester alternates, so i=0 gives s-1001 Spring and i=1 gives s-1001 Autumn. No
        // two share school and term. With the six seeded applications that makes 21.
        for (int i = 0; i < 15; i++) {
            send("POST", "task", "{\"apply_student_id\":4,\"school\":\"s-" + (1001 + i / 2) + "\",\"apply_year\":\"2030\","
                    + "\"apply_semester\":\"" + (i % 2 == 0 ? "Spring" : "Autumn") + "\",\"apply_grade\":\"Grade7\"}");
        }
        ListView lv = list(list, lv_apply_list);
        // Refreshing reloads from the first page, which holds 20 of the 21.
        pullToRefresh(list);
        waitUntil(() -> rows(lv) == 20);
        assertEquals("全部申请(21条)", title(list));
        // Scrolling to the end loads the second page, adding the one remaining row.
        scrollToEnd(lv);
        waitUntil(() -> rows(lv) == 21);
        // The last row is a seeded application, so the new ones are listed ahead of it.
        assertEquals("Princeton Grove Academy", text(row(lv, 20), tv_apply_school));
    }

    @Test
    public void statusPopupUnderTheTitleFiltersTheList() {
        ApplyListActivity list = openList(STAFF);
        ListView lv = list(list, lv_apply_list);
        // popupChoose returns the labels offered, so the full status menu is checked in the same
        // call that picks one.
        assertEquals(asList("全部申请", "正在申请", "完成申请", "终止申请"), popupChoose(list, "正在申请"));
        // The title carries the filter's label and its count, so waiting on it proves the filtered
        // reply arrived.
        waitUntil(() -> title(list).equals("正在申请(4条)"));
        assertEquals(asList("确定选校", "递交申请", "准备材料", "录取结果"), texts(lv, tv_apply_status));
        popupChoose(list, "完成申请");
        waitUntil(() -> title(list).equals("完成申请(1条)") && texts(lv, tv_apply_status).equals(asList("已完成")));
        popupChoose(list, "终止申请");
        waitUntil(() -> title(list).equals("终止申请(1条)") && texts(lv, tv_apply_status).equals(asList("已终止")));
    }

    @Test
    public void schoolNameFilterNarrowsTheListAndClearingBringsAllBack() {
        ApplyListActivity list = openList(ADMIN);
        ListView lv = list(list, lv_apply_list);
        // Lower-case input matches the English school name, and the Chinese text typed next
        // matches GOLDEN's Chinese name, so the search covers both names.
        type(list, et_search, "lake");
        waitUntil(() -> texts(lv, tv_apply_school).equals(asList(LAKESIDE)));
        type(list, et_search, "金门");
        waitUntil(() -> texts(lv, tv_apply_school).equals(asList(GOLDEN)));
        type(list, et_search, "");
        // Clearing the search restores all six seeded applications visible to ADMIN.
        waitUntil(() -> rows(lv) == 6);
    }

    @Test
    public void aListReplyThatCannotBeReadOffersTheRetry() {
        // The first point of task 100 in the live seed data; its reference is set to a non-number
        // the app cannot read.
        JsonObject point = seeded("tasks", 100).getAsJsonArray("points").get(0).getAsJsonObject();
        point.addProperty("reference", "unknown");
        login(ADMIN);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, ll_home_apply);
        ApplyListActivity list = openNext(main);
        // The unreadable reply leaves the list empty with the retry text shown.
        waitUntil(() -> list.findViewById(empty_view_text).isShown());
        assertEquals("加载失败，点击重试", text(list, empty_view_text));
        // Puts a numeric reference back, so the retry tap can succeed.
        point.addProperty("reference", 72);
        click(list, empty_view_text);
        waitUntil(() -> rows(list(list, lv_apply_list)) == 6);
    }

    @Test
    public void studentsEntryIsThereForAgencyMembersOnly() {
        ApplyListActivity list = openList(STAFF);
        // For agency staff the top-right icon opens the students list.
        click(list, iv_operator1);
        assertTrue(openNext(list) instanceof ApplyStudentListActivity);
        // PERSONAL gets the icon hidden.
        assertEquals(View.GONE, openList(PERSONAL).findViewById(iv_operator1).getVisibility());
    }

    @Test
    public void detailShowsStatusesHoursLogsAndFacts() {
        ApplyDetailActivity detail = openDetail(ADMIN, LAKESIDE);
        assertEquals("王小明的申请跟踪", title(detail));
        // Elapsed hours are computed the way hoursSince does: whole hours from the point's start
        // time to now.
        assertEquals(asList("负责人：刘洋", "递交申请", "安排面试", "已耗时" + hoursSince(1783296000L) + "小时", "预计48小时"),
                texts(header(detail), tv_apply_detail_relate_user, tv_apply_detail_cur_status,
                        tv_apply_detail_next_status, tv_apply_detail_use_time, tv_apply_detail_set_time));
        // Logs are shown newest first.
        assertEquals(asList("[刘洋] 已与家长沟通递交申请事宜", "刘洋将申请推进到「递交申请」"), logs(detail));
        assertEquals(asList("王小明", "男", "2011-4-12", "北京市 北京", LAKESIDE, year() + "年", "秋季", "9年级"),
                texts(footer(detail), tv_apply_detail_user_name, tv_apply_detail_gender, tv_apply_detail_dob,
                        tv_apply_detail_city, tv_apply_detail_school, tv_apply_detail_year, tv_apply_detail_season,
                        tv_apply_detail_grade));
    }

    @Test
    public void anApplicationWithNoPointFlaggedCurrentShowsBlankStatuses() {
        // No point is marked current, so the screen has no current or next point to name.
        seeded("tasks", 100).getAsJsonArray("points").forEach(p -> p.getAsJsonObject().addProperty("current", 0));
        ApplyDetailActivity detail = openDetail(STAFF, MAPLE);
        // With no current point, the status fields are blank and the next status reads 无.
        assertEquals(asList("", "无", "", ""), texts(header(detail), tv_apply_detail_cur_status,
                tv_apply_detail_next_status, tv_apply_detail_use_time, tv_apply_detail_set_time));
    }

    @Test
    public void processScreenShowsEveryPointDoneDoingOrUndo() {
        ApplyDetailActivity detail = openDetail(ADMIN, "Princeton Grove Academy");
        // The footer row holds the entries for the process, materials and followers screens.
        footer(detail).findViewById(ll_apply_detail_all_process).performClick();
        ListView lv = list(openNext(detail), lv_apply_process_list);
        // The terminated point keeps its name with the terminated mark appended.
        assertEquals(asList("确定选校", "准备材料[终止]", "递交申请", "安排面试", "等待录取", "录取结果"),
                texts(lv, tv_apply_process_point_name));
        // Finished points show the hours they took, the current one shows hours since it started,
        // and points not reached show their expected hours.
        assertEquals(asList("耗时72小时", "耗时" + hoursSince(1778716800L) + "小时", "预计48小时", "预计336小时",
                "预计720小时", "预计168小时"), texts(lv, tv_apply_process_time));
        // Log rows sit between point rows, so rows 0, 3 and 6 are point rows, one in each icon
        // state.
        assertEquals(asList(R.mipmap.icon_apply_done, R.mipmap.icon_apply_doing, R.mipmap.icon_apply_undo),
                asList(icon(row(lv, 0)), icon(row(lv, 3)), icon(row(lv, 6))));
        // Row 2 is a log row under the first point.
        assertEquals("[张伟] 已与家长沟通确定选校事宜", text(row(lv, 2), tv_apply_process_log_content));
    }

    @Test
    public void materialsAreGroupedByTypeAndAFileOpensInTheWebScreen() {
        ApplyDetailActivity detail = openDetail(STAFF, MAPLE);
        footer(detail).findViewById(ll_apply_detail_material).performClick();
        Activity materials = openNext(detail);
        ListView lv = list(materials, lv_apply_material_list);
        // Each material shows as a type row followed by its file row.
        waitUntil(() -> texts(lv, tv_apply_material_type, tv_apply_material_file_name).equals(asList(
                "申请表", "申请表.png", "语言成绩证明", "托福成绩单.png", "学校成绩单", "学校成绩单.png")));
        // Row 3 is the file row of the second group.
        row(lv, 3).findViewById(tv_apply_material_file_name).performClick();
        Intent web = shadowOf(materials).getNextStartedActivity();
        // Tapping a file opens WebActivity with the file name as title and the file's address on
        // the server as url.
        assertEquals(asList(WebActivity.class.getName(), "托福成绩单.png", server() + "files/photo.png"),
                asList(web.getComponent().getClassName(), web.getStringExtra("title"), web.getStringExtra("url")));
    }

    @Test
    public void addingALogGoesThroughTheTextEditorAndShowsFirst() {
        ApplyDetailActivity detail = openDetail(ADMIN, MAPLE);
        header(detail).findViewById(tv_apply_detail_add_log).performClick();
        Activity edit = openNext(detail);
        assertEquals("添加日志", title(edit));
        // Saving with nothing typed still returns to the detail, which refuses the empty log with
        // a toast.
        click(edit, iv_operator1);
        // returnResult hands the editor's result to the detail screen, whose result handler then
        // acts on it.
        returnResult(detail, edit);
        assertEquals("日志内容不能为空", ShadowToast.getTextOfLatestToast());

        header(detail).findViewById(tv_apply_detail_add_log).performClick();
        edit = openNext(detail);
        type(edit, et_text_edit, "面试安排在下周三");
        click(edit, iv_operator1);
        returnResult(detail, edit);
        // Three logs: the two seeded ones plus the new one.
        waitUntil(() -> logs(detail).size() == 3);
        assertEquals("[王芳] 面试安排在下周三", logs(detail).get(0));
        // The detail marks its result OK, so the screen that opened it reloads when it returns.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void pushAfterConfirmingMovesToTheNextStatusAndTheListReloads() {
        ApplyListActivity list = openList(STAFF);
        ApplyDetailActivity detail = openRow(list, MAPLE);
        click(detail, tv_apply_detail_push);
        assertEquals("此操作不能回退，请确认是否推进到下一个状态？", dialogText());
        dialogPress(tv_dialog_alert_cancel);
        // Cancel closes the dialog and leaves the status unchanged.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("确定选校", status(detail));

        push(detail);
        waitUntil(() -> status(detail).equals("准备材料"));
        // After the push, the next status moves on by one point as well.
        assertEquals("递交申请", text(header(detail), tv_apply_detail_next_status));
        assertEquals("张伟将申请推进到「准备材料」", logs(detail).get(0));
        click(detail, iv_back);
        // Returning the detail's OK result makes the list reload, so the row shows the new status.
        returnResult(list, detail);
        waitUntil(() -> text(row(list(list, lv_apply_list), 0), tv_apply_status).equals("准备材料"));
    }

    @Test
    public void theOwnerLineFollowsThePushedPoint() {
        ApplyDetailActivity detail = openDetail(STAFF, MAPLE);
        assertEquals("负责人：张伟", text(header(detail), tv_apply_detail_relate_user));
        push(detail);
        waitUntil(() -> status(detail).equals("准备材料"));
        push(detail);
        waitUntil(() -> status(detail).equals("递交申请"));
        // The new point has no owner, so the label's prefix stands alone.
        assertEquals("负责人：", text(header(detail), tv_apply_detail_relate_user));
    }

    @Test
    public void onTheLastPointPushCompletesTheApplication() {
        ApplyDetailActivity detail = openDetail(STAFF, GOLDEN);
        // On the last point the push button reads as complete, and the next status is the
        // completed label.
        assertEquals("完成申请", text(detail, tv_apply_detail_push));
        assertEquals("完成", text(header(detail), tv_apply_detail_next_status));
        push(detail);
        waitUntil(() -> status(detail).equals("已完成"));
        // A completed application shows neither the bar nor the log entry, and no elapsed time.
        assertEquals("", rights(detail) + text(header(detail), tv_apply_detail_use_time));
    }

    @Test
    public void terminatingTakesAReasonFromTheCancelDialog() {
        ApplyDetailActivity detail = openDetail(ADMIN, SUNSHINE);
        terminate(detail);
        waitUntil(() -> status(detail).equals("准备材料[终止]"));
        assertEquals("", rights(detail));
        // The termination log names the user, the chosen reason and the typed explanation.
        assertEquals("王芳终止了申请：学生放弃（家庭决定暂缓出国）", logs(detail).get(0));
    }

    @Test
    public void refusalsOfTheServerAreShown() throws Exception {
        // Each application is changed elsewhere while this screen still shows it as it was.
        ApplyDetailActivity detail = openDetail(STAFF, MAPLE);
        // Two pushes sent as another user move task 100 two points past what this screen shows.
        send("PUT", "task/push/100", "{\"next\":2}");
        send("PUT", "task/push/100", "{\"next\":3}");
        push(detail);
        toast("当前状态已经被其他用户推进，请退出当前页面重新进入");
        // Even a refused push sets RESULT_OK, so the list reloads to the server's state.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // At 递交申请 only 文案 may act, so 张伟 (顾问) may no longer terminate.
        terminate(detail);
        // The terminate request is refused too, since the point the server now holds no longer
        // lists this user's role.
        toast("你已被移除关注人列表，无权进行此操作");

        detail = openDetail(STAFF, GOLDEN);
        // Completing task 102 elsewhere makes the next push on this screen stale.
        send("PUT", "task/complete/102", "");
        push(detail);
        toast("当前申请已经被其他用户完成，请退出当前页面重新进入");
        detail = openDetail(STAFF, SUNSHINE);
        // Cancelling task 105 elsewhere likewise makes the push stale.
        send("PUT", "task/cancel/105", "{}");
        push(detail);
        toast("当前申请已经被其他用户终止，请退出当前页面重新进入");
    }

    @Test
    public void innerFollowerIsAddedByRoleThenName() {
        ApplyFollowActivity follow = openFollowers();
        Activity edit = addFollower(follow, "内部成员");
        // Choosing a name before a role is refused with a toast.
        click(edit, ll_apply_follow_inner_name);
        assertEquals("请选择角色", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("管理员", "顾问", "文案"), pick(edit, ll_apply_follow_inner_role, "顾问"));
        // The names offered are the members holding the chosen role.
        assertEquals(asList("张伟", "陈静"), pick(edit, ll_apply_follow_inner_name, "张伟"));
        // The member picked is already a follower, so saving is refused.
        save(edit, "关注人已经存在");
        pick(edit, ll_apply_follow_inner_role, "文案");
        // Changing the role clears the chosen name.
        assertEquals("", text(edit, tv_apply_follow_inner_name));
        pick(edit, ll_apply_follow_inner_name, "刘洋");
        click(edit, iv_operator1);
        returnResult(follow, edit);
        ListView lv = list(follow, lv_apply_follow_list);
        // Inner followers are listed before outer ones, and the new inner follower comes after the
        // existing one.
        waitUntil(() -> texts(lv, tv_apply_follow_name).equals(asList("张伟", "刘洋", "王建国")));
        assertEquals(asList("刘洋", "文案", "liuyang@agency.com"),
                texts(row(lv, 2), tv_apply_follow_name, tv_apply_follow_role, tv_apply_follow_contact));
    }

    @Test
    public void outerFollowerIsCheckedAndAddedByRoleNameAndContact() {
        ApplyFollowActivity follow = openFollowers();
        Activity edit = addFollower(follow, "外部成员");
        // Saving reports the first failing check in turn: role, name, one contact given, phone
        // format, then e-mail format.
        save(edit, "角色不能为空");
        assertEquals(asList("家长", "学生本人"), pick(edit, ll_apply_follow_outer_role, "学生本人"));
        save(edit, "姓名不能为空");
        type(edit, et_apply_follow_outer_name, "王小明");
        save(edit, "手机和邮箱必填一项");
        type(edit, et_apply_follow_outer_tel, "1390000");
        save(edit, "手机号格式错误，请检查");
        // The phone is cleared so that the e-mail check alone is hit.
        type(edit, et_apply_follow_outer_tel, "");
        type(edit, et_apply_follow_outer_email, "xiaoming@");
        save(edit, "邮箱格式错误，请检查");
        // 王建国 follows already: by his e-mail, then by his phone.
        type(edit, et_apply_follow_outer_email, "wangjg@example.com");
        // Duplicates are found by e-mail and separately by phone.
        save(edit, "关注人已经存在");
        type(edit, et_apply_follow_outer_tel, "13900000001");
        save(edit, "关注人已经存在");

        type(edit, et_apply_follow_outer_tel, "13900000021");
        type(edit, et_apply_follow_outer_email, "xiaoming@example.com");
        click(edit, iv_operator1);
        returnResult(follow, edit);
        ListView lv = list(follow, lv_apply_follow_list);
        // The new outer follower adds one row, taking the count to 5.
        waitUntil(() -> rows(lv) == 5);
        assertEquals(asList("王小明", "学生本人", "13900000021"),
                texts(row(lv, 4), tv_apply_follow_name, tv_apply_follow_role, tv_apply_follow_contact));
    }

    @Test
    public void followersAreListedAndOneIsRemovedByLongPressAfterConfirming() {
        ApplyFollowActivity follow = openFollowers();
        ListView lv = list(follow, lv_apply_follow_list);
        // Each row reports its section, name, role and contact texts. subList(4, 8) picks the
        // outer section and its one follower.
        assertEquals(asList("外部成员", "王建国", "家长", "13900000001"), texts(lv, tv_apply_follow_section,
                tv_apply_follow_name, tv_apply_follow_role, tv_apply_follow_contact).subList(4, 8));
        shown(lv, 3).performLongClick();
        assertEquals("是否要删除这个关注人？", dialogText());
        dialogPress(tv_dialog_alert_cancel);
        // Cancelling the delete dialog keeps all four rows.
        assertEquals(4, rows(lv));

        shown(lv, 3).performLongClick();
        dialogPress(tv_dialog_alert_ok);
        waitUntil(() -> texts(lv, tv_apply_follow_section, tv_apply_follow_name).equals(asList("内部成员", "张伟", "外部成员")));
        // The follow screen sets RESULT_OK, so the detail can reload after the removal.
        assertEquals(Activity.RESULT_OK, shadowOf(follow).getResultCode());
    }

    @Test
    public void removingTheLastFollowerShowsTheHint() {
        // Removes a related user from task 100 in the seed data, so the list has one follower
        // left.
        seeded("tasks", 100).getAsJsonArray("related_user").remove(0);
        ApplyFollowActivity follow = openFollowers();
        ListView lv = list(follow, lv_apply_follow_list);
        shown(lv, 2).performLongClick();
        dialogPress(tv_dialog_alert_ok);
        // Deleting the last follower empties the list and shows the add hint instead.
        waitUntil(() -> rows(lv) == 0);
        assertTrue(follow.findViewById(empty_view_text).isShown());
        assertEquals("无关注人，点击右上角“＋”号添加", text(follow, empty_view_text));
    }

    @Test
    public void followersThatCouldNotLoadAreRetriedByATap() {
        ApplyDetailActivity detail = openDetail(ADMIN, MAPLE);
        // The network is off before the followers screen opens, so its first load fails.
        network(false);
        footer(detail).findViewById(ll_apply_detail_follow).performClick();
        ApplyFollowActivity follow = openNext(detail);
        assertEquals("加载失败，点击重试", text(follow, empty_view_text));
        network(true);
        click(follow, empty_view_text);
        // With the network back, the retry loads the four rows.
        waitUntil(() -> rows(list(follow, lv_apply_follow_list)) == 4);
    }

    @Test
    public void studentListIsSearchedByNameAndPaged() throws Exception {
        ApplyStudentListActivity students = openStudents();
        ListView lv = list(students, lv_apply_student_list);
        assertEquals(asList("李思雨", "王小明", "赵子涵", "陈一诺"), texts(lv, tv_apply_user_name));
        // The search matches Chinese names and, as the next search shows, romanised names too.
        type(students, et_search, "思雨");
        waitUntil(() -> texts(lv, tv_apply_user_name).equals(asList("李思雨")));
        type(students, et_search, "zihan");
        waitUntil(() -> texts(lv, tv_apply_user_name).equals(asList("赵子涵")));
        type(students, et_search, "");
        waitUntil(() -> rows(lv) == 4);

        // Seventeen new students plus the four seeded make 21, one more than a page.
        for (int i = 0; i < 17; i++) {
            send("POST", "task/createStudent", "{\"chinese_name\":\"学生" + i + "\"}");
        }
        pullToRefresh(students);
        waitUntil(() -> rows(lv) == 20);
        scrollToEnd(lv);
        waitUntil(() -> rows(lv) == 21);
        // A seeded student ends the list, on the second page, after the new ones.
        assertEquals("陈一诺", text(row(lv, 20), tv_apply_user_name));
    }

    @Test
    public void studentDetailShowsFactsAndApplicationsAndOpensEditSearchAndDetail() {
        ApplyStudentDetailActivity student = openStudent("李思雨");
        ListView lv = list(student, lv_apply_student_detail_list);
        assertEquals(asList("李思雨的申请列表", "女", "2010-8-3", "上海市 上海"), texts(student.getWindow().getDecorView(),
                tv_tip, tv_apply_student_gender, tv_apply_student_dob, tv_apply_student_district));
        assertEquals(asList(GOLDEN, "录取结果", "Harbor Hill School", "已完成"), texts(lv, tv_apply_school, tv_apply_status));

        row(lv, 0).findViewById(ll_apply_student_detail_list_item).performClick();
        // Tapping an application row opens its detail with that task's id.
        assertEquals(102L, shadowOf(student).getNextStartedActivity().getLongExtra("apply_id", 0));
        click(student, tv_apply_student_detail_edit);
        assertEquals("编辑学生", title(openNext(student)));
        // The top-right icon starts a new application by opening the school search.
        click(student, iv_operator1);
        assertTrue(openNext(student) instanceof SearchSelectActivity);
    }

    @Test
    public void aStudentWhoseApplicationsAreGoneShowsTheHintOnReload() {
        ApplyStudentDetailActivity student = openStudent("李思雨");
        ListView lv = list(student, lv_apply_student_detail_list);
        row(lv, 0).findViewById(ll_apply_student_detail_list_item).performClick();
        ApplyDetailActivity detail = openNext(student);
        waitUntil(() -> list(detail, lv_apply_detail_list).getCount() > 0);
        terminate(detail);
        waitUntil(() -> status(detail).endsWith("[终止]"));
        // Meanwhile both of the student's applications are deleted elsewhere.
        long id = seeded("tasks", 102).get("student").getAsLong();
        // Drops from the live seed data every task of the student of task 102, so the detail's
        // reload finds none.
        seeded("tasks").removeIf(t -> t.get("student").getAsLong() == id);
        click(detail, iv_back);
        returnResult(student, detail);
        // The detail's result makes the student screen reload, and the list comes back empty.
        waitUntil(() -> rows(lv) == 0);
        assertEquals("无申请学校，点击右上角“＋”号添加", text(student, empty_view_text));
    }

    @Test
    public void newStudentFormIsCheckedAndSavedToTheList() {
        ApplyStudentListActivity students = openStudents();
        click(students, iv_operator1);
        Activity edit = openNext(students);
        assertEquals("添加学生", title(edit));
        // The creating member is filled in asynchronously with the logged-in user, so the test
        // waits for it.
        waitUntil(() -> text(edit, tv_student_create_member).equals("王芳"));
        // Each save reports the first empty required field, in form order.
        save(edit, "中文姓名不能为空");
        type(edit, et_student_name, "周杰");
        save(edit, "拼音名不能为空");
        type(edit, et_student_first_name, "Jie");
        save(edit, "拼音姓不能为空");
        type(edit, et_student_last_name, "Zhou");
        save(edit, "性别不能为空");
        pick(edit, ll_student_gender, "男");
        save(edit, "生日不能为空");
        click(edit, ll_student_dob);
        settle(100);
        // Accepting the date picker unchanged keeps its default date, which falls in the current
        // year.
        dialogPress(done);
        assertTrue(text(edit, tv_student_dob).startsWith(year() + "-"));
        save(edit, "地区不能为空");
        // China's states, then the chosen state's cities.
        click(edit, ll_student_district);
        // The region list loads asynchronously: states first, then the chosen state's cities.
        waitUntil(() -> dialogTexts().size() > 0);
        assertEquals(asList("北京市", "上海市", "广东省", "浙江省", "江苏省"), choose("浙江省"));
        waitUntil(() -> dialogTexts().equals(asList("杭州", "宁波")));
        choose("宁波");
        assertEquals("浙江省 宁波", text(edit, tv_student_district));
        assertEquals(asList("王芳", "张伟", "刘洋", "陈静"), pick(edit, ll_student_create_member, "张伟"));
        assertEquals("张伟", text(edit, tv_student_create_member));
        click(edit, ll_student_remark);
        Activity remark = openNext(edit);
        assertEquals("备注信息", title(remark));
        type(remark, et_text_edit, "需要寄宿");
        click(remark, iv_operator1);
        returnResult(edit, remark);
        assertEquals("需要寄宿", text(edit, tv_student_remark));
        ((CheckBox) edit.findViewById(cb_student_transfer)).setChecked(true);

        // Pressing back with edits asks before discarding them; cancelling keeps the form open.
        edit.onBackPressed();
        assertEquals("是否要放弃已编辑的信息？", dialogText());
        dialogPress(tv_dialog_alert_cancel);
        assertFalse(edit.isFinishing());
        click(edit, iv_operator1);
        waitUntil(edit::isFinishing);
        returnResult(students, edit);
        ListView lv = list(students, lv_apply_student_list);
        waitUntil(() -> text(row(lv, 0), tv_apply_user_name).equals("周杰"));
        // The new student comes first in the reloaded list, with no applications yet.
        assertEquals(asList("男", "浙江省 宁波", "0个申请"),
                texts(row(lv, 0), tv_apply_student_gender, tv_apply_student_district, tv_apply_count));
    }

    @Test
    public void editingAStudentChecksContactsAndRedrawsTheDetail() {
        ApplyStudentDetailActivity student = openStudent("王小明");
        click(student, tv_apply_student_detail_edit);
        Activity edit = openNext(student);
        // The edit form opens filled with the student's stored passport, region and remark.
        assertEquals(asList("E12345678", "北京市 北京", "希望就读寄宿学校"), texts(edit.getWindow().getDecorView(),
                et_student_passport, tv_student_district, tv_student_remark));
        type(edit, et_student_tel, "139");
        save(edit, "手机号格式错误，请检查");
        type(edit, et_student_tel, "13900000099");
        type(edit, et_student_email, "xiaoming");
        save(edit, "邮箱格式错误，请检查");
        type(edit, et_student_email, "xm@example.com");
        pick(edit, ll_student_gender, "女");
        // A state picked and its city list closed without a city leave the region as it was.
        click(edit, ll_student_district);
        waitUntil(() -> dialogTexts().size() > 0);
        choose("浙江省");
        waitUntil(() -> dialogTexts().equals(asList("杭州", "宁波")));
        // Cancelling the city list after choosing a state keeps the old region.
        dialogPress(tv_dialog_list_cancel);
        click(edit, iv_operator1);
        waitUntil(edit::isFinishing);
        returnResult(student, edit);
        // Gender changed and region kept, as the detail shows after its reload.
        assertEquals(asList("女", "北京市 北京"), texts(student.getWindow().getDecorView(),
                tv_apply_student_gender, tv_apply_student_district));
        click(student, tv_apply_student_detail_edit);
        // The saved phone comes back when the form is reopened.
        assertEquals("13900000099", text(openNext(student), et_student_tel));
    }

    @Test
    public void newApplicationIsMadeFromASchoolSearchAndNotTwice() {
        ApplyStudentDetailActivity student = openStudent("陈一诺");
        // Two identical rounds: the first creates the application, the second must be refused as a
        // duplicate.
        for (int round = 0; round < 2; round++) {
            click(student, iv_operator1);
            Activity search = openNext(student);
            ListView found = list(search, lv_school_list_fast);
            type(search, et_search, "枫岭");
            waitUntil(() -> texts(found, tv_string_list_name).equals(asList("枫岭中学")));
            row(found, 0).findViewById(ll_string_list_item).performClick();
            Activity edit = openNext(search);
            // The title and the school field are joined into one string, so one assertion checks
            // both.
            assertEquals("陈一诺的申请学校" + MAPLE, title(edit) + text(edit, tv_apply_school));
            save(edit, "申请年级不能为空");
            pick(edit, ll_apply_grade, "7年级");
            save(edit, "申请学年不能为空");
            // The year picker's first option is the current year; the next year is picked.
            assertEquals(year() + "年", pick(edit, ll_apply_year, (year() + 1) + "年").get(0));
            save(edit, "申请学季不能为空");
            pick(edit, ll_apply_semester, "秋季");
            click(edit, iv_operator1);
            // In the second round the duplicate is refused with a toast, and the form stays open.
            if (round == 1) {
                toast("你已经申请过了这所学校，请选择其他学校");
                assertFalse(edit.isFinishing());
                return;
            }
            waitUntil(edit::isFinishing);
            returnResult(search, edit);
            returnResult(student, search);
            ListView lv = list(student, lv_apply_student_detail_list);
            waitUntil(() -> rows(lv) == 1);
            // The new application starts at its first point and shows the chosen year and term.
            assertEquals(asList(MAPLE, "确定选校", (year() + 1) + "年秋季"),
                    texts(row(lv, 0), tv_apply_school, tv_apply_status, tv_apply_year_season));
        }
    }

    // ------------------------------------------------------------------ the rules beneath

    @Test
    public void whoMayPushAddLogsOrSeeTheBottomBar() {
        // 张伟 (顾问) logs on any open application but acts only where the point names 顾问; the
        // admin acts on any point; nobody acts or logs on a completed application.
        assertEquals("log", rights(openDetail(STAFF, LAKESIDE)));
        // The admin gets both the action bar and the log entry on the same open application.
        assertEquals("bar log", rights(openDetail(ADMIN, LAKESIDE)));
        // A completed application gives even the admin no rights.
        assertEquals("", rights(openDetail(ADMIN, "Harbor Hill School")));
        // A family member following an application as an outer contact reads it, and no more.
        ApplyListActivity list = openList(PERSONAL);
        assertEquals(asList(LAKESIDE), texts(list(list, lv_apply_list), tv_apply_school));
        ApplyDetailActivity family = openRow(list, LAKESIDE);
        // Joining status and rights into one string checks that the family member has no rights at
        // all.
        assertEquals("递交申请", status(family) + rights(family));
        assertEquals(View.GONE, header(family).findViewById(tv_apply_detail_relate_user).getVisibility());
        assertEquals(View.GONE, footer(family).findViewById(ll_apply_detail_for_agency).getVisibility());
        footer(family).findViewById(ll_apply_detail_material).performClick();
        ListView files = list(openNext(family), lv_apply_material_list);
        // The family member sees only the materials shared with them.
        waitUntil(() -> texts(files, tv_apply_material_file_name).equals(asList("护照复印件.png")));
    }

    @Test
    public void pointsAreWalkedInOrderOneAtATimeToCompletion() {
        ApplyDetailActivity detail = openDetail(ADMIN, SUNSHINE);
        List<String> names = asList("递交申请", "安排面试", "等待录取", "录取结果", "完成");
        // Four pushes walk from the current point to the last; after each, the next status names
        // the following point.
        for (int i = 0; i < 4; i++) {
            String name = names.get(i);
            push(detail);
            waitUntil(() -> status(detail).equals(name));
            assertEquals(names.get(i + 1), text(header(detail), tv_apply_detail_next_status));
        }
        // On the last point, the button turns into complete.
        assertEquals("完成申请", text(detail, tv_apply_detail_push));
    }

    @Test
    public void followerListIsSentWholeSoEveryChangeKeepsTheOthers() {
        ApplyFollowActivity follow = openFollowers();
        Activity edit = addFollower(follow, "内部成员");
        pick(edit, ll_apply_follow_inner_role, "管理员");
        pick(edit, ll_apply_follow_inner_name, "王芳");
        click(edit, iv_operator1);
        returnResult(follow, edit);
        ListView lv = list(follow, lv_apply_follow_list);
        waitUntil(() -> rows(lv) == 5);
        // Row 1 is removed after the new follower was added; the list stays consistent only if
        // each change sends the whole list.
        shown(lv, 1).performLongClick();
        dialogPress(tv_dialog_alert_ok);
        waitUntil(() -> rows(lv) == 4);
        // Opened afresh, the server holds the whole list as the screen showed it.
        assertEquals(asList("王芳", "王建国"), texts(list(openFollowers(), lv_apply_follow_list), tv_apply_follow_name));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in, presses the home page's applications entry and waits for the first page. */
    private static ApplyListActivity openList(String account) {
        login(account);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, ll_home_apply);
        ApplyListActivity list = openNext(main);
        // The title gains its count suffix only once the first page has loaded.
        waitUntil(() -> title(list).contains("条)"));
        return list;
    }

    private static ApplyDetailActivity openDetail(String account, String school) {
        return openRow(openList(account), school);
    }

    /** Presses the school's row and waits for the detail and, for role 3, its members. */
    private static ApplyDetailActivity openRow(ApplyListActivity list, String school) {
        ListView lv = list(list, lv_apply_list);
        // The row is found by its school text; the school must be on the first page.
        row(lv, texts(lv, tv_apply_school).indexOf(school)).findViewById(ll_apply_list_item).performClick();
        ApplyDetailActivity detail = openNext(list);
        waitUntil(() -> list(detail, lv_apply_detail_list).getCount() > 0);
        // The detail is filled once its list is non-empty. The extra settle gives the remaining
        // requests, such as the members, time to finish.
        settle(200);
        return detail;
    }

    /** The followers of 王小明's application to Maple Ridge Academy, as the admin sees them. */
    private static ApplyFollowActivity openFollowers() {
        ApplyDetailActivity detail = openDetail(ADMIN, MAPLE);
        footer(detail).findViewById(ll_apply_detail_follow).performClick();
        ApplyFollowActivity follow = openNext(detail);
        // Waits for at least one follower row, so the rows helpers count loaded data.
        waitUntil(() -> rows(list(follow, lv_apply_follow_list)) > 0);
        return follow;
    }

    private static Activity addFollower(Activity follow, String kind) {
        click(follow, iv_operator1);
        // The add icon first offers the two kinds of follower; choosing one opens its form.
        assertEquals(asList("内部成员", "外部成员"), choose(kind));
        return openNext(follow);
    }

    private static ApplyStudentListActivity openStudents() {
        ApplyListActivity list = openList(ADMIN);
        click(list, iv_operator1);
        ApplyStudentListActivity students = openNext(list);
        waitUntil(() -> rows(list(students, lv_apply_student_list)) > 0);
        return students;
    }

    private static ApplyStudentDetailActivity openStudent(String name) {
        ApplyStudentListActivity students = openStudents();
        ListView lv = list(students, lv_apply_student_list);
        row(lv, texts(lv, tv_apply_user_name).indexOf(name)).findViewById(ll_apply_student_list_item).performClick();
        ApplyStudentDetailActivity student = openNext(students);
        // There is no visible sign that the student detail has loaded, so a fixed settle is used.
        settle(300);
        return student;
    }

    /** Pushes (or completes) after confirming. */
    private static void push(Activity detail) {
        click(detail, tv_apply_detail_push);
        // Confirms in the dialog that the push button raises.
        dialogPress(tv_dialog_alert_ok);
    }

    /** Terminates for the reason 学生放弃, explained, through the cancel dialog. */
    private static void terminate(Activity detail) {
        click(detail, tv_apply_detail_cancel);
        Activity dialog = openNext(detail);
        // The second radio button is the reason checked just below.
        View quit = ((RadioGroup) dialog.findViewById(rg_apply_cancel_reason)).getChildAt(1);
        assertEquals("学生放弃", ((TextView) quit).getText().toString());
        quit.performClick();
        type(dialog, et_apply_cancel_desc, "家庭决定暂缓出国");
        click(dialog, tv_apply_cancel_ok);
        // The cancel screen's result goes back to the detail, which sends the termination.
        returnResult(detail, dialog);
    }

    /** "bar" when the push/terminate bar shows, "log" when a log may be added. */
    private static String rights(Activity detail) {
        // Gives "bar log", "bar", "log" or "". trim removes the trailing space when only the bar
        // shows.
        return ((detail.findViewById(rl_apply_detail_bottom_bar).isShown() ? "bar " : "")
                + (header(detail).findViewById(tv_apply_detail_add_log).getVisibility() == View.VISIBLE ? "log" : "")).trim();
    }

    /** Presses the title, then the label in the popup under it; returns the labels offered. */
    private static List<String> popupChoose(Activity list, String label) {
        click(list, tv_tip);
        // The popup is the newest window, so it is taken from the end of the window list.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView lv = (ListView) windows.get(windows.size() - 1).findViewById(lv_popup_window_list_view);
        List<String> labels = texts(lv, tv_popup_window_list_name);
        row(lv, labels.indexOf(label)).findViewById(ll_popup_window_list_item).performClick();
        return labels;
    }

    private static View header(Activity detail) {
        // The detail list's first row is the header with statuses; the last row is the footer with
        // facts and entries; logs lie between.
        return row(list(detail, lv_apply_detail_list), 0);
    }

    private static View footer(Activity detail) {
        ListView lv = list(detail, lv_apply_detail_list);
        return row(lv, lv.getCount() - 1);
    }

    private static String status(Activity detail) {
        return text(header(detail), tv_apply_detail_cur_status);
    }

    private static List<String> logs(Activity detail) {
        return texts(list(detail, lv_apply_detail_list), tv_apply_detail_log_content);
    }

    private static int icon(View row) {
        // Compares icons by the resource id the drawable was created from.
        return shadowOf(((ImageView) row.findViewById(iv_apply_process_point_icon)).getDrawable()).getCreatedFromResId();
    }

    private static long hoursSince(long seconds) {
        // Whole hours, by integer division: a start 7,200 seconds ago gives 2.
        return (System.currentTimeMillis() / 1000 - seconds) / 3600;
    }

    private static int year() {
        // The current year, matching what the date and year pickers offer by default.
        return Calendar.getInstance().get(Calendar.YEAR);
    }

}
