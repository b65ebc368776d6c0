package com.velneto.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.push.PushMessageBean;
import com.velneto.app.util.SDUtils;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZhdjActivityTest extends AppTestCase {

    /**
     * Grants all permissions and saves the user before building. The plugin test builds without
     * this so that it can refuse the opening request.
     */
    private ZhdjActivity open(Intent intent) {
        grantAll();
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        return Robolectric.buildActivity(ZhdjActivity.class, intent).setup().get();
    }

    @Test
    public void aPushedUrlLoadsWithACodeAndItsNotificationIsMarkedRead() throws Exception {
        PushMessageBean bean = new PushMessageBean();
        bean.setMessagetype("0");
        bean.setObjectid("301");
        String url = server.baseUrl() + "/pages/todo.html?id=301";
        ZhdjActivity screen = open(new Intent(app, ZhdjActivity.class).putExtra("URL", url)
                .putExtra("OAUTH", true).putExtra("PUSH_MESSAGE_BEAN", bean));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url + "&code="));
        assertTrue(fetch(loaded).contains("授权码有效（张三）"));
        waitFor("the notification to be read", () -> server.unreadCount(1, "0") == 0);
    }

    @Test
    public void linksDialOpenAssetsOrStayAndBackLeavesForHome() throws Exception {
        String url = server.baseUrl() + "/pages/app.html?id=1";
        ZhdjActivity screen = open(new Intent(app, ZhdjActivity.class).putExtra("URL", url));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A tel link is handled and starts an intent carrying that number. An sms link is also
        // handled but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("tel:10086", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        client.shouldOverrideUrlLoading(web, "eap://client?url=src/list.html");
        assertEquals("file:///android_asset/www/src/list.html", shadowOf(web).getLastLoadedUrl());
        // A file URL already inside the assets is loaded unchanged. One on the sdcard is ignored,
        // so a.html stays the last loaded URL.
        client.shouldOverrideUrlLoading(web, "eap://client?url=file:///android_asset/www/a.html");
        assertEquals("file:///android_asset/www/a.html", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "eap://client?url=file:///sdcard/a.html");
        assertEquals("file:///android_asset/www/a.html", shadowOf(web).getLastLoadedUrl());
        // A link to the same server returns false so the web view loads it itself. A foreign host
        // is handled without starting anything.
        assertFalse(client.shouldOverrideUrlLoading(web, server.baseUrl() + "/pages/news.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The toolbar back opens MineActivity, and the back key starts the home screen.
        screen.findViewById(R.id.toolbar_back).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // An eap link to src/Default.html finishes the screen.
        client.shouldOverrideUrlLoading(web, "eap://client?url=src/Default.html");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void examPicturesAreSentOnlyFromInsideTheExamFolder() throws Exception {
        String url = server.baseUrl() + "/pages/app.html?id=2";
        ZhdjActivity screen = open(new Intent(app, ZhdjActivity.class).putExtra("URL", url));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        File exam = new File(SDUtils.getExamDir());
        byte[] png = WebViewTitleActivityTest.picture(new File(exam, "data_null/q1.png"));
        WebViewTitleActivityTest.picture(new File(exam, "../exam2/x.png"));
        MineActivityTest.fromPage(() -> screen.examGetQuestionImg(5, "../../exam2/x.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        MineActivityTest.fromPage(() -> screen.examGetQuestionImg(5, "q1.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:examSetQuestionImg(5,'" + Base64.encodeToString(png, Base64.NO_WRAP) + "')",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFullScreenVideoLeavesTheScreenAsItCame() {
        WebView web = (WebView) open(new Intent(app, ZhdjActivity.class)).findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowCustomView(new View(app), () -> { });
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void theFileChooserAlwaysAnswersThePage() {
        ZhdjActivity screen = open(new Intent(app, ZhdjActivity.class));
        WebView web = (WebView) screen.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] chosen = {new Uri[0]};
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        assertNull(chosen[0]); // no storage, so nothing chosen

        offerCamera();
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        assertArrayEquals(new Uri[]{takePhoto(screen)}, chosen[0]);
    }

    @Test
    public void aPluginsScreenOpensOnceThePermissionsAreGranted() {
        ZhdjActivity screen = Robolectric.buildActivity(ZhdjActivity.class).setup().get();
        answer(screen, shadowOf(screen).getNextStartedActivity(), false);
        screen.startActivityForResult(new CordovaPlugin(), new Intent(Intent.ACTION_PICK), 7);
        answer(screen, shadowOf(screen).getNextStartedActivity(), true);
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
