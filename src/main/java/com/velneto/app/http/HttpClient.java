/*
 * Single shared entry point for GET, string or JSON POST and multipart upload over OkHttpUtils.
 * Each request first checks connectivity; if offline it shows a toast, calls callback.onError and
 * never calls onBefore. Otherwise it calls onBefore, sends with the headers from buildHeaders and
 * translates the string result. Transport errors go to onFailure. A body goes to onResponse either
 * raw, when callback.mType is String, or after Gson converts it to mType; a parse failure goes to
 * onError plus a toast. The caller's id travels through OkHttpUtils and returns in every callback.
 */
package com.velneto.app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velneto.app.R;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.NetworkUtil;
import com.velneto.app.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class HttpClient {

    private static HttpClient instance;
    private Gson gson;
    private Handler handler;

    private HttpClient() {
        gson = new Gson();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked lazy creation; the one Gson instance it builds serves every request.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Same as getWithParams with no query parameters.
     */
    public void get(final String url, final int id, final HttpCallback callback) {
        getWithParams(url, id, null, callback);
    }

    public void getWithParams(final String url, final int id, final HashMap<String, String> params, final HttpCallback callback) {
        if (!isNetworkAvailable()) {
            // A callback can therefore receive onError without a preceding onBefore.
            callback.onError("无网络！", id);
        } else {
            callback.onBefore();
            GetBuilder getBuilder = OkHttpUtils.get().id(id).headers(buildHeaders()).url(url);
            getBuilder.params(params).build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            callback.onFailure(call, e, id);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // Reference comparison with String.class: String-typed callbacks get
                            // the body untouched, and every other mType is parsed by Gson.
                            if (callback.mType == String.class) {
                                callback.onResponse(response, id);
                            } else {
                                try {
                                    // The try also wraps callback.onResponse, so a
                                    // JsonParseException thrown by the callback itself is reported
                                    // the same way as a malformed body.
                                    Object o = gson.fromJson(response, callback.mType);
                                    callback.onResponse(o, id);
                                } catch (JsonParseException e) {

                                    callback.onError("Json解析出错", id);
                                    ToastUtil.showCenter(AppContext.getContext(), "Json解析出错");
                                }
                            }

                        }
                    });
        }
    }


    public void postJson(final String url, final int id, final String jsonContent, final HttpCallback callback) {

        // The content type is fixed to JSON in UTF-8, and jsonContent is sent as given.
        postString(url, id, "application/json; charset=utf-8", jsonContent, callback);
    }

    public void postString(final String url, final int id, final String mediaType, final String jsonContent, final HttpCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onError("无网络！", id);
        } else {
            callback.onBefore();
            PostStringBuilder builder = OkHttpUtils.postString();
            builder.id(id).headers(buildHeaders()).url(url).mediaType(MediaType.parse(mediaType)).content(jsonContent).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    callback.onFailure(call, e, id);
                }

                @Override
                public void onResponse(String response, int id) {
                    if (callback.mType == String.class) {
                        callback.onResponse(response, id);
                    } else {
                        try {
                            Object o = gson.fromJson(response, callback.mType);
                            callback.onResponse(o, id);
                        } catch (JsonParseException e) {
                            callback.onError("Json解析出错", id);
                            ToastUtil.showCenter(AppContext.getContext(), "Json解析出错");
                        }
                    }
                }
            });
        }

    }


    public void uploadFile(final String url, final int id, final String fileType, final File file, final HashMap<String, String> params, final HttpCallback callback) {
        if (!isNetworkAvailable()) {
            callback.onError("无网络！", id);
        } else {
            callback.onBefore();
            // The file goes into a multipart body under the form field named by fileType, with the
            // file's own name.
            OkHttpUtils.post()
                    .url(url)
                    .id(id)
                    .addFile(fileType, file.getName(), file)
                    .params(params)
                    .headers(buildHeaders())
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    callback.onFailure(call, e, id);
                }

                @Override
                public void onResponse(String response, int id) {
                    if (callback.mType == String.class) {
                        callback.onResponse(response, id);
                    } else {
                        try {
                            Object o = gson.fromJson(response, callback.mType);
                            callback.onResponse(o, id);
                        } catch (JsonParseException e) {
                            callback.onError("Json解析出错", id);
                            ToastUtil.showCenter(AppContext.getContext(), "Json解析出错");
                        }
                    }
                }
            });
        }
    }

    /**
     * Built fresh for each request and attached to every method, so GET and upload requests carry
     * these JSON headers too.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        headers.put("Content-Type", "application/json; charset=UTF-8");
        return headers;
    }


    /**
     * Shows the no-network toast here; each caller then also reports onError.
     */
    private boolean isNetworkAvailable() {
        Context context = AppContext.getContext();
        if (!NetworkUtil.isNetworkConnected(context)) {// 判断是否有网络
            ToastUtil.show(context, R.string.network_not_to_used);
            return false;
        } else {
            return true;
        }
    }
}
