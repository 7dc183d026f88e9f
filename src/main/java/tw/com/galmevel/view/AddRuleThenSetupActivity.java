/*
 * Lets the user set up the action half of a rule by choosing a target device and, when the action
 * template asks for them, a threshold value and a duration, then returns those choices to the
 * calling activity. onCreate reads the IDs already used by the rule and the action template JSON
 * from the intent, and setupViews builds every control from that template. The template's
 * "description" array drives the helper methods: entries are found by "index" ("value",
 * "duration") or by "type" ("device_list", "external_page"). Spinner listeners and dialogs write
 * the three selected* fields, and updateNextButton shows Next only once the required fields are
 * filled; Next hands the fields back through setResult.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Each helper rescans actionData's "description" array on every call rather than caching the
 * results, so they always reflect the current template.
 */
public class AddRuleThenSetupActivity extends DialogActivity {


    /**
     * Action template parsed from the "action_data" extra; if it cannot be parsed, or a required
     * key is missing during setup, the activity finishes without a result.
     */
    public JSONObject actionData = new JSONObject();
    /**
     * IDs of devices the rule already uses; setupViews leaves them out of the device spinner so
     * the same device is not offered twice.
     */
    public ArrayList<String> addedDeviceIds = new ArrayList<String>();
    /**
     * Kept in step with deviceNames: index i here is the device shown at spinner position i, which
     * is how a spinner position is turned back into a device ID.
     */
    public ArrayList<String> deviceIds = new ArrayList<String>();
    public ArrayList<String> deviceNames = new ArrayList<String>();
    /**
     * Empty means no device is chosen; this blocks both the Next button and the external page
     * button.
     */
    public String selectedDeviceId = "";
    /**
     * Stays empty until a threshold dialog is confirmed, unless the template has no value entry,
     * in which case setupViews fills it with "fixed_value".
     */
    public String selectedThreshold = "";
    /**
     * Empty means "without duration"; otherwise it holds a number of seconds as text, either from
     * the duration dialog or the template's raw default.
     */
    public String selectedDuration = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule_then_setup);
        // 啟用左側返回按鈕
        SimpleNavigationBar bar = (SimpleNavigationBar) findViewById(R.id.add_rule_then_setup_navbar);
        bar.initialize(this);
        bar.setTitle(getString(R.string.SelectAction));
        bar.enableBackButton();
        Bundle bundle = getIntent().getExtras();
        // Expects a JSON array of ID strings, with "[]" when the extra is absent; a parse error is
        // swallowed, keeping whatever IDs were added before it.
        String device_list_json = bundle.getString("added_device", "[]");
        try {
            JSONArray devices = new JSONArray(device_list_json);
            for(int i = 0 ; i < devices.length() ; i++) {
                addedDeviceIds.add(devices.getString(i));                       // get value
            }
        } catch (Exception e) {

        }


        String action_json = bundle.getString("action_data");
        // Parsing, setupViews and updateNextButton share one catch, so any exception from them,
        // such as a missing template key, closes the screen immediately.
        try {
            actionData = new JSONObject(action_json);
            setupViews();
            updateNextButton();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Returns whether a device passes the template filter by testing one bit of its ibit number.
     * Example: filter "device:ibit<3>=1" with ibit "10" (binary 1010) gives (10 >> 3) & 1 = 1,
     * which equals 1, so true. A filter without that pattern, or a non-numeric ibit, bit or
     * expected value, also yields true, so such devices are kept.
     */
    public boolean matchesIbitFilter(String ibit, String filter) {
        try {
            int ibit_int = Integer.parseInt(ibit);
            Pattern pattern = Pattern.compile("device:ibit<(.*)>=(.*)");
            Matcher matcher = pattern.matcher(filter);
            if(matcher.find()) {
                int bit = Integer.parseInt(matcher.group(1));
                // Shifts the wanted bit down to position 0 and masks off all the others, leaving 0
                // or 1.
                int value = (ibit_int >> bit) & 1;
                if(Integer.parseInt(matcher.group(2)) == value) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Throws JSONException when "template_name_text", "fixed_value", "filter" or
     * "available_model_list" is missing; onCreate catches it and finishes.
     */
    public void setupViews() throws JSONException {
        String description = actionData.getString("template_name_text");
        String default_value = actionData.getString("fixed_value");
        String filter  = actionData.getString("filter");
        JSONArray supported_models =actionData.getJSONArray("available_model_list");

        // Every entry must carry "model_id", "id", "name", "ibit" and "active"; a missing key
        // throws out of setupViews and ends the activity.
        JSONArray device_list = doUpdateDeviceListThread.get_device_list();
        ((TextView) findViewById(R.id.action_description)).setText(description);

        deviceIds.clear();
        deviceNames.clear();
        for(int i = 0 ; i < device_list.length() ; i++) {
            String model = device_list.getJSONObject(i).getString("model_id");
            String id = device_list.getJSONObject(i).getString("id");
            String name = device_list.getJSONObject(i).getString("name");
            // A missing share_permission counts as "111"; the third character, index 2, is read
            // below as the control permission.
            String share_permission = device_list.getJSONObject(i).optString("share_permission", "111");
            String ibit = device_list.getJSONObject(i).getString("ibit");
            // Devices whose "active" is "0" are never offered.
            if(device_list.getJSONObject(i).getString("active").equalsIgnoreCase("0")) {
                continue;
            }
            //是否獲得授權
            boolean isAuthCtrl = false;
            char cCtrlPower = share_permission.charAt(2);
            if(cCtrlPower == '1'){
                isAuthCtrl = true;
            }
            // Model IDs match case-insensitively; break stops after the device is added, so a
            // model listed twice in the template cannot add it twice.
            for(int j = 0 ; j < supported_models.length() ; j++) {
                if(model.equalsIgnoreCase(supported_models.getString(j))) {
                    if(!addedDeviceIds.contains(id) && isAuthCtrl && matchesIbitFilter(ibit, filter)) {
                        deviceIds.add(id);
                        deviceNames.add(name);
                        break;
                    }
                }
            }
        }
        // Copies the names into an array for the adapter; order is preserved, so adapter positions
        // line up with deviceIds.
        String[] itemArray = new String[deviceNames.size()];
        String[] SpinnerItems = deviceNames.toArray(itemArray);
        ArrayAdapter<String> SpinnerAdapter = new ArrayAdapter<String>
                (AddRuleThenSetupActivity.this, android.R.layout.simple_spinner_dropdown_item, SpinnerItems);
        ((Spinner) findViewById(R.id.action_device)).setAdapter(SpinnerAdapter);
        ((Spinner) findViewById(R.id.action_device)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item text is read here but the value is never used.
                parent.getItemAtPosition(position).toString();
                // The same position indexes deviceIds because both lists were filled in one pass
                // in the same order.
                selectedDeviceId = deviceIds.get(position);
                updateNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedDeviceId = "";
            }
        });

        // The label above the device spinner comes from the first "device_list" description entry;
        // with no such entry or no array it stays empty.
        String device_list_text = "";
        try {
            JSONArray descriptions = actionData.getJSONArray("description");
            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if (current.getString("type").equalsIgnoreCase("device_list")) {
                    device_list_text = current.getString("text");
                    break;
                }
            }
        } catch (Exception e) {
        }

        ((TextView) findViewById(R.id.action_what_device)).setText(device_list_text);



        // An "external_page" entry provides the page name ("value") and the button caption
        // ("inner_text"); only the first such entry counts.
        String external_page_name = "";
        String button_title = "";
        try {
            JSONArray descriptions = actionData.getJSONArray("description");
            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if (current.getString("type").equalsIgnoreCase("external_page")) {
                    external_page_name = current.getString("value");
                    button_title = current.getString("inner_text");
                    break;
                }
            }
        } catch (Exception e) {
        }

        if(external_page_name.isEmpty()) {
            ((Button) findViewById(R.id.external_page)).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.external_page)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.external_page)).setText(button_title);
            // external_page_name is reassigned above, so it is not effectively final; the
            // anonymous listener needs this single-assignment copy to capture it.
            String externalPage = external_page_name;
            ((Button) findViewById(R.id.external_page)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The page is device-specific, so clicks do nothing until a device is
                    // selected.
                    if(selectedDeviceId.isEmpty()) return;
                    String url = GalmevelAPI.get_page_url(AddRuleThenSetupActivity.this, externalPage);
                    // A URL template containing %s receives the selected device ID; for example
                    // "page?id=%s" with ID "42" becomes "page?id=42".
                    if(url.contains("%s")) url = String.format(url, selectedDeviceId);
                    // Opens WebActivity and passes the built address under the "URL" extra.
                    Intent in=new Intent();
                    in.setClass(AddRuleThenSetupActivity.this, WebActivity.class);
                    Bundle bd = new Bundle();
                    bd.putString("URL", url);
                    in.putExtras(bd);
                    startActivity(in);
                }
            });
        }
        //判斷是否有持續時間選項
        if(!hasDurationSetting()) {
            ((LinearLayout) findViewById(R.id.action_duration_setup)).setVisibility(View.GONE);
        }

        //加入項目
        List<String> modeArrayList = new ArrayList<>();
        // The order of these three items is what the listener below keys on: position 0 means no
        // duration, 1 means the template default, and 2 opens the custom duration dialog.
        modeArrayList.add(getString(R.string.WithoutDuration));
        // Label derived from the template default, e.g. a default of 125 in mmss format shows as 2
        // minutes 5 seconds.
        modeArrayList.add(getDurationText());
        modeArrayList.add(getString(R.string.SetDuration));

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
                this,  android.R.layout.simple_spinner_item, modeArrayList) {
        };
        modeAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        ((Spinner) findViewById(R.id.action_duration_set)).setAdapter(modeAdapter);

        ((Spinner) findViewById(R.id.action_duration_set)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Last handled position and time, kept per listener, used to tell a repeated callback
            // from a deliberate new pick.
            public int lastPosition = -1;
            public long lastTime = 0;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A repeat counts only when the same position comes back within 1 unit of
                // Utility.GetCurrentTimestamp of the last handled pick.
                if (lastPosition == position && Math.abs(Utility.GetCurrentTimestamp() - lastTime) <= 1) {
                    // Same item picked again right away: reset the spinner's old selection and do not proceed.
                    try {
                        // mOldSelectedPosition is a private AdapterView field; setting it to -1
                        // makes the next pick of the same item look like a change, so choosing
                        // "set duration" again can reopen the dialog. Any reflection failure is
                        // only logged.
                        Field declaredField = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                        declaredField.setAccessible(true);
                        declaredField.setInt( (Spinner)findViewById(R.id.action_duration_set), -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                lastPosition = position;
                lastTime = Utility.GetCurrentTimestamp();
                // For position 2, selectedDuration changes only when the dialog's OK is pressed;
                // cancelling keeps the previous value.
                if(position == 2) {
                    showDurationDialog();
                } else if(position == 0) {
                    ((TextView) findViewById(R.id.action_duration_set_text)).setText("");
                    selectedDuration = "";
                } else if(position == 1) {
                    ((TextView) findViewById(R.id.action_duration_set_text)).setText("");
                    // Takes the template's raw default, or "" when the template has no duration
                    // entry.
                    selectedDuration = getDefaultDuration();
                }
                try {
                    // Reset again after every handled pick so that picking the same item again
                    // still reaches this listener.
                    Field declaredField = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                    declaredField.setAccessible(true);
                    declaredField.setInt( (Spinner)findViewById(R.id.action_duration_set), -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((Spinner) findViewById(R.id.action_duration_set)).setSelection(0);

        // With no value entry the threshold row is hidden and the fixed value is used, so Next
        // then depends only on a device being chosen.
        if(!hasValueSetting()) {
            ((LinearLayout) findViewById(R.id.action_threshold_setup)).setVisibility(View.GONE);
            selectedThreshold = default_value;
        } else {
            ((Button) findViewById(R.id.action_threshold_set)).setText(getThresholdText());
            ((Button) findViewById(R.id.action_threshold_set)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showThresholdDialog();
                }
            });
        }

    }

    /**
     * Called after each device or threshold change. Next shows only when a device is chosen and
     * the threshold is either filled or not needed. Example: device "42", template with a value
     * entry, empty threshold gives hidden; once a threshold is picked it becomes visible. The
     * click listener reads the fields when clicked, so a duration changed later is still sent.
     */
    public void updateNextButton() {
        if(selectedDeviceId.length() > 0 && (!hasValueSetting() || selectedThreshold.length()>0)) {
            ((Button) findViewById(R.id.next)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The caller receives these three extras; duration may be "" for none and
                    // threshold may be the template's fixed value.
                    intent.putExtra("selected_action_device_id", selectedDeviceId);
                    intent.putExtra("selected_action_threshold", selectedThreshold);
                    intent.putExtra("selected_action_duration", selectedDuration);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            ((Button) findViewById(R.id.next)).setVisibility(View.GONE);
        }
    }


    /**
     * Returns the text of the first description entry whose "index" is "value", or "". An entry
     * without an "index" key ends the scan, and "" is returned.
     */
    public String getThresholdText() {
        String ret = "";
        try {
            JSONArray descriptions = actionData.getJSONArray("description");

            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if (current.getString("index").equalsIgnoreCase("value")) {
                    ret = current.getString("text");
                    return ret;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Formats the template default duration, taken as seconds. In mmss format 125 becomes "2
     * <Minutes> 5 <Seconds>"; otherwise integer division gives "2 <Minutes>" and drops the 5
     * seconds. A non-numeric default, or a missing "format" key, gives "".
     */
    public String getDurationText() {
        String ret = "";
        try {
            JSONArray descriptions = actionData.getJSONArray("description");

            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if (current.getString("index").equalsIgnoreCase("duration")) {
                    String format = current.getString("format");
                    int duration = Integer.parseInt(current.getString("default"));
                    if(format.equalsIgnoreCase("mmss")) {
                        int minutes = duration / 60;
                        int seconds = duration % 60;
                        ret = String.format("%d %s %d %s", minutes, getString(R.string.Minutes), seconds, getString(R.string.Seconds));
                    } else {
                        ret = String.format("%d %s", duration / 60, getString(R.string.Minutes));
                    }
                    return ret;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns the "default" string unchanged, e.g. "125", for use as selectedDuration.
     */
    public String getDefaultDuration() {
        String ret = "";
        try {
            JSONArray descriptions = actionData.getJSONArray("description");

            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if (current.getString("index").equalsIgnoreCase("duration")) {
                    // The value is discarded, but a duration entry without a "format" key still
                    // throws here, so the method then returns "".
                    current.getString("format");
                    String duration =  current.getString("default");
                    ret = duration;
                    return ret;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * True when any description entry has index "value"; this decides whether a threshold is
     * required and whether its row is shown.
     */
    public boolean hasValueSetting() {
        try {
            JSONArray descriptions  = actionData.getJSONArray("description");

            for(int i = 0 ; i < descriptions.length() ; i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if(current.getString("index").equalsIgnoreCase("value")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Looks only at the first "duration" entry; false when there is none or when its format is
     * anything other than "mmss" (case-insensitive).
     */
    public boolean isMmssDuration() {
        try {
            JSONArray descriptions  = actionData.getJSONArray("description");

            for(int i = 0 ; i < descriptions.length() ; i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if(current.getString("index").equalsIgnoreCase("duration")) {
                    String format = current.getString("format");
                    if(format.equalsIgnoreCase("mmss")) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True when any description entry has index "duration"; this controls whether the duration row
     * is shown.
     */
    public boolean hasDurationSetting() {
        try {
            JSONArray descriptions  = actionData.getJSONArray("description");

            for(int i = 0 ; i < descriptions.length() ; i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if(current.getString("index").equalsIgnoreCase("duration")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Opens the dialog for the first "value" entry. A "select" type offers the template options in
     * a spinner, a "dimmer" type offers a number picker bounded by min and max, and any other type
     * shows nothing. A JSON or number error anywhere stops the dialog from appearing.
     */
    public void showThresholdDialog() {
        try {
            JSONArray descriptions = actionData.getJSONArray("description");

            for (int i = 0; i < descriptions.length(); i++) {
                JSONObject current = descriptions.getJSONObject(i);
                if (current.getString("index").equalsIgnoreCase("value")) {
                    String type = current.getString("type");
                    String title = current.getString("text");
                    if (type.equalsIgnoreCase("select")) {
                        JSONArray options = current.getJSONArray("options");
                        View setupView = LayoutInflater.from(AddRuleThenSetupActivity.this).inflate(R.layout.option_setup, null);
                        Spinner optionPicker = ((Spinner) setupView.findViewById(R.id.option_picker));
                        // Option texts are added in options order, so the spinner position chosen
                        // later indexes the same JSONObject in options.
                        List<String> stringList = new ArrayList<>();
                        for (int j = 0; j < options.length(); j++) {
                            JSONObject current_opts = options.getJSONObject(j);
                            String text = current_opts.getString("text");
                            // The value is not used here, but an option without "value" throws and
                            // prevents the dialog from opening.
                            current_opts.getString("value");
                            stringList.add(text);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                this, android.R.layout.simple_spinner_item, stringList
                        );
                        adapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);

                        optionPicker.setAdapter(adapter);
                        new AlertDialog.Builder(AddRuleThenSetupActivity.this).setTitle(title)
                                .setView(setupView)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The selected position indexes options directly, relying
                                        // on the matching order noted above.
                                        int current_select = optionPicker.getSelectedItemPosition();
                                        try {
                                            JSONObject opt_obj = options.getJSONObject(current_select);
                                            String text = opt_obj.getString("text");
                                            String value = opt_obj.getString("value");
                                            // Stays false when the option has no "hide" array,
                                            // because the lookup's exception is swallowed.
                                            boolean hide = false;
                                            try {
                                                // An option can list "duration" in its "hide" array.
                                                // Choosing it hides the duration row and clears any
                                                // chosen duration; choosing any other option shows
                                                // the row again when the action has a duration.
                                                JSONArray hide_array = options.getJSONObject(current_select).getJSONArray("hide");
                                                for(int h = 0 ; h < hide_array.length() ; h++) {
                                                    if(hide_array.getString(h).equalsIgnoreCase("duration")) {
                                                        hide = true;
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                            if(hide == true) {
                                                ((LinearLayout) findViewById(R.id.action_duration_setup)).setVisibility(View.GONE);
                                                ((TextView) findViewById(R.id.action_duration_set_text)).setText("");
                                                // Clearing the duration keeps a hidden row from
                                                // still sending a duration with the result.
                                                selectedDuration = "";
                                            } else if(hasDurationSetting()) {
                                                ((LinearLayout) findViewById(R.id.action_duration_setup)).setVisibility(View.VISIBLE);
                                            }
                                            ((TextView) findViewById(R.id.action_threshold_set_text)).setText(String.valueOf(text));
                                            // The option's "value" is what gets returned, while
                                            // the label shows its "text".
                                            selectedThreshold = value;
                                            updateNextButton();
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();

                    } else if (type.equalsIgnoreCase("dimmer")) {
                        // Bounds and default are read as strings and parsed to ints; a non-numeric
                        // one throws and no dialog is shown.
                        String minValue = current.getString("min");
                        String maxValue = current.getString("max");
                        String defaultStr = current.getString("default");
                        LayoutInflater inflater = LayoutInflater.from(AddRuleThenSetupActivity.this);
                        View setupView = inflater.inflate(R.layout.value_setup, null);
                        // The layout's picker is a MyNumberPicker; only the NumberPicker methods
                        // are used on it.
                        NumberPicker valuePicker = (MyNumberPicker) setupView.findViewById(R.id.value_picker);
                        valuePicker.setMinValue(Integer.parseInt(minValue));
                        valuePicker.setMaxValue(Integer.parseInt(maxValue));
                        valuePicker.setValue(Integer.parseInt(defaultStr));
                        new AlertDialog.Builder(AddRuleThenSetupActivity.this).setTitle(title)
                                .setView(setupView)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ((TextView) findViewById(R.id.action_threshold_set_text)).setText(String.valueOf(valuePicker.getValue()));
                                        // The threshold is the picker's integer as text, e.g.
                                        // "75".
                                        selectedThreshold = String.valueOf(valuePicker.getValue());
                                        updateNextButton();
                                    }
                                })
                                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }

                    // Stops after the first "value" entry even when its type is neither select nor
                    // dimmer.
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Chooses a minutes-and-seconds layout or a minutes-only layout from the template format. The
     * OK handler reads from the same inflated view and stores the total in seconds.
     */
    public void showDurationDialog() {
        View setupView;
        LayoutInflater inflater = LayoutInflater.from(AddRuleThenSetupActivity.this);
        if(isMmssDuration()) {
            setupView = inflater.inflate(R.layout.duration_setup, null);
        } else {
            setupView = inflater.inflate(R.layout.duration_setup_for_minutes, null);
        }
        new AlertDialog.Builder(AddRuleThenSetupActivity.this).setTitle(getString(R.string.SetDuration))
                .setView(setupView)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView result = ((TextView) findViewById(R.id.action_duration_set_text));
                        int minutes = 0;
                        int seconds = 0;
                        String show_text = "";
                        int total_duration = 0;
                        // Runs the same check as when the layout was chosen, and actionData does
                        // not change in between, so the pickers read here exist in setupView.
                        if(isMmssDuration()) {
                            MyNumberPicker minutes_picker = setupView.findViewById(R.id.minutes_picker);
                            MyNumberPicker seconds_picker = setupView.findViewById(R.id.seconds_picker);
                            minutes = minutes_picker.getValue();
                            seconds = seconds_picker.getValue();
                            show_text = String.format("%d %s %d %s", minutes, getString(R.string.Minutes), seconds, getString(R.string.Seconds));
                            // A zero total clears the label, but selectedDuration is still set to
                            // "0" below rather than "".
                            if(minutes == 0 && seconds == 0) {
                                show_text = "";
                            }
                            // Example: 2 minutes and 5 seconds gives 2 * 60 + 5 = 125, stored as
                            // "125".
                            selectedDuration = String.valueOf(minutes * 60 + seconds);
                        } else {
                            MyNumberPicker minutes_picker = setupView.findViewById(R.id.minutes_picker);
                            minutes = minutes_picker.getValue();
                            show_text = String.format("%d %s", minutes, getString(R.string.Minutes));
                            if(minutes == 0) {
                                show_text = "";
                            }
                            // Minutes-only layout: 3 minutes is stored as "180" seconds, matching
                            // the unit used by the mmss branch.
                            selectedDuration = String.valueOf(minutes * 60);
                        }
                        result.setText(show_text);
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
}
