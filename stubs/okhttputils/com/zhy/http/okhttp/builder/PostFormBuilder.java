/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry reachable here
 * serves: a multipart form POST with the files added.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private Map<String, String> params;
    private final List<MultipartBody.Part> files = new ArrayList<>();

    /** A null map means no parameters. */
    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        String type = URLConnection.guessContentTypeFromName(filename);
        files.add(MultipartBody.Part.createFormData(name, filename, RequestBody.create(
                MediaType.parse(type != null ? type : "application/octet-stream"), file)));
        return this;
    }

    @Override
    public RequestCall build() {
        // The body is always multipart here, even when no file was added, whereas okhttputils
        // sends a URL-encoded form body in that case.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        for (MultipartBody.Part part : files) {
            multipart.addPart(part);
        }
        RequestBody body = multipart.build();
        return new RequestCall(newRequest(body).url(url).post(body).build(), id);
    }
}
