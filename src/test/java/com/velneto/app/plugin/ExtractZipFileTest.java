package com.velneto.app.plugin;

import android.content.Intent;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.WebViewTitleActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExtractZipFileTest extends AppTestCase {

    /** Runs unzip(zip, folder) as Cordova's bridge does for a page on a web page screen; returns its result. */
    private PluginResult unzip(File zip, File folder) throws Exception {
        WebViewTitleActivity screen = Robolectric.buildActivity(WebViewTitleActivity.class, new Intent(app, WebViewTitleActivity.class)
                .putExtra("URL", server.baseUrl() + "/pages/app.html?id=2")).setup().get();
        CordovaWebView web = (CordovaWebView) screen.findViewById(R.id.webview);
        // A one-element array lets the anonymous callback store the result. It is read as soon as
        // execute returns, so a result sent later would come back as null.
        PluginResult[] result = new PluginResult[1];
        web.pluginManager.getPlugin("ExtractZipFile").execute("unzip",
                new JSONArray().put("file://" + zip.getPath()).put("file://" + folder.getPath()),
                new CallbackContext("ExtractZipFile1", web) {
                    @Override
                    public void sendPluginResult(PluginResult r) {
                        result[0] = r;
                    }
                });
        return result[0];
    }

    /**
     * Entry names ending in / become directory entries.
     */
    private File zip(String name, String... entries) throws Exception {
        File zip = new File(app.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes("UTF-8"));
            }
        }
        return zip;
    }

    @Test
    public void unzipExtractsTheArchiveIntoTheFolder() throws Exception {
        File folder = new File(app.getCacheDir(), "exam");
        // data_8 has no directory entry of its own, so unzip has to create parent folders itself.
        PluginResult result = unzip(zip("exam.zip", "data_7/", "data_7/data.7.json", "data_7/q1.png", "data_8/q1.png"), folder);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(new File(folder, "data_7").isDirectory());
        assertEquals("data_7/q1.png", new String(Files.readAllBytes(new File(folder, "data_7/q1.png").toPath()), "UTF-8"));
        assertTrue(new File(folder, "data_8/q1.png").isFile()); // its folder has no entry of its own
    }

    @Test
    public void anEntryLeavingTheFolderFailsAndRemovesItAndAMissingArchiveIsAnIoError() throws Exception {
        File folder = new File(app.getCacheDir(), "out");
        // Both names climb out of the folder, the second into the sibling folder out2. new
        // File(folder, bad) resolves to where the entry would have landed.
        for (String bad : new String[]{"../evil.txt", "../out2/evil.txt"}) {
            // Each pass overwrites the same bad.zip in the cache folder.
            PluginResult result = unzip(zip("bad.zip", "a.txt", bad), folder);
            assertEquals(bad, PluginResult.Status.ERROR.ordinal(), result.getStatus());
            // After the failure the target folder is gone, including a.txt, which would have been
            // written before the bad entry.
            assertFalse(folder.exists() || new File(folder, bad).exists());
        }
        PluginResult missing = unzip(new File(app.getCacheDir(), "missing.zip"), folder);
        // A missing archive gives IO_EXCEPTION rather than ERROR, and no folder is created.
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal(), missing.getStatus());
        assertFalse(folder.exists());
    }
}
