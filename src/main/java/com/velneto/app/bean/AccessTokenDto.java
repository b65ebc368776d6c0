/*
 * Read-only holder pairing an access token string with an integer user id.
 */
package com.velneto.app.bean;

public class AccessTokenDto {
    private String access_token;
    private int uid;

    public String getAccess_token() {
        return access_token;
    }

    public int getUid() {
        return uid;
    }
}
