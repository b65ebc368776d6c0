/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry reachable here
 * serves: what every request builder shares (url, id, headers).
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected int id;
    protected Map<String, String> headers;

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T id(int id) {
        this.id = id;
        return self();
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return self();
    }

    public abstract RequestCall build();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** A body that names its own type keeps it: a Content-Type header is not copied over it. */
    protected Request.Builder newRequest(RequestBody body) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (body != null && body.contentType() != null
                        && "Content-Type".equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                builder.header(e.getKey(), e.getValue());
            }
        }
        return builder;
    }
}
