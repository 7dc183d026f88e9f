/*
 * Renders one door-lock tile in a two-column grid of sensor previews, built from the sensor JSON
 * given to setSensor. setSensor reads that JSON into the shared inherited state (sensor_params,
 * switch_value, the online flags). It then places and colours the tile, wires the click handlers
 * and subscribes to the device's passcode list so the detail line stays current. Whether the lock
 * is locked is decided by comparing the start of switch_value with LOCK_PREFIX or UNLOCK_PREFIX.
 * setPreviewBackgroundColor picks the tile colour and then calls handleIsOnline, which brings the
 * indicator, text colours and status icon into line with it. A tap on a locked tile first asks for
 * confirmation in ControlSensorDialog and only then calls update_sensor_status.
 */
package tw.com.galmevel.view.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.callback.DoorlockPreviewViewInterface;
import tw.com.galmevel.view.fragment.BaseDialogFragment;
import tw.com.galmevel.view.storage.PasscodeDataSource;
import tw.com.galmevel.view.util.PasscodeUtil;

public class DoorlockPreviewView extends SensorPreviewView implements DoorlockPreviewViewInterface {
    /**
     * When true, a tap on a locked tile opens the confirmation dialog instead of sending the
     * command at once.
     */
    protected boolean need_prevent_click = true;
    /**
     * switch_value is read as locked or unlocked by whether it starts with one of these prefixes;
     * the two constructors that take attributes keep "1" for locked.
     */
    protected String LOCK_PREFIX = "1";
    protected String UNLOCK_PREFIX = "0";
    /**
     * A status text equal to this marks the lock state as unknown.
     */
    protected String UNKNOWN_STATUS = "--";

    protected RelativeLayout container;
    protected LinearLayout content;
    protected RelativeLayout sensor_status_icon;
    protected View header_text_ctrl_view;
    protected View indicator_ctrl_view;
    protected ImageView sensor_status_icon_image;
    protected TextView sensor_status_textview;
    protected TextView as_of_textview;
    protected TextView sensor_name_textview;
    protected ImageView indicator;
    protected TextView doorlock_detail_info;
    /**
     * Starts true, so the detail line stays hidden until setSensorStatusText receives a real
     * status.
     */
    protected boolean is_unknown_status = true;

    public DoorlockPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DoorlockPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With lock_is_one false the prefixes swap, so a raw switch value "0" reads as locked and "1"
     * as unlocked.
     */
    public DoorlockPreviewView(Context context, boolean lock_is_one) {
        super(context);
        if (lock_is_one) {
            LOCK_PREFIX = "1";
            UNLOCK_PREFIX = "0";
        } else {
            LOCK_PREFIX = "0";
            UNLOCK_PREFIX = "1";
        }
    }

    /**
     * The header text, content area and name each route a tap to onClickControlSensor, so they all
     * behave the same way.
     */
    private void onHeaderTextClick(View v) {
        onClickControlSensor(v);
    }

    private void onContentClick(View view) {
        onClickControlSensor(view);
    }

    private void onNameClick(View view) {
        onClickControlSensor(view);
    }

    /**
     * setSensor's second argument (named model_id, holding the gateway name the page passes) goes
     * on as the parent name.
     */
    private void onIndicatorClick(JSONObject sensor, String model_id, View view) {
        listener.onClickSensorPreview(
                sensor,
                device_id,
                this.model_id,
                sensor_name,
                model_id,
                is_online,
                modes,
                sensor_params,
                use_native
        );
    }

    /**
     * Runs on the main thread for each passcode list emitted by the subscription made in
     * setSensor, combined with the current sensor_params and is_online fields.
     */
    private void refreshPasscodeDetail(JSONArray array) {
        setDoorlockDetailInfo(sensor_params, is_online, array);
    }

    @Override
    public void get_device_status(Response.Listener<JSONObject> callback) {
        super.get_device_status(callback);
        // Asks the passcode source to reload this device's list; the new list reaches the tile
        // through the subscription set up in setSensor.
        PasscodeDataSource.getInstance().updatePasscodeList(device_id, true);
    }

    @Override
    public void handleIsOnline(boolean is_online) {
        Timber.d("%s handleIsOnline online: %s", device_id, is_online ? "online" : "offline");
        // The parameter shadows the field, but the calls below still read is_sensor_online and
        // switch_value from the fields.
        if (is_online) {
            updateIndicator();
            setTextColor(is_online, is_sensor_online, switch_value);
            setSensorStatusIcon(is_online, is_sensor_online, switch_value);
        } else {
            // An empty passcode array is enough here, because with is_online false the detail line
            // stops at the gateway-offline text.
            setDoorlockDetailInfo(sensor_params, false, new JSONArray());
            setTextColor(false, false, switch_value);
            setSensorStatusIcon(is_online, is_sensor_online, switch_value);
        }
    }

