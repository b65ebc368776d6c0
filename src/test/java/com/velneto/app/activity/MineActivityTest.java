/*
 * Tests the personal page opened from the home toolbar. It checks the page URL with its code, the
 * WebView's mixed-content setting and the server's reply to that code. The confirmed logOut call
 * drops the push key, sets the logout flag and returns to login, and a failed code request loads
 * the bundled error page. fromPage runs a script call on its own thread, as WebView's bridge does.
 */
package com.velneto.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineActivityTest extends AppTestCase {

    @Test
    public void personalPageWithACodeAndItsConfirmedLogOutDropsThePushKeyAndReturnsToLogin() throws Exception {
        login("张三", "13800000001");
        // Waits until login has registered the push key for user 1, so that dropping it later can
        // be observed.
        waitFor("the push key", () -> !server.pushKeys(1).isEmpty());
        ZhdjActivity2 home = Robolectric.buildActivity(ZhdjActivity2.class).setup().get();
        home.findViewById(R.id.toolbar_back).performClick();
        // Opens the personal screen from the intent that the toolbar button started.
        MineActivity mine = Robolectric.buildActivity(MineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView web = (WebView) mine.findViewById(R.id.webview);
        waitFor("the personal page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(UrlBean.getInstance().minePersion() + "?code="));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Fetches the loaded URL from the server to prove the code is accepted for the logged-in
        // user.
        String page = fetch(url);
        assertTrue(page, page.contains("授权码有效（张三）") && page.contains("window.exam.logOut()"));

        // The object registered under "exam" is the activity itself.
        MineActivity exam = (MineActivity) shadowOf(web).getJavascriptInterface("exam");
        fromPage(exam::logOut);
        // logOut runs off the main thread, so the main looper is idled to run whatever it posted
        // and show the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出当前账号?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the push key to be dropped", () -> server.pushKeys(1).isEmpty());
        assertTrue(PreferenceStore.getBoolean(app, "KEY_LOGIN_OUT", false));
        Intent next = shadowOf(mine).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_LOGIN_OUT", false));
        // Logging out finishes both the home screen and the personal screen.
        assertTrue(home.isFinishing() && mine.isFinishing());
    }

    @Test
    public void aFailedCodeRequestShowsTheErrorPage() throws Exception {
        grantAll();
        // A stored user with id 99 and no login makes the code request fail, so the bundled
        // error2.html asset is loaded instead.
        PreferenceStore.saveCurUser(app, "{\"id\":99,\"realname\":\"无名\"}");
        WebView web = (WebView) Robolectric.buildActivity(MineActivity.class).setup().get().findViewById(R.id.webview);
        waitFor("a page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/www/src/error2.html", shadowOf(web).getLastLoadedUrl());
    }

    /** Runs a call of the page's script as WebView's bridge does: on a thread of its own. */
    public static void fromPage(Runnable call) throws Exception {
        // The one-element array carries a failure out of the lambda. join waits for the call, and
        // the rethrow makes the failure fail the test instead of being lost on the other thread.
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw new AssertionError("the page's call failed", failure[0]);
        }
    }
}
