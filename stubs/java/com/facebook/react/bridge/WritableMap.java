// Stand-in for React Native's WritableMap: a map that crosses to JS as an object.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putArray(String key, WritableArray value) { values.put(key, value); }

    /**
     * Nested arrays stay WritableArray here, where React Native's toHashMap converts them to
     * ArrayList.
     */
    public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

    @Override
    public String toString() { return values.toString(); }
}
