/*
 * Stand-in for the Firebase Cloud Functions client's callable (not served by any registry reachable
 * here). It stands in for the "loggerApi" function: the data's logMsg is written with
 * android.util.Log at the priority that its logType names, and the call answers with that message.
 */
package com.google.firebase.functions;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class HttpsCallableReference {
    private final String region;
    private final String name;

    HttpsCallableReference(String region, String name) {
        this.region = region;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Map<?, ?> fields = (Map<?, ?>) data;
        String message = String.valueOf(fields.get("logMsg"));
        Log.println(priority(String.valueOf(fields.get("logType"))), name + "@" + region, message);
        return Tasks.forResult(new HttpsCallableResult(message));
    }

    private static int priority(String logType) {
        switch (logType) {
            case "DEBUG":
                return Log.DEBUG;
            case "WARN":
                return Log.WARN;
            case "ERROR":
                return Log.ERROR;
            default:
                return Log.INFO;
        }
    }
}
