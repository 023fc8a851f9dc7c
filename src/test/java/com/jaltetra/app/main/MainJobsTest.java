/*
 * Robolectric tests that start the app from its launcher, with or without logging in, then build
 * MainActivity from the Intent the launcher started. They check the bottom-button pager, the sync
 * of dictionary tables into the DaoSession, the minimum-version notice, token binding after the
 * phone-state permission, the mine page and the profile editor. State set before start shapes what
 * the app sees: StubServer settings, seeded server rows, SpHandler preferences and database rows.
 * The preferences and database rows also persist across the several start calls one test may make.
 * Robolectric only records started activities, so helpers such as asked and pick check the
 * recorded Intent, build the target screen themselves and return its result through receiveResult.
 */
package com.jaltetra.app.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.jaltetra.app.AppStart;
import com.google.gson.JsonObject;
import com.jaltetra.app.AppTestSupport;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.AgencyListActivity;
import com.jaltetra.app.activity.FavoriteListActivity;
import com.jaltetra.app.activity.ListSelectActivity;
import com.jaltetra.app.activity.LoginInnerActivity;
import com.jaltetra.app.activity.MainActivity;
import com.jaltetra.app.activity.MessageListActivity;
import com.jaltetra.app.activity.PersonEditActivity;
import com.jaltetra.app.activity.SchoolDetailActivity;
import com.jaltetra.app.activity.SettingsActivity;
import com.jaltetra.app.activity.TimelineStudentListActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DaoSession;
import com.jaltetra.app.database.DbReligion;
import com.jaltetra.app.database.DbState;
import com.jaltetra.app.database.DbStateDao;
import com.jaltetra.app.database.DbType;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.fragment.MineFragment;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.view.NoScrollViewPager;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static com.jaltetra.app.AppTestSupport.type;
import static com.jaltetra.app.AppTestSupport.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs (issue 7) from the app's start against the stand-in server: MainActivity,
 * the mine page and the profile edit; then the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /** The newest inbox message and timeline entry the seeded personal user can see. */
    private static final long SEEDED_LATEST = 1793145600L;

    /**
     * Set by every start call; kept so a test can check that the launcher also finished.
     */
    private Activity mLauncher;

    @Before
    public void setUp() {
        // Each test begins with the server running.
        AppTestSupport.startServer();
    }

    // ---- MainActivity

    @Test
    public void bottomButtonsSwitchPagesAndSwipingDoesNot() {
        FragmentActivity main = start(null);
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.main_view_pager);
        View home = main.findViewById(R.id.btn_main_home), mine = main.findViewById(R.id.btn_main_mine);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(home.isSelected() && !mine.isSelected());

        mine.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(mine.isSelected() && !home.isSelected());

        // Gives the views real sizes so the touch events land inside the pager; without a layout
        // the swipe would hit a zero-sized view.
        AppTestSupport.layout(main);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        // Eleven moves from x 60 to 460 in steps of 40, at times t+15 to t+115; a rightward drag
        // like this would normally return a pager from page 1 to page 0.
        for (int x = 60; x <= 460; x += 40) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 4, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 460, 300, 0));
        // Lets any scroll that the swipe started run out before the page is checked.
        AppTestSupport.settle(100);
        assertEquals(1, pager.getCurrentItem());

        home.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(home.isSelected() && !mine.isSelected());
    }

    @Test
    public void dictionariesAreSyncedAndASecondSyncAddsNoRows() {
        start(null);
        DaoSession db = SchoolApplication.getDaoSession();
        // In the order counts returns them: countries, states, school types, public types, lodging
        // and religions.
        long[] expected = {3, 14, 3, 2, 3, 6};
        // The sync runs in the background, so the counts are polled until all six match.
        AppTestSupport.waitUntil(() -> Arrays.equals(expected, counts(db)));
        // Index 1 is the second row in loadAll order, so this also checks the order in which rows
        // were stored.
        assertEquals("加拿大", db.getDbCountryDao().loadAll().get(1).getCountry_name_zh());
        DbState ontario = db.getDbStateDao().queryBuilder().where(DbStateDao.Properties.State_id.eq(60)).unique();
        assertEquals(2, ontario.getCountry_id().intValue());
        assertEquals("Ontario", ontario.getState_name_en());
        assertEquals("school_type_private", db.getDbPublicTypeDao().loadAll().get(1).getCode());

        // A second start syncs again into the same database; nothing changes that could be
        // awaited, hence a fixed settle and then the same counts, which show rows updated rather
        // than appended.
        start(null);
        AppTestSupport.settle(1500);
        assertArrayEquals(expected, counts(db));
    }

    @Test
    public void versionNoticeOnlyWhenOlderThanMinVersion() {
        start(null);
        AppTestSupport.settle(1000);
        // With the server's default minimum version no dialog appears, even after a second.
        assertNull(ShadowDialog.getLatestDialog());

        // The next start must find the app older than this minimum, which makes it show the
        // notice.
        StubServer.setAndroidMinVersion("1.0.1");
        start(null);
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PublicAlertDialog);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("重要提示", text(notice.findViewById(R.id.tv_dialog_alert_title)));
        assertEquals("修复了已知问题", text(notice.findViewById(R.id.tv_dialog_alert_content)));
        // The notice can only be closed with OK: there is no cancel button, and touches outside
        // and the back key are ignored.
        assertEquals(View.GONE, notice.findViewById(R.id.tv_dialog_alert_cancel).getVisibility());
        assertFalse(shadowOf(notice).isCancelableOnTouchOutside());
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.tv_dialog_alert_ok).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void grantedPhoneStateBindsTheStoredTokenAndDropsAnEmptyOne() {
        FragmentActivity main = start(AppTestSupport.PERSONAL);
        // After a log-in the start requests READ_PHONE_STATE first.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Taken before the grant, so that any toast the bind attempt shows would raise the count.
        int toasts = ShadowToast.shownToastCount();

        // No token yet: the server's "device_token is empty" is not shown.
        grant(main, asked);
        // With no token stored nothing is sent, so there is no event to wait for and the test
        // settles for a fixed time.
        AppTestSupport.settle(800);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(sp().getBoolean("push_unicast"));

        // With a token stored, granting again binds it, and push_unicast is set once the server
        // answers.
        sp().putString("device_token", "device-7");
        grant(main, asked);
        AppTestSupport.waitUntil(() -> sp().getBoolean("push_unicast"));
    }

    @Test
    public void backOnMainExitsTheWholeApp() {
        FragmentActivity main = start(null);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Back on the main screen also finishes the launcher still held in mLauncher.
        assertTrue(mLauncher.isFinishing());
    }

    // ---- mine page

    @Test
    public void guestEntriesAskForLogInButSettingsOpen() {
        FragmentActivity main = start(null);
        View page = minePage(main);
        // Each entry that needs an account sends a guest to LoginInnerActivity with request code
        // 1001.
        for (int id : new int[]{R.id.ll_mine_favorite, R.id.ll_mine_timeline, R.id.ll_mine_agency,
                R.id.iv_mine_head, R.id.iv_operator1}) {
            page.findViewById(id).performClick();
            assertEquals(1001, asked(main, LoginInnerActivity.class).requestCode);
        }
        page.findViewById(R.id.ll_mine_settings).performClick();
        // Settings opens for a guest with a plain start, not a request for a result.
        AppTestSupport.nextStarted(main, SettingsActivity.class);
    }

    @Test
    public void logInFromAnotherScreenRefreshesTheMinePage() {
        FragmentActivity main = start(null);
        View page = minePage(main);
        assertEquals("点击头像登录", text(page.findViewById(R.id.tv_banner_mine_name)));

        // A guest favouring a school is sent to log in; the result goes to the school screen.
        Intent intent = new Intent(main, SchoolDetailActivity.class).putExtra("school_uid", "s-1004");
        // Built separately, as the guest would reach it, and awaited until its content view
        // becomes visible.
        Activity detail = Robolectric.buildActivity(SchoolDetailActivity.class, intent).setup().get();
        AppTestSupport.waitUntil(() -> detail.findViewById(R.id.sv_school_detail).getVisibility() == View.VISIBLE);
        AppTestSupport.click(detail, R.id.tv_school_detail_favorite);
        // Completes the log-in that the favourite button asked for.
        logInInner(asked(main, LoginInnerActivity.class));

        // The mine page picks up the log-in made on the other screen and reloads over the network,
        // so it is polled until the favourite count shows.
        AppTestSupport.waitUntil(() -> text(page.findViewById(R.id.tv_mine_favorite)).equals("2"));
        assertEquals("李华", text(page.findViewById(R.id.tv_banner_mine_name)));
    }

    @Test
    public void loggedInBannerShowsNameContactAvatarAndFavouriteCount() {
        // loadedMinePage returns only once the favourite count has been filled in.
        View page = loadedMinePage(start(AppTestSupport.PERSONAL));
        assertEquals("李华", text(page.findViewById(R.id.tv_banner_mine_name)));
        assertEquals("13800000001", text(page.findViewById(R.id.tv_banner_mine_phone)));
        assertEquals("2", text(page.findViewById(R.id.tv_mine_favorite)));
        // The blurred banner image loads asynchronously, so only its arrival is awaited.
        AppTestSupport.waitUntil(() -> ((ImageView) page.findViewById(R.id.iv_blur_image)).getDrawable() != null);
    }

    @Test
    public void badgesRaisedByNewerTimesAndClearedWhenOpened() {
        FragmentActivity main = start(AppTestSupport.PERSONAL);
        View page = loadedMinePage(main);
        ImageView messages = (ImageView) page.findViewById(R.id.iv_operator1);
        View timelineNew = page.findViewById(R.id.v_mine_timeline_new);
        // getCreatedFromResId tells which mipmap the icon was made from; toolbar_message_r is
        // shown while the message mark is set.
        assertEquals(R.mipmap.toolbar_message_r, shadowOf(messages.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, timelineNew.getVisibility());

        // Opening the messages clears the stored mark and switches the icon back before the list
        // opens.
        messages.performClick();
        AppTestSupport.nextStarted(main, MessageListActivity.class);
        assertEquals(R.mipmap.toolbar_message_n, shadowOf(messages.getDrawable()).getCreatedFromResId());
        assertFalse(sp().getBoolean("message_mark"));

        // The personal user follows two students, so the timeline opens on the student list.
        page.findViewById(R.id.ll_mine_timeline).performClick();
        assertEquals(View.GONE, timelineNew.getVisibility());
        assertFalse(sp().getBoolean("timeline_mark"));
        AppTestSupport.nextStarted(main, TimelineStudentListActivity.class);
    }

    @Test
    public void favouritesAndSettingsEntriesOpenTheirScreens() {
        FragmentActivity main = start(AppTestSupport.PERSONAL);
        View page = loadedMinePage(main);
        page.findViewById(R.id.ll_mine_favorite).performClick();
        AppTestSupport.nextStarted(main, FavoriteListActivity.class);
        page.findViewById(R.id.ll_mine_settings).performClick();
        AppTestSupport.nextStarted(main, SettingsActivity.class);
    }

    @Test
    public void myAgencyWithSeveralOrganisationsOpensTheirList() {
        // The personal user also follows a student of the second organisation.
        JsonObject student = AppTestSupport.seeded("tstudents", 32);
        // The seeded student is edited in place before start, so the server reports a second
        // organisation for this user.
        student.addProperty("org_id", 2);
        student.getAsJsonArray("followers").add(1);
        FragmentActivity main = start(AppTestSupport.PERSONAL);
        loadedMinePage(main).findViewById(R.id.ll_mine_agency).performClick();
        AppTestSupport.nextStarted(main, AgencyListActivity.class);
    }

    // ---- profile edit

    @Test
    public void avatarOpensTheProfileWhoseSaveUpdatesTheBanner() {
        FragmentActivity main = start(AppTestSupport.PERSONAL);
        View page = loadedMinePage(main);
        page.findViewById(R.id.iv_mine_head).performClick();
        IntentForResult asked = asked(main, PersonEditActivity.class);
        // The profile editor is opened for a result with request code 1003.
        assertEquals(1003, asked.requestCode);

        PersonEditActivity edit = Robolectric.buildActivity(PersonEditActivity.class, asked.intent).setup().get();
        assertEquals("10001", text(edit.findViewById(R.id.et_info_qq)));
        type(edit, R.id.et_info_name, "李小华");
        type(edit, R.id.et_info_qq, "20002");
        type(edit, R.id.et_info_wechat, "xiaohua");
        type(edit, R.id.et_info_email, "xiaohua@example.com");
        type(edit, R.id.et_info_phone, "13800000009");
        pick(edit, R.id.ll_info_gender, "女");
        pick(edit, R.id.ll_info_abroad_country, "加拿大");
        pick(edit, R.id.ll_info_abroad_phase, "大学");
        AppTestSupport.click(edit, R.id.ll_info_birth);
        // Runs the pending fragment transaction so the date picker is in the manager before it is
        // fetched at index 0.
        edit.getSupportFragmentManager().executePendingTransactions();
        // The shown picker answers through the screen's listener; months count from 0.
        edit.onDateSet((DatePickerDialog) edit.getSupportFragmentManager().getFragments().get(0), 2001, 4, 6);
        AppTestSupport.click(edit, R.id.iv_operator1);
        // Saving goes through the server, so the test waits for the editor to finish.
        waitFinished(edit);

        // The result is handed back with no data; the banner updates from the result code alone.
        shadowOf(main).receiveResult(asked.intent, shadowOf(edit).getResultCode(), null);
        assertEquals("李小华", text(page.findViewById(R.id.tv_banner_mine_name)));
        assertEquals("13800000009", text(page.findViewById(R.id.tv_banner_mine_phone)));
        // Stored from the server's answer to user/personal.
        DbUserInfo info = DataBaseUtil.getUserInfoByUid("u-1");
        assertEquals("xiaohua@example.com", info.getUser_email());
        // The stored date has its month one higher than the 4 passed to onDateSet, with no zero
        // padding; gender, country and phase are stored as codes, not as the labels picked.
        assertEquals(Arrays.asList("20002", "xiaohua", "2", "2001-5-6", "2", "4"), Arrays.asList(
                info.getUser_attribute_qq(), info.getUser_attribute_wechat(), info.getUser_attribute_gender(),
                info.getUser_attribute_dob(), info.getUser_attribute_abroad_country(), info.getUser_attribute_abroad_phase()));
    }

    /**
     * FileUriImageView replaces setImageURI for this test only, so the chosen avatar can be shown
     * from its file.
     */
    @Test
    @Config(shadows = FileUriImageView.class)
    public void croppedAvatarIsUploadedAndServedBack() throws Exception {
        AppTestSupport.login(AppTestSupport.PERSONAL);
        // Granted up front so the screen can write files to the pictures directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PersonEditActivity edit = Robolectric.buildActivity(PersonEditActivity.class).setup().get();
        AppTestSupport.click(edit, R.id.ll_info_header);
        ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_list);
        sources.performItemClick(null, 0, 0);  // 相册图片

        // The album's answer must point to a file that exists, so a solid blue image is written
        // first.
        File photo = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), Color.BLUE);
        IntentForResult album = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The album answers with a file Uri, as the app's GET_CONTENT request expects.
        shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop screen writes a square JPEG to the output it was given and returns that Uri.
        IntentForResult crop = asked(edit, CropImageActivity.class);
        // The crop request names the file it wants written under EXTRA_OUTPUT.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the crop screen and writes a red image there, unlike the blue source, so
        // the upload can be told apart from it.
        File cropped = jpeg(new File(output.getPath()), Color.RED);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The screen uploads the crop saved again as a JPEG of quality 50.
        BitmapFactory.decodeFile(cropped.getPath()).compress(Bitmap.CompressFormat.JPEG, 50, expected);
        // The crop screen's answer returns the same output Uri under EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        // The upload runs on its own thread and deletes the file it sent once answered.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jaltetra");
        // list() is null until the pictures folder exists; an empty folder means the upload was
        // answered and its file deleted.
        AppTestSupport.waitUntil(() -> saved.list() != null && saved.list().length == 0);
        AppTestSupport.click(edit, R.id.iv_operator1);
        waitFinished(edit);
        String url = DataBaseUtil.getUserInfoByUid("u-1").getUser_attribute_header();
        // The URL is the failure message, so a wrong prefix shows the stored value.
        assertTrue(url, url.startsWith(AppTestSupport.server() + "uploads/"));
        // The bytes served back match the recompressed crop, which proves that the uploaded file
        // is the one the server stores.
        assertArrayEquals(expected.toByteArray(), fetch(url));
    }

    @Test
    public void leavingWithUnsavedEditsAsksFirst() {
        AppTestSupport.login(AppTestSupport.PERSONAL);
        PersonEditActivity untouched = Robolectric.buildActivity(PersonEditActivity.class).setup().get();
        // With nothing edited, back finishes at once and shows no dialog.
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        PersonEditActivity edit = Robolectric.buildActivity(PersonEditActivity.class).setup().get();
        type(edit, R.id.et_info_wechat, "changed");
        edit.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否要放弃已编辑的信息？", text(ask.findViewById(R.id.tv_dialog_alert_content)));
        // Cancel keeps both the dialog and the screen from closing, so editing can go on.
        ask.findViewById(R.id.tv_dialog_alert_cancel).performClick();
        assertFalse(ask.isShowing() || edit.isFinishing());

        edit.onBackPressed();
        // Confirming the question throws the edits away and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_alert_ok).performClick();
        assertTrue(edit.isFinishing());
    }

    // ---- rules

    @Test
    public void marksAreRaisedOnlyByTimesNewerThanTheStoredOnes() {
        // Equal to the newest message time, so that time is not newer and no message mark is
        // raised.
        sp().putLong("message_time", SEEDED_LATEST);
        // One less than the newest entry, so the timeline mark is raised and the stored time moves
        // up to the newest.
        sp().putLong("timeline_time", SEEDED_LATEST - 1);
        View page = loadedMinePage(start(AppTestSupport.PERSONAL));
        assertFalse(sp().getBoolean("message_mark"));
        ImageView messages = (ImageView) page.findViewById(R.id.iv_operator1);
        assertEquals(R.mipmap.toolbar_message_n, shadowOf(messages.getDrawable()).getCreatedFromResId());
        assertTrue(sp().getBoolean("timeline_mark"));
        assertEquals(SEEDED_LATEST, (long) sp().getLong("timeline_time"));
    }

    @Test
    public void agencyRoleHasNoProfileEditAndGoesStraightToItsStudents() {
        FragmentActivity main = start(AppTestSupport.ADMIN);
        View page = loadedMinePage(main);
        // For the admin role the avatar opens nothing.
        page.findViewById(R.id.iv_mine_head).performClick();
        // Still the last screen asked for: the start's permission request, not the profile edit.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // For the agency role the timeline entry opens the student list directly.
        page.findViewById(R.id.ll_mine_timeline).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TimelineStudentListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedDictionaryRowsAreUpdatedByKeyAndUnsentOnesKept() {
        DaoSession db = SchoolApplication.getDaoSession();
        // Rows stored before the sync: a type and a state with keys the server sends, and a
        // religion with a key it does not send.
        long type = db.getDbTypeDao().insert(new DbType(null, 2, "old"));
        long state = db.getDbStateDao().insert(new DbState(null, 60, 1, "旧", "Old"));
        db.getDbReligionDao().insert(new DbReligion(null, 99, "religion_gone"));
        start(null);
        // Awaited until the pre-stored rows carry the server's values under their original primary
        // keys.
        AppTestSupport.waitUntil(() -> "school_category_girl".equals(db.getDbTypeDao().load(type).getCode())
                && "安大略省".equals(db.getDbStateDao().load(state).getState_name_zh()));
        // A short settle lets the rest of the sync finish before the counts are taken.
        AppTestSupport.settle(500);
        assertEquals(2, db.getDbStateDao().load(state).getCountry_id().intValue());
        // Same totals as a sync into empty tables, so rows matched by key were not duplicated.
        assertEquals(3, db.getDbTypeDao().count());
        assertEquals(14, db.getDbStateDao().count());
        // 7 is the 6 religions the server sends plus the one it does not send, which is kept.
        assertEquals(7, db.getDbReligionDao().count());
    }

    // ---- helpers

    /** Starts the app from its launcher, logs in (or skips when account is null) and opens main. */
    private FragmentActivity start(String account) {
        try {
            // AppStart.launch declares ClassNotFoundException; it is turned into a test failure.
            mLauncher = AppStart.launch();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // A launcher that finishes at once has already moved on to main, using the choice an
        // earlier start stored.
        if (mLauncher.isFinishing()) {
            // An earlier skip or log-in: the launcher has gone on to main.
        } else if (account == null) {
            AppTestSupport.click(mLauncher, R.id.tv_ignore);
        } else {
            type(mLauncher, R.id.et_login_account, account);
            type(mLauncher, R.id.et_login_password, AppTestSupport.PASSWORD);
            AppTestSupport.click(mLauncher, R.id.tv_login);
        }
        // Checks that the launcher started MainActivity and returns that Intent, so main is built
        // as the launcher asked.
        Intent intent = AppTestSupport.nextStarted(mLauncher, MainActivity.class);
        return (FragmentActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Shows the mine page and returns its view. */
    private static View minePage(FragmentActivity main) {
        AppTestSupport.click(main, R.id.btn_main_mine);
        // Lets the pager switch and attach the mine fragment before the fragments are searched.
        AppTestSupport.settle(50);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) {
                return fragment.getView();
            }
        }
        // Fails here if the mine fragment was never attached.
        throw new AssertionError("no mine page");
    }

    /** Shows the mine page and waits for the answer of "latest". */
    private static View loadedMinePage(FragmentActivity main) {
        View page = minePage(main);
        // The favourite count stays empty until the "latest" answer arrives, so its text marks a
        // loaded page.
        AppTestSupport.waitUntil(() -> !text(page.findViewById(R.id.tv_mine_favorite)).isEmpty());
        return page;
    }

    /** The screen last started for a result, which must be the given one. */
    private static IntentForResult asked(Activity from, Class<?> target) {
        IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // Fails if the last screen started for a result was not the one expected.
        assertEquals(target.getName(), asked.intent.getComponent().getClassName());
        return asked;
    }

    private static void logInInner(IntentForResult asked) {
        // Plays the log-in screen with the personal account and waits for it to finish, so its
        // result is ready for the caller.
        Activity inner = Robolectric.buildActivity(LoginInnerActivity.class, asked.intent).setup().get();
        type(inner, R.id.et_login_account, AppTestSupport.PERSONAL);
        type(inner, R.id.et_login_password, AppTestSupport.PASSWORD);
        AppTestSupport.click(inner, R.id.tv_login);
        waitFinished(inner);
    }

    /** Picks the row with this text on the list screen the row opens, and hands its result back. */
    private static void pick(Activity edit, int row, String value) {
        AppTestSupport.click(edit, row);
        IntentForResult asked = asked(edit, ListSelectActivity.class);
        Activity list = Robolectric.buildActivity(ListSelectActivity.class, asked.intent).setup().get();
        // A layout makes the ListView create its child views; getChildCount counts only those, so
        // the value has to be among the rows that fit.
        AppTestSupport.layout(list);
        ListView rows = (ListView) list.findViewById(R.id.lv_select_list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (value.equals(text(rows.getChildAt(i).findViewById(R.id.tv_string_list_name)))) {
                // Clicking a row sets the result and finishes the list screen.
                rows.getChildAt(i).findViewById(R.id.ll_string_list_item).performClick();
            }
        }
        // The value is the failure message, so a label not found names itself.
        assertTrue(value, list.isFinishing());
        shadowOf(edit).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** The person answers the permission request with "allow". */
    private static void grant(Activity activity, String[] permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The callback is called directly, with 111 as the request code and a single granted
        // result.
        activity.onRequestPermissionsResult(111, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static long[] counts(DaoSession db) {
        return new long[]{db.getDbCountryDao().count(), db.getDbStateDao().count(), db.getDbTypeDao().count(),
                db.getDbPublicTypeDao().count(), db.getDbLodgingDao().count(), db.getDbReligionDao().count()};
    }

    private static File jpeg(File file, int colour) throws Exception {
        // A 40 by 40 solid-colour bitmap, compressed to JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // Creates the parent folders, since the crop output path may not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Robolectric's legacy graphics cannot decode a file Uri into an ImageView on SDK 35 (its
     * ImageDecoder has no such source), so the cropped avatar is shown from the file's bitmap.
     */
    @Implements(de.hdodenhof.circleimageview.CircleImageView.class)
    public static class FileUriImageView extends ShadowView {
        @RealObject
        private ImageView mReal;

        @Implementation
        public void setImageURI(Uri uri) {
            // Decodes the Uri's path as a file, so only file Uris can be shown this way.
            mReal.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fetches the URL with a plain GET and returns the whole body.
        InputStream in = new URL(url).openStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toByteArray();
    }

    private static SpHandler sp() {
        // The app's preference store, which every start call in a test shares.
        return SpHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
