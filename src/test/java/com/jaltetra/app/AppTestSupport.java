package com.jaltetra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jaltetra.app.activity.LoginActivity;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.SpHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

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
     */
    public static void startServer() {
        StubServer.start();
        StubServer.reset();
        try {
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

    /** Presses a view found by id. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
    }
}
