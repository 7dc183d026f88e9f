// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): the back-button
// handler that a host activity of React Native implements.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
