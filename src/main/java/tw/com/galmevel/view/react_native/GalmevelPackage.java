package tw.com.galmevel.view.react_native;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

import tw.com.galmevel.view.activity.RNLockSettingActivity;

/**
 * The app's own React Native package: one native module through which the JS screens call back
 * into the activity that hosts them.
 */
public class GalmevelPackage implements ReactPackage {

    public GalmevelPackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the given context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new GalmevelModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package adds no native views.
        return Collections.emptyList();
    }

    /** JS reaches it as NativeModules.GalmevelModule. */
    public static class GalmevelModule extends ReactContextBaseJavaModule {
        /**
         * Changing this string also changes the name the JS side uses.
         */
        public static final String NAME = "GalmevelModule";

        public GalmevelModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return NAME;
        }

        /**
         * The lock setting screen's "download history" action: queues the CSV export of the
         * lock's last 60 days through the hosting RNLockSettingActivity. Does nothing when that
         * screen is not the current activity.
         */
        @ReactMethod
        public void downloadSensorHistory(String deviceId, String deviceName) {
            // getCurrentActivity can be null, and instanceof is false for null, so that case is
            // logged and skipped as well.
            Activity activity = getCurrentActivity();
            if (!(activity instanceof RNLockSettingActivity)) {
                Timber.w("downloadSensorHistory: current activity is %s", activity);
                return;
            }
            try {
                long id = ((RNLockSettingActivity) activity).downloadSensorHistory(deviceId, deviceName);
                Timber.d("downloadSensorHistory: queued download %d", id);
            } catch (RuntimeException e) {
                // A failure to queue (no storage, bad URL) must not take the JS screen down.
                Timber.e(e, "downloadSensorHistory failed");
            }
        }
    }
}
