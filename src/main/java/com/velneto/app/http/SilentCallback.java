/*
 * HttpCallback with no-op onBefore and onError, so requests show no built-in UI.
 */
package com.velneto.app.http;

public abstract class SilentCallback<T> extends HttpCallback<T> {

    @Override
    public void onBefore() {

    }

    @Override
    public void onError(String msg, int id) {

    }
}
