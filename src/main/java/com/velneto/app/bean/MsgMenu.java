/*
 * Serializable, read-only entry of a message menu: menu id, name, icon, url and consumer key, plus
 * a notification with its id, content and send time, and an unread count. unreadCount is an
 * Integer rather than an int, so getUnreadCount can return null and callers must check it before
 * unboxing. Only the empty flag has a setter.
 */
package com.velneto.app.bean;

import java.io.Serializable;

public class MsgMenu implements Serializable {
    private String menuId;
    private String name;
    private String icon;
    private String url;
    private String consumerKey;
    private String notification;
    private String notificationId;
    private String content;
    private String sendTime;
    private Integer unreadCount;
    private boolean empty;

    public String getMenuId() {
        return menuId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getNotification() {
        return notification;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getContent() {
        return content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
