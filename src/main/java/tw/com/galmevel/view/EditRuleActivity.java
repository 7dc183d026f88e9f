/*
 * Shows one rule's name, trigger and action previews and lets the user flip its on/off status, its
 * notification flag and, for system rules, per-device notification toggles, each change being sent
 * as a PUT of the rule's whole group to the REST "rules" endpoint. Network work runs on plain
 * threads, which read the shared rule and ruleGroupData under dataLock and report back through
 * Handlers that redraw switches, show or hide the progress bar, place downloaded preview images or
 * finish the screen. RuleSwitchListener owns the two rule-level switches and replaces rule with
 * the server's copy once a PUT answers. NotificationDeviceToggle owns one device row and rebuilds
 * the full device list for every click. Leaving by Back, Home, a delete or a reset from the detail
 * editor sets RESULT_OK with a reset_rule flag for the caller.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Every exit from this screen sets RESULT_OK with a "reset_rule" boolean, which is true once a
 * switch was tapped, a group was deleted or the detail editor asked for a reset.
 */
public class EditRuleActivity extends DialogActivity {

  /**
   * One row of the notification device list: a switch image bound to a device id and its current
   * enabled flag.
   */
  public class NotificationDeviceToggle implements View.OnClickListener {
    public ImageView switchView = null;
    public Handler handler = null;
    public String deviceId = "";
    public boolean enabled = false;

    public NotificationDeviceToggle(String deviceId, boolean enabled, ImageView switchView) {
      this.deviceId = deviceId;
      this.enabled = enabled;
      this.switchView = switchView;
      // The Handler binds to the thread that builds the toggle, which is the UI thread from
      // onCreate via buildNotificationDeviceList, so the worker thread in onClick can trigger the
      // redraw safely.
      handler = new Handler() {
        public void handleMessage(Message msg) {
          // enabled true shows the switch_off image and false shows switch_on_blue, the same
          // mapping as showSwitch and buildNotificationDeviceList.
          if ( NotificationDeviceToggle.this.enabled == true ) {
            NotificationDeviceToggle.this.switchView.setImageResource(R.drawable.switch_off);
          } else {
            NotificationDeviceToggle.this.switchView.setImageResource(R.drawable.switch_on_blue);
          }

          // Hides the progress bar that onClick raised with MSG_TOGGLE_LOADING.
          uiHandler.sendEmptyMessage(MSG_REFRESH_SWITCH);
        }
      };
    }

    /**
     * Builds one single-key object per toggle in deviceToggles order. For example, toggles "A"
     * enabled and "B" disabled give [{"A":"0"},{"B":"1"}]. Because it reads the outer list,
     * calling it on any toggle gives the same result, and a toggle that throws is just left out.
     */
    public String buildNotificationDevicesJson() {
      JSONArray notificationDeviceList = new JSONArray();

      for ( int i = 0; i < deviceToggles.size(); i++ ) {
        try {
          String deviceId = deviceToggles.get(i).getDeviceId();
          String enabledValue = deviceToggles.get(i).getEnabledValue();
          JSONObject toggleField = new JSONObject();

          toggleField.put(deviceId, enabledValue);
          notificationDeviceList.put(toggleField);
        } catch ( Exception ex ) { }
      }

      return notificationDeviceList.toString();
    }

    public String getDeviceId() {
      return deviceId;
    }

    /**
     * The inverse of buildNotificationDeviceList, where a stored "0" sets on = true, so a value
     * survives a load and save round trip unchanged.
     */
    public String getEnabledValue() {
      if ( enabled == true ) {
        return "0";
      } else {
        return "1";
      }
    }

    /**
     * INVISIBLE rather than GONE keeps the switch's width in the row so the name column does not
     * shift.
     */
    public void hideSwitch() {
      switchView.setVisibility(View.INVISIBLE);
    }

