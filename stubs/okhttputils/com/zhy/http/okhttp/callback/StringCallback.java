/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry reachable here
 * serves: the result of a request, called on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {
    /** An I/O failure, or a response that is not 2xx (the message holds its code). */
    public abstract void onError(Call call, Exception e, int id);

    /** The body of a 2xx response. */
    public abstract void onResponse(String response, int id);
}
