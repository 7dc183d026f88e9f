/*
 * Lets the user set up one trigger of a rule from a JSON template passed in the "trigger_data"
 * extra, and returns the choice to the caller through setResult. The template's "description"
 * array decides the screen: a "location" entry shows a map whose point is returned as a "lat,lng"
 * threshold; otherwise a device form lists matching devices with optional value and duration
 * inputs. Fields such as selectedDeviceId, threshold and duration are shared state that listeners
 * write and that updateNextButton and the next buttons read. The map path relies on onMapReady and
 * onActivityResult to display and update selectedLatLng.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class AddRuleWhenSetupActivity extends DialogActivity implements OnMapReadyCallback {
    /**
     * Parsed trigger template; every has*Field and duration helper reads its "description" array,
     * so it must be set before any layout setup.
     */
    public JSONObject template = new JSONObject();
    /**
     * Parallel to deviceNames: position i in the device spinner maps to deviceIds.get(i).
     */
    public ArrayList<String> deviceIds = new ArrayList<String>();
    public ArrayList<String> deviceNames = new ArrayList<String>();
    public String selectedDeviceId = "";
    /**
     * Value returned as "selected_trigger_threshold"; filled from the text field or, when the
     * template has no value field, from "fixed_value".
     */
    public String threshold = "";
    /**
     * Seconds as a string, or empty for no duration; set by the duration spinner or the duration
     * dialog.
     */
    public String duration = "";
    /**
     * Raw "trigger_threshold" extra, used only to prefill the screen.
     */
    public String thresholdExtra = null;
    /**
     * Compared with string lengths, so a length above 0 means non-empty.
     */
    public final int emptyFlag = 0;
    /**
     * Current map point; it is kept even before the map exists, so onMapReady and the next button
     * can use it.
     */
    public LatLng selectedLatLng;
    public GoogleMap googleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the template and the optional prefill threshold come from these extras.
        Bundle extras = getIntent().getExtras();

        String intentData = null;
        intentData = extras.getString("trigger_data");

        try {
            // If the template fails to parse, or layout setup throws (for example when a device
            // entry lacks a key), the activity finishes.
            template = new JSONObject(intentData);

            if (hasLocationField()) {
                initLocationLayout();
            } else {
                initDeviceLayout();
            }

        } catch (Exception e) {
            finish();
        }

        // The prefill has its own try, so a missing or malformed threshold leaves the screen just
        // built unchanged.
        try {
            thresholdExtra = extras.getString("trigger_threshold");

            if (hasLocationField()) {
                // Expects the "lat,lng" form that the location next button writes; for example
                // "25.033000,121.565000" splits into two parts, and any other count is ignored.
                String[] coordinates = thresholdExtra.split(",");
                if (coordinates.length == 2)
                    showLocation(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
            } else if (hasValueField()) {
                // Setting the text runs the TextWatcher added in initFormViews, so threshold and
                // the next button update as if the value had been typed.
                EditText threshold = (EditText) findViewById(R.id.trigger_threshold);
                threshold.setText(thresholdExtra);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns whether a device's bit field passes a filter of the form "device:ibit<idx>=value":
     * bit idx of the integer ibit is shifted down and compared with value. Example: ibit "6"
     * (binary 110) with "device:ibit<1>=1" gives (6 & 2) >> 1 = 1, so true; with "<0>=1" it gives
     * 0, so false. A filter that does not fit the pattern, or any unparsable number, leaves the
     * result true.
     */
    public boolean isDeviceMatching(String ibitString, String filterFormat) {
        boolean isMatching = true;
        try {
            int ibitInt = Integer.parseInt(ibitString);

            Pattern pInnerText = Pattern.compile("device:ibit<(.*)>=(.*)");
            Matcher mInnerText = pInnerText.matcher(filterFormat);

            if (mInnerText.find()) {
                int idx = Integer.parseInt(mInnerText.group(1));
                int value = Integer.parseInt(mInnerText.group(2));
                isMatching = (((ibitInt & (1 << idx)) >> idx) == value);
            }
        } catch (Exception e) {
        }

        return isMatching;
    }

    /**
     * Shows the next button only when a device is chosen and either the template has no value
     * field or a threshold has been entered; otherwise hides it. Called after every device or
     * threshold change.
     */
    public void updateNextButton() {
        if ((selectedDeviceId.length() > emptyFlag) && (!hasValueField() || threshold.length() > emptyFlag)) {
            findViewById(R.id.next).setVisibility(View.VISIBLE);
            // The listener reads the fields at click time, so it returns the latest device,
            // threshold and duration even though it is set again on each call.
            findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("selected_trigger_device_id", selectedDeviceId);
                    resultIntent.putExtra("selected_trigger_threshold", threshold);
                    resultIntent.putExtra("selected_trigger_duration", duration);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        } else {
            findViewById(R.id.next).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the label for the template's default duration from the "default" seconds of the
     * "duration" entry. In "mmss" format 150 seconds becomes 2 minutes and 30 seconds, written
     * with the localized unit strings; any other format shows whole minutes only, so 150 gives 2.
     * Returns an empty string when there is no duration entry or parsing fails.
     */
    public String formatDurationText() {
        final String defaultText = "";

        try {
            JSONArray descArray = template.getJSONArray("description");

            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("index").equalsIgnoreCase("duration")) {
                    String format = desc.getString("format");
                    int secs = Integer.parseInt(desc.getString("default"));

                    if (format.equalsIgnoreCase("mmss")) {
                        int mins = secs / 60;
                        secs = secs % 60;

                        return String.format("%d %s %d %s", mins, getString(R.string.Minutes), secs, getString(R.string.Seconds));
                    } else {
                        int mins = secs / 60;

                        return String.format("%d %s", mins, getString(R.string.Minutes));
                    }
                }
            }
        } catch (Exception e) {
        }

        return defaultText;
    }

    /**
     * Returns the duration entry's "default" seconds string unchanged, for use when the user keeps
     * the default; empty if absent.
     */
    public String getDefaultDuration() {
        final String defaultValue = "";

        try {
            JSONArray descArray = template.getJSONArray("description");

            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("index").equalsIgnoreCase("duration")) {
                    String format = desc.getString("format");
                    String secs = desc.getString("default");
                    return secs;
                }
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Scans description entries for an "index" of "location", ignoring case. A missing array, or
     * an entry without "index", throws and yields false, so entries after it are not checked.
     */
    public boolean hasLocationField() {
        try {
            JSONArray descArray = template.getJSONArray("description");

            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("index").equalsIgnoreCase("location")) {
                    return true;
                }
            }

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Records the point first; once the map exists, it recenters at zoom 15 with a single marker
     * and shows the first reverse-geocoded address line.
     */
    public void showLocation(double lat, double lng) {
        selectedLatLng = new LatLng(lat, lng);

        // The map is not ready yet; onMapReady shows the stored position.
        if (googleMap == null) {
            return;
        }

        // Clearing removes the previous marker, so only one point is shown.
        googleMap.clear();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 15.0f));

        googleMap.addMarker(new MarkerOptions().position(selectedLatLng).title(""));

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addressList = null;
            // Asks for at most one result; an empty list or a geocoder failure throws here and
            // leaves the address text unchanged.
            addressList = geocoder.getFromLocation(selectedLatLng.latitude, selectedLatLng.longitude, 1);
            String address = addressList.get(0).getAddressLine(0);

            TextView txtAddress = findViewById(R.id.location);
            txtAddress.setText(address);

        } catch (Exception e) {
        }
    }

    /**
     * True only when the duration entry's "format" is "mmss"; this picks the dialog layout and the
     * label format.
     */
    public boolean isDurationInMmss() {
        try {
            JSONArray descArray = template.getJSONArray("description");
            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("index").equalsIgnoreCase("duration")) {
                    String format = desc.getString("format");
                    return format.equalsIgnoreCase("mmss");
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Decides whether the duration row is shown at all.
     */
    public boolean hasDurationField() {
        try {
            JSONArray descArray = template.getJSONArray("description");
            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("index").equalsIgnoreCase("duration")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * When false, the form hides the threshold input and sends the template's fixed value instead.
     */
    public boolean hasValueField() {
        try {
            JSONArray descArray = template.getJSONArray("description");
            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("index").equalsIgnoreCase("value")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Device-form path: sets the layout and navigation bar, fills the form, then sets the first
     * next-button state, which is hidden because no device is chosen yet.
     */
    public void initDeviceLayout() throws JSONException {
        setContentView(R.layout.activity_add_rule_when_setup);

        SimpleNavigationBar navigationBar = findViewById(R.id.add_rule_when_setup_navbar);
        navigationBar.initialize(AddRuleWhenSetupActivity.this);
        navigationBar.setTitle(getString(R.string.SelectDevice));
        navigationBar.enableBackButton();

        initFormViews();

        updateNextButton();
    }

    /**
     * Location path: starts from LocationService's current location when it has one, otherwise
     * from (0, 0), before the map loads.
     */
    public void initLocationLayout() throws JSONException {
        setContentView(R.layout.activity_add_rule_when_setup_location);

        SimpleNavigationBar navigationBar = findViewById(R.id.add_rule_when_setup_location_navbar);
        navigationBar.initialize(AddRuleWhenSetupActivity.this);
        navigationBar.setTitle(getString(R.string.SelectDevice));
        navigationBar.enableBackButton();

        final Location currentLocation = LocationService.getCurrentLocation();
        if (currentLocation == null) {
            selectedLatLng = new LatLng(0, 0);
        } else {
            selectedLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        initLocationMap();
    }

    /**
     * Requests the map asynchronously; onMapReady later draws selectedLatLng.
     */
    public void initLocationMap() throws JSONException {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        final String templateNameText = template.getString("template_name_text");
        final TextView txtTriggerDescription = findViewById(R.id.trigger_description);
        txtTriggerDescription.setText(templateNameText);

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Returns device id "0" and the point as the threshold; Locale.US keeps a dot as
                // the decimal mark, so the comma split in onCreate finds exactly two parts.
                resultIntent.putExtra("selected_trigger_device_id", "0");
                resultIntent.putExtra("selected_trigger_threshold", String.format(java.util.Locale.US, "%f,%f", selectedLatLng.latitude, selectedLatLng.longitude));
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The map height keeps a 640:395 ratio to the screen width; for example, 1080 px wide
        // gives 1080 * 395 / 640 = 666.5625, truncated to 666.
        final int newMapHeight = (int) (displayMetrics.widthPixels * 395.0 / 640.0);
        mapFragment.getView().getLayoutParams().height = newMapHeight;

        LinearLayout.LayoutParams maskLayout = ((LinearLayout.LayoutParams) ((ImageView) findViewById(R.id.mask)).getLayoutParams());
        // The negative top margin pulls the mask up by the map's height, so it lies over the map
        // at the same size.
        maskLayout.topMargin = -newMapHeight;
        maskLayout.height = newMapHeight;
    }

    /**
     * Fills the device form from the template with the eligible devices, the labels, the optional
     * external page button, the threshold input and the duration spinner. Any required template or
     * device key that is missing throws JSONException to the caller.
     */
    public void initFormViews() throws JSONException {
        String templateNameText = template.getString("template_name_text");
        String fixedValueText = template.getString("fixed_value");
        String filterFormat = template.getString("filter");
        JSONArray modelArray = template.getJSONArray("available_model_list");

        JSONArray deviceArray = doUpdateDeviceListThread.get_device_list();
        final TextView txtTriggerDescription = findViewById(R.id.trigger_description);
        txtTriggerDescription.setText(templateNameText);

        deviceIds.clear();
        deviceNames.clear();

        for (int i = 0; i < deviceArray.length(); i++) {
            String modelId = deviceArray.getJSONObject(i).getString("model_id");
            String deviceId = deviceArray.getJSONObject(i).getString("id");
            String deviceName = deviceArray.getJSONObject(i).getString("name");
            String deviceIbit = deviceArray.getJSONObject(i).getString("ibit");

            // Devices whose "active" is "0" are never offered.
            if (deviceArray.getJSONObject(i).getString("active").equalsIgnoreCase("0"))
                continue;

            // A device is kept when its model_id is in available_model_list (ignoring case) and
            // its ibit passes the filter; the break adds it at most once.
            for (int j = 0; j < modelArray.length(); j++) {
                if (modelId.equalsIgnoreCase(modelArray.getString(j)) && isDeviceMatching(deviceIbit, filterFormat)) {
                    deviceIds.add(deviceId);
                    deviceNames.add(deviceName);
                    break;
                }
            }
        }

        String[] spinnerArray = new String[deviceNames.size()];
        // Spinner order matches deviceNames, and so matches deviceIds.
        spinnerArray = deviceNames.toArray(spinnerArray);

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        final Spinner triggerDevice = findViewById(R.id.trigger_device);
        triggerDevice.setAdapter(adapter);
        triggerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String name = arg0.getItemAtPosition(arg2).toString();
                // The position indexes deviceIds directly because both lists were filled together.
                selectedDeviceId = deviceIds.get(arg2);
                updateNextButton();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                selectedDeviceId = "";
            }
        });

        // The label above the device spinner is the "text" of the first "device_list" description
        // entry, or empty.
        String deviceListName = "";
        try {
            JSONArray descArray = template.getJSONArray("description");

            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("type").equalsIgnoreCase("device_list")) {
                    deviceListName = desc.getString("text");
                    break;
                }
            }
        } catch (Exception e) {
        }

        TextView whatDevice = findViewById(R.id.trigger_what_device);
        whatDevice.setText(deviceListName);

        // The first "external_page" entry supplies the page key ("value") and the button label
        // ("inner_text"); without one the button is hidden.
        String externalPage = "";
        String externalPageText = "";
        try {
            JSONArray descArray = template.getJSONArray("description");

            for (int i = 0; i < descArray.length(); i++) {
                JSONObject desc = descArray.getJSONObject(i);
                if (desc.getString("type").equalsIgnoreCase("external_page")) {
                    externalPage = desc.getString("value");
                    externalPageText = desc.getString("inner_text");
                    break;
                }
            }
        } catch (Exception e) {
        }

        if (externalPage.isEmpty()) {
            findViewById(R.id.external_page).setVisibility(View.GONE);
        } else {
            findViewById(R.id.external_page).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.external_page)).setText(externalPageText);
            final String finalExternalPage = externalPage;
            ((Button) findViewById(R.id.external_page)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The page needs a device, so clicks do nothing until one is selected.
                    if (selectedDeviceId.isEmpty())
                        return;

                    String url = GalmevelAPI.get_page_url(AddRuleWhenSetupActivity.this, finalExternalPage);

                    // A "%s" in the page URL is replaced with the selected device id.
                    if (url.contains("%s")) {
                        url = String.format(url, selectedDeviceId);
                    }

                    Intent intent = new Intent();
                    intent.setClass(AddRuleWhenSetupActivity.this, WebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // With no value field, the fixed value is always sent as the threshold, so the next button
        // depends only on the device.
        if (!hasValueField()) {
            findViewById(R.id.trigger_threshold_text).setVisibility(View.GONE);
            findViewById(R.id.trigger_threshold).setVisibility(View.GONE);
            threshold = fixedValueText;
        }

        EditText textEditor = findViewById(R.id.trigger_threshold);
        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including clearing the text, replaces threshold and rechecks the
                // next button.
                threshold = s.toString();
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (!hasDurationField()) {
            // The duration spinner below is still built when its row is hidden.
            findViewById(R.id.trigger_duration_setup).setVisibility(View.GONE);
        }

        // The positions are fixed: 0 is no duration, 1 the template default, 2 a custom value from
        // a dialog. The listener relies on this order.
        List<String> spinnerArray_DurationSet = new ArrayList<String>();
        spinnerArray_DurationSet.add(getString(R.string.WithoutDuration));
        spinnerArray_DurationSet.add(formatDurationText());
        spinnerArray_DurationSet.add(getString(R.string.SetDuration));

        ArrayAdapter adapter_DurationSet = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray_DurationSet) {
        };
        adapter_DurationSet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner_DurationSet = findViewById(R.id.trigger_duration_set);
        spinner_DurationSet.setAdapter(adapter_DurationSet);
        spinner_DurationSet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The last handled position and time, used to drop a duplicate callback for the same
            // item.
            int lastPosition = -1;
            long lastTime = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Spinner spinner = spinner_DurationSet;

                // Ignore a repeated selection of the same item within a second.
                if (lastPosition == position && Math.abs(Utility.GetCurrentTimestamp() - lastTime) <= 1) {

                    try {
                        Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                        field.setAccessible(true);
                        field.setInt(spinner, AdapterView.INVALID_POSITION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                lastPosition = position;
                lastTime = Utility.GetCurrentTimestamp();

                if (position == 2) {
                    // The dialog sets duration and its own label when OK is pressed; Cancel keeps
                    // the previous duration.
                    showDurationDialog();
                } else if (position == 1) {
                    TextView setDurationText = findViewById(R.id.trigger_duration_set_text);
                    setDurationText.setText("");
                    // The default item's label already shows the time, so the separate duration
                    // text is cleared.
                    duration = getDefaultDuration();
                } else if (position == 0) {
                    TextView setDurationText = findViewById(R.id.trigger_duration_set_text);
                    setDurationText.setText("");
                    // An empty duration means no duration is sent.
                    duration = "";
                }

                // Reset the remembered position so that picking the same item again fires this listener.
                try {
                    Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                    field.setAccessible(true);
                    field.setInt(spinner, AdapterView.INVALID_POSITION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The spinner starts on the no-duration item.
        spinner_DurationSet.setSelection(0);
    }

    /**
     * Shows a minutes-and-seconds or a minutes-only picker, depending on isDurationInMmss. On OK
     * the choice is stored in duration as seconds and shown beside the spinner; a zero choice
     * shows no text but still stores "0". Example: 2 minutes 30 seconds stores "150", and 5
     * minutes in minutes-only mode stores "300".
     */
    public void showDurationDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = isDurationInMmss() ? inflater.inflate(R.layout.duration_setup, null) : inflater.inflate(R.layout.duration_setup_for_minutes, null);
        AlertDialog builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.SetDuration))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TextView setDurationText = findViewById(R.id.trigger_duration_set_text);
                        if (isDurationInMmss()) {
                            MyNumberPicker minutesPicker = dialogView.findViewById(R.id.minutes_picker);
                            MyNumberPicker secondsPicker = dialogView.findViewById(R.id.seconds_picker);

                            int minute = minutesPicker.getValue();
                            int second = secondsPicker.getValue();

                            String txt = String.format("%d %s %d %s", minute, getString(R.string.Minutes), second, getString(R.string.Seconds));
                            txt = (minute != 0 || second != 0) ? txt : "";
                            setDurationText.setText(txt);

                            int durationSeconds = minute * 60 + second;
                            duration = String.valueOf(durationSeconds);
                        } else {
                            MyNumberPicker minutesPicker = dialogView.findViewById(R.id.minutes_picker);

                            int minute = minutesPicker.getValue();

                            String txt = String.format("%d %s", minute, getString(R.string.Minutes));
                            txt = (minute != 0) ? txt : "";
                            setDurationText.setText(txt);

                            int durationSeconds = minute * 60;
                            duration = String.valueOf(durationSeconds);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * Handles the result of the map picker that onMapClick starts with request code 0. A missing
     * result or a returned (0, 0) keeps the current point; otherwise the new point is shown and
     * becomes the returned threshold.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                try {
                    double lat = data.getDoubleExtra("latitude", 0);
                    double lng = data.getDoubleExtra("longitude", 0);
                    if (lat == 0 && lng == 0) {
                        break;
                    }
                    showLocation(lat, lng);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the map and disables gestures and the my-location button so the map acts as a static
     * preview, then draws the point chosen so far.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        showLocation(selectedLatLng.latitude, selectedLatLng.longitude);
        // Tapping the preview opens LocationMapActivity at the current point; its answer arrives
        // in onActivityResult with request code 0.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent intent = new Intent();
                intent.setClass(AddRuleWhenSetupActivity.this, LocationMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", selectedLatLng.latitude);
                bundle.putDouble("longitude", selectedLatLng.longitude);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
    }
}
