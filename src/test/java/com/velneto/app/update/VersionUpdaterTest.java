/*
 * Checks VersionUpdater as the settings screen uses it. Constructing it with a version JSON shows
 * an UpdateDialog, which offer takes from ShadowDialog.getLatestDialog. openScreen marks external
 * storage as mounted and builds a plain Activity before each test. One test shows that a newer
 * version is saved as UpdateVersion and can be put off even when isforce is true. The other
 * follows a download the server refuses through to a toast and no install.
 */
package com.velneto.app.update;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's version check (the welcome screen's UpdateManager is tested there). */
public class VersionUpdaterTest extends AppTestCase {
    private Activity activity;

    @Before
    public void openScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UpdateDialog offer(String version, String extra) {
        // The constructor alone compares the version and shows the dialog, with no further call.
        new VersionUpdater(activity, "{\"version\":\"" + version + "\"," + extra + "}");
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionAsksAndFromSettingsItIsNeverForced() {
        // isforce is true, yet the "later" button is still shown and dismisses the dialog.
        UpdateDialog dialog = offer("10.0.0", "\"isforce\":true,\"remark\":\"新版\"");
        assertEquals("10.0.0", PreferenceStore.getString(app, "UpdateVersion", null));
        assertEquals("稍后更新", ((TextView) dialog.findViewById(R.id.tv_updateLater)).getText().toString());
        assertEquals("立即更新", ((TextView) dialog.findViewById(R.id.tv_updateNow)).getText().toString());
        dialog.findViewById(R.id.tv_updateLater).performClick();
        assertFalse(dialog.isShowing());
        // The latest dialog is still the same one, so no download progress dialog opened.
        assertSame(dialog, ShadowDialog.getLatestDialog());  // no download (its progress dialog) started
    }

    @Test
    public void aRefusedDownloadSaysSoAndInstallsNothing() throws Exception {
        // The server refuses this download path, so pressing update leads to the failure toast.
        UpdateDialog dialog = offer("2.1.1", "\"fullurl\":\"" + server.baseUrl() + "/download/none.zip\"");
        dialog.findViewById(R.id.tv_updateNow).performClick();
        waitFor("the failed update", () -> "更新失败".equals(toast()));
        // No installer was started, and the progress dialog has been closed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
