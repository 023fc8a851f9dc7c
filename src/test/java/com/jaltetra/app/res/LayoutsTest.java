/*
 * Inflates every layout in R.layout under Robolectric and walks each inflated tree, checking that
 * each view carrying an app id is an instance of every class the main sources cast that id to
 * after findViewById. castsBySourceCode builds the id-to-classes map once, scanning src/main/java
 * with two regexes and resolving simple names through resolve. check recurses over each tree,
 * fails on a wrong type, and records the ids it meets in a set shared across layouts. After the
 * last layout, any cast id that appeared in no layout fails the test.
 */
package com.jaltetra.app.res;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltetra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Every layout inflates, and each view that the code casts after findViewById has the type the code
 * casts it to. The casts are read from the app's own sources, so the expectations follow the code.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Group 1 is the qualified name and group 2 the simple name: "import android.widget.TextView;"
     * gives TextView → android.widget.TextView. Wildcard and static imports don't match, so their
     * names fall through to resolve's fixed packages.
     */
    private static final Pattern IMPORT = Pattern.compile("import ([\\w.]+\\.(\\w+));");
    /**
     * Matches a simple-name cast placed directly before findViewById(R.id.x), bare or after a
     * receiver chain such as view. or getView().; group 1 is the class and group 2 the id name.
     */
    private static final Pattern CAST = Pattern.compile(
            "\\(\\s*([A-Z]\\w*)\\s*\\)\\s*(?:[\\w.()]+\\.)?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

    @Test
    public void everyLayoutInflatesWithTheViewTypesTheCodeCasts() throws Exception {
        Map<String, Set<Class<?>>> casts = castsBySourceCode();
        // Guards against a scan that finds almost nothing, which would let every later check pass;
        // the count is of distinct id names, not of cast sites.
        assertTrue(casts.size() > 150);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Set<String> seen = new HashSet<>();
        for (Field layout : R.layout.class.getFields()) {
            // Attached to a parent, so that <merge> layouts inflate too.
            View root = new FrameLayout(activity);
            try {
                LayoutInflater.from(activity).inflate(layout.getInt(null), (ViewGroup) root, true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + layout.getName() + " does not inflate", e);
            }
            check(layout.getName(), root, casts, seen);
        }
        // What remains are ids that some source casts but that no layout contains.
        casts.keySet().removeAll(seen);
        assertTrue("cast ids found in no layout: " + casts.keySet(), casts.isEmpty());
    }

    private static void check(String layout, View view, Map<String, Set<Class<?>>> casts, Set<String> seen) {
        // Only ids whose top byte is 0x7f, the app package's own resources, are named and checked;
        // framework ids carry another package byte and are skipped.
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            // Ids that no source casts are checked against an empty set but are still recorded as
            // seen.
            for (Class<?> type : casts.getOrDefault(name, new HashSet<Class<?>>())) {
                if (!type.isInstance(view)) {
                    fail(layout + ": " + name + " is " + view.getClass().getName() + ", cast to " + type.getName());
                }
            }
            seen.add(name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(layout, ((ViewGroup) view).getChildAt(i), casts, seen);
            }
        }
    }

    /** id name → the classes the sources cast it to after findViewById. */
    private static Map<String, Set<Class<?>>> castsBySourceCode() throws IOException {
        Map<String, Set<Class<?>>> casts = new HashMap<>();
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        List<Path> sources = Files.walk(Paths.get("src/main/java"))
                .filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        for (Path source : sources) {
            String code = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
            // Imports are collected per file, so a simple name resolves against the file whose
            // cast used it.
            Map<String, String> imports = new HashMap<>();
            Matcher m = IMPORT.matcher(code);
            while (m.find()) {
                imports.put(m.group(2), m.group(1));
            }
            m = CAST.matcher(code);
            while (m.find()) {
                // One id can collect several classes from different files, and check then requires
                // the view to be an instance of each of them.
                casts.computeIfAbsent(m.group(2), k -> new HashSet<>()).add(resolve(m.group(1), imports));
            }
        }
        return casts;
    }

    private static Class<?> resolve(String simpleName, Map<String, String> imports) {
        // Tried in order: the file's explicit import, then android.widget, android.view and the
        // app's view package; an unimported ImageView resolves to android.widget.ImageView.
        String[] candidates = {imports.get(simpleName), "android.widget." + simpleName,
                "android.view." + simpleName, "com.jaltetra.app.view." + simpleName};
        for (String candidate : candidates) {
            try {
                if (candidate != null) {
                    return Class.forName(candidate);
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Reached when no candidate loads, so an unknown name fails the test instead of being
        // dropped.
        throw new AssertionError("cannot resolve " + simpleName);
    }
}
