/*
 * Outcome of a mobile login: a success flag plus a code string and a message string, all
 * read-only.
 */
package com.velneto.app.bean;

public class MobileLoginDto {
    private boolean issuccess;
    private String code;
    private String message;

    public boolean isIssuccess() {
        return issuccess;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
