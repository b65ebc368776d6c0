/*
 * Routes message requests through the shared HttpClient, sending query-parameter GETs with id 0
 * and JSON POST bodies with id 1.
 */
package com.velneto.app.message;

import com.velneto.app.http.HttpCallback;
import com.velneto.app.http.HttpClient;

import java.util.HashMap;

public class MessageHttpClient {

    public void requestWithParams(String uri, HashMap<String,String> params, HttpCallback httpCallback){
        HttpClient.getInstance().getWithParams(uri,0,params,httpCallback);
    }

    public void requestWithBody(String uri, String postBody, HttpCallback httpCallback) {
        HttpClient.getInstance().postJson(uri,1,postBody,httpCallback);
    }
}
