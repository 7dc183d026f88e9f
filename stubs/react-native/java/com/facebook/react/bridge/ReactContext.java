// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): gives the native
// modules and the activity currently resumed; calls to JavaScript modules are not run but
// recorded, and events sent through RCTDeviceEventEmitter.emit stay readable through
// getEmittedEvents() (the last 100).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {

    /** One event sent to JavaScript with RCTDeviceEventEmitter.emit (stand-in only). */
    public static final class EmittedEvent {
        public final String name;
        @Nullable public final Object data;

        EmittedEvent(String name, @Nullable Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + "=" + data;
        }
    }

    private static final int MAX_EVENTS = 100;

    private final List<EmittedEvent> mEmittedEvents = new ArrayList<>();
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

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return getCatalystInstance().getNativeModule(nativeModuleInterface);
    }

    /** A proxy: emit(name, data) is recorded, every other call does nothing. */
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
                    if (method.getName().equals("emit") && args != null && args.length == 2) {
                        synchronized (mEmittedEvents) {
                            mEmittedEvents.add(new EmittedEvent(String.valueOf(args[0]), args[1]));
                            if (mEmittedEvents.size() > MAX_EVENTS) {
                                mEmittedEvents.remove(0);
                            }
                        }
                    }
                    return null;
                });
        return jsInterface.cast(proxy);
    }

    /** Stand-in only: the events emitted so far, oldest first. */
    public List<EmittedEvent> getEmittedEvents() {
        synchronized (mEmittedEvents) {
            return new ArrayList<>(mEmittedEvents);
        }
    }

    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void onHostResume(@Nullable Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostPause() {
    }

    public void onHostDestroy() {
        mCurrentActivity = new WeakReference<>(null);
    }
}
