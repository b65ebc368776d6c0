/*
 * Read-only record of one activity: its subject, image, start and end times kept as strings,
 * publisher organ and department, a consumer key and a list of ActivityUrl entries. Only the empty
 * flag has a setter, so it is the one field that code here can change.
 */
package com.velneto.app.bean;

import java.util.List;

public class ActivityDto {
    private String subject;
    private String image;
    private String start_time;
    private String end_time;
    private String publisher_organ;
    private String publisher_department;
    private String consumer_key;
    private List<ActivityUrl> urls;
    /**
     * Stored on its own through setEmpty. isEmpty does not look at the other fields to decide
     * whether the activity is empty.
     */
    private boolean empty;

    public String getSubject() {
        return subject;
    }

    public String getImage() {
        return image;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getPublisher_organ() {
        return publisher_organ;
    }

    public String getPublisher_department() {
        return publisher_department;
    }

    public String getConsumer_key() {
        return consumer_key;
    }

    public List<ActivityUrl> getUrls() {
        return urls;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
