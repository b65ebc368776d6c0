/*
 * Loads one message's detail for a MessageDetailView. loadDetail sends the item id through
 * MessageModel's GET request, shows the loading state first and hides it in every callback. It
 * passes the raw response string to showDetail, or the error or exception message to showToast.
 * Nothing is requested when the view is null.
 */
package com.velneto.app.message2;

import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BasePresenter;
import com.google.gson.Gson;

import java.util.HashMap;

public class MessageDetailPresenter extends BasePresenter<MessageDetailView> {

    private MessageDetailView detailView;
    private MessageModel model;
    private Gson gson = new Gson();

    public MessageDetailPresenter(MessageDetailView detailView) {
        this.detailView = detailView;
        model = new MessageModel();
    }


    public void loadDetail(String itemId) {
        if (detailView != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("itemId", itemId);
            String url = UrlBean.getInstance().msgItem_GET();
            detailView.showLoading();
            model.requestData(url, params, new SilentCallback() {

                @Override
                public void onResponse(Object response, int id) {
                    handleResponse((String) response, id);
                }

                @Override
                public void onError(String error, int id) {
                    detailView.showToast(error);
                    detailView.hideLoading();
                }

                @Override
                public void onFailure(okhttp3.Call call, Exception exception, int id) {
                    detailView.showToast(exception.getMessage());
                    detailView.hideLoading();
                }

                public void handleResponse(String response, int id) {
                    detailView.hideLoading();
                    // The response is passed through as the raw string, unparsed.
                    detailView.showDetail(response);
                }

            });

        }
    }


}
