/*
 * Shows one door lock's event history as an expandable list with one group per day. Days are
 * ordered newest first, and rows inside a day are also ordered newest first. onCreateView builds
 * the list, adapter, Volley queue and spinner, starts a history fetch through the shared
 * doUpdateHistoryThread for the device id from the arguments, and registers the fragment as its
 * observer. onDestroyView aborts the fetch and unregisters. Observer messages are posted to the
 * handler, and from there the adapter rebuilds every group from the full row list. Keycard and
 * fingerprint rows open a dialog that sends a new alias through the request queue.
 */
package tw.com.galmevel.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.thread.doUpdateHistoryThread;
import tw.com.galmevel.view.view.ListCellContentView;

/**
 * Observer callbacks arrive through update(), which turns the three history message strings into
 * spinner changes or a full data reload.
 */
public class DoorLockActivityFragment extends Fragment implements Observer{

    /**
     * Created in onCreateView. Both update() and refresh() post onto it, so they rely on the view
     * having been created first.
     */
    public MyHandler handler;

    /**
     * Keeps only a weak reference to the fragment, so queued messages do not keep it alive. The
     * message codes are 0 to reload rows, 1 to show the spinner, and 2 to reload and hide it.
     */
    public static class MyHandler extends Handler {
        public WeakReference<DoorLockActivityFragment> fragmentRef;

