/*
 * Holds two LiveData flags for the always-passcode setting. One says whether the code is one-time,
 * read from the device settings' "onetime" key with false as the default. The other says whether
 * that option may be changed, and is taken from isAdvanceAccount.
 */
package tw.com.galmevel.view.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONObject;

import timber.log.Timber;

public class AlwaysPasscodeViewModel extends AndroidViewModel {

    public MutableLiveData<Boolean> oneTimePasscode;
    public MutableLiveData<Boolean> oneTimePasscodeEnable;

    public AlwaysPasscodeViewModel(@NonNull Application application, boolean isAdvanceAccount, JSONObject deviceSettings)
    {
        super(application);

        Timber.d("always passcode viewmodel init: %s %s", isAdvanceAccount ? "1" : "0", deviceSettings.toString());

        oneTimePasscode = new MutableLiveData<>();
        oneTimePasscodeEnable = new MutableLiveData<>();

        oneTimePasscode.setValue(isOneTimaPasscode(deviceSettings));
        oneTimePasscodeEnable.setValue(isAdvanceAccount);
    }

    public boolean isOneTimaPasscode(JSONObject deviceSettings)
    {
        return deviceSettings.optBoolean("onetime", false);
    }

    public void setOneTimePasscode(boolean value)
    {
        oneTimePasscode.setValue(value);
    }

    public MutableLiveData<Boolean> isOneTimePasscode()
    {
        return oneTimePasscode;
    }

    public MutableLiveData<Boolean> isOneTimePasscodeEnable()
    {
        return oneTimePasscodeEnable;
    }

    /**
     * Toggles the flag. getValue is non-null here because the constructor sets it and the other
     * setter only stores booleans.
     */
    public void setOneTimePasscode()
    {
        oneTimePasscode.setValue(!oneTimePasscode.getValue());
    }
}
