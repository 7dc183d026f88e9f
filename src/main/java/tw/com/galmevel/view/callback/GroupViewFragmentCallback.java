/*
 * Declares what the group pages ask of their host: rule suggestions, gateway and sensor screens,
 * camera streaming and the camera view, device edit and password dialogs, menu actions, menu
 * redraws and parameter updates. Because it extends ArmView.OnClickArmViewListener, the host also
 * takes arm-view clicks through the same object.
 */
package tw.com.galmevel.view.callback;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.view.ArmView;
import tw.com.galmevel.view.view.CameraPreviewView;

/**
 * The host of the group pages (DeviceViewActivity). The arguments carry the host's meaning.
 */
public interface GroupViewFragmentCallback extends ArmView.OnClickArmViewListener {
    void onClickRuleSuggestionSetting(String groupId);

    void isScrollViewAtTop(int position, boolean atTop);

    void startCameraStreaming(String deviceId);

    void onLoadEmptyGroup(ImageView imageView);

    void onClickGatewayPreview(String gatewayId);

    void showEditDeviceDialog(JSONObject deviceData, ArrayList<JSONObject> id_list);

    void onClickSensorPreview(JSONObject device, String device_id, String model_id, String share, String parentName, boolean is_online, JSONArray modes, JSONObject params, boolean enable);

    void invalidateMenu();

    /**
     * Its first four arguments match the camera tile's menu call, but where that call passes one
     * device object, this one passes a list of JSONObjects and the current data.
     */
    void on_menu_item_click(int menu_item_id, String deviceId, String deviceName, String deviceType, ArrayList<JSONObject> id_list, JSONObject current_data);

    void showUpdatePasswordDialog(String deviceId, String modelId, View passwordDialog);

    void updateCurrentDeviceParams(String deviceId, JSONObject params);

    void startCameraViewActivity(JSONObject device, String device_id, String device_name, CameraPreviewView previewView);
}
