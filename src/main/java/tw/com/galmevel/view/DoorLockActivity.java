/*
 * Reads the lock's identity, state and device record from the launching intent into public fields,
 * then builds the screen from a passcode list fragment and a history fragment. The list's and the
 * detail dialog's callbacks are routed to other screens. Each RN screen is opened with
 * startActivityForResult, and any result, whatever its code, makes onActivityResult refresh the
 * list. hasEditPermission combines the share string with the device record's share_permission and
 * is passed to both the settings screen and the passcode editor. The notification dialog is built
 * in code and kept in step with LockNotificationViewModel through LiveData observers tied to this
 * activity.
 */
package tw.com.galmevel.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.components.ActivityComponent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.RNAddPasscodeActivity;
import tw.com.galmevel.view.activity.RNAddPowerlockPasscodeActivity;
import tw.com.galmevel.view.activity.RNEditPasscodeActivity;
import tw.com.galmevel.view.activity.RNEditPowerlockPasscodeActivity;
import tw.com.galmevel.view.activity.RNEditShareDeviceActivity;
import tw.com.galmevel.view.activity.RNLockSettingActivity;
import tw.com.galmevel.view.activity.RNShareDeviceActivity;
import tw.com.galmevel.view.compose.DeviceHistoryViewModel;
import tw.com.galmevel.view.fragment.DeviceHistoryFragment;
import tw.com.galmevel.view.fragment.PasscodeDetailFragment;
import tw.com.galmevel.view.fragment.PasscodeListFragment;
import tw.com.galmevel.view.storage.PasscodeDataSource;
import tw.com.galmevel.view.util.Const;
import tw.com.galmevel.view.util.PasscodeUtil;
import tw.com.galmevel.view.util.ShareUtil;
import tw.com.galmevel.view.view.CustomToggleView;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.viewmodel.LockNotificationViewModel;

/**
 * The screen of one door lock, opened from its tile on the group page: its passcodes and shares
 * (PasscodeListFragment) above its history, grouped by day. Adding and editing passcodes and the
 * lock's settings open the React Native screens; its notification settings open in a dialog.
 */
