/*
 * Hosts the React Native device-sharing screen from the accessDeviceShare asset bundle. onCreate
 * copies the device and model ids from the Intent extras into fields before calling
 * super.onCreate. The delegate's getLaunchOptions then passes those ids to JavaScript together
 * with the API key and the site root with a trailing slash.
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

public class RNShareDeviceActivity extends AsyncReactActivity{
    public String deviceId;
    public String modelId;

    public static String getDeviceId(RNShareDeviceActivity f) {
        return f.deviceId;
    }
    public static String getModelId(RNShareDeviceActivity f) {
        return f.modelId;
    }

    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        // Uses a gesture-handler root view; launch options read the fields through the static
        // getters, and those fields are null when the extras were missing.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            public ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(getApplicationContext());
            }
            @Nullable
            @Override
            public Bundle getLaunchOptions() {
                Bundle initProps = new Bundle();
                initProps.putString("initialScreen", "accessDeviceShare");
                initProps.putString("apiKey", UserData.get_api_key());
                initProps.putString("apiUrl", GalmevelAPI.get_site_root() + "/");

                // 將通過 Intent 傳遞過來的參數加到 initProps 中
                initProps.putString("currentDeviceId", getDeviceId(RNShareDeviceActivity.this));
                initProps.putString("currentModelId", getModelId(RNShareDeviceActivity.this));

                return initProps;
            }
        };
    }

    /**
     * The asset path and getMainComponentName both name accessDeviceShare, and the component name
     * has to match what the bundle registers.
     */
    @Override
    public RnBundle getBundle() {
        RnBundle bundle = new RnBundle();
        bundle.scriptType = AsyncReactActivity.ScriptType.ASSET;
        bundle.scriptPath = "accessDeviceShare.bundle";
        bundle.scriptUrl = "accessDeviceShare.bundle";

        return bundle;
    }

    @Nullable
    @Override
    public String getMainComponentName() {
        return "accessDeviceShare";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the launch options see them; getExtras() must not be null.
        deviceId = this.getIntent().getExtras().getString("device_id");
        modelId = this.getIntent().getExtras().getString("model_id");

        Timber.d("device_id: %s", deviceId);

        super.onCreate(savedInstanceState);
    }
}
