/*
 * Shows a device's settings as an editable list of rows and posts the changed values back to the
 * server. onCreate starts doGetCameraSettingsThread with the Handler, which takes message 1 as the
 * loaded JSONArray; rebuildSettingsView parses that array into categories and settings, stacks one
 * row per supported setting, and lets addSettingRow create or reuse the widget for it. Each
 * editable widget is registered in paramList with a ChangeTracker that marks its title when the
 * user edits it. Rebuilds that keep params reuse those widgets, so edits and marks survive.
 * saveSettings and the API-call worker run off the UI thread and report through Handler messages
 * that drive the progress bar and dialogs.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.MultiSpinner.MultiSpinnerListener;
import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

import unnamed.SettingCategory;
import unnamed.SettingItem;

public class CameraSettingsActivity extends DialogActivity { 
	
	public final String logTag = "CameraSettings";

	/**
	 * Request code for the SearchWirelessActivity opened from the search row; onActivityResult
	 * applies the returned network only for this code.
	 */
	public static final int REQUEST_WIRELESS_LIST = 0;
	
	/**
	 * These codes start at 3 because the Handler also handles the literal codes 0 (show loading),
	 * 1 (settings loaded) and 2 (load failed), and they must not collide.
	 */
	public static final int API_CALL_LOADING = 3;
	public static final int API_CALL_DONE = 4;
	
	/**
	 * Sent by the saveSettings worker: LOADING before the POST, then exactly one of DONE or
	 * FAILED.
	 */
	public static final int UPDATE_SETTINGS_LOADING = 5;
	public static final int UPDATE_SETTINGS_DONE = 6;
	public static final int UPDATE_SETTINGS_FAILED = 7;

	/**
	 * Read from the launching intent's extras in onCreate; deviceName is replaced when the "name"
	 * text setting is saved, and is returned to the caller on success.
	 */
	public String 	deviceId 	= null;
	public String 	deviceName  = null;

	/**
	 * Created in onCreate on the UI thread, so messages posted from worker threads are handled on
	 * that thread, where views may be touched.
	 */
	public Handler handler = null;
	/**
	 * Held for every rebuildSettingsView; being reentrant lets the Handler hold it while replacing
	 * settingsArray and then call rebuildSettingsView, which locks again on the same thread.
	 */
	public ReentrantLock lock = new ReentrantLock(); 
	
	/**
	 * Raw settings as loaded; each rebuild parses it anew, and SpinnerSetting writes selected
	 * values back into it.
	 */
	public JSONArray settingsArray = new JSONArray();
	
	/**
	 * Implemented by every per-widget listener; saveSettings and the rebuild ask it whether a
	 * widget counts as edited.
	 */
	public interface ChangeTracker {
		boolean hasChanged();
	}
	
	/**
	 * Listener and tracker for a "range" setting. The seek bar's progress starts at 0 while the
	 * real value may be negative, so offset, the shift that moves the range to zero, is subtracted
	 * before the value is shown or stored.
	 */
	public class SeekBarSetting implements OnSeekBarChangeListener, ChangeTracker {
		public SeekBar 	seekBar;
		public TextView 	titleView;
		public TextView 	valueView;
		public String 		changedText;
		public int			offset;
		
		public SeekBarSetting(SeekBar seekBar, TextView tv, String text, int offset, TextView valueView) {
			this.seekBar = (SeekBar) seekBar;
			titleView = tv;
			this.valueView = valueView;
			changedText = text;
			this.offset = offset;
		}
		
		/**
		 * Changed means the title currently shows changedText, which the caller builds as the
		 * title plus " *", compared ignoring case; every tracker in this class uses this same
		 * test.
		 */
		public boolean hasChanged() {
			if (titleView.getText().toString().equalsIgnoreCase(changedText)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Used when a rebuild reuses the seek bar, so the same value label is placed beside it
		 * again.
		 */
		public TextView getValueView() {
			return valueView;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The real value is kept as a string tag, which saveSettings and get_setting_value
			// read. Example: a minimum of -5 gives offset 5, so progress 7 stores and shows "2".
			// fromUser is not checked, so a progress change made in code also marks the title.
			this.seekBar.setTag(String.valueOf(progress-offset));
			valueView.setText(String.valueOf(progress-offset));
			titleView.setText(changedText);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	}
	
	/**
	 * Tracker for a "text" setting; any edit, including setText from applyWifiSettings, marks the
	 * title through afterTextChanged.
	 */
	public class TextSetting implements TextWatcher, ChangeTracker {
		public EditText 	editText;
		public TextView 	titleView;
		public String 		changedText;
		
		public TextSetting(EditText edit, TextView tv, String text) {
			editText = (EditText) edit;
			titleView = tv;
			changedText = text;
		}
		
		public boolean hasChanged() {
			if (titleView.getText().toString().equalsIgnoreCase(changedText)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			titleView.setText(changedText);
		}
	}
	
	public class CheckBoxSetting implements OnCheckedChangeListener, ChangeTracker {
		public CheckBox 	checkBox;
		public TextView 	titleView;
		public String 		changedText;
		
		public CheckBoxSetting(CheckBox chk, TextView tv, String text) {
			checkBox = (CheckBox) chk;
			titleView = tv;
			changedText = text;
		}
		
		public boolean hasChanged() {
			if (titleView.getText().toString().equalsIgnoreCase(changedText)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			titleView.setText(changedText);
			
			// Making the box focusable just long enough to request focus pulls focus away from
			// whichever view held it, such as a text field being edited, then returns the box to
			// non-focusable.
			checkBox.setFocusable(true);
			checkBox.setFocusableInTouchMode(true);
			checkBox.requestFocus();
			checkBox.setFocusable(false);
			checkBox.setFocusableInTouchMode(false);
			
			// Rebuilds while keeping widgets, because the checked state chooses which extraFields
			// object applies, and that object can hide or reveal later rows.
			rebuildSettingsView(true);
		}
	}
	
	/**
	 * Tracker for a "select" setting. settingIndex is the setting id parsed as an integer and is
	 * used as the position of its object in settingsArray, so an id must equal its array position
	 * for the write-back to reach the right entry.
	 */
	public class SpinnerSetting implements OnItemSelectedListener, ChangeTracker {
		public int 		settingIndex;
		public String[] 	values;
		public Spinner 	spinner;
		public TextView 	titleView;
		public String 		changedText;
		
		/**
		 * Counts onItemSelected calls; the count stays with the spinner when a rebuild reuses it,
		 * so the initial-selection skip happens only once per spinner.
		 */
		public int selectCount = 0;
		
		public SpinnerSetting(int setting_id, String value[], Spinner spinner, TextView tv, String text) {
			settingIndex = setting_id;
			values = value;
			this.spinner = (Spinner) spinner;
			titleView = tv;
			changedText = text;
		}
		
		public boolean hasChanged() {
			if (titleView.getText().toString().equalsIgnoreCase(changedText)) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			// The tag holds the option value, not the shown text; saveSettings, get_setting_value
			// and later rebuilds read it.
			spinner.setTag(values[position]);
			
			try {					
				// Writing back keeps settingsArray in step, so the next parse in
				// rebuildSettingsView sees the chosen value; a failure here is ignored and only
				// the tag changes.
				settingsArray.getJSONObject(settingIndex).put("value", values[position]);
			} 
			catch (Exception ex) {
				
			}
			
			// the first call comes from the initial selection, not from the user
			if (selectCount > 0) {
				titleView.setText(changedText);
				
				spinner.setFocusable(true);
				spinner.setFocusableInTouchMode(true);
				spinner.requestFocus();
				spinner.setFocusable(false);
				spinner.setFocusableInTouchMode(false);
				
				// Rebuilds because the selected value chooses which extraFields object applies,
				// which can hide or show other rows.
				rebuildSettingsView(true);
			}
			
			selectCount++;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

		/**
		 * Returns the option values in spinner order; applyWifiSettings searches them for the
		 * position to select.
		 */
		public static String[] getItems(SpinnerSetting obj) {
			return obj.values;
		}
	}

	/**
	 * Tracker for a "button_group" multi-choice spinner. checked mirrors the current selection,
	 * conflictJson maps an option value to the values it excludes, and selectionOrder records
	 * indices in the order they were checked, which decides which pick the selection limit drops.
	 */
	public class MultiSpinnerSetting implements MultiSpinnerListener, ChangeTracker {
		public MultiSpinner spinner;
		public TextView 	titleView;
		public String 		changedText;
		
		public String[]  values;
		public String    conflictJson;
		public boolean[] checked;
		public int maxSelection;
		
		public int selectCount = 0;
		
		public List<Integer> selectionOrder = new ArrayList<Integer>();
		
		public MultiSpinnerSetting(String[] value, MultiSpinner spinner, TextView tv, String text, String json, boolean[] checked, int maxSelection) {
			values = value;
			this.spinner = (MultiSpinner) spinner;
			titleView = tv;
			changedText = text;
			
			conflictJson = json;
			this.checked = checked;
			this.maxSelection = maxSelection;
			
			// Seeds the order with the initially checked indices in ascending index order, so the
			// lowest index counts as the oldest pick.
			selectionOrder.clear();
			
			for (int i=0;i<checked.length;i++) {
				if(checked[i]) {
					// add these to stack
					selectionOrder.add(i);
				}
			}
		}
	
		public boolean hasChanged() {
			if (titleView.getText().toString().equalsIgnoreCase(changedText)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Reads the entry named key from the JSON text in data and splits it into plain values.
		 * Example: for data {"a":["b","c"]} and key "a", getString gives ["b","c"], splitting on
		 * commas gives ["b" and "c"], and stripping brackets and quotes leaves b and c. A missing
		 * key or malformed JSON gives null.
		 */
		public String[] parseSelectedKeys(String data, String key) {
			
			String json = data;
			
			try
			{
				JSONObject obj = new JSONObject(json);
				
				String res = obj.getString(key);
		
			    String values[] = res.split(",");
			    
			    for(int i=0; i<values.length; i++) {
			    	values[i] = values[i].replace('[', '"');
			    	values[i] = values[i].replace(']', '"');
			    	values[i] = values[i].replaceAll("\"","");
			    }
			    
			    return values;
			    
			} 
			catch (JSONException e) 
			{
				
			}
			
			return null;
		}
	
		@Override
		public void onItemsSelected(boolean[] selected) {
			
			// whoChanged ends as the last index whose state differs from checked, and whoChecked
			// counts every selected item before conflicts are removed; checked is brought in line
			// as the loop runs.
			int whoChanged=-1;
			int whoChecked=0;
			
			for (int i=0; i<selected.length; i++) {
				if(selected[i] != checked[i]) {
					whoChanged = i;
					checked[i] = selected[i];
				}
				
				if(selected[i])
					whoChecked++;
			}
			
			// Only a newly checked item is recorded and tested for conflicts; unchecking leaves
			// selectionOrder as it is.
			if(whoChanged >= 0 && selected[whoChanged]) {
				selectionOrder.add(whoChanged);
				
				// uncheck the items that conflict with the newly checked one
				String res[] = parseSelectedKeys(conflictJson, values[whoChanged]);
				if(res != null) {
					
					// For each excluded value, only the first option whose value matches, ignoring
					// case, is cleared in both arrays and in the spinner.
					for (int i = 0; i<res.length; i++) {
						for (int j = 0; j<values.length; j++) {
							if( values[j].equalsIgnoreCase(res[i]) ) {
								if( selected[j] ) {
									selected[j] = false;
									checked[j] = false;
									spinner.SetItemState(j, false);
								}
								break;
							}
						}
					}
				}
			}
			
			
			if(whoChecked > maxSelection) {
				// uncheck an earlier pick to stay within the limit
				int last = selectionOrder.get(Math.max(0, selectionOrder.size()-1-maxSelection));
				selected[last] = false;
				checked[last] = false;
				spinner.SetItemState(last, false);
			}
			
			// Joins the selected values with commas into the tag that saveSettings splits; str
			// stays the "" literal until the first append, so the identity test finds the first
			// item, and with nothing selected the tag is that same empty literal.
			String str = "";
			for (int i=0; i<selected.length; i++) {
				if(selected[i]) {
					if (str=="")
			    		str += values[i];
			    	else
			    		str += "," +values[i];
				}
				
			}
			
			
			spinner.setTag(str);
			
			// Same first-call rule as SpinnerSetting, but no rebuild follows, so a group choice
			// never changes which rows are shown.
			if (selectCount > 0) {
				titleView.setText(changedText);
				
				spinner.setFocusable(true);
				spinner.setFocusableInTouchMode(true);
				spinner.requestFocus();
				spinner.setFocusable(false);
				spinner.setFocusableInTouchMode(false);
			}
			
			selectCount++;
		}
	}

	/**
	 * Adapter for select spinners built on spinner_item_layout; only the closed view is altered.
	 */
	public class SpinnerAdapter extends ArrayAdapter<CharSequence> {

	    public SpinnerAdapter(Context context, CharSequence[] objects) {
	        super(context, R.layout.spinner_item_layout, objects);
	    }

	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
	        
	        return tv;
	    }

	    /**
	     * The closed spinner shows the option text followed by " > " in black, while the drop-down
	     * list keeps the plain text.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        TextView tv = (TextView) super.getView(position, convertView, parent);
	        tv.setText(tv.getText() + " > ");
	        tv.setTextColor(Color.BLACK);
	        return tv;
	    }
	}
	
	public class WebPageListener implements OnTouchListener {
		public String obj_url;
		
		public WebPageListener(String url) {
			obj_url = url;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {        
			// Returning true for every event, ACTION_DOWN included, keeps the gesture on this row
			// so its ACTION_UP arrives here.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:				
				// pass the url to web activity and let it open
				Intent mIntent = new Intent();
				mIntent.setClass(CameraSettingsActivity.this, WebActivity.class);
				
				Bundle data_bundle = new Bundle();
				// The key is joined with "&", relying on the URL already carrying a query; the
				// ext_page branch builds it with "?camera_index=".
				data_bundle.putString("URL", obj_url + "&api_key=" + UserData.get_api_key());
				
				mIntent.putExtras(data_bundle);
				CameraSettingsActivity.this.startActivity(mIntent);
				break;
			default:
				break;
			}
			return true;
		}
	}
	
	/**
	 * Touch listener for a "button" row: on lift it builds the request URL, asks for confirmation
	 * and, on Yes, calls the API on a worker thread, reporting through API_CALL_LOADING and
	 * API_CALL_DONE. keys names settings whose current values are appended as query parameters.
	 */
	public class ApiActionListener implements OnTouchListener {
		public String     apiUrl;
		public String     resultUrl = "";
		public String 	   warning;
		public String[]   keys;
		public String     title;
		
		/**
		 * title receives type, which the button branch fills with the button text; it prefixes the
		 * success and failure messages.
		 */
		public ApiActionListener(String type, String url, String warn, String api_url, String keys[]) {
			warning = warn;
			this.keys = keys;	
			apiUrl = api_url;
			title = type;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {        
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:		
				
				// A "?" after the first character means the URL already has a query, so the key is
				// joined with "&"; otherwise it starts the query.
				if( apiUrl.indexOf("?") > 0) {
					resultUrl = apiUrl + 
							"&api_key=" + UserData.get_api_key();
				}
				else {
					resultUrl = apiUrl + 
							"?api_key=" + UserData.get_api_key();
				}
				
				
				if(keys != null) {
					for (int i = 0; i<keys.length; i++) {
						// Values come from the live widgets through get_setting_value, so unsaved
						// edits are sent, URL-encoded before being appended as key=value.
						String val = get_setting_value(keys[i]);
						
						val = URLEncoder.encode(val);
						resultUrl = resultUrl + "&" + keys[i] + "=" + val;
					}
				}
				
				try {
					new AlertDialog.Builder(CameraSettingsActivity.this) 
					.setTitle("")
					.setMessage(warning)
					.setPositiveButton(CameraSettingsActivity.this.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							
							Runnable update_api = new Runnable() {
								@Override
								public void run() {
									// Reads the URL this listener built on the touch that opened
									// the dialog.
									String resultUrl = getResultUrl(ApiActionListener.this);
									
									
									String succeedMessage = getTitle(ApiActionListener.this) + " " + CameraSettingsActivity.this.getResources().getString(R.string.Succeed);
									String failMessage    = getTitle(ApiActionListener.this) + " " + CameraSettingsActivity.this.getResources().getString(R.string.Failed);
										
									// Shows the progress bar before the blocking GET.
									handler.sendEmptyMessage(API_CALL_LOADING);
												
									Message ResultMessage = new Message();
									ResultMessage.what = API_CALL_DONE;
									// Failure is the default; it is replaced only when the trimmed
									// reply is "1", so an exception or any other reply reports
									// failure.
									ResultMessage.obj = failMessage;
									
									try {
										final String NotifyResult = (String) HttpClient.HTTPGet(resultUrl, 5000, 50000, new String());
										if ( NotifyResult.trim().equalsIgnoreCase("1") ) {
											ResultMessage.obj = succeedMessage;
										}
									} 
									catch (Exception e) {

									}
									// Always sent, so the progress bar is hidden and a result
									// dialog is shown whatever happened.
									handler.sendMessage(ResultMessage);
									
								}
							};
							
							(new Thread(update_api)).start();
							
						}
					})
					.setNegativeButton(CameraSettingsActivity.this.getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							
						}
					})
					.show();
				} catch (Exception e) {
					
					
				}
				
				break;
			default:
				break;
			}
			return true;
		}

		public static String getResultUrl(ApiActionListener obj) {
			return obj.resultUrl;
		}

		public static String getTitle(ApiActionListener obj) {
			return obj.title;
		}
	}
	
	/**
	 * Links a setting key to its live widget and tracker; entries outlive rebuilds that keep
	 * params, so the same widget, with the user's edits, is placed into each new row.
	 */
	public class ParamItem {
		public String key;
		public View widget;
		public ChangeTracker 	tracker;
		public ParamItem() {
			widget = null;
			tracker = null;
		}
	}
	/**
	 * Tracked settings, one entry per key compared ignoring case; cleared only by a rebuild that
	 * does not keep params.
	 */
	public List<ParamItem> paramList = Collections.synchronizedList( new ArrayList<ParamItem>() );
	
	/**
	 * Setting keys, not values, of the wireless group's ssid, encrypt, algorithm, channel and
	 * password fields, recorded during rebuildSettingsView so applyWifiSettings can find those
	 * widgets.
	 */
	public String wifiSsid      = null;
	public String wifiEncrypt   = null;
	public String wifiAlgorithm = null;
	public String wifiChannel   = null;
	public String wifiPassword  = null;
	/**
	 * Set by applyWifiSettings; from then on saveSettings sends every tracked key containing
	 * "wireless" even when its title is not marked.
	 */
	public boolean wifiUpdated  = false;
	
	/**
	 * extraFields objects chosen by the current checkbox and select values during the rebuild in
	 * progress; a setting whose field maps to "hide" in any of them is left out.
	 */
	public List<JSONObject> additionalFields = Collections.synchronizedList( new ArrayList<JSONObject>() );
	
	/**
	 * Types addSettingRow can build; the rebuild skips settings of any other type.
	 */
	public final String[] supportedTypes = {
		"range", "readonly_text", "text", "checkbox", "select", "button_group", "button", "ext_page"
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_camera_settings);

		SimpleNavigationBar nav_bar = (SimpleNavigationBar) findViewById(R.id.camera_settings_navbar);
		
		nav_bar.initialize(this);
		nav_bar.setTitle(getString(R.string.Settings));
		nav_bar.enableCancelButton();
		
		// The launching intent must carry the device_id and device_name extras.
		Bundle bundle = getIntent().getExtras();
		deviceId = bundle.getString("device_id");
		deviceName = bundle.getString("device_name");
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Drops messages that arrive once the activity is finishing, so no dialog opens
				// over a closing screen.
				if(Thread.currentThread().isInterrupted() || isFinishing())
				    return;

				switch(msg.what) {
				case 0: 
					showLoadingProgress(CameraSettingsActivity.this);
					break;
				case 1:
					hideLoadingProgress(CameraSettingsActivity.this);
					
					// Replaces the settings under the lock and rebuilds with false, which clears
					// paramList so every widget is created from the loaded values.
					lock.lock();
					settingsArray = (JSONArray) msg.obj;
					rebuildSettingsView(false);
					lock.unlock();
					
					break;
				case 2:
					// Code 2 only hides the bar and shows the no-internet message; no rows are
					// built.
					hideProgressOnLoginError(CameraSettingsActivity.this);
				    
				    Dialog.infoDialog
					(getResources().getString(R.string.LoginFailedDueToNoInternet),
							CameraSettingsActivity.this);

					break;
				case API_CALL_LOADING:
					showApiCallProgress(CameraSettingsActivity.this);
					break;
				case API_CALL_DONE:
					hideProgressShowResult(CameraSettingsActivity.this);
					
					AlertDialog.Builder ResultMessage = new AlertDialog.Builder(CameraSettingsActivity.this);
					ResultMessage.setTitle(getResources().getString(R.string.Result));
					ResultMessage.setPositiveButton(getResources().getString(R.string.OK), null);
					ResultMessage.setMessage( (String)msg.obj );
					ResultMessage.show();
					
					break;
					
				case UPDATE_SETTINGS_LOADING:
					showUpdateProgress(CameraSettingsActivity.this);
					break;
					
				case UPDATE_SETTINGS_DONE: {
					hideProgressOnUpdateDone(CameraSettingsActivity.this);
					
					// Returns the possibly renamed device name to the caller with RESULT_OK and
					// closes the screen.
					Intent returnIntent = new Intent();
		    		returnIntent.putExtra("device_name", deviceName);
		    		
		    		setResult(RESULT_OK, returnIntent);
					finish();
					
					break; }
				
				case UPDATE_SETTINGS_FAILED:
					hideProgressOnUpdateFailed(CameraSettingsActivity.this);
					// A failed save keeps the screen open with the user's edits, so Done can be
					// tapped again.
					new AlertDialog.Builder(CameraSettingsActivity.this)
					.setMessage(getResources().getString(R.string.UpdateSettingsFailed))
					.setPositiveButton(getResources().getString(R.string.OK), 
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									
							}
							})
					.show();
				 
					break;
				default:
					break;
				}
			}
		};
		
		// Starts loading the settings for deviceId with this handler; no rows exist until message
		// 1 arrives.
		doGetCameraSettingsThread get_settings_thread = new doGetCameraSettingsThread(handler, deviceId);
		get_settings_thread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

			super.onActivityResult(requestCode, resultCode, data);
                    
			// Only the wireless search result is handled and resultCode is not checked; null data
			// or a missing extra throws, and the catch leaves every setting as it was.
			switch(requestCode) { 
				case (REQUEST_WIRELESS_LIST) : { 
                    	try {
                    		String ssid      = data.getStringExtra("ssid");
                        	String encrypt   = data.getStringExtra("encrypt");
                        	String algorithm = data.getStringExtra("algorithm");
                        	String channel   = data.getStringExtra("channel");
                        	String strength  = data.getStringExtra("strength");
                        	
                        	// An empty SSID is ignored; this break leaves the switch.
                        	if(ssid.length() <= 0)
                        		break;
                        
                        	applyWifiSettings(ssid, encrypt, algorithm, channel, strength);
                    	
                    	}
                    	catch (Exception ex) {
                    		
                    	}
				}
			}
		
	}
	
	/**
	 * Each of these static helpers shows or hides the given activity's progress bar for one
	 * Handler message code.
	 */
	public static void showLoadingProgress(CameraSettingsActivity obj) {
		obj.showProgressBar();
	}
	
	public static void hideLoadingProgress(CameraSettingsActivity obj) {
		obj.hideProgressBar();
	}
	
	public static void hideProgressOnLoginError(CameraSettingsActivity obj) {
		obj.hideProgressBar();
	}
	
	public static void showApiCallProgress(CameraSettingsActivity obj) {
		obj.showProgressBar();
	}
	
	public static void hideProgressShowResult(CameraSettingsActivity obj) {
		obj.hideProgressBar();
	}
	
	public static void showUpdateProgress(CameraSettingsActivity obj) {
		obj.showProgressBar();
	}
	
	public static void hideProgressOnUpdateDone(CameraSettingsActivity obj) {
		obj.hideProgressBar();
	}
	
	public static void hideProgressOnUpdateFailed(CameraSettingsActivity obj) {
		obj.hideProgressBar();
	}

	
	/**
	 * Fills one row with a title on the left and, by setting.type, a widget on the right, then
	 * registers the setting in paramList. nextId is the next id for widgets that other views are
	 * placed against; it rises only for range rows and is returned for the next call. enabled is
	 * the caller's keep_params. For tracked types, a key already in paramList means its widget is
	 * reused, so a rebuild moves the same widget into the new row.
	 */
	public int addSettingRow(SettingItem setting, RelativeLayout settingRow, int text_width, int row_height, int nextId, boolean enabled) {
	    
	    Log.wtf("CameraSettings", setting.title);
	    
	    RelativeLayout.LayoutParams row_params;
	    RelativeLayout.LayoutParams row_params_text;
		
		ParamItem param = new ParamItem();
		param.key = setting.key;
		param.widget = null;
		
		row_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
	
		row_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		row_params.addRule(RelativeLayout.CENTER_VERTICAL);
		row_params.leftMargin = 10;
		
		
		TextView tv = new TextView(this);
		tv.setTextSize(14.0f);
		String text = setting.title;
	    tv.setText(text);
	    tv.setTextColor(Color.BLACK);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    
	    tv.setLayoutParams(row_params);
	    
	    // The title needs an id because readonly_text and button_group widgets are placed RIGHT_OF
	    // it.
	    tv.setId(Utility.generateViewId());
	    
	    settingRow.addView(tv);
	    
	    row_params_text = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
	    row_params_text.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    row_params_text.addRule(RelativeLayout.CENTER_VERTICAL);
	    
	    row_params_text.rightMargin = 30;
	    
	    // a trailing " *" on the title marks a changed setting
	    String original_text = text + " *";
		
		if(setting.type.equalsIgnoreCase("range")) {
			ParamItem old_param = findParamByKey(param.key);
			SeekBar setting_range_sb;
			boolean is_new = false;
			
			if(old_param != null) {
				Log.wtf("CameraSettings", "Use old param for : " + param.key);
				setting_range_sb = (SeekBar) old_param.widget;
			}
			else {
				Log.wtf("CameraSettings", "Use new param for : " + param.key);
				setting_range_sb = new SeekBar(this);
				is_new = true;
			}
			
			// Example: minValue -5, maxValue 5 and value 0 give increment 5, max 10 and position
			// 5, shown as 0. A reused seek bar keeps its current progress instead of the loaded
			// value. An unparsable number returns early, leaving the row with only its title.
			int range_increment = 0;
			int range_max = 0;
			int current_position = 0;
			
			try {
				int min_range = Integer.parseInt(setting.minValue);
				int max_range = Integer.parseInt(setting.maxValue);
				
				// shift negative ranges so the seek bar starts at zero
				if(min_range < 0)
					range_increment = -min_range;
				
				
				
				range_max = max_range + range_increment;
				
				
				if(is_new)
					current_position = Integer.parseInt(setting.value) + range_increment;
				else
					current_position = setting_range_sb.getProgress();
			} catch (Exception ex) {
				return nextId;
			}
		    
			// The bar is a third of the shorter screen side wide and gets nextId so the value
			// label can sit LEFT_OF it.
			row_params_text.width = text_width;
			
			setting_range_sb.setId(nextId);
		    
			setting_range_sb.setLayoutParams(row_params_text);
		
			setting_range_sb.setProgress(current_position);
			setting_range_sb.setMax(range_max);
			
			// Fresh params, 50 wide, for the value label to the left of the bar.
			row_params_text = new RelativeLayout.LayoutParams(
					50, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		    
			SeekBarSetting sb_focus = null;
			TextView  range_text_view = null;
		    
			if(is_new) {
				range_text_view = new TextView(this);
				sb_focus = new SeekBarSetting(setting_range_sb, tv, original_text, range_increment, range_text_view);
				setting_range_sb.setOnSeekBarChangeListener(sb_focus);
			}
			else {
				// A reused bar keeps its label and listener; since every rebuild creates a new
				// title view, the title is marked again here if it was edited before.
				range_text_view = ((SeekBarSetting)(old_param.tracker)).getValueView();
				
				if( ((SeekBarSetting)(old_param.tracker)).hasChanged() ) {
					tv.setText(original_text);
				}
			}
		    	
		    // A reused widget must leave its old row first, as Android refuses to add a view that
		    // still has a parent.
		    detachFromParent(setting_range_sb);
		    
		    settingRow.addView(setting_range_sb);
		    
		    row_params_text.addRule(RelativeLayout.CENTER_VERTICAL);
		    row_params_text.addRule(RelativeLayout.LEFT_OF, nextId);
		    
		    row_params_text.rightMargin = 5;
		    
		    range_text_view.setLayoutParams(row_params_text);
		    
		    range_text_view.setText( String.valueOf(current_position - range_increment) );
		    
		    detachFromParent(range_text_view);
		    
		    settingRow.addView(range_text_view);
		    
		    nextId++;
	    
		    // The tag holds the real value, so saveSettings has one to send even before the
		    // listener fires.
		    setting_range_sb.setTag( String.valueOf(current_position - range_increment) );
		    
		    // Only a new widget fills param; a reused one leaves it empty, and the duplicate-key
		    // check at the end keeps the existing entry.
		    if( is_new ) {
		    	param.widget = setting_range_sb;
		    	param.tracker = sb_focus;
		    }
		}
		else if(setting.type.equalsIgnoreCase("readonly_text")) {
			// The value is plain text; param is stored with no widget or tracker, so saveSettings
			// skips it.
			TextView setting_text = new TextView(this);
			setting_text.setTextSize(15.0f);
		    text = setting.value;
		    setting_text.setText(text);
		    setting_text.setTextColor(Color.BLACK);
		    setting_text.setGravity(Gravity.RIGHT);
		    
		    // With an empty title the value is centred in the row rather than placed at the right.
		    if(tv.getText().length() == 0) {
		    	row_params_text = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	
		    	row_params_text.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    row_params_text.addRule(RelativeLayout.CENTER_VERTICAL);
			    
			    setting_text.setGravity(Gravity.CENTER_VERTICAL);
		    }
		    
		    row_params_text.addRule(RelativeLayout.RIGHT_OF, tv.getId());
		    
		    // Values of up to 8 characters get the fixed width; longer ones size to their content.
		    if(setting.value.length() <= 8)
		    	row_params_text.width = text_width;
		    
		    setting_text.setLayoutParams(row_params_text);
		    
		    settingRow.addView(setting_text);
		}
		else if(setting.type.equalsIgnoreCase("text")) {

		    EditText setting_text;
		    
		    ParamItem old_param = findParamByKey(param.key);
			boolean is_new = false;
			
			
			if(old_param != null) {
				Log.wtf("CameraSettings", "Use old param for : " + param.key);
				setting_text = (EditText) old_param.widget;
			}
			else {
				Log.wtf("CameraSettings", "Use new param for : " + param.key);
				setting_text = new EditText(this);
				is_new = true;
			}
		    
		    if(setting.inputType.equalsIgnoreCase("password")) {
				setting_text.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    }
		    
		    setting_text.setTextColor(Color.DKGRAY);
		    setting_text.setTextSize(15.0f);
		    
		    // Only a new field is filled from the loaded value; a reused one keeps the user's
		    // text.
		    if( is_new )
		    	setting_text.setText(setting.value);
		    
		    
		    // The width follows the current text, so text the user lengthened past 8 characters
		    // sizes to content.
		    if(setting_text.getText().length() <= 8)
		    	row_params_text.width = text_width;
		    
		    setting_text.setGravity(Gravity.RIGHT);		 
		    
		    setting_text.setLayoutParams(row_params_text);
		    
		    TextSetting edit_focus = null;
		    
		    if( is_new ) {
		    	edit_focus = new TextSetting(setting_text, tv, original_text);
		    	setting_text.addTextChangedListener(edit_focus);
		    }
		    else {
		    	if( old_param.tracker.hasChanged() ) {
		    		tv.setText(original_text);
		    	}
		    }
		    

		    detachFromParent(setting_text);
		    
	    	settingRow.addView(setting_text);
	    	
	    	if( is_new ) {
		    	param.widget = setting_text;
		    	param.tracker = edit_focus;
	    	}
		}
		else if(setting.type.equalsIgnoreCase("checkbox")) {
			CheckBox setting_chkbox;
			boolean is_new = false;
			
			ParamItem old_param = findParamByKey(param.key);
			
			if(old_param != null) {
				Log.wtf("CameraSettings", "Use old param for : " + param.key);
				setting_chkbox = (CheckBox) old_param.widget;
			}
			else {
				Log.wtf("CameraSettings", "Use new param for : " + param.key);
				setting_chkbox = new CheckBox(this);
				is_new = true;
			}

			setting_chkbox.setLayoutParams(row_params_text);
			setting_chkbox.setBackgroundColor(Color.WHITE);
			
			// changed holds the checked state as 0 or 1 and is used below as the key of the
			// extraFields object in effect.
			int changed = 0;
			
			if(is_new) {
				if( setting.value.equalsIgnoreCase("1") ) {
					setting_chkbox.setChecked(true);
					changed = 1;
				}
				else 
					setting_chkbox.setChecked(false);
			}
			else {
				// A reused box keeps its current state, so the chosen object follows the user's
				// click, not the loaded value.
				if( setting_chkbox.isChecked() )
					changed = 1;
			}
			

			CheckBoxSetting chkbox_focus = null;
			
			if(is_new) {
				chkbox_focus = new CheckBoxSetting(setting_chkbox, tv, original_text);
				setting_chkbox.setOnCheckedChangeListener(chkbox_focus);
			}
			else {
				if(old_param.tracker.hasChanged()) {
					tv.setText(original_text);
				}
			}
			
			detachFromParent(setting_chkbox);
			
			settingRow.addView(setting_chkbox);
			
	    	if( is_new ) {
		    	param.widget = setting_chkbox;
		    	param.tracker = chkbox_focus;
	    	}
	    	
	    	// Example: a checked box adds extraFields.getJSONObject("1"), which can mark later
	    	// fields "hide"; a missing key is only logged.
	    	if(setting.extraFields != null) {
	    		try {
	    			Log.wtf("CameraSettings", "additional field for checkbox, key is " + String.valueOf(changed));
	    			
	    			JSONObject juObj = setting.extraFields.getJSONObject(String.valueOf(changed));
	    	    	
	    			Log.wtf("CameraSettings", "json object is : " + juObj.toString());
	    			
	    	    	additionalFields.add(juObj);
	    		}
	    		catch (Exception ex) {
	    			Log.wtf("UpdateParam", "failed to add additional for checkbox");
	    		}
	    		
	    	}
		}
		else if(setting.type.equalsIgnoreCase("select")) {
		    
			// Any option text longer than 15 characters switches the row to a taller two-line
			// layout.
			boolean text_too_long_flag = false;
			
			for(int k=0; k<setting.optionTexts.length; k++) {
				if(setting.optionTexts[k].length() > 15) {
					text_too_long_flag = true;
					break;
				}
			}
			
			// long option texts: put the title on top and the spinner below it
			if(text_too_long_flag) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) settingRow.getLayoutParams();
				
				// Grows the row by a third of the normal height; addRule with 0 below removes a
				// rule set earlier.
				params.height += row_height / 3;
				
				settingRow.setLayoutParams(params);
				
				params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
				params.topMargin = 20;
				
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setLayoutParams(params);
				
				row_params_text.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				row_params_text.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				row_params_text.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				row_params_text.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				
				row_params_text.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			
			Spinner setting_spinner;
			boolean is_new = false;
			ParamItem old_param = findParamByKey(param.key);		
			
			if(old_param != null) {
				Log.wtf("CameraSettings", "Use old param for : " + param.key);
				setting_spinner = (Spinner) old_param.widget;
			}
			else {
				Log.wtf("CameraSettings", "Use new param for : " + param.key);
				setting_spinner = new Spinner(this);
				is_new = true;
			}
			
			row_params_text.rightMargin = 0;
			
			setting_spinner.setLayoutParams(row_params_text);
			
			int setting_value_pkey = 0;
			
			CharSequence[] value_text = new CharSequence[setting.optionTexts.length];
			
			for (int i=0; i<setting.optionTexts.length; i++)
				value_text[i] = setting.optionTexts[i];
		    
		    ArrayAdapter<CharSequence> adapter = new SpinnerAdapter(CameraSettingsActivity.this, value_text);
			
		    // A reused spinner starts from its tag, the user's last choice, instead of the loaded
		    // value; with no match the first option is selected.
		    String original_value = setting.value;
		    
		    if(!is_new)
		    	original_value = (String) setting_spinner.getTag();
		    
		    for (int j=0; j<setting.optionValues.length; j++) {
				if( setting.optionValues[j].equalsIgnoreCase(original_value) ) {
					setting_value_pkey = j;
					break;
				}
			}
		    
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			SpinnerSetting spin_focus = null;
			
			if(is_new) {
				setting_spinner.setAdapter(adapter);
				spin_focus = new SpinnerSetting(Integer.parseInt(setting.id), setting.optionValues, setting_spinner, tv, original_text);
		    	setting_spinner.setOnItemSelectedListener(spin_focus);
		    	
		    	// Since enabled is keep_params, a spinner first created by a rebuild that keeps
		    	// widgets, such as one on a row revealed by another choice, is marked changed at
		    	// once and will be saved.
		    	if( enabled )
		    		tv.setText(original_text);
			}
			else {
				if(old_param.tracker.hasChanged()) {
					tv.setText(original_text);
				}
			}
			
			
			setting_spinner.setSelection(setting_value_pkey);
			// The tag is set here so a value exists before the listener first fires.
			setting_spinner.setTag( setting.optionValues[setting_value_pkey] );
			
			detachFromParent(setting_spinner);
			
			settingRow.addView(setting_spinner);
			
	    	if( is_new ) {
		    	param.widget = setting_spinner;
		    	param.tracker = spin_focus;
	    	}
	    	
	    	// Example: with selected option value "auto", extraFields.getJSONObject("auto") is
	    	// added, and later fields it marks "hide" are skipped.
	    	if(setting.extraFields != null) {
        		try {
        			Log.wtf("CameraSettings", "additional field for select, key is " + setting.optionValues[setting_value_pkey]);
        			
        			JSONObject juObj = setting.extraFields.getJSONObject( setting.optionValues[setting_value_pkey] );
        	    	
        			Log.wtf("CameraSettings", "json object is : " + juObj.toString());
        			
        	    	additionalFields.add(juObj);
        		}
        		catch (Exception ex) {
        			Log.wtf("CameraSettings", "failed to add additional for select");
        		}
        		
        	}
	    	
		}
		else if(setting.type.equalsIgnoreCase("button")) {
		    
			final String  executeWarning = getResources().getString(R.string.AreYouSureToDo) + " " + setting.title + " ?";
			final String   api_url_final = GalmevelAPI.get_site_root() + "/" + setting.path + "?camera_index=" + deviceId;
			final String       api_title = setting.buttonText;
			final String resultProcessURL = setting.resultUrl;
			
			
			String[] settingKeys = null;
			
			// Turns paramKeys into a String array; any failure, such as missing paramKeys, leaves
			// null and no values are appended.
			try {
				settingKeys = new String[setting.paramKeys.length()];
			
			    for(int i=0;i<setting.paramKeys.length();i++) {
			    	settingKeys[i] = setting.paramKeys.getString(i);
			    }
			}
			catch (Exception ex) {
				settingKeys = null;
			}
			
		    TextView setting_text = new TextView(this);
			setting_text.setTextSize(15.0f);
			
			setting_text.setText(api_title);
			
		    setting_text.setTextColor(Color.BLACK);
		    setting_text.setGravity(Gravity.RIGHT);
		    
		    
		    if(setting.value.length() <= 8)
		    	row_params_text.width = text_width;
		    
		    setting_text.setLayoutParams(row_params_text);
		    
		    settingRow.addView(setting_text);
		    
		    // A touch anywhere on the row starts the call; param is cleared so the row is neither
		    // tracked nor saved.
		    settingRow.setOnTouchListener( new ApiActionListener(api_title, resultProcessURL, executeWarning, api_url_final, settingKeys) );
		    
		    param = null;
		}
		else if(setting.type.equalsIgnoreCase("ext_page")) {
			// Unlike the button URL, this one carries the user's language as a path segment.
			String url = GalmevelAPI.get_site_root() + "/" + 
					UserData.get_language() + "/" + setting.path + "?camera_index=" + deviceId;
			
		    RelativeLayout.LayoutParams some_text_lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		    
		    some_text_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			some_text_lp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			tv.setLayoutParams(some_text_lp);
			
			settingRow.setOnTouchListener( new WebPageListener(url) );
			
			param = null;
		}
		else if(setting.type.equalsIgnoreCase("button_group")) {
			
			MultiSpinner setting_spinner;
			boolean is_new = false;
			
			ParamItem old_param = findParamByKey(param.key);
			
			if(old_param != null) {
				Log.wtf("CameraSettings", "Use old param for : " + param.key);
				setting_spinner = (MultiSpinner) old_param.widget;
			}
			else {
				Log.wtf("CameraSettings", "Use new param for : " + param.key);
				setting_spinner = new MultiSpinner(this);
				is_new = true;
			}
			
			row_params_text.addRule(RelativeLayout.RIGHT_OF, tv.getId());
			setting_spinner.setLayoutParams(row_params_text);
			
			boolean[] checked = new boolean[setting.optionTexts.length];
			
			List<String> items = new ArrayList<String>();
			
			items.clear();
			
			for (int i=0; i<setting.optionTexts.length; i++) {
				checked[i] = false;
				items.add(setting.optionTexts[i]);
			}
				
			String show_value = "";
		    
		    String origin_show_value    = setting.value;
		    
		    // Example: value ["a","b"] splits into ["a" and "b"], which lose brackets and quotes
		    // to a and b; options with those values are checked and their texts joined with ", "
		    // as the shown text.
		    String selected_param_key[] = origin_show_value.split(",");
		    
		    for(int i=0; i<selected_param_key.length; i++) {
		    	String token = selected_param_key[i];
		    	token = token.replace('[', '"');
		    	token = token.replace(']', '"');
		    	token = token.replaceAll("\"","");
		    	selected_param_key[i] = token;
		    }
			
			
			for(int i=0; i<setting.optionValues.length; i++) {
		    	for(int j=0;j<selected_param_key.length;j++) {
		    		if( setting.optionValues[i].equalsIgnoreCase(selected_param_key[j]) ) {
		    			checked[i] = true;
		    			
		    			if(show_value == "")
			    			show_value += setting.optionTexts[i];
			    		else
			    			show_value += ", " + setting.optionTexts[i];
			    		
		    			break;
		    		}
		    	}
		    }
		
			
			MultiSpinnerSetting spin_focus = null;
			
			// Only a new spinner receives its items and listener; a reused one keeps its own
			// selection and tag.
			if(is_new) {
				spin_focus = new MultiSpinnerSetting(setting.optionValues, setting_spinner, tv, original_text, setting.exclusions, checked, Integer.parseInt(setting.maxSelection));
				setting_spinner.setItems("ALL", show_value, checked, items, spin_focus);
			}
			else {
				if(old_param.tracker.hasChanged()) {
					tv.setText(original_text);
				}
			}			
	
			detachFromParent(setting_spinner);
			
			settingRow.addView(setting_spinner);
			
	    	if( is_new ) {
		    	param.widget = setting_spinner;
		    	param.tracker = spin_focus;
	    	}
			
			
		}
		
		// Adds param only when its key is not yet tracked, ignoring case; a row that reused a
		// widget finds its old entry, so no key is listed twice.
		if(param != null) {			
			boolean exists = false;
			
			for (int ii=0;ii<paramList.size();ii++) {
				if(paramList.get(ii).key.equalsIgnoreCase(param.key)) {
					exists = true;
					break;
				}
			}
			
			if(!exists) {				
				Log.wtf("CameraSettings", "add tag to list : " + param.key);

				paramList.add(param);
			}
		}
	    
		return nextId;
	}
	
	/**
	 * Removes v from its RelativeLayout parent so it can join another row; a view with no parent
	 * or another kind of parent throws, and that is ignored.
	 */
	public void detachFromParent(View v) {
		try {
		((RelativeLayout) v.getParent()).removeView(v);
		}
		catch (Exception ex) {
			
		}
	}
	
	
	/**
	 * Rebuilds the whole list from settingsArray under the lock. With keep_params false paramList
	 * is cleared and every widget is created from loaded values; with true, tracked widgets are
	 * reused with their edits and marks. Called on a fresh load, after a checkbox or select
	 * change, after a Wi-Fi pick and on a configuration change.
	 */
	public void rebuildSettingsView(boolean keep_params) {
		lock.lock();
		
		RelativeLayout layoutParent = (RelativeLayout) findViewById(R.id.camera_settings);
		
		// Emptying each row first frees reused widgets from their old rows before the rows
		// themselves go.
		for(int i=0; i< layoutParent.getChildCount(); i++) {
			try {
				RelativeLayout rl = (RelativeLayout) layoutParent.getChildAt(i);
				rl.removeAllViews();
			}
			catch (ClassCastException ex) {
				
			}
		}
		
	    layoutParent.removeAllViews();
	    
	    if(!keep_params) {
	    	Log.wtf("CameraSettings", "Clear update parameter list");
		    paramList.clear();
	    }
    
	    int screen_width  = getWindowManager().getDefaultDisplay().getWidth();
	    int screen_height = getWindowManager().getDefaultDisplay().getHeight();
	    
	    int row_height;
	    int text_width;
	    
	    // Width comes from the shorter side and height from the longer. Example: a 1080 by 1920
	    // portrait screen gives text_width 360 and row_height 192, and the same values when
	    // rotated.
	    if (screen_width > screen_height) {
	    	text_width = screen_height / 3; 
	    	row_height = screen_width / 10;
	    }
	    else {
	    	text_width = screen_width / 3;
	    	row_height = screen_height / 10;
	    }
	    
	    // get all settings
	    CameraSettingsParser parser = new CameraSettingsParser(settingsArray);
	    
	    ArrayList<SettingItem> setting_list = new ArrayList<SettingItem>(parser.getSettings());
	    ArrayList<SettingCategory> category_list = new ArrayList<SettingCategory>(parser.getCategories());
	    
	    RelativeLayout.LayoutParams row_params;
	    RelativeLayout.LayoutParams row_params_text;
	    RelativeLayout.LayoutParams row_params_left;
	    
	    // Rows get ids from 100, each placed BELOW the previous id; widgets get ids from 1000
	    // through pkey, so the two ranges stay apart while there are fewer than 900 rows.
	    int nextId = 100;
	    int pkey   = 1000;
	    
	    boolean findWlFlag  = false;
	    
	    // Cleared before any row is built, so only objects added earlier in this pass can hide a
	    // setting; a row never hides a setting above it.
	    additionalFields.clear();
	    
	    for(int i=0; i<category_list.size(); i++) {
		    
		    RelativeLayout categoryRow = new RelativeLayout(this);
		    
		    row_params_text = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					row_height);
		    
		    // The first category row has no BELOW rule and sits at the top.
		    if(i != 0)
		    	row_params_text.addRule(RelativeLayout.BELOW, nextId-1);
		    
		    categoryRow.setLayoutParams(row_params_text);
		    
		    categoryRow.setId(nextId);
		    
		    row_params_left = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		    
		    row_params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    row_params_left.addRule(RelativeLayout.CENTER_VERTICAL);
		    
		    row_params_left.leftMargin = 10;
			
			TextView category_text = new TextView(this);
			category_text.setTextSize(20.0f);
			category_text.setText(category_list.get(i).name);
			category_text.setTextColor(Color.BLACK);
			category_text.setGravity(Gravity.CENTER_VERTICAL);
			
			category_text.setLayoutParams(row_params_left);
		    
		    categoryRow.addView(category_text);
		    
		    layoutParent.addView(categoryRow);
		    
		    nextId++;
		    
		    boolean include_wifi_search = false;
		    
		    for (int j=0; j<setting_list.size(); j++) {

		    	// Settings join a category by name, ignoring case; a setting whose category is not
		    	// listed is never shown.
		    	if(setting_list.get(j).category.equalsIgnoreCase( category_list.get(i).name )) {
		    		
		    		boolean enabled = true;
				    
			    	// Wireless settings record their keys and flag the category so the search row
			    	// gets inserted.
			    	if(setting_list.get(j).group.equalsIgnoreCase("wireless")) {
			    		
			    		if(setting_list.get(j).field.equalsIgnoreCase("ssid")) {
				    		wifiSsid = setting_list.get(j).key;
				    	}
				    	if(setting_list.get(j).field.equalsIgnoreCase("encrypt")) {
				    		wifiEncrypt = setting_list.get(j).key;
				    	}
				    	if(setting_list.get(j).field.equalsIgnoreCase("algorithm")) {
				    		wifiAlgorithm = setting_list.get(j).key;
				    	}
				    	if(setting_list.get(j).field.equalsIgnoreCase("channel")) {
				    		wifiChannel = setting_list.get(j).key;
				    	}
				    	if(setting_list.get(j).field.equalsIgnoreCase("password")) {
				    		wifiPassword = setting_list.get(j).key;
				    	}
				    	
				    	include_wifi_search = true;
			    	}
			    	
			    	// skip settings that an already shown option marks as hidden
			    	for (int ii=0; ii<additionalFields.size(); ii++) {
			    	
			    		JSONObject extra = additionalFields.get(ii);
			    		
			    		try {
			    			// A missing field or a non-string value throws and is ignored; only
			    			// "hide" hides the setting.
			    			String conflict = (String) extra.get(setting_list.get(j).field);

			    			if( conflict.equalsIgnoreCase("hide") ) {
			    				enabled = false;
			    				break;
			    			}
			    		}
			    		catch (Exception ex) {
			    		}
			    	}
			    	
			    	if(!enabled)
			    		continue;
			    	
			    	boolean isSet = false;
			    	
			    	for (int k=0; k<supportedTypes.length; k++) {
			    		if(supportedTypes[k].equalsIgnoreCase(setting_list.get(j).type)) {
			    			isSet = true;
			    			break;
			    		}
			    	}	

			    	if(!isSet)
			    		continue;
			    	
			    	RelativeLayout settingRow = new RelativeLayout(this);

				    row_params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							row_height);
				    
				    row_params.addRule(RelativeLayout.BELOW, nextId-1);
				    
				    settingRow.setBackgroundResource(R.drawable.row_background);
				    
				    settingRow.setLayoutParams(row_params);
				    settingRow.setId(nextId);
					
					// pkey carries the widget id counter from row to row.
					pkey = addSettingRow(setting_list.get(j), settingRow, text_width, row_height, pkey, keep_params);
					
					// Example: if nextId is 110 here, the search row takes id 110 below row 109
					// and the setting row takes 111 below it, then nextId becomes 112. findWlFlag
					// allows one search row per rebuild, placed before the first row built once a
					// wireless setting is seen in the category.
					if(include_wifi_search && !findWlFlag) {
						// the search row takes this row's place and the setting row moves below it
						settingRow.setId(nextId + 1);
						row_params.addRule(RelativeLayout.BELOW, nextId);
						settingRow.setLayoutParams(row_params);
						
						layoutParent.addView(settingRow);
						
						RelativeLayout searchInfarStRow = new RelativeLayout(this);

					    row_params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, 
								row_height);
					    
					    row_params.addRule(RelativeLayout.BELOW, nextId-1);
					    row_params.topMargin = -2;
					    
					    searchInfarStRow.setBackgroundResource(R.drawable.row_background);
					    
					    searchInfarStRow.setLayoutParams(row_params);
						
					    searchInfarStRow.setId(nextId);
				    	
				    	row_params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, 
								RelativeLayout.LayoutParams.WRAP_CONTENT);
					    
				    	row_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				    	row_params.addRule(RelativeLayout.CENTER_VERTICAL);
					    
						row_params.leftMargin = 10;
						
						TextView searchText = new TextView(this);
						searchText.setTextSize(14.0f);
						searchText.setText(getResources().getString(R.string.SearchWiFi));
						searchText.setTextColor(Color.BLACK);
						searchText.setGravity(Gravity.CENTER_VERTICAL);
						
						searchText.setLayoutParams(row_params);
					    
						searchInfarStRow.addView(searchText);
					    
					    
						searchInfarStRow.setOnTouchListener(new OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {

								if(event.getAction() == MotionEvent.ACTION_DOWN) {

								}
								else if(event.getAction() == MotionEvent.ACTION_UP) {

									Intent mIntent = new Intent();
									Bundle bundle = new Bundle();
									
									  bundle.putString("device_id",   deviceId);
									  bundle.putString("device_name", deviceName);
									  mIntent.putExtras(bundle);
									  mIntent.setClass(CameraSettingsActivity.this, SearchWirelessActivity.class);
									  
									  // The chosen network returns through onActivityResult with
									  // REQUEST_WIRELESS_LIST.
									  startActivityForResult(mIntent, REQUEST_WIRELESS_LIST); 
								}
								return true;
							}
						});
					    
					    layoutParent.addView(searchInfarStRow);
						
						findWlFlag = true;
						nextId += 2;
					}
					else {
						layoutParent.addView(settingRow);
						nextId++;
					}

		    	}
		    }
	    }
	    
	    lock.unlock();
	}

	
	/**
	 * Builds parallel name and value lists on the UI thread, then posts them with camera_index on
	 * a worker thread. An entry is skipped unless its tracker reports a change or it is a wireless
	 * key after a Wi-Fi pick; a null tracker throws inside the try and is skipped, so readonly
	 * rows are never sent.
	 */
	public final void saveSettings() {
		List<String> paramNames  = new ArrayList<String>();
		List<String> paramValues = new ArrayList<String>();
		
		paramNames.clear();
		paramValues.clear();
		
		for (int i=0; i<paramList.size(); i++) {
			String paramKey = paramList.get(i).key;
			
			View widget = paramList.get(i).widget;
			ChangeTracker focus  = paramList.get(i).tracker;
			
			String value = null;
			
			boolean need_update = false;
			boolean is_wifi_setting = false;
			
			// after a wireless network was picked, all wireless settings are sent
			if(wifiUpdated && paramKey.contains("wireless") ) {
				is_wifi_setting = true;
			}
			
			try {
				if(!focus.hasChanged() && !is_wifi_setting)
					continue;
			}
			catch (Exception ex) {
				continue;
			}
			
			Log.wtf("CameraSettings", paramKey + " has changed its value.");
			
			// A seek bar's value is its tag; it then passes through the else branch below
			// unchanged and is sent as params[key].
			if(widget instanceof SeekBar) {
				value = (String) ((SeekBar)widget).getTag();
			}
			
			// Each selected value becomes its own "params[key][]" entry. Example: tag "a,b" for
			// key k sends params[k][]=a and params[k][]=b; the empty tag sends nothing for that
			// key.
			if(widget instanceof MultiSpinner) {
				
				String tagStr = (String) ((MultiSpinner)widget).getTag();
				
				if ( tagStr != "") {
					String tokens[] = tagStr.split(",");
					
					for(int ii=0; ii<tokens.length; ii++) {
						value = tokens[ii];
						
						paramNames.add( "params[" + paramKey + "][]" );
						paramValues.add( value );
						
					}
				}

			}
			else {
				if(widget instanceof Spinner) {
					value = (String) ((Spinner)widget).getTag();
				}
				else if(widget instanceof EditText) {
					value = ((EditText)widget).getText().toString();
					
					// Saving the "name" setting also updates deviceName, which the Handler returns
					// to the caller and the device list receives on success.
					if( paramKey.equalsIgnoreCase("name") ) {
						deviceName = value;
					}
				}
				else if(widget instanceof CheckBox) {
					if( ((CheckBox)widget).isChecked() )
						value = "1";
					else 
						value = "0";
				}
				
				need_update = true;
			}
			
			if(need_update) {
				paramNames.add( "params[" + paramKey + "]" );
				paramValues.add( value );
			}
			
		}
		
		Runnable save_settings = new Runnable() {
			@Override
			public void run() {
				String responseStatus;
				
				handler.sendEmptyMessage(UPDATE_SETTINGS_LOADING);
				
				String urlStr = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/settings");
				
				// Slot 0 holds camera_index, so list entry i goes to slot i+1 and idx-1 reads the
				// entry for the current slot.
				String[] query_field_array = new String[paramNames.size() + 1];
				String[] query_field_value = new String[paramNames.size() + 1];
				
				int idx = 0;
				
				try {
					query_field_array[idx] = "camera_index";
					query_field_value[idx] = deviceId;
					
					idx++;
				}
				catch (Exception ex) {
					
				}
				
				for (int i=0; i<paramNames.size(); i++) {
					query_field_array[idx] = paramNames.get(idx-1);
					
					query_field_value[idx] = paramValues.get(idx-1);
					
					idx++;
				}
				
				// A trimmed reply of "1" counts as success; any other reply, or an exception such
				// as from a null reply, counts as failure.
				responseStatus = (String) HttpClient.HTTPPost(urlStr, query_field_array, query_field_value, 5000, 50000, new String());
				
				try {
					if( responseStatus.trim().equalsIgnoreCase("1") ) {		
						// On success the device list's stored name is updated before DONE closes
						// the screen.
						doUpdateDeviceListThread.update_device_data(deviceId, "name", deviceName);					
						handler.sendEmptyMessage(UPDATE_SETTINGS_DONE);
					}
					else {
						handler.sendEmptyMessage(UPDATE_SETTINGS_FAILED);
					}	
				}
				catch(Exception ex) {
					handler.sendEmptyMessage(UPDATE_SETTINGS_FAILED);
				}
				
			}
		};
		
		new Thread(save_settings).start();
		
	}
	
	/**
	 * Copies a network picked in SearchWirelessActivity into the tracked widgets whose keys match
	 * those recorded in the wifi fields. Spinners select the option whose value equals the given
	 * string ignoring case, updating selection and tag; the SSID field gets the name and the
	 * password field is cleared. A failure on one entry is ignored and the loop goes on;
	 * afterwards every wireless key is marked for saving and the view is rebuilt keeping widgets.
	 */
	public void applyWifiSettings(String ssid, String encrypt, String algorithm, String channel, String strength) {
			for (int i=0; i<paramList.size(); i++) {
				try {
					String paramKey = paramList.get(i).key;
					
					View widget = paramList.get(i).widget;
					
					if(widget instanceof Spinner) {
						Spinner spin = (Spinner) widget;
						
						String value = (String)spin.getTag();
						// The listener is the SpinnerSetting attached in addSettingRow, whose
						// values follow the spinner's item order.
						SpinnerSetting spin_focus = (SpinnerSetting) spin.getOnItemSelectedListener();
						
						if(paramKey.equalsIgnoreCase(wifiAlgorithm)) {
							int select_id = -1;
							
							for(int ii=0; ii<SpinnerSetting.getItems(spin_focus).length; ii++) {
								if( SpinnerSetting.getItems(spin_focus)[ii].equalsIgnoreCase(algorithm) ) {
									select_id = ii;
									break;
								}
							}
							
							if(select_id != -1) {
								Log.wtf("CameraSettings", "Set algorithm to " + algorithm);
								// When the position differs, the resulting onItemSelected marks
								// the row and writes the value back into settingsArray.
								spin.setSelection(select_id);
								spin.setTag(algorithm);
							}
							else {
								Log.wtf("CameraSettings", "Failed to set algorithm to " + algorithm);
							}
						}
						else if(paramKey.equalsIgnoreCase(wifiEncrypt)) {
							int select_id = -1;
							
							for(int ii=0; ii<SpinnerSetting.getItems(spin_focus).length; ii++) {
								if( SpinnerSetting.getItems(spin_focus)[ii].equalsIgnoreCase(encrypt) ) {
									select_id = ii;
									break;
								}
							}
							
							if(select_id != -1) {
								Log.wtf("CameraSettings", "Set encrypt to " + encrypt);
								spin.setSelection(select_id);
								spin.setTag(encrypt);
							}
							else {
								Log.wtf("CameraSettings", "Failed to set encrypt to " + encrypt);
							}
						}
						else if(paramKey.equalsIgnoreCase(wifiChannel)) {
							int select_id = -1;
							
							for(int ii=0; ii<SpinnerSetting.getItems(spin_focus).length; ii++) {
								if( SpinnerSetting.getItems(spin_focus)[ii].equalsIgnoreCase(channel) ) {
									select_id = ii;
									break;
								}
							}
							
							if(select_id != -1) {
								Log.wtf("CameraSettings", "Set channel to " + channel);
								spin.setSelection(select_id);
								spin.setTag(channel);
							}
							else {
								Log.wtf("CameraSettings", "Failed to set channel  to " + channel);
							}
							
						}						
					}
					else if(widget instanceof EditText) {
						EditText edit = (EditText) widget;
						String value  = edit.getText().toString();
						
						if(paramKey.equalsIgnoreCase(wifiSsid)) {
							Log.wtf("CameraSettings", "Set ssid to " + ssid);
							// setText fires TextSetting, marking the SSID as changed; clearing the
							// password marks it too.
							edit.setText(ssid);
						}
						else if(paramKey.equalsIgnoreCase(wifiPassword)) {
							edit.setText("");
						}
					}
				}
				catch (Exception ex) {
					
				}
			}
		
		wifiUpdated = true;
		rebuildSettingsView(true);
	}
	
	/**
	 * Returns the current value of the first tracked setting whose key matches ignoring case: the
	 * tag for seek bars and spinners, the text for fields, "1" or "0" for check boxes, and null
	 * for any other widget. An unknown key or an exception gives "".
	 */
	public String get_setting_value(String settingKey) {
		
		String json_result = "";
		
		try {
			for (int i=0; i<paramList.size(); i++) {
				String paramKey = paramList.get(i).key;
				View widget = paramList.get(i).widget;
				
				if(paramKey.equalsIgnoreCase(settingKey)) {
					
					if(widget instanceof SeekBar) {
						json_result = (String) ((SeekBar)widget).getTag();
					}
					else if(widget instanceof Spinner) {
						json_result = (String) ((Spinner)widget).getTag();
					}
					else if(widget instanceof EditText) {
						json_result = ((EditText)widget).getText().toString();
					}
					else if(widget instanceof CheckBox) {
						if( ((CheckBox)widget).isChecked() )
							json_result = "1";
						else 
							json_result = "0";
					}
					else {
						json_result = null;
					}
					
					return json_result;
				}
			}
		}
		catch (Exception ex) {
		
		}
		
		return "";
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes sizes for the new screen shape and rebuilds while reusing widgets, so edits
		// survive.
		rebuildSettingsView(true);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_done, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.menu_action_done) {
			// The screen closes only when the Handler later receives UPDATE_SETTINGS_DONE.
			saveSettings();
		}
		
		return super.onOptionsItemSelected(item);			
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back closes the screen only while no progress bar is showing, so a running load or save
		// is not left behind; if the check throws, it closes anyway.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
			try {
				if(!isProgressBarShowing())
					finish();
			}
			catch (Exception ex) {
				finish();
			}
			
			return false; 
		} 
		
		// Every other key is passed to super.
		return super.onKeyDown(keyCode, event);
	} 
	
	/**
	 * Returns the first tracked entry whose key matches ignoring case, skipping null keys, or null
	 * when none matches or reading the list fails.
	 */
	public ParamItem findParamByKey(String key) {
		
		try {
			for(int i=0; i<paramList.size(); i++) {
				String paramKey = paramList.get(i).key;
				if(paramKey != null && paramKey.equalsIgnoreCase(key))
					return paramList.get(i);
			}
		}
		catch (Exception ex) {
			
		}
		
		return null;
	}
}
