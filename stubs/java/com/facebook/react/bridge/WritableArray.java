// Stand-in for React Native's WritableArray: a list that crosses to JS as an array.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    public void pushString(String value) { values.add(value); }

    public void pushMap(WritableMap value) { values.add(value); }

    public ArrayList<Object> toArrayList() { return new ArrayList<>(values); }

    @Override
    public String toString() { return values.toString(); }
}
