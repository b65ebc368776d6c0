package com.velneto.app.activity;

import android.content.Intent;
import android.os.Looper;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestCase {

    @Test
    public void sameVersionOpensLoginAboutTwoSecondsLater() throws Exception {
        grantAll();
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).create();
        WelcomeActivity welcome = controller.get();
        // The 3 s fade-in would move Robolectric's clock frame by frame; the test keeps the clock.
        welcome.findViewById(R.id.welcome_iv).clearAnimation();
        controller.start().resume().visible();
        waitFor("the answer to checkUpdate",
                () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        assertEquals(server.requests().toString(), 1, server.requests().size());
        assertEquals("2.1.0", PreferenceStore.getString2(welcome, "UpdateVersion", null));
        pass(1900);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        pass(200);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
