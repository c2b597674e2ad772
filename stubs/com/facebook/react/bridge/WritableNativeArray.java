// Stand-in for React Native's WritableNativeArray: holds its values in memory.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushMap(WritableMap map) {
        values.add(map);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            // Nested arrays are not converted here, unlike React Native's toArrayList.
            list.add(value instanceof WritableNativeMap ? ((WritableNativeMap) value).toHashMap() : value);
        }
        return list;
    }
}
