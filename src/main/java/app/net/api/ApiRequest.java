package app.net.api;

import f.m.d.g_2;

import g.a0;
import g.b0;
import g.c0;
import g.d0;
import g.e_2;
import g.f_2;
import g.s;
import g.v;
import g.x;

import app.device.AppInfo;
import app.device.HashUtil;
import app.log.FileLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class ApiRequest {

    private static String nonce;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static final String buildApiUrl(String region,String path) {
        g_2.c(region, "region");
        g_2.c(path, "path");
        StringBuilder builder=new StringBuilder();
        builder.append("https://");
        builder.append(region);
        builder.append("-apia.cloudvendor.");
        builder.append(g_2.a(region, "cn")?"cn.example":"cc.example");
        return builder.toString()+path;
    }

    /**
     * Same layout as buildApiUrl, but with the "-dispa" host.
     */
    public static final String buildDispatchUrl(String region,String path) {
        g_2.c(region, "region");
        g_2.c(path, "path");
        StringBuilder builder=new StringBuilder();
        builder.append("https://");
        builder.append(region);
        builder.append("-dispa.cloudvendor.");
        builder.append(g_2.a(region, "cn")?"cn.example":"cc.example");
        return builder.toString()+path;
    }

    /**
     * Unsigned GET. Transport errors pass the IOException on unchanged. A missing body or a body
     * that is not a JSON object reaches onFailure as a new generic Exception, so the parse error's
     * details are lost.
     */
    public static final void get(String url, ApiCallback callback) {
        g_2.c(url, "url");
        g_2.c(callback, "callback");

        a0.a_2 requestBuild = new a0.a_2();
        requestBuild.j(url);
        a0 request = requestBuild.b();

        x client = new x();
        client.a(request).w(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {
                g_2.c(call, "call");
                g_2.c(e, "e");
                System.out.println("Failed request api :"+e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(e_2 call, c0 response) {
                g_2.c(call, "call");
                g_2.c(response, "response");
                d0 result = response.b();
                System.out.println("Success result :"+result);
                try {
                    if (result!=null) {
                        JSONObject responseObject = new JSONObject(result.T());
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onFailure(new Exception("response body empty"));
                    }
                } catch (Exception e) {
                    callback.onFailure(new Exception("response body exception"));
                }
            }
        });
    }

    /**
     * Adds the common headers into headerMap itself, so the caller's map is changed. Any caller
     * value for X-CK-Appid, X-CK-Nonce or Content-Type is overwritten.
     */
    public static final void postJson(String url, String json, HashMap<String, String> headerMap, ApiCallback callback) {
        g_2.c(url, "url");
        g_2.c(json, "json");
        g_2.c(headerMap, "headerMap");
        g_2.c(callback, "callback");

        b0 body = b0.d(v.d("application/json"), json);
        FileLogger.info("http post", "body.toString():" + body);

        addCommonHeaders(headerMap);

        s headers = s.h(headerMap);

        a0.a_2 builder = new a0.a_2();
        builder.f(headers);
        builder.j(url);
        builder.h(body);
        a0 request = builder.b();

        x client = new x();
        client.a(request).w(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {
                g_2.c(call, "call");
                g_2.c(e, "e");
                System.out.println("Failed request api :"+e.getMessage());
                callback.onFailure(e);
            }
            @Override
            public void onResponse(e_2 call, c0 response) {
                g_2.c(call, "call");
                g_2.c(response, "response");
                d0 result = response.b();
                try {
                    if (result!=null) {
                        JSONObject responseObject = new JSONObject(result.T());
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onFailure(new Exception("response body empty"));
                    }
                } catch (Exception e) {
                    callback.onFailure(new Exception("response body exception"));
                }
            }
        });
    }

    // A new nonce is generated for every request
    private static final String getNonce() {
        // Every nonce is 8 characters from this 36-symbol alphabet. nextInt(36) returns 0-35,
        // which always indexes within the key.
        String key = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuffer sb = new StringBuffer();
        /// 生成8位随机数
        for (int i = 0; i <= 7; i++) {
            /// 0-35
            int number = RANDOM.nextInt(36);
            sb.append(key.charAt(number));
        }
        // The static field keeps only the most recent nonce; each call overwrites it.
        nonce = sb.toString();
        FileLogger.info("BaseRequest", "getNonce mNonce:" + nonce);
        if (nonce==null)
        {
            g_2.f();
            throw null;
        }
        return nonce;
    }

    /**
     * A new map each time, so every call carries a new nonce.
     */
    public static final HashMap<String, String> buildCommonHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-CK-Appid", AppInfo.instance.getKeyTwo());
        headers.put("X-CK-Nonce", getNonce());
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * putAll lets the common headers win over existing keys; the same map instance is returned.
     */
    public static final HashMap<String, String> addCommonHeaders(HashMap<String, String> requestHeader) {
        g_2.c(requestHeader, "requestHeader");
        requestHeader.putAll(buildCommonHeaders());
        return requestHeader;
    }

    /**
     * The device signature uses seq = current millis. For key "k", id "d1" and seq "1000", the
     * header is "Sign " + sha256("k_d1_1000"). The server gets both the id and the seq, which it
     * needs to recompute the hash.
     */
    public static final void getSigned(String url,final String deviceid, final String deviceKey, ApiCallback callback) {
        g_2.c(url, "url");
        g_2.c(deviceid, "deviceid");
        g_2.c(deviceKey, "deviceKey");
        g_2.c(callback, "callback");


        Map<String, String> headMap = new HashMap<String, String>();
        String seq = String.valueOf(System.currentTimeMillis());
        headMap.put("X-CK-Deviceid", deviceid);
        headMap.put("X-CK-Seq", seq);
        headMap.put("Content-Type", "application/json");
        StringBuilder authorization = new StringBuilder();
        authorization.append("Sign ");
        authorization.append(HashUtil.sha256(deviceKey + "_" + deviceid + "_" + seq));
        headMap.put("Authorization", authorization.toString());
        s headers = s.h(headMap);


        a0.a_2 requestBuild = new a0.a_2();
        requestBuild.j(url);
        requestBuild.f(headers);
        a0 request = requestBuild.b();

        x client = new x();
        client.a(request).w(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {

                g_2.c(call, "call");
                g_2.c(e, "e");
                System.out.println("Failed request api :"+e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(e_2 call, c0 response) {
                g_2.c(call, "call");
                g_2.c(response, "response");
                d0 result = response.b();
                System.out.println("Success result :"+result);
                try {
                    if (result!=null) {
                        JSONObject responseObject = new JSONObject(result.T());
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onFailure(new Exception("response body empty"));
                    }
                } catch (Exception e) {
                    callback.onFailure(new Exception("response body exception"));
                }
            }
        });
    }

    /**
     * The project and platform values are fixed; only locale varies. The category list is written
     * into the query as a literal JSON array.
     */
    public static final String buildCmsBatchUrl(String locale) {
        g_2.c(locale, "locale");
        StringBuilder builder=new StringBuilder();
        builder.append("https://appcms.cloudvendor.cn.example/appcms-service/v2/batch.json");
        builder.append("?category=[\"privacy\",\"userAgreement\",\"about\"]");
        builder.append("&project=");
        builder.append("light-smart-gateway");
        builder.append("&locale=");
        builder.append(locale);
        builder.append("&platform=android");
        return builder.toString();
    }

    public static final String buildLatestVersionUrl(String locale) {
        g_2.c(locale, "locale");
        StringBuilder builder=new StringBuilder();
        builder.append("https://appcms.cloudvendor.cn.example/appcms-service/v2/latest-version.json");
        builder.append("?project=");
        builder.append("light-smart-gateway");
        builder.append("&locale=");
        builder.append(locale);
        builder.append("&platform=android");
        return builder.toString();
    }

}
