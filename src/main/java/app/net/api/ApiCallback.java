/*
 * Reports an asynchronous HTTP call's result: parsed JSON, or the failure.
 */
package app.net.api;

import org.json.JSONObject;

public interface ApiCallback {

    void onSuccess(JSONObject jsonObject);

    void onFailure(Exception exception);

}
