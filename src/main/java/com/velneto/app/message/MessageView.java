/*
 * Contract the message presenter drives to show the message list, the parsed OAuth code and the
 * OAuth loading state.
 */
package com.velneto.app.message;

import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.mvpbase.MvpView;

import java.util.List;

public interface MessageView extends MvpView {

    void showOauth(Oauth2CodeDto oauth2Code);
    /**
     * MessagePresenter passes false here after each OAuth request outcome.
     */
    void showOauthState(Boolean isLoading);

    void showMessages(List<MessageMobileDto> response);
}
