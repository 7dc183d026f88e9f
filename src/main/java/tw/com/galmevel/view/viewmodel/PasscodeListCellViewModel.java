/*
 * Turns one passcode or sharing JSON record, plus the list cell it belongs to, into a flat display
 * record of icon, text lines, status text, colours and flags for a list row. The constructor picks
 * the passcode or sharing generator by the type argument and stores the result in protocol.
 * getData returns an RxJava Observable; each subscription stores its emitter and receives the
 * current record immediately. refresh pushes the same record again through the most recently
 * stored emitter, so it has no effect before the first subscription.
 */
package tw.com.galmevel.view.viewmodel;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.fragment.PasscodeListFragment;
import tw.com.galmevel.view.util.PasscodeUtil;

public class PasscodeListCellViewModel {

    /**
     * Selects the generator the constructor runs; any other value only logs an error and leaves
     * protocol null.
     */
    public static final int TYPE_PASSCODE = 0;
    public static final int TYPE_SHARING = 1;

    /**
     * Plain display record for one row; the generators below write its fields directly and nothing
     * checks them.
     */
    public class PasscodeListCellViewProtocol {
        public int icon_id;
        public boolean use_big_icon;

        public ArrayList<String> contents;
        public int status_icon_id;
        public String status_text;
        public int status_text_color;
        public int background_color;

        public boolean is_show_status_icon;
        public boolean is_show_qrcode_icon;
        public boolean is_show_numpad_icon;

        @Override
        public String toString() {
            // JSON snapshot for logging; a null contents list becomes an empty array, and
            // status_icon_id is not included.
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("icon_id", icon_id);
                jobj.put("use_big_icon", use_big_icon);

                JSONArray contents_arr = new JSONArray();
                for (int i = 0; (contents != null) && (i < contents.size()); i++) {
                    contents_arr.put(contents.get(i));
                }
                jobj.put("contents", contents_arr);
                jobj.put("status_text", status_text);
                jobj.put("is_show_status_icon", is_show_status_icon);
                jobj.put("is_show_qrcode_icon", is_show_qrcode_icon);
                jobj.put("is_show_numpad_icon", is_show_numpad_icon);
                jobj.put("status_text_color", status_text_color);
                jobj.put("background_color", background_color);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jobj.toString();
        }
    }
    ;

    /**
     * Built once by the constructor; refresh resends this same reference rather than building a
     * new one.
     */
    public PasscodeListCellViewProtocol protocol;
    public Observable<PasscodeListCellViewProtocol> dataObservable;
    /**
     * Holds only the latest subscription's emitter, because each new subscription overwrites it in
     * bindEmitter.
     */
    public ObservableEmitter<PasscodeListCellViewProtocol> emitter;

    public PasscodeListCellViewModel(Context context, PasscodeListFragment.SectionListViewAdapter.ListCell item, JSONObject jobj, int type) {
        if (type == TYPE_PASSCODE) {
            protocol = generateDataFromPasscode(context, item, jobj);
        } else if (type == TYPE_SHARING) {
            protocol = generateDataFromSharing(context, item, jobj);
        } else {
            Log.e("PasscodeList", "Do not support type: " + type);
        }
    }

    /**
     * Called once per subscription from getData: keeps the emitter for refresh and emits the
     * current protocol at once, so a new subscriber gets a value without waiting for refresh.
     */
    private void bindEmitter(ObservableEmitter<PasscodeListCellViewProtocol> emitter) {
        this.emitter = emitter;
        emitter.onNext(protocol);
    }