    @Override
    public void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_doorlock_preview_view, this, true);
        container = (RelativeLayout) findViewById(R.id.doorlock_preview_layout);
        content = (LinearLayout) findViewById(R.id.doorlock_preview_content);
        sensor_status_icon = (RelativeLayout) findViewById(R.id.doorlock_preview_icon);
        sensor_status_icon_image = (ImageView) findViewById(R.id.sensor_status_icon_image);
        sensor_status_textview = (TextView) findViewById(R.id.doorlock_preview_status_text);
        as_of_textview = (TextView) findViewById(R.id.doorlock_preview_as_of);
        sensor_name_textview = (TextView) findViewById(R.id.doorlock_preview_name);
        indicator = (ImageView) findViewById(R.id.doorlock_preview_indicator);
        doorlock_detail_info = (TextView) findViewById(R.id.doorlock_preview_info);
        header_text_ctrl_view = findViewById(R.id.header_text_ctrl_view);
        indicator_ctrl_view = findViewById(R.id.header_indicator_ctrl_view);

        // Starts grey; setPreviewBackgroundColor later redraws the same shape in blue or grey.
        container.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.sensor_preview_grey), 20, Color.WHITE, new boolean[]{true, true, true, true}));
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * With the default prefixes, switch_value "1…" while online opens the dialog, "0…" sends the
     * command directly, and any value while the gateway is offline only shows the hint toast.
     */
    public void onClickControlSensor(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

        if (is_online) {
            if (switch_value.startsWith(LOCK_PREFIX) && need_prevent_click) {
                Bundle args = new Bundle();
                args.putString("device_name", device_name);
                // Always true here, because the branch runs only for a locked value; the dialog
                // turns true into the word for unlocking.
                args.putBoolean("status", switch_value.startsWith(LOCK_PREFIX));
                ControlSensorDialog dialog =
                        new ControlSensorDialog()
                                .setListener(this::update_sensor_status);
                dialog.setArguments(args);
                dialog.show(activity.getSupportFragmentManager(), "control_dialog_tag");
            } else
                update_sensor_status();
        } else {
            Toast.makeText(context, context.getString(R.string.AddPasscodeHint2), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void setDoorlockDetailInfo(JSONObject sensor_params, boolean is_online, final JSONArray passcodes) {
        // Checks run in a fixed order and the first match wins: unknown status hides the line,
        // then gateway offline, then sensor unavailable, then low battery, then the passcode
        // count.
        if (is_unknown_status) {
            doorlock_detail_info.setVisibility(INVISIBLE);
            return;
        }
        // Only the text changes here; the visibility set by an earlier call stays until a branch
        // below sets it.
        doorlock_detail_info.setText(R.string.loading);
        if (!is_online) {
            doorlock_detail_info.setVisibility(VISIBLE);
            doorlock_detail_info.setText(getContext().getString(R.string.gateway_offline));
            return;
        } else {
            // The sensor checks read the field this.sensor_params rather than the argument; a
            // sensor_available raw of "0" shows the sensor-offline text.
            if (this.sensor_params != null && this.sensor_params.has("sensor_available") && this.sensor_params.optJSONObject("sensor_available").optString("raw").equals("0")) {
                doorlock_detail_info.setVisibility(VISIBLE);
                doorlock_detail_info.setText(getContext().getString(R.string.sensor_offline));
                return;
            }
        }
        if (this.sensor_params != null && this.sensor_params.has("low_battery")) {
            // low_battery.raw must parse as a long. A missing or non-numeric value is treated
            // as not low.
            boolean is_low_battery = false;
            try {
                // A raw value above the fixed threshold counts as low battery.
                is_low_battery = Long.parseLong(this.sensor_params.optJSONObject("low_battery").optString("raw")) > 1611720000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (is_low_battery) {
                doorlock_detail_info.setVisibility(VISIBLE);
                doorlock_detail_info.setText(getContext().getString(R.string.low_battery_status));
                return;
            }
        }
        // Counts entries that PasscodeUtil reports as type 1 with status "success". For example,
        // three entries of which two qualify give 2, formatted into the scheduled-passcode text;
        // an empty array gives 0 and hides the line.
        int pscount = 0;
        for (int i = 0; i < passcodes.length(); i++) {
            JSONObject ps = passcodes.optJSONObject(i);
            if (PasscodeUtil.getPasscodeType(ps) == 1 && ps.optString("status").equals("success")) pscount++;
        }
        try {
            if (pscount == 0) {
                doorlock_detail_info.setVisibility(INVISIBLE);
            } else {
                doorlock_detail_info.setVisibility(VISIBLE);
                doorlock_detail_info.setText(
                        String.format(getContext().getString(R.string.schedule_passcode_info), pscount)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPreviewBackgroundColor(int preview_background_color) {
        Timber.d("%s setPreviewBackgroundColor: is_online: %s", device_id, is_online ? "online" : "offline");
        // Blue only when the gateway is online, the sensor is online and the value starts with
        // UNLOCK_PREFIX; every other case is grey.
        int color = is_online && is_sensor_online && switch_value.startsWith(UNLOCK_PREFIX) ? R.color.galmevel_blue : R.color.sensor_preview_grey;
        Timber.d("%s setPreviewBackgroundColor: %s", device_id, color);
        container.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(color), 20, Color.WHITE, new boolean[]{true, true, true, true}));
        // Shows the icon again after setSensor hid it, with the same colour as the tile so it
        // blends in.
        sensor_status_icon.setVisibility(VISIBLE);
        sensor_status_icon.setBackgroundColor(getResources().getColor(color));
        handleIsOnline(is_online); // 更新text顏色
    }

    @Override
    public void setSensor(final JSONObject sensor, final String model_id, boolean is_online, final int idx) {
        super.setSensor(sensor, model_id, is_online, idx);
        Timber.d("setSensor: %s %s", device_id, sensor.toString());
        // Hidden until setPreviewBackgroundColor below has coloured it.
        sensor_status_icon.setVisibility(INVISIBLE);

        // The sensor counts as online only when its "online" field is exactly "1"; a missing field
        // reads as "0".
        initParams(sensor, model_id, sensor.optString("online", "0").equals("1"));

        // Example: on a 1080 px wide screen, w is 1040 and pw is 520.
        int w = context.getResources().getDisplayMetrics().widthPixels - 20 * 2;
        int pw = w / 2;
        Utility.GetDP(getContext(), 120);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pw, LayoutParams.WRAP_CONTENT);
        // An odd idx goes in the right column with a left margin of pw + 24 (544 in the example);
        // an even idx gets a 16 px left margin. Both get a top margin of 16.
        if (idx % 2 == 1) {
            layoutParams.setMargins(pw + 24, 0, 0, 0);
            layoutParams.topMargin = 16;
        } else {
            layoutParams.leftMargin = 16;
            layoutParams.topMargin = 16;
        }
        setLayoutParams(layoutParams);

        try {
            // A missing name is logged and the previous name stays shown.
            sensor_name = sensor.getString("name");
            this.setSensorName(sensor_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing "params" object leaves sensor_params as an empty object.
        sensor_params = sensor.optJSONObject("params");
        if (sensor_params == null) {
            sensor_params = new JSONObject();
        }

        try {
            JSONObject background_color = sensor_params.getJSONObject("background_color");
            // The alpha value from the JSON is scaled by 2.55 and truncated, so 100 becomes 255
            // and 50 becomes 127; r, g and b are used as they are. Any missing colour key throws,
            // which also skips reading value_control in the same try block.
            int a = (int) (background_color.getInt("a") * 2.55);
            int r = background_color.getInt("r");
            int g = background_color.getInt("g");
            int b = background_color.getInt("b");
            preview_background_color = Color.argb(a, r, g, b);
            if (sensor_params.has("value_control")) {
                sensor_status_text = sensor_params.getJSONObject("value_control").getString("value");
                setSensorStatusText(sensor_status_text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (sensor_params.has("switch_control")) {
            JSONObject switch_control = null;
            try {
                switch_control = sensor_params.getJSONObject("switch_control");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If switch_control or its raw value is missing, the exception is logged and the
                // previous switch_value stays in use.
                switch_value = switch_control.getString("raw");
                show_toggle = this.is_online;
                updateToggleVisibility();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs after switch_value is updated, so the tile colour, text colour and indicator all
        // reflect the new value.
        setPreviewBackgroundColor(preview_background_color);

        final RelativeLayout.LayoutParams p1 =
                new RelativeLayout.LayoutParams(Utility.GetDP(context, 30), Utility.GetDP(context, 30));
        p1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p1.rightMargin = Utility.GetDP(getContext(), 4);
        p1.topMargin = Utility.GetDP(getContext(), 4);

        // A 30 dp alert badge pinned 4 dp from the top-right corner; it stays hidden unless
        // alert_control's value equals "1", ignoring case.
        imageView = new ImageView(context);
        imageView.setLayoutParams(p1);
        imageView.setImageResource(R.drawable.icon_group_alart);
        imageView.setVisibility(GONE);
        imageView.bringToFront();
        addView(imageView);
        if (sensor_params.has("alert_control")) {
            JSONObject alert_control = null;
            try {
                alert_control = sensor_params.getJSONObject("alert_control");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (alert_control.getString("value").equalsIgnoreCase("1")) {
                    imageView.setVisibility(VISIBLE);
                } else {
                    imageView.setVisibility(GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setSensorStatusIcon(this.is_online, is_sensor_online, switch_value);

        try {
            if (sensor_params.has("as_of")) {
                final JSONObject as_of_json = sensor_params.getJSONObject("as_of");
                String as_of = as_of_json.getString("value");
                // as_of is parsed as a long. A value earlier than Utility.GetTimestampToday shows
                // a month/day label, otherwise an hour:minute label. A non-numeric value throws
                // and leaves the label as it was.
                if (Utility.GetTimestampToday() > Long.parseLong(as_of)) {
                    String as_of_label = context.getString(R.string.as_of) + " " + Utility.get_formatted_text(Long.parseLong(as_of), "MM/dd");
                    as_of_textview.setText(as_of_label);
                } else {
                    String as_of_label = context.getString(R.string.as_of) + " " + Utility.get_formatted_text(Long.parseLong(as_of), "HH:mm");
                    as_of_textview.setText(as_of_label);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        header_text_ctrl_view.setOnClickListener(v -> onHeaderTextClick(v));
        content.setOnClickListener(v -> onContentClick(v));
        sensor_name_textview.setOnClickListener(v -> onNameClick(v));
        // The indicator opens the detail screen through listener, not the lock control.
        indicator_ctrl_view.setOnClickListener(v -> onIndicatorClick(sensor, model_id, v));

        try {
            // Each long-click listener gets its own copy of the sensor, parsed again from its JSON
            // text.
            content.setOnLongClickListener(new OnLongClickSensorListener(new JSONObject(sensor.toString()), new ArrayList<>()));
            indicator_ctrl_view.setOnLongClickListener(new OnLongClickSensorListener(new JSONObject(sensor.toString()), new ArrayList<>()));
            sensor_name_textview.setOnLongClickListener(new OnLongClickSensorListener(new JSONObject(sensor.toString()), new ArrayList<>()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loads on the io scheduler and delivers on the main thread; the subscription is kept in
        // compositeDisposable, and each emitted list refreshes the detail line.
        compositeDisposable.add(PasscodeDataSource.getInstance().getPasscodeList(device_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONArray>() {
                    @Override
                    public void accept(JSONArray jsonArray) {
                        refreshPasscodeDetail(jsonArray);
                    }
                }));
        is_updating = false;
        updateSpinner();
    }

    @Override
    public void setSensorName(String name) {
        sensor_name_textview.setText(name);
    }

    public void setSensorStatusIcon(boolean is_online, boolean is_sensor_online, String switch_value) {
        // The image follows the lock state, while the tint follows connectivity: white on the blue
        // unlocked tile, blue when locked, and grey when the gateway or sensor is offline.
        boolean is_unlock = switch_value.startsWith(UNLOCK_PREFIX);
        sensor_status_icon_image.setImageResource(is_unlock ? R.drawable.ic_lock_unlocked : R.drawable.ic_lock_locked);
        if (is_online) {
            if (is_sensor_online) {
                sensor_status_icon_image.setColorFilter(getResources().getColor(is_unlock ? R.color.white : R.color.galmevel_blue));
            } else {
                sensor_status_icon_image.setColorFilter(getResources().getColor(R.color.text_grey));
            }
        } else {
            sensor_status_icon_image.setColorFilter(getResources().getColor(R.color.text_grey));
        }
    }

    @Override
    public void setSensorStatusText(String status) {
        // Objects.equals also accepts a null status, which then counts as known.
        if (!Objects.equals(status, UNKNOWN_STATUS)) {
            is_unknown_status = false;
            sensor_status_textview.setText(status);
        } else {
            is_unknown_status = true;
            sensor_status_textview.setText(R.string.loading);
        }
    }

    public void setTextColor(boolean is_online, boolean is_sensor_online, String switch_value) {
        Timber.d("%s is_online: %s, switch_value: %s", device_id, is_online ? "online" : "offline", is_sensor_online ? "sensor_online" : "sensor_offline", switch_value);
        // Same condition as the blue background, so the text turns white exactly when the tile is
        // blue.
        if (is_online && is_sensor_online && switch_value.startsWith(UNLOCK_PREFIX)) {
            doorlock_detail_info.setTextColor(getResources().getColor(R.color.white));
            sensor_name_textview.setTextColor(getResources().getColor(R.color.white));
            sensor_status_textview.setTextColor(getResources().getColor(R.color.white));
            as_of_textview.setTextColor(getResources().getColor(R.color.white));
        } else {
            doorlock_detail_info.setTextColor(getResources().getColor(R.color.subtitle_text_color));
            sensor_name_textview.setTextColor(getResources().getColor(R.color.subtitle_text_color));
            sensor_status_textview.setTextColor(getResources().getColor(R.color.subtitle_text_color));
            as_of_textview.setTextColor(getResources().getColor(R.color.subtitle_text_color));
        }
    }

    @Override
    public void updateAlertStatus() {
        // imageView is created only in setSensor, so an earlier call does nothing.
        if (imageView == null)
            return;
        imageView.setVisibility(alert_status ? VISIBLE : GONE);
    }

    @Override
    public void updateAsofText() {
        as_of_textview.setText(as_of_text);
    }

    @Override
    public void updateIndicator() {
        // Without sensor_params the indicator keeps its current image.
        if (sensor_params == null) return;
        Timber.d("updateIndicator status: %s", sensor_params.toString());

        // low battery check
        boolean is_low_battery = false;
        try {
            if (sensor_params.has("low_battery")) {
                // Uses the same threshold as setDoorlockDetailInfo; a missing or unparsable value
                // counts as not low.
                is_low_battery = Long.parseLong(sensor_params.getJSONObject("low_battery").optString("raw")) > 1611720000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            boolean is_unlock = is_online && is_sensor_online && switch_value.startsWith(UNLOCK_PREFIX);
            if (is_low_battery) {
                indicator.setImageResource(R.drawable.ic_low_battery_alert);
                // The low-battery icon is white on the blue unlocked tile and red otherwise.
                indicator.setColorFilter(is_unlock ? getResources().getColor(R.color.white) : getResources().getColor(R.color.red));
            } else {
                indicator.setImageResource(is_unlock ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_right_black);
            }

            // A "mobile_view_available" value of "0" hides and disables the indicator; a missing
            // value counts as "1".
            if(sensor.optString("mobile_view_available", "1").equals("0")) {
                indicator.setVisibility(INVISIBLE);
                indicator.setEnabled(false);
            } else {
                indicator.setVisibility(VISIBLE);
                indicator.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateSensorImage() {
        sensor_status_icon_image.setImageBitmap(sensor_image);
    }

    @Override
    public void updateSpinner() {
    }

    @Override
    public void updateToggleStatus() {
    }

    @Override
    public void updateToggleVisibility() {}

    /**
     * A confirm dialog for lock control. Its arguments are copied into fields by setArguments,
     * which must run before the dialog is shown so the message can be built.
     */
    public static class ControlSensorDialog extends BaseDialogFragment {
        public String deviceName;
        public boolean unlockState;
        public ControlSensorDialogCallback listener;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // unlockState true means the lock is currently locked, so the message offers to
            // unlock.
            String control = getString(unlockState ? R.string.unlock : R.string.lock);
            builder.setMessage(String.format(getString(R.string.confirm_control_sensor), control, deviceName))
                    .setPositiveButton(getString(R.string.Confirm), (dialog, which) -> onPositiveClicked(dialog, which))
                    .setNegativeButton(R.string.Cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                    .setCancelable(true);
            return builder.create();
        }

        @Override
        public void setArguments(@Nullable Bundle args) {
            super.setArguments(args);
            deviceName = args.getString("device_name");
            unlockState = args.getBoolean("status");
        }

        private void onPositiveClicked(DialogInterface dialog, int which) {
            // The listener is set before the dialog is shown; a dialog recreated after rotation has
            // none, so Confirm only closes it. The dialog is closed through the builder's default
            // button handling.
            if (listener != null) listener.onPositiveButtonClicked();
        }

        /**
         * Cancel closes the dialog explicitly without calling the listener.
         */
        private void onNegativeClicked(DialogInterface dialog, int which) {
            dismiss();
        }

        /**
         * Returns this, so the call can be chained right after construction.
         */
        public ControlSensorDialog setListener(ControlSensorDialogCallback listener) {
            this.listener = listener;
            return this;
        }

        public interface ControlSensorDialogCallback {
            public void onPositiveButtonClicked();
        }
    }
}
