/*
 * View contract that receives a message's detail as the raw response text.
 */
package com.velneto.app.message2;

import com.velneto.app.mvpbase.MvpView;

public interface MessageDetailView extends MvpView {

    void showDetail(String messageDetail);

}
