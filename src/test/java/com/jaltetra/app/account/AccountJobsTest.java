/*
 * Drives the account screens against StubServer under Robolectric, with each test starting from
 * data reseeded in setUp. A test either starts the app as the launcher does or builds one screen
 * directly, fills fields with type, presses with click, and then idles the main looper until an
 * effect appears: a screen started, the activity finishing, a toast, or a key in SpHandler. The
 * first group runs whole account jobs; the second pins the order of each form's checks, the SMS
 * button's countdown, and the server messages each screen shows. The private helpers at the end
 * fill and press in one call and read back the toast or the SMS code StubServer recorded.
 */
package com.jaltetra.app.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltetra.app.AppStart;
import com.jaltetra.app.AppTestSupport;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.AboutActivity;
import com.jaltetra.app.activity.ForgetActivity;
import com.jaltetra.app.activity.LoginActivity;
import com.jaltetra.app.activity.LoginInnerActivity;
import com.jaltetra.app.activity.MainActivity;
import com.jaltetra.app.activity.PasswordActivity;
import com.jaltetra.app.activity.RegisterActivity;
import com.jaltetra.app.activity.SettingsActivity;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.SpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.jaltetra.app.AppTestSupport.text;
import static com.jaltetra.app.AppTestSupport.type;
import static com.jaltetra.app.AppTestSupport.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the launcher against the stand-in server: log in, skip, register, forgot
 * password by e-mail, log out, device binding; then the form checks, the SMS countdown and the
 * server messages each screen matches.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Typed into both password fields whenever a registration is meant to succeed.
     */
    private static final String NEW_PASSWORD = "abcdef";
    /**
     * Toast expected for a fourth code request on one number; see afterThreeCodes.
     */
    private static final String LIMIT = "今日获取短信验证码次数已达上限，请明日再试";
    /**
     * The OR of class and variation flags, which is how EditText reports an e-mail field's input
     * type.
     */
    private static final int EMAIL_INPUT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    /**
     * Both fields are set in setUp after the server reset, so they belong to this test's
     * Application.
     */
    private Context mContext;
    private SpHandler mSp;

    @Before
    public void setUp() {
        // Must run before getInstance below: it clears SpHandler's cached instance, so mSp is
        // built on the Application Robolectric made for this test and not on an earlier one.
        AppTestSupport.startServer();
        mContext = RuntimeEnvironment.getApplication();
        mSp = SpHandler.getInstance(mContext);
    }

    // ---------------------------------------------------------------------------------- jobs

    @Test
    public void logInByEmailOpensMainAndStoresTheUser() throws Exception {
        Activity login = AppStart.launch();
        assertTrue(login instanceof LoginActivity);
        logIn(login, AppTestSupport.PERSONAL, AppTestSupport.PASSWORD);
        // nextStarted passes over any other intents the login screen started until MainActivity's
        // appears, failing after ten seconds.
        AppTestSupport.nextStarted(login, MainActivity.class);

        // The values the test expects stored for the personal account after a successful login.
        assertEquals(AppTestSupport.PERSONAL, mSp.getString("account"));
        assertFalse(mSp.getString("token").isEmpty());
        assertEquals("u-1", mSp.getString("user_uid"));
        assertEquals(1L, (long) mSp.getLong("user_id"));
        assertEquals(1, (int) mSp.getInteger("user_role"));
        assertEquals(0L, (long) mSp.getLong("user_org_id"));
        assertEquals("李华", DataBaseUtil.getUserInfoByUid("u-1").getUser_name());
        // No device token is stored: the binding's "device_token is empty" is not shown.
        AppTestSupport.settle(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        // With a login stored, starting the app again must go straight to main.
        startGoesOnToMain();
    }

    @Test
    public void logInByMobileStoresTheAgencyMember() throws Exception {
        Activity login = AppStart.launch();
        logIn(login, "13800000002", AppTestSupport.PASSWORD);
        AppTestSupport.nextStarted(login, MainActivity.class);

        assertEquals("13800000002", mSp.getString("account"));
        assertEquals("u-2", mSp.getString("user_uid"));
        // The mobile number logs in as an agency member: role 3 in organisation 1, unlike the
        // personal account's role 1 with organisation 0.
        assertEquals(3, (int) mSp.getInteger("user_role"));
        assertEquals(1L, (long) mSp.getLong("user_org_id"));
        assertEquals("1", mSp.getString("user_org_roles"));
        assertTrue(mSp.getBoolean("user_org_member_m3"));
        assertEquals("admin@agency.com", DataBaseUtil.getUserInfoByUid("u-2").getUser_email());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStoresNothing() throws Exception {
        Activity login = AppStart.launch();
        // toastAfter fills the account with a wrong password and returns the first toast; the
        // server's own message is expected verbatim.
        assertEquals("Incorrect username or password.", toastAfter(login, R.id.tv_login,
                R.id.et_login_account, AppTestSupport.PERSONAL, R.id.et_login_password, "654321"));
        // Null, not empty, is expected: a failed login writes none of these keys.
        assertNull(mSp.getString("token"));
        assertNull(mSp.getString("account"));
        assertNull(DataBaseUtil.getUserInfoByUid("u-1"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void skipOpensMainAsGuest() throws Exception {
        Activity login = AppStart.launch();
        // Skipping stores the ignore flag but no token, so the app counts as not logged in.
        AppTestSupport.click(login, R.id.tv_ignore);
        AppTestSupport.nextStarted(login, MainActivity.class);
        assertTrue(mSp.getBoolean("ignore"));
        assertFalse(ComUtil.isLogin(mContext));
        startGoesOnToMain();
    }

    /** The app started again opens the main screen and closes its login screen. */
    private void startGoesOnToMain() throws Exception {
        // Started again, the launcher finishes itself at once and starts main because the ignore
        // flag is stored.
        Activity again = AppStart.launch();
        assertTrue(again.isFinishing());
        AppTestSupport.nextStarted(again, MainActivity.class);
    }

    @Test
    public void backExitsTheApp() throws Exception {
        Activity login = AppStart.launch();
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void innerLoginReturnsOkToTheMinePage() {
        // Built directly with no login stored, so the mine page acts as a guest's.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.click(main, R.id.btn_main_mine);
        // Lets the page switch and anything it posts run before the favorites row is pressed.
        AppTestSupport.settle(100);
        AppTestSupport.click(main, R.id.ll_mine_favorite);
        // A guest pressing favorites is asked to log in through LoginInnerActivity for a result.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginInnerActivity.class.getName(), asked.intent.getComponent().getClassName());

        // Built from the intent main sent, so the inner login sees the same extras.
        Activity inner = Robolectric.buildActivity(LoginInnerActivity.class, asked.intent).setup().get();
        logIn(inner, AppTestSupport.PERSONAL, AppTestSupport.PASSWORD);
        waitFinished(inner);
        assertEquals(Activity.RESULT_OK, shadowOf(inner).getResultCode());
        assertTrue(ComUtil.isLogin(mContext));

        // Robolectric does not hand results back on its own; receiveResult delivers RESULT_OK to
        // main so it refreshes the banner.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("李华", text(main, R.id.tv_banner_mine_name));
    }

    @Test
    public void registerByEmailLandsLoggedInInMain() throws Exception {
        Activity register = openFromLauncher(R.id.tv_register, RegisterActivity.class);
        // The screen opens in e-mail mode, with a text keyboard for the address.
        assertEquals(View.GONE, register.findViewById(R.id.ll_register_phone).getVisibility());
        assertEquals(EMAIL_INPUT, ((EditText) register.findViewById(R.id.et_register_account_or_code)).getInputType());
        type(register, R.id.et_register_account_or_code, "new@example.com");
        type(register, R.id.et_register_password, NEW_PASSWORD);
        type(register, R.id.et_register_password_confirm, NEW_PASSWORD);
        AppTestSupport.click(register, R.id.tv_register);
        AppTestSupport.nextStarted(register, MainActivity.class);

        // Registration finishes its own screen once main is started.
        assertTrue(register.isFinishing());
        assertTrue(ComUtil.isLogin(mContext));
        assertEquals("new@example.com", mSp.getString("account"));
        assertEquals("new@example.com", storedUser().getUser_email());
    }

    @Test
    public void registerByPhoneWithTheCallingCodeListLandsLoggedInInMain() throws Exception {
        Activity register = openFromLauncher(R.id.tv_register, RegisterActivity.class);
        // Phone mode; the account field now takes the SMS code.
        AppTestSupport.click(register, R.id.tv_register_switch_mode);
        AppTestSupport.click(register, R.id.tv_register_inter_code);
        ListView codes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_list);
        assertEquals(2, codes.getAdapter().getCount());
        // Position 1 of the two entries is picked; the assertion below shows it is the +1 entry.
        codes.performItemClick(null, 1, 1);
        assertEquals("+1", text(register, R.id.tv_register_inter_code));

        type(register, R.id.et_register_phone, "2025550123");
        // +1 is sent zero-padded, as +86 is sent as 086.
        type(register, R.id.et_register_account_or_code, smsCode(register, R.id.tv_register_phone_code, "0012025550123"));
        type(register, R.id.et_register_password, NEW_PASSWORD);
        type(register, R.id.et_register_password_confirm, NEW_PASSWORD);
        AppTestSupport.click(register, R.id.tv_register);
        AppTestSupport.nextStarted(register, MainActivity.class);

        assertTrue(ComUtil.isLogin(mContext));
        // The stored number is kept without the calling code.
        assertEquals("2025550123", storedUser().getUser_tel());
    }

    @Test
    public void forgotByEmailSaysTheMailIsSentAndCloses() throws Exception {
        Activity forget = openFromLauncher(R.id.tv_forget, ForgetActivity.class);
        type(forget, R.id.et_forget_account_or_code, AppTestSupport.PERSONAL);
        AppTestSupport.click(forget, R.id.tv_forget);
        // The screen closes itself once the server accepts the e-mail; the toast is read after
        // that.
        waitFinished(forget);
        assertEquals("邮件发送成功，请登录你的邮箱，找回密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlusOneNumberGetsItsCodeOnTheForgetScreen() {
        // Changes user 3's record on the server in place so its number is on +1; seeded throws
        // AssertionError if no such record exists.
        AppTestSupport.seeded("users", 3).addProperty("phone_international_code", "001");
        Activity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        AppTestSupport.click(forget, R.id.tv_forget_switch_mode);
        AppTestSupport.click(forget, R.id.tv_forget_inter_code);
        // choose presses the label in the list dialog shown last.
        AppTestSupport.choose("美国（+1）");
        assertEquals("+1", text(forget, R.id.tv_forget_inter_code));
        type(forget, R.id.et_forget_phone, "13800000003");
        // The test passes only if StubServer records a code under 001 followed by 13800000003.
        smsCode(forget, R.id.tv_forget_phone_code, "00113800000003");
    }

    @Test
    public void logOutUnbindsClearsTheKeysAndShowsLogin() throws Exception {
        // A device token is stored before logging in, so the binding runs and push_unicast becomes
        // true.
        mSp.putString("device_token", "device-1");
        AppTestSupport.login(AppTestSupport.PERSONAL);
        AppTestSupport.waitUntil(() -> mSp.getBoolean("push_unicast"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.click(main, R.id.btn_main_mine);
        AppTestSupport.settle(100);
        AppTestSupport.click(main, R.id.ll_mine_settings);
        Intent intent = AppTestSupport.nextStarted(main, SettingsActivity.class);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        AppTestSupport.click(settings, R.id.ll_setting_password);
        // The password screen is opened without extras.
        assertNull(AppTestSupport.nextStarted(settings, PasswordActivity.class).getExtras());
        AppTestSupport.click(settings, R.id.tv_setting_exit);
        AppTestSupport.nextStarted(settings, LoginActivity.class);
        assertFalse(ComUtil.isLogin(mContext));
        // Logout writes an empty token and role 0 instead of removing the keys.
        assertEquals("", mSp.getString("token"));
        assertEquals(0, (int) mSp.getInteger("user_role"));
        // Unbinding runs as a request, so the flag turns false only once its answer is delivered.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mSp.getBoolean("push_unicast");
            }
        });
        // The server cleared user 1's device token as a JSON null.
        assertTrue(AppTestSupport.seeded("users", 1).get("device_token").isJsonNull());
        // With no token and no ignore flag stored, the launcher stays open.
        assertFalse(AppStart.launch().isFinishing());
    }

    @Test
    public void guestSettingsShowOnlyAbout() {
        // Built directly with no login, so only the about row is left.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.ll_setting_password).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ll_setting_exit).getVisibility());
        assertTrue(settings.findViewById(R.id.ll_setting_about).isShown());
        AppTestSupport.click(settings, R.id.ll_setting_about);
        AppTestSupport.nextStarted(settings, AboutActivity.class);
    }

    @Test
    public void logInBindsTheStoredDeviceToken() throws Exception {
        mSp.putString("device_token", "device-1");
        logIn(AppStart.launch(), AppTestSupport.PERSONAL, AppTestSupport.PASSWORD);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mSp.getBoolean("push_unicast");
            }
        });
    }

    @Test
    public void mainBindsTheDeviceWhenLogInHadNoToken() throws Exception {
        // Logging in with no device_token stored: after 300 ms of settling the binding flag is
        // still false.
        Activity login = AppStart.launch();
        logIn(login, AppTestSupport.PERSONAL, AppTestSupport.PASSWORD);
        Intent main = AppTestSupport.nextStarted(login, MainActivity.class);
        AppTestSupport.settle(300);
        assertFalse(mSp.getBoolean("push_unicast"));

        // The token the push service registered earlier; MainActivity binds it once allowed.
        mSp.putString("device_token", "device-1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Rebuilt from the same intent that login sent, now that a token is stored and the
        // permission granted.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mSp.getBoolean("push_unicast");
            }
        });
    }

    // ------------------------------------------------------------------------------ branches

    @Test
    public void loginChecksRunInOrder() throws Exception {
        Activity login = AppStart.launch();
        int account = R.id.et_login_account, password = R.id.et_login_password;
        // Fields keep what earlier calls typed; each call sets only the fields it names. A single
        // space counts as an empty password, while 13800000001 passes the format check.
        assertEquals("账号不能为空", toastAfter(login, R.id.tv_login, account, "", password, "1"));
        assertEquals("账号格式错误，请检查", toastAfter(login, R.id.tv_login, account, "abc", password, "1"));
        assertEquals("密码不能为空", toastAfter(login, R.id.tv_login, account, "13800000001", password, " "));
    }

    @Test
    public void registerChecksRunInOrder() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        int button = R.id.tv_register, account = R.id.et_register_account_or_code;
        int password = R.id.et_register_password, confirm = R.id.et_register_password_confirm;
        String mail = "a@b.cn";
        assertEquals("账号不能为空", toastAfter(register, button, account, "", password, "1", confirm, "1"));
        assertEquals("邮箱格式错误，请检查", toastAfter(register, button, account, "a@b", password, "1"));
        assertEquals("密码不能为空", toastAfter(register, button, account, mail, password, "", confirm, "1"));
        assertEquals("确认密码不能为空", toastAfter(register, button, password, "1", confirm, ""));
        // 123456 against 123457 passes the empty checks and fails only the match.
        assertEquals("两次输入密码不一致", toastAfter(register, button, password, "123456", confirm, "123457"));

        AppTestSupport.click(register, R.id.tv_register_switch_mode);
        int phone = R.id.et_register_phone;
        assertEquals("账号不能为空", toastAfter(register, button, phone, "", account, "1"));
        // Ten digits fail the format check; the eleven digits on the next line pass it and reach
        // the code check.
        assertEquals("手机号格式错误，请检查", toastAfter(register, button, phone, "1380000000", account, "1"));
        assertEquals("验证码不能为空", toastAfter(register, button, phone, "13900000001", account, ""));
        // The code button checks the number before asking for a code.
        assertEquals("手机号格式错误，请检查", toastAfter(register, R.id.tv_register_phone_code, phone, "12345"));
    }

    @Test
    public void forgetChecksRunInOrder() {
        Activity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        int button = R.id.tv_forget, account = R.id.et_forget_account_or_code, phone = R.id.et_forget_phone;
        assertEquals("账号不能为空", toastAfter(forget, button, account, ""));
        assertEquals("邮箱格式错误，请检查", toastAfter(forget, button, account, "a@b"));

        AppTestSupport.click(forget, R.id.tv_forget_switch_mode);
        assertEquals("账号不能为空", toastAfter(forget, button, phone, "", account, "1"));
        // The forget screen's phone format message is pinned separately because its wording is not
        // the register screen's.
        assertEquals("手机格式错误，请检查", toastAfter(forget, button, phone, "1380000000", account, "1"));
        assertEquals("验证码不能为空", toastAfter(forget, button, phone, "13800000001", account, ""));
        assertEquals("手机号格式错误，请检查", toastAfter(forget, R.id.tv_forget_phone_code, phone, "12345"));
    }

    @Test
    public void smsCountdownReEnablesTheButtonAfterSixtySeconds() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        AppTestSupport.click(register, R.id.tv_register_switch_mode);
        type(register, R.id.et_register_phone, "13900000002");
        // A successful code request disables the button, the phone field and the mode switch while
        // the countdown runs.
        smsCode(register, R.id.tv_register_phone_code, "08613900000002");
        TextView button = (TextView) register.findViewById(R.id.tv_register_phone_code);
        assertFalse(button.isEnabled());
        assertFalse(register.findViewById(R.id.et_register_phone).isEnabled());
        assertFalse(register.findViewById(R.id.tv_register_switch_mode).isEnabled());

        // idleFor advances Robolectric's clock: at 30 seconds the countdown is still running, so
        // the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(button.isEnabled());
        assertTrue(button.getText().toString().endsWith("秒后可重新获取"));
        // 30 + 31 = 61 seconds is past the sixty-second countdown, so everything is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(button.isEnabled());
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(register.findViewById(R.id.et_register_phone).isEnabled());
        assertTrue(register.findViewById(R.id.tv_register_switch_mode).isEnabled());
    }

    @Test
    public void registerShowsTheServerMessagesItKnows() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        int button = R.id.tv_register, account = R.id.et_register_account_or_code;
        int password = R.id.et_register_password, confirm = R.id.et_register_password_confirm;
        // The personal account's e-mail is already registered.
        assertEquals("邮箱已经被注册，请使用其他邮箱", toastAfter(register, button,
                account, AppTestSupport.PERSONAL, password, NEW_PASSWORD, confirm, NEW_PASSWORD));

        AppTestSupport.click(register, R.id.tv_register_switch_mode);
        int phone = R.id.et_register_phone, code = R.id.tv_register_phone_code;
        // Asking a code for a registered number (user/limitSms) re-enables the button at once.
        assertEquals("手机号已经被注册，请使用其他手机号", toastAfter(register, code, phone, "13800000001"));
        assertTrue(register.findViewById(code).isEnabled());
        // Registering a registered number (user).
        String[] form = {"13800000001", "123456", NEW_PASSWORD};
        // The number is registered, so the code 123456 is never checked.
        assertEquals("手机号已经被注册，请使用其他手机号", submit(register, form));
        form[0] = "13900000003";
        // A new number for which no code was asked gets the wrong-code message.
        assertEquals("验证码错误", submit(register, form));
        assertEquals(LIMIT, afterThreeCodes(register, code, phone, "13900000004"));
        // After the limit toast the button is usable again rather than counting down.
        assertTrue(register.findViewById(code).isEnabled());
    }

    @Test
    public void forgetShowsTheServerMessagesItKnows() {
        Activity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        int button = R.id.tv_forget, account = R.id.et_forget_account_or_code;
        assertEquals("邮箱不存在", toastAfter(forget, button, account, "nobody@example.com"));

        AppTestSupport.click(forget, R.id.tv_forget_switch_mode);
        int phone = R.id.et_forget_phone, code = R.id.tv_forget_phone_code;
        // A number with no account is refused when asking for a code.
        assertEquals("手机号不存在", toastAfter(forget, code, phone, "13900000005"));
        // 13800000003 exists, but no code was asked for it, so 123456 is wrong.
        assertEquals("验证码错误", toastAfter(forget, button, phone, "13800000003", account, "123456"));
        assertEquals(LIMIT, afterThreeCodes(forget, code, phone, "13800000003"));
    }

    // ------------------------------------------------------------------------------- helpers

    private static void logIn(Activity login, String account, String password) {
        type(login, R.id.et_login_account, account);
        type(login, R.id.et_login_password, password);
        AppTestSupport.click(login, R.id.tv_login);
    }

    /** Starts the app, presses the launcher's button and opens the screen it starts. */
    private static Activity openFromLauncher(int buttonId, Class<? extends Activity> target) throws Exception {
        Activity login = AppStart.launch();
        AppTestSupport.click(login, buttonId);
        // The intent nextStarted returns builds the target screen, so extras the launcher set
        // reach it.
        return Robolectric.buildActivity(target, AppTestSupport.nextStarted(login, target)).setup().get();
    }

    private DbUserInfo storedUser() {
        // The user record stored under the uid the last login or registration saved.
        return DataBaseUtil.getUserInfoByUid(mSp.getString("user_uid"));
    }

    /** Fills the fields (id, text pairs), presses the button and returns the toast it gives. */
    private static String toastAfter(Activity activity, int button, Object... fields) {
        // fields alternates an Integer view id and its String text; an odd count throws
        // ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            type(activity, (Integer) fields[i], (String) fields[i + 1]);
        }
        // Without the reset, a toast from an earlier press would satisfy the wait below at once.
        ShadowToast.reset();
        AppTestSupport.click(activity, button);
        // Fails after ten seconds if the press gives no toast.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Submits the register screen's phone form: number, code, password typed twice. */
    private static String submit(Activity register, String[] form) {
        // The password is typed into both password fields.
        return toastAfter(register, R.id.tv_register, R.id.et_register_phone, form[0],
                R.id.et_register_account_or_code, form[1], R.id.et_register_password, form[2],
                R.id.et_register_password_confirm, form[2]);
    }

    /** Presses the SMS button and returns the code the stand-in sent to this number. */
    private static String smsCode(Activity activity, int button, final String mobile) {
        // The code recorded before the press, so the wait sees only a new one; if the server sent
        // the same code again, the wait would time out.
        final String before = StubServer.lastSmsCode(mobile);
        AppTestSupport.click(activity, button);
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String code = StubServer.lastSmsCode(mobile);
                return code != null && !code.equals(before);
            }
        });
        // Lets the response's screen changes, such as the disabled button and countdown, happen
        // before returning.
        AppTestSupport.settle(200);
        return StubServer.lastSmsCode(mobile);
    }

    /** Gets three codes a minute apart, then returns the toast of the fourth request. */
    private static String afterThreeCodes(Activity activity, int button, int phone, String number) {
        type(activity, phone, number);
        for (int i = 0; i < 3; i++) {
            // Reset each round, so the assertion after the loop proves none of the three requests
            // gave a toast.
            ShadowToast.reset();
            smsCode(activity, button, number);
            // 61 seconds runs the sixty-second countdown out, so the button can be pressed again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // No fields are given: the number typed above is sent a fourth time.
        return toastAfter(activity, button);
    }
}
