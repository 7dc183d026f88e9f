/*
 * Shows one device group as a scrolling page: camera previews, gateway cards with their sensors
 * laid out two per row, an optional action shortcut and a rule suggestion list. onAttach takes the
 * host as the callback, onCreate builds the group view model, and onCreateView reads the group
 * data, builds every view and records each one by device id in deviceViews. Later status pushes
 * and fetches are routed through that map to the matching camera or sensor view. Streaming is
 * coordinated so that starting one camera releases the others, and clicks are passed on to the
 * host callback.
 */
package tw.com.galmevel.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;

import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.ImageCache;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.RuleActivity;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.activity.RNBatchPasscodeActivity;
import tw.com.galmevel.view.adapter.RuleSuggestionListAdapter;
import tw.com.galmevel.view.callback.GroupViewFragmentCallback;
import tw.com.galmevel.view.callback.OnClickCameraPreviewListener;
import tw.com.galmevel.view.factory.CameraPreviewViewFactory;
import tw.com.galmevel.view.factory.GroupFragmentViewModelFactory;
import tw.com.galmevel.view.factory.SensorViewFactory;
import tw.com.galmevel.view.storage.DeviceStatusRepository;
import tw.com.galmevel.view.storage.RuleSuggestionDataSource;
import tw.com.galmevel.view.view.ActionShortcutView;
import tw.com.galmevel.view.view.BasicCameraPreviewViewImpl;
import tw.com.galmevel.view.view.CameraPreviewView;
import tw.com.galmevel.view.view.GatewayPreviewView;
import tw.com.galmevel.view.view.SensorPreviewView;
import tw.com.galmevel.view.viewmodel.CameraPreviewViewModel;
import tw.com.galmevel.view.viewmodel.GroupFragmentViewModel;

public class GroupViewFragmentImpl extends Fragment implements GroupViewFragment {
    /**
     * Static, so every instance of this fragment shares it: starts and releases of camera players
     * on any group page never run at the same time.
     */
    protected final static Object streaming_lock = new Object();
    /** Set while a replaced page hands a camera status on (updateCameraOnUiThread). */
    private static boolean handingOnStatus = false;

    /**
     * Set in onAttach only when the host activity implements the callback interface; most click,
     * scroll and streaming events go through it.
     */
    public GroupViewFragmentCallback callback;
    public CompositeDisposable disposables;
    public DeviceStatusRepository deviceStatusRepository;
    public GroupFragmentViewModel groupViewModel;
    public ProgressBar spinner;
    public String groupId;
    /**
     * Maps device id to its view for cameras, gateways (including the made-up ids of shared
     * gateways) and sensors. It is assigned only on the full-layout path of onCreateView, so it
     * stays null for empty groups.
     */
    public HashMap<String, View> deviceViews;
    /**
     * Last scroll state sent to the callback; onScrollChanged uses it so that only changes across
     * the 10-pixel line are reported.
     */
    public boolean scrollAtTop = false;
    public String lastSelectedId = "";
    /**
     * Set by onCreateView to the number of group entries whose device data has type camera.
     */
    public int cameraCount = 0;

    public int getCameraCount() {
        return cameraCount;
    }

    /**
     * Id of the first online camera found by onCreateView, or empty when none is online.
     */
    public String streamingViewId = "";

    public String getStreamingViewId() {
        return streamingViewId;
    }

    public GroupViewFragmentImpl() {}

    public boolean sharingRequested = false;

    /**
     * sharingRequested stays true until startSharingActivity runs or the request fails. Repeated
     * taps while the request is pending are ignored.
     */
    private void onActionShortcutClick(View view) {
        if (sharingRequested == false) {
            sharingRequested = true;
            showSpinner();
            // The request reads the group data currently held by the view model; the spinner stays
            // visible until the sharing list returns or fails.
            JSONObject groupData = (JSONObject) groupViewModel.getGroupData().getValue();
            this.requestSharingList(groupData);
        }
    }

    /**
     * Runs on each new device data value from the observer set up in createCameraView. It hands
     * the data and a fresh snapshot request to the camera's own view model, then asks the group
     * view model for fresh status, which the getDeviceStatus observer passes to
     * setCameraDeviceStatus.
     */
    private void updateCameraDevice(CameraPreviewViewModel cameraPreviewViewModel, String deviceId, JSONObject deviceData) {
        cameraPreviewViewModel.setDeviceData(deviceData);
        cameraPreviewViewModel.refreshDeviceSnapshot();
        groupViewModel.refreshDeviceStatus(deviceId);
    }

    public static void setCameraDeviceStatus(CameraPreviewViewModel cameraPreviewViewModel, JSONObject status) {
        cameraPreviewViewModel.setDeviceStatus(status);
    }

    private void onRuleSuggestionSettingClick(View view) {
        callback.onClickRuleSuggestionSetting(groupId);

    }

