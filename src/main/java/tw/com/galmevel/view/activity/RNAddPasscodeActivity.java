/*
 * Hosts a React Native screen for adding a door-lock passcode, loaded from a script bundle in the
 * app's assets. onCreate copies the launching intent's extras into the public fields. The delegate
 * from createReactActivityDelegate reads them back through the static getters and builds the
 * initial props from them, together with the API root and key. getConstantString supplies both the
 * bundle file and the component name. A subclass can therefore point the same flow at another
 * bundle by overriding only that method.
 */
package tw.com.galmevel.view.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.react_native.RnBundle;

public class RNAddPasscodeActivity extends AsyncReactActivity {
    public String _deviceId;
    public String _modelId;
    public String _gateway_model_id;
    /**
     * Not null once onCreate has run, because a missing extra parses as "[]" and unparsable text
     * falls back to an empty array.
     */
    public JSONArray _passcode_list;
    /**
     * Kept as text and turned into a boolean only when the props are built.
     */
    public String _doorlock_qrcode_enable;

    @Override
    @Nullable
    public String getMainComponentName() {
        return this.getConstantString(1);
    }

    @Override
    public RnBundle getBundle() {
        RnBundle bundle = new RnBundle();
        bundle.scriptType = AsyncReactActivity.ScriptType.ASSET;
        bundle.scriptPath = this.getConstantString(0);
        bundle.scriptUrl = this.getConstantString(0);
        return bundle;
    }

    /**
     * Key 0 gives the bundle file name and every other key gives the component name.
     * getLaunchOptions asks for key 2, so its initialScreen is also "accessDoorLock".
     */
    public String getConstantString(int key) {
        switch (key) {
            case 0:
                return "accessDoorLock.bundle";
            default:
                return "accessDoorLock";
        }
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

                initialProperties.putString("initialScreen", getConstantString(2));
                // The trailing slash is added here, so the site root is used without one.
                initialProperties.putString("apiUrl", GalmevelAPI.get_site_root() + "/");
                initialProperties.putString("apiKey", UserData.get_api_key());
                initialProperties.putString("currentDeviceId", getDeviceId(RNAddPasscodeActivity.this));
                // Sent as JSON text; an empty list goes over as "[]".
                initialProperties.putString("passcodeList", getPasscodeList(RNAddPasscodeActivity.this).toString());
                initialProperties.putString("gatewayModelId", getGatewayModelId(RNAddPasscodeActivity.this));
                // Only the exact text "1" gives true; "0" (the default when the extra is absent),
                // "true" or any other value gives false.
                initialProperties.putBoolean("isAccountLessSubscription", getDoorlockQrcodeEnable(RNAddPasscodeActivity.this).equals("1"));

                return initialProperties;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are copied before super.onCreate, so the fields are already set if the base
        // activity builds launch options during its own onCreate. The intent must carry extras,
        // because getExtras() is dereferenced directly.
        this._deviceId = getIntent().getExtras().getString("device_id");
        this._modelId = getIntent().getExtras().getString("model_id");
        this._gateway_model_id = getIntent().getExtras().getString("gateway_model_id");
        try {
            // The "[]" default applies when the extra is absent or null. Malformed text is logged
            // and replaced by an empty array instead of failing the launch.
            this._passcode_list = new JSONArray(getIntent().getExtras().getString("passcode_list", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            this._passcode_list = new JSONArray();
        }

        this._doorlock_qrcode_enable = getIntent().getExtras().getString("doorlock_qrcode_enable","0");

        Timber.d("device_id: %s", _deviceId);

        super.onCreate(savedInstanceState);
    }

    /**
     * These static accessors take the activity explicitly; the anonymous delegate calls them with
     * RNAddPasscodeActivity.this.
     */
    public static JSONArray getPasscodeList(RNAddPasscodeActivity rnAddPasscodeActivity) { return rnAddPasscodeActivity._passcode_list; }
    public static String getGatewayModelId(RNAddPasscodeActivity rnAddPasscodeActivity) { return rnAddPasscodeActivity._gateway_model_id; }
    public static String getDeviceId(RNAddPasscodeActivity rnAddPasscodeActivity) { return rnAddPasscodeActivity._deviceId; }
    public static String getDoorlockQrcodeEnable(RNAddPasscodeActivity rnAddPasscodeActivity) { return rnAddPasscodeActivity._doorlock_qrcode_enable; }
}
