/*
 * Hosts a WebView that loads a URL passed in the launching Intent and gives the page a JavaScript
 * bridge named MobileInterface, through which the page can scan for and join Wi-Fi networks, run
 * HTTP requests, show toasts and post or clear a notification. Page calls enter receiveCommand,
 * which dispatches on the command name, and every answer goes back later through sendResultToPage,
 * which calls WebViewInterface.getResultFromMobile in the page on the UI thread. Wi-Fi answers
 * come through one BroadcastReceiver built in onResume; a bridge method registers it with the
 * scan-results or network-state filter before starting a scan or a connect, and it is unregistered
 * once the answer is sent or when the activity pauses. A Handler shows the progress dialog when a
 * load starts and hides it once page progress reaches 90.
 */
package tw.com.galmevel.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared with the inner WebViewInterface, which reads wifiManager,
 * wifiReceiver, the two filters and connectedSsid directly.
 */
public class WebActivity extends Activity
{
    /**
     * Set in init and destroyed in onDestroy; sendResultToPage reaches it through getWebView to
     * run script in the page.
     */
    public      WebView             webView             = null  ;
    public      WebViewInterface    webViewInterface    ;
    public      MyProgressDialog    progressDialog      = null  ;
    /**
     * Created in onCreate only after the first loadurl call, so that first load posts no show
     * message; onProgressChanged clears it after posting the hide message, so later loads show no
     * dialog unless setHandler installs a new one.
     */
    public      Handler             handler             = null  ;
    /**
     * When non-null, every loadurl call posts these bytes instead of doing a plain GET, including
     * in-site link clicks.
     */
    public      String              postData            = null  ;
    public final String             tag                 = "Webview";
    public      boolean             connecting          = false ;

    public      WifiManager         wifiManager         ;
    public      BroadcastReceiver   wifiReceiver        ;
    public      List<ScanResult>    scanResults         ;
    public      IntentFilter        scanResultFilter    ;
    public      IntentFilter        stateChangeFilter   ;
    /**
     * SSID reported by the platform just before connectWifi starts joining, kept in the same
     * quoted form getSSID returns so the receiver can tell when the connection has moved to
     * another network.
     */
    public      String              connectedSsid       ;

    // notification
    public      NotificationManager     notificationManager         ;


