/*
 * Opens the React Native batch-passcode screen from the batchPasscodeAccess asset bundle. onCreate
 * stores two intent extras as raw strings. The delegate passes them on unchanged as initial props,
 * beside the API root and key.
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

public class RNBatchPasscodeActivity extends AsyncReactActivity {
    /**
     * Both lists stay as the strings the intent carried and are not parsed here; an absent extra
     * leaves null, which is passed on as is.
     */
    public String sharingList;
    public String groupDevicesList;

    @Override
    @Nullable
    public String getMainComponentName() {
        return "batchPasscodeAccess";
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
                Timber.d("batch passcode page");
                Bundle initialProperties = new Bundle();
                // Same value as the one getMainComponentName returns.
                initialProperties.putString("initialScreen", "batchPasscodeAccess");
                initialProperties.putString("apiKey", UserData.get_api_key());
                // A trailing slash is appended to the site root.
                initialProperties.putString("apiUrl", GalmevelAPI.get_site_root() + "/");
                initialProperties.putString("sharingList",sharingList);
                initialProperties.putString("groupDevicesList",groupDevicesList);
                return initialProperties;
            }
        };
    }

    @Override
    public RnBundle getBundle() {
        RnBundle bundle = new RnBundle();
        bundle.scriptType = AsyncReactActivity.ScriptType.ASSET;
        // Path and URL both name the same asset file, matching the ASSET script type.
        bundle.scriptPath = "batchPasscodeAccess.bundle";
        bundle.scriptUrl = "batchPasscodeAccess.bundle";
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the fields are set before the base activity can ask the
        // delegate for launch options.
        this.sharingList = getIntent().getExtras().getString("sharingList");
        this.groupDevicesList = getIntent().getExtras().getString("groupDevicesList");
        super.onCreate(savedInstanceState);
    }
}