    public void showSwitch() {
      switchView.setVisibility(View.VISIBLE);

      if ( enabled == true ) {
        switchView.setImageResource(R.drawable.switch_off);
      } else {
        switchView.setImageResource(R.drawable.switch_on_blue);
      }

      // Re-enables taps in case the view was disabled elsewhere while hidden.
      switchView.setEnabled(true);
    }

    /**
     * Flips this device's flag and PUTs the new device list into every rule of the group on a
     * background thread, with the progress bar shown until the handler redraws the switch.
     */
    public void onClick(View v) {
      Runnable updateThread = new Runnable() {
        public void run() {
          try {
            // The lock covers only reading the group id and the array reference; the entries are
            // then edited outside it.
            dataLock.lock();
            String groupId = rule.getString("group_id");
            JSONArray ruleGroupData = EditRuleActivity.this.ruleGroupData;
            dataLock.unlock();

            uiHandler.sendEmptyMessage(MSG_TOGGLE_LOADING);

            // With an empty group no rule is updated, yet the code still flips and posts, so the
            // redraw message goes out both here and at the end.
            if ( ruleGroupData.length() == 0 ) {
              handler.sendEmptyMessage(0);
            }

            // Flipped before building the JSON so that this device's new state is part of the list
            // sent.
            enabled = !enabled;
            String jsonResult = buildNotificationDevicesJson();

            for ( int i = 0; i < ruleGroupData.length(); i++ ) {
              // The device list is stored as a JSON string value, not a nested array, matching how
              // onCreate reads it back with new JSONArray(rule.getString(...)).
              ruleGroupData.getJSONObject(i).put("notification_devices", jsonResult);
              ruleGroupData.getJSONObject(i).put("edit_type", "edit");
            }

            String url = GalmevelAPI.get_restful_api_url("rules");
            String[] paramKeys = { "group_id", "method_type", "params" };
            String[] paramValues = { groupId, "PUT", ruleGroupData.toString() };
            // The PUT is carried as a POST with a method_type field; the response is not read, and
            // the local rule is not refreshed from it.
            String response = (String)HttpClient.HTTPPost(url, paramKeys, paramValues, 5000, 10000, new String());

            // Asks the rule list thread to refresh so other screens pick up the change.
            doUpdateRuleListThread.fire_update();

          } catch ( Exception ex ) { }

          // Sent even after an exception, so the progress bar is always hidden; if the request
          // failed, enabled stays flipped and the switch shows the new state anyway.
          handler.sendEmptyMessage(0);
        }
      };

      new Thread(updateThread).start();
    }
  }

  /**
   * Click listener for a rule-level switch whose value lives in rule under key ("status" or
   * "notification"), as "1" for on and anything else for off.
   */
  public class RuleSwitchListener implements View.OnClickListener {

    public ImageView switchView = null;
    public String key = "";
    public Handler handler = null;

    public RuleSwitchListener(ImageView switchView, String key) {
      this.switchView = switchView;
      this.key = key;
      // Runs on the UI thread with the raw server response; a response that does not parse as a
      // JSON array is ignored and the switch keeps its old look.
      handler = new Handler() {
        public void handleMessage(Message msg) {
          if ( Thread.currentThread().isInterrupted() == false ) {
            try {
              String apiResult = (String)msg.obj;
              JSONArray result = new JSONArray(apiResult);

              applyRuleUpdate(result);
              refreshToggleView();
            } catch ( Exception ex ) { }
          }
        }
      };

      // Paints the initial state from rule at construction, so the switch is correct before any
      // tap.
      refreshToggleView();
    }

