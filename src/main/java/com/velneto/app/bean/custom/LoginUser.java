/*
 * Mutable holder for a logged-in user: an int id, a name, a mobile and a long updateTime, each
 * with a getter and a setter. Nothing here sets updateTime automatically, so it keeps whatever
 * value the caller passes in.
 */
package com.velneto.app.bean.custom;

public class LoginUser {
    private int id;
    private String name;
    private String mobile;
    private long updateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
