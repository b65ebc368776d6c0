/*
 * Tests the image-text message screen, reached the way a user reaches it: by tapping a row in the
 * message list. The helpers read the title views and the last HTML loaded into the content
 * WebView. One test checks that a message without content fetches it from msgItem by item id; the
 * other checks that a message with its own content makes no fetch and hides the picture.
 */
package com.velneto.app.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.MessageMobileDto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageImgTextActivityTest extends AppTestCase {

    /** Opens the message list and taps the row of the given item, as a user would. */
    private MessageImgTextActivity open(String itemId) throws Exception {
        login("张三", "13800000001");
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class)).setup().get();
        ListView list = detail.findViewById(R.id.frag_msg_detail_xlv);
        ListAdapter rows = rows(list);
        waitFor("the messages", () -> rows.getCount() > 0);
        // Adapter index i is clicked at list position i + 1, matching the offset the list screen
        // uses. Every row with the id is clicked.
        for (int i = 0; i < rows.getCount(); i++) {
            if (itemId.equals(((MessageMobileDto) rows.getItem(i)).getItemId())) {
                list.performItemClick(null, i + 1, i);
            }
        }
        // Builds the detail screen from the intent the list started, so it receives the same
        // serialized message.
        return Robolectric.buildActivity(MessageImgTextActivity.class, waitForStart(detail)).setup().get();
    }

    private String text(MessageImgTextActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Null until the screen has passed HTML to the WebView through loadDataWithBaseURL.
     */
    private ShadowWebView.LoadDataWithBaseURL content(MessageImgTextActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.imgtext_message_tv_textcontent)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void messageWithoutContentFetchesItByItsItemId() throws Exception {
        MessageImgTextActivity page = open("i1032");
        assertEquals("学习专题二：实践活动", text(page, R.id.imgtext_message_tv_title));
        assertEquals("宣传部", text(page, R.id.imgtext_message_tv_name));
        assertFalse(text(page, R.id.imgtext_message_tv_sendtime).isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgtext_messagemessage_tv_image).getVisibility());
        assertEquals("阅读原文", text(page, R.id.imgtext_message_tv_url));
        // The content arrives only after the msgItem request returns, so the test waits for it.
        waitFor("the fetched content", () -> content(page) != null);
        assertEquals("<p>专题二正文，由 msgItem 取回。</p>", content(page).data);
        assertTrue(server.requests().contains("/api/message/msgItem"));
    }

    @Test
    public void ownContentIsShownWithoutAFetchAndNoPictureUnlessShown() throws Exception {
        MessageImgTextActivity page = open("i1033");
        assertEquals(View.GONE, page.findViewById(R.id.imgtext_messagemessage_tv_image).getVisibility());
        assertEquals("<p>专题三正文。</p>", content(page).data);
        // Waits 300 ms so that any fetch sent in that time reaches the server before the test
        // asserts that none was made.
        Thread.sleep(300);
        assertFalse(server.requests().contains("/api/message/msgItem"));
    }
}
