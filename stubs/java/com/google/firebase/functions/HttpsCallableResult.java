/*
 * Stand-in for the Firebase Cloud Functions client's call result (not served by any registry
 * reachable here): the data that the callable answered with.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
