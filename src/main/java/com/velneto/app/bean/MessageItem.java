/*
 * Serializable entry for one message item: ids for the item and its parent message, a title, a
 * summary, a picture url with a showPic flag, a link url and the item content. Only itemContent
 * has a setter, so it is the single field that code here can change once the object exists.
 */
package com.velneto.app.bean;

import java.io.Serializable;

public class MessageItem implements Serializable {
    private String itemId;
    private String messageId;
    private String title;
    private String summary;
    private String picUrl;
    private boolean showPic;
    private String url;
    private String itemContent;

    public String getItemId() {
        return itemId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public boolean isShowPic() {
        return showPic;
    }

    public String getUrl() {
        return url;
    }

    public String getItemContent() {
        return itemContent;
    }

    public void setItemContent(String itemContent) {
        this.itemContent = itemContent;
    }
}
