/*
 * Shows and changes arm settings for one device group, or for the user's own settings when the
 * group id is "-1": an overall armed switch, an auto-arm switch with a turn-on/turn-off period,
 * and one arm switch per listed device. onCreate builds a row for each device the cached device
 * data allows, then refreshArmViews draws the switches from UserData or the cached group list.
 * Each switch click starts a worker thread that sends a PUT-style HTTP post, undoes the change if
 * the reply is not "1", and writes the result back into the cached data. The worker threads post
 * messages to Handlers created on the main thread, which show or hide the progress bar and redraw.
 * ArmSetTimeActivity returns the chosen times through onActivityResult, which stores them in
 * armPeriod before starting the period update.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class ArmActivity extends DialogActivity {
	//UI Component
	public SimpleNavigationBar navBar;
	//Variables
	public final int ACTION_TOGGLE_ARM = 0;
	/**
	 * Action codes passed to armInBackground and compared in applyArmChange to pick which of the
	 * three settings is changed.
	 */
	public final int ACTION_TOGGLE_AUTO_ARM = 1;
	public final int ACTION_SET_PERIOD = 2;
	public final int ACTION_RESERVED = 3;
	/**
	 * Request code for ArmSetTimeActivity; onActivityResult acts only on this code.
	 */
	public final int REQUEST_SET_TIME = 11;
	/**
	 * Created in onCreate on the main thread, so messages sent to it from worker threads are
	 * handled on the UI thread.
	 */
	public Handler handler = null;
	/**
	 * Message codes for handler; MSG_REFRESH_SWITCH and MSG_REFRESH_SWITCH+1 (value 3) are the
	 * show/hide pair used by the per-device switches.
	 */
	public final int MSG_SHOW_PROGRESS = 0;
	public final int MSG_HIDE_PROGRESS = 1;
	public final int MSG_REFRESH_SWITCH = 2;
	/**
	 * Read from the "group_id" extra; "-1" selects the user-level settings and the user endpoint,
	 * and any other value selects a group.
	 */
	public String groupId;
	public ArrayList<DeviceArmSwitch> deviceSwitches = new ArrayList<DeviceArmSwitch>();
	/**
	 * Holds "on-off" as joined in onActivityResult; applyArmChange sends this field only for
	 * ACTION_SET_PERIOD and otherwise sends the cached period.
	 */
	public String armPeriod = "";

	/***============================================================================*/
	/**
	 * Initial instance<br>
	 * initial local parameters<br>
	 * create ui
	 * @param b
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_arm);
		navBar = (SimpleNavigationBar)this.findViewById(R.id.arm_navbar);
		navBar.initialize(this);
		navBar.setTitle(this.getString(R.string.ArmSettings));
		navBar.setBackgroundColor(this.getResources().getColor(R.color.galmevel_orange));
		navBar.enableBackButton();
		//Get Intent Extras
		this.groupId = this.getIntent().getExtras().getString("group_id");
		//Get Device Members
		JSONArray deviceList = new JSONArray();
		JSONArray deviceMembers = null;
		// Chooses where the device rows come from: "-1" and "-999" are special group ids, and any
		// other id reads that group's members.
		if(this.groupId.equalsIgnoreCase("-1")==true)
			deviceMembers = doUpdateDeviceListThread.get_my_devices();
		else if(this.groupId.equalsIgnoreCase("-999")==true)
			deviceMembers = doUpdateDeviceListThread.get_deleted_devices();
		else
			deviceMembers = doUpdateDeviceListThread.get_group_members(this.groupId);
		//Get Screen Size
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen width in pixels; each row's name label takes half of it.
		final int devWidth = displayMetrics.widthPixels;
		//Initialize Handler
		handler = new Handler(){ 
			@Override
			public void handleMessage(Message msg) {
				// Drops the message if the thread running the handler has been interrupted.
				if(Thread.currentThread().isInterrupted())
					return;
				switch(msg.what){
					case MSG_SHOW_PROGRESS:
						showProgressInHandler(ArmActivity.this);
						break;
					// Sent after applyArmChange finishes, so the views are redrawn from the cached
					// data that call just updated.
					case MSG_HIDE_PROGRESS:
						hideProgressInHandler(ArmActivity.this);
						refreshArmViews();
						break;
					case MSG_REFRESH_SWITCH:
						showProgressOnHandler(ArmActivity.this);
						break;
					// Sent by a DeviceArmSwitch after it redraws its own switch, to hide the
					// progress bar it showed.
					case MSG_REFRESH_SWITCH+1:
						hideProgressOnHandler(ArmActivity.this);
						break;
				}
			}
		};
		//Refresh View
		this.refreshArmViews();
		((ImageView)this.findViewById(R.id.group_arm_switch)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				armInBackground(ACTION_TOGGLE_ARM);
			}
		});
		((ImageView)this.findViewById(R.id.group_arm_auto_control_switch)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				armInBackground(ACTION_TOGGLE_AUTO_ARM);
			}
		});
		((ImageView)this.findViewById(R.id.group_arm_auto_control_set_time_switch)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the time picker with the current period; the result comes back through
				// onActivityResult under REQUEST_SET_TIME.
				Intent newIntent = new Intent();
		    	Bundle arg = new Bundle();
		    	arg.putString("arm_period", getArmPeriod());
		    	newIntent.putExtras(arg);
				newIntent.setClass(ArmActivity.this, ArmSetTimeActivity.class);
				ArmActivity.this.startActivityForResult(newIntent, REQUEST_SET_TIME);
			}
		});
		((TextView)this.findViewById(R.id.group_arm_auto_control_set_time_desc)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the description does the same as tapping the set-time switch.
				Intent newIntent = new Intent();
		    	Bundle arg = new Bundle();
		    	arg.putString("arm_period", getArmPeriod());
		    	newIntent.putExtras(arg);
				newIntent.setClass(ArmActivity.this, ArmSetTimeActivity.class);
				ArmActivity.this.startActivityForResult(newIntent, REQUEST_SET_TIME);
			}
		});
		LinearLayout devices = (LinearLayout)this.findViewById(R.id.devices);
		// viewId starts at 100 and keeps rising across all rows, so each view in the list gets its
		// own id for the RIGHT_OF and BELOW rules. A row uses three ids, or four when it has a
		// switch.
		final int iconHeight = Utility.GetDP(this, 70);
		final int iconRadius = Utility.GetDP(this, 40);
		int viewId = 100;
		LayoutParams layoutParam = null;
		// Any exception inside one device's entry is caught at the end of the loop body, so that
		// device is skipped and the loop goes on with the next one.
		for(int i=0;i<deviceMembers.length();i++){
			try{
				String deviceId = deviceMembers.getJSONObject(i).getString("id");
				JSONObject deviceData = doUpdateDeviceListThread.get_device_data(deviceId);
				//Name
				String deviceName = deviceData.getString("name");
				//Arm Active
				String deviceArmActive = deviceData.getString("armactive");
				String deviceModelId = deviceData.getString("model_id");
				String deviceSharePermission = deviceData.getString("share_permission");
				String deviceType = deviceData.getString("type");
				String deviceModelName = "";
				try{
					// If model_id is not a number or the lookup fails, the device's device_type
					// string is shown instead.
					deviceModelName = Utility.getModelNameById(this.getResources(), Integer.parseInt(deviceModelId));
				}catch(Exception e){
					deviceModelName = deviceData.getString("device_type");
				}
				// A row is built only when if_show_arm is true for the device and the third
				// character of share_permission is '1'. A share_permission shorter than three
				// characters throws, and the device is skipped.
				if(doUpdateDeviceListThread.if_show_arm(deviceId)){
					if(deviceSharePermission.charAt(2)=='1'){
						RelativeLayout layout = new RelativeLayout(this);
						layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, iconHeight);
						layout.setBackgroundColor(Color.WHITE);
						layout.setLayoutParams(layoutParam);
						//Model Picture
						ImageView icon = new ImageView(this);
						layoutParam = new LayoutParams(iconRadius, iconRadius);
						layoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
						icon.setLayoutParams(layoutParam);
						icon.setImageResource(R.drawable.icon_timeline_share);
						icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						// The icon id is kept before viewId is incremented so the name label can
						// be placed right of the icon.
						int iconId = viewId;
						icon.setId(viewId++);
						layout.addView(icon);
						//Name
						TextView deviceNameLabel = new TextView(this);
						layoutParam = new LayoutParams(devWidth/2, iconHeight/2);
						layoutParam.topMargin = Utility.GetDP(this, 10);
						layoutParam.leftMargin = Utility.GetDP(this, 10);
						layoutParam.addRule(RelativeLayout.RIGHT_OF, iconId);
						int nameLabelId = viewId;
						deviceNameLabel.setId(viewId++);
						deviceNameLabel.setLayoutParams(layoutParam);
						deviceNameLabel.setText(deviceName);
						deviceNameLabel.setTextSize(18);
						deviceNameLabel.setSingleLine(true);
						deviceNameLabel.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
						layout.addView(deviceNameLabel);
						//Model Name
						TextView modelNameLabel = new TextView(this);
						layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, iconHeight/2);
						layoutParam.topMargin = -Utility.GetDP(this, 5);
						layoutParam.leftMargin = Utility.GetDP(this, 10);
						// nameLabelId-1 is the icon's id, so the model name sits right of the icon
						// and below the device name.
						layoutParam.addRule(RelativeLayout.RIGHT_OF, nameLabelId-1);
						layoutParam.addRule(RelativeLayout.BELOW, nameLabelId);
						modelNameLabel.setId(viewId++);
						modelNameLabel.setLayoutParams(layoutParam);
						modelNameLabel.setText(deviceModelName);
						modelNameLabel.setTextColor(Color.rgb(74, 74, 74));
						modelNameLabel.setTextSize(16);
						layout.addView(modelNameLabel);
						// When if_show_active is false the row gets no switch and is not added to
						// deviceSwitches; the icon shows the model image fetched with the true
						// flag.
						if(doUpdateDeviceListThread.if_show_active(deviceId)==false){
							Bitmap btmp = doUpdateDeviceListThread.get_model_arm_image(deviceModelId, true);
							if(btmp!=null)
								icon.setImageBitmap(btmp);
						}else{
							//Device Arm Switch
							ImageView armSwitch = new ImageView(this);
							layoutParam = new LayoutParams(Utility.GetDP(this, 40), Utility.GetDP(this, 24));
							layoutParam.rightMargin = Utility.GetDP(this, 10);
							layoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
							layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
							int switchId = viewId;
							armSwitch.setId(viewId++);
							armSwitch.setLayoutParams(layoutParam);
							//Bitmap
							Bitmap btmp = null;
							// armactive "0" shows the off switch and the image fetched with false;
							// any other value shows the on switch and the image fetched with true.
							if(deviceArmActive.equalsIgnoreCase("0")==true){
								armSwitch.setImageResource(R.drawable.switch_off);
								btmp = doUpdateDeviceListThread.get_model_arm_image(deviceModelId, false);
							}else {
								armSwitch.setImageResource(R.drawable.switch_on_orange);
								btmp = doUpdateDeviceListThread.get_model_arm_image(deviceModelId, true);
							}
							if(btmp!=null)
								icon.setImageBitmap(btmp);
							//Save Objects
							DeviceArmSwitch dArmSwitch = new DeviceArmSwitch(deviceId, deviceModelId, deviceArmActive, armSwitch, icon);
							this.deviceSwitches.add(dArmSwitch);
							armSwitch.setOnClickListener(dArmSwitch);
							layout.addView(armSwitch);
						}
						// Each row is followed by a 2 dp grey separator line.
						devices.addView(layout);
						View line = new View(this);
						line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utility.GetDP(this, 2)));
						line.setBackgroundColor(Color.rgb(151, 151, 151));
						devices.addView(line);
					}
				}else
					continue;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/***============================================================================*/
	public static void showProgressInHandler(ArmActivity activity){
		// Static wrappers called from handler; the In and On pairs do the same thing.
		activity.showProgressBar();
	}
	/***============================================================================*/
	public static void hideProgressInHandler(ArmActivity activity){
		activity.hideProgressBar();
	}
	/***============================================================================*/
	public static void showProgressOnHandler(ArmActivity activity){
		activity.showProgressBar();
	}
	/***============================================================================*/
	public static void hideProgressOnHandler(ArmActivity activity){
		activity.hideProgressBar();
	}
	/***============================================================================*/
	public void applyArmChange(int action){
		// The endpoint is the user's armed resource for "-1" and the group's armed resource
		// otherwise.
		String request_url = "";
		if(this.groupId.equalsIgnoreCase("-1")==true)
			request_url = GalmevelAPI.get_restful_api_url("user/info/armed");
		else
			request_url = GalmevelAPI.get_restful_api_url("groups/" + this.groupId + "/armed");
		// All three values are read from the cached data and all three are sent, but each action
		// changes only one of them.
		String armed = this.getArmedState();
		String autoArm = this.getAutoArmState();
		String armPeriod = this.getArmPeriod();
		try{
			if(action==this.ACTION_TOGGLE_ARM){
				if(armed.equalsIgnoreCase("0"))
					armed = "1";
				else
					armed = "0";
			}else if(action==this.ACTION_TOGGLE_AUTO_ARM){
				if(autoArm.equalsIgnoreCase("0"))
					autoArm = "1";
				else
					autoArm = "0";
			}else if(action==this.ACTION_SET_PERIOD){
				// For ACTION_SET_PERIOD the new period comes from the field filled in by
				// onActivityResult.
				armPeriod = this.armPeriod;
			}
			String [] pkey = {"armed","auto_arm","arm_period","tz_offset","method_type"};
			// tz_offset is the device's current UTC offset in minutes; method_type "PUT" rides
			// along as a form value.
			String [] pvalue = {armed,autoArm,armPeriod,this.getTimezoneOffsetMinutes(),"PUT"};
			String res = (String)HttpClient.HTTPPost(request_url,pkey,pvalue,5000,10000, new String());
			// Any reply other than "1" after trimming undoes the change: a toggled value is
			// flipped back (e.g. armed "0" was sent as "1" and is restored to "0"), and the period
			// is read again from the cache.
			if(res.trim().equalsIgnoreCase("1")==false){//Something Wrong
				if(action==this.ACTION_TOGGLE_ARM){
					if(armed.equalsIgnoreCase("0")==false)
						armed = "0";
					else
						armed = "1";
				}else if(action==this.ACTION_TOGGLE_AUTO_ARM){
					if(autoArm.equalsIgnoreCase("0")==false)
						autoArm = "0";
					else
						autoArm = "1";
				}else if(action==this.ACTION_SET_PERIOD){
					armPeriod = this.getArmPeriod();
				}
			}
			//Update To UserData and GroupData
			if(this.groupId.equalsIgnoreCase("-1")==true){
				JSONObject objUserInfo = UserData.get_user_info();
				objUserInfo.put("armed", armed);
				objUserInfo.put("auto_arm", autoArm);
				objUserInfo.put("arm_period", armPeriod);
				UserData.set_user_info(objUserInfo);
			}else{
				doUpdateDeviceListThread.update_group_data(this.groupId, "armed", armed);
				doUpdateDeviceListThread.request_group_list();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/***============================================================================*/
	public void armInBackground(int action){
		// The HTTP work runs on a new thread. Progress and redraws go through handler so that
		// views are touched only on the main thread.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				//Show Progress
				try{
					handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
				}catch(Exception e){
					e.printStackTrace();
				}
				// applyArmChange catches its own exceptions, so MSG_HIDE_PROGRESS is still sent
				// and the progress bar is hidden.
				applyArmChange(action);
				//Hide Progress
				try{
					handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		Thread t = new Thread(task);
		t.start();
	}
	/***============================================================================*/
	public String getArmedState(){
		// Defaults to "0". For a group it returns "armed" from the first entry whose id matches
		// ignoring case. It returns "0" when none matches, and an entry missing a field is logged
		// and skipped.
		String armedState = "0";
		if(this.groupId.equalsIgnoreCase("-1")==true){
			armedState = UserData.get_user_info().optString("armed", "0");
		}else{
			try{
				JSONArray groupList = doUpdateDeviceListThread.get_group_list();
				for(int i=0;i<groupList.length();i++){
					try{
						if(groupList.getJSONObject(i).getString("id").equalsIgnoreCase(this.groupId)==true)
							return groupList.getJSONObject(i).getString("armed");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return armedState;
	}
	/***============================================================================*/
	public String getArmPeriod(){
		// Same lookup as getArmedState for "arm_period". The default "0" has no "-", so
		// refreshArmViews leaves the description text as it was.
		String armPeriod = "0";
		if(this.groupId.equalsIgnoreCase("-1")==true){
			armPeriod = UserData.get_user_info().optString("arm_period", "0");
		}else{
			try{
				JSONArray groupList = doUpdateDeviceListThread.get_group_list();
				for(int i=0;i<groupList.length();i++){
					try{
						if(groupList.getJSONObject(i).getString("id").equalsIgnoreCase(this.groupId)==true)
							return groupList.getJSONObject(i).getString("arm_period");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return armPeriod;
	}
	/***============================================================================*/
	public String getAutoArmState(){
		// Same lookup as getArmedState for "auto_arm", with "0" (off) as the default.
		String autoArmState = "0";
		if(this.groupId.equalsIgnoreCase("-1")==true){
			autoArmState = UserData.get_user_info().optString("auto_arm", "0");
		}else{
			try{
				JSONArray groupList = doUpdateDeviceListThread.get_group_list();
				for(int i=0;i<groupList.length();i++){
					try{
						if(groupList.getJSONObject(i).getString("id").equalsIgnoreCase(this.groupId)==true)
							return groupList.getJSONObject(i).getString("auto_arm");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return autoArmState;
	}
	/***============================================================================*/
	/**
	 * get timezone offset in minute
	 * @return timezone offset in minute
	 */
	public String getTimezoneOffsetMinutes(){
		TimeZone tz=TimeZone.getDefault();
	    Calendar cal=Calendar.getInstance(tz); 
	    // getOffset includes daylight saving at the current instant. Integer division by 60000
	    // turns milliseconds into minutes, e.g. UTC+8 gives 28800000 / 60000 = "480", and five
	    // hours west gives "-300".
	    int offsetInMillis=tz.getOffset(cal.getTimeInMillis());
	    return String.valueOf(offsetInMillis/60000);
	}
	/***============================================================================*/
	public void refreshArmViews(){
		// Armed "0" hides the device list and both auto-arm rows; any other value shows them.
		// Auto-arm "0" then hides the set-time row again and greys the auto-arm texts, so that row
		// is visible only when both are on.
		if(this.getArmedState().equalsIgnoreCase("0")==true){//Turn OFF
			((TextView)this.findViewById(R.id.description_1)).setText(this.getString(R.string.DisarmDescription_1));
			((TextView)this.findViewById(R.id.description_2)).setText(this.getString(R.string.DisarmDescription_2));
			((TextView)this.findViewById(R.id.group_arm_text)).setTextColor(Color.rgb(155, 155, 155));
			((ImageView)findViewById(R.id.group_arm_switch)).setBackgroundResource(R.drawable.switch_off);
			((TextView)this.findViewById(R.id.keep_device_armed)).setVisibility(View.GONE);
			((LinearLayout)this.findViewById(R.id.devices)).setVisibility(View.GONE);
			((RelativeLayout)this.findViewById(R.id.group_arm_auto_control_set)).setVisibility(View.GONE);
			((RelativeLayout)this.findViewById(R.id.group_arm_auto_control_set_time_set)).setVisibility(View.GONE);
		}else{//Turn ON
			((TextView)this.findViewById(R.id.description_1)).setText(this.getString(R.string.ArmDescription_1));
			((TextView)this.findViewById(R.id.description_2)).setText(this.getString(R.string.ArmDescription_2));
			((TextView)this.findViewById(R.id.group_arm_text)).setTextColor(Color.rgb(245, 166, 35));
			((ImageView)findViewById(R.id.group_arm_switch)).setBackgroundResource(R.drawable.switch_on_orange);
			((TextView)this.findViewById(R.id.keep_device_armed)).setVisibility(View.VISIBLE);
			((LinearLayout)this.findViewById(R.id.devices)).setVisibility(View.VISIBLE);
			((RelativeLayout)this.findViewById(R.id.group_arm_auto_control_set)).setVisibility(View.VISIBLE);
			((RelativeLayout)this.findViewById(R.id.group_arm_auto_control_set_time_set)).setVisibility(View.VISIBLE);
		}
		//Auto Arm
		if(this.getAutoArmState().equalsIgnoreCase("0")==true){
			((RelativeLayout)this.findViewById(R.id.group_arm_auto_control_set_time_set)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.group_arm_auto_control_switch)).setBackgroundResource(R.drawable.switch_off);
			((TextView)this.findViewById(R.id.group_arm_auto_control_text)).setTextColor(Color.rgb(155, 155, 155));
			((TextView)this.findViewById(R.id.group_arm_auto_control_set_time_text)).setTextColor(Color.rgb(155, 155, 155));
		}else{
			((ImageView)findViewById(R.id.group_arm_auto_control_switch)).setBackgroundResource(R.drawable.switch_on_orange);
			((TextView)this.findViewById(R.id.group_arm_auto_control_text)).setTextColor(Color.rgb(245, 166, 35));
			((TextView)this.findViewById(R.id.group_arm_auto_control_set_time_text)).setTextColor(Color.rgb(245, 166, 35));
		}
		//From To
		String alarmPeriod = this.getArmPeriod();
		// The period must split on "-" into exactly two parts, e.g. "22:00-06:00" shows 22:00 as
		// the turn-on time and 06:00 as the turn-off time. Any other shape leaves the description
		// unchanged.
		String[] timePeriods = alarmPeriod.split("-");
		if(timePeriods.length==2){
			String desc = this.getString(R.string.AutoArmTurnOnAt)+" "+timePeriods[0]+"\n"+this.getString(R.string.AutoArmTurnOffAt)+" "+timePeriods[1];
			((TextView)this.findViewById(R.id.group_arm_auto_control_set_time_desc)).setText(desc);
		}
	}
	/***============================================================================*/
	/**
	 * override onActivityResult function in activity<br>
	 * takes the auto arm turn on / turn off times chosen in ArmSetTimeActivity
	 * and stores them as the new arm period in the background
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param data data of this request
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. A return with no data intent throws inside the try and is
		// only logged, and empty times skip the update.
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case REQUEST_SET_TIME:{
				try{
					String turnOnTime = data.getStringExtra("auto_turn_on_time");
					String turnOffTime = data.getStringExtra("auto_turn_off_time");
					if(turnOnTime.length()>0 && turnOffTime.length()>0){
						this.armPeriod = turnOnTime+"-"+turnOffTime;
						this.armInBackground(ACTION_SET_PERIOD);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
		}
	}
	/***============================================================================*/
	/**
	 * <pre>
	 * Inner Class for a single device's arm switch
	 * Variables:
	 * 	-deviceId:String
	 * 	-modelId:String
	 * 	-armState:String
	 * 	-switchView:ImageView
	 * 	-modelImageView:ImageView
	 * 	-stateHandler:Handler
	 * Methods:
	 * 	-DeviceArmSwitch():void
	 * 	-onClick(View):void
	 * </pre>
	 */
	public class DeviceArmSwitch implements View.OnClickListener{
		/**
		 * armState is changed by the click's worker thread and read by stateHandler on the main
		 * thread, which runs only after that thread sends its message.
		 */
		public String deviceId;
		public String modelId;
		public String armState;
		public ImageView switchView;
		public ImageView modelImageView;
		public Handler stateHandler;
		
		/**
		 * The constructor runs inside onCreate on the main thread, so stateHandler handles its
		 * messages on the UI thread.
		 */
		public DeviceArmSwitch(String deviceId, String modelId, String armActive, ImageView switchView, ImageView modelImageView){
			this.deviceId = deviceId;
			this.modelId = modelId;
			this.armState = armActive;
			this.switchView = switchView;
			this.modelImageView = modelImageView;
			//Initialize Handler
			this.stateHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Redraws the switch and model image from armState, and sends
					// MSG_REFRESH_SWITCH+1 to hide the progress that onClick showed.
					if(armState.equalsIgnoreCase("0")==true){
						switchView.setImageResource(R.drawable.switch_off);
						Bitmap bitmap = doUpdateDeviceListThread.get_model_arm_image(modelId,false);
						handler.sendEmptyMessage(MSG_REFRESH_SWITCH+1);
						if(bitmap!=null)
							modelImageView.setImageBitmap(bitmap);
					}else{
						switchView.setImageResource(R.drawable.switch_on_orange);
						Bitmap bitmap = doUpdateDeviceListThread.get_model_arm_image(modelId,true);
						handler.sendEmptyMessage(MSG_REFRESH_SWITCH+1);
						if(bitmap!=null)
							modelImageView.setImageBitmap(bitmap);
					}
				}
			};		
		}
		@Override
        public void onClick(View v) {
			// Sends the opposite of armState, flips it back if the reply is not "1", stores the
			// result in armState and the device cache, then always messages stateHandler. If an
			// exception is thrown first, armState is unchanged and the switch is redrawn as it
			// was.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					//Toggle Arm State
					String request_url = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/armactive");
					try{
						//post message
						handler.sendEmptyMessage(MSG_REFRESH_SWITCH);
						//continue
						String newState;
						if(armState.equalsIgnoreCase("0")==true)
							newState = "1";
						else
							newState = "0";
						String [] pkey = {"armactive","method_type"};
						String [] pvalue = {newState,"PUT"};
						String res = (String)HttpClient.HTTPPost(request_url,pkey,pvalue,5000,10000, new String());
						if(res.trim().equalsIgnoreCase("1")==false){//Something Wrong
							if(newState.equalsIgnoreCase("0")==false)
								newState = "0";
							else
								newState = "1";
						}
						// Only the value the server accepted is kept, e.g. "0" sent as "1" with a
						// failed reply stays "0".
						armState = newState;
						//Update To GroupData
						doUpdateDeviceListThread.update_device_data(deviceId, "armactive", armState);
					}catch(Exception e){
						e.printStackTrace();
					}
					stateHandler.sendEmptyMessage(0);
				}
			};
			Thread t = new Thread(runnable);
        	t.start();
        }
	}
}
