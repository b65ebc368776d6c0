/*
 * Checks the push receiver from start to finish. push broadcasts a message intent to the app's own
 * package and runs the main looper so the receiver handles it. notifications and opened read what
 * the NotificationManager holds and the intent that the newest notification's PendingIntent would
 * start, and message builds a push JSON with an optional url. The tests cover binding the push key
 * at login, a message carrying its own URL, and message types whose URL comes from the stored
 * MsgMenu or, when none is stored, from the server's menu list.
 */
package com.velneto.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.baidu.android.pushservice.PushConstants;
import com.velneto.app.AppTestCase;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyPushMessageReceiverTest extends AppTestCase {

    /** A push arriving the way the push stand-in delivers it. */
    private void push(String json) {
        app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushConstants.EXTRA_PUSH_MESSAGE, json));
        // Running the main looper delivers the broadcast before the checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent the latest notification opens. */
    private Intent opened() {
        List<Notification> all = notifications();
        // The last notification in the list is taken as the latest.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    private static String message(String type, String url) {
        return "{\"title\":\"通知\",\"description\":\"内容\",\"messagetype\":\"" + type + "\",\"objectid\":\"1\""
                + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}";
    }

    @Test
    public void loginBindsThePushKey() throws Exception {
        login("张三", "13800000001");
        SharedPreferences bound = app.getSharedPreferences("pushservice_standin", Context.MODE_PRIVATE);
        // The key is the user id and the channel id joined by "_", read from the preferences the
        // push service binding wrote.
        String key = bound.getString(PushConstants.EXTRA_USER_ID, null) + "_" + bound.getString(PushConstants.EXTRA_CHANNEL_ID, null);
        // The key reaches the server asynchronously after login, so the test waits for it.
        waitFor("the push key", () -> server.pushKeys(1).equals(Collections.singleton(key)));
    }

    @Test
    public void aMessageWithItsUrlOpensItInTheWebScreen() {
        push(message("0", "http://example.org/notice?id=1"));
        assertEquals(1, notifications().size());
        Intent intent = opened();
        assertEquals(WebViewTitleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://example.org/notice?id=1", intent.getStringExtra("URL"));
        // A message with its own URL opens in the web screen with TARGET 4 and OAUTH set, and
        // carries the message as a Serializable extra.
        assertEquals(4, intent.getIntExtra("TARGET", 0));
        assertTrue(intent.getBooleanExtra("OAUTH", false));
        assertEquals("通知", ((PushMessageBean) intent.getSerializableExtra("PUSH_MESSAGE_BEAN")).getTitle());
        assertEquals("通知", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void otherTypesTakeTheirMenuUrlStoredOrFetched() throws Exception {
        // A body that is not JSON posts no notification.
        push("not json");
        assertTrue(notifications().isEmpty());

        // Message type 5 matches menu 5 in the stored MsgMenu, so its URL is used with no request
        // to the server.
        PreferenceStore.saveString(app, "MsgMenu", "[{\"menuId\":\"5\",\"url\":\"http://example.org/5\",\"notification\":\"1\"}]");
        push(message("5", null));
        assertEquals("http://example.org/5", opened().getStringExtra("URL"));
        assertTrue(server.requests().isEmpty());

        // With no MsgMenu stored, the receiver fetches the menu list, opens menu 2's URL and saves
        // the list. The fetch is asynchronous, hence the wait.
        PreferenceStore.saveString(app, "MsgMenu", null);
        push(message("2", null));
        waitFor("the fetched menus", () -> (server.baseUrl() + "/pages/notice.html").equals(opened().getStringExtra("URL")));
        assertEquals(Collections.singletonList("/api/message/msgMenuList"), server.requests());
        assertTrue(PreferenceStore.getString(app, "MsgMenu", "").contains("\"menuId\":\"2\""));
    }
}
