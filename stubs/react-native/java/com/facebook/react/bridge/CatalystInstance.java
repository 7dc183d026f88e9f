// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): holds the native
// modules; loading a script runs nothing.
package com.facebook.react.bridge;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

public class CatalystInstance {
    private final List<NativeModule> mNativeModules;

    public CatalystInstance(List<NativeModule> nativeModules) {
        mNativeModules = new ArrayList<>(nativeModules);
    }

    public void loadScriptFromAssets(AssetManager assetManager, String assetURL,
                                     boolean loadSynchronously) {
    }

    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
    }
}
