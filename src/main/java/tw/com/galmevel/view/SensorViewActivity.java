/*
 * Shows a device's sensor page in a WebView, with an optional row of mode tabs above it. onCreate
 * sets up the navigation bar and the WebView through init. It then reads the extras "device_id",
 * "modes" (an array of objects with key and title) and "params" (whose name.value becomes the
 * title). Each mode becomes an equal-width tab whose tag is its sensorview URL, and the first
 * mode's URL is loaded at start. Every load, including links followed inside the page, goes
 * through loadurl, which syncs cookies for the URL before loading it.
 */
package tw.com.galmevel.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class SensorViewActivity extends DialogActivity
{    
    /**
     * Set by init. loadurl always loads into this field, so init must run before any load.
     */
    public WebView webView = null;
    /**
     * Holds the mode tabs in order, so a tap can restyle every tab.
     */
    public List<View> modeButtons = Collections.synchronizedList(new ArrayList<View>());
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_view);        
        
        // Initialize UI
        SimpleNavigationBar navBar = (SimpleNavigationBar)this.findViewById(R.id.sensor_view_nav_bar);
        navBar.initialize(this);
        navBar.enableBackButton();

        // Get window size
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
        // Must come before any loadurl call, because loadurl uses the webView field.
        init();
        
        Bundle bundle = getIntent().getExtras();
        String deviceId = bundle.getString("device_id");
        String modesString = bundle.getString("modes");
        String paramsString = bundle.getString("params");        
        
        JSONArray modes = null;
        String currentModeKey = null;
        JSONObject definedParams = null;
        try
        {
            definedParams = new JSONObject(paramsString);
            // If params doesn't parse or lacks name.value, the stack trace is printed and the
            // title is left unchanged.
            navBar.setTitle(definedParams.getJSONObject("name").getString("value"));
        }
        catch(java.lang.Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            modes = new JSONArray(modesString);
            // The first mode is the initial one, which matches tab 0 being styled as selected
            // below.
            currentModeKey = modes.getJSONObject(0).getString("key");
        }
        catch(java.lang.Exception e)
        {
            e.printStackTrace();
        }	                
        
        TableRow modesTableRow = (TableRow)this.findViewById(R.id.modes);
        // If "modes" did not parse, modes stays null and the mode row is hidden.
        if(modes != null && modes.length() > 0)
        {
            // A weight sum equal to the tab count, with weight 1 per tab, gives equal widths. For
            // example, 3 modes give each tab a third of the row.
            modesTableRow.setWeightSum(modes.length());
            modeButtons.clear();
            for(int i = 0; i < modes.length(); i++)
            {
                TextView textView = new TextView(this);
                TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
    
                param.weight = 1;
                if(i == 0)
                {
                    textView.setBackgroundResource(R.drawable.button_clicked_style);
                    textView.setTextColor(Color.WHITE);
                }
                else
                {
                    textView.setBackgroundResource(R.drawable.button_unclicked_style);
                    textView.setTextColor(Color.LTGRAY);
                }
                
                try
                {
                    String url = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/sensorview");
                    // The mode key is appended to the URL from get_restful_api_url as a "mode"
                    // parameter.
                    url += "&mode=";
                    url += modes.getJSONObject(i).getString("key");
    
                    textView.setText(modes.getJSONObject(i).getString("title"));
                    // The tag keeps the full URL, so the shared click listener knows what to load.
                    textView.setTag(url);
                    textView.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View view) 
                        {
                            String url = (String)view.getTag();
                            try
                            {
                                // The tapped tab gets the selected style and every other tab gets
                                // the unselected style. After that the tapped tab's URL is loaded.
                                for(int j = 0; j < modeButtons.size(); j++)
                                {
                                    View modeButton = (View)modeButtons.get(j);
                                    if(modeButton == view)
                                    {
                                        TextView textView = (TextView)modeButton;
                                        textView.setBackgroundResource(R.drawable.button_clicked_style);
                                        textView.setTextColor(Color.WHITE);
                                    }
                                    else
                                    {
                                        TextView textView = (TextView)modeButton;
                                        textView.setBackgroundResource(R.drawable.button_unclicked_style);
                                        textView.setTextColor(Color.LTGRAY);
                                    }
                                }
                            }
                            catch(java.lang.Exception e)
                            {}
                            loadurl(webView, url);
                        }
                    });
                }
                catch(java.lang.Exception e)
                {
                    // finish() does not end this loop. The tab is still added below, without text
                    // or a listener.
                    finish();
                }            
                textView.setLayoutParams(param);
                textView.setGravity(android.view.Gravity.CENTER);
                modesTableRow.addView(textView);
                modeButtons.add(textView);
            }
        }
        else
        {
            modesTableRow.setVisibility(View.GONE);
        }	        
        
        String sensorViewUrl = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/sensorview");
        sensorViewUrl += "&mode=";
        sensorViewUrl += currentModeKey;
        loadurl(webView, sensorViewUrl);
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                finish();
                // Back always closes the screen and consumes the key.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }    
    }

    /**
     * Cookies are synced using the context of the view passed in, but the page is always loaded
     * into the webView field.
     */
    public void loadurl(WebView view, String url)
    {
        HttpClient.SyncCookies(view.getContext(), url);
        webView.loadUrl(url);
    }    

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @SuppressWarnings("deprecation")
    public void init()
    {
        webView = (WebView)findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient()
        {            
            // Every link navigation is handled here so cookies are synced first. Returning true
            // stops the WebView from loading the URL on its own.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                loadurl(view, url);            	
                return true;
            }
        });          

        webView.setWebChromeClient(new WebChromeClient() 
        {
            public void onProgressChanged(WebView view, int progress) 
            {
             super.onProgressChanged(view, progress);  
            }
        });

        // JavaScript, wide viewport and built-in zoom are turned on for the loaded page.
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);		
    }    
}
