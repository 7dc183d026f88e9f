// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): gives its
// CatalystInstance and the activity currently resumed; calls to JavaScript modules do nothing.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {

    @Nullable private CatalystInstance mCatalystInstance;
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithInstance(CatalystInstance catalystInstance) {
        mCatalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        if (mCatalystInstance == null) {
            throw new IllegalStateException("No CatalystInstance yet");
        }
        return mCatalystInstance;
    }

    /** A proxy whose calls do nothing (there is no JavaScript to run them). */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (self, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return self == args[0];
                            case "hashCode": return System.identityHashCode(self);
                            default: return jsInterface.getName() + " (stand-in)";
                        }
                    }
                    return null;
                });
        return jsInterface.cast(proxy);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /**
     * Only records the activity. React Native's version also notifies its lifecycle listeners.
     */
    public void onHostResume(@Nullable Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * Empty here, while React Native's version tells its lifecycle listeners of the pause.
     */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        mCurrentActivity = new WeakReference<>(null);
    }
}
