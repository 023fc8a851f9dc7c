/*
 * Robolectric tests that build each editing screen from an Intent carrying the extras its callers
 * pass, drive its views as a user would, and check the result code and extras it finishes with.
 * Screens that work locally are checked straight after the click. Steps that go through the server
 * are awaited with AppTestSupport.waitUntil polling a Callable. The timeline tests log in as the
 * admin account and open a seeded student's timeline through openStudentTimeline, which returns
 * only once the first page has rows. They then compare entry counts from rows, which leaves out
 * the load-more footer, before and after a post.
 */
package com.jaltetra.app.apply;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltetra.app.AppTestSupport;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.ApplyCancelDialogActivity;
import com.jaltetra.app.activity.TextEditActivity;
import com.jaltetra.app.activity.TimelineEditActivity;
import com.jaltetra.app.activity.TimelineStudentDetailActivity;
import com.jaltetra.app.activity.WebActivity;
import com.jaltetra.app.network.apply.Cancel;
import com.jaltetra.app.network.timeline.TimelineFollow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screens the apply and timeline pages open: the text editor, the cancel-reason dialog,
 * the web page and the timeline post editor, each driven as a person would against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    @Before
    public void setUp() {
        // Runs before every test so the timeline screens have a server to load from and post to.
        AppTestSupport.startServer();
    }

    @Test
    public void textEditReturnsTheTypedText() {
        // As ApplyDetailActivity opens it to add a log entry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEditActivity.class)
                .putExtra("title", "添加日志").putExtra("text", "").putExtra("tip", "提示：请编辑日志信息！");
        // setup() runs the activity through create, start, resume and visible, so the views are
        // inflated and filled from the extras before the test reads them.
        TextEditActivity activity = Robolectric.buildActivity(TextEditActivity.class, intent).setup().get();
        // The header shows the "title" extra; the "tip" extra is not what tv_tip displays.
        assertEquals("添加日志", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_text_edit)).setText("已与学校确认面试时间");
        // iv_operator1 is the toolbar action that confirms; the screen finishes within the click,
        // so nothing has to be awaited.
        AppTestSupport.click(activity, R.id.iv_operator1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The typed text comes back unchanged under the "edit_text_result" key.
        assertEquals("已与学校确认面试时间",
                shadowOf(activity).getResultIntent().getStringExtra("edit_text_result"));
    }

    @Test
    public void cancelDialogReturnsTheChosenReasonWithItsCodeAndDescription() {
        ApplyCancelDialogActivity activity = openCancelDialog();
        RadioGroup reasons = (RadioGroup) activity.findViewById(R.id.rg_apply_cancel_reason);
        RadioButton quit = null;
        // The reason is found by its label rather than its position, so the test does not depend
        // on the order of the radio buttons; if no label matches, quit stays null and performClick
        // throws.
        for (int i = 0; i < reasons.getChildCount(); i++) {
            RadioButton button = (RadioButton) reasons.getChildAt(i);
            if ("学生放弃".contentEquals(button.getText())) {
                quit = button;
            }
        }
        quit.performClick();
        ((EditText) activity.findViewById(R.id.et_apply_cancel_desc)).setText("家庭决定暂缓出国");
        AppTestSupport.click(activity, R.id.tv_apply_cancel_ok);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries a serialized Cancel under "cancel", whose reason holds both the label
        // shown and its numeric code; the chosen label maps to code 2.
        Cancel cancel = (Cancel) shadowOf(activity).getResultIntent().getExtras().getSerializable("cancel");
        assertEquals("学生放弃", cancel.reason.name);
        assertEquals(Integer.valueOf(2), cancel.reason.code);
        assertEquals("家庭决定暂缓出国", cancel.desc);
    }

    @Test
    public void cancelDialogRefusesAMissingReason() {
        ApplyCancelDialogActivity activity = openCancelDialog();
        ((EditText) activity.findViewById(R.id.et_apply_cancel_desc)).setText("家庭决定暂缓出国");
        // Only the description is filled in, and no radio button is checked.
        AppTestSupport.click(activity, R.id.tv_apply_cancel_ok);

        // The refusal is a toast, and the dialog stays open so a reason can still be chosen.
        assertEquals("请选择终止原因", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void webActivityLoadsTheUrlUnderTheTitle() {
        // As ApplyMaterialActivity opens a material file.
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "files/photo.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "成绩单").putExtra("url", url).putExtra("zoom", true);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        assertEquals("成绩单", ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());
        // The WebView shadow records the last URL given to loadUrl; the "zoom" extra is passed but
        // not checked here.
        assertEquals(url, shadowOf((android.webkit.WebView) activity.findViewById(R.id.wv_web)).getLastLoadedUrl());
    }

    @Test
    public void timelineEditPostsATextPostThatTheStudentsTimelineThenShowsFirst() {
        AppTestSupport.login(AppTestSupport.ADMIN);
        final TimelineStudentDetailActivity detail = openStudentTimeline();
        final ListView list = (ListView) detail.findViewById(R.id.lv_timeline_list);
        // Read after openStudentTimeline has waited for the first page, so this is the count of
        // entries already loaded.
        final int before = rows(list);

        // The "+" on the student's timeline opens the editor.
        AppTestSupport.click(detail, R.id.iv_operator1);
        // Robolectric only records started activities, so the test takes the recorded Intent and
        // builds the editor from it.
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(TimelineEditActivity.class.getName(), editIntent.getComponent().getClassName());
        final TimelineEditActivity edit = Robolectric.buildActivity(TimelineEditActivity.class, editIntent).setup().get();
        // The editor's title includes the student's name, taken from the extras it was handed.
        assertTrue(((TextView) edit.findViewById(R.id.tv_tip)).getText().toString().contains("刘子轩"));

        ((EditText) edit.findViewById(R.id.et_timeline_edit_content)).setText("今天参加了学校的科学展。");
        ((EditText) edit.findViewById(R.id.et_timeline_edit_addr)).setText("Boston");
        AppTestSupport.click(edit, R.id.iv_operator1);
        // Saving the post goes through the server, so the test polls until the editor finishes
        // instead of checking straight after the click.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The result goes back to the timeline, which reloads page 1.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The reload is asynchronous; exactly one more entry means the new post has arrived in
        // page 1.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) == before + 1;
            }
        });
        // Row 0 is built from the adapter directly, which works even when the list has not been
        // laid out; the newest post is expected first.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("今天参加了学校的科学展。",
                ((TextView) first.findViewById(R.id.tv_timeline_content)).getText().toString());
        assertEquals("Boston", ((TextView) first.findViewById(R.id.tv_timeline_occur_addr)).getText().toString());
    }

    @Test
    public void timelineEditRefusesAnEmptyPost() {
        AppTestSupport.login(AppTestSupport.ADMIN);
        final TimelineStudentDetailActivity detail = openStudentTimeline();
        final ListView list = (ListView) detail.findViewById(R.id.lv_timeline_list);
        final int before = rows(list);

        AppTestSupport.click(detail, R.id.iv_operator1);
        TimelineEditActivity edit = Robolectric.buildActivity(TimelineEditActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.et_timeline_edit_addr)).setText("Boston");
        // Only an address is set, so the post has neither text nor a picture.
        AppTestSupport.click(edit, R.id.iv_operator1);

        assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Nothing reached the server: the timeline opened afresh has the same entries.
        assertEquals(before, rows((ListView) openStudentTimeline().findViewById(R.id.lv_timeline_list)));
    }

    /** The timeline entries shown, without the load-more footer. */
    private static int rows(ListView list) {
        // Once a footer is added, a ListView's adapter counts its footer views too, hence the
        // subtraction: 10 entries plus the load-more footer give a count of 11 and 10 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** As ApplyDetailActivity opens it for the student 王小明. */
    private static ApplyCancelDialogActivity openCancelDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyCancelDialogActivity.class)
                .putExtra("name", "王小明");
        ApplyCancelDialogActivity activity = Robolectric.buildActivity(ApplyCancelDialogActivity.class, intent).setup().get();
        // Checks that the "name" extra reached the dialog's text before any test acts on it.
        assertTrue(((TextView) activity.findViewById(R.id.tv_apply_cancel_content)).getText().toString().contains("王小明"));
        return activity;
    }

    /**
     * The timeline of the seeded student 30 (刘子轩), opened as TimelineStudentListActivity opens it
     * for an agency member, once its first page has arrived.
     */
    private static TimelineStudentDetailActivity openStudentTimeline() {
        // Only id and name are filled in; the id must match a student the server has seeded.
        TimelineFollow student = new TimelineFollow();
        student.id = 30L;
        student.name = "刘子轩";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimelineStudentDetailActivity.class)
                .putExtra("student", student);
        final TimelineStudentDetailActivity detail =
                Robolectric.buildActivity(TimelineStudentDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.lv_timeline_list);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is still null until the first page arrives, so it is checked before
                // rows is called.
                return list.getAdapter() != null && rows(list) > 0;
            }
        });
        return detail;
    }
}
