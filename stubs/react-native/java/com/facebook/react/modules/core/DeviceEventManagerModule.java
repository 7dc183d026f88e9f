// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): only the
// RCTDeviceEventEmitter interface, which ReactContext.getJSModule records calls of.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }
}
