/*
 * Classifies, validates, sorts and labels passcode and sharing records held as JSONObjects,
 * reading their fields through the Const keys. A schedule is a "start-stop" string of epoch
 * seconds. A recurring value is a "dateStart-dateStop:timeStart-timeStop:days" string.
 * getPasscodeType decides the kind from which of schedule, recurring, onetime and endless are set,
 * and getPasscodeIcon combines that with the list cell and isInSchedule to pick a drawable.
 * validatePasscode runs its checks in a fixed order and throws the first failing PasscodeException
 * subclass, whose message comes from a string resource; the class keeps no state.
 */
package tw.com.galmevel.view.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.fragment.PasscodeListFragment;

public class PasscodeUtil {

    /**
     * Kind codes returned by getPasscodeType; InValidCode covers null input and every field
     * combination that no branch accepts.
     */
    public static final int InValidCode = -1;
    public static final int AlwaysCode = 0;
    public static final int ScheduleCode = 1;
    public static final int OneTimeCode = 2;
    public static final int RecurringCode = 3;

    /**
     * Appends the first four characters of the id to the localized label. A missing id falls back
     * to four spaces, but an id shorter than four characters makes substring throw.
     */
    public static String getDefaultPasscodeAlias(Context context, JSONObject passcodeObj) {

        return context.getString(R.string.Passcode) + " - " + passcodeObj.optString(Const.KEY_ID, "    ").substring(0, 4);
    }

