package tw.com.galmevel.view;

import android.content.Intent;
import android.os.Bundle;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.components.ActivityComponent;

import tw.com.galmevel.view.compose.DeviceHistoryViewModel;
import tw.com.galmevel.view.fragment.DeviceHistoryFragment;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * The screen of one door lock, opened from its tile on the group page: its history, grouped by day.
 */
@AndroidEntryPoint
public class DoorLockActivity extends Hilt_DoorLockActivity {

    @EntryPoint
    @InstallIn(ActivityComponent.class)
    public interface ViewModelFactoryProvider {
        DeviceHistoryViewModel.Factory deviceHistoryViewModelFactory();
    }

    public String deviceId = "";
    public String deviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_lock);

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("device_id");
        deviceName = intent.getStringExtra("device_name");

        SimpleNavigationBar navigationBar = findViewById(R.id.door_lock_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(deviceName);
        navigationBar.enableBackButton();

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("device_id", deviceId);
            arguments.putString("device_name", deviceName);
            DeviceHistoryFragment fragment = new DeviceHistoryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.door_lock_history, fragment).commit();
        }
    }
}
