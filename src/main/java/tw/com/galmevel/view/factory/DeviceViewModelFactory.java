/*
 * Builds the view models of one device screen, passing each the device id given to the
 * constructor; ViewModelProvider calls create with the class it was asked for.
 */
package tw.com.galmevel.view.factory;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import tw.com.galmevel.view.viewmodel.CameraViewModel;
import tw.com.galmevel.view.viewmodel.LiveViewFragmentViewModel;
import tw.com.galmevel.view.viewmodel.PasscodeListFragmentViewModel;
import tw.com.galmevel.view.viewmodel.RecordingFragmentViewModel;

/**
 * Builds the view models that belong to one device, giving each the device id.
 */
public class DeviceViewModelFactory implements ViewModelProvider.Factory {
    private final String deviceId;

    public DeviceViewModelFactory(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom is true for the requested class or any of its supertypes, and the
        // branches are tried in order, so a request for ViewModel.class itself passes this first
        // test and yields a PasscodeListFragmentViewModel.
        if (modelClass.isAssignableFrom(PasscodeListFragmentViewModel.class)) {
            return (T) new PasscodeListFragmentViewModel(deviceId);
        } else if (modelClass.isAssignableFrom(LiveViewFragmentViewModel.class)) {
            return (T) new LiveViewFragmentViewModel(deviceId);
        } else if (modelClass.isAssignableFrom(RecordingFragmentViewModel.class)) {
            return (T) new RecordingFragmentViewModel(deviceId);
        } else if (modelClass.isAssignableFrom(CameraViewModel.class)) {
            return (T) new CameraViewModel(deviceId);
        }
        // Any other class fails every test and ends here, including a subclass of one of the four.
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
