package tw.com.galmevel.view.callback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The door lock tile's extra line under its state: offline, low battery or passcode count.
 */
public interface DoorlockPreviewViewInterface {
    /**
     * Called with the lock's params, online state and passcodes; the tile picks one line from
     * them.
     */
    void setDoorlockDetailInfo(JSONObject sensor_params, boolean is_online, JSONArray passcodes);
}
