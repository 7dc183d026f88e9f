/*
 * Hosts the React Native screen for editing how a device is shared with one person, loaded from
 * the editDeviceShare asset bundle. onCreate copies six string extras into public fields. The
 * delegate reads them back through static getters and builds the initial props from them, with the
 * API root and key. The displayed name is chosen between alias and name when the props are built,
 * not when the extras are read.
 */
package tw.com.galmevel.view.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.react_native.RnBundle;

public class RNEditShareDeviceActivity extends AsyncReactActivity {
    public String deviceId;
    public String modelId;
    public String email;
    public String name;
    /**
     * Kept as text and passed through unchanged, unlike the edit-passcode screen, which reads its
     * "permissions" extra as a boolean.
     */
    public  String permissions;
    public String alias;
    @Override
    @Nullable
    public String getMainComponentName() {
        // The initialScreen prop uses the same literal.
        return "editDeviceShare";
    }

    @Override
    public RnBundle getBundle() {
        RnBundle bundle = new RnBundle();
        bundle.scriptType = AsyncReactActivity.ScriptType.ASSET;
        // Path and URL both name the same asset file, matching the ASSET script type.
        bundle.scriptPath = "editDeviceShare.bundle";
        bundle.scriptUrl = "editDeviceShare.bundle";
        return bundle;

    }

    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            public ReactRootView createRootView() {
                ReactRootView reactRootView = new RNGestureHandlerEnabledRootView(getApplicationContext());
                return reactRootView;
            }

            @Nullable
            @Override
            public Bundle getLaunchOptions() {
                Bundle initialProperties = new Bundle();
                // Pass the device id to the react native module

                initialProperties.putString("initialScreen", "editDeviceShare");
                initialProperties.putString("apiKey", UserData.get_api_key());
                // The site root gets a trailing slash here.
                initialProperties.putString("apiUrl", GalmevelAPI.get_site_root() + "/");
                initialProperties.putString("currentDeviceId",getDeviceId(RNEditShareDeviceActivity.this));
                initialProperties.putString("email",getEmail(RNEditShareDeviceActivity.this));
                // Shows the alias when present, otherwise the name; an alias extra that is absent
                // is null and is treated like an empty one.
                initialProperties.putString("passcodeName",getAlias(RNEditShareDeviceActivity.this) == null || getAlias(RNEditShareDeviceActivity.this).isEmpty() ? getName(RNEditShareDeviceActivity.this):getAlias(RNEditShareDeviceActivity.this));
                initialProperties.putString("permissions",getPermissions(RNEditShareDeviceActivity.this));
                // The model id is sent as currentModelId, taken from the "model_id" extra.
                initialProperties.putString("currentModelId",getModelId(RNEditShareDeviceActivity.this));
                return initialProperties;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each extra is read with getString and no default, so an absent one becomes null and
        // reaches the props as null. The intent itself must carry extras, since getExtras() is
        // dereferenced directly. All six are set before super.onCreate, so they are ready if
        // launch options are built during creation.
        this.deviceId = getIntent().getExtras().getString("device_id");
        this.modelId = getIntent().getExtras().getString("model_id");
        this.email = getIntent().getExtras().getString("email");
        this.name = getIntent().getExtras().getString("name");
        this.permissions = getIntent().getExtras().getString("permissions");
        this.alias = getIntent().getExtras().getString("alias");

        Timber.d("device_id: %s", deviceId);

        super.onCreate(savedInstanceState);
    }
    /**
     * These static getters take the activity explicitly and are called from the anonymous delegate
     * with RNEditShareDeviceActivity.this.
     */
    public static String getEmail(RNEditShareDeviceActivity rnEditShareDeviceActivity) {
        return rnEditShareDeviceActivity.email;
    }
    public static String getModelId(RNEditShareDeviceActivity rnEditShareDeviceActivity) {
        return rnEditShareDeviceActivity.modelId;
    }
    public static String getPermissions(RNEditShareDeviceActivity rnEditShareDeviceActivity) {
        return rnEditShareDeviceActivity.permissions;
    }
    public static String getName(RNEditShareDeviceActivity rnEditShareDeviceActivity) {
        return rnEditShareDeviceActivity.name;
    }
    public static String getAlias(RNEditShareDeviceActivity rnEditShareDeviceActivity) {
        return rnEditShareDeviceActivity.alias;
    }
    public static String getDeviceId(RNEditShareDeviceActivity rnEditShareDeviceActivity) {
        return rnEditShareDeviceActivity.deviceId;
    }

}
