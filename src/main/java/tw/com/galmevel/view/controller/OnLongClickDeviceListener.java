package tw.com.galmevel.view.controller;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Long press on a device tile: keeps the device and its children for the edit dialog. Subclasses
 * decide when the dialog opens (device_active).
 */
public abstract class OnLongClickDeviceListener implements View.OnLongClickListener {
    /**
     * Not set here; stays null until a subclass sets it.
     */
    public String device_active;
    public JSONObject device_data;
    public ArrayList<JSONObject> children;

    public OnLongClickDeviceListener(JSONObject data, ArrayList<JSONObject> devices) {
        // Keeps the caller's objects, not copies, so later changes to them are seen here.
        this.device_data = data;
        this.children = devices;
    }

    public interface OnClickDevicePreviewListener {
        /**
         * Same signature as OnClickCameraPreviewListener.show_edit_device_dialog.
         */
        void show_edit_device_dialog(JSONObject device, ArrayList<JSONObject> children);
    }
}
