/*
 * Builds and runs a scrollable form for a time-limited passcode: a timezone row, start and end
 * date/time rows, a repeat toggle, a day-of-week selector and from/to time rows, all created in
 * onCreateView. The views' text holds the start and end values on screen. Picker dialogs read that
 * text as their starting value, and their callbacks write new text back and push a "start-end"
 * string into SchedulePasscodeViewModel. LiveData observers registered in onCreateView redraw the
 * views whenever the view model's schedule, repeat, endless, internal from/to or day-of-week data
 * changes, and most edits pass getPasscodeValue's JSON to the host's PasscodeChangedCallback.
 * onCreate must run before onCreateView, because the listeners and observers all use viewModel.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.callback.PasscodeChangedCallback;
import tw.com.galmevel.view.factory.PasscodeViewModelFactory;
import tw.com.galmevel.view.protocol.PasscodeFragment;
import tw.com.galmevel.view.view.CustomToggleView;
import tw.com.galmevel.view.viewmodel.SchedulePasscodeViewModel;

/**
 * Acts as a PasscodeFragment, so a host can read the current values through getPasscodeValue or
 * have them written into its own JSON through generatePasscodeData.
 */
public class SchedulePasscodeFragment extends Fragment implements PasscodeFragment {

    /**
     * Label and value views are assigned in onCreateView from inflated list_title rows. They stay
     * null until then, so getScheduleString, setScheduleText and combineDateTimeViews need the
     * view to exist first.
     */
    public TextView timezoneLabel;
    public TextView startsLabel;
    public TextView endsLabel;
    public TextView fromLabel;
    public TextView toLabel;
    public TextView timezoneValue;
    public TextView startDateView;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView endDateView;
    public TextView fromTimeView;
    public TextView toTimeView;

    /**
     * These fields run Sunday to Saturday, and that order must match the index order used by
     * onDowClicked, by the dayviews array and by updateDowViews.
     */
    public TextView sundayView;
    public TextView mondayView;
    public TextView tuesdayView;
    public TextView wednesdayView;
    public TextView thursdayView;
    public TextView fridayView;
    public TextView saturdayView;

    /* Date & Time format. DON'T CHANGE IT!!!*/
    public final static String date_pattern = "yyyy/MM/dd";
    /**
     * formatDate and formatTime must produce text in these patterns, because combineDateTimeViews
     * parses it back with them. The date pickers also split the text on "/" as year, month, day,
     * and the time pickers split it on ":" as hour, minute.
     */
    public final static String time_pattern = "HH:mm";
    /**
     * Read from the "model_id" argument, defaulting to "". When it is empty or "24", onCreateView
     * hides the repeat toggle.
     */
    public String modelId;

    /**
     * Created in onCreate. getPasscodeValue and generatePasscodeData return early while it is
     * still null.
     */
    public SchedulePasscodeViewModel viewModel;

    /**
     * Set in onAttach only when the hosting context implements the interface. Every notification
     * site checks it for null first.
     */
    public PasscodeChangedCallback passcodeChangedCallback = null;

