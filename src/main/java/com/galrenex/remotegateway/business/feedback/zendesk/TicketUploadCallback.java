/*
 * Continues a feedback submission once the user's phone and country fields have been sent to the
 * support SDK. On success it builds a CreateRequest: the subject comes from the category names,
 * the description is the user's text, and the custom fields come from ZendeskFeedbackManager. It
 * then submits the request through the request provider. A failure at either stage is wrapped in
 * an Exception and passed to the ApiCallback, and a created request is reported as success with a
 * null result.
 */
package com.galrenex.remotegateway.business.feedback.zendesk;

import android.text.TextUtils;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.api.ApiCallback;
import app.log.FileLogger;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;

public final class TicketUploadCallback extends ZendeskCallback {
    /**
     * Category maps from the ticket; only their "name" entries are used here, to build the
     * subject.
     */
    final HashMap firType;
    final HashMap secType;
    final String userAccount;
    final String content;
    final HashMap ticketObj;
    final ApiCallback callback;

    TicketUploadCallback(HashMap firType, HashMap secType, String userAccount, String content, HashMap ticketObj, ApiCallback callback){
        this.firType = firType;
        this.secType = secType;
        this.userAccount = userAccount;
        this.content = content;
        this.ticketObj = ticketObj;
        this.callback = callback;
    }

    @Override
    public void onError(ErrorResponse errorResponse) {
        Intrinsics.checkParameterIsNotNull(errorResponse, "errorResponse");
        FileLogger.info("ZenDeskManager", "feedback userUpload.setUserFields error:" + errorResponse.getReason());
        callback.onFailure(new Exception(errorResponse.getReason()));
    }

    public void onSuccess(Map<String, String> userFields) {
        FileLogger.info("ZenDeskManager", "feedback userUpload.setUserFields success");
        CreateRequest createRequest = new CreateRequest();
        // The subject is the first-level name, prefixed by the second-level name when that is
        // nonempty: firType name "Devices" and secType name "Pairing" give "Pairing - Devices",
        // while an empty secType name leaves just "Devices".
        String stringField = ZendeskFeedbackManager.getStringField(ZendeskFeedbackManager.INSTANCE, firType, "name");
        if (!TextUtils.isEmpty(ZendeskFeedbackManager.getStringField(ZendeskFeedbackManager.INSTANCE, secType, "name"))) {
            StringBuilder sb = new StringBuilder();
            // A null secType makes getStringField return "", so this branch is not entered in that
            // case; the check only satisfies the nullability contract.
            if (secType == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            sb.append(String.valueOf(secType.get("name")));
            sb.append(" - ");
            sb.append(stringField);
            stringField = sb.toString();
        }
        // With no user account, " *" is appended to the subject, e.g. "Pairing - Devices *".
        if (TextUtils.isEmpty(userAccount)) {
            stringField = stringField + " *";
        }
        createRequest.setSubject(stringField);
        createRequest.setDescription(content);
        List<CustomField> customFields = ZendeskFeedbackManager.getCustomFields(ZendeskFeedbackManager.INSTANCE, ticketObj);
        // This loop only logs each value; the list is passed on unchanged.
        for (CustomField customField : customFields) {
            FileLogger.info("ZenDeskManager", " input field :" + customField.getValue());
        }
        createRequest.setCustomFields(customFields);
        ProviderStore provider = Support.INSTANCE.provider();
        if (provider == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        RequestProvider requestProvider = provider.requestProvider();
        FileLogger.info("ZenDeskManager", "zendesk request:" + createRequest);
        if (requestProvider != null) {
            requestProvider.createRequest(createRequest, new ZendeskCallback<Request>() {
                @Override
                public void onSuccess(Request request) {
                    FileLogger.info("ZenDeskManager", "feedback success request:" + (request != null ? request.getDescription() : null));
                    // The created Request is only logged, and the caller receives null.
                    callback.onSuccess(null);
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    Intrinsics.checkParameterIsNotNull(errorResponse, "errorResponse");
                    FileLogger.info("ZenDeskManager", "feedback fail errorResponse:" + errorResponse.getReason());
                    callback.onFailure(new Exception(errorResponse.getReason()));
                }
            });
        }
    }

    @Override
    public void onSuccess(Object o) {
        onSuccess((Map<String, String>)o);
    }
}
