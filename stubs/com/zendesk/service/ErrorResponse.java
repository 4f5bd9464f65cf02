/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();
}
