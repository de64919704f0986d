package ru.ok.android.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common utility functions.
 */
public class Utils {

    /**
     * A handy wrapper for JSONObject creation.
     *
     * @param key   the JSON key
     * @param value the JSON value
     * @return a new JSONObject holding the pair, or an empty one if it could not be put
     */
    public static JSONObject toJson(String key, String value) {
        JSONObject jsonObject;
        try {
            // A null key makes put throw JSONException, and a null value leaves the key out, so
            // the result stays empty.
            jsonObject = new JSONObject().put(key, value);
        } catch (JSONException e) {
            // Fall back to an empty object when the pair is rejected
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }
}
