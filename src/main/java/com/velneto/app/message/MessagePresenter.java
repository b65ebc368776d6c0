/*
 * Fetches the message list and requests an OAuth code, passing the results to a MessageView. Each
 * call takes its URL from UrlBean, sends the request through MessageHttpClient, and updates the
 * view from the callback's success, error or failure path. The list path also stores each
 * message's items as JSON before display.
 */
package com.velneto.app.message;

import android.text.TextUtils;

import com.velneto.app.bean.MessageMobileDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.param.RequestParams;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class MessagePresenter extends BasePresenter<MessageView> {

    /**
     * Set in the constructor and used directly by every callback below.
     */
    private MessageView view;

    private MessageHttpClient httpClient;

    private Gson gson = new Gson();

    public MessagePresenter(MessageView view) {
        this.view = view;
        httpClient = new MessageHttpClient();
    }

    public void loadMessages() {
        HashMap<String,String> params = RequestParams.getInstance().getParamsLast30Days();
        String url = UrlBean.getInstance().msgList_GET();

        // Each of the three callback paths hides the loading indicator again, so any new branch
        // must call hideLoading too.
        view.showLoading();
        httpClient.requestWithParams(url, params, new SilentCallback<List<MessageMobileDto>>() {
            @Override
            public void onResponse(List<MessageMobileDto> response, int id) {
                onMessagesLoaded(response, id);
            }

            @Override
            public void onError(String error, int id) {
                view.hideLoading();
                view.showToast(error);
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception e, int id) {
                view.hideLoading();
                view.showToast(e.getMessage());
            }

            public void onMessagesLoaded(List<MessageMobileDto> response, int id) {
                view.hideLoading();
                if(response.size()>0){
                    for (int i=0;i<response.size();i++){
                        MessageMobileDto messageMobileDto = response.get(i);
                        // Serialises the item list into itemJson; a message with an empty list
                        // keeps whatever itemJson it already had.
                        if(!messageMobileDto.getItems().isEmpty()){
                            messageMobileDto.setItemJson(gson.toJson(messageMobileDto.getItems()));
                        }
                    }
                }
                // An empty response skips the loop and still reaches the view.
                view.showMessages(response);
            }
        });
    }

    public void requestOauth(String postBody) {
        String url = UrlBean.getInstance().appOauth_POST();

        // This is a raw SilentCallback, so the response arrives as Object and is cast to String in
        // onOauthResponse.
        httpClient.requestWithBody(url, postBody, new SilentCallback() {
            @Override
            public void onResponse(Object response, int id) {
                onOauthResponse((String) response, id);
            }

            @Override
            public void onError(String error, int id) {
                view.showToast(error);
                // Every outcome, success included, calls showOauthState(false).
                view.showOauthState(false);
            }

            @Override
            public void onFailure(okhttp3.Call call, Exception e, int id) {
                view.showToast(e.getMessage());
                view.showOauthState(false);
            }

            public void onOauthResponse(String response, int id) {
                view.showOauthState(false);
                // TextUtils.isEmpty treats both null and "" as empty, and either case shows the
                // failure toast.
                if (TextUtils.isEmpty(response)) {
                    view.showToast("消息鉴权失败");
                } else {
                    Gson gson = new Gson();
                    // Gson maps the JSON body onto Oauth2CodeDto fields by name.
                    Oauth2CodeDto oauth2Code = gson.fromJson(response, Oauth2CodeDto.class);
                    view.showOauth(oauth2Code);
                }
            }
        });
    }
}