    /**
     * Registered on the four start/end views in onCreateView. All three methods have empty bodies,
     * so text changes do nothing through this watcher.
     */
    public TextWatcher dateTimeWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The CustomToggleView calls this on a click. Any change the view model then makes to isRepeat
     * reaches applyRepeatVisibility through the observer. The host gets the current JSON right
     * away.
     */
    private void onRepeatTypeChecked(View view) {
        viewModel.setRepeat();
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * A fresh listener is built each time a start date dialog opens, and it forwards the chosen
     * date to onStartDateSet.
     */
    DatePickerDialog.OnDateSetListener onStartDateSetListener() {
        return new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                onStartDateSet(view, year, month, dayOfMonth);
            }
        };
    }

    /**
     * DatePicker months are zero-based, and formatDate adds one before display. The schedule is
     * then rebuilt as "start-end", with the start taken from the start date and time views.
     */
    private void onStartDateSet(DatePicker datePicker, int year, int month, int day) {
        startDateView.setText(formatDate(year, month, day));
        String startTimeString = combineDateTimeViews(startDateView, startTimeView);
        // While endless, the end views show "" and the optional placeholder, which cannot be
        // parsed as a date. So the end part is copied from the text after the first "-" of the
        // stored schedule instead.
        if (viewModel.isEndless().getValue()) {
            String endTimeString = viewModel.getScheduleString().split("-")[1];
            viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));
        } else {
            // When not endless, the end part is parsed afresh from the end date and time views.
            String endTimeString = combineDateTimeViews(endDateView, endTimeView);
            viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Forwards the picked hour and minute to onFromTimeSet.
     */
    TimePickerDialog.OnTimeSetListener onFromTimeSetListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onFromTimeSet(view, hourOfDay, minute);
            }
        };
    }

    /**
     * Updates only the view model's internal "from" value. fromTimeView is not changed here; it is
     * redrawn only when the view model's internal data emits and onInternalDataChanged calls
     * setFromToTimes.
     */
    private void onFromTimeSet(TimePicker timePicker, int hour , int minute) {
        String timestring = formatTime(hour, minute);
        viewModel.setInternalFrom(timestring);
    }

    /**
     * The dialog opens at the hour and minute parsed from fromTimeView's "HH:mm" text, in 24-hour
     * mode. Text whose first part is not a number, including empty text, makes parseInt throw
     * NumberFormatException, which is caught, so no dialog opens.
     */
    private void showFromTimePicker(View v) {
        int hour, minute;
        try {
            hour = Integer.parseInt(fromTimeView.getText().toString().split(":")[0]);
            minute = Integer.parseInt(fromTimeView.getText().toString().split(":")[1]);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                    AlertDialog.THEME_HOLO_LIGHT, onFromTimeSetListener(), hour, minute, true);
            timePickerDialog.show();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Forwards the picked hour and minute to onToTimeSet.
     */
    TimePickerDialog.OnTimeSetListener onToTimeSetListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onToTimeSet(view, hourOfDay, minute);
            }
        };
    }

    /**
     * Updates only the view model's internal "to" value. toTimeView is redrawn later through the
     * internal-data observer and setFromToTimes.
     */
    private void onToTimeSet(TimePicker timePicker, int hour , int minute) {
        String timestring = formatTime(hour, minute);
        viewModel.setInternalTo(timestring);
    }

    /**
     * Works the same way as showFromTimePicker, but seeds the dialog from toTimeView and reports
     * the result to onToTimeSet.
     */
    private void showToTimePicker(View v) {
        int hour, minute;
        try {
            hour = Integer.parseInt(toTimeView.getText().toString().split(":")[0]);
            minute = Integer.parseInt(toTimeView.getText().toString().split(":")[1]);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                    AlertDialog.THEME_HOLO_LIGHT, onToTimeSetListener(), hour, minute, true);
            timePickerDialog.show();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * The caller passes the whole day-of-week row as sundayView and the from/to row containers as
     * fromTimeView and toTimeView. Showing repeat makes all three visible, and hiding it uses GONE
     * so they take no space.
     */
    private void applyRepeatVisibility(CustomToggleView toggleview, View sundayView, View fromTimeView, View toTimeView, Boolean isChecked) {
        String display_string = viewModel.getScheduleString();
        boolean display_endless = viewModel.isEndless().getValue();
        toggleview.setStatus(isChecked);
        if (isChecked) {
            sundayView.setVisibility(View.VISIBLE);
            fromTimeView.setVisibility(View.VISIBLE);
            toTimeView.setVisibility(View.VISIBLE);
        } else {
            sundayView.setVisibility(View.GONE);
            fromTimeView.setVisibility(View.GONE);
            toTimeView.setVisibility(View.GONE);
        }
        // Redraws the start/end views from the stored schedule, which also notifies the host
        // through setScheduleText.
        setScheduleText(display_string, display_endless);
    }

    /**
     * An empty schedule is skipped because setScheduleText parses both halves of "from-to" as
     * longs.
     */
    private void onScheduleChanged(String schedule) {
        if (schedule.isEmpty()) {
            return;
        }
        boolean display_endless = viewModel.isEndless().getValue();
        setScheduleText(schedule, display_endless);
    }

    /**
     * The internal data is "from-to" as two longs. For example, "3600-7200" becomes
     * setFromToTimes(3600, 7200). An empty string is skipped before any parsing.
     */
    private void onInternalDataChanged(String internal) {
        if (internal.isEmpty()) {
            return;
        }
        long from = Long.parseLong(internal.split("-")[0]);
        long to = Long.parseLong(internal.split("-")[1]);
        setFromToTimes(from, to);
    }

    /**
     * Logs the list size and each flag as 1 or 0, then paints each day: entry i colors
     * daysTextView[i], with Sunday at 0. A true flag gives the galmevel_blue background and a
     * false flag the lighter_grey one.
     */
    private void updateDowViews(TextView[] daysTextView, ArrayList<Boolean> dow_data) {
        Timber.d("get dow_data: %d", dow_data.size());
        for(int i=0;i<dow_data.size();i++) {
            Timber.d("dow_data: %s", dow_data.get(i)?"1":"0");
        }
        for(int i=0;i<dow_data.size();i++) {
            if(dow_data.get(i)) {
                daysTextView[i].setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.galmevel_blue), 8, Color.WHITE));
            } else {
                daysTextView[i].setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
            }
        }
    }

    /**
     * This is the enableRepeat observer. Its body is empty, so those emissions do not change the
     * view.
     */
    public static void onRepeatEnabledChanged(Boolean enabled) {

    }

    /**
     * Re-renders the stored schedule with the new flag. Setting endless blanks the end date and
     * shows the optional placeholder in the end time.
     */
    private void onEndlessChanged(Boolean enabled) {
        String display_string = viewModel.getScheduleString();
        setScheduleText(display_string, enabled);
    }

    /**
     * Builds the click listener for startDateView, which opens the start date dialog.
     */
    TextView.OnClickListener onStartDatePickListener() {
        return new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker(v);
            }
        };
    }

    /**
     * Parses startDateView's "yyyy/MM/dd" text, taking one off the month because DatePickerDialog
     * months are zero-based: "03" becomes 2.
     */
    private void showStartDatePicker(View v) {
        int year, month, day;
        try {
            year = Integer.parseInt(startDateView.getText().toString().split("/")[0]);
            month = Integer.parseInt(startDateView.getText().toString().split("/")[1]) - 1;
            day = Integer.parseInt(startDateView.getText().toString().split("/")[2]);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT, onStartDateSetListener(), year, month, day);
            datePickerDialog.show();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        // The host is notified as soon as the dialog opens, or when parsing fails, using the
        // values in effect before any pick.
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Forwards the picked time to onStartTimeSet.
     */
    TimePickerDialog.OnTimeSetListener onStartTimeSetListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onStartTimeSet(view, hourOfDay, minute);
            }
        };
    }

    /**
     * Shows the new start time, then rebuilds "start-end" the same way as onStartDateSet. While
     * endless, the end part is kept from the stored schedule.
     */
    private void onStartTimeSet(TimePicker timePicker, int hour, int minute) {
        startTimeView.setText(formatTime(hour, minute));
        String startTimeString = combineDateTimeViews(startDateView, startTimeView);
        if (viewModel.isEndless().getValue()) {
            String endTimeString = viewModel.getScheduleString().split("-")[1];
            viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));
        } else {
            String endTimeString = combineDateTimeViews(endDateView, endTimeView);
            viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Seeds a 24-hour dialog from startTimeView's "HH:mm" text. A non-numeric hour is caught and
     * no dialog opens, but the host is still notified afterward.
     */
    private void showStartTimePicker(View v) {
        int hour, minute;
        try {
            hour = Integer.parseInt(startTimeView.getText().toString().split(":")[0]);
            minute = Integer.parseInt(startTimeView.getText().toString().split(":")[1]);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT, onStartTimeSetListener(), hour, minute, true);
            timePickerDialog.show();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Forwards the picked date to onEndDateSet.
     */
    DatePickerDialog.OnDateSetListener onEndDateSetListener() {
        return new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                onEndDateSet(view, year, month, dayOfMonth);
            }
        };
    }

    /**
     * While endless, the picked date only appears in endDateView. The schedule's end part is
     * copied from the stored string, so it stays as it was.
     */
    private void onEndDateSet(DatePicker datePicker, int year, int month, int day) {
        endDateView.setText(formatDate(year, month, day));
        String startTimeString = combineDateTimeViews(startDateView, startTimeView);
        if (viewModel.isEndless().getValue()) {
            String endTimeString = viewModel.getScheduleString().split("-")[1];
            viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));
        } else {
            String endTimeString = combineDateTimeViews(endDateView, endTimeView);
            viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * While endless, endDateView holds "", so parsing throws NumberFormatException and no dialog
     * opens. The host is still notified.
     */
    private void showEndDatePicker(View v) {
        int year, month, day;
        try {
            year = Integer.parseInt(endDateView.getText().toString().split("/")[0]);
            month = Integer.parseInt(endDateView.getText().toString().split("/")[1]) - 1;
            day = Integer.parseInt(endDateView.getText().toString().split("/")[2]);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                    AlertDialog.THEME_HOLO_LIGHT, onEndDateSetListener(), year, month, day);
            datePickerDialog.show();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Forwards the picked time to onEndTimeSet.
     */
    TimePickerDialog.OnTimeSetListener onEndTimeSetListener() {
        return new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                onEndTimeSet(view, hourOfDay, minute);
            }
        };
    }

    /**
     * There is no endless branch here, because showEndTimePicker turns endless off before this
     * dialog opens. Once the view model reports endless as false, onEndlessChanged redraws the end
     * date from the stored schedule.
     */
    private void onEndTimeSet(TimePicker timePicker, int hour, int minute) {
        endTimeView.setText(formatTime(hour, minute));

        String startTimeString = combineDateTimeViews(startDateView, startTimeView);
        String endTimeString = combineDateTimeViews(endDateView, endTimeView);
        viewModel.setScheduleString(String.format("%s-%s", startTimeString, endTimeString));

        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * When the end time shows the optional placeholder, the dialog is seeded from the stored end
     * timestamp formatted as "HH" and "mm". Otherwise it is seeded from the view text, so "18:30"
     * gives 18 and 30.
     */
    private void showEndTimePicker(View v) {
        int hour, minute;
        try {
            String end_time = endTimeView.getText().toString();
            if(end_time.equals(getString(R.string.optional))) {
                long endto = Long.parseLong(viewModel.getScheduleString().split("-")[1]);
                hour = Integer.parseInt(Utility.get_formatted_text(endto, "HH"));
                minute = Integer.parseInt(Utility.get_formatted_text(endto, "mm"));
            } else {
                hour = Integer.parseInt(endTimeView.getText().toString().split(":")[0]);
                minute = Integer.parseInt(endTimeView.getText().toString().split(":")[1]);
            }
            // Opening the end time picker leaves endless mode, so the end time the user picks
            // becomes part of the schedule.
            if(viewModel.isEndless().getValue()) {
                viewModel.setEndless(false);
            }
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT, onEndTimeSetListener(), hour, minute, true);
            timePickerDialog.show();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Each day view gets its own listener, and each listener forwards to onDowClicked.
     */
    TextView.OnClickListener onDowClickListener() {
        return new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDowClicked(v);
            }
        };
    }

    /**
     * The clicked view's place in the week (0 for Sunday) is passed as the index.
     */
    private void onDowClicked(View v) {
        // indexOf needs this list in Sunday-to-Saturday order to match the dayviews array. It
        // returns -1 only for a view outside the list, and listeners are attached only to these
        // seven.
        int dowIndex = java.util.Arrays.asList(sundayView, mondayView, tuesdayView, wednesdayView, thursdayView, fridayView, saturdayView).indexOf(v);
        viewModel.setDoW(dowIndex);
    }

    /**
     * Delegates to the view model; this fragment does not assemble the recurring string.
     */
    public String getRecurringString() {
        return viewModel.getRecurringString();
    }

    /**
     * Returns "" whenever a start view is empty, or an end view is empty while endless is not set.
     * While endless, setScheduleText clears the end date, so the end views are not checked.
     */
    public String getScheduleString() {
        if (startDateView.getText().toString().isEmpty() ||
                startTimeView.getText().toString().isEmpty() ||
                (!isEndless() && (endDateView.getText().toString().isEmpty() ||
                endTimeView.getText().toString().isEmpty()))) {
            return "";
        }
        // Once the views are filled in, the stored view model string is returned rather than one
        // rebuilt from the view text.
        return viewModel.getScheduleString();
    }

    /**
     * Parses the text after the first ":" and its part before "-", and compares it with the view
     * model's original internal "from-to". A value in the same whole minute (value/60) as the
     * original is replaced by it. For example, 3600/60 and 3630/60 are both 60, so 3630 is kept.
     * The result is "from-to" without the prefix. Any parse or index failure prints the trace and
     * returns the input unchanged.
     */
    public final String normalizeRecurringString(String recuringString) {
        try {
            long from = Long.parseLong(recuringString.split(":")[1].split("-")[0]);
            long to = Long.parseLong(recuringString.split(":")[1].split("-")[0]);
            String mInternalString = viewModel.getOrigInternalString();
            long orig_from = Long.parseLong(mInternalString.split("-")[0]);
            long orig_to = Long.parseLong(mInternalString.split("-")[1]);
            if (from/60 == orig_from/60) {
                from = orig_from;
            }
            if (to/60 == orig_to/60) {
                to = orig_to;
            }
            return String.format("%s-%s", from, to);
        } catch( Exception e) {
            e.printStackTrace();
        }
        return recuringString;
    }

    /**
     * Compares both halves of the schedule with the view model's original schedule by whole
     * minutes. For example, from 120 against an original 150 gives 2 for both, so 150 is used,
     * while 180 gives 3 and stays. An empty string from getScheduleString fails to parse and is
     * returned as "".
     */
    public final String normalizeScheduleString(String scheduleString) {
        try {
            long from = Long.parseLong(scheduleString.split("-")[0]);
            long to = Long.parseLong(scheduleString.split("-")[1]);
            String mInternal = viewModel.getOrigScheduleString();
            long orig_from = Long.parseLong(mInternal.split("-")[0]);
            long orig_to = Long.parseLong(mInternal.split("-")[1]);
            if(from/60 == orig_from/60) {
                from = orig_from;
            }
            if(to/60 == orig_to/60) {
                to = orig_to;
            }
            return String.format("%d-%d", from, to);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return scheduleString;
    }

    /**
     * Unboxes the current LiveData value.
     */
    public boolean isEndless() {
        return viewModel.isEndless().getValue().booleanValue();
    }

    /**
     * Unboxes the view model's current repeat flag.
     */
    public boolean isRecurring() {
        return viewModel.isRepeat().getValue().booleanValue();
    }

    /**
     * Required by PasscodeFragment. The body is empty, so the passed JSON is not applied to this
     * form.
     */
    @Override
    public void updatePasscode(JSONObject passcode) {
    }

    /**
     * Returns null before onCreate has built the view model. Otherwise the object holds exactly
     * one of "recurring" or "schedule", plus "endless" as the string "true" or "false". "schedule"
     * may be "" while a required view is empty.
     */
    @Override
    public JSONObject getPasscodeValue() {
        if (viewModel == null) {
            return null;
        }
        JSONObject codeValue = new JSONObject();
        try {
            if (viewModel.isRepeat().getValue()) {
                codeValue.put("recurring", getRecurringString());
            } else {
                codeValue.put("schedule", getScheduleString());
            }
            if (viewModel.isEndless().getValue()) {
                codeValue.put("endless", "true");
            } else {
                codeValue.put("endless", "false");
            }
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        return codeValue;
    }

    /**
     * Writes into the caller's object instead of building a new one, and does nothing before
     * onCreate has built the view model.
     */
    @Override
    public void generatePasscodeData(JSONObject jsonObject) {
        if (viewModel == null) {
            return;
        }
        try {
            if (viewModel.isRepeat().getValue()) {
                String recurringString = getRecurringString();
                String final_recurringString = normalizeRecurringString(recurringString);
                jsonObject.put("recurring", getRecurringString());
            } else {
                // The schedule is normalized against the original before it is stored, so minutes
                // the user did not change keep their original seconds.
                String final_scheduleString = normalizeScheduleString(getScheduleString());
                jsonObject.put("schedule", final_scheduleString);
            }
            // "endless" is written as a string, matching getPasscodeValue.
            if (viewModel.isEndless().getValue()) {
                jsonObject.put("endless", "true");
            } else {
                jsonObject.put("endless", "false");
            }
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * The host is captured only when the Activity itself implements PasscodeChangedCallback.
     * Otherwise notifications are skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PasscodeChangedCallback)
            passcodeChangedCallback = (PasscodeChangedCallback) context;
    }

    /**
     * Requires arguments holding "code", "is_add_passcode" and optionally "model_id". A "code"
     * that is not valid JSON falls back to an empty object. The factory is called directly with
     * the application, the add flag and that JSON.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modelId = getArguments().getString("model_id", "");
        JSONObject passcode;
        try {
            passcode = new JSONObject(getArguments().getString("code"));
        } catch (JSONException jex) {
            passcode = new JSONObject();
        }
        PasscodeViewModelFactory viewModelFactory = new PasscodeViewModelFactory(getActivity().getApplication(),
                getArguments().getBoolean("is_add_passcode"), passcode);
        viewModel = (SchedulePasscodeViewModel) viewModelFactory.create(SchedulePasscodeViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout wrapperLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams wrapperLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wrapperLayout.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout.LayoutParams scrollViewLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);

        // Each value is passed through Utility.GetPX before being used as padding or margins for
        // the rows below.
        int defaultLeftPadding = Utility.GetPX(getContext(), 72);
        int timeLeftPadding = Utility.GetPX(getContext(), 16);
        int timeRightPadding = Utility.GetPX(getContext(), 24);
        int defaultTopPadding = Utility.GetPX(getContext(), 14);
        int detaultBottomPadding = Utility.GetPX(getContext(), 14);
        LinearLayout.LayoutParams defaultLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        defaultLayoutParams.setMargins(timeLeftPadding, defaultTopPadding, timeRightPadding, detaultBottomPadding);

        // The three rows reuse the list_title layout, whose left, mid and right TextViews serve as
        // label, date and time.
        View timezoneLayout = inflater.inflate(R.layout.list_title, container, false);
        View startsLayout = inflater.inflate(R.layout.list_title, container, false);
        View endsLayout = inflater.inflate(R.layout.list_title, container, false);

        // The toggle's click handler goes to onRepeatTypeChecked.
        CustomToggleView repeatLayout = new CustomToggleView(getContext(), v -> onRepeatTypeChecked(v));
        // INVISIBLE hides the toggle but, unlike GONE, keeps its space in the layout.
        if (modelId.isEmpty() || modelId.equals("24")) {
            repeatLayout.setVisibility(View.INVISIBLE);
        }
        View dowLayout = inflater.inflate(R.layout.view_dow_selector, container, false);
        View fromTimeSection = inflater.inflate(R.layout.list_title, container, false);
        View toTimeSection = inflater.inflate(R.layout.list_title, container, false);

        timezoneLabel = (TextView) timezoneLayout.findViewById(R.id.list_title_left);
        timezoneLabel.setPadding(timeLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        timezoneLabel.setTextColor(Color.BLACK);
        timezoneLabel.setText(getString(R.string.timezone));

        timezoneValue = (TextView) timezoneLayout.findViewById(R.id.list_title_right);
        timezoneValue.setPadding(0, defaultTopPadding, timeRightPadding, detaultBottomPadding);
        timezoneValue.setTextColor(Color.GRAY);
        try {
            // Shows the zone ID plus its short daylight-time display name. A name longer than
            // three characters loses its first three, so "GMT+08:00" becomes "+08:00", shown as
            // "<id> (+08:00)". A three-letter name is kept whole.
            String timezone = TimeZone.getDefault().getID();
            String timezone_offset = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
            if (timezone_offset.length() > 3) {
                timezone_offset = timezone_offset.substring(3);
            }
            timezone_offset = String.format("%s (%s)", timezone, timezone_offset);
            timezoneValue.setText(timezone_offset);
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure leaves the timezone value blank.
            timezoneValue.setText(""); // No timezone
        }
        startsLabel = (TextView) startsLayout.findViewById(R.id.list_title_left);
        startsLabel.setPadding(timeLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        startsLabel.setTextColor(Color.BLACK);
        startsLabel.setText(getString(R.string.starts));

        startDateView = (TextView) startsLayout.findViewById(R.id.list_title_mid);
        startDateView.setPadding(defaultLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        startDateView.setTextColor(getResources().getColor(R.color.galmevel_blue));
        // Tapping the start date opens a date dialog seeded from its own text.
        startDateView.setOnClickListener(onStartDatePickListener());

        startTimeView = (TextView) startsLayout.findViewById(R.id.list_title_right);
        startTimeView.setPadding(0, defaultTopPadding, timeRightPadding, detaultBottomPadding);
        startTimeView.setTextColor(getResources().getColor(R.color.galmevel_blue));
        TextView.OnClickListener onStartTimePickListener = new TextView.OnClickListener() {
            public void onClick(View v) {
                showStartTimePicker(v);
            }
        };
        // Tapping the start time opens a time dialog seeded from its own text.
        startTimeView.setOnClickListener(onStartTimePickListener);

        endsLabel = (TextView) endsLayout.findViewById(R.id.list_title_left);
        endsLabel.setPadding(timeLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        endsLabel.setTextColor(Color.BLACK);
        endsLabel.setText(getString(R.string.ends));

        endDateView = (TextView) endsLayout.findViewById(R.id.list_title_mid);
        endDateView.setPadding(defaultLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        endDateView.setTextColor(getResources().getColor(R.color.galmevel_blue));
        TextView.OnClickListener onEndDatePickListener = new TextView.OnClickListener() {
            public void onClick(View v) {
                showEndDatePicker(v);
            }
        };
        // Tapping the end date opens a dialog only when its text parses, which it does not while
        // endless.
        endDateView.setOnClickListener(onEndDatePickListener);

        endTimeView = (TextView) endsLayout.findViewById(R.id.list_title_right);
        endTimeView.setPadding(0, defaultTopPadding, timeRightPadding, detaultBottomPadding);
        endTimeView.setTextColor(getResources().getColor(R.color.galmevel_blue));
        TextView.OnClickListener onEndTimePickListener = new TextView.OnClickListener() {
            public void onClick(View v) {
                showEndTimePicker(v);
            }
        };
        // Tapping the end time always clears endless before its dialog opens.
        endTimeView.setOnClickListener(onEndTimePickListener);

        // The same empty watcher is shared by all four start/end views.
        endDateView.addTextChangedListener(dateTimeWatcher);
        endTimeView.addTextChangedListener(dateTimeWatcher);
        startDateView.addTextChangedListener(dateTimeWatcher);
        startTimeView.addTextChangedListener(dateTimeWatcher);

        repeatLayout.setTitle(getString(R.string.repeat));

        sundayView = (TextView) dowLayout.findViewById(R.id.dow_selector_sun);
        mondayView = (TextView) dowLayout.findViewById(R.id.dow_selector_mon);
        tuesdayView = (TextView) dowLayout.findViewById(R.id.dow_selector_tue);
        wednesdayView = (TextView) dowLayout.findViewById(R.id.dow_selector_wed);
        thursdayView = (TextView) dowLayout.findViewById(R.id.dow_selector_thu);
        fridayView = (TextView) dowLayout.findViewById(R.id.dow_selector_fri);
        saturdayView = (TextView) dowLayout.findViewById(R.id.dow_selector_sat);
        // All seven days start grey, and the getDoWData observer repaints the selected ones blue.
        sundayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        mondayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        tuesdayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        wednesdayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        thursdayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        fridayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        saturdayView.setBackground(Utility.getCornerBackground(getContext(), getResources().getColor(R.color.lighter_grey), 8, Color.WHITE));
        // Captured by the getDoWData observer below, so its order must stay Sunday to Saturday.
        final TextView[] dayviews = {sundayView, mondayView, tuesdayView, wednesdayView, thursdayView, fridayView, saturdayView};

        for(int i=0;i<dayviews.length;i++) {
            dayviews[i].setOnClickListener(onDowClickListener());
        }

        fromLabel = (TextView) fromTimeSection.findViewById(R.id.list_title_left);
        fromLabel.setPadding(timeLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        fromLabel.setTextColor(Color.BLACK);
        fromLabel.setText(getString(R.string.From));

        fromTimeView = (TextView) fromTimeSection.findViewById(R.id.list_title_right);
        fromTimeView.setPadding(0, defaultTopPadding, timeRightPadding, detaultBottomPadding);
        fromTimeView.setTextColor(getResources().getColor(R.color.galmevel_blue));
        TextView.OnClickListener onFromTimeListener = new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromTimePicker(v);
            }
        };
        // The from-time row's dialog result goes to the view model's internal data, not straight
        // into the view.
        fromTimeView.setOnClickListener(onFromTimeListener);

        toLabel = (TextView) toTimeSection.findViewById(R.id.list_title_left);
        toLabel.setPadding(timeLeftPadding, defaultTopPadding, 0, detaultBottomPadding);
        toLabel.setTextColor(Color.BLACK);
        toLabel.setText(getString(R.string.To));

        toTimeView = (TextView) toTimeSection.findViewById(R.id.list_title_right);
        toTimeView.setPadding(0, defaultTopPadding, timeRightPadding, detaultBottomPadding);
        toTimeView.setTextColor(getResources().getColor(R.color.galmevel_blue));
        TextView.OnClickListener onToTimeListener = new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToTimePicker(v);
            }
        };
        // The to-time row works the same way as the from-time row.
        toTimeView.setOnClickListener(onToTimeListener);

        /* Start assembling layouts */
        scrollView.addView(wrapperLayout);

        // The order of these addView calls sets the top-to-bottom order of the rows.
        wrapperLayout.addView(timezoneLayout);
        wrapperLayout.addView(startsLayout);
        wrapperLayout.addView(endsLayout);
        wrapperLayout.addView(repeatLayout);
        wrapperLayout.addView(dowLayout);
        wrapperLayout.addView(fromTimeSection);
        wrapperLayout.addView(toTimeSection);
        /* End assembling layouts */

        /* LiveData observers */
        viewModel.isRepeat().observe(getViewLifecycleOwner(), aBoolean -> {
            // LiveData delivers the current value once the view lifecycle is active, so visibility
            // and schedule text are set on first display as well as on each later change.
            applyRepeatVisibility(repeatLayout, dowLayout, fromTimeSection, toTimeSection, aBoolean);
        });
        // Each new schedule string redraws the start and end views.
        viewModel.getSchedule().observe(getViewLifecycleOwner(), this::onScheduleChanged);

        viewModel.getInternalData().observe(getViewLifecycleOwner(), this::onInternalDataChanged);
        // Repaints the day views whenever the selection list changes.
        viewModel.getDoWData().observe(getViewLifecycleOwner(), dow_data -> updateDowViews(dayviews, dow_data));
        viewModel.enableRepeat().observe(getViewLifecycleOwner(), SchedulePasscodeFragment::onRepeatEnabledChanged);
        // The endless observer re-renders the end views on every change of the flag.
        viewModel.isEndless().observe(getViewLifecycleOwner(), this::onEndlessChanged);
        // The ScrollView, not wrapperLayout, is the fragment's root view.
        return scrollView;
    }

    /**
     * schedule must be two numbers joined by "-". For example, "100-200" displays 100 as start and
     * 200 as end through setDisplayedDateTimes. The end views are then overwritten when endless is
     * set.
     */
    public void setScheduleText(String schedule, boolean endless) {
        Timber.d("setScheduleText %s %s", schedule, endless?"1":"0");
        long schedule_from, schedule_to;
        schedule_from = Long.parseLong(schedule.split("-")[0]);
        schedule_to = Long.parseLong(schedule.split("-")[1]);
        setDisplayedDateTimes(schedule_from, schedule_to);
        if(endless) {
            // getScheduleString accepts these blank end views only because endless is set.
            endDateView.setText("");
            endTimeView.setText(getString(R.string.optional));
        }
        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Joins the date and time text with a space, for example "<date> 09:30", parses it with
     * "yyyy/MM/dd HH:mm" through Utility.GetTimestampByDate, and returns the number as a decimal
     * string for the "start-end" schedule.
     */
    public final String combineDateTimeViews(TextView datePicker, TextView timePicker) {
        String date = datePicker.getText().toString();
        String time = timePicker.getText().toString();
        String text = String.format("%s %s", date, time);
        String pattern = String.format("%s %s", date_pattern, time_pattern);
        long timestamp = Utility.GetTimestampByDate(text, pattern);
        String result = "" + timestamp;
        return result;
    }

    /**
     * Takes a zero-based month, as DatePicker gives it: formatDate(y, 11, 31) yields "y/12/31"
     * with y zero-padded to four digits.
     */
    public final String formatDate(int year, int month, int day) {
        return String.format("%04d/%02d/%02d", year, month + 1, day);
    }

    /**
     * Zero-pads both parts: (9, 5) gives "09:05", which the time pickers can split on ":".
     */
    public final String formatTime(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * The offset is in milliseconds and is divided by 1000, so from and to are handled as seconds.
     * For example, a +8h zone adds 28800, turning 3600 into 32400 before it is added to
     * Utility.GetTimestampToday() and formatted as "HH:mm".
     */
    public final void setFromToTimes(long from, long to) {
        TimeZone time_zone = TimeZone.getDefault();
        Calendar mCalendar = Calendar.getInstance(time_zone);
        long tz_offset_secs = time_zone.getOffset(mCalendar.getTimeInMillis())/1000;

        from += tz_offset_secs;
        to += tz_offset_secs;
        String timeFrom = Utility.get_formatted_text(Utility.GetTimestampToday() + from, "HH:mm");
        String timeTo = Utility.get_formatted_text(Utility.GetTimestampToday() + to, "HH:mm");
        fromTimeView.setText(timeFrom);
        toTimeView.setText(timeTo);

        if (passcodeChangedCallback != null) {
            passcodeChangedCallback.onCodeChanged(getPasscodeValue());
        }
    }

    /**
     * Formats both timestamps with the same patterns the pickers and combineDateTimeViews parse,
     * keeping the display and parsing consistent.
     */
    public final void setDisplayedDateTimes(long timestampStart, long timestampEnd) {
        String start_datetime_date = Utility.get_formatted_text(timestampStart, date_pattern);
        String start_datetime_time = Utility.get_formatted_text(timestampStart, time_pattern);
        String end_datetime_date = Utility.get_formatted_text(timestampEnd, date_pattern);
        String end_datetime_time = Utility.get_formatted_text(timestampEnd, time_pattern);

        startDateView.setText(start_datetime_date);
        startTimeView.setText(start_datetime_time);
        endDateView.setText(end_datetime_date);
        endTimeView.setText(end_datetime_time);
    }
}
