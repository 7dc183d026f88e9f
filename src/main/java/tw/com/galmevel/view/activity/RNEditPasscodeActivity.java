/*
 * Hosts the React Native screen for editing one door-lock passcode, loaded from an asset bundle.
 * onCreate parses the passcode JSON and reads the device, permission, online and QR-code values
 * from the intent. The delegate then rewrites two keys of that JSON and sends it as text, with the
 * other values as initial props. As in the add screen, getConstantString alone picks the bundle
 * and component name, and it is the method a subclass overrides.
 */
package tw.com.galmevel.view.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.react_native.RnBundle;

public class RNEditPasscodeActivity extends AsyncReactActivity {
    public String _deviceId;
    public String _modelId;
    /**
     * Read with getBoolean, so an absent "permissions" extra gives false.
     */
    public boolean _controlPermission;
    public JSONObject _passcodeJson;
    public boolean _isOnline;
    /**
     * A boolean here, unlike the text flag the add screen reads; an absent extra gives false.
     */
    public boolean _doorlock_qrcode_enable;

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
     * Key 0 gives the bundle file. Any other key, including the 2 used for initialScreen, gives
     * the component name "editDoorLockPasscode".
     */
    public String getConstantString(int key) {
        switch (key) {
            case 0:
                return "editDoorLockPasscode.bundle";
            default:
                return "editDoorLockPasscode";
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
                Timber.d("edit passcode: %s", getPasscodeJson(RNEditPasscodeActivity.this).toString());

                Bundle initialProperties = new Bundle();
                initialProperties.putString("initialScreen", getConstantString(2));
                initialProperties.putString("apiKey", UserData.get_api_key());
                initialProperties.putString("apiUrl", GalmevelAPI.get_site_root() + "/");
                initialProperties.putString("currentDeviceId", getDeviceId(RNEditPasscodeActivity.this));
                initialProperties.putBoolean("controlPermission", getControlPermission(RNEditPasscodeActivity.this));
                // These puts change the stored _passcodeJson in place, so the field keeps the
                // rewritten keys after the props are built.
                try {
                    // has_qrcode becomes the text "true" only when it was "1". A value of "0", any
                    // other value, or a missing key (read as "0") becomes "false".
                    getPasscodeJson(RNEditPasscodeActivity.this).put("has_qrcode",  getPasscodeJson(RNEditPasscodeActivity.this).optString("has_qrcode","0").equals("1") ? "true" : "false");
                    // is_sharing_valid copies the passcode's "valid" entry, or "0" when it has
                    // none.
                    getPasscodeJson(RNEditPasscodeActivity.this).put("is_sharing_valid", getPasscodeJson(RNEditPasscodeActivity.this).optString("valid","0"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initialProperties.putString("passcodeData", getPasscodeJson(RNEditPasscodeActivity.this).toString());
                // Like the permission flag, isOnline is false when the "is_online" extra was
                // absent.
                initialProperties.putBoolean("isOnline", isOnline(RNEditPasscodeActivity.this));
                initialProperties.putBoolean("isAccountLessSubscription", getDoorlockQrcodeEnable(RNEditPasscodeActivity.this));

                return initialProperties;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are set before super.onCreate, so they are in place if the base activity asks for
        // launch options while it is being created.
        this._deviceId = getIntent().getExtras().getString("device_id");
        this._modelId = getIntent().getExtras().getString("model_id");
        this._controlPermission = getIntent().getExtras().getBoolean("permissions");
        this._isOnline = getIntent().getExtras().getBoolean("is_online");

        try {
            // A missing extra parses as "{}". Malformed text is logged and replaced by an empty
            // object, so the getter does not return null after onCreate.
            this._passcodeJson = new JSONObject(getIntent().getExtras().getString("passcode", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            this._passcodeJson = new JSONObject();
        }

        this._doorlock_qrcode_enable = getIntent().getExtras().getBoolean("doorlock_qrcode_enable");

        Timber.d("device_id: %s", _deviceId);

        super.onCreate(savedInstanceState);
    }

    public static String getDeviceId(RNEditPasscodeActivity rnEditPasscodeActivity) {
        return rnEditPasscodeActivity._deviceId;
    }

    public static boolean getControlPermission(RNEditPasscodeActivity rnEditPasscodeActivity) {
        return rnEditPasscodeActivity._controlPermission;
    }

    public static boolean getDoorlockQrcodeEnable(RNEditPasscodeActivity rnEditPasscodeActivity) {
        return rnEditPasscodeActivity._doorlock_qrcode_enable;
    }

    public static JSONObject getPasscodeJson(RNEditPasscodeActivity rnEditPasscodeActivity) {
        return rnEditPasscodeActivity._passcodeJson;
    }

    public static boolean isOnline(RNEditPasscodeActivity rnEditPasscodeActivity) {
        return rnEditPasscodeActivity._isOnline;
    }
}
