// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): the type of what
// ReactPackage.createViewManagers returns; no view is ever managed.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