        public MyHandler(DoorLockActivityFragment context) {
            this.fragmentRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message handled on an interrupted thread is dropped before it touches the
            // fragment.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            final DoorLockActivityFragment fragment = fragmentRef.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // update history
                    fragment.updateData(doUpdateHistoryThread.getData());
                    break;
                case 1: // show spinner
                    getSpinner(fragment).setVisibility(View.VISIBLE);
                    break;
                case 2: // update history and hide spinner
                    fragment.updateData(doUpdateHistoryThread.getData());
                    getSpinner(fragment).setVisibility(View.GONE);
                    break;
            }
        }
    }

    public MyAdapter adapter;

    public String deviceId;
    public String deviceName;
    public RequestQueue requestQueue;
    public ExpandableListView expandableListView;
    public ProgressBar spinner;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set to true each time the view is created. It is cleared the first time any child row is
     * rendered, so later reloads stop forcing the first day open once the user has seen rows.
     */
    public boolean expandFirstGroup;

    /**
     * These static getters and the setter below are how the adapter and the anonymous listeners
     * reach the fragment's fields.
     */
    public static String getDeviceId(DoorLockActivityFragment fragment) {
        return fragment.deviceId;
    }

    public static String getDeviceName(DoorLockActivityFragment fragment) {
        return fragment.deviceName;
    }

    public static RequestQueue getRequestQueue(DoorLockActivityFragment fragment) {
        return fragment.requestQueue;
    }

    public static SwipeRefreshLayout getSwipeRefreshLayout(DoorLockActivityFragment fragment) {
        return fragment.swipeRefreshLayout;
    }

    public static ProgressBar getSpinner(DoorLockActivityFragment fragment) {
        return fragment.spinner;
    }

    public static void setExpandFirstGroup(DoorLockActivityFragment fragment, boolean b) {
        fragment.expandFirstGroup = b;
    }

    /**
     * dates holds the group order, and itemsByDate maps each "yyyy-MM-dd" key to that day's rows.
     * A group position indexes dates first and then the matching list.
     */
    public class MyAdapter extends BaseExpandableListAdapter {
        public ArrayList<String> dates;
        public HashMap<String, ArrayList<JSONObject>> itemsByDate;

        public MyAdapter() {
            dates = new ArrayList<>();
            itemsByDate = new HashMap<>();
        }

        /**
         * Appends into the existing dates and itemsByDate, so updateData clears both before
         * calling it. A row whose timestamp is missing or not numeric ends the whole method at
         * that row. Rows before it stay grouped, but neither sort runs.
         */
        public final void groupByDate(ArrayList<JSONObject> data) {
            // group data by date.
            try {
                for (int i = 0, in = data.size(); i < in; i++) {
                    JSONObject row = data.get(i);
                    // The day key is the row's timestamp, parsed as a long and formatted by
                    // Utility. Rows that share a key land in the same group.
                    String date = Utility.get_formatted_text(Long.parseLong(row.getString("timestamp")), "yyyy-MM-dd");
                    // dates and itemsByDate are filled together in the else branch. The inner
                    // check only matters if the map lacks a key that the list already has.
                    if (dates.contains(date)) {
                        // if date group already exist
                        if (itemsByDate.containsKey(date)) {
                            // if items by date initialized
                            itemsByDate.get(date).add(row);
                        } else {
                            // if items by date is not initialized, initialize date group.
                            ArrayList<JSONObject> newList = new ArrayList<>();
                            newList.add(row);
                            itemsByDate.put(date, newList);
                        }
                    } else {
                        // if date is not in the dates list
                        dates.add(date);
                        ArrayList<JSONObject> newList = new ArrayList<>();
                        newList.add(row);
                        itemsByDate.put(date, newList);
                    }
                }
                // sort dates for group data, newest first.
                try {
                    // Sorts days newest first by comparing their parsed timestamps. If day A is
                    // earlier than day B, compare(A, B) returns 1, so B is placed before A. A date
                    // that fails to parse compares as equal.
                    Collections.sort(dates, new Comparator<String>() {
                        public int compare(String a, String b) {
                            try {
                                long long_date_a = Utility.GetTimestampByDate(a, "yyyy-MM-dd");
                                long long_date_b = Utility.GetTimestampByDate(b, "yyyy-MM-dd");
                                // This works out to: 1 when b is later, 0 when the two are equal,
                                // and -1 when a is later.
                                return ((long_date_a != long_date_b) && (long_date_b > long_date_a)) ? 1 : ((long_date_a == long_date_b)) ? 0 : -1;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sorts each day's rows by timestamp, newest first. A missing timestamp or id
                // counts as "0". If two rows have the same timestamp and ids 7 and 9, compare
                // returns 1 for the id-7 row against the id-9 row, so id 9 is listed first.
                for (int i = 0, in = dates.size(); i < in; i++) {
                    ArrayList<JSONObject> items = itemsByDate.get(dates.get(i));
                    try {
                        Collections.sort(items, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                try {
                                    long time_a = Long.parseLong(a.optString("timestamp", "0"));
                                    long time_b = Long.parseLong(b.optString("timestamp", "0"));
                                    if (time_a == time_b) {
                                        // equal time: the one with the larger id comes first
                                        long id_a = Long.parseLong(a.optString("id", "0"));
                                        long id_b = Long.parseLong(b.optString("id", "0"));
                                        return (id_b > id_a) ? 1 : -1;
                                    } else {
                                        return (time_b > time_a) ? 1 : -1;
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    return 0;
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Resolves the group's date key and then the row at childPosition. An index out of
            // range throws.
            return itemsByDate.get(dates.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id, for example group 2, child 5 gives 200005. The ids
            // stay distinct only while a group has fewer than 100000 rows.
            return groupPosition * 100000 + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rendering any row turns off the automatic expand of the first group for later
            // reloads.
            setExpandFirstGroup(DoorLockActivityFragment.this, false);
            // A new cell view is built on every call, and convertView is not reused.
            ListCellContentView viewContent = new ListCellContentView(getContext(), getLayoutInflater());
            final JSONObject item = (JSONObject) getChild(groupPosition, childPosition);

            try {
                // The lock icon is kept for any "icon" value other than the four matched ones. A
                // missing "icon" key throws, and the row becomes an empty view.
                int regular_icon = R.drawable.ic_door_lock;
                if (item.getString("icon").equals("unlock")) {
                    regular_icon = R.drawable.ic_door_unlock;
                } else if (item.getString("icon").equals("lock")) {
                    regular_icon = R.drawable.ic_door_lock;
                } else if (item.getString("icon").equals("code")) {
                    regular_icon = R.drawable.ic_change_code;
                } else if (item.getString("icon").equals("keycard")) {
                    regular_icon = R.drawable.ic_card_unlock;
                }
                // The row's main text is the time of day of its timestamp in "HH:mm" form.
                String subtime = Utility.get_formatted_text(Long.parseLong(item.getString("timestamp")), "HH:mm");
                String type = item.getString("text");

                int normalTextColor = getResources().getColor(R.color.darker_grey);
                int statusTextColor = getResources().getColor(R.color.grey);

                // Code-change rows get the big icon and show "subtext" next to the time. All other
                // rows get the small icon, with underlined status text when they can be edited.
                if (regular_icon == R.drawable.ic_change_code) {
                    String user_name = item.getString("subtext");
                    convertView = viewContent
                            .useBigIcon()
                            .setContentColor(normalTextColor)
                            .setStatusColor(statusTextColor)
                            .setStatusSize(14)
                            .setIcon(regular_icon)
                            .setContentText(subtime, user_name)
                            .setStatusText(type)
                            .create();
                } else {
                    // A row can be edited when its value contains ".c" or ".f". The click handler
                    // below repeats the same test, so underlined rows and clickable rows always
                    // match.
                    boolean isEditable = item.getString("value").contains(".c") || item.getString("value").contains(".f");
                    convertView = viewContent
                            .useSmallIcon()
                            .setContentColor(normalTextColor)
                            .setStatusColor(statusTextColor)
                            .setStatusSize(14)
                            .setIcon(regular_icon)
                            .setContentText(subtime)
                            .setStatusText(type)
                            .setStatusUnderline(isEditable)
                            .create();
                }
                // The listener is set on every row, but only keycard and fingerprint values open
                // the dialog. Clicks on other rows do nothing.
                viewContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final String value = item.getString("value");
                            if (value.contains(".c") || value.contains(".f")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // ".c" is tested first, so a value that contains both markers is
                                // treated as a keycard.
                                String type = value.contains(".c") ? getString(R.string.keycard) : getString(R.string.fingerprint);
                                // Fills the %type% and %devicename% placeholders of the template
                                // string to build the dialog heading.
                                String title = getString(R.string.edit_alias_template)
                                        .replace("%type%", type)
                                        .replace("%devicename%", getDeviceName(DoorLockActivityFragment.this));
                                View viewInflated = getLayoutInflater().inflate(R.layout.dialog_edit_alias, null);
                                TextView edit_alias_text = viewInflated.findViewById(R.id.edit_alias_text);
                                final EditText edit_alias_edittext = viewInflated.findViewById(R.id.edit_alias_edittext);
                                edit_alias_text.setText(title);
                                builder.setView(viewInflated)
                                        .setPositiveButton(R.string.Edit, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                String alias = edit_alias_edittext.getEditableText().toString();
                                                // The id sent to the server is cut out of the row's
                                                // value by getPasscodeId, so a value with no dot
                                                // sends "-1".
                                                final String passcode_id = getPasscodeId(value);
                                                // The first argument is true for fingerprint values
                                                // and false for keycard values. The builder may
                                                // return null, which the check below handles.
                                                StringRequest request_alias = Utility.update_passcode_alias(value.contains(".f"),
                                                        DoorLockActivityFragment.getDeviceId(DoorLockActivityFragment.this),
                                                        passcode_id,
                                                        alias,
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                // Success only shows a toast. The list is not
                                                                // reloaded, so the new alias appears after the next
                                                                // history update.
                                                                Toast.makeText(getActivity(), getString(R.string.Succeed), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                Log.e("warning", "MyAdaoter::getChildView request to update passcode get null respond.");
                                                                Toast.makeText(getActivity(), getString(R.string.oops_something_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                // When no request could be built, nothing is queued
                                                // and the same error toast as a failed request is
                                                // shown.
                                                if (request_alias != null) {
                                                    DoorLockActivityFragment.getRequestQueue(DoorLockActivityFragment.this).add(request_alias);
                                                } else {
                                                    Log.e("warning", "MyAdaoter::getChildView request is null.");
                                                    Toast.makeText(getActivity(), getString(R.string.oops_something_error), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // Any missing field or parse failure shows an empty view for that row.
                e.printStackTrace();
                convertView = new View(parent.getContext());
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group position past the end of dates counts as having 0 rows instead of throwing.
            return dates.size() <= groupPosition ? 0 : itemsByDate.get(dates.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return dates.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return dates.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group headers reuse convertView when one is given, unlike child rows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_title, null);
            }
            TextView tv_list_title_left = convertView.findViewById(R.id.list_title_left);
            // The day whose key equals today's formatted date is labelled with the Today string
            // instead of the date.
            if (dates.get(groupPosition).equals(Utility.get_formatted_text(Utility.GetTimestampToday(), "yyyy-MM-dd"))) {
                tv_list_title_left.setText(DoorLockActivityFragment.this.getString(R.string.Today));
            } else {
                tv_list_title_left.setText(dates.get(groupPosition));
            }
            TextView tv_list_title_right = convertView.findViewById(R.id.list_title_right);
            // The right-hand text is the event label followed by the row count, for example " (3)"
            // for a day with three rows.
            tv_list_title_right.setText(DoorLockActivityFragment.this.getString(R.string.LockEvent) + String.format(" (%d)", getChildrenCount(groupPosition)));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, and positions shift whenever the data is regrouped.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable through the list. Clicks are handled by each cell's own
            // listener.
            return false;
        }

        /**
         * A null list leaves the current groups in place. Otherwise the adapter is fully rebuilt
         * from the given rows and the list is notified.
         */
        public void updateData(ArrayList<JSONObject> jsonObjects) {
            if (jsonObjects == null) return;
            dates.clear();
            itemsByDate.clear();
            groupByDate(jsonObjects);
            notifyDataSetChanged();
        }
    }

    /**
     * Splits the value on dots, drops the first character of the second piece and parses the rest.
     * For example "a.c12" gives ["a", "c12"], then "12". A value with no dot, or a piece that does
     * not parse, gives "-1".
     */
    public String getPasscodeId(String value) {
        String[] elements = value.split("\\.");
        if (elements.length > 1) {
            int id = -1;
            try {
                id = Integer.parseInt(elements[1].substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return id + "";
        }
        return "-1";
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The device name falls back to "doorlock" when the arguments have none. It is used in the
        // alias dialog heading.
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name","doorlock");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_door_lock_activity, null);
        expandableListView = layout.findViewById(R.id.door_lock_expandable_listview);
        adapter = new MyAdapter();
        expandableListView.setAdapter(adapter);
        // Each new view starts with the first day expanded on the first reload.
        expandFirstGroup = true;

        // Each view creation makes its own Volley queue, which is used only for alias updates.
        requestQueue = Volley.newRequestQueue(getContext());
        spinner = layout.findViewById(R.id.door_lock_activity_spinner);

        swipeRefreshLayout = layout.findViewById(R.id.door_lock_activity_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                }
        );
        // The handler is created before the fragment registers as observer, because every
        // notification posts to it.
        deviceId = getArguments().getString("device_id");
        handler = new MyHandler(this);
        // Starts the fetch for this device first and then subscribes, so the spinner and data
        // follow the update messages that arrive next.
        doUpdateHistoryThread.fire_update(deviceId);
        doUpdateHistoryThread.add_observer(this, null, null);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Aborts the running fetch and unregisters, so no more notifications post work for a view
        // that is gone.
        doUpdateHistoryThread.abort_update(false);
        doUpdateHistoryThread.remove_observer(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The abort runs at once. The queued runnable fires 2000 ms later, stops the pull-to-refresh
     * indicator and starts a new fetch for the same device.
     */
    public void refresh() {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        DoorLockActivityFragment.getSwipeRefreshLayout(DoorLockActivityFragment.this).setRefreshing(false);
                        doUpdateHistoryThread.fire_update(getDeviceId(DoorLockActivityFragment.this));
                    }
                }
                , 2000
        );
        doUpdateHistoryThread.abort_update(true);
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            String message = (String) arg;
            if (message.equals("HistoryUpdating")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<JSONObject> dataObject = doUpdateHistoryThread.getData();
                        updateData(dataObject);
                    }
                });
            } else if (message.equals("HistoryStartUpdate")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DoorLockActivityFragment.getSpinner(DoorLockActivityFragment.this).setVisibility(View.VISIBLE);
                    }
                });
            } else if (message.equals("HistoryFinishUpdate")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DoorLockActivityFragment.getSpinner(DoorLockActivityFragment.this).setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter. The first day is expanded only until a row has been rendered, because
     * getChildView clears the flag.
     */
    public void updateData(ArrayList<JSONObject> dataObject){
        adapter.updateData(dataObject);
        expandableListView.invalidate();
        if(expandFirstGroup == true) expandableListView.expandGroup(0);
    }
}
