/*
 * Renames a group on the worker thread started by DeviceViewActivity.onConfirmRenameGroup. It
 * reads the typed name, shows progress through the activity's ui_handler, sends a PUT for the
 * group, and then hides progress.
 */
package tw.com.galmevel.view;

import android.widget.EditText;

import org.json.JSONArray;

public class GroupRenameTask implements Runnable {
    private final DeviceViewActivity activity;
    private final EditText text;
    private final String groupId;

    public GroupRenameTask(DeviceViewActivity activity, EditText text, String groupId) {
        this.activity = activity;
        this.text = text;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        String group_name = text.getText().toString();
        if (group_name.length() <= 0)
            return;

        // 13 is MSG_SHOW_PROGRESS_ALT; an empty name has already returned, so it shows no
        // progress.
        DeviceViewActivity.getUiHandler().sendEmptyMessage(13);

        String url = GalmevelAPI.get_restful_api_url("groups/" + groupId);

        try {
            JSONArray current_group_members = doUpdateDeviceListThread.get_group_member_ids(groupId);

            // The current member ids are sent along with the new name as cameras[i][id] entries.
            // 14 (MSG_HIDE_PROGRESS_ALT) follows both success and failure, and it also fires a
            // device list update.
            String[] keys = new String[2 + current_group_members.length()];
            String[] values = new String[2 + current_group_members.length()];

            keys[0] = "name";
            values[0] = group_name;

            keys[1] = "method_type";
            values[1] = "PUT";
            for (int i = 0; i < current_group_members.length(); i++) {
                keys[2 + i] = String.format("cameras[%d][id]", i);
                values[2 + i] = current_group_members.getString(i);
            }

            String response = (String) HttpClient.HTTPPost(url, keys, values, 5000, 10000, new String());

            doUpdateDeviceListThread.request_group_list();
            DeviceViewActivity.getUiHandler().sendEmptyMessage(14);
        } catch (Exception e) {
            DeviceViewActivity.getUiHandler().sendEmptyMessage(14);
        }
    }
}
