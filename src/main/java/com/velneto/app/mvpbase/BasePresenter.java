/*
 * Holds the view a presenter updates, set on attach and cleared to null on detach.
 */
package com.velneto.app.mvpbase;

public abstract class BasePresenter<T> {
    /**
     * Null before attach and after detach, so code using it must check for null first.
     */
    public T view;

    public void attachView(T view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }
}
