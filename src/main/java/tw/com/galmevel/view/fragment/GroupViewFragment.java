package tw.com.galmevel.view.fragment;

import org.json.JSONObject;

/**
 * Fragment that displays device data divided by groups.
 */
public interface GroupViewFragment {

    /**
     * Starts streaming data for the devices.
     */
    void startStreaming();


    /**
     *
     * @param except the device id which is excluded.
     */
    void startStreaming(String except);

    /**
     * Releases streaming for every device except the given one.
     */
    void releaseStreamingExcludingDevice(String except);

    /**
     * Refreshes all devices.
     */
    void updateDevice();

    /**
     * Updates the data of the given device only.
     */
    void updateDevice(String updateDeviceId);

    /**
     * Updates the given device with the values of the passed JSONObject.
     *
     * @param updateDeviceId The device id you want to update
     * @param jsonObject The data for the device.
     */
    void updateDevice(String updateDeviceId, JSONObject jsonObject);

    /**
     * Show and hide a loading indicator for the device list.
     */
    void showSpinner();
    void hideSpinner();

    /**
     * Turns rule suggestion on or off.
     */
    void enableRuleSuggestion(boolean flag);
}
