/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
