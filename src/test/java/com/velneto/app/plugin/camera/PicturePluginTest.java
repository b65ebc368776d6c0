/*
 * Runs PicturePlugin's getPicture through the Cordova bridge on a WebViewTitleActivity. call opens
 * the screen once, with permissions granted and a user saved, then calls execute with the JSON
 * options and adds every PluginResult to results, so results sent later from activity results land
 * in the same list. The gallery test checks the chooser intent, that a cancelled pick adds no
 * result, and that a picked file comes back with its path. The camera test follows the capture
 * intent and the crop screen with its returned path, and checks the pixel size of the JPEG that is
 * sent.
 */
package com.velneto.app.plugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.param.AppPaths;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.ImageUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PicturePluginTest extends AppTestCase {

    /**
     * Results in the order they arrive. The first one is the NO_RESULT sent straight away by
     * getPicture.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private WebViewTitleActivity screen;

    /** Runs the plugin's action as Cordova's bridge does for the page, on a web page screen. */
    private void call(String args) throws Exception {
        // The screen is built once for each test, so receiveResult reaches the same activity that
        // started the picker or camera.
        if (screen == null) {
            grantAll();
            PreferenceStore.saveCurUser(app, "{\"id\":1,\"realname\":\"张三\"}");
            screen = Robolectric.buildActivity(WebViewTitleActivity.class, new Intent(app, WebViewTitleActivity.class)
                    .putExtra("URL", server.baseUrl() + "/pages/app.html?id=1")).setup().get();
        }
        CordovaWebView web = (CordovaWebView) screen.findViewById(R.id.webview);
        CordovaPlugin plugin = web.pluginManager.getPlugin("PicturePlugin");
        // The options object is wrapped into a one-element JSON array, the arguments execute
        // reads.
        plugin.execute("getPicture", new JSONArray("[" + args + "]"), new CallbackContext("PicturePlugin1", web) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /**
     * Writes a blank picture of width×height pixels as a JPEG at quality 90.
     */
    private static void picture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The picture the page's callback got: its JSON, checked for a Base64 JPEG (of the size). */
    private JSONObject sent(String size) throws Exception {
        // Only the latest result is checked. Its data field is Base64-decoded into a bitmap, and
        // size is compared as "widthxheight", for example "120x90". A null size skips that check.
        PluginResult last = results.get(results.size() - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), last.getStatus());
        JSONObject json = new JSONObject(last.getMessage());
        byte[] data = Base64.decode(json.getString("data"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertTrue(size == null || size.equals(bitmap.getWidth() + "x" + bitmap.getHeight()));
        return json;
    }

    @Test
    public void aPictureFromTheGalleryComesBackAsBase64AndACancelledPickSendsNothing() throws Exception {
        String args = "{\"source\":\"1\",\"crop\":\"false\",\"width\":\"300\",\"height\":\"200\",\"compress\":\"0.8\"}";
        call(args);
        // getPicture answers at once with NO_RESULT, and the picture follows later as another
        // result.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT + " image/*",
                chooser.getAction() + " " + gallery.getAction() + " " + gallery.getType());
        // Cancelling the chooser adds no result, so the list still holds only the first one.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, results.size());

        call(args);
        chooser = shadowOf(screen).getNextStartedActivity();
        // A real file is written and returned as a file: Uri, and its path comes back as the
        // source.
        File photo = new File(app.getExternalFilesDir(null), "photo.jpg");
        picture(photo, 64, 48);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Robolectric's MediaStore.Images.Media.getBitmap gives a placeholder, not the file's picture.
        assertEquals(photo.getPath(), sent(null).getString("source"));
    }

    @Test
    public void aCameraPictureCroppedUnderTheMaskIsSavedScaledAndSent() throws Exception {
        // Source "0" starts the camera, and crop "true" sends the shot through the crop screen,
        // aiming at 120×90.
        call("{\"source\":\"0\",\"crop\":\"true\",\"width\":\"120\",\"height\":\"90\",\"compress\":\"0.8\"}");
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a FileProvider content: Uri. Since no camera runs, the test
        // writes a 400×300 picture to the temp file behind it.
        assertEquals("com.velneto.app.fileprovider", output.getAuthority());
        picture(ImageUtil.getTakePhotoTempFile(), 400, 300); // the file behind the camera's content: Uri
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        // Once the capture succeeds, the plugin opens ImageCropActivity rather than sending the
        // photo.
        Intent cropping = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), cropping.getComponent().getClassName());
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropping).setup().get();
        View mask = crop.findViewById(R.id.iv_overlay);
        // The screen draws the mask before the user can tap the tick.
        mask.draw(new Canvas(Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888)));
        crop.findViewById(R.id.btn_yes).performClick();
        // The tick finishes the crop screen, with the path of the saved crop, which lies under
        // AppPaths.imageDir, under the "data" extra.
        assertTrue(crop.isFinishing());
        Intent cropped = shadowOf(crop).getResultIntent();
        String path = cropped.getStringExtra("data");
        assertTrue(path, path.startsWith(AppPaths.imageDir) && new File(path).isFile());

        // The crop result is handed back to the screen by hand. The sent JPEG is scaled to the
        // requested 120×90 from the 400×300 shot.
        shadowOf(screen).receiveResult(cropping, shadowOf(crop).getResultCode(), cropped);
        assertEquals(path, sent("120x90").getString("source"));
    }
}
