/*
 * Builds a scrollable dialog listing where the selected devices can be moved. The first row always
 * offers a new group. It is followed by one row per group from GroupRepository that passes
 * DeviceViewActivity.shouldShowGroup and is not the current group, with separator lines between
 * rows. Each row's click hands the device id list to the host's DialogListener. Existing-group
 * rows also pass the group id and display name, which are read back from the row's view tags.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.DeviceViewActivity;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.storage.GroupRepository;

public class MoveDeviceDialogFragment extends BaseDialogFragment {
    /**
     * Set only when the host context implements DialogListener. Both click handlers call it
     * without a null check, so the host must implement it.
     */
    public MoveDeviceDialogFragment.DialogListener dialogListener = null;

    public interface DialogListener {
        void do_move_to_new_group_task(ArrayList<String> id_list);

        void do_move_group_task_internal(String id, String group_name, ArrayList<String> idList);
    }

    public MoveDeviceDialogFragment() {
    }

    private void moveToNewGroup(ArrayList<String> id_list, View view) {
        dialogListener.do_move_to_new_group_task(id_list);
    }

    private void moveToExistingGroup(ArrayList<String> id_list, View view) {
        // These tags are set when the row is built in onCreateDialog. The name is the displayed
        // one, so for MY_DEVICE it is the localized string.
        String to = (String) view.getTag(R.id.GROUP_ID_KEY);
        String group_name = (String) view.getTag(R.id.GROUP_NAME_KEY);

        dialogListener.do_move_group_task_internal(to, group_name, id_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MoveDeviceDialogFragment.DialogListener) {
            dialogListener = (MoveDeviceDialogFragment.DialogListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String deviceId = getArguments().getString("device_id");
        // The group the devices are in now; its row is left out of the list.
        String from = getArguments().getString("group_id");
        // The same list is captured by every row's click handler.
        ArrayList<String> id_list = getArguments().getStringArrayList("id_list");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The height is computed once through Utility.GetDP for 50 and shared by every row.
        int item_height = Utility.GetDP(getContext(), 50);

        // ------------------------------------------------------------
        // 1.Make the special one => Create New Group
        // ------------------------------------------------------------
        {
            TextView tv = new TextView(getContext());
            tv.setHeight(item_height);
            tv.setGravity(Gravity.CENTER);
            tv.setText(getString(R.string.CreateNewGroup));
            tv.setTextColor(Color.BLUE);
            tv.setTextSize(15.0f);
            tv.setOnClickListener(view -> moveToNewGroup(id_list, view));
            linearLayout.addView(tv);
        }

        GroupRepository groupRepository = GroupRepository.getInstance();
        JSONArray group_info = groupRepository.getGroupInfoValue();

        // An entry missing "name" or "id" throws JSONException, which the catch below logs. That
        // entry is skipped and the loop moves on to the next group.
        for (int i = 0; i < group_info.length(); i++) {
            try {
                JSONObject obj = group_info.getJSONObject(i);
                String name = obj.getString("name");
                String id = obj.getString("id");

                if (DeviceViewActivity.shouldShowGroup(obj) && !id.equals(from)) {
                    TextView tv = new TextView(getContext());

                    tv.setHeight(item_height);
                    tv.setGravity(Gravity.CENTER);

                    // The raw MY_DEVICE name is replaced with the localized label before it is
                    // shown and stored as the tag.
                    if (name.equals("MY_DEVICE")) {
                        name = getString(R.string.MyDevice);
                    }

                    tv.setText(name);
                    tv.setTextColor(Color.BLUE);
                    tv.setTextSize(15.0f);
                    tv.setTag(R.id.GROUP_ID_KEY, id);
                    tv.setTag(R.id.GROUP_NAME_KEY, name);
                    tv.setOnClickListener(view -> moveToExistingGroup(id_list, view));
                    // Each separator goes before its group row, so the lines sit between rows and
                    // none sits above the create-new-group row.
                    linearLayout.addView(Utility.get_hr_line(getContext()));
                    linearLayout.addView(tv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        scrollView.addView(linearLayout);
        builder.setView(scrollView);
        builder.setTitle(getString(R.string.ChangeGroupTip));

        // show() both displays the dialog and returns it.
        Dialog dialog = builder.show();
        return dialog;
    }
}