    public PasscodeListCellViewProtocol generateDataFromPasscode(Context context, PasscodeListFragment.SectionListViewAdapter.ListCell item, JSONObject jobj) {
        PasscodeListCellViewProtocol protocol = new PasscodeListCellViewProtocol();
        int passcode_type = PasscodeUtil.getPasscodeType(jobj);

        Timber.d("passcode cell: %s", jobj.toString());

        // icon
        protocol.icon_id = PasscodeUtil.getPasscodeIcon(item, jobj);
        // The cell's own type and status decide the final icon: type 0 gives schedule icons, type
        // 2 gives recurring icons, and status 5 selects the white variants. Any other type falls
        // back to the one-time icon when item.data has passcode type 2, and otherwise to the
        // always icon.
        if(item.type == 0) {
            if(item.status == 5) {
                protocol.icon_id = R.drawable.ic_schedule_white;
            } else {
                protocol.icon_id = R.drawable.ic_schedule;
            }
        } else if(item.type == 2) {
            if(item.status == 5) {
                protocol.icon_id = R.drawable.ic_recurring_white;
            } else {
                protocol.icon_id = R.drawable.ic_recurring;
            }
        } else {
            if(PasscodeUtil.getPasscodeType(item.data) == 2) {
                protocol.icon_id = R.drawable.ic_onetime_passcode;
            } else {
                protocol.icon_id = R.drawable.ic_always_passcode;
            }
        }
        protocol.use_big_icon= true;

        // contents
        ArrayList<String> contents = new ArrayList<>();
        String alias = PasscodeUtil.getPasscodeAlias(context, jobj);
        // Type 1 shows three lines: the alias, then Start and End timestamps. Because the alias is
        // added only after parsing succeeds, any parse failure leaves contents empty.
        if (passcode_type == 1) {
            try {
                String schedule = "";
                // With no "schedule", the part of "recurring" before the first colon is used as
                // the "start-end" range instead.
                if( jobj.optString("schedule", "").isEmpty()) {
                    String recurring = jobj.optString("recurring", "");
                    String time_range = recurring.split(":")[0];
                    schedule = time_range;
                } else {
                    schedule = jobj.optString("schedule");
                }
                // Both ends must parse as longs. A missing "-" throws ArrayIndexOutOfBounds, which
                // the catch below absorbs.
                String from = Utility.get_formatted_text(Long.parseLong(schedule.split("-")[0]), "yyyy/MM/dd HH:mm");
                String to = Utility.get_formatted_text(Long.parseLong(schedule.split("-")[1]), "yyyy/MM/dd HH:mm");

                String start_text = context.getString(R.string.start);
                // Upper-cases only the first character; an empty string resource would throw here
                // and also be caught.
                start_text = start_text.substring(0, 1).toUpperCase() + start_text.substring(1);
                String end_text = context.getString(R.string.end);
                end_text = end_text.substring(0, 1).toUpperCase() + end_text.substring(1);

                String period = String.format("%s: %s", start_text, from);
                String period2 = String.format("%s: %s", end_text, to);

                contents.add(alias);
                contents.add(period);
                contents.add(period2);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (passcode_type == 3) {
            try {
                String recurring = jobj.optString("recurring", "");
                // The limit of -1 keeps trailing empty fields, so the day-of-week field at index 2
                // exists even when it is blank. Index 1 holds the time-of-day range as start and
                // end offsets.
                String time_range = recurring.split(":", -1)[1];
                String day_of_week = recurring.split(":", -1)[2];
                TimeZone tz = TimeZone.getDefault();  //get the user's local timezone
                // The offset is measured at the current instant, so the displayed times use
                // today's daylight-saving state.
                int offsetSeconds = tz.getOffset(Calendar.getInstance(tz).getTimeInMillis()) / 1000; //timezone offset. Regard daylight saving time if it applies
                String from = Utility.get_formatted_text(Long.parseLong(time_range.split("-")[0]) + Utility.GetTimestampToday() + offsetSeconds, "HH:mm");
                String to = Utility.get_formatted_text(Long.parseLong(time_range.split("-")[1]) + Utility.GetTimestampToday() + offsetSeconds, "HH:mm");

                String start_text = context.getString(R.string.From);
                start_text = start_text.substring(0, 1).toUpperCase() + start_text.substring(1);
                String end_text = context.getString(R.string.To);
                end_text = end_text.substring(0, 1).toUpperCase() + end_text.substring(1);
                // Produces one line in the form "From <start> To <end>", with the two times in
                // HH:mm.
                String period = String.format("%s %s %s %s", start_text, from, end_text, to);

                // 1: range runs into the next day, -1: range starts on the previous day, 0: single day
                String pattern = PasscodeUtil.generateDayOfWeekStr(context, day_of_week,
                        Long.parseLong(time_range.split("-")[1]) >= 86400 ? 1 :
                                (Long.parseLong(time_range.split("-")[0]) < 0 ? -1 :
                                        0));
                contents.add(alias);
                contents.add(period);
                contents.add(pattern);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Types other than 1 and 3 show only the alias.
            contents.add(alias);
        }
        protocol.contents = contents;

        protocol.status_text_color = context.getResources().getColor(R.color.text_galmevel_blue);
        // Status 1 or 2 shows the updating text. Status 3 shows only the warning icon with empty
        // text. Any other status shows "#" plus the code; with no "code", optString gives "" and
        // the text is just "#".
        if(item.status == 2 || item.status == 1) {
            protocol.status_text = context.getString(R.string.updating);
            protocol.is_show_status_icon = false;
        } else if (item.status == 3) {
            protocol.status_text = "";
            protocol.status_icon_id = R.drawable.ic_warning_circle;
            protocol.is_show_status_icon = true;
        } else {
            protocol.status_text = "#" + jobj.optString("code");
            protocol.is_show_status_icon = false;
        }

        // The three in-progress or warning statuses get the darker grey so they stand out from
        // settled rows.
        if(item.status == 2 || item.status == 1 || item.status == 3) {
            protocol.background_color = context.getResources().getColor(R.color.lighter_grey);
        } else {
            protocol.background_color = context.getResources().getColor(R.color.lightest_grey);
        }

        // "has_qrcode" is set to "1" by PasscodeListFragmentViewModel.buildAccessList. The numpad
        // icon depends only on an "id" key, which the entries that method builds from accountless
        // sharing do not have.
        protocol.is_show_qrcode_icon = jobj.optString("has_qrcode").equals("1");
        protocol.is_show_numpad_icon = jobj.has("id");

        return protocol;
    }

    public PasscodeListCellViewProtocol generateDataFromSharing(Context context, PasscodeListFragment.SectionListViewAdapter.ListCell item, JSONObject jobj) {
        PasscodeListCellViewProtocol protocol = new PasscodeListCellViewProtocol();

        Timber.d("sharing data: %s", jobj.toString());

        protocol.icon_id = R.drawable.ic_share_access;
        protocol.use_big_icon = true;
        protocol.is_show_status_icon = false;
        protocol.status_text = jobj.optString("status_text");
        protocol.status_icon_id = 0;
        protocol.is_show_numpad_icon = false;
        protocol.is_show_qrcode_icon = false;

        ArrayList<String> contents = new ArrayList<>();
        // Uses the alias unless it is empty or the literal string "null". Otherwise it uses the
        // part of "email" before "@"; a missing email yields "" because "".split("@") returns one
        // empty element.
        if( !jobj.optString("alias", "").isEmpty() && !jobj.optString("alias").equals("null"))
            contents.add(jobj.optString("alias"));
        else
            contents.add(jobj.optString("email").split("@")[0]);
        protocol.contents = contents;

        protocol.background_color = context.getResources().getColor(R.color.lightest_grey);

        protocol.status_text_color = context.getResources().getColor(R.color.text_galmevel_green);

        return protocol;
    }
    public Observable<PasscodeListCellViewProtocol> getData() {
        Timber.d("Passcode subscibe observable");

        // The lambda runs on each subscribe, so each subscriber receives the current protocol and
        // replaces the stored emitter.
        dataObservable = Observable.create(emitter -> bindEmitter(emitter));

        return dataObservable;
    }

    public void refresh() {
        // Does nothing until getData has been subscribed; afterwards it re-emits only to the
        // latest subscriber.
        if (emitter != null) {
            emitter.onNext(protocol);
        }
    }
}
