/*
 * Drives the news tab of ZhdjActivity2 against the test backend. newsPage grants permissions,
 * saves a current user, builds the home screen and reaches the first tab's fragment view and its
 * WebView, keeping the screen and the page in fields the tests read afterwards. The first test
 * stops the server so the page's first request fails, checks the empty layout and the toast, then
 * restarts the server on the same port and taps refresh. The second test hands URLs straight to
 * the WebView's client and checks which load in place, which start an activity and which are
 * dropped.
 */
package com.velneto.app.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.activity.ZhdjActivity2;
import com.velneto.app.adapter.TabPagerAdapter;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewFragTest extends AppTestCase {

    /**
     * Both fields stay null until newsPage runs, so each test calls it before it reads them.
     */
    private ZhdjActivity2 home;
    private View page;

    /** The web home with the user LoginActivity saved; its news tab's page. */
    private WebView newsPage() {
        grantAll();
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        home = Robolectric.buildActivity(ZhdjActivity2.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
        // Takes the adapter's first fragment, whose view already exists because setup() has run
        // the activity through its lifecycle.
        page = ((TabPagerAdapter) pager.getAdapter()).getItem(0).getView();
        return (WebView) page.findViewById(R.id.wb);
    }

    @Test
    public void aFailedCodeRequestShowsTheEmptyLayoutAndRefreshAsksAgain() throws Exception {
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        // Stopped before the page opens, so the page's first request has no server to answer it.
        server.stop();
        WebView web = newsPage();
        View empty = page.findViewById(R.id.layout_empty);
        waitFor("the empty layout", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("消息鉴权失败", toast());
        // While that request fails the WebView loads no URL at all.
        assertNull(shadowOf(web).getLastLoadedUrl());

        server = BackendServer.start(port, "2.1.0", false);
        // Refresh repeats the request, which now reaches the restarted server, hides the empty
        // layout and loads the page.
        page.findViewById(R.id.refresh).performClick();
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(View.GONE, empty.getVisibility());
        // The loaded URL is fetched from the server to check the body it now returns.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("授权码有效（张三）"));
    }

    @Test
    public void linksStayInTheTabDialOnceInTwoSecondsLoadOnlyAssetsOrOpenInAWebPage() throws Exception {
        WebView web = newsPage();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The tab's own pages return false, so the WebView loads them itself and no activity
        // starts.
        for (String plugin : new String[]{UrlBean.getInstance().tab_news(), UrlBean.getInstance().tab_notice()}) {
            assertFalse(client.shouldOverrideUrlLoading(web, plugin));
        }
        assertNull(shadowOf(home).getNextStartedActivity());

        // A tel: link is taken over and opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // An sms: link within two seconds of the previous link is still taken over, but nothing is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086"));
        assertNull(shadowOf(home).getNextStartedActivity());
        Thread.sleep(2100); // the app times the taps by the wall clock
        // After 2.1 seconds the same link gets through, so the wait must stay above two seconds.
        client.shouldOverrideUrlLoading(web, "sms:10086");
        assertEquals("sms:10086", shadowOf(home).getNextStartedActivity().getDataString());

        String[][] eap = {
                {"src/list.html", "file:///android_asset/www/src/list.html"},
                {"file:///android_asset/www/a.html", "file:///android_asset/www/a.html"},
                {"file:///sdcard/a.html", null},
                {"file://host/android_asset/b.html", null},
                {"../../../sdcard/c.html", null},
                {"file:///android_asset/www\\..\\d.html", null}};
        for (String[] link : eap) {
            String before = shadowOf(web).getLastLoadedUrl();
            assertTrue(client.shouldOverrideUrlLoading(web, "eap://client?url=" + link[0]));
            String after = shadowOf(web).getLastLoadedUrl();
            // A link counts as loaded only when the last loaded URL changed, so a refused link,
            // which leaves it as it was, maps to null.
            assertEquals(link[0], link[1], after == null || after.equals(before) ? null : after);
        }
        assertNull(shadowOf(home).getNextStartedActivity());

        // A link of any other kind opens WebViewTitleActivity, carrying the URL and TARGET 6.
        String other = server.baseUrl() + "/pages/news.html?id=3";
        assertTrue(client.shouldOverrideUrlLoading(web, other));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewTitleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(other, open.getStringExtra("URL"));
        assertEquals(6, open.getIntExtra("TARGET", 0));
    }
}
