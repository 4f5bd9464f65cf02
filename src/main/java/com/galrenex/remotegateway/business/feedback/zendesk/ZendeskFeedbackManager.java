/*
 * Single-instance helper for the feedback feature: it builds the category template, maps category
 * keys to localized titles and submits a ticket map to the support SDK. uploadTicket reads the
 * map, sets an anonymous identity and sends phone and country as user fields. It then hands the
 * remaining values to TicketUploadCallback, which creates the ticket once that step succeeds. The
 * static getCustomFields and getStringField let that callback reach the private helpers. getMap
 * and getStringValue turn missing or null entries into an empty map or "", so readers of the
 * ticket map need no null checks.
 */
package com.galrenex.remotegateway.business.feedback.zendesk;

import android.content.Context;
import android.text.TextUtils;

import com.galrenex.remotegateway.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.api.ApiCallback;
import app.log.FileLogger;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.ProviderStore;
import zendesk.core.UserProvider;
import zendesk.core.Zendesk;
import zendesk.support.CustomField;

public final class ZendeskFeedbackManager {
    /**
     * This is the sole instance; the constructor is private, so callers pass INSTANCE to the
     * static accessors.
     */
    public static final ZendeskFeedbackManager INSTANCE = new ZendeskFeedbackManager();

    private ZendeskFeedbackManager() {
    }

    /**
     * 供回调类访问私有的自定义字段封装方法
     */
    public static final List getCustomFields(ZendeskFeedbackManager manager, HashMap hashMap) {
        return manager.createCustomFields(hashMap);
    }

    /**
     * 供回调类访问私有的取值方法
     */
    public static final String getStringField(ZendeskFeedbackManager manager, HashMap hashMap, String key) {
        return manager.getStringValue(hashMap, key);
    }

