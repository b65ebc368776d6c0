/*
 * Write-only binding record filled through setters with uid, pushKey, terminal and businessdomain,
 * all strings. uid is a String here, unlike the int uid in Feedback.
 */
package com.velneto.app.bean;

public class PushBindDto {
    private String uid;
    private String pushKey;
    private String terminal;
    private String businessdomain;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setBusinessdomain(String businessdomain) {
        this.businessdomain = businessdomain;
    }
}
