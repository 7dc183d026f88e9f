// Plain stand-in for React Native (the engine and JS runtime are not rebuilt):
// react-native-gesture-handler's root view, which here behaves as the plain ReactRootView (shows
// the component name and launch options as text).
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
