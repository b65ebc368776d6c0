/*
 * Tests the settings screen: the version line and its "new" badge, the cache size and its
 * clearing, feedback, the update check and download, and logout. The tests work through the UI and
 * inspect the stored preferences, the files written, dialogs and started intents. One test points
 * the domain at a local server that answers every request with HTTP 500 to check the error path.
 */
package com.velneto.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sun.net.httpserver.HttpServer;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.UpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemSetActivityTest extends AppTestCase {

    private SystemSetActivity openSettings() {
        return Robolectric.buildActivity(SystemSetActivity.class).setup().get();
    }

    /**
     * Creates the parent folders, then writes the given number of zero bytes.
     */
    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void settingsShowVersionBadgeAndCacheClearItAndOpenFeedback() throws Exception {
        login("张三", "13800000001");
        PreferenceStore.saveString(app, "UpdateVersion", "9.9.9");
        write(new File(app.getCacheDir(), "a.tmp"), 2048);
        // 2048 bytes in the internal cache plus 1024 in the external cache make 3072 bytes, shown
        // as 3KB.
        write(new File(app.getExternalCacheDir(), "img/b.tmp"), 1024);
        SystemSetActivity set = openSettings();

        TextView version = set.findViewById(R.id.tv_frag_set_version);
        assertEquals("当前版本：2.1.0", version.getText().toString());
        BadgeView badge = (BadgeView) ((FrameLayout) version.getParent()).getChildAt(1);
        assertEquals("new", badge.getText().toString());
        assertTrue(badge.isShown());

        TextView cache = set.findViewById(R.id.tv_clearcache);
        assertEquals("3KB", cache.getText().toString());
        set.findViewById(R.id.clear).performClick();
        pass(1900);
        // The size still reads 3KB after 1900 ms.
        assertEquals("3KB", cache.getText().toString());
        pass(100);
        // It reads 0K after 2000 ms, so the display updates only once two seconds have passed
        // since the click.
        assertEquals("0K", cache.getText().toString());
        assertEquals(0, app.getCacheDir().list().length);

        set.findViewById(R.id.tv_frag_set_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionDownloadsWithProgressAndStartsTheInstall() throws Exception {
        // The server is started to report version 9.9.9.
        startServer("9.9.9", false);
        login("张三", "13800000001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);  // as on a phone
        SystemSetActivity set = openSettings();
        set.findViewById(R.id.tv_frag_set_version).performClick();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        // The check also stores the newer version, which is what the badge test relies on.
        assertEquals("9.9.9", PreferenceStore.getString(app, "UpdateVersion", null));
        assertEquals("1. 修复已知问题\n2. 优化消息列表",
                ((TextView) update.findViewById(R.id.tv_tip)).getText().toString());

        update.findViewById(R.id.tv_updateNow).performClick();
        Intent install = waitForStart(set);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.velneto.app.fileprovider/download/9.9.9.apk", install.getData().toString());
        // The downloaded package is a 4096-byte file at download/9.9.9.apk on external storage.
        byte[] apk = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "download/9.9.9.apk").toPath());
        assertEquals(4096, apk.length);
        assertTrue(new String(apk, StandardCharsets.ISO_8859_1).startsWith("stand-in package app-9.9.9.apk"));
        // The latest dialog is the progress dialog; it reached 100% and was closed together with
        // the update dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("100%", ((TextView) progress.findViewById(R.id.pb_text)).getText().toString());
        assertFalse(progress.isShowing());
        assertFalse(update.isShowing());
    }

    @Test
    public void currentVersionOrAServerErrorSaysLatestVersion() throws Exception {
        login("张三", "13800000001");
        SystemSetActivity set = openSettings();
        TextView version = set.findViewById(R.id.tv_frag_set_version);
        // Without a newer stored version, the version line is not wrapped in a FrameLayout for a
        // badge.
        assertFalse(version.getParent() instanceof FrameLayout);  // no badge without a newer stored version

        version.performClick();
        waitFor("the latest-version toast", () -> string(R.string.new_version).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);

        ShadowToast.reset();
        // Port 0 takes any free port on loopback; every request is answered with status 500 and no
        // body, since a length of -1 means none.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            UrlBean.getInstance().setDomain("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                    + ":" + failing.getAddress().getPort());
            version.performClick();
            waitFor("the latest-version toast after 500", () -> string(R.string.new_version).equals(toast()));
        } finally {
            // Stopped in finally so the server does not outlive a failed wait.
            failing.stop(0);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }

    @Test
    public void logoutFinishesEveryScreenAndTheNextLoginShowsTheForm() throws Exception {
        login("张三", "13800000001");
        waitFor("the push key", () -> !server.pushKeys(1).isEmpty());
        SystemSetActivity set = openSettings();
        // A second screen opened alongside settings, to check that logout finishes it too.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

        set.findViewById(R.id.tv_frag_set_exit).performClick();
        // Logout stores the flag and starts the login screen with no confirmation step.
        assertTrue(PreferenceStore.getBoolean(app, "KEY_LOGIN_OUT", false));
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(set.isFinishing());
        assertTrue(feedback.isFinishing());
        waitFor("the push key to be dropped", () -> server.pushKeys(1).isEmpty());

        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // An auto-login would show its loading dialog at once.
        assertSame(before, ShadowDialog.getLatestDialog());
        // The login form keeps the last phone number filled in.
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.et_phone)).getText().toString());
        assertTrue(again.findViewById(R.id.btn_login).isShown());
    }
}
