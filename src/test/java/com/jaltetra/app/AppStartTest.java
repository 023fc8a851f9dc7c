package com.jaltetra.app;

import android.app.Activity;

import com.jaltetra.app.activity.LoginActivity;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app starts as Android starts it: the application registers for push and the manifest's
 * launcher is the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIsTheLoginScreenWithItsFields() throws Exception {
        AppTestSupport.startServer();
        Activity activity = AppStart.launch();
        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(AppStart.visibleTexts(activity.getWindow().getDecorView())
                .containsAll(java.util.Arrays.asList("邮箱/手机号", "密码", "登录", "注册账号", "忘记密码", "随便看看")));
        assertNotNull(PushAgent.getInstance(activity).getRegisterCallback());
    }
}
