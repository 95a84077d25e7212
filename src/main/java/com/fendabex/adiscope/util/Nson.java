/*
 * Wraps one configured Gson for the SDK, with special cases so callers can ask for raw text or for
 * no result through the same fromJson call, plus a helper that copies a Bundle into an ordered map
 * for serialization.
 */
package com.fendabex.adiscope.util;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON mapper: keys map to field names (Gson). It converts every response body, so a String body
 * is passed through as text and a Void body gives null.
 */
public class Nson {

    // Integral numbers in untyped values (bundle data kept in the queue files) read back as Long, not Double.
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, Class<T> type) {
        // An identity check on the class: a String target returns the text unchanged instead of
        // parsing it as a JSON string literal, so unquoted text such as ok still comes back.
        if (type == String.class) {
            return (T) json;
        }
        if (type == Void.class) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /** The bundle's values by key; an empty map for a null bundle. */
    public static Map<String, Object> getJsonFromBundle(Bundle bundle) {
        // LinkedHashMap keeps the bundle's key iteration order in later JSON output.
        Map<String, Object> json = new LinkedHashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                json.put(key, bundle.get(key));
            }
        }
        return json;
    }
}
