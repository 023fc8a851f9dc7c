/*
 * Checks the results the app's text helpers must give: version order, account checks, URL
 * encoding, date text from Unix seconds, index letters and code-to-label maps. The tests share no
 * state. The relative-time cases read the clock just before each call, so their margins must cover
 * the time the call itself takes.
 */
package com.jaltetra.app.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules behind StringUtil, CharacterParser and ConstUtil that the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class StringRulesTest {

    @Test
    public void versionCompareIsNumericPerPart() {
        // MainActivity shows its notice only on 1: the installed version is older than the minimum.
        assertEquals(1, StringUtil.compare("1.0.0", "1.2"));
        // The sign runs opposite to Comparator order: a newer first version gives -1, an older one
        // gives 1.
        assertEquals(-1, StringUtil.compare("2.0", "1.9.9"));
        assertEquals(0, StringUtil.compare("1.2", "1.2"));
        // Parts compare as numbers, so 10 beats 9 and "1.10" is the newer version, where text
        // order would say otherwise.
        assertEquals(-1, StringUtil.compare("1.10", "1.9"));
        assertEquals(1, StringUtil.compare("1.9", "1.10"));
        // A missing part counts as zero: 1.0 equals 1.0.0, yet 1.0.1 still beats 1.0.
        assertEquals(0, StringUtil.compare("1.0", "1.0.0"));
        assertEquals(-1, StringUtil.compare("1.0.1", "1.0"));
    }

    @Test
    public void accountChecks() {
        assertTrue(StringUtil.isEmail("family@example.com"));
        assertFalse(StringUtil.isEmail("family@example"));
        assertFalse(StringUtil.isEmail("13800000001"));

        assertTrue(StringUtil.isMobileNumber("13800000001"));
        // +1 on the register screen: a US number has ten digits.
        assertTrue(StringUtil.isMobileNumber("2125550123"));
        // Eleven digits must start with 1. Of the ten-digit inputs, the one starting with 2 passes
        // and 1380000000 fails.
        assertFalse(StringUtil.isMobileNumber("23800000001"));
        assertFalse(StringUtil.isMobileNumber("1380000000"));
        assertFalse(StringUtil.isMobileNumber("family@example.com"));

        assertTrue(StringUtil.isChinese("哈佛 school"));
        assertFalse(StringUtil.isChinese("Harvard"));
        // UTF-8 bytes are percent-encoded in upper-case hex, with the space as +, as in form
        // encoding.
        assertEquals("%E5%93%88%E4%BD%9B+school", StringUtil.toEncodedURL("哈佛 school"));
    }

    @Test
    public void datesFromUnixSeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2017, Calendar.MARCH, 8, 9, 5);
        Long time = calendar.getTimeInMillis() / 1000;

        assertEquals("2017-03-08", StringUtil.getFullDate(time));
        assertEquals("09:05", StringUtil.getFullTime(time));
        assertEquals("2017-03-08 09:05", StringUtil.getFullDateTime(time));
        assertEquals("2017年3月8日", StringUtil.getFullChsDate(time));
        assertEquals("", StringUtil.getFullDate(null));

        long now = System.currentTimeMillis() / 1000;
        // Each offset sits 10 seconds past its boundary so that a clock tick during the call keeps
        // the bucket: 5 * 60 + 10 = 310 s still reads as 5 minutes.
        assertEquals("刚刚", StringUtil.prettyDateWithReference(now - 10));
        assertEquals("5分钟前", StringUtil.prettyDateWithReference(now - 5 * 60 - 10));
        assertEquals("3小时前", StringUtil.prettyDateWithReference(now - 3 * 3600 - 10));
        assertEquals("2天前", StringUtil.prettyDateWithReference(now - 2 * 86400 - 10));
        assertEquals("2017-03-08", StringUtil.prettyDateWithReference(time));
    }

    @Test
    public void schoolNameFirstLetter() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals('H', parser.getFirstChar("harvard"));
        // Text whose first character is not a letter falls under '#', and so does empty text; a
        // lowercase letter comes back uppercase.
        assertEquals('#', parser.getFirstChar("1st Academy"));
        assertEquals('#', parser.getFirstChar(""));
        assertEquals("Y", parser.getFirstString("Yale"));
    }

    @Test
    public void constMapsTurnCodesIntoLabels() {
        assertEquals("公立学校", ConstUtil.codeMap().get("school_type_public"));
        assertEquals("女", ConstUtil.genderMap().get(2 + ""));
        // The keys are strings, so the boxed Integer 2 finds nothing.
        assertNull(ConstUtil.genderMap().get(2));
        assertEquals("秋季", ConstUtil.seasonMap().get("Autumn"));
        // ApplyEditActivity maps its grade labels back through gradeMap, so each must be a value.
        assertTrue(ConstUtil.gradeMap().values().containsAll(Arrays.asList("学前班", "幼儿园", "1年级", "12年级")));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals((year + 4) + "年", ConstUtil.yearMap().get((year + 4) + ""));
        // The map follows the current year and holds five entries, one of them four years on.
        assertEquals(5, ConstUtil.yearMap().size());
        assertEquals("其他", ConstUtil.materialDict().get("99"));
    }
}
