/*
 * Drives the account screens under Robolectric against the stub server that setUp starts before
 * every test. Each test builds an activity, types into its fields and clicks through
 * AppTestSupport, then waits on a condition and checks toasts, view texts or the intent the screen
 * starts next. Sign-in state lives in the app's stored token, so tests that need a user call
 * AppTestSupport.login first. assertLogsIn clears that token and logs in through the real login
 * screen, which proves a password change reached the server.
 */
package com.jaltetra.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jaltetra.app.AppTestSupport;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.AboutActivity;
import com.jaltetra.app.activity.AgencyHomeActivity;
import com.jaltetra.app.activity.AgencyListActivity;
import com.jaltetra.app.activity.ApplyDetailActivity;
import com.jaltetra.app.activity.ForgetActivity;
import com.jaltetra.app.activity.LoginActivity;
import com.jaltetra.app.activity.MainActivity;
import com.jaltetra.app.activity.MessageListActivity;
import com.jaltetra.app.activity.PasswordActivity;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.SpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.jaltetra.app.AppTestSupport.layout;
import static com.jaltetra.app.AppTestSupport.nextStarted;
import static com.jaltetra.app.AppTestSupport.text;
import static com.jaltetra.app.AppTestSupport.type;
import static com.jaltetra.app.AppTestSupport.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens driven as a person would against the stand-in server: changing and
 * resetting the password, About, the inbox and the agency pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The new password for both password tests. unequalPasswordsAreRefused types a confirmation
     * that differs from it in the last digit, so the equality check on the screen fails.
     */
    private static final String NEW_PASSWORD = "654321";

    @Before
    public void setUp() {
        // Runs before each test, so no test depends on a server started by another test or on the
        // order the tests run in.
        AppTestSupport.startServer();
    }

    @Test
    public void changedPasswordLogsIn() {
        AppTestSupport.login(AppTestSupport.PERSONAL);
        // Built after login, so the change request has a session behind it. The old password typed
        // below is the seeded one that login used.
        final Activity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        type(screen, R.id.et_password_old, AppTestSupport.PASSWORD);
        type(screen, R.id.et_password_new, NEW_PASSWORD);
        type(screen, R.id.et_password_confirm, NEW_PASSWORD);
        AppTestSupport.click(screen, R.id.tv_password);
        // Waiting for the activity to finish means the server's reply has been handled before the
        // latest toast is read.
        waitFinished(screen);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

        // Checks the server side of the change: a fresh login must succeed with the new password.
        assertLogsIn(AppTestSupport.PERSONAL, NEW_PASSWORD);
    }

    @Test
    public void forgottenPasswordIsResetByPhone() {
        Activity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        // The screen opens in e-mail mode.
        AppTestSupport.click(forget, R.id.tv_forget_switch_mode);
        // The number is typed without a country prefix. The lookup below uses 086 in front of it,
        // so the server records the code under that longer form.
        type(forget, R.id.et_forget_phone, "13800000002");
        AppTestSupport.click(forget, R.id.tv_forget_phone_code);
        // The code is sent asynchronously, so the test polls the stub server until a code for this
        // number exists, and only then reads it.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.lastSmsCode("08613800000002") != null;
            }
        });
        // In phone mode this shared field takes the SMS code rather than an account.
        type(forget, R.id.et_forget_account_or_code, StubServer.lastSmsCode("08613800000002"));
        AppTestSupport.click(forget, R.id.tv_forget);
        // The intent is reused to build the password screen, so it keeps whatever extras the
        // forget screen set, which put the screen in reset mode.
        Intent next = nextStarted(forget, PasswordActivity.class);

        final Activity screen = Robolectric.buildActivity(PasswordActivity.class, next).setup().get();
        // In reset mode the old-password field is hidden, so only the new and confirm fields are
        // filled.
        assertEquals(View.GONE, screen.findViewById(R.id.et_password_old).getVisibility());
        type(screen, R.id.et_password_new, NEW_PASSWORD);
        type(screen, R.id.et_password_confirm, NEW_PASSWORD);
        AppTestSupport.click(screen, R.id.tv_password);
        waitFinished(screen);

        // The code was sent to ADMIN's phone, so ADMIN is the account whose password must now
        // work.
        assertLogsIn(AppTestSupport.ADMIN, NEW_PASSWORD);
    }

    @Test
    public void unequalPasswordsAreRefused() {
        // No login here: the mismatch must be refused on the screen itself.
        Activity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        type(screen, R.id.et_password_old, AppTestSupport.PASSWORD);
        type(screen, R.id.et_password_new, NEW_PASSWORD);
        type(screen, R.id.et_password_confirm, "654322");
        AppTestSupport.click(screen, R.id.tv_password);
        // There is no finish to wait for on refusal, so a short fixed settle gives the click time
        // to raise its toast.
        AppTestSupport.settle(200);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can correct the confirmation.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("星辰学堂", text(screen, R.id.tv_about_name));
        assertEquals("版本 1.0.0", text(screen, R.id.tv_about_version));
    }

    @Test
    public void inboxListsMessagesAndOpensTheApplication() {
        AppTestSupport.login(AppTestSupport.ADMIN);
        Activity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_message_list);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Adapter count minus footer views, so a loading footer is not taken for a
                // message. Two is the number of seeded messages for ADMIN.
                return list.getAdapter().getCount() - list.getFooterViewsCount() == 2;
            }
        });
        // Forces a layout pass, because getChildAt returns null until the ListView has laid out
        // its rows.
        layout(screen);
        // Newest first: the unread one about task 100, then the read one about task 102.
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("申请进度", ((TextView) first.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals("王小明的枫岭中学申请已创建。",
                ((TextView) first.findViewById(R.id.tv_message_content)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.tv_message_time)).getText().toString().isEmpty());
        // The unread marker shows on the first row only; the second row's marker is gone.
        assertEquals(View.VISIBLE, first.findViewById(R.id.v_message_unread).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.v_message_unread).getVisibility());

        first.performClick();
        Intent intent = nextStarted(screen, ApplyDetailActivity.class);
        // The message's apply_id extra carries the task id. The 0 default would reveal a missing
        // extra.
        assertEquals(100L, intent.getLongExtra("apply_id", 0));
    }

    @Test
    public void aFailedReloadOfAnEmptyInboxOffersTheRetry() {
        AppTestSupport.login(AppTestSupport.STAFF);
        // seeded returns the server's live message list, so editing it changes what the next
        // request returns.
        List<JsonObject> messages = AppTestSupport.seeded("messages");
        List<JsonObject> staffs = new ArrayList<>();
        for (JsonObject message : messages)
            if (message.get("user").getAsLong() == 3) staffs.add(message);
        messages.removeAll(staffs);
        final Activity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        AppTestSupport.waitUntil(() -> text(screen, R.id.empty_view_text).equals("暂无消息"));

        // They are put back before the failing reload, so only the network outage can explain the
        // failure, and the later retry finds them.
        messages.addAll(staffs);
        AppTestSupport.network(false);
        AppTestSupport.pullToRefresh(screen);
        // The list is still empty when the reload fails, so the empty view switches from the
        // no-messages text to the retry text.
        assertEquals("加载失败，点击重试", text(screen, R.id.empty_view_text));
        AppTestSupport.network(true);
        // Tapping the empty text repeats the load, now with the network back.
        AppTestSupport.click(screen, R.id.empty_view_text);
        AppTestSupport.waitUntil(() -> AppTestSupport.rows(AppTestSupport.list(screen, R.id.lv_message_list)) == 1);
    }

    @Test
    public void minePageOpensTheOnlyAgencyWithItsDetails() {
        AppTestSupport.login(AppTestSupport.ADMIN);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.click(main, R.id.btn_main_mine);
        // Gives the mine page time to show before its agency row is clicked.
        AppTestSupport.settle(100);
        AppTestSupport.click(main, R.id.ll_mine_agency);
        Intent intent = nextStarted(main, AgencyHomeActivity.class);
        // The org_id extra tells the agency page which agency to load.
        assertEquals(1L, intent.getLongExtra("org_id", 0));

        final Activity home = Robolectric.buildActivity(AgencyHomeActivity.class, intent).setup().get();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The details arrive asynchronously, so the test waits for a non-empty name before
                // checking the other fields.
                return !text(home, R.id.tv_agency_home_name).isEmpty();
            }
        });
        assertEquals("启航留学", text(home, R.id.tv_agency_home_name));
        assertEquals("北京市朝阳区建国路88号", text(home, R.id.tv_agency_home_address));
        assertEquals("美国中学及大学申请、留学生活跟踪服务", text(home, R.id.tv_agency_home_desc));
        AppTestSupport.click(home, R.id.ll_agency_home_tel);
        // The phone row starts the dialler with a tel: URI rather than placing a call.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-88880001", dial.getData().toString());
    }

    @Test
    public void agencyListOpensAnAgency() {
        AppTestSupport.login(AppTestSupport.PERSONAL);
        Activity screen = Robolectric.buildActivity(AgencyListActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_agency_list);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // PERSONAL sees exactly one agency. Footer views are subtracted as in the inbox
                // test.
                return list.getAdapter().getCount() - list.getFooterViewsCount() == 1;
            }
        });
        layout(screen);
        View row = list.getChildAt(0);
        assertEquals("启航留学", ((TextView) row.findViewById(R.id.tv_agency_name)).getText().toString());
        row.performClick();
        Intent intent = nextStarted(screen, AgencyHomeActivity.class);
        assertEquals(1L, intent.getLongExtra("org_id", 0));
    }

    // ------------------------------------------------------------------------------------ helpers

    /** Drops the stored token and logs in through the login screen with this password. */
    private static void assertLogsIn(String account, String password) {
        final Context context = RuntimeEnvironment.getApplication();
        // Clears the stored token, so the wait below can succeed only after this login has signed
        // in again.
        SpHandler.getInstance(context).putString("token", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_account, account);
        type(login, R.id.et_login_password, password);
        AppTestSupport.click(login, R.id.tv_login);
        // If the password is refused, the login never completes and the test fails on this wait.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ComUtil.isLogin(context);
            }
        });
    }
}
