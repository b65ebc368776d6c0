/*
 * Pairs a request_id with a nested MobileDeviceParams object. The id is write-only, while the
 * params object can be set and read.
 */
package com.velneto.app.logic;

public class MobileDeviceRequest {
    private String request_id;
    private MobileDeviceParams response_params;

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public MobileDeviceParams getResponse_params() {
        return response_params;
    }

    public void setResponse_params(MobileDeviceParams response_params) {
        this.response_params = response_params;
    }
}
