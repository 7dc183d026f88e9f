// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): holds the native
// modules; loading a script runs nothing and only records its URL (getLoadedScripts()).
// callFromJs(...) plays the part of JavaScript calling a @ReactMethod of a module by name.
package com.facebook.react.bridge;

import android.content.res.AssetManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CatalystInstance {
    private final List<NativeModule> mNativeModules;
    private final List<String> mLoadedScripts = new ArrayList<>();

    public CatalystInstance(List<NativeModule> nativeModules) {
        mNativeModules = new ArrayList<>(nativeModules);
    }

    public void loadScriptFromAssets(AssetManager assetManager, String assetURL,
                                     boolean loadSynchronously) {
        synchronized (mLoadedScripts) {
            mLoadedScripts.add(assetURL);
        }
    }

    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
        synchronized (mLoadedScripts) {
            mLoadedScripts.add(sourceURL);
        }
    }

    /** Stand-in only: the URLs of the scripts loaded so far, in order. */
    public List<String> getLoadedScripts() {
        synchronized (mLoadedScripts) {
            return new ArrayList<>(mLoadedScripts);
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : mNativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Stand-in only: calls the @ReactMethod {@code methodName} of the module named
     * {@code moduleName} with {@code args}, as JavaScript's NativeModules.X.y(...) would.
     */
    public void callFromJs(String moduleName, String methodName, Object... args) {
        NativeModule module = getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                try {
                    method.invoke(module, args);
                    return;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }
}
