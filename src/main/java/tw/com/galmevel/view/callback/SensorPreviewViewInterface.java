package tw.com.galmevel.view.callback;

import org.json.JSONObject;

/**
 * What each sensor tile draws; SensorPreviewView calls these from its event observer on the main
 * thread.
 */
public interface SensorPreviewViewInterface {
    /**
     * Calls arrive on the main thread, so implementations may touch their views directly.
     */
    void setSensor(JSONObject sensor, String gateway_name, boolean is_gateway_online, int position);

    void handleIsOnline(boolean is_online);

    void inflateLayout();

    void setPreviewBackgroundColor(int color);

    void setSensorName(String name);

    void setSensorStatusText(String status);

    void updateAlertStatus();

    void updateAsofText();

    void updateIndicator();

    void updateSensorImage();

    void updateSpinner();

    void updateToggleStatus();

    void updateToggleVisibility();
}
