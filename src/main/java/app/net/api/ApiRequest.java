/*
 * Builds service URLs and sends HTTP requests asynchronously with OkHttp, handing each outcome to
 * an ApiCallback. Each request method creates its own client and enqueues the call, so the
 * callback runs on an OkHttp worker thread, not on the caller's thread. A response body that
 * parses as a JSON object goes to onSuccess. Transport errors, a missing body or an unparsable
 * body go to onFailure. postJson merges in the common app-id, nonce and content-type headers
 * through addCommonHeaders, while getSigned signs its request with a device key and a millisecond
 * sequence number.
 */
package app.net.api;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.device.AppInfo;
import app.device.HashUtil;
import app.log.FileLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class ApiRequest {

    /**
     * Holds the last nonce made by getNonce; it is overwritten on every call, so it only reflects
     * the most recent one.
     */
    private static String nonce;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static final String buildApiUrl(String region,String path) {
        Intrinsics.checkParameterIsNotNull(region, "region");
        Intrinsics.checkParameterIsNotNull(path, "path");
        StringBuilder builder=new StringBuilder();
        builder.append("https://");
        builder.append(region);
        builder.append("-apia.cloudvendor.");
        builder.append(Intrinsics.areEqual(region, "cn")?"cn.example":"cc.example");
        return builder.toString()+path;
    }

    /**
     * Same scheme as buildApiUrl but with the "-dispa." host; the region comparison is exact and
     * case-sensitive, so "CN" gets the cc.example suffix.
     */
    public static final String buildDispatchUrl(String region,String path) {
        Intrinsics.checkParameterIsNotNull(region, "region");
        Intrinsics.checkParameterIsNotNull(path, "path");
        StringBuilder builder=new StringBuilder();
        builder.append("https://");
        builder.append(region);
        builder.append("-dispa.cloudvendor.");
        builder.append(Intrinsics.areEqual(region, "cn")?"cn.example":"cc.example");
        return builder.toString()+path;
    }

    /**
     * Sends a plain GET with no extra headers and returns at once; the result arrives later
     * through callback.
     */
    public static final void get(String url, ApiCallback callback) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(callback, "callback");

        Request.Builder requestBuild = new Request.Builder();
        requestBuild.url(url);
        Request request = requestBuild.build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            // Connection failures, timeouts and cancellation pass the original IOException through
            // unchanged.
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(e, "e");
                System.out.println("Failed request api :"+e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(response, "response");
                ResponseBody result = response.body();
                System.out.println("Success result :"+result);
                try {
                    if (result!=null) {
                        // The HTTP status is not checked: an error response whose body is a JSON
                        // object still reaches onSuccess.
                        JSONObject responseObject = new JSONObject(result.string());
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onFailure(new Exception("response body empty"));
                    }
                } catch (Exception e) {
                    // Body read errors and JSON that is not an object, such as a top-level array,
                    // become a generic exception without the original cause; an exception thrown
                    // inside callback.onSuccess is also caught here, so onFailure can follow an
                    // onSuccess that already ran.
                    callback.onFailure(new Exception("response body exception"));
                }
            }
        });
    }

    /**
     * Posts json as an application/json body. headerMap is changed in place: the common headers
     * are merged into it, replacing any caller values under the same names.
     */
    public static final void postJson(String url, String json, HashMap<String, String> headerMap, ApiCallback callback) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(json, "json");
        Intrinsics.checkParameterIsNotNull(headerMap, "headerMap");
        Intrinsics.checkParameterIsNotNull(callback, "callback");

        RequestBody body = RequestBody.create(MediaType.get("application/json"), json);
        FileLogger.info("http post", "body.toString():" + body);

        addCommonHeaders(headerMap);

        Headers headers = Headers.of(headerMap);

        Request.Builder builder = new Request.Builder();
        builder.headers(headers);
        builder.url(url);
        builder.post(body);
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(e, "e");
                System.out.println("Failed request api :"+e.getMessage());
                callback.onFailure(e);
            }
            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(response, "response");
                ResponseBody result = response.body();
                try {
                    if (result!=null) {
                        JSONObject responseObject = new JSONObject(result.string());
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
    private static final synchronized String getNonce() {
        // Builds an 8-character token, each character drawn uniformly from these 36 lowercase
        // letters and digits, for 36^8 (about 2.8 trillion) possible values; the method is
        // synchronized because it writes the shared static nonce field.
        String key = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuffer sb = new StringBuffer();
        /// 生成8位随机数
        for (int i = 0; i <= 7; i++) {
            /// 0-35
            int number = RANDOM.nextInt(36);
            sb.append(key.charAt(number));
        }
        nonce = sb.toString();
        FileLogger.info("BaseRequest", "getNonce mNonce:" + nonce);
        if (nonce==null)
        {
            Intrinsics.throwNpe();
            throw null;
        }
        return nonce;
    }

    /**
     * Returns a new map with the app id, a freshly generated nonce and the JSON content type; each
     * call draws a new nonce.
     */
    public static final HashMap<String, String> buildCommonHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-CK-Appid", AppInfo.instance.getAppId());
        headers.put("X-CK-Nonce", getNonce());
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Merges the common headers into requestHeader and returns that same map, not a copy; because
     * putAll runs last, the common values win over existing keys.
     */
    public static final HashMap<String, String> addCommonHeaders(HashMap<String, String> requestHeader) {
        Intrinsics.checkParameterIsNotNull(requestHeader, "requestHeader");
        requestHeader.putAll(buildCommonHeaders());
        return requestHeader;
    }

    /**
     * Sends a GET signed with device credentials instead of the common headers: X-CK-Seq is the
     * current time in milliseconds as a decimal string, and Authorization is "Sign " followed by
     * HashUtil.sha256 of deviceKey, deviceid and seq joined by underscores.
     */
    public static final void getSigned(String url,final String deviceid, final String deviceKey, ApiCallback callback) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(deviceid, "deviceid");
        Intrinsics.checkParameterIsNotNull(deviceKey, "deviceKey");
        Intrinsics.checkParameterIsNotNull(callback, "callback");


        Map<String, String> headMap = new HashMap<String, String>();
        // The same seq string goes into the header and into the signed text, so both must come
        // from this one value; for deviceKey "k", deviceid "d" and seq "123" the hashed text is
        // "k_d_123".
        String seq = String.valueOf(System.currentTimeMillis());
        headMap.put("X-CK-Deviceid", deviceid);
        headMap.put("X-CK-Seq", seq);
        headMap.put("Content-Type", "application/json");
        StringBuilder authorization = new StringBuilder();
        authorization.append("Sign ");
        authorization.append(HashUtil.sha256(deviceKey + "_" + deviceid + "_" + seq));
        headMap.put("Authorization", authorization.toString());
        Headers headers = Headers.of(headMap);


        Request.Builder requestBuild = new Request.Builder();
        requestBuild.url(url);
        requestBuild.headers(headers);
        Request request = requestBuild.build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(e, "e");
                System.out.println("Failed request api :"+e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(response, "response");
                ResponseBody result = response.body();
                System.out.println("Success result :"+result);
                try {
                    if (result!=null) {
                        JSONObject responseObject = new JSONObject(result.string());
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
     * Builds a fixed content-service query for the privacy, user agreement and about documents of
     * one project on the android platform; only locale varies, and it is appended exactly as
     * given.
     */
    public static final String buildCmsBatchUrl(String locale) {
        Intrinsics.checkParameterIsNotNull(locale, "locale");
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

    /**
     * Uses the same host, project and platform as buildCmsBatchUrl but the latest-version
     * endpoint, with no category filter.
     */
    public static final String buildLatestVersionUrl(String locale) {
        Intrinsics.checkParameterIsNotNull(locale, "locale");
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