    /**
     * Writes "1" or "0" under key into every rule of the group and PUTs the group; the local rule
     * is not changed here, so the switch only moves once the server response reaches the handler.
     */
    public void pushRuleToggle(boolean checked) {
      final boolean ruleChecked = checked;

      Runnable updateThread = new Runnable() {
        public void run() {
          try {
            dataLock.lock();
            String groupId = rule.getString("group_id");
            JSONArray ruleGroupData = EditRuleActivity.this.ruleGroupData;
            dataLock.unlock();

            // Nothing is sent and no message is posted, so the switch simply stays as it was.
            if ( ruleGroupData.length() == 0 ) {
              return;
            }

            for ( int i = 0; i < ruleGroupData.length(); i++ ) {

              if ( ruleChecked == true ) {
                ruleGroupData.getJSONObject(i).put(key, "1");
              } else {
                ruleGroupData.getJSONObject(i).put(key, "0");
              }

              ruleGroupData.getJSONObject(i).put("edit_type", "edit");
            }

            String url = GalmevelAPI.get_restful_api_url("rules");
            String[] paramKeys = { "group_id", "method_type", "params" };
            String[] paramValues = { groupId, "PUT", ruleGroupData.toString() };
            String response = (String)HttpClient.HTTPPost(url, paramKeys, paramValues, 5000, 10000, new String());

            Message msg = new Message();
            msg.what = 0;
            msg.obj = response;
            // Hands the response to the UI-thread handler, which merges it via applyRuleUpdate and
            // redraws.
            handler.sendMessage(msg);

          } catch ( Exception ex ) { }
        }
      };

      new Thread(updateThread).start();
    }

    /**
     * Redraws from the current rule: the status key recolors the trigger, arrow and action preview
     * strip, and the notification key shows or hides notify_view and every device switch. A
     * missing key throws and leaves the view untouched.
     */
    public void refreshToggleView() {
      try {
        dataLock.lock();
        String keyValue = rule.getString(key);
        dataLock.unlock();

        // Only the exact string "1" (case-insensitive) counts as on; "0", empty or any other value
        // is drawn as off.
        if ( keyValue.equalsIgnoreCase("1") ) {
          switchView.setBackgroundResource(R.drawable.switch_on_blue);

          if ( key.equalsIgnoreCase("status") == true ) {
            ((ImageView)findViewById(R.id.preview_trigger)).setBackgroundColor(colorOn);
            ((ImageView)findViewById(R.id.preview_arrow)).setBackgroundColor(colorOn);
            ((ImageView)findViewById(R.id.preview_action)).setBackgroundColor(colorOn);
            ((TextView)findViewById(R.id.template_trigger)).setBackgroundColor(colorOn);
            findViewById(R.id.template_margin).setBackgroundColor(colorOn);
            ((TextView)findViewById(R.id.template_action)).setBackgroundColor(colorOn);
          } else {
            ((ImageView)findViewById(R.id.notify_view)).setVisibility(View.VISIBLE);

            // Device switches only become tappable while the rule-level notification switch is on.
            for ( int i = 0; i < deviceToggles.size(); i++ ) {
              deviceToggles.get(i).showSwitch();
            }
          }
        } else {
          switchView.setBackgroundResource(R.drawable.switch_off);

          if ( key.equalsIgnoreCase("status") == true ) {
            ((ImageView)findViewById(R.id.preview_trigger)).setBackgroundColor(colorOff);
            ((ImageView)findViewById(R.id.preview_arrow)).setBackgroundColor(colorOff);
            ((ImageView)findViewById(R.id.preview_action)).setBackgroundColor(colorOff);
            ((TextView)findViewById(R.id.template_trigger)).setBackgroundColor(colorOff);
            findViewById(R.id.template_margin).setBackgroundColor(colorOff);
            ((TextView)findViewById(R.id.template_action)).setBackgroundColor(colorOff);
          } else {
            ((ImageView)findViewById(R.id.notify_view)).setVisibility(View.GONE);

            for ( int i = 0; i < deviceToggles.size(); i++ ) {
              deviceToggles.get(i).hideSwitch();
            }
          }
        }
      } catch ( Exception ex ) { }
    }

