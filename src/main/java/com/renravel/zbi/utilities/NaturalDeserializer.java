package com.renravel.zbi.utilities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deserializes JSON into "natural" Java objects, for use with
 * {@code registerTypeAdapter(Object.class, new NaturalDeserializer())} and
 * {@code fromJson(json, Object.class)}:
 * <ul>
 * <li>object: {@code Map<String, Object>} (keys in document order)</li>
 * <li>array: {@code Object[]}</li>
 * <li>integral number: {@code Integer}, or {@code Long} when it does not fit an int</li>
 * <li>other number: {@code Double}</li>
 * <li>string: {@code String}; boolean: {@code Boolean}; null: {@code null}</li>
 * </ul>
 * Gson 2 never hands {@code Object.class} to a registered adapter (its built-in Object adapter
 * comes first and yields Double, ArrayList and LinkedTreeMap), so callers read through
 * {@link #fromJson(Gson, String)} / {@link #fromJson(Gson, Reader)}, which parse with the given
 * Gson into a tree and convert it here.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

    public static Object fromJson(Gson gson, String json) throws JsonParseException {
        return new NaturalDeserializer().deserialize(gson.fromJson(json, JsonElement.class), Object.class, null);
    }

    public static Object fromJson(Gson gson, Reader json) throws JsonParseException {
        return new NaturalDeserializer().deserialize(gson.fromJson(json, JsonElement.class), Object.class, null);
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        } else if (json.isJsonPrimitive()) {
            return handlePrimitive(json.getAsJsonPrimitive());
        } else if (json.isJsonArray()) {
            return handleArray(json.getAsJsonArray(), context);
        } else {
            return handleObject(json.getAsJsonObject(), context);
        }
    }

    private Object handlePrimitive(JsonPrimitive json) {
        if (json.isBoolean()) {
            return json.getAsBoolean();
        } else if (json.isString()) {
            return json.getAsString();
        } else {
            BigDecimal bigDec = json.getAsBigDecimal();
            // Integral values become Integer (or Long when too big), everything else Double.
            try {
                bigDec.toBigIntegerExact();
                try {
                    return bigDec.intValueExact();
                } catch (ArithmeticException e) {
                    // does not fit an int
                }
                return bigDec.longValueExact();
            } catch (ArithmeticException e) {
                // not integral, or too big for a long
            }
            return bigDec.doubleValue();
        }
    }

    private Object handleArray(JsonArray json, JsonDeserializationContext context) {
        Object[] array = new Object[json.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = deserialize(json.get(i), Object.class, context);
        }
        return array;
    }

    private Object handleObject(JsonObject json, JsonDeserializationContext context) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            map.put(entry.getKey(), deserialize(entry.getValue(), Object.class, context));
        }
        return map;
    }
}
