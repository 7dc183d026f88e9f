/*
 * A dialog offers move, rename, remove, share and reboot actions for one device and forwards the
 * chosen one to its host. onAttach keeps the host as the listener when it implements the callback
 * interface. onCreateView parses the device JSON and the device list from the arguments, derives
 * the fields and shows only the actions that suit the device.
 */
package tw.com.galmevel.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.R;

public class EditDeviceDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Stays null when the host does not implement the interface. In that case every click is
     * logged and ignored.
     */
    public OnSelectEditDeviceDialogListener listener;

    public ArrayList<JSONObject> deviceList;
    public JSONObject deviceData;

    public String deviceName;
    public String deviceId;
    public String deviceType;
    public String active;
    public String accessType;

    public boolean isCamera;
    public boolean isShared;

    /**
     * Implemented by the host. Each method receives only values already derived in onCreateView.
     */
    public interface OnSelectEditDeviceDialogListener {
        void showRemoveDeviceDialog(boolean isCamera, String deviceType, String deviceId, String deviceName, boolean isShared);

        void showRenameDeviceDialog(String deviceId);

        void showMoveDeviceDialog(ArrayList<JSONObject> deviceList, JSONObject deviceData);

        void startShareDeviceActivity(JSONObject deviceData, String deviceId, String deviceName);

        void showRebootDeviceDialog(String deviceId, String deviceName);
    }

    @Override
    public void onAttach(Context context) {
        // The listener is captured before super.onAttach.
        if (context instanceof OnSelectEditDeviceDialogListener) {
            listener = (OnSelectEditDeviceDialogListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            Log.e("Fatal Error", "EditDeviceDialogFragment: Error. listener should not be null");
            return;
        }
        // Each visible item id maps to one listener call. Items that are hidden never receive this
        // click listener.
        switch (view.getId()) {
            case R.id.edit_device_dialog_move_to:
                listener.showMoveDeviceDialog(deviceList, deviceData);
                break;
            case R.id.edit_device_dialog_rename:
                listener.showRenameDeviceDialog(deviceId);
                break;
            case R.id.edit_device_dialog_remove:
                listener.showRemoveDeviceDialog(isCamera, deviceType, deviceId, deviceName, isShared);
                break;
            case R.id.edit_device_dialog_share:
                listener.startShareDeviceActivity(deviceData, deviceId, deviceName);
                break;
            case R.id.edit_device_dialog_reboot:
                listener.showRebootDeviceDialog(deviceId, deviceName);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_edit_device_dialog, container, false);

        try {
            // Both arguments arrive as JSON strings. A malformed "id_list" entry ends the loop, so
            // deviceList holds only the entries before it.
            deviceData = new JSONObject(getArguments().getString("device_data"));
            ArrayList<String> rawList = getArguments().getStringArrayList("id_list");
            deviceList = new ArrayList<>();
            for (String deviceJsonString : rawList) {
                JSONObject device = new JSONObject(deviceJsonString);
                deviceList.add(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing keys fall back to defaults. The id becomes "0", and active becomes "0".
        deviceId = deviceData.optString("id", "0");
        deviceName = deviceData.optString("name", "");
        deviceType = deviceData.optString("device_type", "");
        active = deviceData.optString("active", "0");
        accessType = deviceData.optString("type", "");
        // isShared is true when "type" equals "share". isCamera is only ever set to true, so it
        // otherwise keeps its default of false.
        isShared = deviceData.optString("type", "").equals("share");
        if (deviceType.equalsIgnoreCase("camera")) {
            isCamera = true;
        }

        TextView tv_edit_device_dialog_devicename = layout.findViewById(R.id.edit_device_dialog_device_name);
        tv_edit_device_dialog_devicename.setText(deviceName);

        TextView tv_edit_device_dialog_remove = layout.findViewById(R.id.edit_device_dialog_remove);
        tv_edit_device_dialog_remove.setOnClickListener(this);
        // Remove is hidden for sensors, matched without regard to case. For every other device
        // type it stays visible.
        if (deviceType.equalsIgnoreCase("sensor")) {
            tv_edit_device_dialog_remove.setVisibility(View.GONE);
        }

        TextView tv_edit_device_dialog_rename = layout.findViewById(R.id.edit_device_dialog_rename);
        // Rename is offered only when the access type is exactly "own".
        if (accessType.equals("own")) {
            tv_edit_device_dialog_rename.setOnClickListener(this);        } else {
            tv_edit_device_dialog_rename.setVisibility(View.GONE);        }

        TextView tv_edit_device_dialog_move_to = layout.findViewById(R.id.edit_device_dialog_move_to);
        // Move is always shown, whatever the device or access type.
        tv_edit_device_dialog_move_to.setOnClickListener(this);

        TextView tv_edit_device_dialog_share = layout.findViewById(R.id.edit_device_dialog_share);
        // Share requires own access and a device type other than "gateway". That match is
        // case-sensitive.
        if (accessType.equals("own") && !deviceType.equals("gateway")) {
            tv_edit_device_dialog_share.setOnClickListener(this);        } else {
            tv_edit_device_dialog_share.setVisibility(View.GONE);        }

        TextView tv_edit_device_dialog_reboot = layout.findViewById(R.id.edit_device_dialog_reboot);
        // Reboot requires the device to be online, own access, and a type other than "sensor". A
        // missing "online" key counts as online, and this sensor test is case-sensitive, unlike
        // the one for remove.
        if (deviceData.optString("online", "1").equals("1") && accessType.equals("own") && !deviceType.equals("sensor")) {
            tv_edit_device_dialog_reboot.setOnClickListener(this);        } else {
            tv_edit_device_dialog_reboot.setVisibility(View.GONE);        }

        return layout;
    }
}
