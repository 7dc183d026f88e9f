package tw.com.galmevel.view.callback;

import org.json.JSONObject;

/**
 * Implemented by the activity hosting the passcode editor's pages; a page reports its values each
 * time the user changes them.
 */
public interface PasscodeChangedCallback {
    /**
     * Called on every change, so the latest call holds the page's current values.
     */
    void onCodeChanged(JSONObject passcode);
}
