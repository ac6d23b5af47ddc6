/*
 * Stand-in for the Firebase Cloud Functions client (not served by any registry reachable here).
 * It reaches no server: each callable is answered on this device by HttpsCallableReference.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private final String region;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    public static FirebaseFunctions getInstance(String region) {
        return new FirebaseFunctions(region);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(region, name);
    }
}