    /**
     * Replaces rule with the first entry of the server's array whose "id" equals the current
     * rule's id; entries without an id are skipped, and with no match rule stays as it was.
     */
    public void applyRuleUpdate(JSONArray result) {
      dataLock.lock();

      for ( int i = 0; i < result.length(); i++ ) {
        try {
          JSONObject entry = result.getJSONObject(i);

          if ( entry.getString("id").equalsIgnoreCase(rule.getString("id")) == true ) {
            rule = entry;
            break;
          }
        } catch ( Exception ex ) { }
      }

      dataLock.unlock();
    }

    public void onClick(View v) {
      try {
        // Set before the request, so leaving the screen reports a change even if the PUT fails.
        ruleReset = true;

        dataLock.lock();
        String keyValue = rule.getString(key);
        dataLock.unlock();

        // Requests the opposite of the value currently held in rule, e.g. "1" sends "0".
        if ( keyValue.equalsIgnoreCase("1") ) {
          pushRuleToggle(false);
        } else {
          pushRuleToggle(true);
        }
      } catch ( Exception ex ) { }
    }
  }

  public final String logTag = "EditRule";

  /**
   * Created in onCreate on the UI thread; worker threads post progress, image and finish messages
   * to it.
   */
  public Handler uiHandler = null;
  /**
   * Guards reads and the replacement of rule and ruleGroupData between worker threads and the UI
   * thread.
   */
  public ReentrantLock dataLock = new ReentrantLock();
  /**
   * Every rule that shares the shown rule's group; all PUTs and DELETEs act on the whole array,
   * not on rule alone.
   */
  public JSONArray ruleGroupData = new JSONArray();
  public JSONObject rule = new JSONObject();
  public boolean ruleReset = false;

  /**
   * Message codes for uiHandler; REQUEST_EDIT_RULE is instead the request code for the detail
   * editor.
   */
  public final int MSG_IMAGE = 2;
  public final int MSG_SHOW_LOADING = 3;
  public final int MSG_FINISH = 4;
  public final int REQUEST_EDIT_RULE = 5;
  public final int MSG_TOGGLE_LOADING = 6;
  public final int MSG_REFRESH_SWITCH = 7;
  /**
   * Fully opaque colors for the preview strip when the rule is on and off.
   */
  public final int colorOn = Color.argb(255, 0, 165, 230);
  public final int colorOff = Color.argb(255, 128, 128, 128);
  public final String STATUS_KEY = "status";
  public final String NOTIFICATION_KEY = "notification";
  /**
   * Filled by buildNotificationDeviceList and read by every toggle when it builds the JSON it
   * sends.
   */
  public ArrayList<NotificationDeviceToggle> deviceToggles = new ArrayList<NotificationDeviceToggle>();
  /**
   * Cleared for system rules and for users whose keyholder flag is not "1"; it decides whether the
   * edit/delete menu is inflated.
   */
  public boolean editable = true;

  /**
   * Asks for confirmation, then deletes the group on a background thread.
   */
  public void confirmDeleteRule() {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(getString(R.string.DeleteRule))
             .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Runnable deleteThread = new Runnable() {
                  public void run() {
                    // Shows the progress bar until MSG_FINISH closes the screen.
                    uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);

                    // The card stands for the whole group: one DELETE for each of its rules.
                    for ( int i = 0; i < ruleGroupData.length(); i++ ) {
                      try {
                        String url = GalmevelAPI.get_restful_api_url("rules/" + ruleGroupData.getJSONObject(i).getString("id"));
                        String[] paramKeys = { "method_type" };
                        String[] paramValues = { "DELETE" };
                        // A failed DELETE is swallowed and the loop goes on with the next rule.
                        String response = (String)HttpClient.HTTPPost(url, paramKeys, paramValues, 5000, 15000, new String());

                      } catch ( Exception ex ) { }
                    }

                    // Sent whatever the DELETE outcomes were; the handler finishes with reset_rule
                    // true so the caller reloads.
                    uiHandler.sendEmptyMessage(MSG_FINISH);
                  }
                };