    /**
     * 封装一个标准的 反馈工单模板
     */
    public final HashMap<String, Object> createTicketTemplate(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The template has the entries "key", "name" and "subOptions"; name is the app_name string
        // with "app" appended directly, so "Foo" becomes "Fooapp".
        HashMap hashMap = new HashMap();
        hashMap.put("key", "ewelink_remote_gateway");
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.app_name));
        sb.append("app");
        hashMap.put("name", sb.toString());
        // subOptions maps each category key to a fixed English label; these are the same keys that
        // getSubOptionTitle recognizes.
        Map map = new HashMap();
        map.put("gateway_account_issues", "gateway account issues");
        map.put("gateway_device_issues", "gateway device issues");
        map.put("gateway_app_issues", "gateway app issues");
        map.put("gateway_others", "gateway others");
        hashMap.put("subOptions", map);
        return hashMap;
    }

    /**
     * @param key 一级分类
     * @return 一级分类标题
     */
    public final String getSubOptionTitle(Context context, String key) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Titles come from string resources, so they follow the app's current locale, unlike the
        // fixed English labels in subOptions.
        String resources;
        // Any unlisted key, including "gateway_others", gets
        // others_issues_title.
        switch (key) {
            case "gateway_account_issues":
                resources = context.getResources().getString(R.string.account_issues_title);
                break;
            case "gateway_device_issues":
                resources = context.getResources().getString(R.string.device_issues_title);
                break;
            case "gateway_app_issues":
                resources = context.getResources().getString(R.string.app_features_issues_title);
                break;
            default:
                resources = context.getResources().getString(R.string.others_issues_title);
        }
        return resources;
    }

    /**
     * 反馈工单请求
     *
     * @param ticketObj 反馈工单内容
     */
    public final void uploadTicket(HashMap<String, Object> ticketObj, final ApiCallback callback) {
        Intrinsics.checkParameterIsNotNull(ticketObj, "ticketObj");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        FileLogger.info("ZenDeskManager", "upLoadTicket ticketObj:" + ticketObj);
        // Every value is read through getStringValue or getMap, so absent keys give "" or an empty
        // map rather than null.
        String email = getStringValue(ticketObj, "email");
        final String content = getStringValue(ticketObj, "content");
        final String country = getStringValue(ticketObj, "country");
        final String userAccount = getStringValue(ticketObj, "userAccount");
        final HashMap firType = getMap(ticketObj, "firType");
        final HashMap secType = getMap(ticketObj, "secType");
        final String phone = getStringValue(ticketObj, "phone");
        String appellation = getStringValue(ticketObj, "appellation");
        // The anonymous identity is set before any provider is fetched, so the user fields below
        // are stored for this name and email; email and appellation are used only here.
        Identity anonymousIdentity = new AnonymousIdentity.Builder().withNameIdentifier(appellation).withEmailIdentifier(email).build();
        Intrinsics.checkExpressionValueIsNotNull(anonymousIdentity, "AnonymousIdentity.Builde…\n                .build()");
        Zendesk.INSTANCE.setIdentity(anonymousIdentity);
        ProviderStore provider = Zendesk.INSTANCE.provider();
        // Nothing is sent unless both the core provider store and its user provider exist.
        if (provider != null) {
            final UserProvider userProvider = provider.userProvider();

            if (userProvider != null) {
                HashMap hashMap = new HashMap();
                // An empty phone falls back to the account: phone "" with userAccount "acct01"
                // stores "acct01" as the phone number.
                hashMap.put("user_phone_number", TextUtils.isEmpty(phone) ? userAccount : phone);
                hashMap.put("user_country", country);
                // 先去用官方接口设置电话号码和国家
                userProvider.setUserFields(hashMap, new TicketUploadCallback(firType, secType, userAccount, content, ticketObj, callback));
            }

        }
    }

    /**
     * 将反馈工单请求必要的自定义字段信息封装
     *
     * @param hashMap 反馈工单内容
     */
    private List<CustomField> createCustomFields(HashMap<String, Object> hashMap) {
        // Builds one CustomField per ticket value, each keyed by a fixed numeric field id; the
        // list order follows the adds below.
        List<CustomField> customFields = new ArrayList<>();
        // firType and secType contribute their nested "key" entries; a missing map yields an empty
        // one, so the key becomes "".
        String firTypeKey = getStringValue(getMap(hashMap, "firType"), "key");
        String country = getStringValue(hashMap, "country");
        String logTitle = getStringValue(hashMap, "logTitle");
        String appVersion = getStringValue(hashMap, "appVersion");
        String accountLevel = getStringValue(hashMap, "accountLevel");
        String userAccount = getStringValue(hashMap, "userAccount");
        String secTypeKey = getStringValue(getMap(hashMap, "secType"), "key");
        String region = getStringValue(hashMap, "region");
        // The key is "appname" in lower case, so the ticket map must use that exact spelling.
        String appName = getStringValue(hashMap, "appname");
        // getStringValue already turns absent or null entries into "", so every field here carries
        // "" rather than null when data is missing.
        customFields.add(new CustomField(360005789511L, firTypeKey == null ? "" : firTypeKey));
        customFields.add(new CustomField(360007061371L, country == null ? "" : country));
        customFields.add(new CustomField(360007062471L, userAccount == null ? "" : userAccount));
        customFields.add(new CustomField(360007039472L, secTypeKey == null ? "" : secTypeKey));
        customFields.add(new CustomField(360007039672L, region == null ? "" : region));
        customFields.add(new CustomField(360007917731L, logTitle == null ? "" : logTitle));
        customFields.add(new CustomField(360029714951L, appVersion == null ? "" : appVersion));
        customFields.add(new CustomField(360033426011L, accountLevel));
        customFields.add(new CustomField(360019928472L, appName));
        return customFields;
    }

    /**
     * 从hashMap取map 简化代码的方法
     *
     * @param hashMap map
     * @param key     key
     * @return HashMap<String, Any>
     */
    private HashMap<String, Object> getMap(HashMap<String, Object> hashMap, String key) {
        // A value that is not a HashMap fails the cast with ClassCastException, which is logged at
        // verbose level and answered with an empty map.
        try {
            if (hashMap != null) {
                if (hashMap.containsKey(key)) {
                    // A key that is present with a null value also gives a fresh empty map.
                    if (hashMap.get(key) == null) {
                        return new HashMap();
                    }
                    return (HashMap) hashMap.get(key);
                }
            }
        } catch (Exception exception) {
            FileLogger.verbose("ZenDeskManager", exception.getMessage());
        }
        return new HashMap();
    }

    /**
     * 从Map中取值简化代码的方法
     *
     * @param hashMap map
     * @param key     key
     * @return 对应值的字符串，取不到时为空串
     */
    private String getStringValue(HashMap<String, Object> hashMap, String key) {
        try {
            if (hashMap != null) {
                if (hashMap.containsKey(key)) {
                    if (hashMap.get(key) == null) {
                        return "";
                    }
                    // Non-string values are converted with String.valueOf, so Integer 3 becomes
                    // "3" and a nested map becomes its toString text.
                    return String.valueOf(hashMap.get(key));
                }
            }
        } catch (Exception exception) {
            FileLogger.verbose("ZenDeskManager", exception.getMessage());
        }
        return "";
    }


}
