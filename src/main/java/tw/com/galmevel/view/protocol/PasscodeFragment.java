package tw.com.galmevel.view.protocol;

import org.json.JSONObject;

/**
 * A page of the passcode editor (AlwaysPasscodeFragment, SchedulePasscodeFragment): it shows one
 * passcode's timing and writes it into the passcode that is saved.
 */
public interface PasscodeFragment {
    void updatePasscode(JSONObject currentPasscode);

    JSONObject getPasscodeValue();

    /**
     * Fills out in place rather than returning a new object.
     */
    void generatePasscodeData(JSONObject out);
}
