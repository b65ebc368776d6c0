/*
 * Pairs a url string with a type string, and both are read-only through getters.
 */
package com.velneto.app.bean;

public class ActivityUrl {
    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
