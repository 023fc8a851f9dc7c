/*
 * Runs the Launch test through JUnitCore from a plain main, so the Robolectric runner builds the
 * Android environment that a bare JVM lacks. The test starts StubServer and resolves and starts
 * the launcher activity. It then walks the decor view tree with visibleTexts to print what is on
 * screen, lays the screen out at 480x800 and draws it into a bitmap of the same size, saved as a
 * PNG. The exit status tells a calling script whether all of that succeeded.
 */
package com.jaltetra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start: starts the stand-in server, then the app under Robolectric as Android starts
 * it (the manifest's application class, then the activity that answers MAIN/LAUNCHER), prints the
 * texts that screen shows and writes a picture of it to target/start-screen.png.
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Resolves the launcher activity from the manifest and starts it, as the home screen would. */
    public static Activity launch() throws ClassNotFoundException {
        // Limiting the intent to this app's package keeps launcher activities of other installed
        // packages from being resolved.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when the manifest declares no matching activity, and the
        // next line then throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The MAIN intent is passed on, so the activity's getIntent() sees what a home screen
        // would send; setup() drives it through create, start, resume and visible.
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    /** The texts and hints of the views that are shown, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false if this view or any ancestor is not visible, so hidden rows drop out
        // even though their children are still walked below.
        if (view.isShown() && view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is used only when the text is empty, e.g. an empty password field yields
            // its hint.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Native graphics mode makes draw() render real pixels into the Bitmap rather than leaving it
     * blank.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void start() throws Exception {
            StubServer.start();
            Activity activity = launch();
            View root = activity.getWindow().getDecorView();
            System.out.println("Started " + activity.getClass().getName() + ", showing:");
            for (String text : visibleTexts(root)) {
                System.out.println("  " + text);
            }
            // Measured and laid out at the bitmap's own 480x800, so the drawing fills the picture.
            AppTestSupport.layout(activity);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            // Creates target/ when absent; the result is ignored when it already exists.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless; the quality argument has no effect for it.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        }
    }
}
