/*
 * Robolectric tests that drive the search, school list, favourites and school detail screens
 * through clicks and typing, asserting on shown texts, started intents and dialogs, and then check
 * the Filter/Search query string and paging rules directly. setUp starts the server each screen
 * loads from before any activity is built. Most tests build one activity, act on it, then follow
 * the intent it started with open, which builds the next screen from that same intent so its
 * extras carry over. Several tests edit the objects returned by seeded, such as adding copied
 * schools, before the first screen loads, so that the lists they open see the changed data.
 */
package com.jaltetra.app.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltetra.app.AppStart;
import com.jaltetra.app.activity.*;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.model.search.Filter;
import com.jaltetra.app.model.search.Search;
import com.jaltetra.app.utils.DataBaseUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.LoadMoreListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;


import static com.jaltetra.app.AppTestSupport.*;
import static com.jaltetra.app.R.id.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding a school and acting on it (issue 8): each job driven through the app's screens against the
 * stand-in server, then the rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolJobsTest {

    @Before
    public void setUp() {
        // Runs before every test and ahead of any activity, since every screen below loads its
        // data over the network.
        startServer();
    }

    // ---- search

    @Test
    public void suggestionsFollowTheNameAsItIsTyped() {
        // Four academies match the fragment, in this order; clearing the field must empty the list
        // at once, because the row count is asserted without waiting.
        SearchActivity search = search("Acad");
        assertEquals(asList("Maple Ridge Academy", "Princeton Grove Academy", "Sunshine Coast Academy", "Golden Gate Academy"),
                suggestions(search));
        type(search, et_search, "");
        assertEquals(0, rows(list(search, lv_school_list_fast)));
    }

    @Test
    public void suggestionsShowTheNamesInTheLanguageThatMatched() {
        // A Chinese fragment yields the Chinese names, and a Latin one switches the same list to
        // the English name.
        SearchActivity search = search("中学");
        assertEquals(asList("枫岭中学", "港山中学", "普林斯林中学", "切萨皮克湾中学", "阳光海岸中学", "金门中学"), suggestions(search));
        type(search, et_search, "Harbor");
        waitUntil(() -> suggestions(search).equals(asList("Harbor Hill School")));
    }

    @Test
    public void aNewKeystrokeCancelsThePreviousSuggestionRequest() {
        // An empty string skips search's wait, so the observer is registered before any
        // suggestions arrive.
        SearchActivity search = search("");
        int[] changes = new int[1];
        list(search, lv_school_list_fast).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Two queries typed back to back; only the second one's answer may ever reach the adapter.
        type(search, et_search, "Harbor");
        type(search, et_search, "湖畔");
        waitUntil(() -> rows(list(search, lv_school_list_fast)) > 0);
        // Leaves time for a late answer to the first query, so that the single counted change
        // proves it never arrived.
        settle(300);
        assertEquals(asList("湖畔预科学校"), suggestions(search));
        assertEquals(1, changes[0]);
    }

    @Test
    public void aNameWithNoSchoolEmptiesTheSuggestions() {
        // Both screens share the ids et_search and lv_school_list_fast, so the same steps run
        // against each.
        for (Class<? extends Activity> screen : asList(SearchActivity.class, SearchSelectActivity.class)) {
            Activity search = Robolectric.buildActivity(screen).setup().get();
            type(search, et_search, "Gate");
            waitUntil(() -> suggestions(search).equals(asList("Golden Gate Academy")));
            type(search, et_search, "Oxford");
            waitUntil(() -> rows(list(search, lv_school_list_fast)) == 0);
        }
    }

    @Test
    public void aSuggestionOpensTheSchool() {
        SearchActivity search = search("港山");
        row(list(search, lv_school_list_fast), 0).performClick();
        // The first suggestion for 港山 is school s-1002, handed on in the "school_uid" extra.
        assertEquals("s-1002", nextStarted(search, SchoolDetailActivity.class).getStringExtra("school_uid"));
    }

    @Test
    public void searchKeyOpensTheKeywordsListWithTheCountInTheTitle() {
        SearchActivity search = search("Academy");
        ((EditText) search.findViewById(et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SchoolListActivity list = loaded(open(search, SchoolListActivity.class));
        // The title is the keyword followed by the hit count, here 4, which matches the 4 rows
        // shown.
        assertEquals("Academy(4所)", title(list));
        assertEquals(4, rows(list(list, lv_school_list)));
        // Leaving the list closes the search as well.
        list.onBackPressed();
        // The list's result is delivered back to the search, and that is what makes the search
        // finish.
        returnResult(search, list);
        assertTrue(search.isFinishing());
    }

    @Test
    public void cancelClosesTheSearch() {
        SearchActivity search = search("");
        click(search, tv_cancel);
        assertTrue(search.isFinishing());
    }

    // ---- school list

    @Test
    public void categoryListAppliesItsPresetAndLocksIt() {
        // Tile 1 is Massachusetts: the list opens with country and state preset and with both of
        // those filter rows disabled.
        SchoolListActivity list = category(1);
        assertEquals("麻州", title(list));
        assertEquals("3所学校", text(list, tv_banner_category_count));
        assertEquals(asList("枫岭中学", "港山中学", "东北理工学院"), schools(list));
        assertEquals(asList("美国", "马萨诸塞州"), asList(text(list, tv_filter_country), text(list, tv_filter_state)));
        assertFalse(list.findViewById(ll_filter_country).isEnabled());
        assertFalse(list.findViewById(ll_filter_state).isEnabled());
    }

    @Test
    public void aListReplyThatCannotBeReadOffersTheRetry() {
        // The first seeded school's Chinese name becomes an array, so the list reply cannot be
        // read; the test relies on the server answering from these same objects.
        JsonObject name = seeded("schools").get(0).getAsJsonObject("name");
        JsonElement chinese = name.get("zh_CN");
        name.add("zh_CN", new JsonArray());
        SchoolListActivity list = category(0);
        assertEquals("加载失败，点击重试", text(list, empty_view_text));
        // The name is restored before the retry, so the second load succeeds.
        name.add("zh_CN", chinese);
        click(list, empty_view_text);
        waitUntil(() -> rows(list(list, lv_school_list)) > 0);
    }

    @Test
    public void loadMoreFetchesTwentyAPageUntilTheLast() throws Exception {
        // Ten copies of s-1005 plus the 12 schools of tile 0 make 22: a first page of 20 rows and
        // a last page of 2.
        addSchools("s-1005", 10, false);
        SchoolListActivity list = category(0);
        LoadMoreListView lv = (LoadMoreListView) list(list, lv_school_list);
        assertEquals("22所学校", text(list, tv_banner_category_count));
        assertEquals(20, rows(lv));
        dragAll(lv, true);
        waitUntil(() -> rows(lv) == 22);
        // On the last page nothing more is asked for; only the loading ends.
        dragAll(lv, true);
        assertFalse(lv.isLoadingMore());
        // Gives a stray request time to land, so the unchanged 22 proves none was made.
        settle(200);
        assertEquals(22, rows(lv));
    }

    @Test
    public void filterDrawerAppliesThePicksAndBoxesOnOk() {
        SchoolListActivity list = category(0);
        DrawerLayout drawer = (DrawerLayout) list.findViewById(drawer_layout);
        // iv_operator1 opens the filter drawer, and frames lets its open animation run before
        // isDrawerOpen is checked.
        click(list, iv_operator1);
        frames(list);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // The state row needs a country first, so tapping it alone only shows a toast.
        click(list, ll_filter_state);
        assertEquals("请先选择国家", ShadowToast.getTextOfLatestToast());

        pick(list, ll_filter_country, "美国");
        pick(list, ll_filter_state, "纽约州");
        assertEquals(asList("美国", "纽约州"), asList(text(list, tv_filter_country), text(list, tv_filter_state)));
        ((CheckBox) list.findViewById(cb_filter_esl)).setChecked(true);
        ((CheckBox) list.findViewById(cb_filter_language)).setChecked(true);
        // The picks and both boxes take effect only on OK, which narrows the list to a single New
        // York school.
        click(list, btn_filter_ok);
        waitUntil(() -> schools(list).equals(asList("哈德逊谷高中")));
        assertEquals("1所学校", text(list, tv_banner_category_count));
        // Runs the closing animation so the drawer is fully shut before the assertion.
        frames(list);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void listSelectReturnsThePickedRowAsSelectResult() {
        SchoolListActivity list = category(0);
        click(list, ll_filter_religion);
        ListSelectActivity select = open(list, ListSelectActivity.class);
        assertEquals("宗教", title(select));
        assertEquals(asList("不限", "无宗教", "基督教", "天主教", "耶稣教", "路德教", "其他宗教"),
                texts(list(select, lv_select_list_view), tv_string_list_name));

        // Row 2 is the third option; the result carries the tag ll_filter_religion, index 2, key 2
        // and the text in the field named vaule.
        row(list(select, lv_select_list_view), 2).performClick();
        SelectResult result = (SelectResult) shadowOf(select).getResultIntent().getSerializableExtra("selectResult");
        assertEquals(asList(ll_filter_religion, 2, 2, "基督教"), asList(result.tag, result.index, result.key, result.vaule));
        // Delivering the result back to the list is what writes the pick into the religion row.
        returnResult(list, select);
        assertEquals("基督教", text(list, tv_filter_religion));
    }

    @Test
    public void clearResetsTheDrawerButKeepsTheCategoryPreset() {
        // Tile 1 presets Massachusetts; picking 大学 with AP matches none of its 3 schools.
        SchoolListActivity list = category(1);
        pick(list, ll_filter_phase, "大学");
        ((CheckBox) list.findViewById(cb_filter_ap)).setChecked(true);
        click(list, btn_filter_ok);
        waitUntil(() -> rows(list(list, lv_school_list)) == 0);

        // Clear resets phase and the AP box but keeps the state preset, so OK brings the 3 schools
        // back.
        click(list, btn_filter_clear);
        assertEquals("不限", text(list, tv_filter_phase));
        assertFalse(((CheckBox) list.findViewById(cb_filter_ap)).isChecked());
        assertEquals("马萨诸塞州", text(list, tv_filter_state));
        click(list, btn_filter_ok);
        waitUntil(() -> rows(list(list, lv_school_list)) == 3);
    }

    @Test
    public void searchButtonOpensTheSearch() {
        SchoolListActivity list = category(0);
        click(list, iv_operator2);
        nextStarted(list, SearchActivity.class);
    }

    @Test
    public void emptyViewRetriesTheLoad() {
        // The network is off before the list is built, so the very first load fails and the empty
        // view offers the retry.
        network(false);
        Intent intent = new Intent(getApplication(), SchoolListActivity.class).putExtra("keyword", "Hill");
        SchoolListActivity list = Robolectric.buildActivity(SchoolListActivity.class, intent).setup().get();
        assertTrue(list.findViewById(empty_view_text).isShown());
        assertEquals("加载失败，点击重试", text(list, empty_view_text));

        network(true);
        click(list, empty_view_text);
        waitUntil(() -> schools(list).equals(asList("港山中学")));
        assertEquals("Hill(1所)", title(list));
    }

    @Test
    public void aFailedReloadAfterAnEmptyAnswerOffersTheRetry() {
        // Both lists first answer empty, the keyword Oxford matching no school and this user
        // having no favourites; a refresh that fails must replace those empty texts with the retry
        // text.
        login(STAFF);
        Intent intent = new Intent(getApplication(), SchoolListActivity.class).putExtra("keyword", "Oxford");
        Activity schools = Robolectric.buildActivity(SchoolListActivity.class, intent).setup().get();
        Activity favorites = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        waitUntil(() -> text(schools, empty_view_text).equals("无学校") && text(favorites, empty_view_text).equals("无收藏学校"));
        network(false);
        for (Activity list : asList(schools, favorites)) {
            pullToRefresh(list);
            assertEquals("加载失败，点击重试", text(list, empty_view_text));
        }
    }

    // ---- favourites

    @Test
    public void favouriteRemovedAfterLongPressAndTheMinePageFollows() {
        // This user has two favourites; the main screen stays alive throughout, so its count must
        // drop from 2 to 1 without being reopened.
        login(PERSONAL);
        MainActivity main = startMain();
        click(main, btn_main_mine);
        waitUntil(() -> "2".equals(text(main, tv_mine_favorite)));
        click(main, ll_mine_favorite);
        FavoriteListActivity favorites = open(main, FavoriteListActivity.class);
        ListView lv = list(favorites, lv_favorite_list);
        waitUntil(() -> texts(lv, tv_school_list_chs).equals(asList("枫岭中学", "湖畔预科学校")));

        shown(lv, 0).performLongClick();
        confirm("是否要删除这条收藏？");
        waitUntil(() -> texts(lv, tv_school_list_chs).equals(asList("湖畔预科学校")));
        waitUntil(() -> "1".equals(text(main, tv_mine_favorite)));
    }

    // ---- school detail

    @Test
    public void compareListRemovesASchoolAfterConfirming() {
        // Two details add s-1001 and s-1002 to the compare list, which the compare screen then
        // shows.
        click(detail("s-1001"), tv_school_detail_compare);
        SchoolDetailActivity detail = detail("s-1002");
        click(detail, tv_school_detail_compare);
        click(detail, tv_school_detail_compare_list);
        CompareListActivity compare = open(detail, CompareListActivity.class);
        ListView lv = list(compare, lv_compare_list);
        assertEquals(asList("枫岭中学", "港山中学"), texts(lv, tv_compare_list_chs));
        assertEquals("开始对比(2)", text(compare, tv_school_do_compare));

        // A tap followed by confirming removes a school; the button's count follows, and at 0 the
        // button is disabled.
        row(lv, 1).performClick();
        confirm("是否要删除这所学校？");
        assertEquals(asList("枫岭中学"), texts(lv, tv_compare_list_chs));
        assertEquals("开始对比(1)", text(compare, tv_school_do_compare));
        row(lv, 0).performClick();
        confirm("是否要删除这所学校？");
        assertEquals("开始对比(0)", text(compare, tv_school_do_compare));
        assertFalse(compare.findViewById(tv_school_do_compare).isEnabled());
        // Back on the detail, the school is no longer marked as added.
        compare.onBackPressed();
        // Returning from the compare screen makes the detail show the add label for s-1002 again.
        returnResult(detail, compare);
        assertEquals("加入对比", text(detail, tv_school_detail_compare));
    }

    @Test
    public void compareButtonOpensTheTableWithAColumnPerSchool() {
        // s-1003 and s-1005 are compared, and the table holds each school's name beside the row
        // labels.
        click(detail("s-1003"), tv_school_detail_compare);
        SchoolDetailActivity detail = detail("s-1005");
        click(detail, tv_school_detail_compare);
        click(detail, tv_school_detail_compare_list);
        CompareListActivity compare = open(detail, CompareListActivity.class);
        click(compare, tv_school_do_compare);
        List<String> table = screen(open(compare, CompareActivity.class));
        assertTrue(table.toString(), table.containsAll(asList("学校名称", "湖畔预科学校", "普林斯林中学", "学校性质", "私立学校")));
    }

    @Test
    public void detailShareHandsTheSchoolToTheShareSheet() {
        SchoolDetailActivity detail = detail("s-1001");
        click(detail, iv_operator1);
        // The detail starts a chooser whose EXTRA_INTENT is the send intent: subject is the name,
        // text is the description followed by the website.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("枫岭中学", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("枫岭中学是一所私立学校，以升学准备见长。 http://www.school1.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void photoListPlaysVideosAndOpensThePreviewWithItsTitle() {
        PhotoListActivity photos = photos();
        assertEquals(asList("图片(2)", "视频(1)"), asList(text(photos, tv_photo_count), text(photos, tv_video_count)));
        cell(photos, ll_image_gird_video, 0).performClick();
        Intent video = shadowOf(photos).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "video/*"), asList(video.getAction(), video.getType()));
        assertTrue(video.getDataString().endsWith("/files/campus.mp4"));

        cell(photos, ll_image_gird_photo, 1).performClick();
        PhotoPreviewActivity preview = open(photos, PhotoPreviewActivity.class);
        // The title is the 1-based position over the total: photo index 1 shows 2/2, and paging to
        // 0 shows 1/2.
        assertEquals("2/2", title(preview));
        ((ViewPager) preview.findViewById(photo_preview_view_pager)).setCurrentItem(0);
        assertEquals("1/2", title(preview));

        // On a phone without a video player the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        cell(photos, ll_image_gird_video, 0).performClick();
        assertFalse(photos.isFinishing());
    }

    @Test
    public void tapOnThePhotoClosesThePreview() {
        PhotoPreviewActivity preview = preview();
        ImageView photo = (ImageView) preview.findViewById(iv_photo_preview_item);
        waitUntil(() -> photo.getDrawable() != null);
        // The same start and end point make a tap with no movement; the second of idling lets a
        // delayed close run.
        drag(photo, photo.getHeight() / 2f, photo.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void shareHandsThePhotoToTheShareSheet() {
        PhotoPreviewActivity preview = preview();
        // Granted beforehand, so the share goes ahead without asking for the permission.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(preview, iv_operator1);
        waitUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(asList(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "image/*"),
                asList(chooser.getAction(), send.getAction(), send.getType()));
    }

    @Test
    public void saveWritesThePhotoAfterTheStoragePermission() {
        PhotoPreviewActivity preview = preview();
        // Saving first asks for storage permission and writes nothing until it is granted.
        click(preview, iv_operator2);
        String[] asked = shadowOf(preview).getLastRequestedPermission().requestedPermissions;
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(asked));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jaltetra");
        assertFalse(dir.exists());

        shadowOf(getApplication()).grantPermissions(asked);
        // The 0 in the results array is PackageManager.PERMISSION_GRANTED, so the activity goes on
        // to save the photo.
        preview.onRequestPermissionsResult(222, asked, new int[]{0});
        toast("保存成功");
        // Exactly one file lands in Pictures/Jaltetra.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void admissionsPerAgencyHideTheFeeFromAPersonalUser() {
        // A personal user sees each agency's terms and requirements but no fee.
        login(PERSONAL);
        SchoolDetailActivity detail = detail("s-1001");
        click(detail, tv_school_detail_recruit);
        RecruitActivity recruit = open(detail, RecruitActivity.class);
        List<String> texts = screen(recruit);
        assertTrue(texts.toString(), texts.containsAll(asList("启航留学", "春季招生", "托福80分以上", "秋季招生", "远帆教育")));
        assertFalse(texts.toString(), texts.contains("$100"));

        row(list(recruit, lv_recruit_info_list), 3).performClick();
        // Row 3 opens the home page of the agency with org_id 2.
        assertEquals(2L, nextStarted(recruit, AgencyHomeActivity.class).getLongExtra("org_id", 0));
    }

    // ---- rules

    @Test
    public void filterQueryIsWhatTheServerReads() {
        Filter filter = new Filter();
        // Only fields that are set appear in the query, in the order country, religion, ap,
        // interview; interview=0 still appears.
        filter.country = 1;
        filter.religion = 2;
        filter.ap = 1;
        filter.interview = 0;
        Search draft = new Search("keyword", StringUtil.toEncodedURL("枫岭 中学"), filter);
        Search applied = new Search(null, null, new Filter());
        // copy must not share the draft's filter object, or the later state = 21 would leak into
        // applied.
        applied.copy(draft);
        // Edits to the drawer's draft stay out of the applied filter until OK copies them again.
        draft.filter.state = 21;
        // The keyword appears URL-encoded as UTF-8, with its space as +, after model=keyword.
        assertEquals("&model=keyword&keyword=%E6%9E%AB%E5%B2%AD+%E4%B8%AD%E5%AD%A6&country=1&religion=2&ap=1&interview=0",
                applied.toString());
        // A fresh Filter adds nothing to the query.
        assertEquals("", new Filter().toString());
    }

    @Test
    public void eachCategoryPresetsItsStateOrBoarding() {
        MainActivity main = startMain();
        GridView grid = (GridView) main.findViewById(gv_home_category);
        // Each entry is state, lodging and count: tile 0 presets nothing, tiles 1 to 8 a state,
        // tile 9 boarding schools.
        String[] expected = {"不限 不限 12", "马萨诸塞州 不限 3", "纽约州 不限 2", "新泽西州 不限 1", "宾夕法尼亚州 不限 1",
                "马里兰州 不限 1", "佛罗里达州 不限 1", "得克萨斯州 不限 1", "加利福尼亚州 不限 2", "不限 寄宿学校 6"};
        for (int i = 0; i < expected.length; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            SchoolListActivity list = loaded(open(main, SchoolListActivity.class));
            assertEquals(expected[i] + "所学校", text(list, tv_filter_state) + " " + text(list, tv_filter_lodging)
                    + " " + text(list, tv_banner_category_count));
            // The state row stays editable only on tiles 0 and 9, and the lodging row on every
            // tile except 9.
            assertEquals(i == 0 || i == 9, list.findViewById(ll_filter_state).isEnabled());
            assertEquals(i != 9, list.findViewById(ll_filter_lodging).isEnabled());
        }
    }

    @Test
    public void pagingAppendsOnLoadMoreAndReplacesOnRefresh() throws Exception {
        // Twenty favourite copies of s-1001 plus the user's two favourites make 22: a page of 20,
        // then 2 more on load more.
        addSchools("s-1001", 20, true);
        login(PERSONAL);
        FavoriteListActivity favorites = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        ListView lv = list(favorites, lv_favorite_list);
        waitUntil(() -> rows(lv) == 20);
        dragAll(lv, true);
        waitUntil(() -> rows(lv) == 22);
        // Back at the top, so the pull can start; a refresh replaces the rows with the first page
        // of 20.
        dragAll(lv, false);
        pullToRefresh(favorites);
        assertEquals(20, rows(lv));
    }

    /**
     * PERSONAL is the user 1 listed in s-1001's fav_user, while a guest sees no favourite.
     */
    @Test
    public void favouriteStateIsReadFromFavUserForTheLoggedInUser() {
        // s-1001 lists user 1 in fav_user, but a guest has no favourites.
        assertEquals("收藏", text(detail("s-1001"), tv_school_detail_favorite));
        login(PERSONAL);
        assertEquals("已收藏", text(detail("s-1001"), tv_school_detail_favorite));
        // s-1002 is another user's favourite: toggling adds and removes only this user.
        SchoolDetailActivity detail = detail("s-1002");
        assertEquals("收藏", text(detail, tv_school_detail_favorite));
        click(detail, tv_school_detail_favorite);
        waitUntil(() -> "已收藏".equals(text(detail, tv_school_detail_favorite)));
        click(detail, tv_school_detail_favorite);
        toast("已取消收藏");
        assertEquals("收藏", text(detail, tv_school_detail_favorite));
    }

    // ---- helpers

    /** Starts the home screen and waits until it has synced the dictionaries the filters list. */
    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The filter pickers read these tables: 9 states for country 1, 4 types, 3 public types, 4
        // lodgings and 7 religions, matching the 7 religion options asserted above.
        waitUntil(() -> DataBaseUtil.getStateListByCountryId(1).size() == 9 && DataBaseUtil.getTypeList().size() == 4
                && DataBaseUtil.getPublicTypeList().size() == 3 && DataBaseUtil.getLodgingList().size() == 4
                && DataBaseUtil.getReligionList().size() == 7);
        return main;
    }

    /** Taps the home page's category tile at this position and waits for its list. */
    private static SchoolListActivity category(int position) {
        MainActivity main = startMain();
        GridView grid = (GridView) main.findViewById(gv_home_category);
        // Position and row id are both passed as the position.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return loaded(open(main, SchoolListActivity.class));
    }

    private static SchoolListActivity loaded(SchoolListActivity list) {
        // Settles on rows or on the empty view, so lists that fail or have no hits also come back.
        waitUntil(() -> rows(list(list, lv_school_list)) > 0 || list.findViewById(empty_view_text).isShown());
        return list;
    }

    private static List<String> schools(Activity list) {
        return texts(list(list, lv_school_list), tv_school_list_chs);
    }

    private static SchoolDetailActivity detail(String uid) {
        Intent intent = new Intent(getApplication(), SchoolDetailActivity.class).putExtra("school_uid", uid);
        SchoolDetailActivity detail = Robolectric.buildActivity(SchoolDetailActivity.class, intent).setup().get();
        // The scroll view is shown only once the school has loaded.
        waitUntil(() -> detail.findViewById(sv_school_detail).isShown());
        return detail;
    }

    /** The photos of s-1001, opened from its detail. */
    private static PhotoListActivity photos() {
        SchoolDetailActivity detail = detail("s-1001");
        click(detail, tv_school_detail_photo);
        return open(detail, PhotoListActivity.class);
    }

    private static PhotoPreviewActivity preview() {
        PhotoListActivity photos = photos();
        cell(photos, ll_image_gird_photo, 0).performClick();
        return open(photos, PhotoPreviewActivity.class);
    }

    /** The cell at this index of a PhotoGirdView (three a row). */
    private static View cell(Activity activity, int grid, int index) {
        // Three cells a row: index 4 is row 1, column 1.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(grid)).getChildAt(index / 3)).getChildAt(index % 3);
    }

    private static SearchActivity search(String typed) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, et_search, typed);
        // An empty query expects no suggestions, so there is nothing to wait for.
        waitUntil(() -> typed.isEmpty() || rows(list(search, lv_school_list_fast)) > 0);
        return search;
    }

    private static List<String> suggestions(Activity search) {
        return texts(list(search, lv_school_list_fast), tv_string_list_name);
    }

    private static List<String> screen(Activity activity) {
        return AppStart.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Builds and shows the screen of that class the activity started. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextStarted(from, cls)).setup().get();
    }

    /** Presses OK in the confirmation dialog asking this question. */
    private static void confirm(String question) {
        assertEquals(question, dialogText());
        // The dialog's own OK view is clicked once its text matches the question.
        ShadowDialog.getLatestDialog().findViewById(tv_dialog_alert_ok).performClick();
    }

    /** A finger drawing the list up (to its end) or down (to its top) as far as it goes, at least once. */
    private static void dragAll(ListView lv, boolean up) {
        // Drags run between 90% and 10% of the list's height; the do-while drags at least once, so
        // a list already at its end still gets a drag that triggers loading more.
        float end = lv.getHeight() * 0.9f, top = lv.getHeight() * 0.1f;
        do {
            drag(lv, up ? end : top, up ? top : end);
        } while (lv.canScrollVertically(up ? 1 : -1));
    }

    /** Draws half a second of frames, so that animations such as the drawer's run. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each 50 ms step is followed by a draw, ten times in all, for half a second of
            // frames.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Adds copies of a seeded school to the stand-in's data, so that lists run over pages; favourites of user 1. */
    private static void addSchools(String uid, int count, boolean favourite) {
        List<JsonObject> schools = seeded("schools");
        String seed = null;
        // The loop keeps the last school with that uid, as JSON text.
        for (JsonObject school : schools) {
            seed = school.get("uid").getAsString().equals(uid) ? school.toString() : seed;
        }
        for (int i = 0; i < count; i++) {
            // Parsing the text afresh gives each copy its own objects; uid becomes uid-i, rank
            // 100+i and fav_user either [1] or [], and the copy is appended to the seeded list.
            JsonObject copy = new JsonParser().parse(seed).getAsJsonObject();
            copy.addProperty("uid", uid + "-" + i);
            copy.addProperty("rank", 100 + i);
            copy.add("fav_user", new JsonParser().parse(favourite ? "[1]" : "[]"));
            schools.add(copy);
        }
    }
}
