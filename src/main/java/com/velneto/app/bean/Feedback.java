/*
 * Write-only feedback record filled through setters: a user id, name, content, email, qq and
 * businessdomain. It has no getters, so nothing in this class reads the values back.
 */
package com.velneto.app.bean;

public class Feedback {
    private int uid;
    private String name;
    private String content;
    private String email;
    private String qq;
    private String businessdomain;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setBusinessdomain(String businessdomain) {
        this.businessdomain = businessdomain;
    }
}
