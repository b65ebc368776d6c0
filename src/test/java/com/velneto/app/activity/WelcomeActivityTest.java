/*
 * Checks the welcome screen's start-up path. With a network it sends one version request and
 * stores the answer as UpdateVersion. It then either opens LoginActivity about two seconds later
 * or shows an UpdateDialog, whose update path downloads the package and starts the installer.
 * Without a network it shows a toast and finishes without any request. Time is moved with pass()
 * so the delay is measured without real waiting.
 */
package com.velneto.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.UpdateDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestCase {
    /**
     * Set by startWelcome() and read by every test after that.
     */
    private WelcomeActivity welcome;

    /** Starts the welcome screen without its 3 s fade, which would move Robolectric's clock. */
    private void startWelcome() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
        // The animation is cleared after create but before start, so the fade never runs.
        controller.get().findViewById(R.id.welcome_iv).clearAnimation();
        controller.start().resume().visible();
        welcome = controller.get();
    }

    /** Starts the welcome screen against a stand-in offering a newer version; returns its dialog. */
    private UpdateDialog updateDialogFor(boolean force) throws InterruptedException {
        // The helper takes the version to offer and the force flag. The value 10.0.0 differs from
        // the 2.1.0 that the same-version test expects to be stored.
        startServer("10.0.0", force);
        grantAll();
        // Mounted storage is needed because the package is written under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startWelcome();
        // The check answers later, so the test waits until the latest dialog is a showing
        // UpdateDialog.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("10.0.0", PreferenceStore.getString(app, "UpdateVersion", null));
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(UpdateDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void sameVersionOpensLoginAboutTwoSecondsLater() throws Exception {
        grantAll();
        startWelcome();
        // A positive next scheduled time on the main looper means the delayed move to login has
        // been queued.
        waitFor("the answer to checkUpdate",
                () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertEquals(server.requests().toString(), 1, server.requests().size());
        assertEquals("2.1.0", PreferenceStore.getString(welcome, "UpdateVersion", null));
        // After 1900 ms nothing has started, and after 2100 ms login has, so the delay falls
        // between those two times.
        pass(1900);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        pass(200);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newerVersionShowsTheRemarkAndLaterGoesOnToLogin() throws Exception {
        UpdateDialog dialog = updateDialogFor(false);
        assertTrue(text(dialog, R.id.tv_tip).contains("修复已知问题"));
        // Choosing later still leads on to login after the same delay.
        dialog.findViewById(R.id.tv_updateLater).performClick();
        pass(2000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateDownloadsThePackageAndStartsTheInstaller() throws Exception {
        UpdateDialog dialog = updateDialogFor(false);
        dialog.findViewById(R.id.tv_updateNow).performClick();
        // Choosing to update replaces the dialog with one that has a progress bar.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pb) != null);
        Intent install = waitForStart(welcome);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the fileprovider for download/10.0.0.apk, and the
        // file on disk holds the full 4096 bytes.
        assertEquals("content://com.velneto.app.fileprovider/download/10.0.0.apk", install.getDataString());
        File apk = new File(Environment.getExternalStorageDirectory(), "download/10.0.0.apk");
        assertEquals(4096, apk.length());
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("stand-in package app-10.0.0.apk"));
    }

    @Test
    public void forcedUpdateOffersExitOrUpdateNowAndAFailedDownloadCloses() throws Exception {
        UpdateDialog dialog = updateDialogFor(true);
        // In forced mode the buttons swap roles. tv_updateNow reads "exit" and tv_updateLater
        // reads "update now", and back does not dismiss the dialog.
        assertEquals("退出", text(dialog, R.id.tv_updateNow));
        assertEquals("立即更新", text(dialog, R.id.tv_updateLater));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Stopping the server makes the download fail. The screen then shows the failure toast and
        // finishes without starting login, and it leaves no package file behind.
        server.stop();
        dialog.findViewById(R.id.tv_updateLater).performClick();
        waitFor("the failed download", () -> "更新失败".equals(toast()));
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/10.0.0.apk").exists());
    }

    @Test
    public void noNetworkShowsTheToastAndCloses() {
        grantAll();
        // A null active network is the case that counts as offline here.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startWelcome();
        assertEquals(string(R.string.network_not_to_used), toast());
        assertTrue(welcome.isFinishing());
        assertTrue(server.requests().isEmpty());
    }
}
