/*
 * Tests the picture picker screen against a fake media store registered in place of the system
 * one. The album path is driven step by step: the pick intent, a picked URI, the crop intent, and
 * crop output written to the file the store maps to. The screen then uploads the picture and
 * finishes with a result. Other cases cover a refused upload, the camera intent and closing the
 * dialog by Cancel or by a touch outside it.
 */
package com.velneto.app.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.update.PicturePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectImageActTest extends AppTestCase {

    /** The media store as far as the screen uses it: a new row per insert, its file under the cache folder. */
    public static class Media extends ContentProvider {
        /**
         * Count of inserts; the next insert gets this value plus one as its id.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert on a new provider returns the given URI with "/1" appended.
            return Uri.withAppendedPath(uri, String.valueOf(++rows));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Every query returns one row whose DATA column is the file of that URI, whatever
            // projection or selection is asked for.
            cursor.addRow(new Object[]{file(getContext(), uri).getPath()});
            return cursor;
        }

        static File file(android.content.Context context, Uri uri) {
            return new File(context.getCacheDir(), uri.getLastPathSegment() + ".png");
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private SelectImageAct start() throws Exception {
        // Registers under MediaStore.AUTHORITY so the screen's inserts and queries reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        return Robolectric.buildActivity(SelectImageAct.class, new Intent(app, SelectImageAct.class)).setup().get();
    }

    /** Picks a picture from the album; the crop screen writes the given bytes (null: a real PNG). */
    private SelectImageAct pickAndCrop(byte[] cropped) throws Exception {
        SelectImageAct select = start();
        // The picker dialog is already showing once the screen has started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_from_album).performClick();
        Intent pick = waitForStart(select);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = waitForStart(select);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The crop output URI came from Media.insert, so Media.file gives the file the screen will
        // read back.
        File out = Media.file(app, (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        if (cropped == null) {
            // With no bytes given, an 8×8 PNG is written.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        } else {
            try (FileOutputStream o = new FileOutputStream(out)) {
                o.write(cropped);
            }
        }
        // The crop result carries no data; the screen reads the output file itself.
        shadowOf(select).receiveResult(crop, Activity.RESULT_OK, null);
        // The screen finishes only after the upload has been answered.
        waitFor("the upload's answer", select::isFinishing);
        return select;
    }

    @Test
    public void albumPictureIsCroppedUploadedAndReturned() throws Exception {
        login("张三", "13800000001");
        SelectImageAct select = pickAndCrop(null);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        String path = shadowOf(select).getResultIntent().getStringExtra("photoPath");
        // The path ends with /1.png because the crop output was the provider's first insert.
        assertTrue(path, path.endsWith("/1.png") && new File(path).isFile());
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void refusedUploadReturnsTheErrorCameraIsOfferedAndCancelOrAnOutsideTouchCloses() throws Exception {
        login("张三", "13800000001");
        SelectImageAct select = pickAndCrop("not a picture".getBytes("UTF-8"));
        // A refusal returns result code -1000 with the message in the photoPath extra, and nothing
        // is recorded as uploaded.
        assertEquals(-1000, shadowOf(select).getResultCode());
        assertEquals("只能上传图片", shadowOf(select).getResultIntent().getStringExtra("photoPath"));
        assertTrue(server.uploads().isEmpty());

        // The camera button needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_photograph).performClick();
        Intent camera = waitForStart(select);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a new row of the fresh provider, hence id 1.
        assertEquals("content://media/external/images/media/1", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        select = start();
        PicturePickerDialog picker = (PicturePickerDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_cancel).performClick();
        assertTrue(select.isFinishing());
        assertFalse(picker.isShowing());

        select = start();
        long t = SystemClock.uptimeMillis();
        // A press 200 pixels above the dialog's window counts as a touch outside it and finishes
        // the screen.
        ShadowDialog.getLatestDialog().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, -200, 0));
        assertTrue(select.isFinishing());
    }
}
