package com.velneto.app.http;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;

public abstract class HttpCallback<T> {

    /**
     * The type argument given where the callback is created; String.class for a raw callback,
     * whose body is handed over unparsed.
     */
    public Type mType;

    public HttpCallback() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            mType = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        } else {
            mType = String.class;
        }
    }

    public abstract void onBefore();

    public abstract void onError(String msg, int id);

    public abstract void onFailure(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
