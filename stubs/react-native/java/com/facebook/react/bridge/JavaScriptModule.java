// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): marker for
// interfaces whose calls go from native code to JavaScript.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
