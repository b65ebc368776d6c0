/*
 * Checks that HttpClient reports two kinds of failure through a SilentCallback's onError and shows
 * a toast: a response body that is not JSON, and a request made with no active network. seen gets
 * one string for each callback call, so the kind and the number of calls can be compared as a
 * single list.
 */
package com.velneto.app.http;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HttpClientTest extends AppTestCase {

    /** Records what reaches a callback that expects a User. */
    private final List<String> seen = new ArrayList<>();
    private final SilentCallback<User> callback = new SilentCallback<User>() {
        @Override
        public void onError(String msg, int id) {
            seen.add("error " + msg);
        }

        @Override
        public void onFailure(Call call, Exception e, int id) {
            seen.add("failure");
        }

        @Override
        public void onResponse(User response, int id) {
            seen.add("user " + response.getId());
        }
    };

    @Test
    public void aBodyThatIsNotJsonOrNoNetworkEndsInOnError() throws Exception {
        // The HTML page cannot be parsed into a User, so onError runs instead of onResponse.
        HttpClient.getInstance().getWithParams(server.baseUrl() + "/pages/app.html", 3, null, callback);
        waitFor("the answer", () -> !seen.isEmpty());
        assertEquals("[error Json解析出错]", seen.toString());
        assertEquals("Json解析出错", toast());

        seen.clear();
        // With no active network info, the client treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HttpClient.getInstance().postJson(server.baseUrl() + "/api/feedback/create", 4, "{}", callback);
        // This is checked right after the call with no waitFor, so the no-network error must be
        // reported synchronously, before anything is sent.
        assertEquals("[error 无网络！]", seen.toString());
        assertEquals(string(R.string.network_not_to_used), toast());
        // Only the first request reached the server, so postJson never sent anything. The message
        // prints the request list if the check fails.
        assertTrue(server.requests().toString(), server.requests().size() == 1);
    }
}
