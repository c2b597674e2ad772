// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);

    void pushMap(WritableMap map);
}
