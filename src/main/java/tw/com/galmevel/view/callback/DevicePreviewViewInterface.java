package tw.com.galmevel.view.callback;

/**
 * A device tile that can fetch and apply its own status; DevicePreviewViewImpl's update thread
 * calls deviceHandler.
 */
public interface DevicePreviewViewInterface {
    /**
     * Runs on that update thread, so view changes made here have to be posted to the UI thread.
     */
    void deviceHandler();
}
