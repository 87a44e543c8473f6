/*
 * Turns stored JSON strings into bean classes through one shared Gson instance.
 */
package com.feisukj.base.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtils {

    /**
     * Gson instances are thread-safe, so one instance serves every call.
     */
    private static final Gson gson = new Gson();

    /**
     * Returns null for a null, empty or malformed json string.
     */
    public static <T> T parseObject(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
