// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): holds the app's
// packages and main bundle name and hands out one ReactInstanceManager built from them.
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    /** Built on first use from {@link #getPackages()} and {@link #getBundleAssetName()}. */
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager =
                    new ReactInstanceManager(mApplication, getPackages(), getBundleAssetName());
        }
        return mReactInstanceManager;
    }

    protected abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /** Asset name of the main bundle; null means no main bundle is loaded. */
    @Nullable
    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    /** Only used by the packager in developer mode, which the stand-in does not have. */
    protected String getJSMainModuleName() {
        return "index.android";
    }
}
