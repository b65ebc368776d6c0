/*
 * Drives WebViewTitleActivity under Robolectric through its web view's shadow. Each test opens the
 * screen with an intent, calls the WebViewClient and WebChromeClient callbacks directly, and
 * checks what the shadow records as last loaded, which activity starts next, or what the page gets
 * back. Opening always saves a current user first, and the pushed-notification test expects the
 * code page to name that same user. The permission, server and camera helpers are inherited from
 * AppTestCase. The picture helper here is also used by ZhdjActivityTest to place exam files.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.push.PushMessageBean;
import com.velneto.app.util.SDUtils;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTitleActivityTest extends AppTestCase {

    /**
     * Both are set by open() and read by title() and every test, so each test must call open()
     * before touching them.
     */
    private WebViewTitleActivity page;
    private WebView web;

    /**
     * The user is saved before the activity is built because setup() runs create, start, resume
     * and visible in one go, and the screen reads that user during those steps.
     */
    private void open(Intent intent) {
        PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
        page = Robolectric.buildActivity(WebViewTitleActivity.class, intent).setup().get();
        web = (WebView) page.findViewById(R.id.webview);
    }

    /**
     * Reads the activity's own title bar, not the WebView's title, so it shows what the screen
     * chose to display.
     */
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
        // The bar starts with the order's appname from the extra, not anything taken from the URL.
        assertEquals("党建学习", title());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "eap://client?url=src/list.html");
        assertEquals("file:///android_asset/www/src/list.html", shadowOf(web).getLastLoadedUrl());
        // A file URL outside the bundled assets is not loaded, so the last loaded URL stays the
        // list page.
        client.shouldOverrideUrlLoading(web, "eap://client?url=file:///sdcard/a.html");
        assertEquals("file:///android_asset/www/src/list.html", shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // History entries are pushed by hand so that back has an earlier page to return to.
        shadowOf(web).pushEntryToHistory(url);
        chrome.onReceivedTitle(web, "应用");
        assertEquals("应用", title());
        web.loadUrl(server.baseUrl() + "/pages/missing.html");
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "/pages/missing.html");
        // A page titled "Error" leaves the title bar empty instead of showing that word.
        chrome.onReceivedTitle(web, "Error");
        assertEquals("", title());
        // The first click goes back once and restores the earlier title. The next click finishes
        // the screen instead of going back again.
        page.findViewById(R.id.webview_back).performClick();
        assertEquals("应用", title());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        page.findViewById(R.id.webview_back).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Showing and then hiding a custom view must leave the web view visible, as it was before the
     * video.
     */
    @Test
    public void aFullScreenVideoLeavesTheScreenAsItCame() {
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", server.baseUrl() + "/pages/app.html?id=1"));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowCustomView(new View(page), () -> { });
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * With OAUTH set, the URL gets a code before it is loaded. This URL has no query, so the code
     * is joined with "?". The load happens later, which is why the test waits for it.
     */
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
        // The page at the code URL names the user saved in open(), which shows the code belongs to
        // that user.
        assertTrue(fetch(loaded).contains("授权码有效（张三）"));
        // Only the pushed notification is read; 202 of the same menu stays unread.
        waitFor("the notification to be read", () -> server.unreadCount(1, "2") == 1);
    }

    /**
     * Only names that resolve inside the exam folder are answered. Names that climb out leave the
     * page untouched.
     */
    @Test
    public void examPicturesGoToThePageAsBase64OnlyFromInsideTheExamFolder() throws Exception {
        grantAll();
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", server.baseUrl() + "/pages/app.html?id=2"));
        // The exam id is never set in this code, so the pictures are looked up under data_null.
        File exam = new File(SDUtils.getExamDir());
        // This is the only file inside the folder that is looked up. The other two are placed
        // outside so that a name climbing out would find a real file.
        byte[] png = picture(new File(exam, "data_null/q1.png"));
        picture(new File(exam, "../secret.png"));
        picture(new File(exam, "../exam2/x.png"));

        // After the call, idling the main looper lets any queued work run, so the javascript load
        // can be checked.
        MineActivityTest.fromPage(() -> page.examGetQuestionImg(3, "q1.png"));
        shadowOf(Looper.getMainLooper()).idle();
        // NO_WRAP keeps line breaks out of the javascript URL. For q1.png the bytes are the 14 of
        // "picture q1.png".
        String sent = "javascript:examSetQuestionImg(3,'" + Base64.encodeToString(png, Base64.NO_WRAP) + "')";
        assertEquals(sent, shadowOf(web).getLastLoadedUrl());
        // From data_null, "../../secret.png" resolves to exam/../secret.png, which is outside the
        // folder. The last loaded URL must still equal the q1 answer, which shows nothing new was
        // sent.
        for (String outside : new String[]{"../../secret.png", "../../exam2/x.png"}) {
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

    /**
     * The chooser asks for camera and storage permissions first. A refusal answers the page with
     * null. A grant opens a chooser offering the gallery with the camera as an extra choice, and
     * whatever is picked is handed back.
     */
    @Test
    public void theFileChooserAsksForPermissionsOffersCameraAndGalleryAndHandsBackTheChoice() throws Exception {
        offerCamera();
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", server.baseUrl() + "/pages/app.html?id=1"));
        // The answer is needed so that the queue of started activities holds only what the chooser
        // starts next.
        answer(page, shadowOf(page).getNextStartedActivity(), false); // asked on opening, refused

        // The one-element array lets the lambda write the result. It starts as a non-null empty
        // array, so assertNull proves the callback ran with null.
        Uri[][] chosen = {new Uri[0]};
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        answer(page, shadowOf(page).getNextStartedActivity(), false);
        assertNull(chosen[0]); // the page hears that nothing was chosen

        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        Intent ask = shadowOf(page).getNextStartedActivity();
        // Sorted so the check does not depend on the order the permissions were asked in.
        String[] asked = ask.getStringArrayExtra(NAMES);
        Arrays.sort(asked);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        answer(page, ask, true);

        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.velneto.app.fileprovider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A gallery result with a data URI comes back to the page as a one-element array.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        // A camera that answers with an empty intent leaves the photo at the output address.
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        assertArrayEquals(new Uri[]{takePhoto(page)}, chosen[0]);
    }

    /**
     * The opening request is refused first. The plugin's PICK intent is then started only after
     * the second permission request is granted.
     */
    @Test
    public void aPluginsScreenOpensOnceThePermissionsAreGranted() {
        open(new Intent(app, WebViewTitleActivity.class).putExtra("URL", server.baseUrl() + "/pages/app.html?id=1"));
        answer(page, shadowOf(page).getNextStartedActivity(), false);
        page.startActivityForResult(new CordovaPlugin(), new Intent(Intent.ACTION_PICK), 7);
        answer(page, shadowOf(page).getNextStartedActivity(), true);
        assertEquals(Intent.ACTION_PICK, shadowOf(page).getNextStartedActivity().getAction());
    }

    /**
     * The extra in which the platform's permission request intent carries the requested permission
     * names.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
}
