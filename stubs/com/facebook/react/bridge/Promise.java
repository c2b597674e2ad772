// Stand-in for React Native's Promise: what a @ReactMethod settles for JavaScript.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
