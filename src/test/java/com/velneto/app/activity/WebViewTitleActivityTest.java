package com.velneto.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.push.PushMessageBean;
import com.velneto.app.util.SDUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTitleActivityTest extends AppTestCase {

    private WebViewTitleActivity page;
    private WebView web;

    private void open(Intent intent) {
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        page = Robolectric.buildActivity(WebViewTitleActivity.class, intent).setup().get();
        web = (WebView) page.findViewById(R.id.webview);
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.webview_title)).getText().toString();
    }

    @Test
    public void loadsTheUrlUnderTheAppNameAndTheTitleBarFollowsThePagesBack() throws Exception {
        grantAll();
        OrderAppInfoDto order = new Gson().fromJson("{\"appname\":\"党建学习\"}", OrderAppInfoDto.class);
        String url = server.baseUrl() + "/pages/app.html?id=1";
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", url).putExtra("TARGET", 6)
                .putExtra(OrderAppInfoDto.class.getName(), order));
        assertEquals("党建学习", title());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        shadowOf(web).pushEntryToHistory(url);
        chrome.onReceivedTitle(web, "应用");
        assertEquals("应用", title());
        web.loadUrl(server.baseUrl() + "/pages/missing.html");
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "/pages/missing.html");
        chrome.onReceivedTitle(web, "Error");
        assertEquals("", title());
        page.findViewById(R.id.webview_back).performClick();
        assertEquals("应用", title());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        page.findViewById(R.id.webview_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPushedNotificationGetsACodeAndIsMarkedRead() throws Exception {
        grantAll();
        PushMessageBean bean = new PushMessageBean();
        bean.setMessagetype("2");
        bean.setObjectid("201");
        String url = server.baseUrl() + "/pages/notice.html";
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", url).putExtra("TARGET", 4)
                .putExtra("OAUTH", true).putExtra("PUSH_MESSAGE_BEAN", bean));
        waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url + "?code="));
        assertTrue(fetch(loaded).contains("授权码有效（张三）"));
        // Only the pushed notification is read; 202 of the same menu stays unread.
        waitFor("the notification to be read", () -> server.unreadCount(1, "2") == 1);
    }

    @Test
    public void examPicturesGoToThePageAsBase64OnlyFromInsideTheExamFolder() throws Exception {
        grantAll();
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", server.baseUrl() + "/pages/app.html?id=2"));
        // The exam id is never set in this code, so the pictures are looked up under data_null.
        File exam = new File(SDUtils.getExamDir());
        byte[] png = picture(new File(exam, "data_null/q1.png"));
        picture(new File(exam, "../secret.png"));
        picture(new File(exam, "../exam2/x.png"));

        MineActivityTest.fromPage(() -> page.examGetQuestionImg(3, "/q1.png"));
        shadowOf(Looper.getMainLooper()).idle();
        String sent = "javascript:examSetQuestionImg(3,'" + Base64.encodeToString(png, Base64.NO_WRAP) + "')";
        assertEquals(sent, shadowOf(web).getLastLoadedUrl());
        for (String outside : new String[]{"/../../secret.png", "/../../exam2/x.png"}) {
            MineActivityTest.fromPage(() -> page.examGetQuestionImg(4, outside));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(outside, sent, shadowOf(web).getLastLoadedUrl());
        }
    }

    /** A picture file the page may ask for. */
    public static byte[] picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = ("picture " + file.getName()).getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    @Test
    public void theFileChooserAsksForPermissionsOffersCameraAndGalleryAndHandsBackTheChoice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", server.baseUrl() + "/pages/app.html?id=1"));
        answer(shadowOf(page).getNextStartedActivity(), false); // asked on opening, refused

        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        Intent ask = shadowOf(page).getNextStartedActivity();
        String[] asked = ask.getStringArrayExtra(NAMES);
        Arrays.sort(asked);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        answer(ask, true);

        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.velneto.app.fileprovider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** Answers the system's permission screen as the user does. */
    private void answer(Intent ask, boolean allow) {
        String[] names = ask.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(page).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
