/*
 * Routes GETs with query parameters and JSON POSTs through the shared HttpClient, fixing the
 * request id at 0 for GETs and 1 for POSTs.
 */
package com.velneto.app.menuauth;

import com.velneto.app.http.HttpCallback;
import com.velneto.app.http.HttpClient;

import java.util.HashMap;

public class MenuAuthModel {

    public void getRequest(String url, HashMap<String, String> params, HttpCallback callback){
        HttpClient.getInstance().getWithParams(url, 0, params,callback);
    }
    public void postJsonRequest(String url, String jsonContent, HttpCallback callback){
        HttpClient.getInstance().postJson(url, 1,jsonContent,callback);
    }

}
