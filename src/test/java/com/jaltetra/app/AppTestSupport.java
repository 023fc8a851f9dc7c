package com.jaltetra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.jaltetra.app.activity.LoginActivity;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers shared by the screen tests: the stand-in server, waiting for Volley's answers on the
 * main looper, and logging in through the app's own login screen.
 */
public class AppTestSupport {

    public static final String PERSONAL = "family@example.com";
    public static final String ADMIN = "admin@agency.com";
    public static final String STAFF = "staff@agency.com";
    public static final String PASSWORD = "123456";

    /**
     * Starts the stand-in server once and reseeds its data. SpHandler keeps the preferences of the
     * first Application it saw, and Robolectric makes a new one per test, so it is let go here too.
     * The last test's requests still in flight are cancelled, so their answers (401 once the data
     * is reseeded) are not delivered into this test.
     */
    public static void startServer() {
        StubServer.start();
        StubServer.reset();
        try {
            Field queue = HttpUtil.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            if (queue.get(null) != null) {
                ((RequestQueue) queue.get(null)).cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
            }
            Field instance = SpHandler.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests in flight finish: idles the main looper for the given time. */
    public static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through LoginActivity, as a person would, and waits until the user is stored. */
    public static void login(String account) {
        // An earlier session is dropped first, as logout does, so the wait below is for this one.
        SpHandler.getInstance(RuntimeEnvironment.getApplication()).putString("token", "");
        SpHandler.getInstance(RuntimeEnvironment.getApplication()).putString("user_uid", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(PASSWORD);
        login.findViewById(R.id.tv_login).performClick();
        final Context context = RuntimeEnvironment.getApplication();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ComUtil.isLogin(context);
            }
        });
    }

    /** Turns the phone's network on or off; HttpUtil sends nothing while it is off. */
    public static void network(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(on);
    }

    /** Presses a view found by id. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
    }

    /** Waits until the activity has finished. */
    public static void waitFinished(Activity activity) {
        waitUntil(() -> activity.isFinishing());
    }

    /** Waits until the activity starts the given screen, passing over anything else it started. */
    public static Intent nextStarted(final Activity activity, final Class<?> target) {
        final Intent[] found = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null
                            && intent.getComponent().getClassName().equals(target.getName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Lays the screen out as a 480x800 phone would, so lists make their rows. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    // Driving screens as a person would: the screen started next and its result, list rows, forms,
    // the app's list and alert dialogs, pulling and scrolling lists.

    /** Presses a form's row, then the label in the ListSelectActivity it opens; returns the labels offered. */
    public static List<String> pick(Activity form, int rowId, String label) {
        click(form, rowId);
        Activity select = openNext(form);
        ListView lv = list(select, R.id.lv_select_list_view);
        List<String> labels = texts(lv, R.id.tv_string_list_name);
        row(lv, labels.indexOf(label)).findViewById(R.id.ll_string_list_item).performClick();
        returnResult(form, select);
        return labels;
    }

    /** Presses the label in the PublicListDialog shown last; returns the labels offered. */
    public static List<String> choose(String label) {
        List<String> labels = dialogTexts();
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_list);
        int i = labels.indexOf(label);
        lv.performItemClick(row(lv, i), i, i);
        return labels;
    }

    /** The labels of the PublicListDialog shown last (none while another dialog is on top). */
    public static List<String> dialogTexts() {
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_list);
        return lv == null ? new ArrayList<>() : texts(lv, R.id.tv_dialog_list_item);
    }

    /** Presses a button of the dialog shown last. */
    public static void dialogPress(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The message of the PublicAlertDialog shown last. */
    public static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_alert_content);
    }

    /** Waits for the toast. */
    public static void toast(String message) {
        waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the text into the field, replacing what was there. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Builds and shows the screen the activity started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished screen's result back to the one that started it. */
    public static void returnResult(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A list row as its adapter makes it (not attached: press it, but not long). */
    public static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /** The adapter's rows without headers and footers. */
    public static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Row by row, the texts of the views with these ids that the row holds. */
    public static List<String> texts(ListView lv, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(lv); i++) {
            texts.addAll(texts(row(lv, i), ids));
        }
        return texts;
    }

    /** The texts of the views with these ids that the view holds. */
    public static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            if (root.findViewById(id) != null) {
                texts.add(text(root, id));
            }
        }
        return texts;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The tool bar's title. */
    public static String title(Activity activity) {
        return text(activity, R.id.tv_tip);
    }

    /** The app's server_url, where the stand-in listens. */
    public static String server() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    /**
     * A finger pulling the list in swipe_container down shows the spinner; the widget reports the
     * refresh to the activity once its animation settles, which view animations never do here, so
     * that call is made.
     */
    public static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        drag(swipe, 10, swipe.getHeight() * 0.9f);
        assertTrue(swipe.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
    }

    /** A finger drawing the list up from its end, as a person scrolls for more. */
    public static void scrollToEnd(ListView lv) {
        lv.setSelection(rows(lv) - 1);
        drag(lv, lv.getHeight() * 0.9f, lv.getHeight() * 0.1f);
    }

    /** A finger drawn down or up over the view, between the two heights. */
    public static void drag(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            float y = from + (to - from) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** Sends a request straight to the stand-in as the logged-in user, as from another device. */
    public static void send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization",
                "Bearer " + SpHandler.getInstance(RuntimeEnvironment.getApplication()).getString("token"));
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    public static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The row as laid out in the list, where it can be pressed long. */
    public static View shown(ListView lv, int position) {
        settle(50);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Presses the tool bar's save and expects the form to refuse with the message. */
    public static void save(Activity form, String message) {
        click(form, R.id.iv_operator1);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    /** The stand-in's records of one kind (its in-memory store), changed in place to set up a case. */
    @SuppressWarnings("unchecked")
    public static List<JsonObject> seeded(String kind) {
        try {
            Field field = StubServer.class.getDeclaredField("sStore");
            field.setAccessible(true);
            Object store = field.get(null);
            (field = store.getClass().getDeclaredField(kind)).setAccessible(true);
            return (List<JsonObject>) field.get(store);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's record of one kind with the given id. */
    public static JsonObject seeded(String kind, long id) {
        for (JsonObject record : seeded(kind)) {
            if (record.get("id").getAsLong() == id) {
                return record;
            }
        }
        throw new AssertionError("no " + kind + " " + id);
    }
}
