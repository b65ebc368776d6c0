/*
 * Tests the message list screen. It waits for rows to load, labels each row by item id, by text
 * content, or as the history row, and checks their order. It then taps an item row, which opens
 * the image-text screen, and the history row, which opens a web page.
 */
package com.velneto.app.activity;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.MessageMobileDto;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageDetailActivityTest extends AppTestCase {

    @Test
    public void listShowsTheMessagesNewestFirstAndOpensThem() throws Exception {
        login("张三", "13800000001");
        // Built with an explicit intent after login, with no other extras.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class)).setup().get();
        ListView list = detail.findViewById(R.id.frag_msg_detail_xlv);
        ListAdapter rows = rows(list);
        waitFor("the messages", () -> rows.getCount() > 0);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            MessageMobileDto m = (MessageMobileDto) rows.getItem(i);
            // Each row is labelled "old" when it is the empty history row, by its text when it has
            // no item id, and by its item id otherwise.
            ids.append(m.isEmpty() ? "old" : m.getItemId() == null ? m.getTextContent() : m.getItemId()).append(' ');
        }
        // Text messages 101, 104 and 105, items of 102 and 103. 105 is 20 days old: within the 30 days asked for.
        assertEquals("请于本周五前提交本月学习心得。 i1021 系统同步记录，不在列表中显示。 i1031 i1032 i1033 二十天前的通知：党费收缴说明。 old ",
                ids.toString());
        // The eight rows end with the history row at index 7.
        assertEquals("查看历史消息", ((TextView) rows.getView(7, null, list).findViewById(R.id.message_oldnews_tv_title)).getText());

        // Click positions are one higher than adapter indexes, so position 5 is row 4, item i1032.
        list.performItemClick(null, 5, 4);
        Intent open = waitForStart(detail);
        assertEquals(MessageImgTextActivity.class.getName(), open.getComponent().getClassName());
        MessageMobileDto message = (MessageMobileDto) open.getSerializableExtra(MessageMobileDto.class.getName());
        assertEquals("学习专题二：实践活动", message.getTitle());

        // Position 8 is the history row at index 7; its URL carries the code plus enterprise id 10
        // and department id 101.
        list.performItemClick(null, 8, 7);
        Intent web = waitForStart(detail);
        assertEquals(WebViewTitleActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("URL");
        assertTrue(url, url.matches(server.baseUrl() + "/pages/oldnews.html\\?code=\\w+&enterpriseid=10&departmentid=101"));
    }
}
