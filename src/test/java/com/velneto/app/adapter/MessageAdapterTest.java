/*
 * Checks MessageAdapter's static HTML tag stripper, and that getView picks a row layout for each
 * kind of message. The kinds are the empty entry, text messages, and msgType 2 messages that show
 * as app, single or multiple rows depending on their flags.
 */
package com.velneto.app.adapter;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.MessageMobileDto;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MessageAdapterTest extends AppTestCase {

    /**
     * Returns "(hidden)" for a view that is not visible, "(shown)" for a visible view that is not
     * a TextView, and otherwise the trimmed text.
     */
    private static String text(View row, int id) {
        View view = row.findViewById(id);
        return view.getVisibility() != View.VISIBLE ? "(hidden)"
                : view instanceof TextView ? ((TextView) view).getText().toString().trim() : "(shown)";
    }

    @Test
    public void removeHtmlTagsDropsOpeningTagsOfThatNameWithAttributes() {
        assertEquals("<p>ab</p>", MessageAdapter.removeHtmlTags("<p>a<img src=\"x.png\">b</p>", "img"));
        assertEquals("xy<IMG src=\"z\">", MessageAdapter.removeHtmlTags("x< img  src='y' alt=\"\" />y<IMG src=\"z\">", "img"));
        assertEquals("<img></img><p class=\"a\">t</p>", MessageAdapter.removeHtmlTags("<img></img><p class=\"a\">t</p>", "img"));
        assertNull(MessageAdapter.removeHtmlTags(null, "img"));
        assertEquals(" ", MessageAdapter.removeHtmlTags(" ", "img"));
    }

    @Test
    public void eachKindOfMessageGetsItsLayout() {
        List<MessageMobileDto> messages = new Gson().fromJson("[{\"empty\":true},"
                + "{\"msgType\":\"1\",\"senderType\":\"3\",\"textContent\":\"文字\"},"
                + "{\"msgType\":\"2\",\"senderType\":\"3\",\"deleted\":\"true\",\"title\":\"应用\",\"itemContent\":\"<p>正文<img src='a.png'></p>\"},"
                + "{\"msgType\":\"2\",\"senderType\":\"3\",\"deleted\":\"false\",\"title\":\"应用\",\"itemContent\":\"\",\"url\":\"http://x\"},"
                + "{\"msgType\":\"2\",\"singImgText\":true,\"title\":\"单\",\"summary\":\"摘要\"},"
                + "{\"msgType\":\"2\",\"imgTextNum\":0,\"title\":\"首\"},"
                + "{\"msgType\":\"2\",\"imgTextNum\":1,\"title\":\"次\"}]", new TypeToken<List<MessageMobileDto>>() {
        }.getType());
        MessageAdapter adapter = new MessageAdapter(messages);
        assertEquals("查看历史消息", text(adapter.getView(0, null, null), R.id.message_oldnews_tv_title));
        assertEquals("文字", text(adapter.getView(1, null, null), R.id.message_item_text_tv_chatcontent));
        View app = adapter.getView(2, null, null);
        assertEquals("(hidden)", text(app, R.id.message_item_app_tv_title));
        assertEquals("正文", text(app, R.id.message_item_app_tv_content));
        assertEquals("(hidden)", text(app, R.id.message_item_app_link));
        assertEquals("(hidden)", text(app, R.id.message_item_app_line));
        app = adapter.getView(3, null, null);
        assertEquals("应用", text(app, R.id.message_item_app_tv_title));
        assertEquals("阅读原文", text(app, R.id.message_item_app_link));
        View single = adapter.getView(4, null, null);
        assertEquals("单", text(single, R.id.message_item_single_tv_title));
        assertEquals("摘要", text(single, R.id.message_item_single_tv_content));
        assertEquals("首", text(adapter.getView(5, null, null), R.id.message_item_multiple_tv_title));
        assertEquals("次", text(adapter.getView(6, null, null), R.id.message_item_multiple_item_tv_title));
    }
}
