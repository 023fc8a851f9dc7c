/*
 * Robolectric tests that fill greenDAO tables through the application's DaoSession and then check
 * the DataBaseUtil look-ups that read them back. The look-ups return FilterKey lists headed by a
 * "不限" entry, label code rows through codeMap, and find user and compare rows by uid. The tests
 * also run DataFormatUtil conversions, from network models into stored rows and chart models, and
 * check the numbers traced through them. Every test reaches the database only through session(),
 * so its rows land in the store that the utilities read. The private helpers at the end build the
 * model objects with fixed fields.
 */
package com.jaltetra.app.utils;

import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DaoSession;
import com.jaltetra.app.database.DbCompare;
import com.jaltetra.app.database.DbCountry;
import com.jaltetra.app.database.DbLodging;
import com.jaltetra.app.database.DbPublicType;
import com.jaltetra.app.database.DbReligion;
import com.jaltetra.app.database.DbState;
import com.jaltetra.app.database.DbType;
import com.jaltetra.app.database.DbUserInfo;
import com.jaltetra.app.model.GradePie;
import com.jaltetra.app.model.RaceChart;
import com.jaltetra.app.model.search.FilterKey;
import com.jaltetra.app.network.school.Eng_Chs;
import com.jaltetra.app.network.school.Key_Code;
import com.jaltetra.app.network.school.Name_Value;
import com.jaltetra.app.network.school.School;
import com.jaltetra.app.network.school.recruit.Admission;
import com.jaltetra.app.network.school.recruit.Agency;
import com.jaltetra.app.network.school.recruit.RecruitInfo;
import com.jaltetra.app.network.user.Attributes;
import com.jaltetra.app.network.user.Info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The local store as the app reaches it: DataBaseUtil over the greenDAO tables of the application's
 * session, and the DataFormatUtil conversions that feed them and the school pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Fails the test before any insert if the static application is not this test's Robolectric
     * instance, then hands out that application's DaoSession.
     */
    private static DaoSession session() {
        // Robolectric makes a new application per test; the statics must follow it.
        assertSame(RuntimeEnvironment.getApplication(), SchoolApplication.getApplication());
        return SchoolApplication.getDaoSession();
    }

    @Test
    public void countryAndStateListsStartWithUnlimitedAndFilterByCountry() {
        // Each insert passes a null id so greenDAO assigns one; the second argument is what comes
        // back as the FilterKey key.
        session().getDbCountryDao().insert(new DbCountry(null, 1, "美国", "United States"));
        session().getDbCountryDao().insert(new DbCountry(null, 2, "加拿大", "Canada"));
        // The third argument is the country id, so states 10 and 11 belong to country 1 and state
        // 20 to country 2.
        session().getDbStateDao().insert(new DbState(null, 10, 1, "麻州", "Massachusetts"));
        session().getDbStateDao().insert(new DbState(null, 11, 1, "纽约州", "New York"));
        session().getDbStateDao().insert(new DbState(null, 20, 2, "安大略", "Ontario"));

        List<FilterKey> countries = DataBaseUtil.getCountryList();
        // Three entries: the prepended "不限" entry with a null key, then the two country rows in
        // insertion order.
        assertEquals(3, countries.size());
        assertFilterKey(countries.get(0), null, "不限", "不限");
        assertFilterKey(countries.get(1), 1, "美国", "United States");
        assertFilterKey(countries.get(2), 2, "加拿大", "Canada");

        // Only country 1's states come back, so Ontario (country 2) is left out.
        List<FilterKey> states = DataBaseUtil.getStateListByCountryId(1);
        assertEquals(3, states.size());
        assertFilterKey(states.get(0), null, "不限", "不限");
        assertFilterKey(states.get(1), 10, "麻州", "Massachusetts");
        assertFilterKey(states.get(2), 11, "纽约州", "New York");

        // Country 3 has no states, yet the list still holds the "不限" head, giving a size of 1
        // rather than 0.
        assertEquals(1, DataBaseUtil.getStateListByCountryId(3).size());
    }

    @Test
    public void codeListsLabelTheirRowsThroughCodeMap() {
        // These tables hold only codes, and the readable label comes from codeMap; the assertions
        // show the same label in both name fields.
        session().getDbTypeDao().insert(new DbType(null, 1, "school_category_boy"));
        session().getDbPublicTypeDao().insert(new DbPublicType(null, 2, "school_type_private"));
        session().getDbLodgingDao().insert(new DbLodging(null, 3, "school_lodging_day"));
        session().getDbReligionDao().insert(new DbReligion(null, 4, "religion_catholicism"));
        session().getDbReligionDao().insert(new DbReligion(null, 5, "religion_unknown"));

        // Index 1 is used because index 0 of every list is the "不限" entry.
        assertFilterKey(DataBaseUtil.getTypeList().get(1), 1, "男子学校", "男子学校");
        assertFilterKey(DataBaseUtil.getPublicTypeList().get(1), 2, "私立学校", "私立学校");
        assertFilterKey(DataBaseUtil.getLodgingList().get(1), 3, "走读学校", "走读学校");
        List<FilterKey> religions = DataBaseUtil.getReligionList();
        assertEquals(3, religions.size());
        assertFilterKey(religions.get(0), null, "不限", "不限");
        assertFilterKey(religions.get(1), 4, "天主教", "天主教");
        // A code missing from codeMap keeps its key but has no label.
        assertFilterKey(religions.get(2), 5, null, null);
    }

    @Test
    public void userInfoIsStoredAndFoundByUid() {
        Info info = info("u1");
        info.attributes = new Attributes();
        info.attributes.header = "http://127.0.0.1:18080/head.jpg";
        info.attributes.gender = "2";
        info.attributes.abroad_phase = "3";
        // Info2DbUserInfo copies each attributes field into its matching user_attribute_* column,
        // which the look-up below reads back.
        session().getDbUserInfoDao().insert(DataFormatUtil.Info2DbUserInfo(info));

        DbUserInfo found = DataBaseUtil.getUserInfoByUid("u1");
        assertEquals("李华", found.getUser_name());
        assertEquals("13800000001", found.getUser_tel());
        assertEquals("family@example.com", found.getUser_email());
        assertEquals("http://127.0.0.1:18080/head.jpg", found.getUser_attribute_header());
        assertEquals("2", found.getUser_attribute_gender());
        assertEquals("3", found.getUser_attribute_abroad_phase());
        // An unknown uid yields null rather than an exception.
        assertNull(DataBaseUtil.getUserInfoByUid("u2"));
    }

    @Test
    public void info2DbUserInfoWithoutAttributesLeavesThemNull() {
        // The helper leaves attributes null, and the conversion copes with that: every attribute
        // column stays null, and the id stays null for greenDAO to fill on insert.
        DbUserInfo userInfo = DataFormatUtil.Info2DbUserInfo(info("u3"));
        assertNull(userInfo.getId());
        assertEquals("u3", userInfo.getUser_uid());
        assertEquals(Integer.valueOf(1), userInfo.getUser_role());
        assertNull(userInfo.getUser_attribute_header());
        assertNull(userInfo.getUser_attribute_qq());
        assertNull(userInfo.getUser_attribute_abroad_country());
    }

    @Test
    public void school2CompareRoundsRaceRatesAndIsFoundByUid() {
        School school = new School();
        school.uid = "s1";
        school.name = engChs("Phillips Academy", "菲利普斯学院");
        school.acreage = 120;
        school.international_student_rate = 8;
        school.has_esl = true;
        school.religion = keyCode("religion_none");
        school.student_race_rate = Arrays.asList(nameValue("white", "3"), nameValue("black", "1"));
        school.honor_course = engChs("Honors", "荣誉课程");
        school.ap_course = engChs("AP", "");

        // Race rates are shares of the summed values: white 3 and black 1 give a total of 4, so
        // 3/4 = 75 and 1/4 = 25, and the missing asia entry gives 0.
        DbCompare compare = DataFormatUtil.School2Compare(school);
        assertEquals(Integer.valueOf(75), compare.getSchool_student_white_rate());
        assertEquals(Integer.valueOf(25), compare.getSchool_student_black_rate());
        assertEquals(Integer.valueOf(0), compare.getSchool_student_asia_rate());
        // The religion code "religion_none" is turned into its codeMap label.
        assertEquals("无宗教", compare.getSchool_religion());
        // An absent code is looked up as "", which codeMap does not hold.
        assertNull(compare.getSchool_type());
        // With no country set, the Chinese country column is "" rather than null, unlike the type
        // column above.
        assertEquals("", compare.getSchool_country_zh());
        assertEquals("荣誉课程", compare.getSchool_honor_course());
        // An empty Chinese course name is stored as "", not replaced by the English one.
        assertEquals("", compare.getSchool_ap_course());
        session().getDbCompareDao().insert(compare);

        // Detached from the session's identity scope, so the look-up reads the row from the table.
        session().getDbCompareDao().detach(compare);
        DbCompare found = DataBaseUtil.getCompareByUid("s1");
        // A different instance proves the row was read from the table rather than taken from the
        // identity scope.
        assertTrue(found != compare);
        assertEquals("菲利普斯学院", found.getSchool_name_zh());
        assertEquals(Integer.valueOf(120), found.getSchool_acreage());
        assertEquals(Integer.valueOf(8), found.getSchool_international_student_rate());
        assertEquals(Boolean.TRUE, found.getSchool_has_esl());
        assertEquals(Integer.valueOf(75), found.getSchool_student_white_rate());
        assertNull(found.getSchool_type());
        assertNull(DataBaseUtil.getCompareByUid("s2"));
    }

    @Test
    public void race2RaceChartTruncatesValuesAndIgnoresUnknownNames() {
        // "12.7" is cut to 12 and "" counts as 0. An unknown name is left out of the total, so 12
        // + 4 = 16 gives 75 and 25; counting the 9 would have given 12/25 = 48.
        RaceChart chart = DataFormatUtil.Race2RaceChart(Arrays.asList(
                nameValue("white", "12.7"), nameValue("asia", "4"), nameValue("black", ""), nameValue("martian", "9")));
        assertEquals(75, chart.whiteRate);
        assertEquals(25, chart.asiaRate);
        assertEquals(0, chart.blackRate);

        // With an empty list every rate stays 0 and nothing divides by a zero total.
        RaceChart empty = DataFormatUtil.Race2RaceChart(Collections.<Name_Value>emptyList());
        assertEquals(0, empty.whiteRate + empty.blackRate + empty.asiaRate + empty.spanishRate + empty.otherRate);
    }

    @Test
    public void grade2GradePieLabelsHeadCountsAndRatesPercentages() {
        // A missing Grade11 and an empty Grade12 both show as 0 people. The total is 30 + 10 = 40,
        // which gives 30/40 = 75 and 10/40 = 25.
        GradePie pie = DataFormatUtil.Grade2GradePie(Arrays.asList(
                nameValue("Grade9", "30"), nameValue("Grade10", "10"), nameValue("Grade12", "")));
        assertEquals("9年级 （30人）", pie.grade9);
        assertEquals("10年级 （10人）", pie.grade10);
        assertEquals("11年级 （0人）", pie.grade11);
        assertEquals("12年级 （0人）", pie.grade12);
        assertEquals(40, pie.totalCount);
        assertEquals(75, pie.grade9Rate);
        assertEquals(25, pie.grade10Rate);
        assertEquals(0, pie.grade12Rate);
    }

    @Test
    public void formatRecruitListsOpenEntriesSpringFirstAndLabelsEachSeasonOnce() {
        // Status 1 marks an open recruit entry and 0 a closed one.
        RecruitInfo springClosed = recruit(0);
        RecruitInfo springOpen1 = recruit(1);
        RecruitInfo springOpen2 = recruit(1);
        RecruitInfo autumnOpen = recruit(1);
        Agency open = agency(1);
        open.admission.spring = Arrays.asList(springClosed, springOpen1, springOpen2);
        open.admission.autumn = Collections.singletonList(autumnOpen);
        Agency notOpen = agency(0);
        notOpen.admission.spring = Collections.singletonList(recruit(1));
        // This agency has no admission object, and formatRecruit must pass over it without
        // failing.
        Agency noAdmission = new Agency();

        List<Agency> agencies = new ArrayList<>(Arrays.asList(open, notOpen, noAdmission));
        // The list is changed in place and the same instance is returned.
        assertSame(agencies, DataFormatUtil.formatRecruit(agencies));

        // all_recruit gathers only the open entries: spring before autumn, each season in its
        // original order, with the closed spring entry dropped.
        assertEquals(Arrays.asList(springOpen1, springOpen2, autumnOpen), open.admission.all_recruit);
        // Only the first open entry of each season gets the season label; the later ones keep a
        // null season.
        assertEquals("春季招生", springOpen1.season);
        assertNull(springOpen2.season);
        assertNull(springClosed.season);
        assertEquals("秋季招生", autumnOpen.season);
        // An agency with has_open_admission 0 is skipped entirely, even though it holds an open
        // spring entry.
        assertNull(notOpen.admission.all_recruit);
    }

    /**
     * Compares the key and both localized names of one FilterKey.
     */
    private static void assertFilterKey(FilterKey filterKey, Integer key, String nameZh, String nameEn) {
        assertEquals(key, filterKey.key);
        assertEquals(nameZh, filterKey.name_zh);
        assertEquals(nameEn, filterKey.name_en);
    }

    /**
     * Builds an Info with fixed contact fields, role 1 and status 10, and no attributes, which
     * callers may add.
     */
    private static Info info(String uid) {
        Info info = new Info();
        info.uid = uid;
        info.name = "李华";
        info.email = "family@example.com";
        info.tel = "13800000001";
        info.role = 1;
        info.status = 10;
        return info;
    }

    private static Eng_Chs engChs(String en, String zh) {
        Eng_Chs engChs = new Eng_Chs();
        engChs.en_US = en;
        engChs.zh_CN = zh;
        return engChs;
    }

    /**
     * The key is always 1; the conversions under test look labels up by the code.
     */
    private static Key_Code keyCode(String code) {
        Key_Code keyCode = new Key_Code();
        keyCode.key = 1;
        keyCode.code = code;
        return keyCode;
    }

    /**
     * The value stays a string so that tests can pass decimals and empty text.
     */
    private static Name_Value nameValue(String name, String value) {
        Name_Value nameValue = new Name_Value();
        nameValue.name = name;
        nameValue.value = value;
        return nameValue;
    }

    private static RecruitInfo recruit(int status) {
        RecruitInfo info = new RecruitInfo();
        info.status = status;
        return info;
    }

    /**
     * Gives the agency an Admission whose season lists start unset, for each test to fill.
     */
    private static Agency agency(int hasOpenAdmission) {
        Agency agency = new Agency();
        agency.admission = new Admission();
        agency.admission.has_open_admission = hasOpenAdmission;
        return agency;
    }
}
