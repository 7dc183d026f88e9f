// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): SoLoader, which
// would load React Native's native libraries; there are none here, so init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
