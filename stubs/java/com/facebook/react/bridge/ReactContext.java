// Stand-in for React Native's ReactContext: the Android context plus the host's part that the
// modules reach (current activity, activity results, module lookup, JS modules).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Host: the activity came to the foreground. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** Host: hands an activity result to every listener. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener l : activityEventListeners) {
            l.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Host: makes a module reachable through getNativeModule. */
    public void addNativeModule(NativeModule module) {
        nativeModules.add(module);
    }

    /** The registered module of that class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule m : nativeModules) {
            if (moduleClass.isInstance(m)) return moduleClass.cast(m);
        }
        return null;
    }

    /** Host: the JS side's implementation of a JS module interface. */
    public <T> void registerJSModule(Class<T> jsInterface, T implementation) {
        jsModules.put(jsInterface, implementation);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        Object module = jsModules.get(jsInterface);
        if (module == null) throw new IllegalStateException("JS module not registered: " + jsInterface.getName());
        return jsInterface.cast(module);
    }
}
