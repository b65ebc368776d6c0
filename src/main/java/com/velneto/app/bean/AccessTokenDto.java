package com.velneto.app.bean;

public class AccessTokenDto {
    private String access_token;
    private int uid;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getUid() {
        return uid;
    }
}
