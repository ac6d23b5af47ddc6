package com.quametix.printer;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: one print as a React Native app makes it, under Robolectric as Android's host. Not a
 * test, and left out of the default test run:
 *
 *   mvn -q test -Dtest=PrintExample -Dreq=3 -Dparams=examples/bill-check.json [-Dip=127.0.0.1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintExample {

    @Test
    public void print() throws Exception {
        String ip = System.getProperty("ip", "127.0.0.1");
        int req = Integer.parseInt(System.getProperty("req", "8"));
        String params = System.getProperty("params", "");
        ReadableMap map = params.isEmpty() ? new JavaOnlyMap() : ReactHost.toReadableMap(ReactHost.load(params));
        System.out.println("print(\"" + ip + "\", " + (params.isEmpty() ? "{}" : params) + ", " + req + ")");
        ReadableMap result = ReactHost.print(ip, map, req);
        System.out.println("resolved: status=" + result.getInt("status") + " err_message=\"" + result.getString("err_message") + "\"");
    }
}
