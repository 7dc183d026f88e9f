/*
 * Shows a device's services, grouped by key, with each plan's name and expiry. onCreate reads
 * "device_id" and "device_name", sets the title, creates a Handler on the UI thread and starts
 * doGetServiceListThread with that handler and the device id. The handler handles three codes.
 * Code 0 shows the progress bar. Code 1 hides it, stores the JSONObject it carries in services and
 * calls refreshServices. Code 2 hides it and shows a no-internet dialog. refreshServices draws,
 * for each key, a heading row, a column-header row and one row per plan. servicesLock guards
 * services in both places.
 */
package tw.com.galmevel.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class ServiceListActivity extends DialogActivity 
{
    public Handler handler = null;
    public String deviceId = null;
    public String deviceName = null;
    /**
     * Maps each group key to an array of plan objects read through on, expire_date and plan_name.
     * It starts empty, so a refresh before data arrives draws nothing.
     */
    public JSONObject services = new JSONObject();
    /**
     * It must be reentrant because the handler holds the lock while calling refreshServices, which
     * locks again. Each lock is paired with an unlock.
     */
    public ReentrantLock servicesLock = new ReentrantLock();
    
    public static void displayProgress(ServiceListActivity activity)
    {
        activity.showProgressBar();
    }

    public static void dismissProgress(ServiceListActivity activity)
    {
        activity.hideProgressBar();
    }

    /**
     * This does the same thing as dismissProgress. The caller shows the error dialog separately.
     */
    public static void dismissProgressOnError(ServiceListActivity activity)
    {
        activity.hideProgressBar();
    }
    
    /**
     * Removes every row and rebuilds the list from services while holding servicesLock. The rows
     * are stacked with BELOW rules on consecutive ids. For each key there is a heading row, then a
     * header row with the Service and Expires labels, then one row per plan.
     */
    public void refreshServices()
    {
        servicesLock.lock();
        
        // Initialize all elements of UI
        RelativeLayout relativeLayoutServices = (RelativeLayout)this.findViewById(R.id.services);
        // Empties each row before the container is emptied. Children that are not RelativeLayouts
        // are skipped through the ClassCastException.
        for(int i = 0; i < relativeLayoutServices.getChildCount(); i++)
        {
            RelativeLayout relativeLayout = null;
            try
            {
                relativeLayout = (RelativeLayout)relativeLayoutServices.getChildAt(i);
                relativeLayout.removeAllViews();
            }
            catch(ClassCastException e)
            {}
        }
        relativeLayoutServices.removeAllViews(); // Remove all rows.
        
        // Build new UI
        final int widthPixel = getWindowManager().getDefaultDisplay().getWidth();
        final int heightPixel = getWindowManager().getDefaultDisplay().getHeight();
        int rowHeightPixel = 0;
        // The row height is one tenth of the longer display side. For example, 1080x1920 gives 192
        // px in either orientation.
        if(widthPixel > heightPixel)
        {
            rowHeightPixel = widthPixel / 10;
        }
        else
        {
            rowHeightPixel = heightPixel / 10;
        }
        // The ids count up from 100. Only the first row, with id 100, has no BELOW rule, so it
        // sits at the top. For one key with two plans, the ids are 100 for the heading, 101 for
        // the header, and 102 and 103 for the plans.
        final int SERVICES_LIST_ID = 100;
        int relativeLayoutId = SERVICES_LIST_ID;
        
        LayoutParams relativeLayoutParam = null;
        LayoutParams textViewParam = null;
        TextView textView = null;
        RelativeLayout relativeLayout = null;

        @SuppressWarnings("unchecked")
        Iterator<String> iterator = services.keys();
        while(iterator.hasNext()) 
        {
            // The key is shown as the group heading.
            final String key = (String) iterator.next();
            
            // Create RelativeLayout
            relativeLayout = new RelativeLayout(this);
            relativeLayoutParam = new LayoutParams(
                                                   android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                                                   rowHeightPixel
                                                   );
            if(relativeLayoutId !=  SERVICES_LIST_ID)
            {
                relativeLayoutParam.addRule(RelativeLayout.BELOW, relativeLayoutId-1);
            }
            relativeLayout.setLayoutParams(relativeLayoutParam);
            relativeLayout.setId(relativeLayoutId++);
            
            textViewParam = new LayoutParams(
                                             LayoutParams.WRAP_CONTENT, 
                                             LayoutParams.WRAP_CONTENT
                                             );
            textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
            textViewParam.leftMargin = 10;

            textView = new TextView(this);
            textView.setTextSize(20);
            textView.setText(key);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
            textView.setLayoutParams(textViewParam);
            
            relativeLayout.addView(textView);
            relativeLayoutServices.addView(relativeLayout);
            
            // Create RelativeLayout
            relativeLayout = new RelativeLayout(this);
            relativeLayoutParam = new LayoutParams(
                                                   android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                                                   rowHeightPixel
                                                   );
            relativeLayoutParam.addRule(RelativeLayout.BELOW, relativeLayoutId-1);
            relativeLayout.setLayoutParams(relativeLayoutParam);
            relativeLayout.setId(relativeLayoutId++);
            relativeLayout.setBackgroundResource(R.drawable.row_background);
            
            textViewParam = new LayoutParams(
                                             LayoutParams.WRAP_CONTENT, 
                                             LayoutParams.WRAP_CONTENT
                                             );
            textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
            textViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The same right margin is used on the plan rows below, so the Expires label and the
            // dates line up.
            textViewParam.rightMargin = Utility.GetDP(ServiceListActivity.this, 40);

            textView = new TextView(this);
            textView.setTextSize(15);
            textView.setText(getResources().getString(R.string.Expires));
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLayoutParams(textViewParam);
    
            relativeLayout.addView(textView);
            
            textViewParam = new LayoutParams(
                                             LayoutParams.WRAP_CONTENT, 
                                             LayoutParams.WRAP_CONTENT
                                             );
             textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
             textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
             textViewParam.leftMargin = 20;

             textView = new TextView(this);
             textView.setTextSize(15);
             textView.setText(getResources().getString(R.string.Service));
             textView.setTextColor(Color.BLACK);
             textView.setGravity(Gravity.CENTER_VERTICAL);
             textView.setLayoutParams(textViewParam);
     
             relativeLayout.addView(textView);
             relativeLayoutServices.addView(relativeLayout);
            
            // Create RelativeLayout for every element in service array
            try
            {
                // If the key's value is not an array, or a plan entry fails, for example with a
                // missing or non-numeric expire_date, the rest of that key's plans are dropped.
                // Rows already added stay, and the outer loop goes on to the next key.
                JSONArray serviceArray = services.getJSONArray(key);
                for(int i = 0; i < serviceArray.length(); i++) 
                {
                    JSONObject serviceObject = serviceArray.getJSONObject(i);
                    String isOn = serviceObject.optString("on");
                    String expireDate = serviceObject.optString("expire_date");
                    String expiredTime;
                    // optString gives "" for a missing key, and parseLong("") throws, which ends
                    // this key's plans. The threshold 86400L*365*100 is 3,153,600,000 and is
                    // computed in long.
                    if(Long.parseLong(expireDate) > Utility.GetCurrentTimestamp() + (86400L * 365 * 100)) // More than 100 years ahead counts as lifetime, so no date is shown.
                    {
                        expiredTime = getString(R.string.expire_life);
                    }
                    else
                    {
                        // Appends three zeros to the text before conversion, so 1234 becomes
                        // 1234000.
                        expiredTime = Utility.timestampToDate(expireDate + "000");
                    }
                    
                    String planName = serviceObject.optString("plan_name");
                    
                    relativeLayoutParam = new LayoutParams(
                                                           android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                                                           rowHeightPixel
                                                           );
                    relativeLayout = new RelativeLayout(this);
                    relativeLayoutParam.addRule(RelativeLayout.BELOW, relativeLayoutId-1);
                    relativeLayout.setLayoutParams(relativeLayoutParam);
                    relativeLayout.setId(relativeLayoutId++);
                    relativeLayout.setBackgroundResource(R.drawable.row_background);
                    
                    textViewParam = new LayoutParams(
                                                     LayoutParams.WRAP_CONTENT, 
                                                     LayoutParams.WRAP_CONTENT
                                                     );
                    textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
                    textViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    textViewParam.rightMargin = Utility.GetDP(ServiceListActivity.this, 40);
    
                    textView = new TextView(this);
                    textView.setTextSize(15);
                    textView.setText(expiredTime);
                    textView.setTextColor(Color.BLACK);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setLayoutParams(textViewParam);
            
                    relativeLayout.addView(textView);                            
                    
                    textViewParam = new LayoutParams(
                                                     LayoutParams.WRAP_CONTENT, 
                                                     LayoutParams.WRAP_CONTENT
                                                     );
                    textViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
                    textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    textViewParam.leftMargin = 20;
            
                    textView = new TextView(this);
                    textView.setTextSize(15);
                    textView.setText(planName);
                    textView.setTextColor(Color.BLACK);
                    textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    textView.setLayoutParams(textViewParam);
                    
                    relativeLayout.addView(textView);
                    relativeLayoutServices.addView(relativeLayout);                    
                }
            }
            catch(java.lang.Exception e)
            {}
        }
        
        // Reached only if nothing above threw. The inner try catches plan errors, so the lock is
        // released on those paths.
        servicesLock.unlock();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the list under the lock with the current screen size.
        refreshServices();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        
        // Initialize data        
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getString("device_id");
        deviceName = bundle.getString("device_name");
        
        // Initialize UI
        SimpleNavigationBar navBar = (SimpleNavigationBar)this.findViewById(R.id.service_list_nav_bar);
        navBar.initialize(this);
        navBar.setTitle(deviceName);
        navBar.enableCancelButton();

        handler = new Handler()
        {
            public void handleMessage(Message msg) 
            {
                if(Thread.currentThread().isInterrupted() == false)
                {
                    switch(msg.what)
                    {
                        case 0:
                            displayProgress(ServiceListActivity.this);
                            break;
                        case 1:
                            dismissProgress(ServiceListActivity.this);
                            servicesLock.lock();
                            // The message for code 1 must carry a JSONObject, or this cast throws.
                            services = (JSONObject) msg.obj;
                            refreshServices();
                            servicesLock.unlock();
                            break;
                        case 2:
                            dismissProgressOnError(ServiceListActivity.this);
                            String message = getResources().getString(R.string.LoginFailedDueToNoInternet);
                            Dialog.infoDialog(message, ServiceListActivity.this);
                            break;
                    }
                }
            } 
        };  

        // The thread reports back only through this handler. Its messages are handled on the UI
        // thread.
        doGetServiceListThread thread = new doGetServiceListThread(handler, deviceId);
        thread.start();
    }
}
