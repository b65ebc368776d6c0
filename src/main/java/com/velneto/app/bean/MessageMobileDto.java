/*
 * Serializable, mutable record of one mobile message: sender name and icon, message and sender
 * type, send time, text content, a deleted marker and a nested list of MessageItem entries. Next
 * to that list it also carries a flat copy of one item's fields (itemId, title, summary, picUrl,
 * showPic, url, itemContent), the raw itemJson, a singImgText flag and an imgTextNum count. All of
 * these are settable. An empty flag is set separately, and messageId has a setter but no getter.
 */
package com.velneto.app.bean;

import java.io.Serializable;
import java.util.List;

public class MessageMobileDto implements Serializable {
    private int messageId;
    private String name;
    private String icon;
    private String msgType;
    private String senderType;
    private String sendTime;
    private String textContent;
    private String deleted;
    /**
     * The nested items have a getter but no setter, unlike the flattened single-item fields below
     * them.
     */
    private List<MessageItem> items;
    /**
     * Kept as a raw string beside the items list. Nothing in this class keeps the string and the
     * list in step.
     */
    private String itemJson;
    private String itemId;
    private String title;
    private String summary;
    private String picUrl;
    private boolean showPic;
    private String url;
    private String itemContent;
    /**
     * singImgText and imgTextNum are independent fields, and nothing here derives either one from
     * items.
     */
    private boolean singImgText;
    private int imgTextNum;
    private boolean empty;

    /**
     * messageId is an int here, while MessageItem holds its messageId as a String.
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSenderType() {
        return senderType;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getDeleted() {
        return deleted;
    }

    public List<MessageItem> getItems() {
        return items;
    }

    public String getItemJson() {
        return itemJson;
    }

    public void setItemJson(String itemJson) {
        this.itemJson = itemJson;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public boolean isShowPic() {
        return showPic;
    }

    public void setShowPic(boolean showPic) {
        this.showPic = showPic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getItemContent() {
        return itemContent;
    }

    public void setItemContent(String itemContent) {
        this.itemContent = itemContent;
    }

    public boolean isSingImgText() {
        return singImgText;
    }

    public void setSingImgText(boolean singImgText) {
        this.singImgText = singImgText;
    }

    public int getImgTextNum() {
        return imgTextNum;
    }

    public void setImgTextNum(int imgTextNum) {
        this.imgTextNum = imgTextNum;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
