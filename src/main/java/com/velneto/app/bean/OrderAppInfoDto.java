/*
 * Serializable, read-only description of an app entry: numeric appid, name, logo, int apppact and
 * targetmode values, package name, url, consumer key and download url.
 */
package com.velneto.app.bean;

import java.io.Serializable;

public class OrderAppInfoDto implements Serializable {
    private int appid;
    private String appname;
    private String applogo;
    /**
     * apppact and targetmode are plain ints, and no constants for their values are defined in this
     * class.
     */
    private int apppact;
    private int targetmode;
    private String packagename;
    private String url;
    private String consumerkey;
    private String downloadurl;

    public int getAppid() {
        return appid;
    }

    public String getAppname() {
        return appname;
    }

    public String getApplogo() {
        return applogo;
    }

    public int getApppact() {
        return apppact;
    }

    public int getTargetmode() {
        return targetmode;
    }

    public String getPackagename() {
        return packagename;
    }

    public String getUrl() {
        return url;
    }

    public String getConsumerkey() {
        return consumerkey;
    }

    public String getDownloadurl() {
        return downloadurl;
    }
}
