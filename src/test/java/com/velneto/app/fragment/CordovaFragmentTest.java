package com.velneto.app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.LoginActivity;
import com.velneto.app.activity.MineActivityTest;
import com.velneto.app.activity.WebViewTitleActivityTest;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.SDUtils;
import com.velneto.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CordovaFragmentTest extends AppTestCase {

    private FragmentActivity host;

    /** The fragment in a plain host activity, its URL in the arguments; returns its web view. */
    private WebView show(String url) {
        // Each call builds a new host, kept so tests can read the activities it starts.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CordovaFragment fragment = new CordovaFragment();
        Bundle args = new Bundle();
        args.putString(CordovaFragment.URL_KEY, url);
        fragment.setArguments(args);
        // commitNow makes the view exist before this returns, so the web view can be looked up at
        // once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    private AlertDialog dialog(String message) {
        // Idles the main looper so a dialog posted from a page call is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void loadsItsUrlWithACodeAndItsConfirmedLogOutReturnsToLogin() throws Exception {
        login("张三", "13800000001");
        // The login registers a push key on the server; the log-out below is proven by that key
        // being removed.
        waitFor("the push key", () -> !server.pushKeys(1).isEmpty());
        String url = server.baseUrl() + "/pages/app.html?id=2";
        grantAll();
        WebView web = show(url);
        // The web view must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url + "&code="));
        assertTrue(fetch(loaded).contains("授权码有效（张三）"));
        // A true result means the fragment handled the tel: link itself, by starting an activity
        // for it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("tel:10086", shadowOf(host).getNextStartedActivity().getDataString());
        // A client link to a file path must leave the last loaded URL unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "eap://client?url=file:///sdcard/a.html");
        assertEquals(loaded, shadowOf(web).getLastLoadedUrl());

        CordovaFragment exam = (CordovaFragment) shadowOf(web).getJavascriptInterface("exam");
        // After log-out is called through MineActivityTest.fromPage, the positive button of the
        // confirmation removes the push key, sets KEY_LOGIN_OUT and starts LoginActivity.
        MineActivityTest.fromPage(exam::logOut);
        dialog("退出当前账号").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the push key to be dropped", () -> server.pushKeys(1).isEmpty());
        assertTrue(PreferenceStore.getBoolean(app, "KEY_LOGIN_OUT", false));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailedCodeRequestOffersToTryAgain() throws Exception {
        // A user is stored directly instead of logging in, since the server is about to stop.
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        // The port is cut from the base URL so the server can come back on the same address the
        // fragment uses.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        grantAll();
        WebView web = show(server.baseUrl() + "/pages/app.html?id=2");
        waitFor("the failure", () -> "消息鉴权失败".equals(toast()));
        AlertDialog retry = dialog("鉴权失败,是否重新刷新？");
        // No page loads while the code request has failed.
        assertNull(shadowOf(web).getLastLoadedUrl());

        // Restarts the backend on the old port; the retry button then gets a code and loads the
        // page.
        server = BackendServer.start(port, "2.1.0", false);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("授权码有效（张三）"));
    }

    @Test
    public void examPicturesAreSentOnlyFromInsideTheExamDataFolder() throws Exception {
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        grantAll();
        WebView web = show(server.baseUrl() + "/pages/app.html?id=2");
        CordovaFragment exam = (CordovaFragment) shadowOf(web).getJavascriptInterface("exam");
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        File folder = new File(SDUtils.getExamDir());
        // picture writes each file and returns its bytes; q1.png goes into data_null and q2.png
        // directly into the exam folder, one level up.
        byte[] png = WebViewTitleActivityTest.picture(new File(folder, "data_null/q1.png"));
        WebViewTitleActivityTest.picture(new File(folder, "q2.png"));
        // ../q2.png leads out of data_null, so no reply is loaded and the last URL stays the page.
        MineActivityTest.fromPage(() -> exam.examGetQuestionImg(6, "../q2.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        MineActivityTest.fromPage(() -> exam.examGetQuestionImg(6, "q1.png"));
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is a javascript: URL that calls examSetQuestionImg with the question number
        // and the picture in Base64 without line breaks.
        assertEquals("javascript:examSetQuestionImg(6,'" + Base64.encodeToString(png, Base64.NO_WRAP) + "')",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theFileChooserAndVideoAlwaysAnswerThePage() {
        offerCamera();
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        WebView web = show(server.baseUrl() + "/pages/app.html?id=2");
        CordovaFragment page = (CordovaFragment) shadowOf(web).getJavascriptInterface("exam");
        answer(host, shadowOf(host).getNextStartedActivity(), false); // asked on opening, refused
        Uri[][] chosen = {new Uri[0]};
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        // With permissions refused, the chooser still answers, with null, so the page's callback
        // is not left waiting.
        answer(host, shadowOf(host).getNextStartedActivity(), false);
        assertNull(chosen[0]);

        grantAll();

        // A camera that answers with an empty intent leaves the photo at the output address.
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        // takePhoto returns the output address, which must be the one URI handed back.
        assertArrayEquals(new Uri[]{takePhoto(host)}, chosen[0]);

        // Showing then hiding a custom view must leave the web view visible again.
        chrome.onShowCustomView(new View(app), () -> { });
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