    /**
     * Uses the schedule if it is non-empty, otherwise the date part of recurring, and reads the
     * first ten characters as epoch seconds. The result is -1 when obj1 starts earlier and 1
     * otherwise, equal starts included. A parse or length failure leaves the result 0, so that
     * pair counts as equal.
     */
    public static int compareByScheduleStart(JSONObject obj1, JSONObject obj2) {
        int result = 0;
        try {
            String obj1_time = (obj1.optString(Const.KEY_SCHEDULE, "").isEmpty()) ? obj1.optString(Const.KEY_RECURRING).split(":")[0] : obj1.getString(Const.KEY_SCHEDULE);
            String obj2_time = (obj2.optString(Const.KEY_SCHEDULE, "").isEmpty()) ? obj2.optString(Const.KEY_RECURRING).split(":")[0] : obj2.getString(Const.KEY_SCHEDULE);

            long start_time = Long.parseLong(obj1_time.substring(0, 10));
            long another_start_time = Long.parseLong(obj2_time.substring(0, 10));

            if (another_start_time > start_time) {
                result = -1;
            } else {
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * Turns a string of day digits into localized day names, always in Sunday-first order, joined
     * by the separator resource with none before the first name. Each digit d maps to (d + 7 +
     * offset) % 7: with offset -1, "15" marks 0 (Sunday) and 4 (Thursday), and a repeated digit
     * marks its day once. A negative index, such as one from an offset below -7, or a null
     * recurring throws inside the try and yields "".
     */
    public static String generateDayOfWeekStr(Context context, String recurring, int offset) {
        String[] eachDay = new String[7];
        eachDay[0] = context.getString(R.string.sunday);
        eachDay[1] = context.getString(R.string.monday);
        eachDay[2] = context.getString(R.string.tuesday);
        eachDay[3] = context.getString(R.string.wednesday);
        eachDay[4] = context.getString(R.string.thursday);
        eachDay[5] = context.getString(R.string.friday);
        eachDay[6] = context.getString(R.string.saturday);

        boolean[] checked = new boolean[7];
        checked[0] = false;
        checked[1] = false;
        checked[2] = false;
        checked[3] = false;
        checked[4] = false;
        checked[5] = false;
        checked[6] = false;

        try {
            for (int i = 0; i < recurring.length(); i++) {
                int idx = ((recurring.charAt(i) - '0') + (7 + offset)) % 7;
                checked[idx] = true;
            }
            String str = "";
            for (int i = 0; i < 7; i++) {
                if (checked[i]) {

                    str += (str.isEmpty()) ? "" : context.getString(R.string.saperator);
                    str += eachDay[i];
                }
            }
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * A stored alias wins; an empty or missing alias falls back to the id-based default.
     */
    public static String getPasscodeAlias(Context context, JSONObject passcode_item) {
        String alias = passcode_item.optString(Const.KEY_ALIAS, "");
        return (alias.isEmpty()) ? getDefaultPasscodeAlias(context, passcode_item) : alias;
    }

    /**
     * Cell type 0 gets schedule icons and type 2 gets recurring icons. When has_passcode is true,
     * the coloured variant needs item.status other than 5; otherwise it needs isInSchedule, which
     * is true for an empty schedule. Other cell types take their kind from item.data rather than
     * obj, so only OneTimeCode gets its own icon.
     */
    public static int getPasscodeIcon(PasscodeListFragment.SectionListViewAdapter.ListCell item, JSONObject obj) {

        if (item.type == 0) {
            if (obj.optBoolean(Const.KEY_HAS_PASSCODE) ? item.status != 5 : isInSchedule(obj.optString(Const.KEY_SCHEDULE, ""))) {
                return R.drawable.ic_schedule;
            }
            return R.drawable.ic_schedule_white;

        } else if (item.type == 2) {
            if (obj.optBoolean(Const.KEY_HAS_PASSCODE) ? item.status != 5 : isInSchedule(obj.optString(Const.KEY_SCHEDULE, ""))) {
                return R.drawable.ic_recurring;
            }
            return R.drawable.ic_recurring_white;
        } else if (getPasscodeType(item.data) == OneTimeCode) {
            return R.drawable.ic_onetime_passcode;
        }
        return R.drawable.ic_always_passcode;
    }

    /**
     * A flag counts only when its string form is exactly "true", which a JSON boolean true also
     * yields. The recurring branch ignores endless. Setting both schedule and recurring gives
     * InValidCode, and so does endless with neither set.
     */
    public static int getPasscodeType(JSONObject item) {
        if (item == null) {
            return InValidCode;
        }
        String schedule = item.optString(Const.KEY_SCHEDULE, "");
        String recurring = item.optString(Const.KEY_RECURRING, "");
        boolean isOneTime = item.optString(Const.KEY_ONETIME, "false").equals("true");
        boolean endless = item.optString(Const.KEY_ENDLESS, "false").equals("true");

        if (schedule.isEmpty() && recurring.isEmpty() && !isOneTime && !endless) {
            return AlwaysCode;
        } else if (schedule.isEmpty() && recurring.isEmpty() && isOneTime && !endless) {
            return OneTimeCode;
        } else if (schedule.isEmpty() && !recurring.isEmpty() && !isOneTime) {
            return RecurringCode;
        } else if (!schedule.isEmpty() && recurring.isEmpty() && !isOneTime && !endless) {
            return ScheduleCode;
        } else {
            return InValidCode;
        }
    }

    /**
     * For a schedule sharing this returns "start-end", such as "0-1700000000", and a missing start
     * becomes "0". Any other share gives an empty string.
     */
    public static String getScheduleFromAccountlessSharing(JSONObject share) {

        if (isScheduleSharing(share)) {
            return String.format("%s-%s", share.optString(Const.KEY_START_TIME, "0"), share.optString(Const.KEY_END_TIME), Const.INFINITE_SCHEDULE_END_TIME);
        }
        return "";
    }

    /**
     * With no schedule, only the full range 0 to INFINITE_SCHEDULE_END_TIME matches. Otherwise
     * both bounds are compared after integer division by 60, so 1699999990 and 1700000030 match
     * because both give 28333333. A malformed schedule returns false.
     */
    public static boolean hasSameSchedule(JSONObject passcode, long start, long stop) {
        if (passcode.optString(Const.KEY_SCHEDULE, "").isEmpty()) {
            return (start == 0 && stop == Const.INFINITE_SCHEDULE_END_TIME);
        }
        try {
            long start_time = Long.parseLong(passcode.getString(Const.KEY_SCHEDULE).split("-")[0]);
            long stop_time = Long.parseLong(passcode.getString(Const.KEY_SCHEDULE).split("-")[1]);
            return (start_time / 60 == start / 60 && stop_time / 60 == stop / 60);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * An empty schedule, or one beginning with "0" such as "0-4102416000", counts as active
     * without any parsing. Otherwise the current timestamp must lie between start and stop, both
     * ends included; a malformed string returns false.
     */
    public static boolean isInSchedule(String schedule) {
        if (schedule.equals("") || schedule.startsWith("0"))
            return true;

        try {
            Timber.d("isInSchedule: %s", schedule);
            long start_time = Long.parseLong(schedule.split("-")[0]);
            long stop_time = Long.parseLong(schedule.split("-")[1]);
            return (Utility.GetCurrentTimestamp() >= start_time && Utility.GetCurrentTimestamp() <= stop_time);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true unless start_time is exactly "0" and end_time is exactly "4102416000", so a
     * share missing either field counts as scheduled.
     */
    public static boolean isScheduleSharing(JSONObject item) {
        return !item.optString(Const.KEY_START_TIME).equals("0") || !item.optString(Const.KEY_END_TIME).equals("4102416000"); // 2100-01-01
    }

    /**
     * Only key presence is checked; the values may be anything, JSON null included.
     */
    public static boolean isSharing(JSONObject data) {
        return (data.has("to_id") && data.has(Const.KEY_PERMISSIONS));
    }

    public static void sortPasscodeByTimestamp(ArrayList<JSONObject> codeList) {

        Collections.sort(codeList, (obj1, obj2) -> PasscodeUtil.compareByScheduleStart(obj1, obj2));
    }

    /**
     * The first failing check throws, in this order: code length 4 to 8, not already in
     * passcode_list, not equal to master_code, alias width, schedule bounds, then recurring. It
     * returns false only when recurring cannot be parsed. A schedule that is not two numbers
     * joined by "-" instead throws an unchecked exception to the caller.
     */
    public static boolean validatePasscode(Context context, JSONObject passcode_item, ArrayList<String> passcode_list, String master_code) throws PasscodeException {
        String passcode = passcode_item.optString(Const.KEY_CODE);
        String alias = passcode_item.optString(Const.KEY_ALIAS);

        if (passcode.length() < 4 || passcode.length() > 8) {
            throw new SetPasscodeHintException(context);
        }

        for (int i = 0; i < passcode_list.size(); i++) {
            if (passcode_list.get(i).equals(passcode)) {
                throw new DuplicatePasscodeException(context);
            }
        }

        if (passcode.equals(master_code)) {
            throw new DuplicateMasterCodeException(context);
        }

        // A character counts 1 if it encodes to one byte in the default charset and 2 otherwise,
        // up to a limit of 16. Eight multi-byte characters fit, while "abc" plus seven multi-byte
        // characters makes 17 and throws.
        int width = 0;
        for (int i = 0; i < alias.length(); i++) {
            String alias_character = alias.substring(i, i + 1);
            if (alias_character.getBytes().length == 1) {
                width++;
            } else {
                width = width + 2;
            }
        }
        if (width > 16) {
            throw new AliasLengthException(context);
        }

        String schedule = passcode_item.optString(Const.KEY_SCHEDULE, "");
        // Equal start and stop pass here; only a start after the stop is rejected.
        if (!schedule.isEmpty()) {
            String start_time = schedule.split("-")[0];
            String stop_time = schedule.split("-")[1];

            if (Long.parseLong(start_time) > Long.parseLong(stop_time)) {
                throw new ScheduleTimeException(context);
            }
        }

        String recurring = passcode_item.optString(Const.KEY_RECURRING, "");
        if (!recurring.isEmpty()) {
            try {
                // validate date range, time range and days of week
                String date_start = recurring.split(":")[0].split("-")[0];
                String date_stop = recurring.split(":")[0].split("-")[1];

                if (recurring.split(":").length < 2) {
                    throw new ScheduleTimeException(context);
                }

                String time_start = recurring.split(":")[1].split("-")[0];
                String time_stop = recurring.split(":")[1].split("-")[1];

                if (recurring.split(":").length < 3) {
                    throw new DayOfWeekException(context);
                }
                String recursive = recurring.split(":")[2];

                // Equal bounds fail here, unlike in the schedule check.
                // "1700000000-1700086400:0900-1800:135" passes all three tests, while a time part
                // of "1800-1800" throws ScheduleTimeException.
                if (Long.parseLong(date_start) >= Long.parseLong(date_stop)) {
                    throw new ScheduleTimeException(context);
                } else if (Integer.parseInt(time_start) >= Integer.parseInt(time_stop)) {
                    throw new ScheduleTimeException(context);
                } else if (recursive.isEmpty()) {
                    throw new DayOfWeekException(context);
                }

            } catch (PasscodeException pe) {
                throw pe;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * getMessage() returns the localized text that each subclass picks.
     */
    public abstract static class PasscodeException extends Exception {
        public PasscodeException(String message) {
            super(message);
        }
    }

    public static class SetPasscodeHintException extends PasscodeException {

        public SetPasscodeHintException(Context context) {
            super(context.getString(R.string.SetPasscodeHint));
        }
    }

    public static class DuplicatePasscodeException extends PasscodeException {

        public DuplicatePasscodeException(Context context) {
            super(context.getString(R.string.PasscodeDuplicate));
        }
    }

    public static class DuplicateMasterCodeException extends PasscodeException {

        public DuplicateMasterCodeException(Context context) {
            super(context.getString(R.string.PasscodeDuplicateMasterCode));
        }
    }

    public static class AliasLengthException extends PasscodeException {

        public AliasLengthException(Context context) {
            super(context.getString(R.string.PasscodeAliasLength));
        }
    }

    /**
     * Thrown when schedule bounds are reversed, when recurring bounds are reversed or equal, or
     * when recurring has no time part.
     */
    public static class ScheduleTimeException extends PasscodeException {

        public ScheduleTimeException(Context context) {
            super(context.getString(R.string.ScheduleTimeWrong));
        }
    }

    /**
     * Thrown when recurring has no day part or an empty one.
     */
    public static class DayOfWeekException extends PasscodeException {
        public DayOfWeekException(Context context) {
            super(context.getString(R.string.wrong_day_of_week));
        }
    }

}
