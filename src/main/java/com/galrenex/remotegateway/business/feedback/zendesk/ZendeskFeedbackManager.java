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

/**
 * Single shared instance; TicketUploadCallback passes INSTANCE back into the static accessors
 * below to reach the private helpers.
 */
public final class ZendeskFeedbackManager {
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
        HashMap hashMap = new HashMap();
        hashMap.put("key", "ewelink_remote_gateway");
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.app_name));
        // No separator is added, so an app name of "Gateway" gives "Gatewayapp".
        sb.append("app");
        hashMap.put("name", sb.toString());
        // These keys are the same ones getSubOptionTitle matches; a key added here without a case
        // there shows the others title.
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
        String resources;
        // The hashCode test only narrows the candidate, and equals still confirms it, so a
        // colliding string is not misread. Any unlisted key, including "gateway_others", gets
        // others_issues_title.
        int hashCode = key.hashCode();
        if (hashCode != -1960741368) {
            if (hashCode != -843334797) {
                if (hashCode == 144040039 && key.equals("gateway_account_issues")) {
                    resources = context.getResources().getString(R.string.account_issues_title);
                    Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources.getStr\u2026ing.account_issues_title)");
                } else {
                    resources = context.getResources().getString(R.string.others_issues_title);
                    Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources.getStr\u2026ring.others_issues_title)");
                }
            } else if (key.equals("gateway_app_issues")) {
                resources = context.getResources().getString(R.string.app_features_issues_title);
                Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources.getStr\u2026pp_features_issues_title)");
            } else {
                resources = context.getResources().getString(R.string.others_issues_title);
                Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources.getStr\u2026ring.others_issues_title)");
            }
        } else if (key.equals("gateway_device_issues")) {
            resources = context.getResources().getString(R.string.device_issues_title);
            Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources.getStr\u2026ring.device_issues_title)");
        } else {
            resources = context.getResources().getString(R.string.others_issues_title);
            Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources.getStr\u2026ring.others_issues_title)");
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
        // Missing or null entries read as "", never null, so the identity and user fields below
        // receive empty strings rather than null.
        String email = getStringValue(ticketObj, "email");
        final String content = getStringValue(ticketObj, "content");
        final String country = getStringValue(ticketObj, "country");
        final String userAccount = getStringValue(ticketObj, "userAccount");
        final HashMap firType = getMap(ticketObj, "firType");
        final HashMap secType = getMap(ticketObj, "secType");
        final String phone = getStringValue(ticketObj, "phone");
        String appellation = getStringValue(ticketObj, "appellation");
        // Set before the providers are fetched, so the user field update and the ticket created
        // later in TicketUploadCallback follow this name and email.
        Identity anonymousIdentity = new AnonymousIdentity.Builder().withNameIdentifier(appellation).withEmailIdentifier(email).build();
        Intrinsics.checkExpressionValueIsNotNull(anonymousIdentity, "AnonymousIdentity.Builde…\n                .build()");
        Zendesk.INSTANCE.setIdentity(anonymousIdentity);
        ProviderStore provider = Zendesk.INSTANCE.provider();
        // If either provider is missing, nothing is sent and callback is never called.
        if (provider != null) {
            final UserProvider userProvider = provider.userProvider();

            if (userProvider != null) {
                HashMap hashMap = new HashMap();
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
        // All nine fields are always added, even with empty values, each tied to a fixed numeric
        // ID. From firType and secType only the "key" entry is used.
        List<CustomField> arrayList = new ArrayList<>();
        String stringValue = getStringValue(getMap(hashMap, "firType"), "key");
        String stringValue2 = getStringValue(hashMap, "country");
        String stringValue3 = getStringValue(hashMap, "logTitle");
        String stringValue4 = getStringValue(hashMap, "appVersion");
        String stringValue5 = getStringValue(hashMap, "accountLevel");
        String stringValue6 = getStringValue(hashMap, "userAccount");
        String stringValue7 = getStringValue(getMap(hashMap, "secType"), "key");
        String stringValue8 = getStringValue(hashMap, "region");
        String stringValue9 = getStringValue(hashMap, "appname");
        Long valueOf = 360005789511L;
        arrayList.add(new CustomField(valueOf, stringValue == null ? "" : stringValue));
        Long valueOf2 = 360007061371L;
        arrayList.add(new CustomField(valueOf2, stringValue2 == null ? "" : stringValue2));
        Long valueOf3 = 360007062471L;
        arrayList.add(new CustomField(valueOf3, stringValue6 == null ? "" : stringValue6));
        Long valueOf4 = 360007039472L;
        arrayList.add(new CustomField(valueOf4, stringValue7 == null ? "" : stringValue7));
        Long valueOf5 = 360007039672L;
        arrayList.add(new CustomField(valueOf5, stringValue8 == null ? "" : stringValue8));
        Long valueOf6 = 360007917731L;
        arrayList.add(new CustomField(valueOf6, stringValue3 == null ? "" : stringValue3));
        Long valueOf7 = 360029714951L;
        arrayList.add(new CustomField(valueOf7, stringValue4 == null ? "" : stringValue4));
        Long valueOf8 = 360033426011L;
        arrayList.add(new CustomField(valueOf8, stringValue5));
        arrayList.add(new CustomField(360019928472L, stringValue9));
        return arrayList;
    }

    /**
     * 从hashMap取map 简化代码的方法
     *
     * @param hashMap map
     * @param key     key
     * @return HashMap<String, Any>
     */
    private HashMap<String, Object> getMap(HashMap<String, Object> hashMap, String key) {
        // Never returns null: an absent map or key, a null value, or a value that is not a HashMap
        // all give an empty map. The failed cast is caught and logged at verbose level.
        try {
            if (hashMap != null) {
                if (hashMap.containsKey(key)) {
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
        // Any non-null value becomes text through String.valueOf, so 42 becomes "42". A null map,
        // an absent key or a null value all give "".
        try {
            if (hashMap != null) {
                if (hashMap.containsKey(key)) {
                    if (hashMap.get(key) == null) {
                        return "";
                    }
                    Object obj = hashMap.get(key);
                    if (obj != null) {
                        return String.valueOf(obj);
                    }
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
        } catch (Exception exception) {
            FileLogger.verbose("ZenDeskManager", exception.getMessage());
        }
        return "";
    }


}
