/*
 * Exercises three custom views, each inside a fresh Robolectric Activity per test:
 * LoadMoreListView's load-more callback and loading flag, ToolBarView's attribute-driven layout
 * and default back, and PhotoGirdView's rows and click index. The list test relies on the two
 * static helpers at the end: layout for a fixed 480 by 800 pass, and drag for a synthetic upward
 * swipe followed by another pass.
 */
package com.jaltetra.app.view;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jaltetra.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The view rules that screens rest on: the load-more state, the tool bar's default back and its
 * layout attributes, and the photo grid's reset and click index. A plain Application keeps these
 * tests apart from the app's own start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewRulesTest {

    @Test
    public void loadMoreFiresOnceWhenScrolledToTheEndAndUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadMoreListView list = new LoadMoreListView(activity, null);
        // A one-element array lets the anonymous listener count calls in a variable the test
        // method can still read.
        final int[] calls = {0};
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                calls[0]++;
            }
        });
        List<String> items = new ArrayList<>();
        // Fifty rows overflow the 800-pixel list, so its end starts off screen and a drag has room
        // to scroll.
        for (int i = 0; i < 50; i++) {
            items.add("item " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        // Without a measure and layout pass the list has no size and no visible rows by which to
        // judge the end.
        layout(list);

        // Jumping near the end is no user scroll, so nothing fires.
        list.setSelection(45);
        layout(list);
        assertEquals(0, calls[0]);

        // One drag at the end fires the callback once and leaves the list marked as loading.
        drag(list);
        assertEquals(1, calls[0]);
        assertTrue(list.isLoadingMore());
        drag(list);
        assertEquals("no second call while loading", 1, calls[0]);

        // Only after onLoadMoreComplete clears that mark does a further drag fire again.
        list.onLoadMoreComplete();
        assertFalse(list.isLoadingMore());
        drag(list);
        assertEquals(2, calls[0]);
    }

    @Test
    public void toolBarBackFinishesByDefaultAndAttributesPickOperators() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolBarView plain = new ToolBarView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tbTitle, "标题").build());
        assertEquals("标题", plain.getTitle().getText().toString());
        assertEquals(View.VISIBLE, plain.getBack().getVisibility());
        assertEquals(View.GONE, plain.getOperator1().getVisibility());
        assertEquals(View.GONE, plain.getOperator2().getVisibility());
        plain.getBack().performClick();
        // The default back click finishes the host Activity, so the second case needs an Activity
        // of its own.
        assertTrue(activity.isFinishing());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // tbShowBack false hides back, and each operator given a drawable reference becomes
        // visible with that image.
        ToolBarView withOperators = new ToolBarView(other, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tbShowBack, "false")
                .addAttribute(R.attr.tbOperator1, "@mipmap/toolbar_add")
                .addAttribute(R.attr.tbOperator2, "@mipmap/toolbar_search").build());
        assertEquals(View.GONE, withOperators.getBack().getVisibility());
        assertEquals(View.VISIBLE, withOperators.getOperator1().getVisibility());
        assertNotNull(withOperators.getOperator1().getDrawable());
        assertEquals(View.VISIBLE, withOperators.getOperator2().getVisibility());
        // A caller's own back listener replaces the default finish.
        withOperators.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        withOperators.getBack().performClick();
        assertFalse(other.isFinishing());
    }

    @Test
    public void photoGridIsRebuiltOnEachListAndReportsTheTappedIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoGirdView grid = new PhotoGirdView(activity, null);
        final List<Integer> clicks = new ArrayList<>();
        grid.setUrlImageList(Arrays.asList("http://127.0.0.1:1/a.png", "http://127.0.0.1:1/b.png",
                "http://127.0.0.1:1/c.png", "http://127.0.0.1:1/d.png", "http://127.0.0.1:1/e.png"));
        // Five URLs make two row children, and below, two URLs make one, which puts a row at three
        // or four images.
        assertEquals(2, grid.getChildCount());

        grid.setUrlImageList(Arrays.asList("http://127.0.0.1:1/x.png", "http://127.0.0.1:1/y.png"));
        // The listener is set after the rows are built, yet the clicks below reach it, so rows
        // must look it up at click time.
        grid.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                clicks.add(index);
            }
        });
        assertEquals(1, grid.getChildCount());
        LinearLayout row = (LinearLayout) grid.getChildAt(0);
        // Indexes come back in click order and count within the current list: the second image
        // gives 1, the first gives 0.
        row.getChildAt(1).performClick();
        row.getChildAt(0).performClick();
        assertEquals(Arrays.asList(1, 0), clicks);
    }

    /**
     * EXACTLY specs force 480 by 800 whatever the content, and layout then places the view at the
     * origin.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** A finger drag upwards across the list, as a user scrolls towards the end. */
    private static void drag(View list) {
        // All events share one down time, which marks them as a single gesture; event times rise
        // as y falls.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, 700, 0));
        // Twelve moves run from y 650 to 100 in 50-pixel steps, 50 to 600 ms after the down at
        // 700, making a 600-pixel upward swipe.
        for (int y = 650; y >= 100; y -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 700 - y, MotionEvent.ACTION_MOVE, 240, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 240, 100, 0));
        layout(list);
    }
}
