/*
 * Checks that sharing first asks for the storage permission and opens no chooser until it is
 * granted. After the grant, the chooser wraps an ACTION_SEND intent whose title, subject, text,
 * type and image stream are checked.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.content.Intent;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ShareActivityTest extends AppTestCase {

    @Test
    public void shareOpensTheChooserAfterTheStoragePermission() throws Exception {
        login("张三", "13800000001");
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(write);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.share_type_2_btn).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(share).getNextStartedActivity().getAction());
        // Nothing besides the permission request has been started.
        assertNull(shadowOf(share).getNextStartedActivity());

        shadowOf(app).grantPermissions(write);
        // Request code 1 with a zero-filled result array, which reports the permission as granted.
        share.onRequestPermissionsResult(1, write, new int[1]);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.app_name), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(string(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link is the text's own "http..." tail, so the stand-in adds no second line.
        assertEquals(string(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());
        // The image travels as a content URI of the app's file provider for sm/code.png on
        // external storage.
        assertEquals("content://com.velneto.app.fileprovider/external/sm/code.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
