/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.core;

import com.zendesk.service.ZendeskCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the user fields it is given and answers with all the fields it holds.
 */
public final class UserProvider {
    public final Map<String, String> userFields = new HashMap<>();

    public void setUserFields(Map<String, String> fields, ZendeskCallback<Map<String, String>> callback) {
        userFields.putAll(fields);
        callback.onSuccess(new HashMap<>(userFields));
    }
}
