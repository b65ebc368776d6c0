/*
 * Checks PreferenceStore's readers of stored JSON by writing raw strings with saveString under the
 * keys they read: FocusList, MsgMenu and RefreTimestmap_Msg. Each test reads first with nothing
 * stored, then with data stored.
 */
package com.velneto.app.prefs;

import com.velneto.app.AppTestCase;
import com.velneto.app.bean.MessageMobileDto;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PreferenceStoreTest extends AppTestCase {

    @Test
    public void focusListKeepsUndeletedMessagesNotFromSenderTypeThree() {
        // With nothing stored the list is empty, not null.
        assertTrue(PreferenceStore.getFocusList(app).isEmpty());
        // Of the four messages only 1 and 2 survive: 3 is dropped for senderType "3" and 4 for
        // deleted "true". The kept ones stay in their stored order.
        PreferenceStore.saveString(app, "FocusList", "["
                + "{\"messageId\":1,\"senderType\":\"1\",\"deleted\":\"false\",\"items\":[{\"itemId\":\"i1\",\"title\":\"专题\"}]},"
                + "{\"messageId\":2,\"senderType\":\"2\",\"deleted\":\"false\",\"items\":[]},"
                + "{\"messageId\":3,\"senderType\":\"3\",\"deleted\":\"false\",\"items\":[]},"
                + "{\"messageId\":4,\"senderType\":\"1\",\"deleted\":\"true\",\"items\":[]}]");
        List<MessageMobileDto> list = PreferenceStore.getFocusList(app);
        assertEquals(2, list.size());
        assertEquals("1", list.get(0).getSenderType());
        // A message's items array is kept as a JSON string in itemJson, and an empty array leaves
        // itemJson null.
        assertTrue(list.get(0).getItemJson().contains("\"title\":\"专题\""));
        assertEquals("2", list.get(1).getSenderType());
        assertNull(list.get(1).getItemJson());
    }

    @Test
    public void notificationMapHoldsTheUrlsOfMenusFlaggedOne() {
        assertTrue(PreferenceStore.getMsgNotificationMap(app).isEmpty());
        // Only menu 2 has notification "1". Menu 1 is "0" and menu 3 has no flag, so the map is
        // just 2 → its url.
        PreferenceStore.saveString(app, "MsgMenu", "["
                + "{\"menuId\":\"1\",\"url\":\"\",\"notification\":\"0\"},"
                + "{\"menuId\":\"2\",\"url\":\"http://h/notice\",\"notification\":\"1\"},"
                + "{\"menuId\":\"3\",\"url\":\"http://h/news\"}]");
        Map<String, String> map = PreferenceStore.getMsgNotificationMap(app);
        assertEquals(Collections.singletonMap("2", "http://h/notice"), map);
        // A value that does not parse gives an empty map rather than an exception.
        PreferenceStore.saveString(app, "MsgMenu", "{not a list");
        assertTrue(PreferenceStore.getMsgNotificationMap(app).isEmpty());
    }

    @Test
    public void refreshTimestampIsTheStoredOneOrNow() {
        long before = System.currentTimeMillis();
        // With no stored value, the reader returns the current time in milliseconds.
        long now = PreferenceStore.getMsgRefreshTimestamp(app);
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // The timestamp is stored as a string and read back as a long.
        PreferenceStore.saveString(app, "RefreTimestmap_Msg", "1700000000000");
        assertEquals(1700000000000L, PreferenceStore.getMsgRefreshTimestamp(app));
    }
}
