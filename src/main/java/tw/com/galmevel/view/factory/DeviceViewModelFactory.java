package tw.com.galmevel.view.factory;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import tw.com.galmevel.view.viewmodel.PasscodeListFragmentViewModel;

/**
 * Builds the view models that belong to one device, giving each the device id.
 */
public class DeviceViewModelFactory implements ViewModelProvider.Factory {

    private final String deviceId;

    public DeviceViewModelFactory(String deviceId) {
        this.deviceId = deviceId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(PasscodeListFragmentViewModel.class)) {
            return (T) new PasscodeListFragmentViewModel(deviceId);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
