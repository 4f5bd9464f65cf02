package app.websocket.util;

import org.json.JSONObject;

public final class JsonUtils {

    /**
     * The key's value as a long, or fallback when it is missing or not a number.
     */
    public static Long optLong(JSONObject object, String key, Long fallback) {
        return object.optLong(key, fallback);
    }
}
