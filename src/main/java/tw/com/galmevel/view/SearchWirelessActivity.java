/*
 * Lets the user pick one wireless network from the list a device reports and returns that
 * network's fields to the calling activity. onCreate starts a background thread that fetches the
 * list over HTTP. The thread posts two messages to a Handler made on the UI thread: one shows a
 * progress dialog, and the next carries the parsed JSONArray, which is empty if anything failed.
 * The handler stores the array in wirelessList and rebuildWirelessList draws one tappable row per
 * usable entry. Tapping a row copies its fields into the selected* fields, and Done returns those
 * fields as extras with RESULT_OK.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchWirelessActivity extends AppCompatActivity 
{
    /**
     * Taken from the "device_id" extra and put into the request path devices/<id>/wireless.
     */
    public String deviceId = null;
    public String deviceName = null;
    public Handler handler = null;
    /**
     * Shown when the progressWhat message arrives, then hidden and dismissed when the resultWhat
     * message arrives.
     */
    public MyProgressDialog progressDialog = null;
    /**
     * Starts empty, so a rebuild before the fetch finishes shows only the title row. Each entry is
     * expected to hold ssid, strength, channel, encrypt and algorithm as string values.
     */
    public JSONArray wirelessList = new JSONArray();
    /**
     * Holds only the network rows, not the title row, so a row tap can clear the highlight on
     * every other row. It is cleared on each rebuild.
     */
    public List<View> rowViews = Collections.synchronizedList(new ArrayList<View>());
    /**
     * Message codes shared by the fetch thread and the handler.
     */
    public final int progressWhat = 0;
    public final int resultWhat = 1;
    /**
     * These stay empty until a row is tapped, and are reset to empty if that row's fields can't be
     * read. Done returns them as they are, so pressing Done with no selection returns empty
     * strings with RESULT_OK.
     */
    public String selectedSsid = "";
    public String selectedEncrypt = "";
    public String selectedAlgorithm = "";
    public String selectedChannel = "";
    public String selectedStrength = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Rows are rebuilt from the stored wirelessList. The selected* values survive, but the
        // grey highlight does not, because the new rows start with the plain row background.
        rebuildWirelessList();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_wireless);
        
        // Initialize data
        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras, so the caller must always supply
        // them.
        deviceId = bundle.getString("device_id");
        deviceName = bundle.getString("device_name");
        progressDialog = new MyProgressDialog(SearchWirelessActivity.this);
        // The no-argument Handler binds to the Looper of the thread running onCreate, which is the
        // UI thread. Messages from the worker thread are therefore handled where views may be
        // touched.
        handler = new Handler()
        {
            public void handleMessage(Message msg) 
            {
                if(Thread.currentThread().isInterrupted() == false)
                {
                    switch(msg.what)
                    {
                        case progressWhat:
                            progressDialog.show();
                            break;
                        case resultWhat:
                            progressDialog.hide();
                            progressDialog.dismiss();
                            // sendResult always puts a JSONArray here. After a failure that array
                            // is empty, and the rebuild leaves only the title row.
                            wirelessList = (JSONArray) msg.obj;
                            rebuildWirelessList();
                            break;
                    }
                }
            } 
        };
        
        // Cancel Button
        ImageView cancelButton = (ImageView)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // finish() without setResult, so the caller receives Activity's default
                // RESULT_CANCELED with no data.
                SearchWirelessActivity.this.finish();
            }
        });

        // Done Button
        ImageView doneButton = (ImageView)findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                Intent intent = new Intent();
                intent.putExtra("ssid", selectedSsid);
                intent.putExtra("encrypt", selectedEncrypt);
                intent.putExtra("algorithm", selectedAlgorithm);
                intent.putExtra("channel", selectedChannel);
                intent.putExtra("strength", selectedStrength);
                setResult(RESULT_OK, intent);
                SearchWirelessActivity.this.finish();
            }
        });
        
        // Runs on a separate thread so the HTTP call does not block the UI thread. It reports only
        // through handler messages.
        Runnable call_search_wireless_service = new Runnable()
        {
            // Wraps a code and an array in a new Message and queues it on handler, which processes
            // it on the UI thread.
            public void sendResult(int what, JSONArray obj)
            {
                Message msg = new Message();
                msg.what = what;
                msg.obj = obj;
                handler.sendMessage(msg);            
            }
            public void run()
            {
                try
                {
                    // Send search wireless command
                    sendResult(progressWhat, new JSONArray());
                    String responseBody = new String();
                    responseBody = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/wireless"), 5000, 500000, responseBody);                    
                    // Throws if the body is not a JSON array, and that exception lands in the
                    // catch below.
                    JSONArray ssidArray = new JSONArray(responseBody);
                    sendResult(resultWhat, ssidArray);
                }
                catch(Exception e)
                {
                    // Any failure, whether in the network call, the cast or the parsing, still
                    // sends resultWhat so the dialog is closed. It sends an empty list.
                    sendResult(resultWhat, new JSONArray());          
                }                 
            }
        };  
        // The thread is not kept in a field, so nothing stops it if the activity finishes first.
        Thread searchSeviceThread = new Thread(call_search_wireless_service);
        searchSeviceThread.start();
    }    
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                try
                {
                    // Back closes the screen only while the progress dialog is hidden. If
                    // isShowing throws, the screen closes anyway.
                    if(progressDialog.isShowing() == false)
                    {
                        finish();
                    }
                }
                catch(java.lang.Exception e)
                {
                    finish();
                }
                // Returning false for Back lets the key go on to default handling; every other key
                // is passed to super.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }    
    
    @Override
    public void onPause() 
    {
        super.onPause();
        String name = this.getClass().getSimpleName();
        // Logs "Stop_" plus the runtime class's simple name, which pairs with the "Start_" event
        // in onResume.
        Amplitude.getInstance().logEvent("Stop_" + name);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();      
        String name = this.getClass().getSimpleName();
        Amplitude.getInstance().logEvent("Start_"+ name);
    }
    
    /**
     * Clears every row and redraws the list from wirelessList: a title row with id 100, then one
     * row for each entry whose fields all read, stacked by RelativeLayout BELOW rules. Each row's
     * tag holds its entry index, and the row is also added to rowViews for highlight handling. It
     * must run on the UI thread.
     */
    public void rebuildWirelessList()
    {
        // Initialize all elements of UI
        RelativeLayout relativeLayoutWifi = (RelativeLayout)findViewById(R.id.wireless_list);
        // Empties each row before the container itself is emptied. Children that are not
        // RelativeLayouts are skipped through the ClassCastException.
        for(int i = 0; i < relativeLayoutWifi.getChildCount(); i++)
        {
            RelativeLayout relativeLayout = null;
            try
            {
                relativeLayout = (RelativeLayout)relativeLayoutWifi.getChildAt(i);
                relativeLayout.removeAllViews();
            }
            catch(ClassCastException e)
            {}
        }
        relativeLayoutWifi.removeAllViews(); // Remove all rows.
        // Without this, old detached rows would stay in the list that row taps walk through.
        rowViews.clear();
        
        // Build new UI
        final int widthPixel = getWindowManager().getDefaultDisplay().getWidth();
        final int heightPixel = getWindowManager().getDefaultDisplay().getHeight();
        int rowHeightPixel = 0;
        // The row height is one tenth of the longer display side, so it is the same in both
        // orientations. For example, 1080x1920 gives 192 px.
        if(widthPixel > heightPixel)
        {
            rowHeightPixel = widthPixel / 10;
        }
        else
        {
            rowHeightPixel = heightPixel / 10;
        }
        // The ids count up from 100. The title gets 100, and each accepted row takes the next id
        // and is placed below id-1, so the rows form one unbroken chain.
        final int WIFI_LIST_ID = 100;
        int relativeLayoutId = WIFI_LIST_ID;
        
        // wifi_list title layout
        LayoutParams relativeLayoutParam = new LayoutParams(
                                                            android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                                                            rowHeightPixel
                                                            );
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(relativeLayoutParam);
        relativeLayout.setId(relativeLayoutId++);
        
        LayoutParams textViewParam = new LayoutParams(
                                                      LayoutParams.WRAP_CONTENT, 
                                                      LayoutParams.WRAP_CONTENT
                                                      );
        textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
        textViewParam.leftMargin = 10;

        TextView textView = new TextView(this);
        textView.setTextSize(20);
        textView.setText(getString(R.string.WiFiList));
        textView.setTextColor(Color.BLACK);
        textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(textViewParam);		                        

        relativeLayout.addView(textView);
        relativeLayoutWifi.addView(relativeLayout);                    
        
        for(int i = 0; i < wirelessList.length(); i++)
        {
            String ssid = null;
            String strength = null;
            String encrypt = null;
            
            int intStrength = 0;
            try
            {
                // Get ssid/strength/encrypt from wirelessList
                ssid = wirelessList.getJSONObject(i).getString("ssid");
                strength = wirelessList.getJSONObject(i).getString("strength");
                // Channel and algorithm are read only to check they exist. An entry missing any of
                // the five keys, or with a strength that isn't an integer, is skipped. A skipped
                // entry uses no id, so the chain stays intact.
                wirelessList.getJSONObject(i).getString("channel");
                encrypt = wirelessList.getJSONObject(i).getString("encrypt");
                wirelessList.getJSONObject(i).getString("algorithm");
                intStrength = Integer.parseInt(strength);                
            }
            catch(Exception e)
            {
                continue;
            }
            
            // relativeLayout
            relativeLayoutParam = new LayoutParams(
                                                   android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                                                   rowHeightPixel
                                                   );
            relativeLayout = new RelativeLayout(this);
            relativeLayoutParam.addRule(RelativeLayout.BELOW, relativeLayoutId-1);
            relativeLayout.setBackgroundResource(R.drawable.row_background);
            relativeLayout.setLayoutParams(relativeLayoutParam);
            relativeLayout.setId(relativeLayoutId++);
            
            // textview
            textViewParam = new LayoutParams(
                                             LayoutParams.WRAP_CONTENT, 
                                             LayoutParams.WRAP_CONTENT
                                             );
            textViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textViewParam.leftMargin = 20;

            textView = new TextView(this);
            textView.setTextSize(20);
            textView.setText(ssid);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
            textView.setLayoutParams(textViewParam);
            
            relativeLayout.addView(textView);
            
            // ImageView wifi_Strength
            int dpPixel = rowHeightPixel / 2;
            ImageView imageView = new ImageView(this);
            LayoutParams imageViewParam = new LayoutParams(
                                                           dpPixel, 
                                                           dpPixel
                                                           );
            imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
            imageViewParam.rightMargin = 20;
            imageView.setLayoutParams(imageViewParam);                    
            // The strength ranges map to icons as follows: 0–24 uses wifi_strength4, 25–49 uses
            // wifi_strength3, and 50–74 uses wifi_strength2. Any other value, including 75 and
            // above or a negative number, uses wifi_strength1. For example, 60 selects
            // wifi_strength2.
            if(intStrength >= 0 && intStrength < 25)
            {
                imageView.setBackgroundResource(R.drawable.wifi_strength4);
            }
            else if(intStrength >= 25 && intStrength < 50)
            {
                imageView.setBackgroundResource(R.drawable.wifi_strength3);
            }
            else if(intStrength >= 50 && intStrength < 75)
            {
                imageView.setBackgroundResource(R.drawable.wifi_strength2);
            }
            else
            {
                imageView.setBackgroundResource(R.drawable.wifi_strength1);
            }
            
            relativeLayout.addView(imageView);
            
            // Create ImageView
            if(encrypt.equalsIgnoreCase("0") == false)
            {
                imageView = new ImageView(this);
                imageViewParam = new LayoutParams(
                                                  dpPixel, 
                                                  dpPixel
                                                  );
                imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
                imageViewParam.rightMargin = dpPixel + 30;
                imageView.setLayoutParams(imageViewParam);                    
                imageView.setBackgroundResource(R.drawable.encrypt);
                
                relativeLayout.addView(imageView);
            }
            
            // The tag is the index into wirelessList, not the row's position, because skipped
            // entries leave gaps.
            relativeLayout.setTag(i);
            relativeLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    try
                    {
                        // Clears the highlight on every row. Any error is ignored, so the tapped
                        // row is still highlighted.
                        for(int i = 0; i < rowViews.size(); i++)
                        {
                            rowViews.get(i).setBackgroundColor(android.graphics.Color.TRANSPARENT);
                        }
                    }
                    catch(java.lang.Exception e)
                    {}
                    view.setBackgroundColor(android.graphics.Color.GRAY);
                    
                    // The index stays valid because wirelessList is replaced only together with a
                    // full rebuild that makes new tags.
                    int index = (Integer)view.getTag();
                    try
                    {
                        JSONObject jsonObject = wirelessList.getJSONObject(index);
                        selectedSsid = jsonObject.getString("ssid");
                        selectedStrength = jsonObject.getString("strength");
                        selectedChannel = jsonObject.getString("channel");
                        selectedEncrypt = jsonObject.getString("encrypt");
                        selectedAlgorithm = jsonObject.getString("algorithm");                                
                    }
                    catch(java.lang.Exception e)
                    {
                        // Clearing all five fields keeps the returned values consistent, so a
                        // partly read entry is never returned.
                        selectedSsid = "";
                        selectedStrength = "";
                        selectedChannel = "";
                        selectedEncrypt = "";
                        selectedAlgorithm = "";
                    }
                }
            });
            
            // Only rows that were actually built are added, so rowViews matches the visible
            // network rows.
            rowViews.add(relativeLayout);
            relativeLayoutWifi.addView(relativeLayout);	
        }	        
    }    
}
