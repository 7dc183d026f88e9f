/*
 * Parses a passcode's recurring or schedule text into LiveData for the page, and turns the page's
 * edits back into a recurring string. The constructor picks the recurring form when the text
 * splits into three colon parts; otherwise it derives the times of day from the schedule. It keeps
 * the starting schedule and times as strings, since later setters change only the LiveData.
 * Setters replace values on the LiveData, and getRecurringString reads them back in
 * "dates:times:days" form.
 */
package tw.com.galmevel.view.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.util.Const;

/**
 * Holds the schedule page of the passcode editor. A schedule is "from-to" in epoch seconds; a
 * recurring passcode is "dates:times:days", where dates is such a schedule, times is "from-to" in
 * seconds of the day (UTC) and days holds one digit per chosen day, 0 for Sunday. A new passcode
 * starts now and lasts an hour.
 */
public class SchedulePasscodeViewModel extends AndroidViewModel {

    public MutableLiveData<Boolean> repeatData;
    public MutableLiveData<Boolean> endlessData;
    public MutableLiveData<Boolean> enableRepeatData;
    public MutableLiveData<String> scheduleData;
    public MutableLiveData<String> internalData;
    public MutableLiveData<ArrayList<Boolean>> dowData;

    public String origScheduleString;
    public String origInternalString;

    public SchedulePasscodeViewModel(@NonNull Application application, boolean isAddPasscode, JSONObject passcode) {
        super(application);

        Timber.d("schedule passcode viewmodel init: %s %s", isAddPasscode ? "1" : "0", passcode.toString());

        // Missing keys become empty strings, which fall through to the default schedule below.
        String recurring = passcode.optString(Const.KEY_RECURRING, "");
        String schedule = passcode.optString(Const.KEY_SCHEDULE, "");
        String internal = "";
        ArrayList<Boolean> dow = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            dow.add(false);
        }

        // The -1 limit keeps trailing empty parts. For example, "100-200:3600-7200:" still counts
        // as recurring, with no days chosen.
        boolean repeat = recurring.split(":", -1).length == 3;
        if (repeat) {
            String[] parts = recurring.split(":", -1);
            schedule = parts[0];
            internal = parts[1];
            for (int i = 0; i < parts[2].length(); i++) {
                // Turns a digit character into its day index; for example, "15" marks Monday and
                // Friday. Characters outside '0' to '6' fall outside 0..6 and are skipped.
                int day = parts[2].charAt(i) - '0';
                if (day >= 0 && day < 7) {
                    dow.set(day, true);
                }
            }
        }
        // An empty or dash-less schedule becomes one hour from now, with the start cut down to the
        // minute by integer division: 1000125 gives "1000080-1003680".
        if (!schedule.contains("-")) {
            long start = Utility.GetCurrentTimestamp() / 60 * 60;
            schedule = String.format("%d-%d", start, start + 3600);
        }
        // A one-off passcode takes its times of day from its dates modulo a day; for example,
        // "90000-93600" gives "3600-7200".
        if (!repeat) {
            long from = Long.parseLong(schedule.split("-")[0]);
            long to = Long.parseLong(schedule.split("-")[1]);
            internal = String.format("%d-%d", from % 86400, to % 86400);
        }

        origScheduleString = schedule;
        origInternalString = internal;

        repeatData = new MutableLiveData<>(repeat);
        endlessData = new MutableLiveData<>(passcode.optString(Const.KEY_ENDLESS, "false").equals("true"));
        // Always starts as true; nothing in this class turns it off.
        enableRepeatData = new MutableLiveData<>(true);
        scheduleData = new MutableLiveData<>(schedule);
        internalData = new MutableLiveData<>(internal);
        dowData = new MutableLiveData<>(dow);
    }

    public LiveData<Boolean> isRepeat() {
        return repeatData;
    }

    public LiveData<Boolean> isEndless() {
        return endlessData;
    }

    public LiveData<Boolean> enableRepeat() {
        return enableRepeatData;
    }

    public LiveData<String> getSchedule() {
        return scheduleData;
    }

    public LiveData<String> getInternalData() {
        return internalData;
    }

    public LiveData<ArrayList<Boolean>> getDoWData() {
        return dowData;
    }

    public void setRepeat() {
        // Toggles the current value, which the constructor always seeds, so getValue is not null
        // here.
        repeatData.setValue(!repeatData.getValue());
    }

    public void setEndless(boolean endless) {
        endlessData.setValue(endless);
    }

    public void setScheduleString(String schedule) {
        scheduleData.setValue(schedule);
    }

    public String getScheduleString() {
        return scheduleData.getValue();
    }

    /**
     * The picked "HH:mm" is local time; it is kept as seconds of the day in UTC, as the page shows
     * it shifted by the zone's offset.
     */
    public void setInternalFrom(String time) {
        // Replaces only the "from" half and keeps the current "to" half, which it takes by
        // splitting the stored "from-to" text.
        internalData.setValue(String.format("%d-%s", toSecondsOfDay(time), internalData.getValue().split("-")[1]));
    }

    public void setInternalTo(String time) {
        internalData.setValue(String.format("%s-%d", internalData.getValue().split("-")[0], toSecondsOfDay(time)));
    }

    public final long toSecondsOfDay(String time) {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is the zone's offset at the current instant, so daylight saving in effect now
        // is included.
        long offset = timeZone.getOffset(Calendar.getInstance(timeZone).getTimeInMillis()) / 1000;
        // For example, "09:30" at UTC+8 gives 34200 - 28800 = 5400 seconds.
        long seconds = Long.parseLong(time.split(":")[0]) * 3600 + Long.parseLong(time.split(":")[1]) * 60 - offset;
        // Java's % keeps the dividend's sign, so the second step brings negative values into
        // range. For example, "02:00" at UTC+8 gives -21600, which becomes 64800, that is 18:00
        // UTC.
        return ((seconds % 86400) + 86400) % 86400;
    }

    /**
     * index is the day, 0 for Sunday; a tap chooses it or leaves it out again.
     */
    public void setDoW(int index) {
        // Copies the list and sets the copy, so the list held by the earlier value is not changed
        // in place.
        ArrayList<Boolean> dow = new ArrayList<>(dowData.getValue());
        dow.set(index, !dow.get(index));
        dowData.setValue(dow);
    }

    public String getRecurringString() {
        // Days are appended in ascending index order with no separator. With no day chosen, the
        // result ends in ":".
        StringBuilder days = new StringBuilder();
        ArrayList<Boolean> dow = dowData.getValue();
        for (int i = 0; i < dow.size(); i++) {
            if (dow.get(i)) {
                days.append(i);
            }
        }
        return String.format("%s:%s:%s", scheduleData.getValue(), internalData.getValue(), days);
    }

    public String getOrigScheduleString() {
        return origScheduleString;
    }

    public String getOrigInternalString() {
        return origInternalString;
    }
}
