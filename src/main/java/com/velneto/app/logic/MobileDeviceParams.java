/*
 * Parameters of a mobile device: appid, user_id and channel_id strings. appid has only a setter,
 * while user_id and channel_id can be both set and read.
 */
package com.velneto.app.logic;

public class MobileDeviceParams {
    private String appid;
    private String user_id;
    private String channel_id;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }
}
