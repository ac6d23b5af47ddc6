/*
 * Gives React Native a single native module, a Printer built on the app's context, and no view
 * managers; ReactHost finds the module in this list by its name.
 */
package com.quametix.printer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the Printer module to React Native: an app adds this package in its getPackages().
 */
public class PrinterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new Printer is made on each call, bound to the context passed in.
        modules.add(new Printer(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
