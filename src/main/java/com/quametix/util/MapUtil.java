package com.quametix.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between React Native's bridge maps and the org.json objects that the printer module
 * reads.
 */
public class MapUtil {

    /**
     * Turns the map that JavaScript handed over into a JSONObject, nested maps and arrays included.
     */
    public static JSONObject toJSONObject(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, toNumber(readableMap.getDouble(key)));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, toJSONObject(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, toJSONArray(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    private static JSONArray toJSONArray(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    array.put(JSONObject.NULL);
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(toNumber(readableArray.getDouble(i)));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(toJSONObject(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(toJSONArray(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    // JavaScript numbers all arrive as doubles; a whole one is kept as a long, so that getString
    // reads 12 as "12", the way JavaScript prints it, not "12.0".
    private static Object toNumber(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 9.0E15) {
            return (long) value;
        }
        return value;
    }

    /**
     * Builds the map that a promise resolves with. Arguments.createMap() gives the bridge's own
     * map type, the only one that it hands back to JavaScript.
     */
    public static WritableMap toWritableMap(Map<String, Object> map) {
        WritableMap writableMap = Arguments.createMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                writableMap.putNull(entry.getKey());
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Number) {
                writableMap.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else {
                writableMap.putString(entry.getKey(), value.toString());
            }
        }
        return writableMap;
    }
}
