/*
 * Robolectric tests that build MainActivity and SchoolDetailActivity, tap their views as a user
 * would, and check three things: the intents they start, the texts they show and the compare rows
 * stored in the local database. setUp starts the server through AppTestSupport before each test,
 * so the detail screen's loads and favourite changes have a server to reach. openMain and
 * openDetail take each activity through its whole start-up. openDetail also blocks until the
 * detail scroll view turns visible, which these tests use as the sign that the school's data has
 * been shown. Started screens are read from the activity's shadow, not launched.
 */
package com.jaltetra.app.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jaltetra.app.AppTestSupport;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.ApplyListActivity;
import com.jaltetra.app.activity.LoginInnerActivity;
import com.jaltetra.app.activity.MainActivity;
import com.jaltetra.app.activity.SchoolDetailActivity;
import com.jaltetra.app.activity.SchoolListActivity;
import com.jaltetra.app.activity.SearchActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DbCompareDao;
import com.jaltetra.app.model.Category;
import com.jaltetra.app.utils.SpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page's entries and the school detail screen, driven as a person would against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolScreensTest {

    /**
     * Runs before every test, so each test's network calls go to a running server.
     */
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    private Activity openMain() {
        // setup() drives create, start, resume and visible, so the home views exist and are laid
        // out before a test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Activity openDetail(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchoolDetailActivity.class);
        // The school to show travels in the "school_uid" extra, for example "s-1001".
        intent.putExtra("school_uid", uid);
        final Activity detail = Robolectric.buildActivity(SchoolDetailActivity.class, intent).setup().get();
        // Loading is asynchronous, so this polls until the scroll view is visible; without the
        // wait, checks on the detail texts could run before they are filled in.
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.sv_school_detail).getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    @Test
    public void homeCategoryTileOpensSchoolListOfThatCategory() {
        Activity main = openMain();
        GridView grid = (GridView) main.findViewById(R.id.gv_home_category);
        // Child 1 is the second tile, and performItemClick is given the same position 1, so the
        // title checked and the item clicked belong to the same tile.
        View tile = grid.getChildAt(1);
        assertEquals("麻州", ((TextView) tile.findViewById(R.id.tv_home_category_title)).getText().toString());

        grid.performItemClick(tile, 1, grid.getItemIdAtPosition(1));

        // The shadow records the started intent instead of really opening SchoolListActivity, so
        // the extras can be read here.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SchoolListActivity.class.getName(), started.getComponent().getClassName());
        // The category arrives as a Serializable extra under "category"; both its title and its
        // background resource must match the tapped tile.
        Category category = (Category) started.getExtras().getSerializable("category");
        assertEquals("麻州", category.getChineseTitle());
        assertEquals(R.mipmap.category_ma, category.getBackgroundId());
    }

    @Test
    public void homeSearchBarOpensSearch() {
        Activity main = openMain();
        AppTestSupport.click(main, R.id.ll_home_search);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void homeApplicationsSendsGuestToLogin() {
        Activity main = openMain();
        AppTestSupport.click(main, R.id.ll_home_apply);

        // A guest's tap should go through startActivityForResult with request code 1001, so the
        // for-result queue is read, not the plain one.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginInnerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);
    }

    @Test
    public void homeApplicationsOpenForUserAndClearTheMark() {
        AppTestSupport.login(AppTestSupport.PERSONAL);
        Context context = RuntimeEnvironment.getApplication();
        // The flag is set before the main screen is built, so the new-applications dot shows from
        // creation; the tap must then open the list and also clear both the flag and the dot.
        SpHandler.getInstance(context).putBoolean("apply_mark", true);

        Activity main = openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_home_apply_new).getVisibility());

        AppTestSupport.click(main, R.id.ll_home_apply);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplyListActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(SpHandler.getInstance(context).getBoolean("apply_mark"));
        assertEquals(View.GONE, main.findViewById(R.id.v_home_apply_new).getVisibility());
    }

    @Test
    public void detailShowsTheSchoolFromTheServer() {
        Activity detail = openDetail("s-1001");
        assertEquals("枫岭中学", ((TextView) detail.findViewById(R.id.tv_school_detail_chs)).getText().toString());
        assertEquals("Maple Ridge Academy", ((TextView) detail.findViewById(R.id.tv_school_detail_eng)).getText().toString());
    }

    @Test
    public void detailFavouriteTogglesOnTheServer() {
        AppTestSupport.login(AppTestSupport.PERSONAL);
        final Activity detail = openDetail("s-1004");
        final TextView favorite = (TextView) detail.findViewById(R.id.tv_school_detail_favorite);
        assertEquals("收藏", favorite.getText().toString());

        // The favourite change is confirmed by the server asynchronously, so the test waits for
        // the label's selected state before it reads the result code set for the caller.
        favorite.performClick();
        AppTestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favorite.isSelected();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // The server keeps it: the school opened again shows the favourite.
        Activity again = openDetail("s-1004");
        // A second detail screen for the same uid loads the school again, so this label shows what
        // the server now holds rather than the first screen's local state.
        assertEquals("已收藏", ((TextView) again.findViewById(R.id.tv_school_detail_favorite)).getText().toString());
    }

    @Test
    public void detailAddToCompareStoresOneRow() {
        Activity detail = openDetail("s-1002");
        // Two taps must still leave one row: the query counts rows for this uid, and dao.count()
        // shows that no row for another school was added.
        AppTestSupport.click(detail, R.id.tv_school_detail_compare);
        AppTestSupport.click(detail, R.id.tv_school_detail_compare);

        DbCompareDao dao = SchoolApplication.getDaoSession().getDbCompareDao();
        assertEquals(1, dao.queryBuilder().where(DbCompareDao.Properties.School_uid.eq("s-1002")).list().size());
        assertEquals(1, dao.count());
        assertEquals("港山中学", dao.loadAll().get(0).getSchool_name_zh());
    }
}
