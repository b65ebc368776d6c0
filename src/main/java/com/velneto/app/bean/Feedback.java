package com.velneto.app.bean;

public class Feedback {
    private int uid;
    private String name;
    private String content;
    private String email;
    private String qq;
    private String businessdomain;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getBusinessdomain() {
        return businessdomain;
    }

    public void setBusinessdomain(String businessdomain) {
        this.businessdomain = businessdomain;
    }
}
