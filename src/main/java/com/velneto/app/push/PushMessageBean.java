/*
 * Serializable, mutable push message: title, description, messagetype, objectid, url and consumer.
 * All six are strings with getters and setters. Because every field is a String, any numeric id or
 * type value in messagetype or objectid stays unparsed in this class.
 */
package com.velneto.app.push;

import java.io.Serializable;

public class PushMessageBean implements Serializable {
    private String title;
    private String description;
    private String messagetype;
    private String objectid;
    private String url;
    private String consumer;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public String getObjectid() {
        return objectid;
    }

    public void setObjectid(String objectid) {
        this.objectid = objectid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getConsumer() {
        return consumer;
    }

    public void setConsumer(String consumer) {
        this.consumer = consumer;
    }
}
