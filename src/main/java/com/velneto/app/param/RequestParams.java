/*
 * Builds query-parameter maps for API requests and joins them onto URLs. Each getter returns a new
 * HashMap. Most add a signature, which is the MD5 of client_id, the client key and a timestamp
 * formatted through one MessageFormat pattern, and some variants add the access token from
 * AppSession and the uid of the user in PreferenceStore. The last-N-days getters send a timestamp
 * in seconds moved back by that many days, with no signature, and getUidParams sends only
 * client_id, _type and uid. buildUrl turns any of these maps into a query string.
 */
package com.velneto.app.param;

import com.velneto.app.bean.AccessTokenDto;
import com.velneto.app.bean.User;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.DateTimeUtil;
import com.velneto.app.util.SecurityUtil;

import java.text.MessageFormat;
import java.util.HashMap;

public class RequestParams {
    /**
     * Created on the first getInstance call; the class holds no other state.
     */
    private static RequestParams instance;

    public static RequestParams getInstance() {
        if (instance == null) {
            instance = new RequestParams();
        }
        return instance;
    }

    /**
     * 公共的参数,主要包括API账号以及签名信息
     */
    public HashMap<String, String> getCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        String timestamp = DateTimeUtil.getCurrentTime();
        // The pattern has no separators, so the hashed text is client_id=1client_key=…timestamp=T
        // for timestamp T. The timestamp is a String, so MessageFormat inserts it unchanged,
        // whereas a number argument would be formatted with grouping, such as 1,234. The same
        // string is sent as the timestamp field, so the hashed value and the sent value match.
        String sign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "1", "your_client_key", timestamp).getBytes());

        params.put("client_id", "1");
        params.put("sign", sign);
        params.put("timestamp", timestamp);
        params.put("terminal", "2");
        params.put("domainId", "1");
        params.put("businessdomain","1");
        params.put("_type", "json");
        return params;
    }

    /**
     * 授权时使用(Authorization),即公共的参数再加上授权类型(grant_type)和授权范围(scope)以及授权成功跳转的平台地址(redirect_uri)
     */
    public HashMap<String, String> getAuthorizationParams() {
        HashMap<String, String> params = new HashMap<>();
        String timestamp = DateTimeUtil.getCurrentTime();
        String sign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "1", "your_client_key", timestamp).getBytes());

        // Same fields as getCommonParams plus grant_type, scope and redirect_uri, under the one
        // timestamp shared by sign and the timestamp field.
        params.put("grant_type", "authorization_code");
        params.put("client_id", "1");
        params.put("sign", sign);
        params.put("timestamp", timestamp);
        params.put("terminal", "2");
        params.put("domainId", "1");
        params.put("businessdomain","1");
        params.put("scope", "");
        params.put("redirect_uri", "");
        params.put("_type", "json");
        return params;
    }

    /**
     * 授权之后使用,在参数中添加tocken和uid(固定参数)
     */
    public HashMap<String, String> getAuthorizedParams() {
        HashMap<String, String> params = new HashMap<>();
        // Any exception is printed and the map built so far is returned, so a failure can yield a
        // map missing later fields such as access_token or uid.
        try {
            String timestamp = DateTimeUtil.getCurrentTime();
            String sign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "1", "your_client_key", timestamp).getBytes());

            params.put("client_id", "1");
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("terminal", "2");
            params.put("businessdomain","1");
            params.put("domainId", "1");
            params.put("_type", "json");
            // access_token is left out, rather than sent as null, when AppSession holds no token.
            String token = accessToken();
            if (token != null) {
                params.put("access_token", token);
            }
            // The user is read from PreferenceStore on every call, and uid is left out when none
            // is stored.
            User user = PreferenceStore.getCurUser(AppContext.getContext());
            if (user != null) {
                params.put("uid", String.valueOf(user.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 当前的access_token，还没有时为null
     */
    private String accessToken() {
        AccessTokenDto accessToken = AppSession.getInstance().getAccessToken();
        return accessToken == null ? null : accessToken.getAccess_token();
    }

    /**
     * 公共的参数加上access_token
     */
    public HashMap<String, String> getTokenParams() {
        HashMap<String, String> params = new HashMap<>();
        try {
            String timestamp = DateTimeUtil.getCurrentTime();
            String sign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "1", "your_client_key", timestamp).getBytes());
            // Without a token the other fields are still put.
            String token = accessToken();
            if (token != null) {
                params.put("access_token", token);
            }
            params.put("client_id", "1");
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("terminal", "2");
            params.put("businessdomain","1");
            params.put("domainId", "1");
            params.put("_type", "json");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     *  时间戳为本机当前时间减去30天(秒)
     */
    public HashMap<String, String> getParamsLast30Days() {
        HashMap<String, String> params = new HashMap<>();
        try {
            // 30*24*60*60 = 2,592,000 seconds, well inside int range before widening to long; for
            // example, a current time of 1,700,000,000 seconds gives 1,697,408,000.
            long timeReduce30 = 30*24*60*60;
            long timestamp = System.currentTimeMillis() / 1000 - timeReduce30;
            params.put("timestamp", String.valueOf(timestamp));
            // Only timestamp, terminal, domainId, uid and _type are added; there is no client_id
            // or sign.
            params.put("terminal", "2");
            params.put("domainId", "1");

            User user = PreferenceStore.getCurUser(AppContext.getContext());
            if (user != null) {
                params.put("uid", String.valueOf(user.getId()));
            }
            params.put("_type", "json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     *  时间戳为本机当前时间减去15天(秒)
     */
    public HashMap<String, String> getParamsLast15Days() {
        HashMap<String, String> params = new HashMap<>();
        try {
            // 15*24*60*60 = 1,296,000 seconds; otherwise the fields match getParamsLast30Days.
            long timeReduce15 = 15*24*60*60;
            long timestamp = System.currentTimeMillis() / 1000 - timeReduce15;
            params.put("timestamp", String.valueOf(timestamp));
            params.put("terminal", "2");
            params.put("domainId", "1");

            User user = PreferenceStore.getCurUser(AppContext.getContext());
            if (user != null) {
                params.put("uid", String.valueOf(user.getId()));
            }
            params.put("_type", "json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * 签名参数加上Token和uid
     */
    public HashMap<String, String> getSignedParams() {
        HashMap<String, String> params = new HashMap<>();
        try {
            String timestamp = DateTimeUtil.getCurrentTime();
            String sign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "1", "your_client_key", timestamp).getBytes());

            // Compared with getAuthorizedParams, this set leaves out terminal, businessdomain and
            // domainId.
            params.put("client_id", "1");
            params.put("sign", sign);
            params.put("timestamp", timestamp);
            params.put("_type", "json");
            // As in getAuthorizedParams, a missing token leaves out only access_token.
            String token = accessToken();
            if (token != null) {
                params.put("access_token", token);
            }
            User user = PreferenceStore.getCurUser(AppContext.getContext());
            if (user != null) {
                params.put("uid", String.valueOf(user.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 只包含client_id、_type和用户的uid
     */
    public HashMap<String, String> getUidParams() {
        // With no try block, an exception from PreferenceStore reaches the caller; no timestamp or
        // sign is included.
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", "1");
        params.put("_type", "json");
        User user = PreferenceStore.getCurUser(AppContext.getContext());
        if (user != null) {
            params.put("uid", String.valueOf(user.getId()));
        }
        return params;
    }


    /**
     * 根据参数合并URL
     *
     * @param baseUrl 原始URL，可以出现？，也可以不出现
     */
    public String buildUrl(String baseUrl, HashMap<String, String> params) {
        // flag is true only before the first pair, so "&" goes between pairs and never in front.
        // Keys follow HashMap iteration order, which is not fixed, and keys and values are
        // appended as they are, with no URL encoding; a null value appears as the text null.
        boolean flag = true;
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                if (flag) {
                    flag = false;
                } else {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
            }
        }
        // baseUrl must not be null, since indexOf is called on it.
        String url = baseUrl;
        // A null params map yields baseUrl, with "?" added when it has none. A baseUrl that already
        // has a query gets "&" before the new parameters.
        if (baseUrl.indexOf("?") == -1) {
            // Examples: /api with {a=1} gives /api?a=1, and /api with an empty map gives /api?;
            // /api?x=2 gives /api?x=2&a=1, while /api? and /api?x=2& get a=1 appended directly.
            url += "?";
        } else if (sb.length() > 0 && !baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
            url += "&";
        }
        url += sb.toString();
        return url;
    }
}
