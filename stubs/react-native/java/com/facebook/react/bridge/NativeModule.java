// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): a module that
// JavaScript reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
