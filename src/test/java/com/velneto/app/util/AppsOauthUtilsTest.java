/*
 * Checks AppsOauthUtils.getOauthCode from a Robolectric-built screen. The code it hands back must
 * join the page with "?code=" or "&code=" and be accepted once by the test server's page. An
 * unknown user or a stopped server must give null.
 */
package com.velneto.app.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.velneto.app.AppTestCase;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppsOauthUtilsTest extends AppTestCase {

    /** What getOauthCode hands its listener for the given page, as a screen asks it. */
    private String code(String url) throws Exception {
        Activity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-slot array lets the lambda store the answer, and the sentinel tells "no answer
        // yet" apart from a null answer.
        String[] answer = {"none yet"};
        AppsOauthUtils.getOauthCode(screen, url, null, code -> answer[0] = code);
        // Waits until the listener has run, since a null answer also replaces the sentinel.
        waitFor("the answer", () -> !"none yet".equals(answer[0]));
        return answer[0];
    }

    @Test
    public void theCodeJoinsThePageWithQuestionMarkOrAmpersand() throws Exception {
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        for (String page : new String[]{"/pages/app.html", "/pages/app.html?id=1"}) {
            String code = code(server.baseUrl() + page);
            // The bare page needs "?code=" and the page that already has "?id=1" needs "&code=",
            // because the answer is appended to the page as it stands.
            assertTrue(code, code.startsWith(page.contains("?") ? "&code=" : "?code="));
            assertTrue(fetch(server.baseUrl() + page + code).contains("授权码有效（张三）"));
        }
    }

    @Test
    public void aRefusedOrFailedRequestAnswersNullAndSaysSo() throws Exception {
        PreferenceStore.saveCurUser(app, "{\"id\":99,\"realname\":\"赵六\"}");
        // User 99 is unknown to the server, so the listener gets null and a toast names the
        // failure.
        assertNull(code(server.baseUrl() + "/pages/app.html"));
        assertEquals("消息鉴权失败", toast());
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        server.stop();
        assertNull(code(server.baseUrl() + "/pages/app.html"));
    }
}
