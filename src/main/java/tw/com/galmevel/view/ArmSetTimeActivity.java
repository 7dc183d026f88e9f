/*
 * Edits an auto-arm period as two 24-hour time pickers. On creation, the incoming period string is
 * split at "-" and each half is loaded into a picker. A malformed period or time leaves the
 * pickers at their default values. Done formats both pickers as zero-padded "HH:mm" strings and
 * returns them with RESULT_OK. The home button finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TimePicker;

import java.util.Locale;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Auto-arm period picker opened by ArmActivity with the extra "arm_period" ("22:00-06:00", or
 * "0" when none is set). Done returns the two chosen times as "auto_turn_on_time" and
 * "auto_turn_off_time" ("HH:mm"); Back returns nothing, so the period stays as it was.
 */
public class ArmSetTimeActivity extends DialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arm_set_time);

        SimpleNavigationBar navBar = (SimpleNavigationBar) findViewById(R.id.arm_set_time_navbar);
        navBar.initialize(this);
        navBar.setTitle(getString(R.string.ArmSettings));
        navBar.setBackgroundColor(getResources().getColor(R.color.galmevel_orange));
        navBar.enableBackButton();

        TimePicker turnOn = (TimePicker) findViewById(R.id.auto_turn_on_time);
        TimePicker turnOff = (TimePicker) findViewById(R.id.auto_turn_off_time);
        turnOn.setIs24HourView(true);
        turnOff.setIs24HourView(true);

        String period = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("arm_period") != null)
            period = extras.getString("arm_period");
        // "22:00-06:00" splits into two parts and fills both pickers. "0", an empty string or a
        // missing extra gives one part, and the pickers keep their initial time.
        String[] times = period.split("-");
        if (times.length == 2) {
            showTime(turnOn, times[0]);
            showTime(turnOff, times[1]);
        }
    }

    /**
     * Expects "H:mm" with optional surrounding spaces; " 7:30" sets 7 and 30. A missing minute
     * part or a non-number throws, and the exception is swallowed, leaving any value already set
     * in place.
     */
    public void showTime(TimePicker picker, String time) {
        try {
            String[] parts = time.trim().split(":");
            picker.setHour(Integer.parseInt(parts[0]));
            picker.setMinute(Integer.parseInt(parts[1]));
        } catch (Exception e) {
        }
    }

    public String getTime(TimePicker picker) {
        // Locale.US keeps ASCII digits whatever the device language. Hour 6 and minute 5 become
        // "06:05".
        return String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_done) {
            Intent result = new Intent();
            result.putExtra("auto_turn_on_time", getTime((TimePicker) findViewById(R.id.auto_turn_on_time)));
            result.putExtra("auto_turn_off_time", getTime((TimePicker) findViewById(R.id.auto_turn_off_time)));
            // Both times are read back from the pickers at the moment Done is pressed, not from
            // the incoming extra.
            setResult(RESULT_OK, result);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
