/*
 * Checks both ways BusLogic.openNative starts another app. When the third argument is a class
 * name, it builds an explicit intent for that package and class and passes the code unchanged as
 * the "code" extra, quotes included. When it is a URI, it sends ACTION_VIEW to that URI with the
 * code added as a query parameter.
 */
package com.velneto.app.logic;

import android.app.Activity;
import android.content.Intent;

import com.velneto.app.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BusLogicTest extends AppTestCase {

    @Test
    public void openNativeStartsAClassOrAUriCarryingTheCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusLogic.openNative(activity, "com.example.party", "com.example.party.MainActivity", "\"42\"");
        Intent byClass = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.party", byClass.getComponent().getPackageName());
        assertEquals("com.example.party.MainActivity", byClass.getComponent().getClassName());
        assertEquals("\"42\"", byClass.getStringExtra("code"));
        assertNull(byClass.getData());

        // Spaces and quotes are stripped, so " \"42\" " becomes 42. Because the URI already has a
        // query, the parameter is joined with &.
        BusLogic.openNative(activity, "com.example.party", "eapdemo://open?appid=3", " \"42\" ");
        Intent byUri = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, byUri.getAction());
        assertEquals("eapdemo://open?appid=3&code=42", byUri.getDataString());
        assertNull(byUri.getComponent());

        // A URI with no query gets the parameter after a new ?.
        BusLogic.openNative(activity, "com.example.party", "eapdemo://open", "42");
        assertEquals("eapdemo://open?code=42", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
