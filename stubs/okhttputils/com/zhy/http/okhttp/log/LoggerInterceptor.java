/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry reachable here
 * serves: an OkHttp interceptor that logs each request and its response code.
 */
package com.zhy.http.okhttp.log;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggerInterceptor implements Interceptor {
    private final String tag;

    public LoggerInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(tag, "method : " + request.method() + ", url : " + request.url());
        Response response = chain.proceed(request);
        Log.d(tag, "code : " + response.code() + ", url : " + request.url());
        return response;
    }
}
