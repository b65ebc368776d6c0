/*
 * Screen calls for a toast and a loading state; the base classes implement only showToast, leaving
 * the loading pair to subclasses.
 */
package com.velneto.app.mvpbase;

public interface MvpView {
    void showToast(String msg);

    void showLoading();

    void hideLoading();
}
