/*
 * Checks that URLRequest splits the query only at the first '?' and each pair at its first '='. A
 * key without '=' maps to "", and no query or null gives an empty map.
 */
package com.velneto.app.util;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StringUtilTest {

    @Test
    public void urlRequestSplitsTheQueryAfterTheFirstQuestionMark() {
        Map<String, String> expected = new HashMap<>();
        expected.put("url", "src/a.html?x=1");
        expected.put("b", "");
        expected.put("flag", "");
        expected.put("c", "a=b");
        assertEquals(expected, StringUtil.URLRequest("eap://client?url=src/a.html?x=1&b=&flag&c=a=b"));
        assertTrue(StringUtil.URLRequest("eap://client").isEmpty());
        assertTrue(StringUtil.URLRequest(null).isEmpty());
    }
}
