/*
 * Checks FormatDateForRefresh on millisecond timestamps passed as strings. Under a day it gives
 * relative labels, later a "yyyy-MM-dd HH:mm" date, and it gives empty for null or non-numeric
 * input.
 */
package com.velneto.app.util;

import org.junit.Test;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;

public class DateTimeUtilTest {
    private static final long MINUTE = 60 * 1000L;

    private static String ago(long millis) {
        return DateTimeUtil.FormatDateForRefresh(String.valueOf(System.currentTimeMillis() - millis));
    }

    @Test
    public void refreshTimeIsRelativeForADayThenADate() throws Exception {
        assertEquals("", DateTimeUtil.FormatDateForRefresh(null));
        assertEquals("", DateTimeUtil.FormatDateForRefresh("昨天"));
        assertEquals("刚刚", ago(59 * 1000L));
        assertEquals("1分钟前", ago(MINUTE));
        assertEquals("1小时前", ago(60 * MINUTE));
        // One second short of a day still counts in hours: 23h59m gives "23小时前".
        assertEquals("23小时前", ago(24 * 60 * MINUTE - 1000L));
        long then = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-02 03:04").getTime();
        // Spaces around the number are accepted.
        assertEquals("2020-01-02 03:04", DateTimeUtil.FormatDateForRefresh(" " + then + " "));
    }
}
