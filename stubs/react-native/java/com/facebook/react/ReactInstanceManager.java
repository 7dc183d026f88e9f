// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): creates the one
// ReactContext (native modules of every package, main bundle recorded as loaded) and tracks the
// resumed activity. No JavaScript runs; the context is created at once, on the calling thread.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    @Nullable private final String mBundleAssetName;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile ReactContext mCurrentReactContext;
    private boolean mHasStartedCreatingInitialContext;
    @Nullable private Activity mCurrentActivity;

    ReactInstanceManager(Application application, List<ReactPackage> packages,
                         @Nullable String bundleAssetName) {
        mApplication = application;
        mPackages = new ArrayList<>(packages);
        mBundleAssetName = bundleAssetName;
    }

    /** Creates the context the first time; later calls do nothing. */
    public void createReactContextInBackground() {
        ReactContext context;
        synchronized (this) {
            // A second call returns here quietly; React Native's manager instead fails an
            // assertion.
            if (mHasStartedCreatingInitialContext) {
                return;
            }
            mHasStartedCreatingInitialContext = true;
            ReactApplicationContext appContext = new ReactApplicationContext(mApplication);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(appContext));
                reactPackage.createViewManagers(appContext);
            }
            CatalystInstance catalystInstance = new CatalystInstance(modules);
            appContext.initializeWithInstance(catalystInstance);
            if (mBundleAssetName != null) {
                catalystInstance.loadScriptFromAssets(
                        mApplication.getAssets(), "assets://" + mBundleAssetName, false);
            }
            if (mCurrentActivity != null) {
                appContext.onHostResume(mCurrentActivity);
            }
            mCurrentReactContext = appContext;
            context = appContext;
        }
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    public synchronized boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    @Nullable
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public synchronized void onHostPause(Activity activity) {
        // A pause from an activity that is not the current one is ignored here; React Native's
        // manager asserts it is the current one and throws otherwise.
        if (activity == mCurrentActivity && mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }
}
