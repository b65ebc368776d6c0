/*
 * Robolectric tests of the feedback screen against the test backend, each after logging in through
 * the shared login helper. One checks the remaining-characters counter, submission from the menu
 * item and the fields the backend stores. The other checks that empty, refused and unauthorised
 * submissions keep the screen and its text, and that leaving with typed text asks for confirmation
 * first.
 */
package com.velneto.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends AppTestCase {

    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private void submit(FeedbackActivity feedback) {
        shadowOf(feedback).clickMenuItem(R.id.submit);
    }

    @Test
    public void typedFeedbackIsCountedSentAndStored() throws Exception {
        login("张三", "13800000001");
        FeedbackActivity feedback = open();
        View root = feedback.getWindow().getDecorView();
        TextView counter = feedback.findViewById(R.id.feedback_input_num);
        // The counter subtracts the typed length from 500, so the seven-character message below
        // leaves 493.
        assertEquals("还可以输入500字", counter.getText().toString().trim());
        type(root, R.id.feedback_et_content, "消息列表很好用");
        assertEquals("还可以输入493字", counter.getText().toString().trim());
        type(root, R.id.feedback_et_qq, "10001");
        type(root, R.id.feedback_et_email, "zs@example.com");

        submit(feedback);
        // Submission is asynchronous: the screen finishes only after the backend answers, so the
        // looper is run until then.
        waitFor("the screen to close", feedback::isFinishing);
        assertEquals(string(R.string.feedback_success), toast());
        JsonObject stored = server.feedbacks().get(0);
        assertEquals("消息列表很好用", stored.get("content").getAsString());
        // uid 1 is the id the backend gives the first logged-in user, as the login tests also
        // assert.
        assertEquals(1, stored.get("uid").getAsInt());
        assertEquals("张三", stored.get("name").getAsString());
        assertEquals("10001", stored.get("qq").getAsString());
        assertEquals("zs@example.com", stored.get("email").getAsString());
    }

    @Test
    public void emptyOrRefusedFeedbackStaysAndBackAsksBeforeDroppingText() throws Exception {
        login("张三", "13800000001");
        FeedbackActivity feedback = open();
        EditText content = feedback.findViewById(R.id.feedback_et_content);
        submit(feedback);
        assertEquals(string(R.string.feedback_content_tag), toast());

        // Blank text passes the app's check; the stand-in refuses it.
        content.setText("  ");
        submit(feedback);
        waitFor("the refusal", () -> string(R.string.feedback_fail).equals(toast()));
        // Only the blank submit reached the backend, so the empty one was stopped inside the app.
        assertEquals(1, Collections.frequency(server.requests(), "/api/feedback/create"));

        // A server that no longer knows the session's token refuses the signed request (401).
        startServer("2.1.0", false);
        // The toast is reset so the wait below cannot match the earlier refusal's identical text.
        ShadowToast.reset();
        content.setText("消息列表很好用");
        submit(feedback);
        waitFor("the refusal of the token", () -> string(R.string.feedback_fail).equals(toast()));
        assertTrue(server.feedbacks().isEmpty());
        assertFalse(feedback.isFinishing());
        assertEquals("消息列表很好用", content.getText().toString());

        // While text remains, both the back view and the back key raise the confirm dialog. The
        // negative button keeps the screen; the positive one finishes it.
        feedback.getBackView().performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.feedback_exit_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(feedback.isFinishing());
        feedback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());

        // A fresh screen with nothing typed finishes on back at once, with no dialog.
        FeedbackActivity empty = open();
        empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(empty.isFinishing());
    }
}
