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

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
