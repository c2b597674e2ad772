// Stand-in for React Native's ViewManager: only the type, for ReactPackage.createViewManagers.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
