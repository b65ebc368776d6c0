/*
 * Obtains an authorisation code for a redirect URL by posting a JSON request built from the
 * current user's id, and hands the caller a query fragment carrying that code. AppsOauth
 * serialises the request. getOauthCode sends it through HttpClient and reports every failure to
 * the listener as null. AppsOauthListener posts a body that is already built to the same endpoint,
 * with the caller's own callback.
 */
package com.velneto.app.util;

import android.content.Context;

import com.velneto.app.bean.CreateAuthorisationCodeDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.DialogCallback;
import com.velneto.app.http.HttpCallback;
import com.velneto.app.http.HttpClient;
import com.velneto.app.prefs.PreferenceStore;
import com.google.gson.Gson;

import okhttp3.Call;

public class AppsOauthUtils {
	
	public interface OnOauthCodeListener {
		void onOauthCallBack(String param);
	}

	public static String AppsOauth(String redirecturl,String consumerKey,int accId){
		String json = null;
		try {
			//CreateAuthorisationCode
			CreateAuthorisationCodeDto dto = new CreateAuthorisationCodeDto();
			// A blank or null key falls back to "1"; in this method the scopes are always empty
			// and the business domain is always "1".
			if (StringUtil.isNotBlank(consumerKey)) {
				dto.setConsumerkey(consumerKey);
			} else{
				dto.setConsumerkey("1");	
			}
			dto.setUid(accId);
			dto.setRedirecturl(redirecturl);
			dto.setScopes("");
			dto.setBusinessdomain("1");

			json = new Gson().toJson(dto);

		} catch (Exception e) {
			// Any exception while building or serialising returns null instead of a JSON string.
			json=null;
		}
		return json;
	}
	
	public static void AppsOauthListener(String json,HttpCallback cb){
		String url = UrlBean.getInstance().appOauth_POST();
		HttpClient.getInstance().postJson(url, 0,json, cb);
	}
	
	
	public static void getOauthCode(final Context context, final String urls,
			String consumerKey,final   OnOauthCodeListener onOauthCodeListener){
		// Without a context nothing is sent and the listener is never called.
		if (context==null) {
			return;
		}
		final User user = PreferenceStore.getCurUser(context);
		String url = UrlBean.getInstance().appOauth_POST();
		// A null key becomes "1" here, and AppsOauth also maps a blank key to "1".
		String json = AppsOauth(urls, consumerKey==null?"1":consumerKey, user.getId());
		HttpClient.getInstance().postJson(url, 1, json, new DialogCallback<Oauth2CodeDto> (context) {

			@Override
			public void onError(String msg, int statusCode) {
				super.onError(msg, statusCode);
				if (onOauthCodeListener!=null) {
					onOauthCodeListener.onOauthCallBack(null);
				}
			}
			@Override
			public void onFailure(Call call, Exception e, int id) {
				super.onFailure(call, e, id);
				ToastUtil.showCenter(context, "消息鉴权失败");
				if (onOauthCodeListener!=null) {
					onOauthCodeListener.onOauthCallBack(null);
				}
			}

			@Override
			public void onResponse(Oauth2CodeDto response, int id) {
				super.onResponse(response, id);
				if (response == null) {
					ToastUtil.showCenter(context, "消息鉴权失败");
					if (onOauthCodeListener!=null) {
						onOauthCodeListener.onOauthCallBack(null);
					}
					return ;
				}
				String code = response.getCode();// 回调code
				// The code comes back as a fragment to append. If urls is cb?x=1 and the code is
				// abc, the listener gets &code=abc; for plain cb it gets ?code=abc. A blank urls
				// means no listener call.
				if (StringUtil.isNotBlank(urls)) {
					String url;
					if (urls.contains("?")) {
						url = "&code="+code;
					} else {
						url = "?code="+code;
					}
					if (onOauthCodeListener!=null) {
						onOauthCodeListener.onOauthCallBack(url);
					}
				}
			}
		});
	}
	

}
