/*
 * Checks MessageMenuAdapter's rows, built from menus and messages passed together to setData. The
 * empty entry gets its own layout. Menu 1's row summarises the newest message, menu 2 shows its
 * own content and hides a zero unread count, menu 0 gets the unique layout and menu 3 the simple
 * one. Counts above 99 show as 99+.
 */
package com.velneto.app.adapter;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.MsgMenu;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MessageMenuAdapterTest extends AppTestCase {

    /**
     * setData takes the messages first and the menus second. Both lists are parsed with Gson type
     * tokens so their elements are the real bean types.
     */
    private MessageMenuAdapter adapter(String menus, String messages) {
        MessageMenuAdapter adapter = new MessageMenuAdapter();
        adapter.setData(new Gson().<List<MessageMobileDto>>fromJson(messages, new TypeToken<List<MessageMobileDto>>() {
        }.getType()), new Gson().<List<MsgMenu>>fromJson(menus, new TypeToken<List<MsgMenu>>() {
        }.getType()));
        return adapter;
    }

    /**
     * Returns "(hidden)" for a text view that is not visible, so hidden unread badges can be
     * asserted.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void eachKindOfMenuGetsItsLayout() {
        MessageMenuAdapter adapter = adapter("[{\"empty\":true},"
                + "{\"menuId\":\"1\",\"notification\":\"1\",\"name\":\"消息\",\"content\":\"不用\",\"unreadCount\":3},"
                + "{\"menuId\":\"2\",\"notification\":\"1\",\"name\":\"通知\",\"content\":\"维护\",\"unreadCount\":0},"
                + "{\"menuId\":\"0\",\"notification\":\"0\",\"name\":\"待办\",\"content\":\"请假\",\"unreadCount\":1},"
                + "{\"menuId\":\"3\",\"notification\":\"0\",\"name\":\"动态\",\"unreadCount\":4}]",
                "[{\"msgType\":\"2\",\"itemJson\":\"[{\\\"title\\\":\\\"会议\\\"}]\"},{\"msgType\":\"1\",\"textContent\":\"旧\"}]");
        assertNotNull(adapter.getView(0, null, null).findViewById(R.id.empty));
        View message = adapter.getView(1, null, null);
        assertEquals("消息", text(message, R.id.frag_message_item_tv_title));
        assertEquals("会议", text(message, R.id.frag_message_item_tv_curtness));
        assertEquals("3", text(message, R.id.frag_message_item_tv_unread));
        View notice = adapter.getView(2, null, null);
        assertEquals("维护", text(notice, R.id.frag_message_item_tv_curtness));
        assertEquals("(hidden)", text(notice, R.id.frag_message_item_tv_unread));
        View unique = adapter.getView(3, null, null);
        assertEquals("请假", text(unique, R.id.frag_message_unique_tv_curtness));
        assertEquals("1", text(unique, R.id.frag_message_unique_tv_unread));
        assertEquals("动态", text(adapter.getView(4, null, null), R.id.frag_message_item_simple_tv_title));

        // A text message gives its textContent as the summary. Malformed itemJson shows "..."
        // instead of failing.
        adapter = adapter("[{\"menuId\":\"1\",\"name\":\"消息\",\"unreadCount\":3}]", "[{\"msgType\":\"1\",\"textContent\":\"文字\"}]");
        assertEquals("文字", text(adapter.getView(0, null, null), R.id.frag_message_item_tv_curtness));
        adapter = adapter("[{\"menuId\":\"1\",\"name\":\"消息\",\"unreadCount\":3}]", "[{\"msgType\":\"2\",\"itemJson\":\"{坏\"}]");
        assertEquals("...", text(adapter.getView(0, null, null), R.id.frag_message_item_tv_curtness));
    }

    @Test
    public void unreadCountsAbove99Show99Plus() {
        MessageMenuAdapter adapter = adapter("[{\"menuId\":\"2\",\"notification\":\"1\",\"unreadCount\":99},"
                + "{\"menuId\":\"2\",\"notification\":\"1\",\"unreadCount\":100}]", "[]");
        assertEquals("99", text(adapter.getView(0, null, null), R.id.frag_message_item_tv_unread));
        assertEquals("99+", text(adapter.getView(1, null, null), R.id.frag_message_item_tv_unread));
    }
}
