/*
 * Drives MessageFrag's menu list in MainActivity after a login against the test server. The list
 * is expected to show four menus with their latest text and unread count, and the first tab's
 * badge shows the unread total. A pull reloads the menus. Tapping a menu opens
 * MessageDetailActivity with that menu or WebViewTitleActivity with a notice URL, and the server
 * then counts that menu as read. An empty menu list leaves one placeholder row.
 */
package com.velneto.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.MainActivity;
import com.velneto.app.activity.MessageDetailActivity;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.bean.MsgMenu;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MessageFragTest extends AppTestCase {
    private MainActivity main;
    private MessageFrag frag;
    private ListView list;

    private void startMain() throws Exception {
        login("张三", "13800000001");
        main = openMain();
        frag = fragment(main, MessageFrag.class);
        list = frag.getView().findViewById(R.id.msg_xlv);
        // The asserts need four menus and the stored FocusList, so both are awaited.
        waitFor("the menus and the stored messages", () -> menus().getCount() == 4
                && PreferenceStore.getString(app, "FocusList", null) != null);
    }

    private ListAdapter menus() {
        return rows(list);
    }

    private TextView badge() {
        // The badge is the second child of the first tab in the tab bar.
        return (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(0)).getChildAt(1);
    }

    private int menuLoads() {
        return java.util.Collections.frequency(server.requests(), "/api/message/msgMenuList");
    }

    /** A finger dragging the list down from its top and letting go, as XListView reads it. */
    private void pull() {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    private void tap(int row) {
        // The id passed is one less than the position, matching a list whose first data row sits
        // at position 1.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row - 1);
    }

    @Test
    public void menusShowUnreadCountsAndOpenTheirScreens() throws Exception {
        startMain();
        // The badge starts at 8; reading the first menu, whose count is 5, brings it to 3 below.
        assertEquals("8", badge().getText().toString());
        assertEquals(View.VISIBLE, badge().getVisibility());
        int loads = menuLoads();
        pull();
        waitFor("the reloaded menus", () -> menuLoads() == loads + 1);
        View row = menus().getView(0, null, list);
        assertEquals("消息管理", ((TextView) row.findViewById(R.id.frag_message_item_tv_title)).getText().toString());
        assertEquals("请于本周五前提交本月学习心得。", ((TextView) row.findViewById(R.id.frag_message_item_tv_curtness)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.frag_message_item_tv_unread)).getText().toString());

        tap(1);
        Intent detail = waitForStart(main);
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", ((MsgMenu) detail.getSerializableExtra(MsgMenu.class.getName())).getMenuId());
        // Opening the detail must mark menu 1 read on the server and refresh the badge from 8 to
        // 3.
        waitFor("menu 1 read and the menus reloaded", () -> server.unreadCount(1, "1") == 0 && badge().getText().toString().equals("3"));
        int before = menuLoads();
        // A canceled result from the detail screen must still cause one more menu load.
        org.robolectric.Shadows.shadowOf(main).receiveResult(detail, Activity.RESULT_CANCELED, null);
        waitFor("the menus reloaded after the detail", () -> menuLoads() == before + 1);

        tap(2);
        Intent web = waitForStart(main);
        assertEquals(WebViewTitleActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("URL");
        // The notice URL carries a code and the user's enterprise and department ids.
        assertTrue(url, url.matches(server.baseUrl() + "/pages/notice.html\\?code=\\w+&enterpriseid=10&departmentid=101"));
        waitFor("menu 2 read", () -> server.unreadCount(1, "2") == 0);
    }

    @Test
    public void noMenusLeaveOnePlaceholderRow() throws Exception {
        startMain();
        // An empty list leaves one row holding the empty view, and the badge stays at 8.
        frag.onMsgMenuLoaded(new ArrayList<MsgMenu>());
        assertEquals(1, menus().getCount());
        assertNotNull(menus().getView(0, null, list).findViewById(R.id.empty));
        assertEquals("8", badge().getText().toString());
    }
}