                new Thread(deleteThread).start();
             }
         }).setNegativeButton(R.string.No, null).show();
    }

    catch ( Exception ex ) { }
  }

  /**
   * Downloads root[key].image on a background thread if it is not cached, then asks uiHandler to
   * set it on iView.
   */
  public void loadPreviewImage(ImageView iView, JSONObject root, String key) {
    // Copied into finals so the anonymous Runnable can capture them.
    final ImageView imageView = iView;
    final JSONObject json = root;
    final String key2 = key;

    Runnable imageThread = new Runnable() {
      public void run() {
        try {
          String image_key = json.getJSONObject(key2).getString("image");

          // An empty image key means there is nothing to show, so no request and no message.
          if ( image_key.length() != 0 ) {
            // The site root and the key are concatenated directly, then the API key is appended as
            // a query field, e.g. root "R", key "K", api key "A" gives "RK&api_key=A".
            String image_path = String.format("%s%s&api_key=%s", GalmevelAPI.get_site_root(), image_key, UserData.get_api_key());

            // Fetches only on a cache miss, so a second preview with the same key reuses the
            // stored bitmap.
            if ( ImageCache.getImage(image_key) == null ) {
              Bitmap defaultBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
              Bitmap image = (Bitmap)HttpClient.HTTPGet(image_path, 5000, 15000, defaultBitmap);
              ImageCache.putImage(image_key, image);
            }

            Message msg = new Message();
            Bundle info = new Bundle();

            info.putString("image_key", image_key);
            msg.setData(info);
            // Only the key travels in the message; the UI thread reads the bitmap back from
            // ImageCache.
            msg.obj = imageView;
            msg.what = MSG_IMAGE;
            uiHandler.sendMessage(msg);

          }
        } catch ( Exception ex ) { }
      }
    };

    new Thread(imageThread).start();
  }

  /**
   * Adds one row per active device that the rule lists in notificationList, each with icon, name
   * and switch, under receive_on inside rule_details.
   */
  public void buildNotificationDeviceList(JSONArray notificationList) {
    HashMap<String, String> notificationMap = new HashMap<String, String>();

    for ( int i = 0; i < notificationList.length(); i++ ) {
      try {
        JSONObject element = notificationList.getJSONObject(i);

        Iterator<String> iterator = element.keys();

        // Each element may hold several deviceId-to-value pairs; a device repeated later
        // overwrites the earlier value.
        while ( iterator.hasNext() == true ) {
          String key = iterator.next();
          String value = element.getString(key);
          notificationMap.put(key, value);
        }

      } catch ( Exception ex ) { }
    }

    RelativeLayout parentView = (RelativeLayout)findViewById(R.id.rule_details);
    JSONArray deviceList = doUpdateDeviceListThread.get_device_list();
    // Cleared so the toggles match only the rows added in this call.
    deviceToggles.clear();

    // Rows are chained by id: the first is placed below receive_on and gets id receive_on + 1, the
    // second goes below that and gets receive_on + 2, and so on.
    int lastviewId = R.id.receive_on;

    try {
      for ( int i = 0; i < deviceList.length(); i++ ) {
        String modelId = deviceList.getJSONObject(i).getString("model_id");
        String deviceId = deviceList.getJSONObject(i).getString("id");
        String deviceName = deviceList.getJSONObject(i).getString("name");
        String deviceActive = deviceList.getJSONObject(i).getString("active");

        // A device with active "0", or one absent from the rule's list, gets no row.
        if ( deviceActive.equalsIgnoreCase("0") == false && notificationMap.containsKey(deviceId) == true ) {
          RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(this, 40));
          layParam.addRule(RelativeLayout.BELOW, lastviewId);
          RelativeLayout itemView = new RelativeLayout(this);
          itemView.setLayoutParams(layParam);
          lastviewId++;
          itemView.setId(lastviewId);
          itemView.setBackgroundColor(Color.WHITE);
          parentView.addView(itemView);

          TableRow horizontalContainer = new TableRow(this);
          TableRow.LayoutParams rowParam = new TableRow.LayoutParams(android.widget.TableRow.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.MATCH_PARENT);
          // Icon, name and switch share the row by the weights 0.2, 0.6 and 0.32.
          horizontalContainer.setWeightSum(1.0f);
          horizontalContainer.setOrientation(TableRow.HORIZONTAL);
          horizontalContainer.setLayoutParams(rowParam);
          itemView.addView(horizontalContainer);

          ImageView iconView = new ImageView(this);
          Bitmap iconImageView = doUpdateDeviceListThread.get_model_rule_image(modelId);
          iconView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.2f));

          if ( iconImageView != null ) {
            iconView.setImageBitmap(iconImageView);
          }

          horizontalContainer.addView(iconView);
          TextView nameView = new TextView(this);
          nameView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0.6f));
          nameView.setText(deviceName);
          nameView.setBackgroundColor(Color.WHITE);
          nameView.setGravity(Gravity.CENTER_VERTICAL);
          nameView.setPadding(Utility.GetDP(this, 16), 0, 0, 0);
          horizontalContainer.addView(nameView);
          boolean on = false;

          String status = notificationMap.get(deviceId);

          // A stored "0" means enabled, matching NotificationDeviceToggle.getEnabledValue.
          if ( status.equalsIgnoreCase("0") == true ) {
            on = true;
          } else {
            on = false;
          }

          ImageView switchView = new ImageView(this);
          TableRow.LayoutParams switchParam = new TableRow.LayoutParams(Utility.GetDP(this, 40), Utility.GetDP(this, 24), 0.32f);
          switchParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
          switchView.setLayoutParams(switchParam);

          if ( on == true ) {
            switchView.setImageResource(R.drawable.switch_off);
          } else {
            switchView.setImageResource(R.drawable.switch_on_blue);
          }

          // Switches start hidden while the rule's notification flag is "0", as refreshToggleView
          // would show them.
          if ( rule.getString(NOTIFICATION_KEY).equalsIgnoreCase("0") ) {
            switchView.setVisibility(View.INVISIBLE);
          } else {
            switchView.setVisibility(View.VISIBLE);
          }

          NotificationDeviceToggle toggle = new NotificationDeviceToggle(deviceId, on, switchView);
          switchView.setOnClickListener(toggle);
          deviceToggles.add(toggle);

          horizontalContainer.addView(switchView);
        }
      }

    } catch ( Exception ex ) { }

    // A 50 dp spacer below the last row, or below receive_on when no row was added.
    View spliter = new View(this);
    RelativeLayout.LayoutParams spliterParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(this, 50));
    spliterParam.addRule(RelativeLayout.BELOW, lastviewId);
    spliter.setLayoutParams(spliterParam);
    parentView.addView(spliter);
  }

  /**
   * Sets the trigger and action previews from the cache, or starts a background load for each
   * missing image.
   */
  public void refreshPreviews() {
    ((ImageView)findViewById(R.id.preview_arrow)).setImageResource(R.drawable.arrow_rule);

    try {
      String image_key = rule.getJSONObject("trigger").getString("image");
      Bitmap previewImage = ImageCache.getImage(image_key);
      ImageView iView = (ImageView)findViewById(R.id.preview_trigger);

      if ( previewImage != null ) {
        iView.setImageBitmap(previewImage);
      } else {
        loadPreviewImage(iView, rule, "trigger");
      }
    } catch ( Exception ex ) { }

   // Its own try, so a trigger without an image does not stop the action preview.
   try {
     String image_key = rule.getJSONObject("action").getString("image");
     Bitmap previewImage = ImageCache.getImage(image_key);
     ImageView iView = (ImageView)findViewById(R.id.preview_action);

     if ( previewImage != null ) {
       iView.setImageBitmap(previewImage);
     } else {
       loadPreviewImage(iView, rule, "action");
     }
   } catch ( Exception ex ) { }
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {  
    super.onActivityResult(request, result, data);  

    // Only the detail editor's result is handled; a reset there is passed straight on to this
    // screen's caller.
    switch ( request ) {  
      case REQUEST_EDIT_RULE:  
        try {
          // A null data intent throws and is swallowed, leaving the screen open.
          ruleReset = data.getBooleanExtra("reset_rule", false);

          if ( ruleReset == true ) {
            Intent intent = new Intent();
            intent.putExtra("reset_rule", ruleReset);
            setResult(RESULT_OK, intent);
            finish();
          }
        } catch ( Exception ex ) { }
      break;  
    }  
  }

  /**
   * The setup order matters: rule must be parsed before the switches read it, and uiHandler must
   * exist before refreshPreviews starts image threads.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_rule);

    SimpleNavigationBar navbar = (SimpleNavigationBar) findViewById(R.id.edit_rule_navbar);
    navbar.initialize(this);
    navbar.setTitle(getString(R.string.RuleDetails));
    navbar.enableBackButton();

    Bundle bundle = getIntent().getExtras();
    // Both rule strings are JSON: one rule object and the array of its group.
    String ruleString = bundle.getString("rule_data");
    String rulegroupString = bundle.getString("rule_group_data");
    String ruleType = bundle.getString("rule_type");
    String ruleName = "";

    try {
      rule = new JSONObject(ruleString);
      ruleGroupData = new JSONArray(rulegroupString);
      ruleName = rule.getString("name");

      String systemRule = rule.getString("system");

      // System rules cannot be edited or deleted; invalidateOptionsMenu makes onPrepareOptionsMenu
      // rebuild the menu without those items.
      if ( systemRule.equalsIgnoreCase("1") == true ) {
        editable = false;
        invalidateOptionsMenu();
      }

      String triggerId = rule.getJSONObject("trigger").getString("id");
      // Display names come from the cached trigger and action lists, looked up by the ids stored
      // in the rule.
      JSONObject trigger = doUpdateTriggerListThread.get_trigger_data(triggerId);
      String triggerName = trigger.getString("template_name");

      String actionId = rule.getJSONObject("action").getString("id");
      JSONObject action = doUpdateActionListThread.get_action_data(actionId);
      String actionName = action.getString("template_name");

      ((TextView)findViewById(R.id.template_trigger)).setText(triggerName);
      ((TextView)findViewById(R.id.template_action)).setText(actionName);
      ((TextView)findViewById(R.id.template_trigger)).setGravity(Gravity.CENTER);
      ((TextView)findViewById(R.id.template_action)).setGravity(Gravity.CENTER);

    } catch ( Exception ex ) {
      // finish() only schedules the close, so the rest of onCreate still runs with whatever was
      // parsed before the failure.
      finish();
    }

    uiHandler = new Handler() {
      public void handleMessage(Message msg) {
        if ( Thread.currentThread().isInterrupted() == false ) {
          switch ( msg.what ) {
          case MSG_IMAGE:
            ImageView iView = (ImageView)msg.obj;
            String image_key = msg.getData().getString("image_key");
            Bitmap image = ImageCache.getImage(image_key);

            try {
              iView.setImageBitmap(image);
            } catch ( Exception ex ) { }
          break;
          case MSG_SHOW_LOADING:
            showProgressBar();
            break;
          // Used only after a delete; it always reports reset_rule true.
          case MSG_FINISH:
            hideProgressBar();
            Intent intent = new Intent();
            intent.putExtra("reset_rule", true);
            setResult(RESULT_OK, intent);
            finish();
          break;
          // MSG_TOGGLE_LOADING and MSG_REFRESH_SWITCH bracket a device toggle's request.
          case MSG_TOGGLE_LOADING:
            showProgressBar();
          break;
          case MSG_REFRESH_SWITCH:
            hideProgressBar();
          break;
          }
        }
      }
    };

    ((TextView)findViewById(R.id.description)).setText(ruleName);

    ImageView statusSwitch = (ImageView)findViewById(R.id.status_icon);
    // Each listener paints its switch from rule as it is built.
    statusSwitch.setOnClickListener(new RuleSwitchListener(statusSwitch, STATUS_KEY));

    ImageView notificationSwitch = (ImageView)findViewById(R.id.notification_icon);
    notificationSwitch.setOnClickListener(new RuleSwitchListener(notificationSwitch, NOTIFICATION_KEY));

    refreshPreviews();

    // Hidden by default and shown only when a device list is built below.
    findViewById(R.id.receive_on).setVisibility(View.INVISIBLE);

    try {
      // A rule can ask to hide its on/off row; a missing key leaves the row visible.
      if ( rule.getString("show_rule_switch").equalsIgnoreCase("0") == true ) {
        ((TextView)findViewById(R.id.status)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.status_icon)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.status_tip)).setVisibility(View.GONE);
      }
    } catch ( Exception ex ) { }

    // Compared with a localized string resource, so the caller must pass the same text; system
    // rules never show the status row.
    if ( ruleType != null && ruleType.equalsIgnoreCase(getString(R.string.SystemRule)) == true ) {
      ((TextView)findViewById(R.id.status)).setVisibility(View.GONE);
      ((ImageView)findViewById(R.id.status_icon)).setVisibility(View.GONE);
      ((TextView)findViewById(R.id.status_tip)).setVisibility(View.GONE);

      try {
        String devices = rule.getString("notification_devices");
        JSONArray notificationList = new JSONArray(devices);

        // An empty list adds no rows and keeps receive_on hidden.
        if ( notificationList.length() > 0 ) {
          buildNotificationDeviceList(notificationList);
          findViewById(R.id.receive_on).setVisibility(View.VISIBLE);
        }
      } catch ( Exception ex ) { }
    } else {
      findViewById(R.id.receive_on).setVisibility(View.INVISIBLE);
    }

    try {
      JSONObject userData = UserData.get_user_data();

      // Non-keyholders can only flip switches, not edit or delete; a missing key throws and leaves
      // editable unchanged.
      if ( userData.getString("keyholder").equalsIgnoreCase("1") == false ) {
        editable = false;
        invalidateOptionsMenu();
      }
    } catch ( Exception ex ) { }
  }

  /**
   * Mirrors onPrepareOptionsMenu so the menu matches editable on first build.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();

    if ( editable == true ) {
      getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Every key other than Back is passed to super. Back returns reset_rule so the caller can tell
    // if a switch changed the rule.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        Intent intent = new Intent();
        intent.putExtra("reset_rule", ruleReset);
        setResult(RESULT_OK, intent);
        finish();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Opens the detail editor with the current rule and group, so changes from switches here are
    // included.
    if ( item.getItemId() == R.id.menu_action_edit ) {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("rule_data", rule.toString());
      bundle.putString("rule_group_data", ruleGroupData.toString());
      intent.putExtras(bundle);
      intent.setClass(this, EditRuleDetailActivity.class);
      startActivityForResult(intent, REQUEST_EDIT_RULE);
    } else if ( item.getItemId() == R.id.menu_action_delete ) {
      confirmDeleteRule();
    } else if ( item.getItemId() == android.R.id.home ) {
      Intent intent = new Intent();
      intent.putExtra("reset_rule", ruleReset);
      setResult(RESULT_OK, intent);
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Clears and rebuilds each time, so turning off editable after the first build removes the
   * items.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    menu.clear();

    if ( editable == true ) {
      getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
    }

    return super.onPrepareOptionsMenu(menu);
  }

}
