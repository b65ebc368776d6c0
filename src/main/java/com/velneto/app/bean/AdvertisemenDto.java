/*
 * Serializable, read-only description of one advertisement: its id, an integer type, an image, an
 * end date-time kept as a string, a link type, separate HTML5 and Android urls, and a consumer
 * key. There is no explicit serialVersionUID, so adding, removing or retyping a field changes the
 * default serialized form.
 */
package com.velneto.app.bean;

import java.io.Serializable;

public class AdvertisemenDto implements Serializable {
    private String adId;
    private int type;
    private String img;
    private String enddatetime;
    private String linkType;
    private String html5Url;
    private String androidUrl;
    private String consumerKey;

    public String getAdId() {
        return adId;
    }

    public int getType() {
        return type;
    }

    public String getImg() {
        return img;
    }

    public String getEnddatetime() {
        return enddatetime;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getHtml5Url() {
        return html5Url;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }
}
