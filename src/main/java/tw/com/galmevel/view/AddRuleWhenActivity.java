/*
 * Activity that lets the user pick a trigger for a rule and returns the choice to its caller.
 * onCreate registers it as an observer of doUpdateTriggerListThread and asks for an update;
 * update() posts MSG_UPDATE_LIST to messageHandler, which copies the trigger list and rebuilds a
 * horizontal icon list with one icon per template-name group that has an available model. Tapping
 * an icon fills the settings panel with that group's options. Tapping an option opens
 * AddRuleWhenSetupActivity, whose result is forwarded with the chosen image URI and trigger JSON
 * before this activity finishes. triggerList and the selection fields are shared state guarded by
 * dataLock.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class AddRuleWhenActivity extends DialogActivity implements Observer {

    /**
     * Assigned in onCreate before the observer is registered, because update() sends to it without
     * a null check.
     */
    public Handler messageHandler = null;
    /**
     * Replaced wholesale on each MSG_UPDATE_LIST and read by populateTriggerList; both happen
     * while dataLock is held.
     */
    public JSONArray                                           triggerList = new JSONArray();
    /**
     * Must be reentrant: populateTriggerList holds it while auto-selecting the first group, and
     * selectTrigger locks it again on the same thread.
     */
    public ReentrantLock dataLock = new ReentrantLock();
    /**
     * Both stay empty until a group is selected or an option is tapped, and onActivityResult
     * returns them to the caller as they are at that moment.
     */
    public String selectedImageUri = "";
    public String selectedTriggerData = "";
    
    public final String logTag = "Triggers";
    public final int MSG_SHOW_PROGRESS = 0;
    /**
     * Message codes for messageHandler; REQUEST_SELECT_TRIGGER is a separate request code that
     * onActivityResult matches.
     */
    public final int MSG_UPDATE_LIST = 1;
    public final int REQUEST_SELECT_TRIGGER = 2;


    // The on-click listener for each trigger group in the horizontal list
    public class TriggerItemClickListener implements View.OnClickListener {
    	/**
    	 * Also used as the adapter tag, so the adapter can highlight the icon of the selected
    	 * group.
    	 */
    	public String triggerName;
        public JSONArray triggerItems;
        public String imageUri;

        /**
         * Marks this group selected in the adapter, rebuilds the options panel and records the
         * image URI. It locks dataLock because it is reached both from taps and from inside
         * populateTriggerList.
         */
        public void selectTrigger() {
            dataLock.lock();

        	HorizontalListView listview   = (HorizontalListView) findViewById(R.id.triggers);
            ((CircularImageArrayAdapter)listview.getAdapter()).setSelectedTag(triggerName);
            ((CircularImageArrayAdapter)listview.getAdapter()).notifyDataSetChanged();

            showTriggerSettings();
            selectedImageUri = imageUri;

            dataLock.unlock();
        }

        /**
         * Shows the group title, then adds one 60dp option row and one 2dp gray divider for each
         * entry of triggerItems. For example, 3 valid entries give 6 child views. An entry without
         * "text" is skipped silently.
         */
        public void showTriggerSettings() {
        	LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.trigger_settings);
        	TextView titleTextView = (TextView) findViewById(R.id.trigger_name);
        	
        	titleTextView.setVisibility(View.VISIBLE);
        	titleTextView.setText(getTemplateName());
        	
        	// Clear all triggers
        	settingsLayout.removeAllViews();
        	
        	for (int i = 0; i < triggerItems.length(); i++) {
        		try {
					JSONObject triggerData = triggerItems.getJSONObject(i);
					String text = triggerData.getString("text");
					
					TextView triggerTextview = new TextView(AddRuleWhenActivity.this);
	                LinearLayout.LayoutParams lp          = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(AddRuleWhenActivity.this, 60));
	                // The margin is in raw pixels, while the row heights go through Utility.GetDP.
	                lp.setMargins(30, 0, 0, 0);
	                triggerTextview.setLayoutParams(lp);
	                triggerTextview.setBackgroundColor(Color.WHITE);
	                triggerTextview.setTextColor(Color.BLACK);
	                triggerTextview.setText(text);
	                triggerTextview.setGravity(Gravity.CENTER_VERTICAL);
	                // Each row keeps its own JSONObject, which is passed unchanged to the setup
	                // activity.
	                triggerTextview.setOnClickListener(new TriggerOptionClickListener(triggerData));
	                settingsLayout.addView(triggerTextview);
	                
	                //
	                // Add divider
	                //
	                View divider = new View(AddRuleWhenActivity.this);
	                LinearLayout.LayoutParams divider_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(AddRuleWhenActivity.this, 2));
	                divider.setLayoutParams(divider_lp);
		            divider.setBackgroundColor(Color.GRAY);
		            settingsLayout.addView(divider);
	                
				} catch (Exception e) {
				}
        	}       	
        }
        
        /**
         * Returns the "template_name" of the first entry that has one. It returns an empty string
         * when the array is empty or no entry has one.
         */
        public String getTemplateName() {
        	for (int i = 0; i < triggerItems.length(); i++) {
        		try {
					JSONObject trigger = triggerItems.getJSONObject(i);
					return trigger.getString("template_name");
				} catch (Exception e) {
				}       		
        	}
        	
        	return "";
        }
        
        public TriggerItemClickListener(String name, JSONArray items, String uri) {
        	triggerName = name;
        	triggerItems = items;
        	imageUri = uri;
        }
        
        @Override
        public void onClick(View v) {
            selectTrigger();
        }
    }

    // The on-click listener for the ListView
    public class HorizontalItemClickListener implements AdapterView.OnItemClickListener {

        public View.OnClickListener[] listeners;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The modulo maps a position onto the listener array even if the adapter reports more
            // positions than there are groups. For example, with 4 listeners, position 6 calls
            // listener 2. The null view is ignored by TriggerItemClickListener.
            listeners[position % listeners.length].onClick(null);

            int item_width         = view.getWidth();
            // Centres the tapped item, assuming all items are equally wide. For example, width
            // 100, position 3 and parent width 400 give 300 + 50 - 200 = 150.
            int target_scroll_pos  = (item_width * position) + (item_width / 2) - (parent.getWidth() / 2);
            HorizontalListView hlv = (HorizontalListView)parent;
            hlv.scrollTo(target_scroll_pos);
        }

        public HorizontalItemClickListener(View.OnClickListener[] views) {
            listeners = views;
        }
    }

    public class TriggerOptionClickListener implements View.OnClickListener {

    	public JSONObject triggerData;

    	public TriggerOptionClickListener(JSONObject data) {
    		triggerData = data;
    	}

    	@Override
    	public void onClick(View view) {

    	    Intent intent = new Intent();
    	    intent.setClass(AddRuleWhenActivity.this, AddRuleWhenSetupActivity.class);
    	    Bundle bundle = new Bundle();
    	    // Stored before launching so that onActivityResult can return exactly the JSON of the
    	    // option that was tapped.
    	    selectedTriggerData = triggerData.toString();
    	    bundle.putString("trigger_data", selectedTriggerData);
    	    intent.putExtras(bundle);

    	    startActivityForResult(intent, REQUEST_SELECT_TRIGGER);
    	}

    }

    /**
     * Static wrappers used by messageHandler to reach the inherited progress-bar methods.
     */
    public static void showProgressBar2(AddRuleWhenActivity activity) {
    	activity.showProgressBar();
    }
    
    public static void hideProgressBar2(AddRuleWhenActivity activity) {
    	activity.hideProgressBar();
    }

    /**
     * Groups triggerList by template name, drops groups without an available model, and builds
     * three index-aligned arrays of icons, click listeners and tags. If at least one group
     * remains, it installs a new adapter and selects the first group. With no groups the previous
     * adapter stays in place.
     */
    public void populateTriggerList() {
        dataLock.lock();

    	HorizontalListView listview   = (HorizontalListView) findViewById(R.id.triggers);
    	ArrayList<Pair<String, JSONArray>> groupedTriggerList = doUpdateTriggerListThread.group_by_template_name(triggerList);
    	ArrayList<Bitmap> icons            = new ArrayList<Bitmap>();
    	ArrayList<View.OnClickListener> on_click_list   = new ArrayList<View.OnClickListener>();
    	ArrayList<String> icon_tags        = new ArrayList<String>();

    	for (int i = 0; i < groupedTriggerList.size(); i++) {
    		try {
    			String name = groupedTriggerList.get(i).first;
                JSONArray items = groupedTriggerList.get(i).second;
                
                // Skip items that there is no available models
                if (hasAvailableModel(items) == false)
                	continue;

                ArrayList<String> uriList = doUpdateTriggerListThread.get_image_uri_from_template_item(items);
				// An empty URI list throws here; the exception is caught and the whole group is
				// skipped.
				String uri = uriList.get(0);
				Bitmap bmp = ImageCache.getImage(uri);

                //
                // If there is no thumbnail available, use the default one
                //
                
				if (bmp == null)
					bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.dummy);
                
                // The three adds run only after every step that can throw has succeeded, which
                // keeps icons, listeners and tags at the same index for each group.
                icons.add(bmp);
                on_click_list.add(new TriggerItemClickListener(name, items, uri));
                icon_tags.add(name);
    		} catch (Exception e) {
			}
    	}

    	if (icons.size() > 0) {
	    	Bitmap[]   icon_array     = icons.toArray(new Bitmap[icons.size()]);
	    	View.OnClickListener[] on_click_array = on_click_list.toArray(new View.OnClickListener[on_click_list.size()]);
	    	String[]   tag_array      = icon_tags.toArray(new String[icon_tags.size()]);
	    	
	    	final CircularImageArrayAdapter adapter = new CircularImageArrayAdapter(this, R.layout.image_list_item_layout, icon_array, tag_array, true);
	
	    	listview.setAdapter(adapter);
	        listview.setOnItemClickListener(new HorizontalItemClickListener(on_click_array));
	    	
	        // Auto-selects the first group while dataLock is still held, which is the reentrant
	        // case.
	        on_click_array[0].onClick(null);    		
    	}
    	
        dataLock.unlock();
    }
    
    /**
     * Walks the entries in order and returns true at the first entry whose available_model_list
     * contains a model known to doUpdateDeviceListThread, or the literal "-1". A "Location" entry
     * returns false only if it is reached before such a match. An empty array gives false, and
     * malformed entries are skipped.
     */
    public boolean hasAvailableModel(JSONArray deviceList) {
    	for (int i = 0; i < deviceList.length(); i++) {
    		try {
    			JSONObject deviceItem = deviceList.getJSONObject(i);
    			
    			// Location type triggers are never offered
    			if (deviceItem.getString("template").equals("Location"))
    				return false;
    			
    			JSONArray templateModelList = deviceItem.getJSONArray("available_model_list");
    			boolean found = false;
    			
    			for (int j = 0; j < templateModelList.length(); j++) {
    				String templateModel = templateModelList.getString(j);
    				
    				if (doUpdateDeviceListThread.if_contain_model(templateModel) || templateModel.equalsIgnoreCase("-1")) {
    					found = true;
    					break;
    				}
    			}
    			
    			if (found == true)
    				return true;
    			
    		} catch (Exception e) {
    		}
    	}
    	
		return false;
    }

    /**
     *  Called when the trigger list has been updated
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // May be called off the main thread; sending a message moves the list refresh onto
        // messageHandler's thread.
        android.util.Log.wtf(logTag, "Got notified");
        messageHandler.sendEmptyMessage(MSG_UPDATE_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked. If no Intent comes back, the null data throws, the exception
        // is caught and this activity stays open.
        if (requestCode == REQUEST_SELECT_TRIGGER) {
        	try {
		        String device_id      = data.getStringExtra("selected_trigger_device_id");
		        String threshold      = data.getStringExtra("selected_trigger_threshold");
		        String duration       = data.getStringExtra("selected_trigger_duration");
		
		        Intent result_intent  = new Intent();
		        result_intent.putExtra("selected_trigger_device_id", device_id);
		        result_intent.putExtra("selected_trigger_threshold", threshold);
		        result_intent.putExtra("selected_trigger_duration", duration);
		
		        // The URI and trigger JSON come from this activity's own selection state, not from
		        // the returned Intent.
		        result_intent.putExtra("selected_trigger_image_uri", selectedImageUri);
		        result_intent.putExtra("selected_trigger_data", selectedTriggerData);
		        setResult(RESULT_OK, result_intent);
		
		        finish();
        	} catch (Exception e) {
        		
        	}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_add_rule_when);

        // Fill in the title bar
        SimpleNavigationBar nav_bar = (SimpleNavigationBar) findViewById(R.id.add_rule_when_navbar);
        nav_bar.initialize(this);
        nav_bar.setTitle(getString(R.string.SelectTrigger));
        nav_bar.enableBackButton();
        
        // Created without an explicit Looper, so messages are handled on the thread that ran
        // onCreate.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages are dropped if the handling thread has been interrupted.
                if (Thread.currentThread().isInterrupted()) return;

            	switch (msg.what) {
    			case MSG_SHOW_PROGRESS:
    				showProgressBar2(AddRuleWhenActivity.this);
    				break;
    			case MSG_UPDATE_LIST:
    				hideProgressBar2(AddRuleWhenActivity.this);
                    dataLock.lock();
                    // Only the reference swap is locked here; populateTriggerList takes the lock
                    // again on its own.
                    triggerList = doUpdateTriggerListThread.get_trigger_list();
                    dataLock.unlock();
                    populateTriggerList();
    				break;
    			}
            }
        };
        
        // The progress bar stays up until the first MSG_UPDATE_LIST hides it.
        messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        
        // Registered before fire_update so that the notification caused by this update reaches
        // this activity.
        doUpdateTriggerListThread.add_observer(this, null, null);
        doUpdateTriggerListThread.fire_update();
    }
    
    @Override
    public void onDestroy() {       
        // Unregistered so that later notifications no longer post into the handler of a destroyed
        // activity.
        doUpdateTriggerListThread.remove_observer(this);
        super.onDestroy();
    }
}
