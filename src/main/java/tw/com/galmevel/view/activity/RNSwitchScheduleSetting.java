/*
 * Hosts the React Native switch-schedule screen from the switchScheduleSetting asset bundle.
 * onCreate parses the Intent extras, including the rule list and group list JSON, into fields
 * before super.onCreate. getLaunchOptions then turns those fields into string and boolean props
 * for JavaScript, alongside the API key and site root. The group list is passed through as
 * received, with no renaming or filtering.
 */
package tw.com.galmevel.view.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.react_native.RnBundle;

public class RNSwitchScheduleSetting extends AsyncReactActivity{
    public String deviceId;
    public String modelId;
    /**
     * Schedule rules from the "rule" extra; the array is empty when the extra is missing or is not
     * a JSON array.
     */
    public JSONArray ruleList;
    public JSONObject groupList;
    public String mac;
    public String parentDeviceId;
    public boolean isOnline;
    public String deviceName;


    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            public ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(getApplicationContext());
            }
            @Nullable
            @Override
            public Bundle getLaunchOptions() {
                // ruleList and groupList travel as JSON strings, and the other props are copied
                // from fields filled in onCreate.
                Bundle initProps = new Bundle();
                initProps.putString("initialScreen", "switchScheduleSetting");
                initProps.putString("apiKey", UserData.get_api_key());
                initProps.putString("apiUrl", GalmevelAPI.get_site_root() + "/");

                initProps.putString("currentDeviceId", deviceId);
                initProps.putString("ruleList", ruleList.toString());
                initProps.putString("gatewayDeviceId", parentDeviceId);
                initProps.putString("deviceName", deviceName);
                initProps.putString("gatewayMac", mac);
                initProps.putString("groupList", groupList.toString());
                initProps.putBoolean("deviceIsOnline", isOnline);
                initProps.putString("currentModelId", modelId);

                return initProps;
            }
        };
    }

    @Override
    public RnBundle getBundle() {
        RnBundle bundle = new RnBundle();
        bundle.scriptType = ScriptType.ASSET;
        bundle.scriptPath = "switchScheduleSetting.bundle";
        bundle.scriptUrl = "switchScheduleSetting.bundle";

        return bundle;
    }

    @Nullable
    @Override
    public String getMainComponentName() {
        return "switchScheduleSetting";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        deviceId = this.getIntent().getExtras().getString("device_id");

        try {
            // A missing rule extra defaults to "", which is not valid JSON, so the catch turns it
            // into an empty array and the screen receives "[]".
            ruleList = new JSONArray(this.getIntent().getExtras().getString("rule", ""));
        } catch (JSONException e) {
            ruleList = new JSONArray();
            e.printStackTrace();
        }

        parentDeviceId = this.getIntent().getExtras().getString("parent_device_id");

        deviceName = this.getIntent().getExtras().getString("device_name");
        mac = this.getIntent().getExtras().getString("mac");

        try {
            // A missing group_list extra becomes {} and is sent on as "{}".
            groupList = new JSONObject(this.getIntent().getExtras().getString("group_list", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        isOnline = this.getIntent().getExtras().getBoolean("is_online");
        modelId = this.getIntent().getExtras().getString("model_id");

        // super.onCreate comes last so that every field is set before the React delegate builds
        // its launch options.
        super.onCreate(savedInstanceState);
    }
}