@AndroidEntryPoint
public class DoorLockActivity extends Hilt_DoorLockActivity
        implements PasscodeListFragment.PasscodeListFragmentCallback,
        PasscodeDetailFragment.PasscodeDetailDialogCallback {

    /**
     * Lets code holding this activity's Hilt component reach DeviceHistoryViewModel.Factory
     * through an entry point instead of field injection.
     */
    @EntryPoint
    @InstallIn(ActivityComponent.class)
    public interface ViewModelFactoryProvider {
        DeviceHistoryViewModel.Factory deviceHistoryViewModelFactory();
    }

    /**
     * Fragment tag under which the passcode detail dialog is shown.
     */
    public static final String TAG_PASSCODE_DETAIL = "passcode_detail";

    /**
     * Copied from intent extras in onCreate; getStringExtra returns null for an absent extra, so
     * these "" values only hold until then.
     */
    public String deviceId = "";
    public String deviceName = "";
    public String modelId = "";
    public String gatewayModelId = "";
    public String share = "";
    public String params = "";
    public String groupList = "";
    public boolean isOnline = false;
    /**
     * Stays an empty object when device_data is absent or is not valid JSON, so the optString
     * lookups on it fall back to their defaults.
     */
    public JSONObject deviceData = new JSONObject();

    /**
     * Reassigned after recreation from the fragment manager, which restores the fragment itself.
     */
    public PasscodeListFragment passcodeListFragment;
    /**
     * Set while a detail dialog opened from the list is showing; dismissPasscodeDetail clears it.
     */
    public PasscodeDetailFragment passcodeDetailFragment;
    /**
     * Fetched again each time the dialog opens; ViewModelProvider hands back the same instance for
     * this activity.
     */
    public LockNotificationViewModel lockNotificationViewModel;
    public AlertDialog lockNotificationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_lock);

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("device_id");
        deviceName = intent.getStringExtra("device_name");
        modelId = intent.getStringExtra("model_id");
        gatewayModelId = intent.getStringExtra("gateway_model_id");
        share = intent.getStringExtra("share");
        params = intent.getStringExtra("params");
        groupList = intent.getStringExtra("group_list");
        isOnline = intent.getBooleanExtra("is_online", false);
        // A parse failure is only logged and leaves deviceData as the empty object.
        try {
            String data = intent.getStringExtra("device_data");
            if (data != null) {
                deviceData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SimpleNavigationBar navigationBar = findViewById(R.id.door_lock_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(deviceName);
        navigationBar.enableBackButton();

        findViewById(R.id.door_lock_add_passcode).setOnClickListener(v -> onClickAddPasscodeButton());
        findViewById(R.id.door_lock_setting).setOnClickListener(v -> openLockSetting());
        findViewById(R.id.door_lock_notification).setOnClickListener(v -> openLockNotification());

        // Only on first creation: after recreation the fragment manager has already restored both
        // fragments into their containers, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            Bundle listArguments = new Bundle();
            listArguments.putString("device_id", deviceId);
            listArguments.putString("model_id", modelId);
            listArguments.putBoolean("is_online", isOnline);
            listArguments.putString("share", share);
            passcodeListFragment = new PasscodeListFragment();
            passcodeListFragment.setArguments(listArguments);

            Bundle arguments = new Bundle();
            arguments.putString("device_id", deviceId);
            arguments.putString("device_name", deviceName);
            DeviceHistoryFragment fragment = new DeviceHistoryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.door_lock_passcodes, passcodeListFragment)
                    .add(R.id.door_lock_history, fragment)
                    .commit();
        } else {
            // Recovers the restored list fragment so onActivityResult and onClickAddPasscodeButton
            // can still reach it.
            passcodeListFragment = (PasscodeListFragment) getSupportFragmentManager().findFragmentById(R.id.door_lock_passcodes);
        }
    }

    /** Changes made on the RN screens show in the list when the user comes back. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment's view model may not be set yet; the refresh runs only once it is.
        if (passcodeListFragment != null && passcodeListFragment.viewModel != null) {
            passcodeListFragment.refresh();
        }
    }

    /** The owner, or a share whose control digit allows it, may edit passcodes. */
    public boolean hasEditPermission() {
        // Only the share value "own" grants editing outright; any other value defers to
        // share_permission, which optString turns into "" when the device record lacks it.
        return "own".equals(share) || ShareUtil.hasEditPasscodePermission(deviceData.optString("share_permission"));
    }

    /**
     * Passes the lock's MAC and parent from deviceData ("" when absent) and falls back to "{}" for
     * params and group_list when the intent lacked them.
     */
    public void openLockSetting() {
        Intent intent = new Intent(this, RNLockSettingActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("model_id", modelId);
        intent.putExtra("gateway_model_id", gatewayModelId);
        intent.putExtra("device_name", deviceName);
        intent.putExtra("mac", deviceData.optString("mac"));
        intent.putExtra("is_online", isOnline);
        intent.putExtra("parent_device_id", deviceData.optString("parent"));
        intent.putExtra("permissions", hasEditPermission());
        intent.putExtra("sensor_status", params == null ? "{}" : params);
        intent.putExtra("group_list", groupList == null ? "{}" : groupList);
        startActivityForResult(intent, 0);
    }

    /**
     * One toggle per kind of lock event, then the lock's passcodes in two sections (always,
     * scheduled), each shown or hidden by its own toggle, with a toggle per passcode. The toggles act
     * once the settings have loaded; Save, enabled by a change, sends them all
     * (devices/{id}/locknotification).
     */
    public void openLockNotification() {
        // Scoped to this activity, so reopening the dialog reuses the same view model and whatever
        // it has already loaded.
        lockNotificationViewModel = new ViewModelProvider(this).get(LockNotificationViewModel.class);
        // These three arrays run in parallel: index i pairs a view-model event id, that event's
        // key in the settings JSON, and the toggle title. They must keep the same length and
        // order, because toggles is sized from ids while the settings observer walks keys.
        final String[] ids = {LockNotificationViewModel.ID_LOCK, LockNotificationViewModel.ID_KEYCARD,
                LockNotificationViewModel.ID_MASTER_CODE, LockNotificationViewModel.ID_FINGERPRINT, LockNotificationViewModel.ID_OTHER};
        final String[] keys = {"lock", "keycard", "mastercode", "fingerprint", "other"};
        final int[] titles = {R.string.NotifyLock, R.string.NotifyKeycard, R.string.NotifyMasterCode, R.string.NotifyFingerprint, R.string.NotifyOther};
        final CustomToggleView[] toggles = new CustomToggleView[ids.length];

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar spinner = new ProgressBar(this);
        layout.addView(spinner);
        for (int i = 0; i < ids.length; i++) {
            final String id = ids[i];
            // The per-iteration final copy of the id is what each click lambda captures.
            toggles[i] = new CustomToggleView(this, v -> lockNotificationViewModel.toggleStatus(id));
            toggles[i].setTitle(getString(titles[i]));
            // Disabled until the settings arrive, so a tap cannot flip a state that has not loaded
            // yet.
            toggles[i].setEnabled(false);
            layout.addView(toggles[i]);
        }
        // Each section toggle drives a container that the passcode toggles are later added to.
        CustomToggleView alwaysToggle = new CustomToggleView(this, v -> lockNotificationViewModel.toggleAlwaysPasscode());
        alwaysToggle.setTitle(getString(R.string.AlwaysPasscode));
        LinearLayout always = new LinearLayout(this);
        always.setOrientation(LinearLayout.VERTICAL);
        CustomToggleView scheduleToggle = new CustomToggleView(this, v -> lockNotificationViewModel.toggleSchedulePasscode());
        scheduleToggle.setTitle(getString(R.string.ScheduledPasscode));
        LinearLayout scheduled = new LinearLayout(this);
        scheduled.setOrientation(LinearLayout.VERTICAL);
        layout.addView(alwaysToggle);
        layout.addView(always);
        layout.addView(scheduleToggle);
        layout.addView(scheduled);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);

        // The dialog is shown before the observers below are attached, because getButton only
        // returns the Save button once the dialog has been created. Save hands saveSettings an
        // empty completion callback; Cancel only closes.
        lockNotificationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.LockNotification)
                .setView(scroll)
                .setPositiveButton(R.string.Save, (dialog, which) -> lockNotificationViewModel.saveSettings(deviceId, () -> { }))
                .setNegativeButton(R.string.Cancel, null)
                .show();

        // Loads the lock's settings, then its passcodes; the toggles show them once they arrive.
        LiveData<JSONObject> settingsData = lockNotificationViewModel.getSettingsData(deviceId);
        // A null value disables every event toggle and shows it off. Otherwise a key counts as on
        // only when its value is the string "1", and a missing key reads as "0".
        settingsData.observe(this, settings -> {
            for (int i = 0; i < keys.length; i++) {
                toggles[i].setEnabled(settings != null);
                toggles[i].setStatus(settings != null && settings.optString(keys[i], "0").equals("1"));
            }
            showPasscodeToggles(settings, always, scheduled);
        });
        // The passcode list may arrive before or after the settings, so both observers rebuild the
        // passcode toggles, each reading the other's latest value.
        lockNotificationViewModel.getPasscodeList().observe(this, list -> showPasscodeToggles(settingsData.getValue(), always, scheduled));
        lockNotificationViewModel.isShowAlwaysPasscode().observe(this, show -> {
            alwaysToggle.setStatus(show);
            always.setVisibility(show ? View.VISIBLE : View.GONE);
        });
        lockNotificationViewModel.isShowSchedulePasscode().observe(this, show -> {
            scheduleToggle.setStatus(show);
            scheduled.setVisibility(show ? View.VISIBLE : View.GONE);
        });
        // Boolean.TRUE.equals treats a null value as hidden.
        lockNotificationViewModel.showSpinner().observe(this, show -> spinner.setVisibility(Boolean.TRUE.equals(show) ? View.VISIBLE : View.GONE));
        // Save is enabled only while the view model reports unsaved changes.
        lockNotificationViewModel.getIsDirtyData().observe(this, dirty -> lockNotificationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(dirty));
    }

    /**
     * A toggle per passcode in its section (always and one-time codes, or scheduled and
     * recurring ones), on unless the settings list it as disabled.
     */
    private void showPasscodeToggles(JSONObject settings, LinearLayout always, LinearLayout scheduled) {
        // Both sections are cleared first, so every observer call rebuilds them from scratch
        // instead of appending duplicates.
        always.removeAllViews();
        scheduled.removeAllViews();
        // With no settings, or no "passcode" object in them, the loop does not run and both
        // sections stay empty.
        JSONObject lists = settings == null ? null : settings.optJSONObject("passcode");
        JSONArray passcodes = lockNotificationViewModel.getPasscodeList().getValue();
        for (int i = 0; lists != null && i < passcodes.length(); i++) {
            JSONObject passcode = passcodes.optJSONObject(i);
            String id = passcode.optString(Const.KEY_ID);
            // Each toggle gets its own copies of the enable and disable lists with this passcode's
            // id removed.
            JSONArray enable = without(lists.optJSONArray("enable"), id);
            JSONArray disabled = lists.optJSONArray("disable");
            JSONArray disable = without(disabled, id);
            // The passcode is on unless its id was in the disable list. For example, disable
            // ["3","7"] and id "7" gives ["3"], and 1 differs from 2, so the toggle is off. With
            // no disable list, every passcode is on.
            boolean on = disabled == null || disable.length() == disabled.length();
            // A tap on an on toggle adds the id to its disable copy; a tap on an off toggle adds
            // it to its enable copy. Both lists are then sent with the device id.
            CustomToggleView toggle = new CustomToggleView(this, v -> {
                (on ? disable : enable).put(id);
                lockNotificationViewModel.togglePasscodeStatus(deviceId, enable, disable);
            });
            toggle.setTitle(PasscodeUtil.getPasscodeAlias(this, passcode));
            toggle.setStatus(on);
            // ScheduleCode and RecurringCode passcodes go to the scheduled section; every other
            // type goes to always.
            int type = PasscodeUtil.getPasscodeType(passcode);
            (type == PasscodeUtil.ScheduleCode || type == PasscodeUtil.RecurringCode ? scheduled : always).addView(toggle);
        }
    }

    /**
     * Copies ids without every entry equal to id; null input gives an empty array. For example,
     * ["3","7","3"] without "3" gives ["7"].
     */
    private static JSONArray without(JSONArray ids, String id) {
        JSONArray rest = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!ids.optString(i).equals(id)) rest.put(ids.optString(i));
        }
        return rest;
    }

    //
    // PasscodeListFragmentCallback
    //

    @Override
    public void onShareClicked(JSONObject content, Bitmap codeBitmap) {
        // insertImage stores the bitmap in the shared MediaStore images collection, titled with
        // the passcode alias, and returns its content URI string, or null when the insert fails.
        // In that case nothing is shared.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), codeBitmap, PasscodeUtil.getPasscodeAlias(this, content), null);
        if (path == null) {
            return;
        }
        // Sends the stored image as a PNG stream through a chooser titled with the device name.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        startActivity(Intent.createChooser(send, deviceName));
    }

    @Override
    public void onDeleteClicked(JSONObject content) {
        // The list's swipe buttons report nothing (their callbacks are empty).
    }

    @Override
    public void onClickPasscodeItem(JSONObject content) {
        if (!content.has("code")) {
            // A user share (devices/{id}/share2): edit it on the share screen.
            Intent intent = new Intent(this, RNEditShareDeviceActivity.class);
            intent.putExtra("device_id", deviceId);
            intent.putExtra("model_id", modelId);
            intent.putExtra("email", content.optString("email"));
            intent.putExtra("name", content.optString("name"));
            intent.putExtra("permissions", content.optString("permissions"));
            intent.putExtra("alias", content.optString("alias"));
            startActivityForResult(intent, 0);
            return;
        }

        // Example: schedule "100-200" gives start "100" and end "200". With no schedule, recurring
        // "100-200:x" is cut at ':' to "100-200", with the same result. With neither, or with no
        // '-', start is the item's timestamp (the current time when missing) and end is the
        // infinite end time.
        try {
            // The dialog reads the passcode under "data" and its validity window as seconds.
            String start = "" + content.optLong(Const.KEY_TIMESTAMP, Utility.GetCurrentTimestamp());
            String end = "" + Const.INFINITE_SCHEDULE_END_TIME;
            String schedule = content.optString(Const.KEY_SCHEDULE, "");
            if (schedule.isEmpty()) {
                schedule = content.optString(Const.KEY_RECURRING, "").split(":")[0];
            }
            if (schedule.contains("-")) {
                start = schedule.split("-")[0];
                end = schedule.split("-")[1];
            }
            // Wraps the passcode with the name and window in the shape that PasscodeDetailFragment
            // reads from its code_data argument.
            JSONObject codeData = new JSONObject();
            codeData.put("data", content);
            codeData.put("device_name", deviceName);
            codeData.put("start_time", start);
            codeData.put("end_time", end);

            Bundle arguments = new Bundle();
            arguments.putString("code_data", codeData.toString());
            passcodeDetailFragment = new PasscodeDetailFragment();
            passcodeDetailFragment.setArguments(arguments);
            passcodeDetailFragment.show(getSupportFragmentManager(), TAG_PASSCODE_DETAIL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickAddPasscodeButton() {
        // Utility.isPowerlock(modelId) chooses between two add screens.
        Intent intent = new Intent(this, Utility.isPowerlock(modelId) ? RNAddPowerlockPasscodeActivity.class : RNAddPasscodeActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("model_id", modelId);
        intent.putExtra("gateway_model_id", gatewayModelId);
        // The add screen receives the current passcodes as a JSON string, or "[]" while the list's
        // view model is not ready.
        String passcodes = "[]";
        if (passcodeListFragment != null && passcodeListFragment.viewModel != null) {
            passcodes = passcodeListFragment.viewModel.passcodes.toString();
        }
        intent.putExtra("passcode_list", passcodes);
        // The raw string (default "0") is passed here, whereas onClickDetailsButton passes a
        // boolean derived from the same key.
        intent.putExtra("doorlock_qrcode_enable", deviceData.optString(Const.KEY_HAS_QRCODE_PLAN, "0"));
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClickShareButton() {
        Intent intent = new Intent(this, RNShareDeviceActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("model_id", modelId);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClickCardButton() {
        // Door locks list no key cards here; the card reader's screen has its own history.
    }

    //
    // PasscodeDetailDialogCallback
    //

    @Override
    public void onClickShareButton(JSONObject data) {
        // The passcode sits under "data", as onClickPasscodeItem built it; without it, nothing
        // happens.
        final JSONObject passcode = data.optJSONObject("data");
        if (passcode == null) {
            return;
        }
        // The response is cast to a Bitmap and follows the same path as a share from the list.
        PasscodeDataSource.getInstance().sharePasscode(deviceId, passcode.optString(Const.KEY_ID), "",
                response -> onShareClicked(passcode, (Bitmap) response));
    }

    @Override
    public void onClickDetailsButton(JSONObject data) {
        // The detail dialog closes before the editor opens.
        dismissPasscodeDetail();
        Intent intent = new Intent(this, Utility.isPowerlock(modelId) ? RNEditPowerlockPasscodeActivity.class : RNEditPasscodeActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("model_id", modelId);
        intent.putExtra("permissions", hasEditPermission());
        intent.putExtra("is_online", isOnline);
        // The passcode object from the detail dialog's data is passed whole as a JSON string.
        intent.putExtra("passcode", data.optJSONObject("data").toString());
        // Only the exact string "1" turns into true.
        intent.putExtra("doorlock_qrcode_enable", "1".equals(deviceData.optString(Const.KEY_HAS_QRCODE_PLAN, "0")));
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClickConfirmButton() {
        // Confirm only closes the dialog.
        dismissPasscodeDetail();
    }

    /**
     * The null check lets this run when no dialog is open. Clearing the reference means a second
     * call does not dismiss the same fragment again.
     */
    private void dismissPasscodeDetail() {
        if (passcodeDetailFragment != null) {
            passcodeDetailFragment.dismiss();
            passcodeDetailFragment = null;
        }
    }
}
