// Stand-in for React Native's WritableNativeMap: holds its values in memory.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        // Nested maps are not converted here, unlike React Native's toHashMap.
        values.forEach((key, value) -> map.put(key,
                value instanceof WritableNativeArray ? ((WritableNativeArray) value).toArrayList() : value));
        return map;
    }
}
