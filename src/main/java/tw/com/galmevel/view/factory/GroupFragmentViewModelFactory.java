/*
 * Supplies a GroupFragmentViewModel built from the application and the arguments bundle given to
 * this factory's constructor.
 */
package tw.com.galmevel.view.factory;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import tw.com.galmevel.view.viewmodel.GroupFragmentViewModel;

/**
 * Makes the view model of one group page from the page's arguments.
 */
public class GroupFragmentViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;
    private final Bundle bundle;

    public GroupFragmentViewModelFactory(Application application, Bundle bundle) {
        this.application = application;
        this.bundle = bundle;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The requested class is not checked: every call builds a GroupFragmentViewModel and casts
        // it unchecked to T.
        return (T) new GroupFragmentViewModel(application, bundle);
    }
}
