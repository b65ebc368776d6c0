/*
 * Holds five values (consumer key, user id, redirect URL, scopes and business domain) behind plain
 * getters and setters. No setter checks or changes its value.
 */
package com.velneto.app.bean;

public class CreateAuthorisationCodeDto {
    private String consumerkey;
    /**
     * A primitive int, so an unset uid reads as 0, while the unset strings read as null.
     */
    private int uid;
    private String redirecturl;
    private String scopes;
    private String businessdomain;

    public String getConsumerkey() {
        return consumerkey;
    }

    public void setConsumerkey(String consumerkey) {
        this.consumerkey = consumerkey;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getRedirecturl() {
        return redirecturl;
    }

    public void setRedirecturl(String redirecturl) {
        this.redirecturl = redirecturl;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public String getBusinessdomain() {
        return businessdomain;
    }

    public void setBusinessdomain(String businessdomain) {
        this.businessdomain = businessdomain;
    }
}
