package tw.com.galmevel.view.callback;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What a camera tile asks of its page. The String arguments carry the main screen's meaning:
 * on_menu_item_click(menu id, device id, device name, device type, device data),
 * show_update_password_dialog(device id, model id, dialog view),
 * start_camera_view_activity(device data, device id, device name).
 */
public interface OnClickCameraPreviewListener {
    void on_menu_item_click(int menu_id, String device_id, String device_name, String device_type, JSONObject cam_obj);

    void show_update_password_dialog(String device_id, String model_id, View root);

    /**
     * Takes only the id, unlike start_camera_view_activity, which also gets the device data and
     * name.
     */
    void start_camera_streaming(String deviceId);

    void start_camera_view_activity(JSONObject cameraDevice, String device_id, String device_name);

    /**
     * Same signature as
     * OnLongClickDeviceListener.OnClickDevicePreviewListener.show_edit_device_dialog.
     */
    void show_edit_device_dialog(JSONObject camData, ArrayList<JSONObject> sensorList);
}
