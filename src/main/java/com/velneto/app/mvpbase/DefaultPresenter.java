/*
 * A presenter with no added behaviour, whose view type is plain Object.
 */
package com.velneto.app.mvpbase;

public class DefaultPresenter extends BasePresenter<Object> {
}
