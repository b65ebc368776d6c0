/*
 * Sends GET requests with query parameters through the shared HttpClient, always with request id
 * 0, and reports the result to the caller's callback.
 */
package com.velneto.app.message2;

import com.velneto.app.http.HttpCallback;
import com.velneto.app.http.HttpClient;

import java.util.HashMap;

public class MessageModel {
    public MessageModel() {
    }

    public void requestData(String url, HashMap<String, String> params, HttpCallback callback) {
        HttpClient.getInstance().getWithParams(url, 0, params, callback);
    }


}
