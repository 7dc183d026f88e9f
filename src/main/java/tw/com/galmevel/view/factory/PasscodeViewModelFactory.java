/*
 * Creates one of two passcode view models and gives each the same application, add flag and
 * passcode JSON. The choice follows the class the ViewModelProvider asks for.
 */
package tw.com.galmevel.view.factory;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONObject;

import tw.com.galmevel.view.viewmodel.AlwaysPasscodeViewModel;
import tw.com.galmevel.view.viewmodel.SchedulePasscodeViewModel;

/**
 * Builds the view models of the passcode editor's pages from whether a passcode is being added and
 * the passcode being edited.
 */
public class PasscodeViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;
    private final boolean isAddPasscode;
    private final JSONObject passcode;

    public PasscodeViewModelFactory(Application application, boolean isAddPasscode, JSONObject passcode) {
        this.application = application;
        this.isAddPasscode = isAddPasscode;
        this.passcode = passcode;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom is true for AlwaysPasscodeViewModel and for any of its supertypes. The
        // checks therefore run in this order, and the first match wins.
        if (modelClass.isAssignableFrom(AlwaysPasscodeViewModel.class)) {
            return (T) new AlwaysPasscodeViewModel(application, isAddPasscode, passcode);
        }
        if (modelClass.isAssignableFrom(SchedulePasscodeViewModel.class)) {
            return (T) new SchedulePasscodeViewModel(application, isAddPasscode, passcode);
        }
        // Any other class fails here when the view model is created instead of getting a view
        // model of an unexpected type.
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
