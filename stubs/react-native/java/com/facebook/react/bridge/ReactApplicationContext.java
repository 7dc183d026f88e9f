// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): the ReactContext
// built on the application context.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
