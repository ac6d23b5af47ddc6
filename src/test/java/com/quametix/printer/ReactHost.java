/*
 * Drives the Printer module the way a React Native app would, for the tests and the example.
 * module() builds it through PrinterPackage on Robolectric's application, and print() calls it
 * with a PromiseImpl whose callbacks settle a future. load() with toReadableMap turns an example
 * JSON file into the bridge's maps. Nothing is kept between calls.
 */
package com.quametix.printer;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * React Native's part, for the tests and the example: the module as PrinterPackage hands it over,
 * JavaScript's values as the bridge passes them, and a promise to wait on.
 */
class ReactHost {

    static Printer module() {
        // Each call builds a fresh context, so every print() gets its own module.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The module is picked by the name JavaScript uses, not by its place in the list.
        for (NativeModule module : new PrinterPackage().createNativeModules(context)) {
            if (module.getName().equals("Printer")) {
                return (Printer) module;
            }
        }
        throw new IllegalStateException("no module named Printer");
    }

    /** Calls print() as JavaScript does and waits for what the promise resolves with. */
    static ReadableMap print(String ip, ReadableMap params, int req) throws Exception {
        // Resolve completes the future with its first argument, the result map; reject completes
        // it exceptionally, so get() below throws an ExecutionException wrapping that
        // AssertionError.
        CompletableFuture<Object> resolved = new CompletableFuture<>();
        module().print(ip, params, req, new PromiseImpl(
                args -> resolved.complete(args[0]),
                args -> resolved.completeExceptionally(new AssertionError("rejected: " + args[0]))));
        // Gives up after 60 seconds with a TimeoutException if the promise is never settled.
        return (ReadableMap) resolved.get(60, TimeUnit.SECONDS);
    }

    static JSONObject load(String path) throws Exception {
        // The path is resolved from the working directory, and the bytes are decoded as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** JSON as JavaScript hands it to the bridge: every number a double. */
    static JavaOnlyMap toReadableMap(JSONObject json) throws JSONException {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toReadableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toReadableArray((JSONArray) value));
            } else if (value instanceof Number) {
                // A JSON 12 becomes 12.0 here; MapUtil.toJSONObject turns such whole doubles back
                // into longs.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static JavaOnlyArray toReadableArray(JSONArray json) throws JSONException {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toReadableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toReadableArray((JSONArray) value));
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
