/*
 * Holds a single code string, which is read through its getter only.
 */
package com.velneto.app.bean;

public class Oauth2CodeDto {
    private String code;

    public String getCode() {
        return code;
    }
}
