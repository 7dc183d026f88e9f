package tw.com.galmevel.view.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import timber.log.Timber;

import tw.com.galmevel.view.react_native.RnBundle;

/**
 * An activity that shows one React Native screen whose JS lives in its own bundle. The app's
 * ReactNativeHost keeps one React context with the main bundle; once that context exists, this
 * activity loads its screen's bundle (getBundle()) into it, once per context, and only then lets
 * its ReactActivityDelegate create the root view and start getMainComponentName() with the
 * delegate's launch options.
 *
 * Subclasses fill the fields their launch options read before calling super.onCreate.
 */
public abstract class AsyncReactActivity extends Activity implements DefaultHardwareBackBtnHandler {

    /** Where a screen's bundle comes from: an asset of the app, or a file on the device. */
    public enum ScriptType {
        ASSET,
        FILE
    }

    /** Bundles already loaded, per JS instance (a bundle is evaluated once per context). */
    private static final Map<CatalystInstance, Set<String>> loadedBundles = new WeakHashMap<>();

    private ReactActivityDelegate delegate;
    /**
     * Set only while waiting for the React context. It is removed when the context arrives or the
     * activity is destroyed, so a destroyed screen is never started by a late callback.
     */
    @Nullable private ReactInstanceManager.ReactInstanceEventListener pendingListener;
    /**
     * Makes startApp run at most once per activity. The delegate's lifecycle calls are forwarded
     * only after it has run.
     */
    private boolean appStarted;
    /**
     * Tracks the onResume/onPause state so a start that happens after onResume can still resume
     * the delegate.
     */
    private boolean resumed;

    /** The JS component this screen shows. */
    @Nullable
    protected abstract String getMainComponentName();

    /** The bundle that registers getMainComponentName(). */
    protected abstract RnBundle getBundle();

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because startApp may run in this same call when the context already
        // exists.
        delegate = createReactActivityDelegate();

        ReactInstanceManager manager = getReactNativeHost().getReactInstanceManager();
        ReactContext context = manager.getCurrentReactContext();
        if (context != null) {
            startApp(context, savedInstanceState);
            return;
        }
        pendingListener = new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext initialized) {
                // The listener may fire off the main thread. delegate.onCreate builds views, so
                // the start is posted to the UI thread.
                runOnUiThread(() -> {
                    removePendingListener();
                    // The context can arrive after the user has left; a finishing or destroyed
                    // screen is not started.
                    if (!isFinishing() && !isDestroyed()) {
                        startApp(initialized, savedInstanceState);
                    }
                });
            }
        };
        manager.addReactInstanceEventListener(pendingListener);
        // If another caller already began creating the context, this only waits for it rather than
        // starting a second creation.
        if (!manager.hasStartedCreatingInitialContext()) {
            manager.createReactContextInBackground();
        }
    }

    private void startApp(ReactContext context, @Nullable Bundle savedInstanceState) {
        if (appStarted) {
            return;
        }
        appStarted = true;
        // The bundle goes in before delegate.onCreate, so its component is registered before the
        // root view starts it.
        loadBundle(context.getCatalystInstance(), getBundle());
        delegate.onCreate(savedInstanceState);
        // onResume may have run while the context was still being created; the delegate catches up
        // here.
        if (resumed) {
            delegate.onResume();
        }
    }

    private void loadBundle(CatalystInstance instance, @Nullable RnBundle bundle) {
        if (bundle == null || bundle.scriptType == null || bundle.scriptPath == null) {
            Timber.w("%s: no bundle to load", getClass().getSimpleName());
            return;
        }
        // The type is part of the key, so the same path as an asset and as a file counts as two
        // bundles.
        String key = bundle.scriptType + ":" + bundle.scriptPath;
        // The map is static and shared by every screen. Weak keys let the entry of a discarded JS
        // instance go with it.
        synchronized (loadedBundles) {
            Set<String> loaded = loadedBundles.get(instance);
            if (loaded == null) {
                loaded = new HashSet<>();
                loadedBundles.put(instance, loaded);
            }
            // The bundle is marked loaded before loading, so a second screen on the same context
            // skips it.
            if (!loaded.add(key)) {
                return;
            }
        }
        Timber.d("load bundle %s", key);
        // The JS queue runs in order, so the script is evaluated before the root view's
        // runApplication call that follows.
        switch (bundle.scriptType) {
            case ASSET:
                instance.loadScriptFromAssets(getAssets(), "assets://" + bundle.scriptPath, false);
                break;
            case FILE:
                instance.loadScriptFromFile(bundle.scriptPath,
                        bundle.scriptUrl != null ? bundle.scriptUrl : bundle.scriptPath, false);
                break;
        }
    }

    private void removePendingListener() {
        if (pendingListener != null) {
            getReactNativeHost().getReactInstanceManager().removeReactInstanceEventListener(pendingListener);
            pendingListener = null;
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (appStarted) {
            delegate.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (appStarted) {
            delegate.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listener so the manager no longer holds this destroyed activity.
        removePendingListener();
        if (appStarted) {
            delegate.onDestroy();
        }
    }
}