    @SuppressLint("JavascriptInterface")
    public void init()
    {
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient()     //   Customize Webview
        {
            //Show loading page when occur a web page loading error
            public void onReceivedError(WebView view, int errorCode, String description, String failUrl)
            {
                super.onReceivedError(view, errorCode, description, failUrl);

                String  temp =  "<html><head>"
                                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                                + "<style>"
                                + "button{height:10%;width:50%;}"
                                + "</style>"
                                + "</head><body>";
                // The += also grows temp, so temp and html end up as the same full document
                // string.
                String  html = temp += "<h1>"+ getString(R.string.ReloadWebview) +"</h1><br>"
                        + "<button type='button' onClick=\"window.location='"
                        + failUrl + "';\">"
                        + getString(R.string.Refresh)
                        + "</button>"
                        + "</body></html>";

                view.loadData(html, "text/html", "UTF-8");
            }

            // Both branches return true, so the WebView never navigates on its own: in-site links
            // go through loadurl, which syncs cookies and applies postData. The prefix check needs
            // the trailing slash, so a URL equal to the bare site root also opens externally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only the service's own pages get the MobileInterface bridge; other sites open in
                // the browser.
                if (!url.startsWith(GalmevelAPI.get_site_root() + "/"))
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                loadurl(view, url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress at or above 90 counts as loaded: the hide message is sent after a one
                // second delay and handler is cleared so the message is posted only once.
                if (newProgress >= 90)
                {
                    if (handler != null)
                    {
                        handler.sendEmptyMessageDelayed(1, 1000);
                        handler = null;
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        WebView.setWebContentsDebuggingEnabled(true);
        webViewInterface = new WebViewInterface(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface are callable from the page on current
        // platforms, so receiveCommand is the page's entry point into this object.
        webView.addJavascriptInterface(webViewInterface, "MobileInterface");

        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        progressDialog = new MyProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.LoadingData));


        // Uses the application context for the Wi-Fi service rather than the activity.
        wifiManager     = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);    // 取得WifiManager
        scanResults     = new ArrayList<ScanResult>();
    }


    /**
     * Posts message 0 to show the dialog when a handler exists, calls HttpClient.SyncCookies for
     * the target URL, then loads it as a POST with postData as the body or as a plain GET.
     */
    public void loadurl(WebView view, String url)
    {
        if (handler != null)
            handler.sendEmptyMessage(0);

        HttpClient.SyncCookies(view.getContext(), url);

        if (postData != null)
            webView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
        else
            webView.loadUrl(url);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WebViewInterface.REQUEST_SETTINGS_PAGE) {
            if (webViewInterface != null) {
                webViewInterface.backFromSettingsPage();
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        ((ImageView) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        init();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            postData = bundle.getString("post_data");
            finishOnBack = bundle.getBoolean("finish_on_back", true);

            String url = bundle.getString("URL");
            loadurl(webView, url);

            String  title  =  bundle.getString("Title");
            if (title != null) {
                ((TextView) findViewById(R.id.titleText)).setText(title);
            }
        }


        // Message 0 shows the progress dialog and message 1 hides it; any other code is ignored.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (Thread.currentThread().isInterrupted() == false)
                {
                    switch (msg.what)
                    {
                        case 0: // show progressdialog, start to load page
                            WebActivity.this.getProgressDialog().show();
                            break;

                        case 1: // remove progressDialog when loading page complete
                            WebActivity.this.getProgressDialog().hide();
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }


    public MyProgressDialog  getProgressDialog()
    {
        return progressDialog;
    }


    @Override
    public void onDestroy()
    {
        handler = null;

        if (progressDialog != null)
        {
            progressDialog.hide();
            progressDialog.dismiss();
        }

        // destroy webview when quitting
        if (webView != null)
            webView.destroy();

        super.onDestroy();
    }

    /**
     * Filled from the finish_on_back extra, true when absent.
     */
    public boolean finishOnBack = true;


    /**
     * Back is always consumed here; it closes the activity only when finishOnBack is true, and
     * otherwise does nothing, since WebView history is never consulted.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (finishOnBack)
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onPause() {
        super.onPause();
        if (wifiReceiver != null) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if(requestCode == WebViewInterface.REQUEST_PERMISSION) {

            // If request is cancelled and result array is empty, the permission was dismissed.
            // If result array not empty and first element is equal to PackageManager.PERMISSION_GRANTED, then the permission has been granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (webViewInterface != null) {
                    webViewInterface.sendWifiList();
                }
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String  action  =   intent.getAction();
                // A network change is reported only after the supplicant reaches COMPLETED and the
                // SSID is known and differs from connectedSsid. Example: on "A" when connectWifi
                // joins "B", broadcasts still showing "A" are ignored; the first one showing "B"
                // calls reportMobileWifiSsid, which unregisters the receiver.
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                {
                    if(wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)
                    {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (!wifiInfo.getSSID().equals("<unknown ssid>") && !wifiInfo.getSSID().equals(connectedSsid))
                        {
                            if (webViewInterface != null) {
                                webViewInterface.reportMobileWifiSsid(true);
                            }
                        }
                    }
                }
                else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                {
                    Log.wtf("!!!", "!!! get scan_result_available intent");

                    // Reading scan results needs coarse location; without it the permission is
                    // requested and onRequestPermissionsResult later calls sendWifiList, while the
                    // receiver stays registered in the meantime.
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, WebViewInterface.REQUEST_PERMISSION);
                    }
                    else {

                        if (webViewInterface != null) {
                            webViewInterface.sendWifiList();
                        }
                    }
                }
            }
        };

        // register wifi scan results intent filter
        scanResultFilter = new IntentFilter();
        scanResultFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        stateChangeFilter = new IntentFilter();
        stateChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }


    @SuppressLint("JavascriptInterface")
    public final class WebViewInterface
    {
        /**
         * Keys read from each command object in runHttpCommands; params must hold a JSON object
         * encoded as a string.
         */
        public final static String    KEY_REQUEST_TYPE       = "type";
        public final static String    KEY_REQUEST_URL        = "url";
        public final static String    KEY_REQUEST_PARAMS     = "params";
        public final static String    KEY_USERNAME     = "username";
        public final static String    KEY_PASSWORD     = "password";
        public final static String    HTTP_POST              = "post";
        public final static String    HTTP_GET               = "get";
        public final static int       REQUEST_SETTINGS_PAGE  = 999;
        public final static int       REQUEST_PERMISSION  = 998;

        public                          Context     context;

        public WebViewInterface(Context context)
        {
            this.context        = context;
        }


        public boolean canGetWifiListFromMobile()   {   return false;   }
        public boolean canSetMobileWireless()       {   return false;   }


        // command: ex: set_camera_wifi, get_camera_wifi, set_mobile_wifi, send_http_request, ....
        // WebView.loadUrl 必需在main thread中執行
        public final void sendResultToPage(String command, String result)
        {
            WebActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {

                    try {
                        // The page gets the result as a javascript: URL would hand it on (percent
                        // escapes decoded), but the decoding is done inside the script, so the
                        // result stays within its string.
                        String resencode = URLEncoder.encode(result,"UTF-8");
                        Log.wtf("!!", "!! WebViewInterface.getResultFromMobile('" + command + "', decodeURIComponent('" + resencode + "'))");
                        getWebView().evaluateJavascript("WebViewInterface.getResultFromMobile('" + command + "', decodeURIComponent('" + resencode + "'))", null);
                    }
                    catch (Exception ex)
                    {

                        ex.printStackTrace();
                    }

                }
            });
        }


        /**
         * Called from onActivityResult, so the page learns which network the phone is on after the
         * user leaves the settings screen.
         */
        public void backFromSettingsPage() {

            sendResultToPage("open_settings_page", getCurrentSsid());
        }


        /**
         * Returns the SSID as the platform gives it, usually wrapped in double quotes, or an empty
         * string while the supplicant has not reached COMPLETED.
         */
        public final String getCurrentSsid() {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String  mobileCurrentSSID = "";
            if(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                mobileCurrentSSID = wifiInfo.getSSID();
            }

            return mobileCurrentSSID;
        }


        @SuppressLint("JavascriptInterface")
        public final void startWifiScan() {

            // request to scan aps
            if (Build.VERSION.SDK_INT >= 33 && getApplicationInfo().targetSdkVersion >= 33) {
                ContextCompat.registerReceiver(context, wifiReceiver, scanResultFilter, ContextCompat.RECEIVER_EXPORTED);// Android 13
            } else {
                registerReceiver(wifiReceiver, scanResultFilter);// below Android 13
            }
            wifiManager.setWifiEnabled(true);
            wifiManager.startScan();
        }


        @SuppressLint("JavascriptInterface")
        public final void sendWifiList()
        {
            // get scan results
            scanResults = wifiManager.getScanResults();

            // unregister the receiver
            try {
                unregisterReceiver(wifiReceiver);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            JSONArray           wifiArray   = new JSONArray();
            wifiManager.startScan();
            for (ScanResult wifi: scanResults)
            {
                JSONObject      wifiObject  = new JSONObject();
                try
                {
                    wifiObject.put("ssid", wifi.SSID);
                    wifiObject.put("encrypt", encryptionType(wifi.capabilities));
                    wifiArray.put(wifiObject);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            sendResultToPage("get_wifi_list", wifiArray.toString());
        }


        /**
         * Parses each array element into an HttpCommand; an element that is not an object, or
         * whose params text is not a JSON object (an absent params gives an empty string, which
         * fails to parse), is logged and skipped while the rest still run. The commands are handed
         * to HttpCommandTask tagged with requestCode, and the empty return comes back at once,
         * before any response.
         */
        public final String runHttpCommands(final String requestType, final String requestCode, JSONArray commands)
        {
            JSONArray           result          = new JSONArray();
            ArrayList<HttpCommand>   httpRequests    = new ArrayList<HttpCommand>();
            Log.wtf("!!", "!! sendHttpRequest: " + commands.length() + " command(s)");
            for (int cmdIndex = 0; cmdIndex < commands.length(); ++cmdIndex)
            {
                try
                {
                    JSONObject request = commands.getJSONObject(cmdIndex);

                    HttpCommand oneCommand = new HttpCommand();
                    oneCommand.type = request.optString(KEY_REQUEST_TYPE);
                    oneCommand.url = request.optString(KEY_REQUEST_URL);
                    oneCommand.params = new JSONObject(request.optString(KEY_REQUEST_PARAMS));
                    oneCommand.username = request.optString(KEY_USERNAME);
                    oneCommand.password = request.optString(KEY_PASSWORD);
                    httpRequests.add(oneCommand);

                }
                catch (JSONException e) {
                    Log.wtf("HttpClientTest", "This command is not a valid JSONObject type.");
                    e.printStackTrace();
                }
            }

            new HttpCommandTask(this, requestCode, httpRequests).execute();

            return "";
        }


        public class HttpCommand {
            public String type, url, username, password;
            public JSONObject params;
        }

        /**
         * Background task that issues a list of commands through Volley and reports responses to
         * the page keyed by URL; its semaphore paces the loop against the response callbacks.
         */
        public class HttpRequestAsyncTask extends AsyncTask<Void, Void, String> {
            public String requestCode;
            public ArrayList<HttpCommand> commands;
            public Semaphore semaphore;

            public HttpRequestAsyncTask(String requestCode, ArrayList<HttpCommand> commands) {
                this.commands = commands;
                this.requestCode = requestCode;
                semaphore = new Semaphore(1);
            }

            public String getRequestCode() {
                return requestCode;
            }

            public Semaphore getSemaphore() {
                return semaphore;
            }

            /**
             * Each command's params become a string map, the method is POST only when type equals
             * post ignoring case and GET otherwise, and the request is queued before acquire. The
             * semaphore starts with one permit, so the first acquire returns at once and each
             * later one waits until an earlier callback releases. Every success adds its body
             * under its URL and resends the whole map, so with two URLs the page first gets one
             * key, then both; a repeated URL keeps only the later body.
             */
            public final String runCommands() {
                final JSONObject responses = new JSONObject();
                JSONArray responseArray = new JSONArray();

                for (final HttpCommand command : commands) {
                    try {
                        final String url = command.url;
                        String username = command.username;
                        String password = command.password;
                        JSONObject paramsJson = command.params;

                        HashMap<String, String> params = new HashMap<>();
                        Iterator<String> keys = paramsJson.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            // getString turns numbers and booleans into their text, so every
                            // parameter is sent as a string.
                            params.put(key, paramsJson.getString(key));
                        }


                        // using Volley

                        int method = HTTP_POST.equalsIgnoreCase(command.type) ? Request.Method.POST : Request.Method.GET;
                        sendHttpRequest(getApplicationContext(), method, url, params, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.wtf("!!", "!! Response: " + url);
                                Log.wtf("!!", "!! " + response);

                                try {
                                    responses.put(url, response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                getSemaphore().release();
                                HttpRequestAsyncTask.this.getOuterInterface().sendResultToPage(HttpRequestAsyncTask.this.getRequestCode(), responses.toString());
                            }


                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // An error releases the permit so the loop can go on, but nothing
                                // is sent to the page for that URL.
                                getSemaphore().release();
                                error.printStackTrace();
                            }
                        }, username, password);

                        getSemaphore().acquire();

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                return responses.toString();
            }

            @Override
            public String doInBackground(Void... strings) {
                return runCommands();
            }


            final WebViewInterface getOuterInterface() {
                return WebViewInterface.this;
            }
        }

        /**
         * Records the current SSID, builds a configuration with the SSID in quotes, sets security
         * from the encrypt code (0 open, 1 WEP key at index 0, 2 and 3 a pre-shared key; any other
         * code sets only the SSID), adds it, then selects the saved entry with the same quoted
         * SSID and reconnects. Example: ssid Home is matched as "Home" with quotes. The
         * state-change receiver is registered last so the page hears when the new network is up.
         */
        public final void connectWifi(String ssid, String password, String encrypt) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            connectedSsid = wifiManager.getConnectionInfo().getSSID();

            wifiConfig.SSID = String.format("\"%s\"", ssid);
            switch (encrypt) {
                case "0": // NONE
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;
                case "1": // WEP
                    wifiConfig.wepKeys[0] = String.format("\"%s\"", password);
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    break;
                case "2": // WPA
                case "3": // WPA2
                    wifiConfig.preSharedKey = String.format("\"%s\"", password);
                    break;
            }

            wifiManager.addNetwork(wifiConfig);

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for(WifiConfiguration i : list) {

                if(i.SSID != null && i.SSID.equals(String.format("\"%s\"", ssid))) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }

            if (Build.VERSION.SDK_INT >= 33 && getApplicationInfo().targetSdkVersion >= 33) {
                ContextCompat.registerReceiver(context, wifiReceiver, stateChangeFilter, ContextCompat.RECEIVER_EXPORTED);// Android 13
            } else {
                registerReceiver(wifiReceiver, stateChangeFilter);// below Android 13
            }
        }


        /**
         * Called by the receiver once the phone has joined a new network; removes the receiver so
         * no further changes are reported, then sends the quoted SSID under set_mobile_wifi. The
         * flag is not read.
         */
        public final void reportMobileWifiSsid(boolean autoReport) {

            unregisterReceiver(wifiReceiver);

            sendResultToPage("set_mobile_wifi", wifiManager.getConnectionInfo().getSSID());
        }


        /**
         * WPA2 must be tested before WPA because any string containing WPA2 also contains WPA.
         * Example: [WPA2-PSK-CCMP][ESS] gives "3", [WEP][ESS] gives "1", [ESS] gives "0".
         */
        public final String  encryptionType(String capabilities)
        {
            // 0 : NONE
            // 1 : WEP
            // 2 : WPA
            // 3 : WPA2

            if(capabilities.contains("WPA2"))
                return "3";
            else if(capabilities.contains("WPA"))
                return "2";
            else if(capabilities.contains("WEP"))
                return "1";
            else
                return "0";
        }


        /**
         * params is URL-decoded once before dispatch and parsed as JSON by the branches that need
         * it. Every path returns an empty string, since runHttpCommands returns one, so answers
         * reach the page only through sendResultToPage. JSON and decoding failures are printed; an
         * unknown command, or any other exception, is logged as unsupported.
         */
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public String receiveCommand(String command, String params)
        {
            String rtnValue = "";

            try {

                String jate = URLDecoder.decode(params,"UTF-8");

                if (command.equals("get_camera_mac"))
                {
                    // The camera commands run the decoded array as HTTP commands, and the response
                    // map is sent back under the command name itself.
                    rtnValue = runHttpCommands(command, command, new JSONArray(jate));
                }


                else if (command.equals("get_wifi_list"))
                {
                    // Only starts the scan; the list reaches the page later under get_wifi_list
                    // from the receiver.
                    startWifiScan();
                }


                else if (command.equals("set_camera_wifi"))
                {
                    rtnValue = runHttpCommands(command, command, new JSONArray(jate));
                }


                else if (command.equals("get_mobile_ssid"))
                {
                    sendResultToPage(command, getCurrentSsid());
                }


                else if (command.equals("set_mobile_wifi"))
                {
                    JSONObject wifi = new JSONObject(jate);
                    connectWifi(wifi.optString("ssid"), wifi.optString("password"), wifi.optString("encrypt"));
                }


                else if (command.equals("get_wifi_list_from_camera"))
                {
                    rtnValue = runHttpCommands(command, command, new JSONArray(jate));
                }


                else if (command.equals("open_settings_page"))
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    // Returning from settings triggers onActivityResult, which sends the current
                    // SSID under open_settings_page.
                    startActivityForResult(intent, REQUEST_SETTINGS_PAGE);

                }


                // ======== a general command for send HTTP request ===========
                else if (command.equals("send_http_request"))
                {
                    // Expects command as the text of a JSON array plus request_code and
                    // response_code; responses are tagged with response_code. Without command, an
                    // empty result is sent at once under request_code so the page is not left
                    // waiting.
                    JSONObject obj = new JSONObject(jate);
                    if (obj.has("command"))
                    {
                        String commands = obj.optString("command");
                        rtnValue = runHttpCommands(obj.optString("request_code"), obj.optString("response_code"), new JSONArray(commands));
                    }
                    else {

                        // return empty result
                        sendResultToPage(obj.optString("request_code"), "");
                    }

                } else if (command.equals("get_initial_params"))
                {
                    JSONObject initialParams = new JSONObject();
                    initialParams.put("can_get_wifilist_from_mobile", true);
                    initialParams.put("can_set_mobile_wireless", true);
                    sendResultToPage(command, initialParams.toString());;
                }

                else if (command.equals("toast_message"))
                {
                    JSONObject obj = new JSONObject(jate);
                    String message = obj.optString("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                else if (command.equals("send_notification"))
                {
                    JSONObject obj = new JSONObject(jate);
                    String title = obj.optString("title");
                    String message = obj.optString("message");
                    // A priority that is not a whole number throws NumberFormatException, which
                    // falls to the last catch and is logged as an unsupported command, so no
                    // notification is shown.
                    int priority = Integer.parseInt(obj.optString("priority", "0"));
                    String pattern = obj.optString("pattern");

                    notifyFromCommand(WebActivity.this, title, message, priority, pattern);
                }

                else if (command.equals("clear_notification"))
                {
                    clearNotification(WebActivity.this);
                }

                else {

                    throw new Exception(String.format("this command: %s is not supported.", command));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (Exception ex) {

                Log.wtf("!!", "!! command "+command+" not supported");
            }

            return rtnValue;
        }


        @SuppressLint("JavascriptInterface")
        public void toastMessage(String message) {}
    }



    /**
     * Builds one Volley string request on the app's shared queue. For GET the parameters are
     * appended after a question mark; for POST a non-empty map is sent as the form body. A Basic
     * Authorization header is added unless both username and password are empty; for example u and
     * p give Basic dTpw.
     */
    public static void sendHttpRequest(final Context context, final int methodGetPost, String url, final HashMap<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener, final String username, final String password) {
        RequestQueue requestQueue = GalmevelApp.getInstance().getRequestQueue();

        if (methodGetPost == StringRequest.Method.GET) {
            // Utility.HttpGetStringBuilder builds the query text from the map; the question mark
            // is added even when the map is empty.
            url = String.format("%s?%s", url, Utility.HttpGetStringBuilder(params, true));
        }

        Log.wtf("!!", "!! url: " + url);


        StringRequest request = new StringRequest(methodGetPost, url, listener, errorListener) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {

                if (params == null || params.size() == 0)
                    return super.getParams();

                return params;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {

                if ("".equals(username) && "".equals(password))
                    return super.getHeaders();

                Map<String, String> headers = new HashMap<>();
                String credentials = String.format("%s:%s", username, password);
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        // 50 second socket timeout with zero retries, so each request is tried once and fails
        // after at most that long.
        int socketTimeout = 50000;// 50 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        requestQueue.add(request);
    }


    /**
     * Used as the notification id, so each showNotification replaces the previous notification and
     * cancelNotification removes it.
     */
    public final int settingsRequestCode = 999;

    /**
     * Static entry points used by receiveCommand; they only forward to the given activity.
     */
    public static void notifyFromCommand(WebActivity webActivity, String title, String text, int priority, String pattern) {
        webActivity.showNotification(title, text, priority, pattern);
    }

    public static void clearNotification(WebActivity webActivity) {
        webActivity.cancelNotification();
    }

    public final void cancelNotification() {
        try{
            notificationManager.cancel(settingsRequestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * pattern must look like [0,500,200] with no spaces, giving vibration timings 0, 500 and 200;
     * a missing bracket, an empty list or any entry that is not an integer makes parsing throw and
     * the default {100, 600} is used.
     */
    public final void showNotification(String title, String text, int priority, String pattern){
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        long[] vibratePattern;
        try {
            String patternString = pattern.substring(pattern.indexOf('[') + 1, pattern.indexOf(']'));
            String[] patternStringArray = patternString.split(",");
            vibratePattern = new long[patternStringArray.length];
            for (int i = 0; i < patternStringArray.length; i++) {
                vibratePattern[i] = Integer.parseInt(patternStringArray[i]);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            vibratePattern = new long[]{100, 600};
        }

        // build notification
        NotificationPermissionHelper.prepare(this);
        Notification.Builder builder = new Notification.Builder(this, NotificationPermissionHelper.CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.icon_corner)
                .setVibrate(vibratePattern)
                .setNumber(1)
                .setPriority(Notification.PRIORITY_MAX);

        notificationManager.notify(settingsRequestCode, builder.build());
    }


    public WebView getWebView() { return webView; }
    public Handler getHandler() {   return handler; }
    /**
     * Lets a caller install a new Handler so that later loadurl calls and page progress drive the
     * dialog again.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
