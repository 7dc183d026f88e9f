// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): the application
// interface that hands out the app's ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
