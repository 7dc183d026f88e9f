/*
 * Sets up the React Native host with a fixed bundle asset and list of native packages. The
 * application exposes itself through a static instance field, which onCreate assigns, so
 * getInstance returns null before onCreate has run. onCreate also starts native library loading
 * and Amplitude analytics, and registers a connectivity receiver. Callers share one lazily created
 * Volley request queue.
 */
package tw.com.galmevel.view;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.Nullable;

import cl.json.RNSharePackage;
import cl.json.ShareApplication;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.amplitude.api.Amplitude;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage;
import com.reactcommunity.rnlocalize.RNLocalizePackage;
import com.reactnativecommunity.slider.ReactSliderPackage;
import com.rnfs.RNFSPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import dagger.hilt.android.HiltAndroidApp;

import java.util.Arrays;
import java.util.List;

import tw.com.galmevel.view.react_native.GalmevelPackage;

@HiltAndroidApp
public class GalmevelApp extends Hilt_GalmevelApp implements ReactApplication, ShareApplication {

    public static GalmevelApp instance;

    public static synchronized GalmevelApp getInstance() {
        return instance;
    }

    /**
     * Developer support is off, so JavaScript is loaded from the bundled asset, starting at the
     * "index" module.
     */
    public final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        @Nullable
        public String getBundleAssetName() {
            return "platform.android.bundle";
        }

        @Override
        public List<ReactPackage> getPackages() {
            // Native modules visible to the JavaScript bundle; any module the bundle calls must be
            // listed here.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNGestureHandlerPackage(),
                    new ReanimatedPackage(),
                    new RNI18nPackage(),
                    new VectorIconsPackage(),
                    new RNLocalizePackage(),
                    new RNDateTimePickerPackage(),
                    new ReactSliderPackage(),
                    new RNFSPackage(),
                    new SvgPackage(),
                    new RNSharePackage(),
                    new GalmevelPackage(),
                    new RNFetchBlobPackage()
            );
        }

        @Override
        public String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Authority the share library uses to build FileProvider URIs; it has to match the provider
     * authority declared for the app.
     */
    @Override public String getFileProviderAuthority() {
        return "tw.com.galmevel.view.provider";
    }

    public RequestQueue requestQueue = null;

    /**
     * Creates the queue from the application context on first use so it is not tied to any
     * activity; later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader has to be initialised before React Native loads its native libraries.
        SoLoader.init(this, /* native exopackage */ false);
        instance = this;

        // Amplitude is started with the production key from resources and records foreground and
        // background sessions.
        String key = getString(R.string.AMPLITUDE_KEY_PRODCUTION);
        Amplitude.getInstance()
                .initialize(this, key)
                .enableForegroundTracking(this);
        // Watches connectivity broadcasts for the app's lifetime; this call passes through the
        // registerReceiver override below.
        registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter) {
        // Only when both the device and the target SDK are Android 13 or later, registration adds
        // RECEIVER_EXPORTED; otherwise the two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ requires an explicit export flag for receivers
            return super.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }
}
