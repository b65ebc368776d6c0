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
    private boolean empty;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getPublisher_organ() {
        return publisher_organ;
    }

    public void setPublisher_organ(String publisher_organ) {
        this.publisher_organ = publisher_organ;
    }

    public String getPublisher_department() {
        return publisher_department;
    }

    public void setPublisher_department(String publisher_department) {
        this.publisher_department = publisher_department;
    }

    public String getConsumer_key() {
        return consumer_key;
    }

    public void setConsumer_key(String consumer_key) {
        this.consumer_key = consumer_key;
    }

    public List<ActivityUrl> getUrls() {
        return urls;
    }

    public void setUrls(List<ActivityUrl> urls) {
        this.urls = urls;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
