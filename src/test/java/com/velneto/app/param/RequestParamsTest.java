/*
 * Checks the parameter maps RequestParams builds for requests, and its URL joining. Every map must
 * carry client_id, a timestamp in seconds and a sign. The session fields access_token and uid
 * appear only once an access token and a current user are stored, and the token map never carries
 * uid. buildUrl is checked on a bare base, a base ending in ?, a base that already has a query,
 * and a null map.
 */
package com.velneto.app.param;

import com.google.gson.Gson;
import com.velneto.app.AppTestCase;
import com.velneto.app.bean.AccessTokenDto;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.SecurityUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RequestParamsTest extends AppTestCase {
    private final RequestParams params = RequestParams.getInstance();

    /**
     * The sign is the MD5 of the client_id, client_key and timestamp pairs written back to back
     * with no separators. The timestamp must be within 5 seconds of now, counted in seconds rather
     * than milliseconds.
     */
    private static void assertSigned(Map<String, String> map) {
        assertEquals("1", map.get("client_id"));
        assertEquals(SecurityUtil.getMD5(("client_id=1client_key=your_client_keytimestamp=" + map.get("timestamp")).getBytes()),
                map.get("sign"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(map.get("timestamp"))) < 5);
    }

    @Test
    public void signedMapsCarryTheSessionOnlyOnceThereIsOne() {
        // Only the authorization map adds grant_type.
        HashMap<String, String> auth = params.getAuthorizationParams();
        assertSigned(auth);
        assertEquals("authorization_code", auth.get("grant_type"));
        for (HashMap<String, String> map : Arrays.asList(params.getCommonParams(), params.getAuthorizedParams(),
                params.getSignedParams(), params.getTokenParams())) {
            assertSigned(map);
            assertFalse(map.containsKey("access_token") || map.containsKey("uid"));
        }

        // Gson builds the token object straight from JSON, so only access_token is set.
        AccessTokenDto token = new Gson().fromJson("{\"access_token\":\"t0k\"}", AccessTokenDto.class);
        AppSession.getInstance().setAccessToken(token);
        PreferenceStore.saveCurUser(app, "{\"id\":7,\"realname\":\"张三\"}");
        // With both a token and a user stored, these two maps carry the token and the user's id as
        // a string.
        for (HashMap<String, String> map : Arrays.asList(params.getAuthorizedParams(), params.getSignedParams())) {
            assertSigned(map);
            assertEquals("t0k", map.get("access_token"));
            assertEquals("7", map.get("uid"));
        }
        // The token map takes the token but never the user id.
        HashMap<String, String> withToken = params.getTokenParams();
        assertSigned(withToken);
        assertEquals("t0k", withToken.get("access_token"));
        assertFalse(withToken.containsKey("uid"));
    }

    @Test
    public void buildUrlAppendsThePairsAfterOneQuestionMark() {
        HashMap<String, String> two = new HashMap<>();
        two.put("a", "1");
        two.put("b", "x y");
        String url = params.buildUrl("http://h/api", two);
        // HashMap order is not fixed, so either order of pairs is accepted. Values are not
        // URL-encoded, so the space stays as it is.
        assertTrue(url, url.equals("http://h/api?a=1&b=x y") || url.equals("http://h/api?b=x y&a=1"));
        HashMap<String, String> one = new HashMap<>();
        one.put("a", "1");
        // A trailing ? is not doubled, an existing query is extended with &, and a null map leaves
        // the base with a bare ?.
        assertEquals("http://h/api?a=1", params.buildUrl("http://h/api?", one));
        assertEquals("http://h/api?x=1&a=1", params.buildUrl("http://h/api?x=1", one));
        assertEquals("http://h/api?", params.buildUrl("http://h/api", null));
    }
}
