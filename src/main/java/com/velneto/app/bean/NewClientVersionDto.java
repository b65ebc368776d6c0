/*
 * Describes a client version: a version string, a remark, a full url and an isforce flag, all
 * read-only through getters.
 */
package com.velneto.app.bean;

public class NewClientVersionDto {
    private String version;
    private String remark;
    private String fullurl;
    private boolean isforce;

    public String getVersion() {
        return version;
    }

    public String getRemark() {
        return remark;
    }

    public String getFullurl() {
        return fullurl;
    }

    public boolean isIsforce() {
        return isforce;
    }
}
