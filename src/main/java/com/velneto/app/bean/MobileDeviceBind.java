/*
 * Carries a user id, a device token and a device type number through plain accessors.
 */
package com.velneto.app.bean;

public class MobileDeviceBind {
    private int UserID;

    private String DeviceToken;

    /**
     * Starts at 0 unless it is set. UserID also starts at 0, and DeviceToken starts as null.
     */
    private int MobileDeviceType=0;

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public String getDeviceToken() {
        return DeviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        DeviceToken = deviceToken;
    }

    public int getMobileDeviceType() {
        return MobileDeviceType;
    }

    public void setMobileDeviceType(int mobileDeviceType) {
        MobileDeviceType = mobileDeviceType;
    }
}