    private void openRuleActivity(RuleSuggestionListAdapter adapter, int index) {
        Intent intent = new Intent();
        intent.setClass(getContext(), RuleActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the suggestion list from the "suggestions" array. It returns early on null data and
     * does nothing when the key is absent.
     */
    private void showRuleSuggestions(RecyclerView suggestionListView, View container, JSONObject suggestionData) {
        if (suggestionData == null) return;
        if (suggestionData.has("suggestions")) {
            try {
                JSONArray suggestions = suggestionData.optJSONArray("suggestions");
                ArrayList<JSONObject> newData = new ArrayList<>();
                for (int i=0; i<suggestions.length(); i++) {
                    JSONObject suggestion = suggestions.getJSONObject(i);
                    // Only entries whose "created" is explicitly false are listed; a missing
                    // "created" counts as true. For example, [{"created":false}, {},
                    // {"created":true}] lists one item.
                    if (suggestion.optBoolean("created", true) == false) {
                        newData.add(suggestion);
                    }
                }
                Timber.d("!! rule suggestion list: %s", newData.size());
                RuleSuggestionListAdapter adapter = new RuleSuggestionListAdapter(
                        getContext(),
                        newData,
                        (_adapter, _index) -> {
                            openRuleActivity(_adapter, _index);
                        }
                );
                suggestionListView.setLayoutManager(new LinearLayoutManager(getContext()));
                suggestionListView.setAdapter(adapter);
                // With nothing left to list, the whole suggestion block is hidden.
                if (newData.size() == 0)
                    container.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Driven by the rule suggestion setting. It does nothing until suggestion data has arrived, so
     * a setting that arrives first has no effect on visibility.
     */
    private void updateRuleSuggestionVisibility(View view, Boolean visible) {
        if (groupViewModel.getRuleSuggestionData().getValue() == null)
            return;
        Timber.d("update rule suggestion setting data: %s", visible? "1" : "0");
        if (visible) {
            JSONArray suggestions = ((JSONObject)groupViewModel.getRuleSuggestionData().getValue()).optJSONArray("suggestions");
            Timber.d("rule suggestion data: %s", suggestions == null? "null" : suggestions.toString());
            int notCreated = 0;
            for (int i=0; suggestions != null && i < suggestions.length(); i++) {
                try {
                    JSONObject suggestion = suggestions.getJSONObject(i);
                    // Here a missing "created" counts as false, so an entry without the key counts
                    // as not yet created. For example, [{}, {"created":true}] gives notCreated 1
                    // and the block is shown.
                    if (suggestion.optBoolean("created") == false) {
                        notCreated++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (notCreated > 0) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the initial state unconditionally, taking any vertical offset of 10 pixels or less
     * as the top.
     */
    private void updateScrollAtTop(ScrollView view) {
        scrollAtTop = view.getScrollY() <= 10;
        callback.isScrollViewAtTop(groupViewModel.getPosition(), scrollAtTop);
    }

    /**
     * The 10-pixel line works in both directions, and the callback is called only when the state
     * flips. Scrolling from y 4 to y 8 reports nothing; scrolling on to y 12 reports false once.
     */
    private void onScrollChanged(ScrollView scrollView) {
        int x = scrollView.getScrollX();
        int y = scrollView.getScrollY();

        if (scrollAtTop && y > 10) {
            callback.isScrollViewAtTop(groupViewModel.getPosition(), false);
            scrollAtTop = false;

        } else if (scrollAtTop == false &&  y <= 10){
            callback.isScrollViewAtTop(groupViewModel.getPosition(), true);
            scrollAtTop = true;
        }
    }

    @Override
    public void startStreaming() {
        JSONObject group_data = (JSONObject) groupViewModel.getGroupData().getValue();
        JSONArray cameras = group_data.optJSONArray("cameras");
        if(cameras == null || cameras.length() == 0)
            return;
        for (int i = 0; i < cameras.length(); i++){
            try {
                String deviceId = cameras.getJSONObject(i).getString("id");
                JSONObject deviceData = groupViewModel.getDeviceDataById(deviceId);
                if(!deviceData.toString().equals("{}")) {
                    if (deviceData.getString("device_type").equalsIgnoreCase("camera")) {
                        startStreaming(deviceData.getString("id"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void applyCameraStatus(CameraPreviewView view, JSONObject data) {
        view.camera_handler(data);
    }

    @Override
    public void startStreaming(String deviceId) {
        Timber.d("startStreaming %s", deviceId);
        View view = getDeviceViewById(deviceId);
        if (view == null) {
            Timber.d("view is null %s", deviceId);
            return;
        }
        if (view instanceof CameraPreviewView && ((CameraPreviewView) view).isPlaying()) {
            Timber.d("view is playing %s", deviceId);
            return;
        }

        // The release runs on its own thread, and the start thread below takes the same
        // streaming_lock, so the two never overlap.
        releaseStreamingExcludingDevice(deviceId);

        new Thread(() -> {
            startCameraStream(view, deviceId);
        }).start();
    }

    /**
     * Handles the sharing list response, passing the raw response text and the group JSON as
     * strings to the batch passcode screen.
     */
    private void startSharingActivity(JSONObject groupData, String response) {
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), RNBatchPasscodeActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("sharingList", response);
            bundle.putString("groupDevicesList", groupData.toString());
            intent.putExtras(bundle);

            // Cleared before the launch so a new shortcut tap works after returning. The spinner
            // is hidden below whether or not the launch throws.
            sharingRequested = false;
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hideSpinner();
    }

    public static String getDeviceName(JSONObject device) {
        // A device without a name sorts as the empty string, which places it first in the sensor
        // ordering in buildDeviceViews.
        String name = device.optString("name", "");
        return name;
    }

    /**
     * Runs on a background thread from releaseStreamingExcludingDevice. Under streaming_lock it
     * releases the player of every camera view in the group except deviceId.
     */
    private void releaseOtherStreams(JSONArray cameras, String deviceId) {
        synchronized (streaming_lock) {
            for (int i = 0; i < cameras.length(); i++){
                try {
                    String camera_device_id = cameras.getJSONObject(i).getString("id");
                    JSONObject deviceData = groupViewModel.getDeviceDataById(camera_device_id);
                    if(!camera_device_id.equals(deviceId)){
                        // Entries whose device data prints as {} or whose type is not camera are
                        // skipped; view lookups go through deviceViews, so nothing happens before
                        // the views exist.
                        if (!deviceData.toString().equals("{}")) {
                            if (deviceData.getString("device_type").equalsIgnoreCase("camera")) {
                                View view = getDeviceViewById(deviceData.getString("id"));
                                if (view instanceof CameraPreviewView) {
                                    ((CameraPreviewView) view).releasePlayer();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the stream under streaming_lock so it cannot interleave with a release. The callback
     * is told afterwards, outside the lock, even when the view is not a camera preview.
     */
    private void startCameraStream(View view, String deviceId) {
        synchronized (streaming_lock) {
            if (view instanceof CameraPreviewView) {
                Log.d("!!", "!! GroupView startStream: " + deviceId);
                ((CameraPreviewView) view).startStream();
            }
        }
        callback.startCameraStreaming(deviceId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GroupViewFragmentCallback) {
            callback = (GroupViewFragmentCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void updateDevice() {
        if (deviceViews == null) return;
        for (Map.Entry<String, View> entry : deviceViews.entrySet()) {
            String deviceId = entry.getKey();
            Timber.d("update device %s", deviceId);
            if (deviceViews.get(deviceId) instanceof CameraPreviewView) {
                Timber.d("update camera %s", deviceId);
                ((CameraPreviewView) deviceViews.get(deviceId)).startUpdate();
                ((GroupFragmentViewModel)groupViewModel).refreshDeviceStatus(deviceId);
            } else{
                Timber.d("get device status %s", deviceId);
                DeviceStatusRepository.getInstance().getDeviceStatus(deviceId, new DeviceStatusRepository.DeviceStatusCallback() {
                    @Override
                    public void onDataReceived(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            GroupViewFragmentImpl.this.handleDeviceUpdate(deviceId, jsonObject);
                        }
                    }
                    @Override
                    public void onError() {
                    }
                });
            }
        }
    }

    @Override
    public void updateDevice(String deviceId) {
        if (deviceViews == null) return;
        DeviceStatusRepository.getInstance().getDeviceStatus(deviceId, new DeviceStatusRepository.DeviceStatusCallback() {
            @Override
            public void onDataReceived(JSONObject jsonObject) {
                if (jsonObject != null) {
                    GroupViewFragmentImpl.this.handleDeviceUpdate(deviceId, jsonObject);
                }
            }
            @Override
            public void onError() {
            }
        });
    }

    @Override
    public void updateDevice(String deviceId, JSONObject status) {
        this.handleDeviceUpdate(deviceId, status);
    }

    /**
     * Adds a title line straight into groupView and returns the shortcut view for the caller to
     * add, so the title always sits above the shortcut.
     */
    public final View createActionShortcutView(ViewGroup groupView) {
        TextView titleView = new TextView(getContext());
        titleView.setText(getString(R.string.action_shortcut));
        titleView.setTextSize(14);
        titleView.setTextColor(getContext().getColor(R.color.text_grey));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setLines(1);
        titleView.setMaxLines(1);
        LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utility.GetDP(getContext(), 20)
        );
        titleLP.setMargins(
                Utility.GetPX(getContext(), 16),
                Utility.GetPX(getContext(), 8),
                Utility.GetPX(getContext(), 16),
                Utility.GetPX(getContext(), 8)
        );
        titleView.setLayoutParams(titleLP);
        groupView.addView(titleView);

        ActionShortcutView actionShortcutView = new ActionShortcutView((getContext()));
        actionShortcutView.setOnClickListener((view) -> {
            onActionShortcutClick(view);
        });
        return actionShortcutView;
    }

    /**
     * has_camera tells the card whether any view sits above it; buildDeviceViews passes its
     * hasViewAbove flag here.
     */
    public final View createGatewayView(JSONObject deviceData, ArrayList<JSONObject> sensorList, boolean has_camera, boolean is_sharing) {
        GatewayPreviewView gatewayPreviewView = new GatewayPreviewView(getContext());
        gatewayPreviewView.setDevice(deviceData, sensorList, has_camera, is_sharing);
        gatewayPreviewView.setOnClickGatewayPreviewListener(new GatewayPreviewView.OnClickGatewayPreviewListener() {
            @Override
            public void onClickGatewayPreview(String deviceId) {
                callback.onClickGatewayPreview(deviceId);
            }

            @Override
            public void show_edit_device_dialog(JSONObject camData, ArrayList<JSONObject> sensorList) {
                Log.d("!!", "!! show edit gateway menu");
                JSONObject user_data = UserData.get_user_data();
                String keyholder = user_data.optString("keyholder", "");
                // The gateway edit dialog opens only for users whose stored "keyholder" value is
                // the string "1".
                if (keyholder.equals("1")) {
                    callback.showEditDeviceDialog(camData, sensorList);
                }
            }
        });
        return gatewayPreviewView;
    }

    /**
     * Inflated without attaching, so the caller decides where it goes; buildDeviceViews appends it
     * last.
     */
    public final View createRuleSuggestionView(ViewGroup groupView) {
        View ruleSuggestionView = LayoutInflater.from(getContext()).inflate(R.layout.view_rule_suggestion, groupView, false);
        TextView ruleSettingButton = ruleSuggestionView.findViewById(R.id.rule_suggestion_setting_button);
        ruleSettingButton.setOnClickListener((view) -> {
            onRuleSuggestionSettingClick(view);
        });
        RecyclerView recyclerView = ruleSuggestionView.findViewById(R.id.rule_suggestion_content_container);
        // Both observers are bound to this fragment's view lifecycle. The refresh calls that follow
        // fill the LiveData, and the observers then render it.
        groupViewModel.getRuleSuggestionData().observe(getViewLifecycleOwner(), (new_suggestions_data) -> {
            showRuleSuggestions(recyclerView, ruleSuggestionView, new_suggestions_data);
        });
        groupViewModel.getRuleSuggestionSettingData().observe(getViewLifecycleOwner(), (new_setting_data) -> {
            updateRuleSuggestionVisibility(ruleSuggestionView, new_setting_data);
        });
        // Both refresh calls come after the observers are registered, so their results reach the
        // view.
        groupViewModel.refreshRuleSuggestionData();
        groupViewModel.refreshRuleSuggestionSettings();
        return ruleSuggestionView;
    }

    public final SensorPreviewView createSensorView(JSONObject sensor, String owner_name, boolean is_sharing, int position) {
        // The factory chooses the sensor view by "model_id", with "0" used when the key is
        // missing.
        SensorPreviewView sensorPreviewView = SensorViewFactory.getSensorView(getContext(), sensor.optString("model_id", "0"));

        sensorPreviewView.setActivity(getActivity());
        sensorPreviewView.setCompositeDisposable(disposables);
        sensorPreviewView.setSensor(sensor, owner_name, is_sharing, position);
        try {
            String sensorId = sensor.getString("id");
            // The status callback fills the view once. A cached image, if one exists under the
            // view's status image key, is shown, and periodic updates start only after this first
            // status.
            deviceStatusRepository.getDeviceStatus(sensorId, new DeviceStatusRepository.DeviceStatusCallback() {
                        @Override
                        public void onDataReceived(JSONObject jsonObject) {
                            sensorPreviewView.showSensorStatus(jsonObject);
                            Bitmap image = ImageCache.getImage(sensorPreviewView.status_image_key);
                            if (image != null) {
                                sensorPreviewView.showSensorImage(image);
                            }
                            sensorPreviewView.startUpdate();
                            String as_of_time = "";
                            try {
                                // The time is read from status.as_of.value. When that value is
                                // itself a JSON object in string form, the inner "value" is used
                                // instead; if that inner parse fails, the outer string is kept and
                                // then fails parseInt below.
                                if (jsonObject.has("as_of")) {
                                    as_of_time = jsonObject.getJSONObject("as_of").getString("value");
                                    // the value may itself be a JSON object wrapping the real time
                                    if (as_of_time.startsWith("{") && as_of_time.endsWith("}")) {
                                        try {
                                            JSONObject real_as_of_time_obj = new JSONObject(as_of_time);
                                            as_of_time = real_as_of_time_obj.getString("value");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (as_of_time.equals("")) {
                                Timber.d("Empty as_of time value.");
                            } else {
                                int time= 0;
                                try {
                                    // The value is taken as seconds and must fit in an int.
                                    // Casting to long before multiplying keeps the millisecond
                                    // value from overflowing: 90061 seconds gives 90061000
                                    // milliseconds.
                                    time = Integer.parseInt(as_of_time);
                                    Date date = new Date((long) time * 1000);
                                    // Formatted in the device's default locale and time zone.
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm a", Locale.getDefault());
                                    String formattedTime = sdf.format(date);
                                    sensorPreviewView.setAsofText(formattedTime);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    Timber.e(jsonObject.toString());
                                    Timber.e("Wrong status value: "+as_of_time);
                                }
                            }

                        }

                        @Override
                        public void onError() {
                        }
                    }
                    ,true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sensorPreviewView.setOnClickSensorPreviewListener(new SensorPreviewView.OnClickSensorPreviewListener() {
            @Override
            public void onClickSensorPreview(JSONObject deviceData, String sensorId, String displayName, String modelId, String isSharing, boolean hasDevHubHandler, JSONArray status, JSONObject uiObj, boolean has_value_control) {
                callback.onClickSensorPreview(deviceData, sensorId, displayName, modelId, isSharing, hasDevHubHandler, status, uiObj, has_value_control);
            }

            @Override
            public void show_edit_device_dialog(JSONObject camData, ArrayList<JSONObject> sensorList) {
                callback.showEditDeviceDialog(camData, sensorList);
            }
        });
        return sensorPreviewView;
    }

    /**
     * Matches ids case-insensitively. Entries in the list that lack an "id" throw inside the loop,
     * are printed and are skipped, so they never match.
     */
    public final boolean containsDevice(ArrayList<JSONObject> list, JSONObject device) {
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            try {
                if (list.get(i).getString("id").equalsIgnoreCase(device.getString("id"))) {
                    found = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return found;
    }

    /**
     * Only camera preview views receive the status. The view's camera_handler runs on the UI
     * thread, while this method may be called from a repository callback thread.
     */
    public final void updateCameraOnUiThread(String deviceId, JSONObject data) {
        // A page that a group reload replaced while the status was fetched hands it on once to the
        // host's current page (which may be gone too), because runOnUiThread needs the activity.
        if (getActivity() == null) {
            // The flag is static and reset in finally, so while one hand-on is in progress, any
            // page reached again through the callback drops the status instead of handing it on
            // further.
            if (callback != null && !handingOnStatus) {
                handingOnStatus = true;
                try {
                    callback.updateCurrentDeviceParams(deviceId, data);
                } finally {
                    handingOnStatus = false;
                }
            }
            return;
        }

        View view_base = getDeviceViewById(deviceId);;
        if(view_base instanceof CameraPreviewView) {
            CameraPreviewView view = (CameraPreviewView) view_base;
            try {
                getActivity().runOnUiThread(() -> applyCameraStatus(view, data));
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        } else {
            Timber.d("Cast to CameraPreviewView failed. Maybe this device "+deviceId+" is not a camera.");
        }
    }

    /**
     * Chooses the route from the JSON keys. A "params" payload updates the sensor view and the
     * repository cache. A bare switch or value control payload is wrapped so the sensor view sees
     * the same shape. Anything else is treated as camera status and cached.
     */
    public final void handleDeviceUpdate(String deviceId, JSONObject data) {
        if (data.has("params")) {
            try {
                sendSensorParams(deviceId, data);
                deviceStatusRepository.updateDeviceStatus(deviceId, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data.has("switch_control") || data.has("value_control")) {
            try {
                // For example {"switch_control":1} becomes {"params":{"switch_control":1}} before
                // it reaches sensor_handler. This wrapped form is not written to the repository.
                JSONObject wrapped = new JSONObject();
                wrapped.put("params", data);
                sendSensorParams(deviceId, wrapped);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            updateCameraOnUiThread(deviceId, data);
            deviceStatusRepository.updateDeviceStatus(deviceId, data);
        }
    }

    /**
     * Volley's url-only StringRequest constructor issues a GET. Success leads to the passcode
     * screen; failure clears the pending flag and hides the spinner so the shortcut can be tapped
     * again.
     */
    public final void requestSharingList(JSONObject groupData) {
        String url = GalmevelAPI.get_restful_api_url("sharing");
        StringRequest request = new StringRequest(url,
                response -> {
                    this.startSharingActivity(groupData, response);
                }, error -> {
            error.printStackTrace();
            sharingRequested = false;
            hideSpinner();
        });
        GalmevelApp.getInstance().getRequestQueue().add(request);
    }

    /**
     * Only sensor preview views handle params. The handler runs on the UI thread, and any
     * exception from scheduling it is caught and printed.
     */
    public final void sendSensorParams(String deviceId, JSONObject data) {
        View view_base = getDeviceViewById(deviceId);;
        if(view_base instanceof SensorPreviewView){
            SensorPreviewView view = (SensorPreviewView) view_base;
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.sensor_handler(data);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else{
            Timber.d("Cast to SensorPreviewView failed. Maybe this device "+deviceId+" is not a sensor.");
        }
    }

    /**
     * Builds the page top to bottom: the optional shortcut, every camera, then gateways with their
     * sensors, then the rule suggestion block. Every device view is recorded in deviceViews.
     * deviceViews must already exist, and the group data must hold a "cameras" array.
     */
    public final void buildDeviceViews(LinearLayout container) {
        Timber.d("prepare group view %s", groupId);
        JSONArray cameras = ((JSONObject) groupViewModel.getGroupData().getValue()).optJSONArray("cameras");

        boolean is_qrcode_enabled = false;
        // The action shortcut appears once if at least one group entry has
        // "doorlock_qrcode_enable" equal to "1", ignoring case.
        for (int i = 0; i < cameras.length(); i++) {
            try {
                String qrcode_enable = cameras.getJSONObject(i).optString("doorlock_qrcode_enable");
                if (qrcode_enable.equalsIgnoreCase("1")) {
                    is_qrcode_enabled = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (is_qrcode_enabled) {
            View shortcutView = createActionShortcutView(container);
            container.addView(shortcutView);
        }

        int cameraCount = 0;

        for (int i = 0; i < cameras.length(); i++) {
            try {
                JSONObject cameraDevice = cameras.getJSONObject(i);
                if(!cameraDevice.toString().equals("{}")) {
                    // Camera views are built from the group entry's own device_type, while the
                    // gateway pass below reads the view model's device data.
                    if (cameraDevice.getString("device_type").equalsIgnoreCase("camera")) {
                        View cameraView = createCameraView(cameraDevice, BasicCameraPreviewViewImpl.class);
                        container.addView(cameraView);
                        deviceViews.put(cameraDevice.optString("id"), cameraView);
                        cameraCount += 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, ArrayList<JSONObject>> gatewayMap = new HashMap<>();
        ArrayList<JSONObject> sharings = new ArrayList<>();

        // first pass collects gateways, second pass assigns sensors to them
        for (int process = 0; process < 2; process++) {
            for (int i = 0; i < cameras.length(); i++) {
                try {
                    String deviceId = cameras.getJSONObject(i).getString("id");
                    JSONObject deviceData = groupViewModel.getDeviceDataById(deviceId);

                    if (deviceData.toString().equals("{}")) continue;

                    if (process == 0) {
                        if (deviceData.getString("device_type").equalsIgnoreCase("gateway")) {
                            gatewayMap.put(deviceData.getString("id"), new ArrayList<>());
                        } else if (deviceData.getString("device_type").equalsIgnoreCase("sensor")) {
                            String sensorId = deviceData.getString("id");
                            JSONObject sensor = groupViewModel.getDeviceDataById(sensorId);
                            boolean isShared = true;
                            // A sensor whose parent is not among the group's entries gets a parent
                            // key too, so it is later shown under a made-up shared gateway card.
                            String parentId = sensor.getString("parent");
                            for (int j = 0; j < cameras.length(); j++) {
                                if (parentId.equals(cameras.getJSONObject(j).getString("id"))) {
                                    isShared = false;
                                    break;
                                }
                            }
                            if (isShared) {
                                sharings.add(deviceData);
                            }
                            // In the first pass every list is still empty, so putting a fresh list
                            // for a parent already seen loses nothing.
                            gatewayMap.put(parentId, new ArrayList<>());
                        }
                    } else {
                        if (deviceData.getString("device_type").equalsIgnoreCase("sensor")) {
                            String parentId = deviceData.getString("parent");
                            // Sensors are added only under known parents, and a second entry with
                            // the same id, ignoring case, is dropped.
                            if (gatewayMap.containsKey(parentId) && !containsDevice(gatewayMap.get(parentId), deviceData)) {
                                gatewayMap.get(parentId).add(deviceData);
                            }
                        } else if (deviceData.getString("device_type").equalsIgnoreCase("gateway")) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // HashMap key order is unspecified, so gateway cards need not follow the group's order.
        // hasViewAbove is false only for the first card when no camera precedes it.
        boolean hasViewAbove = cameraCount > 0;
        for (String id : gatewayMap.keySet()) {
            JSONObject gateway = groupViewModel.getDeviceDataById(id);
            ArrayList<JSONObject> sensors = gatewayMap.get(id);
            View gatewayView = null;
            // A parent with no device data carrying an id is shown as a shared card. Its name is
            // built from the first sensor's owner_name and its id from that sensor's parent. That
            // sensor exists because every such key was added for a sensor that the second pass
            // then put in the list.
            if (gateway == null || !gateway.has("id")) {
                try {
                    String owner_name = sensors.get(0).optString("owner_name");
                    Timber.d("sensor owner_name: %s", owner_name);
                    if (gateway == null) {
                        gateway = new JSONObject();
                    }
                    gateway.put("name", String.format("%s %s", this.getString(R.string.shared_from), owner_name));
                    gateway.put("id", sensors.get(0).optString("parent"));
                    gateway.put("type", "share");
                    gatewayView = createGatewayView(gateway, sensors, hasViewAbove, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A real gateway with no sensors in this group gets no card.
                if (sensors.size() == 0) continue;
                gatewayView = createGatewayView(gateway, sensors, hasViewAbove, false);
            }
            // The card's name is passed to each sensor as owner name, and its "online" value of
            // "1" is passed as the sharing flag.
            String owner_name = gateway.optString("name", "");
            boolean is_sharing = gateway.optString("online", "0").equals("1");
            container.addView(gatewayView);
            deviceViews.put(gateway.optString("id"), gatewayView);

            try {
                // Sorted by name so sensors keep a stable order within a card; a failed sort is
                // printed and the order is left as it was.
                sensors.sort(Comparator.comparing(s -> getDeviceName(s)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // two sensors share one row
            ArrayList<RelativeLayout> sensorsLayout = new ArrayList<>();
            // One row per two sensors: 5 sensors give rows for j = 0, 2 and 4, which is 3 rows.
            for (int j = 0; j < sensors.size(); j++) {
                if (j % 2 == 0) {
                    sensorsLayout.add(new RelativeLayout(getContext()));
                }
            }

            int index = 0;
            for (int j = 0; j < sensors.size(); j++) {
                JSONObject sensor = sensors.get(j);
                // Sensor j goes into row j/2, and each row is added to the container when its
                // first sensor is placed. With 5 sensors, rows 0, 0, 1, 1 and 2 are used and 3
                // rows are added.
                ViewGroup parent = sensorsLayout.get(j/2);
                SensorPreviewView sensorView = createSensorView(sensor, owner_name, is_sharing, index++);
                parent.addView(sensorView);
                if (j % 2 == 0) {
                    container.addView((View)parent);
                }
                deviceViews.put(sensor.optString("id"), sensorView);
            }

            hasViewAbove = true;
        }

        // The suggestion block starts its own view model refreshes. The data source refresh is
        // asked for this group too, and the host menu is rebuilt before the block is added last.
        View ruleSuggestionView = createRuleSuggestionView(container);
        RuleSuggestionDataSource.getInstance().refreshSuggestions(groupId);

        callback.invalidateMenu();
        container.addView(ruleSuggestionView);
    }

    /**
     * Each camera gets its own preview view model. Its observers are tied to the fragment's view
     * lifecycle, so they stop when the view is destroyed.
     */
    public final View createCameraView(JSONObject camera, Class cls) {
        String deviceId = camera.optString("id");
        CameraPreviewViewModel cameraPreviewViewModel = new CameraPreviewViewModel();
        CameraPreviewView cameraPreviewView = CameraPreviewViewFactory.get(getContext(), deviceId, cameraPreviewViewModel, disposables, cls);
        boolean readonly_account = UserData.isReadOnlyAccount();

        groupViewModel.getDeviceData(deviceId)
                .observe(getViewLifecycleOwner(), (deviceData) -> updateCameraDevice(cameraPreviewViewModel, deviceId, deviceData));

        groupViewModel.getDeviceStatus(deviceId)
                .observe(getViewLifecycleOwner(), (status) -> setCameraDeviceStatus(cameraPreviewViewModel, status));

        // Asked for after the observers are registered, so the loaded data reaches
        // updateCameraDevice.
        groupViewModel.refreshDeviceData(deviceId);

        // Any "active" value other than "1", including a missing key, marks the camera unavailable
        // in its menu.
        String online = camera.optString("active");
        boolean isUnavailable = false;
        if (online.equals("1")) {
            isUnavailable = false;
        } else {
            isUnavailable = true;
        }

        cameraPreviewView.disableMenu(readonly_account, isUnavailable);
        cameraPreviewView.setOnClickCameraPreviewListener(new OnClickCameraPreviewListener() {
            @Override
            public void on_menu_item_click(int menu_id, String user_role, String device_password, String device_id, JSONObject cam_obj) {
                callback.on_menu_item_click(menu_id, user_role, device_password,device_id, new ArrayList<>(), cam_obj);
            }

            @Override
            public void show_update_password_dialog(String user_role, String device_password, View root) {
                callback.showUpdatePasswordDialog(user_role, device_password,root);
            }

            @Override
            public void start_camera_streaming(String deviceId) {
                // Routes through startStreaming, so starting from a preview also releases every
                // other camera and is ignored when this one is already playing.
                GroupViewFragmentImpl.this.startStreaming(deviceId);
            }

            @Override
            public void start_camera_view_activity(JSONObject cameraDevice, String userRole, String devicePassword) {
                Timber.d("click on cameraview %s %s", userRole, devicePassword);
                callback.startCameraViewActivity(cameraDevice, userRole, devicePassword, cameraPreviewView);
            }

            @Override
            public void show_edit_device_dialog(JSONObject camData, ArrayList<JSONObject> sensorList) {
                JSONObject user_data = UserData.get_user_data();
                // Uses the read-only flag read when the view was built, not at click time.
                if (!readonly_account) {
                    callback.showEditDeviceDialog(camData, sensorList);
                }
            }
        });
        if (cameraPreviewView instanceof View) {
            return (View) cameraPreviewView;
        }
        Timber.e("create_layout_for_camera didn't return an instance of View but %s", cameraPreviewView.getClass().getName());
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new disposable container and the repository singleton are set up each time the view is
        // built, before any device view is created.
        disposables = new CompositeDisposable();
        deviceStatusRepository = DeviceStatusRepository.getInstance();

        JSONObject groupObject = (JSONObject) groupViewModel.getGroupData().getValue();
        JSONArray cameras = groupObject.optJSONArray("cameras");
        // An empty group object gets the empty layout with its background hidden, and groupId is
        // not set.
        if (groupObject.length() == 0) {
            View view = inflater.inflate(R.layout.fragment_empty_group, container, false);
            ImageView bgImage = view.findViewById(R.id.group_fragment_bg);

            bgImage.setVisibility(View.GONE);

            return view;
        }

        groupId = groupObject.optString("id", "");

        // A group with no entries gets the empty layout, and the host fills its background.
        if (cameras.length() == 0){
            View view = inflater.inflate(R.layout.fragment_empty_group, container, false);
            ImageView bgImage = view.findViewById(R.id.group_fragment_bg);
            callback.onLoadEmptyGroup(bgImage);
            return view;
        }

        deviceViews = new HashMap<>();

        View view = inflater.inflate(R.layout.fragment_group_view, container, false);
        spinner = view.findViewById(R.id.group_fragment_spinner);

        LinearLayout groupView = view.findViewById(R.id.group_fragment_container);
        ScrollView scrollView = view.findViewById(R.id.group_fragment_scrollview);

        buildDeviceViews(groupView);

        // Posted so the first at-top report runs after layout; later changes come from the scroll
        // listener.
        scrollView.post(() ->updateScrollAtTop(scrollView));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> onScrollChanged(scrollView));

        // If no device views were created, the built layout is dropped and the empty layout is
        // returned instead, inflated without a parent.
        if (deviceViews.size() == 0) {
            View emptyView = inflater.inflate(R.layout.fragment_empty_group, null);
            ImageView backgroundView =  emptyView.findViewById(R.id.group_fragment_bg);
            callback.onLoadEmptyGroup(backgroundView);
            return emptyView;
        }

        cameraCount = 0;
        streamingViewId = "";
        for (int i = 0; i < cameras.length(); i++) {
            try {
                String deviceId = cameras.getJSONObject(i).getString("id");
                JSONObject deviceData = groupViewModel.getDeviceDataById(deviceId);
                if(deviceData.toString().equals("{}")) {
                    continue;
                }
                if (deviceData.getString("device_type").equalsIgnoreCase("camera")) {
                    cameraCount += 1;
                    // Keeps the first online camera. Given cameras A offline, B online and C
                    // online, A leaves it empty, B sets it to B, and C is skipped because the id
                    // differs, so the result is B.
                    if (streamingViewId.equals("") || streamingViewId.equals(deviceData.optString("id"))) {
                        String status = deviceData.optString("online");
                        if (status.equals("1"))
                            streamingViewId = deviceData.optString("id");
                        else
                            streamingViewId = "";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupViewModel = new GroupFragmentViewModelFactory(getActivity().getApplication(),
                getArguments())
                .create(GroupFragmentViewModel.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the subscriptions held by device views while keeping the container
        // usable; onCreateView replaces it anyway.
        disposables.clear();
    }

    @Override
    public void enableRuleSuggestion(boolean enabled) {
        groupViewModel.updateRuleSuggestionSettings(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty id excludes no camera with a real id, so every playing camera on this page is
        // released.
        releaseStreamingExcludingDevice(""); // release playing camera player when entering background.
    }

    public View getDeviceViewById(String deviceId) {
        // Returns null until onCreateView has built the device layout, and for ids that have no
        // view.
        if (deviceViews == null) return null;
        if (deviceViews.containsKey(deviceId)) {
            return deviceViews.get(deviceId);
        }
        return null;
    }

    @Override
    public void showSpinner() {
        // The spinner exists only when the full device layout was inflated.
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void releaseStreamingExcludingDevice(String deviceId) {
        // Returns early before onCreate has built the view model, or when the group has no
        // "cameras" array. The release itself runs on a new thread under streaming_lock.
        if (groupViewModel == null || groupViewModel.getGroupData() == null) return;
        JSONArray allCameras = ((JSONObject) groupViewModel.getGroupData().getValue()).optJSONArray("cameras");
        if (allCameras == null) {
            return;
        }
        new Thread(() -> releaseOtherStreams(allCameras, deviceId)).start();
    }
}
