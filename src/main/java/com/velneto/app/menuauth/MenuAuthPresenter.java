/*
 * Runs three independent menu and authorization requests through MenuAuthModel and reports to the
 * MenuAuthView given at construction. Each uses a SilentCallback, so no built-in dialog appears.
 * loadMsgMenus drives the view's own loading state instead. The requests share only the view and
 * the model.
 */
package com.velneto.app.menuauth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.velneto.app.bean.MsgMenu;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.util.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class MenuAuthPresenter extends BasePresenter<MenuAuthView> {

    private MenuAuthView authView;
    private MenuAuthModel model;

    public MenuAuthPresenter(MenuAuthView v) {
        this.authView = v;
        model = new MenuAuthModel();
    }


    public void loadMsgMenus() {
        String url = UrlBean.getInstance().getMsgMenuList_GET();
        // The authorized parameters go out as the GET query, and the callback is typed
        // List<MsgMenu> for HttpClient's conversion.
        HashMap<String, String> params = RequestParams.getInstance().getAuthorizedParams();

        // Paired with hideLoading on every outcome: success, onError and onFailure.
        authView.showLoading();
        model.getRequest(url, params, new SilentCallback<List<MsgMenu>>() {
            @Override
            public void onError(String msg, int id) {
                authView.showToast(msg);
                authView.hideLoading();
            }
            @Override
            public void onResponse(List<MsgMenu> response, int id) {
                handleMsgMenus(response, id);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                authView.showToast(e.getMessage());
                authView.hideLoading();
            }
            public void handleMsgMenus(List<MsgMenu> response, int id) {
                authView.hideLoading();
                authView.onMsgMenuLoaded(response);
            }
        });
    }
    public void checkAuth(String url){
        // Posts the literal JSON text null as the body. The raw callback casts the response to
        // String, so it depends on HttpClient passing the body unparsed.
        model.postJsonRequest(url, "null", new SilentCallback() {
            @Override
            public void onError(String msg, int id) {

            }
            @Override
            public void onResponse(Object response, int id) {
                handleAuthResult((String) response, id);
            }
            @Override
            public void onFailure(Call call, Exception e, int id) {

            }
            // Only a parsed true result reaches the view. {"result":false}, a blank body, invalid
            // JSON or a missing result key (its null unboxing throws and is caught) produce no
            // callback. Request errors are ignored as well.
            public void handleAuthResult(String response, int id) {
                try {
                    if (StringUtil.isNotBlank(response)) {
                        JSONObject responseObj = JSONObject.parseObject(response);
                        Boolean authed = (Boolean)responseObj.get("result");
                        if (authed) {
                            authView.onAuthChecked(authed);
                        }
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * postData is sent unchanged as the JSON body.
     */
    public void requestOauthCode(String postData) {
        String url = UrlBean.getInstance().appOauth_POST();

        model.postJsonRequest(url, postData, new SilentCallback() {
            @Override
            public void onError(String msg, int id) {
                authView.showToast(msg);
                authView.onAuthFinished(false);
            }

            @Override
            public void onResponse(Object response, int id) {
                handleOauthResponse((String) response, id);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                authView.showToast(e.getMessage());
                authView.onAuthFinished(false);
            }

            // onAuthFinished(false) runs first on every outcome, success included, so the view
            // learns of success only through onOauthCodeLoaded. An empty body shows an
            // auth-failure toast; otherwise Gson maps the body to Oauth2CodeDto.
            public void handleOauthResponse(String response, int id) {
                authView.onAuthFinished(false);
                if (TextUtils.isEmpty(response)) {
                    authView.showToast("消息鉴权失败");
                } else {
                    Gson gson = new Gson();
                    Oauth2CodeDto oauth2CodeDto = gson.fromJson(response, Oauth2CodeDto.class);
                    authView.onOauthCodeLoaded(oauth2CodeDto);
                }
            }
        });
    }

}
