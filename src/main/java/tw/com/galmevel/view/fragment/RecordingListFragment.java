/*
 * Shows a device's cloud recordings in a list grouped by day, next to a player view, and lets the
 * user play, step through or download the chosen one. Recording data arrives through
 * java.util.Observer notifications from doUpdateCloudListThread. update() turns each notification
 * into a list for updateData, which hands it to MyAdapter to split into one header group plus one
 * group per date, newest first. Nearly every UI action is sent as a string event through
 * Observable.just(...).observeOn(mainThread) into eventObserver, whose onNext dispatches it to a
 * method on the main thread after the calling code returns. Selection lives in the shared fields
 * selectedArchive, groupIndex and childIndex, which the adapter reads to highlight a row and the
 * prev/next methods move. isPageHidden, set by onPageSelected, makes update() and both layout
 * methods do nothing while the page is off screen.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amplitude.api.Amplitude;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalin.com.tw.cameraview.CameraView;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.doUpdateCloudListThread;
import tw.com.galmevel.view.factory.DeviceViewModelFactory;
import tw.com.galmevel.view.viewmodel.RecordingFragmentViewModel;

/**
 * Acts both as a java.util.Observer of the cloud list thread and as the CameraView callback, so
 * player clicks and list notifications end up in the same event flow through eventObserver.
 */
public class RecordingListFragment extends Fragment implements Observer, CameraView.CameraViewCallback {
    /**
     * Created in onCreate for device_id. onCreateView observes it and the click handlers write to
     * it, so it must exist before the view is built.
     */
    public RecordingFragmentViewModel viewModel;

    /**
     * Set in onAttach only when the host implements RecordingFragmentCallback.
     * onClickFullscreenButton calls it without checking, so the host must implement the interface.
     */
    public RecordingFragmentCallback callback;
    public CameraView cameraView;
    public RelativeLayout cameraViewContainer;

    /**
     * Both action buttons are built in code in onCreateView, not in the layout file, and
     * updateActionButtonLayout places them again for each orientation.
     */
    public ImageView fastForwardButton;
    public ImageView downloadButton;

    public ExpandableListView camera_archive_list;
    public MyAdapter myAdapter;
    public ProgressBar loading_spinner;
    public RelativeLayout noCrContainer;
    public TextView noCrText;
    public ImageView noCrImage;
    public Button noCrButton;

    /**
     * Read from the arguments in onCreate and replaced by updateDeviceData. It goes into the
     * archive URL, the temp archive path, the download call and fire_update.
     */
    public String device_id;
    /**
     * After the swap in onCreateView or updateDeviceData, screenWidth always holds the shorter
     * side and screenHeight the longer, whatever the orientation the values were taken in.
     */
    public int screenWidth;
    public int screenHeight;
    public boolean isVertical;
    public boolean isVrMode;
    public double angleX;
    public double angleY;
    public double offset;
    /**
     * When true, the selected archive is requested with smart_ff=1 and the fast-forward icon
     * switches to its disable image. Only onClickFastForwardButton toggles it.
     */
    public boolean smartFastForward;
    public boolean isPlaying;
    /**
     * True while another page is shown. update(), showLandscapeLayout and showPortraitLayout
     * return early while it is set, so list data and layout changes are skipped for a hidden page.
     */
    public boolean isPageHidden;

    /**
     * The row the user last chose, the same object the adapter holds. Null means nothing is
     * chosen, and updateActionButtonLayout then hides both action buttons.
     */
    public JSONObject selectedArchive;
    /**
     * Set from the selection or from a row's download icon at click time, so the confirmation
     * dialog acts on that row even if the selection moves before the event runs.
     */
    public JSONObject pendingDownload;
    /**
     * Group and child position of selectedArchive in MyAdapter. getChildView compares them to
     * highlight a row, and selectPrevArchive and selectNextArchive step them.
     */
    public int groupIndex;
    public int childIndex;

    /**
     * Timestamp string of the temporary recording, taken from the view model's title. When it is
     * not empty, update() inserts a synthetic row with key temp_archive carrying it.
     */
    public String tempArchiveTimestamp;

    public String lastResumeTimestamp;
    /**
     * Milliseconds of the last showActionButtons call. hideActionButtons reads it to drop delayed
     * hides that a newer show has made stale.
     */
    public long lastActionTime;

    /**
     * Built in onAttach, which runs before onCreateView, so the events posted while the view is
     * set up find it already set.
     */
    public io.reactivex.Observer<String> eventObserver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Layout values come from the fragment arguments. Missing doubles fall back to zero and
        // missing booleans to false.
        screenWidth = getArguments().getInt("screen_width");
        screenHeight = getArguments().getInt("screen_height");
        isVertical = getArguments().getBoolean("is_vertical");
        isPlaying = true;
        smartFastForward = false;
        angleX = getArguments().getDouble("angle_x", 0);
        angleY = getArguments().getDouble("angle_y", 0);
        offset = getArguments().getDouble("offset", 0);
        isVrMode = getArguments().getBoolean("is_vr_mode", false);

        // Swaps so width holds the shorter side: a width of 1920 and height of 1080 become width
        // 1080 and height 1920, so the camera view gets the same pair in either orientation.
        if (screenHeight < screenWidth) {
            int tmp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tmp;
        }

        View view = inflater.inflate(R.layout.fragment_recording_list, null);

        cameraView = view.findViewById(R.id.recording_camera_view);
        cameraView.setVRParams(screenWidth, screenHeight, angleX, angleY, offset, isVrMode);
        cameraView.setCameraViewCallback(this);
        cameraView.setString("string_connecting", "   " + getString(R.string.Connecting) + "...");
        cameraView.setString("string_disconnect", getString(R.string.Disconnected));
        cameraView.setString("string_loading", "   " + getString(R.string.Loading) + "...");

        cameraViewContainer = view.findViewById(R.id.recording_fragment_container);

        // action buttons: fast forward
        RelativeLayout.LayoutParams ffParam = new RelativeLayout.LayoutParams(
                Utility.GetDP(getContext(), 32), Utility.GetDP(getContext(), 32));
        fastForwardButton = new ImageView(getContext());
        // Starts hidden at 32dp. updateActionButtonLayout gives it 48dp params and shows it once a
        // recorded, non-temp archive is chosen.
        fastForwardButton.setVisibility(View.GONE);
        fastForwardButton.setLayoutParams(ffParam);
        fastForwardButton.setImageResource(R.drawable.smart_ff_enable);
        fastForwardButton.setOnClickListener(this::onFastForwardClick);

        // action buttons: download
        RelativeLayout.LayoutParams dlParam = new RelativeLayout.LayoutParams(
                Utility.GetDP(getContext(), 32), Utility.GetDP(getContext(), 32));
        downloadButton = new ImageView(getContext());
        // A generated id is needed because the landscape layout places the fast-forward button
        // BELOW this button, and that RelativeLayout rule refers to a view id.
        downloadButton.setId(View.generateViewId());
        downloadButton.setVisibility(View.GONE);
        downloadButton.setLayoutParams(dlParam);
        downloadButton.setImageResource(R.drawable.ic_download);
        downloadButton.setOnClickListener(this::onDownloadClick);

        cameraViewContainer.addView(fastForwardButton);
        cameraViewContainer.addView(downloadButton);

        // list
        camera_archive_list = view.findViewById(R.id.camera_view_recording_list);
        myAdapter = new MyAdapter();
        camera_archive_list.setAdapter(myAdapter);
        // Keeps at most one group open: expanding a group different from the last expanded one
        // collapses that earlier group.
        camera_archive_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // -1 stands for no group expanded yet.
            private int lastExpandedGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {

                if (groupPosition != lastExpandedGroup) {
                    camera_archive_list.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });

        // loading spinner
        loading_spinner = view.findViewById(R.id.recording_list_spinner);

        // no cloud data
        noCrContainer = view.findViewById(R.id.no_cr_container);
        noCrImage = view.findViewById(R.id.no_cr_image);
        noCrText = view.findViewById(R.id.no_cr_text);
        noCrButton = view.findViewById(R.id.no_cr_button);
        noCrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the plan page from get_page_url in whichever app handles ACTION_VIEW for
                // that URL.
                String url = GalmevelAPI.get_page_url(getContext(), "ecpay_plan");

                Intent webView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webView);
            }
        });

        ShapeDrawable curve = Utility.getCornerBackground(getContext(), getResources().getColor(R.color.galmevel_blue), 4, Color.WHITE);
        noCrButton.setBackground(curve);

        // Registers for list notifications. onResume removes and re-adds this registration, so the
        // fragment is not registered twice.
        doUpdateCloudListThread.add_observer(this, null, null);

        // The first layout follows the is_vertical argument. Later orientation changes arrive
        // through onConfigurationChanged.
        if (isVertical == true) {
            showPortraitLayout();
        }
        else {
            showLandscapeLayout();
        }

        // Uses the view lifecycle owner, so the observer is dropped when this view is destroyed
        // and does not outlive it.
        viewModel.isTempArchive()
                .observe(getViewLifecycleOwner(), isTemp -> {
                   onTempArchiveChanged(isTemp);
                });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves callback null.
        if (context instanceof RecordingFragmentCallback) {
            callback = (RecordingFragmentCallback)context;
        }

        // The event observer is built here, before onCreateView posts its first layout events.
        createEventObserver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // device_id must be in the arguments before the view model is created, because the factory
        // takes it.
        device_id = getArguments().getString("device_id");
        viewModel = new DeviceViewModelFactory(device_id)
                .create(RecordingFragmentViewModel.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than portrait, including undefined, takes the landscape layout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            showPortraitLayout();
        else
            showLandscapeLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending list update and unregisters, so no notifications arrive while paused.
        // Each step has its own try, so a failure here still lets the player be released.
        try {
            doUpdateCloudListThread.abort_update(true);
            doUpdateCloudListThread.remove_observer(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Releases the player whenever the fragment pauses.
            cameraView.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        lastResumeTimestamp = "" + Utility.GetCurrentTimestamp();

        try {
            // Removes before adding, so the fragment ends up registered once whether or not
            // onPause removed it.
            doUpdateCloudListThread.remove_observer(this);
            doUpdateCloudListThread.add_observer(this, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPlaying() {

    }

    @Override
    public void onLongClickCameraView() {

    }

    /**
     * Position 1 is this recording page. Any other position means the user left it.
     */
    public void onPageSelected(int position) {
        try {
            if (position == 1) {
                // go to recording page
                viewModel.getTempArchiveTitle().observe(this, title -> {
                    onTempArchiveTitleChanged(title);
                });
                // Clears the list first. With two empty arrays no group is created, so old rows do
                // not show while the reload runs.
                updateData(new JSONArray(), new JSONArray());
                // show loading spinner for waiting list
                Observable.just("event_show_spinner").subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

                // Cleared so that update() and the layout methods act again on this page.
                isPageHidden = false;
                // Locks the activity to portrait while the user browses the list.
                setFullscreenOrientation(false);
                // Collapses every group and drops the selection and any pending download, so the
                // page reopens with nothing chosen and no player shown.
                for (int i = 0; i < camera_archive_list.getCount(); i++) {
                    camera_archive_list.collapseGroup(i);
                }
                selectedArchive = null;
                pendingDownload = null;
                cameraView.setVisibility(View.GONE);
            }
            else {
                // leave recording fragment page
                doUpdateCloudListThread.abort_update(false);

                isPageHidden = true;
                // hide the camera view after 0.5 second
                Observable.just("event_hide_camera_view").delay(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);

                // Leaving the page hands orientation back to the sensor.
                setFullscreenOrientation(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the temp timestamp, then asks the thread for a new list, so that update() can prepend
     * the temp row.
     */
    private void onTempArchiveTitleChanged(String title) {
        tempArchiveTimestamp = title;

        doUpdateCloudListThread.fire_update(device_id);
    }

    public static void onTempArchiveChanged(Boolean isTemp) {
        isTemp.booleanValue();
    }

    /**
     * Routed through the event stream, so the toggle runs on the main thread after the click
     * handler returns.
     */
    private void onFastForwardClick(View view) {
        Observable.just("event_click_ff_button").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    private void onDownloadClick(View view) {
        // Captures the current selection. downloadPendingArchive does nothing if that selection is
        // null.
        pendingDownload = selectedArchive;

        Observable.just("event_download_file").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    public final void downloadPendingArchive() {
        if (pendingDownload != null) {
            downloadArchiveFile(pendingDownload);
        }
    }

    /**
     * Builds the single cloud_archive group for the adapter. Entries without a from field count as
     * galmevel, and only that list is sorted newest first and passed on, so the adapter always
     * receives exactly one key, whose list may be empty.
     */
    public void updateData(JSONArray archive_list, JSONArray inspection_list) {
        HashMap<String, ArrayList<JSONObject>> hashMap = new HashMap<>();

        ArrayList<JSONObject> galmevelList = new ArrayList<>();
        ArrayList<JSONObject> inspList = new ArrayList<>();
        ArrayList<JSONObject> others = new ArrayList<>();

        // separate different archive list
        for (int i = 0; i < archive_list.length(); i++) {
            try {
                JSONObject video = archive_list.getJSONObject(i);
                // optString falls back to galmevel, so the synthetic temp row, which has no from
                // field, lands in this list.
                String from = video.optString("from", "galmevel");
                if (from.equals("galmevel")) {
                    galmevelList.add(video);
                }
                else {
                    others.add(video);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < inspection_list.length(); i++) {
            try {
                JSONObject insp = inspection_list.getJSONObject(i);
                inspList.add(insp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // sort list by time
        Collections.sort(galmevelList, (JSONObject obj1, JSONObject obj2) -> compareByTimestamp(obj1, obj2));

        // The list is sorted newest first by compareByTimestamp. Every entry needs a numeric
        // timestamp, or the sort throws NumberFormatException.
        hashMap.put("cloud_archive", galmevelList);

        // update expandable list
        ArrayList<String> names = new ArrayList<>();
        names.add("cloud_archive");

        // The adapter replaces all its groups with this one list and notifies the view.
        myAdapter.updateData(names, hashMap);
        camera_archive_list.invalidate();
    }

    public void updateDeviceData(Bundle args) {
        // The arguments are replaced for a new device and width and height are normalised as in
        // onCreateView. The layout is then reapplied with the new values.
        device_id = args.getString("device_id");
        screenWidth = args.getInt("screen_width");
        screenHeight = args.getInt("screen_height");
        isVertical = args.getBoolean("is_vertical");
        angleX = args.getDouble("angle_x", 0);
        angleY = args.getDouble("angle_y", 0);
        offset = args.getDouble("offset", 0);
        isVrMode = args.getBoolean("is_vr_mode", false);

        if (screenHeight < screenWidth) {
            int tmp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tmp;
        }
        // cameraView is null until onCreateView has run, so only an existing view receives the new
        // parameters.
        if (cameraView != null) {
            cameraView.setVRParams(screenWidth, screenHeight, angleX, angleY, offset, isVrMode);
        }

        if (isVertical == true) {
            showPortraitLayout();
        }
        else {
            showLandscapeLayout();
        }
    }

    /**
     * Both this and showTempArchiveList pass the list through updateData unchanged. The temp row,
     * when there is one, is already inside the list.
     */
    private void showCloudArchiveList(JSONArray list) {
        updateData(list, new JSONArray());
    }

    private void showTempArchiveList(JSONArray list) {
        updateData(list, new JSONArray());
    }

    /**
     * Does nothing without a selection. Otherwise it flips the mode, lays the buttons out again so
     * the icon changes, and replays the selected archive with the new smart_ff value.
     */
    public void onClickFastForwardButton() {
        if (selectedArchive != null) {
            smartFastForward = !smartFastForward;

            Observable.just("event_action_buttons_layout").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
            Observable.just("event_play_archive").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            Amplitude.getInstance().logEvent("Click_FastForward");
        }
    }

    @Override
    public void onClickNextVideoButton() {

        Observable.just("event_play_prev_archive").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    @Override
    public void onClickPrevVideoButton() {

        Observable.just("event_play_next_archive").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    /**
     * Shows the action buttons now and posts a hide for 4 seconds later. hideActionButtons skips
     * that hide if another show came within its window.
     */
    @Override
    public void onClickCameraView() {

        Observable.just("event_show_action_button").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_hide_action_button").delay(4, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    @Override
    public void onClickFullscreenButton() {
        // Passes the current orientation flag to the host. This needs callback to have been set in
        // onAttach.
        callback.onClickFullScreen(isVertical);
    }

    /**
     * Receives string events from doUpdateCloudListThread. CloudListUpdating carries list data to
     * show, while CloudListUpdated only hides the spinner and checks the empty state again.
     */
    @Override
    public void update(java.util.Observable arg0, Object data) {
        if (isPageHidden) {
            return;
        }

        // Skips the work once the activity is gone or closing, because getActivity is used below
        // to reach the UI thread.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        String event = (String)data;
        if (event.equals("CloudListUpdating")) {
            try {
                // get_archive_data_arr supplies the current list. runOnUiThread keeps adapter
                // changes on the UI thread, whatever thread sends the notification.
                JSONArray list = doUpdateCloudListThread.get_archive_data_arr();

                // A temp timestamp adds a synthetic row with key temp_archive. updateData then
                // sorts it among the others by that timestamp, so the value must be numeric.
                if (tempArchiveTimestamp.isEmpty() == false) {
                    JSONArray newList = new JSONArray();
                    JSONObject temp = new JSONObject();
                    temp.put("timestamp", tempArchiveTimestamp);
                    temp.put("key", "temp_archive");
                    newList.put(temp);

                    for (int i = 0; i < list.length(); i++) {
                        newList.put(list.getJSONObject(i));
                    }

                    getActivity().runOnUiThread(() -> {
                        showTempArchiveList(newList);
                    });
                }
                else {

                    getActivity().runOnUiThread(() -> {
                        showCloudArchiveList(list);
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event.equals("CloudListUpdated")) {

            Observable.just("event_hide_spinner").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            Observable.just("event_update_finished").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
        }
    }

    /**
     * Landscape hides the list, makes the player full screen and puts both action buttons at the
     * right edge, then posts a hide for them 4 seconds later. It sets isVertical before posting,
     * because every handler it triggers reads that flag.
     */
    public final void showLandscapeLayout() {
        if (isPageHidden) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        int topMargin = Utility.GetDP(getContext(), 40);
        int bottomMargin = Utility.GetDP(getContext(), 28);

        int downloadMargin = Utility.GetDP(getContext(), 12);
        isVertical = false;

        Observable.just("event_camera_view_visible").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_listview_visible").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_action_buttons_layout").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_hide_action_button").delay(4, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    /**
     * The portrait counterpart of showLandscapeLayout: the list shows, the player fits the width,
     * and only the fast-forward button can appear.
     */
    public final void showPortraitLayout() {
        if (isPageHidden) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        int topMargin = Utility.GetDP(getContext(), 8);

        isVertical = true;

        Observable.just("event_camera_view_visible").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_listview_visible").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_action_buttons_layout").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_hide_action_button").delay(4, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    /**
     * Orders newest first: timestamps 200 and 100 give -1, so 200 sorts ahead. A missing timestamp
     * makes optString return an empty string, and Long.parseLong then throws
     * NumberFormatException.
     */
    public static int compareByTimestamp(JSONObject obj1, JSONObject obj2) {
        long time1 = Long.parseLong(obj1.optString("timestamp"));
        long time2 = Long.parseLong(obj2.optString("timestamp"));

        if (time1 == time2)
            return 0;

        return (time1 > time2) ? -1 : 1;
    }

    /**
     * Hides the player and the fast-forward button and stops playback. The download button keeps
     * its current visibility.
     */
    public final void hideCameraView() {
        cameraView.setVisibility(View.GONE);
        fastForwardButton.setVisibility(View.GONE);
        cameraView.stop();
    }

    /**
     * Replays the selection with the current smartFastForward value. A null selection is ignored.
     */
    public final void playSelectedArchive() {
        if (selectedArchive != null) {
            playArchive(selectedArchive, smartFastForward);
        }
    }

    /**
     * Builds the download URL from device_id and the entry's id and from fields, then starts
     * playback offset to the entry's timestamp.
     */
    public final void playArchive(JSONObject json, boolean smartFastForward) {
        String archive_id = json.optString("id");
        String from = json.optString("from");
        String url = GalmevelAPI.get_restful_api_url("devices/" + device_id + "/archives/download");
        // For id a1, from galmevel and smart mode, this appends
        // &archive_id=a1&scope=CloudArchives&from=galmevel&smart_ff=1.
        url += String.format("&archive_id=%s&scope=CloudArchives&from=%s&smart_ff=%s", archive_id, from, smartFastForward ? "1" : "0");

        String meta = json.optString("image", "");
        meta = json.optString("meta", "");

        cameraView.setVisibility(View.VISIBLE);
        cameraView.enableNextVideoButton();

        // timestamp must parse as a long. Otherwise NumberFormatException is thrown before
        // playback starts.
        long timestamp = Long.parseLong(json.optString("timestamp"));
        cameraView.setTimeOffset(timestamp);

        // Smart mode uses the five-argument call with its last flag true, and retries with the
        // three-argument call if that throws. In both branches, meta is passed only when it is
        // non-empty, and null otherwise.
        if (smartFastForward) {
            try {
                cameraView.playArchive(UserData.get_api_key(), url, false, (meta.isEmpty()) ? null : json.optString("meta", ""), true);
            } catch (Exception e) {
                cameraView.playArchive(UserData.get_api_key(), url, false);
                e.printStackTrace();
            }
        }
        else {
            cameraView.playArchive(UserData.get_api_key(), url, true, (meta.isEmpty()) ? null : json.optString("meta", ""), false);
        }

        Amplitude.getInstance().logEvent("Play_Cloud_Archive");

        isPlaying = true;
    }

    /**
     * A missing or non-numeric temp timestamp falls back to an offset of zero, so playback still
     * starts.
     */
    public final void playTempArchive() {
        try {
            cameraView.setTimeOffset(Long.parseLong(tempArchiveTimestamp));
        } catch (Exception e) {
            e.printStackTrace();
            cameraView.setTimeOffset(0);
        }
        // The temp recording is addressed by the temp_archive: prefix plus device_id, not by a
        // download URL.
        cameraView.playArchive(UserData.get_api_key(), "temp_archive:" + device_id, true);
    }

    /**
     * Expects selectedArchive to be set, since toString is called on it. Temp rows play through
     * playTempArchive and switch the view model to temp mode. Other rows play through
     * playSelectedArchive. In both cases orientation is handed to the sensor and the buttons are
     * laid out again.
     */
    public void onClickArchiveFile() {
        Timber.d("!! onClickArchiveFile: " + selectedArchive.toString());

        setFullscreenOrientation(true);
        if (selectedArchive.optString("key").equals("temp_archive")) {
            Observable.just("event_play_temp_archive").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            Observable.just("event_action_buttons_layout").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            // isTempArchive must be true here, because showActionButtons reads it to keep the
            // buttons hidden for the temp row.
            viewModel.setIsArchive(false);
            viewModel.setIsTempArchive(true);
        }
        else {
            viewModel.setIsArchive(true);
            viewModel.setIsTempArchive(false);

            Observable.just("event_play_archive").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            Observable.just("event_action_buttons_layout").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
        }

    }

    /**
     * Moves toward newer recordings, since the list is newest first. Group 0 is the header and has
     * no children, so group 1 child 0 is the newest row, and from there only a toast is shown.
     * Example: group 2 child 0 moves to the last child of group 1.
     */
    public final void selectPrevArchive() {
        int tmp = childIndex - 1;
        if (tmp < 0) {
            if (groupIndex == 1) {
                Toast.makeText(getContext(), getString(R.string.LatestRecording), Toast.LENGTH_SHORT).show();
                return;
            }
            groupIndex = groupIndex - 1;
            childIndex = myAdapter.getChildrenCount(groupIndex) - 1;
        }
        else {
            childIndex = tmp;
        }
        // The events below play the new row and redraw the list so the highlight moves.
        selectedArchive = (JSONObject)myAdapter.getChild(groupIndex, childIndex);

        if (selectedArchive != null) {
            Observable.just("event_select_archive_file").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            Observable.just("event_update_delected_item").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
        }
    }

    /**
     * Moves toward older recordings. From the last child of a group it goes to child 0 of the next
     * group: group 1 with 3 children, at child 2, moves to group 2 child 0.
     */
    public final void selectNextArchive() {
        int count = myAdapter.getChildrenCount(groupIndex);
        if (childIndex + 1 >= count) {
            // the last group holds the earliest recordings
            if (groupIndex >= myAdapter.getGroupCount() - 1) {
                Toast.makeText(getContext(), getString(R.string.EarliestRecording), Toast.LENGTH_SHORT).show();
                return;
            }
            groupIndex = groupIndex + 1;
            childIndex = 0;
        }
        else {
            childIndex = childIndex + 1;
        }

        selectedArchive = (JSONObject) myAdapter.getChild(groupIndex, childIndex);

        Observable.just("event_select_archive_file").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

        Observable.just("event_update_delected_item").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
    }

    /**
     * Zero groups means updateData found no entries, because empty lists create no group. In that
     * case the no-recording views show.
     */
    public final void updateEmptyState() {
        if (myAdapter.getGroupCount() == 0) {
            Observable.just("event_no_cr").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
        }
        else {
            Observable.just("event_has_cr").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
        }
    }

    /**
     * true hands orientation to the sensor, and false locks the activity to portrait.
     */
    public final void setFullscreenOrientation(boolean fullscreen) {
        if (fullscreen)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Skips a delayed hide if the buttons were shown again within 2800 ms. Example: taps at 0 and
     * 2000 ms post hides for 4000 and 6000 ms. At 4000 the gap is 2000, so it returns; at 6000 the
     * gap is 4000, so both buttons fade out over 500 ms.
     */
    public final void hideActionButtons() {
        if (Utility.GetCurrentTimestampInMS() - lastActionTime < 2800L) {
            return;
        }
        Utility.fadeOutAndHideView(downloadButton, 500);
        Utility.fadeOutAndHideView(fastForwardButton, 500);
        cameraView.hidePlayButton();
    }

    /**
     * Records the time first, so pending hides see it even when the temp row keeps the buttons
     * hidden. It unboxes isTempArchive, so that LiveData must already hold a value. Portrait shows
     * only fast forward, and landscape shows both buttons.
     */
    public final void showActionButtons() {
        lastActionTime = Utility.GetCurrentTimestampInMS();
        if ((Boolean)viewModel.isTempArchive().getValue()) {
            return;
        }

        if (isVertical) {
            fastForwardButton.setVisibility(View.VISIBLE);
        }
        else {
            downloadButton.setVisibility(View.VISIBLE);
            fastForwardButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the visible rows, so getChildView reads groupIndex and childIndex again and moves
     * the highlight.
     */
    public final void refreshList() {
        camera_archive_list.invalidateViews();
    }

    /**
     * Hides the no-recording container and each of its parts together with it.
     */
    public final void hideNoCrViews() {
        noCrContainer.setVisibility(View.GONE);
        noCrImage.setVisibility(View.GONE);
        noCrText.setVisibility(View.GONE);
        noCrButton.setVisibility(View.GONE);
    }

    public final void showNoCrViews() {
        noCrContainer.setVisibility(View.VISIBLE);
        noCrImage.setVisibility(View.VISIBLE);
        noCrText.setVisibility(View.VISIBLE);
        noCrButton.setVisibility(View.VISIBLE);
    }

    public final void hideSpinner() {
        loading_spinner.setVisibility(View.GONE);
    }

    public final void showSpinner() {
        loading_spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each event string to one method and ignores unknown strings. onSubscribe, onError and
     * onComplete do nothing, and this single instance serves every Observable.just call in the
     * fragment.
     */
    public final void createEventObserver() {
        eventObserver = new io.reactivex.Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                if (s.equals("event_play_archive")) {
                    playSelectedArchive();
                }
                else if (s.equals("event_hide_camera_view")) {
                    hideCameraView();
                }
                else if (s.equals("event_camera_view_visible")) {
                    updateCameraViewSize();
                }
                else if (s.equals("event_listview_visible")) {
                    updateListVisibility();
                }
                else if (s.equals("event_action_buttons_layout")) {
                    updateActionButtonLayout();
                }
                else if (s.equals("event_download_file")) {
                    downloadPendingArchive();
                }
                else if (s.equals("event_click_ff_button")) {
                    onClickFastForwardButton();
                }
                else if (s.equals("event_hide_action_button")) {
                    hideActionButtons();
                }
                else if (s.equals("event_show_action_button")) {
                    showActionButtons();
                } else if (s.equals("event_select_archive_file")) {
                    onClickArchiveFile();
                } else if (s.equals("event_play_next_archive")) {
                    selectNextArchive();
                } else if (s.equals("event_play_prev_archive")) {
                    selectPrevArchive();
                } else if (s.equals("event_update_delected_item")) {
                    refreshList();
                } else if (s.equals("event_show_spinner")) {
                    showSpinner();
                } else if (s.equals("event_hide_spinner")) {
                    hideSpinner();
                } else if (s.equals("event_update_finished")) {
                    updateEmptyState();
                } else if (s.equals("event_no_cr")) {
                    showNoCrViews();
                } else if (s.equals("event_has_cr")) {
                    hideNoCrViews();
                } else if (s.equals("event_play_temp_archive")) {
                    playTempArchive();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Asks before downloading. Yes passes device_id and the entry to do_download_cr_archive and
     * shows a toast, and No only closes the dialog. If building the dialog fails, an error toast
     * shows instead.
     */
    public void downloadArchiveFile(JSONObject json) {
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
            ad.setMessage(getString(R.string.DownloadVideo));
            ad.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        Utility.do_download_cr_archive(getContext(), device_id, json);
                        Toast.makeText(getContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Logged after the try, so it is recorded even when the download call threw.
                    Amplitude.getInstance().logEvent("Download_Cloud_Archive");
                }
            });
            ad.setNegativeButton(R.string.No, null);
            ad.show();

        }
        catch (Exception e)
        {
            Log.e("warning", "RecordingListFragment::downloadArchiveFile exception");
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.oops_something_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The list shows only in portrait. In landscape the player takes the screen.
     */
    public final void updateListVisibility() {
        if (isVertical) {
            camera_archive_list.setVisibility(View.VISIBLE);
        }
        else {
            camera_archive_list.setVisibility(View.GONE);
        }
    }

    /**
     * Portrait fits the player to the normalised width and height, and landscape switches it to
     * full screen.
     */
    public final void updateCameraViewSize() {
        if (cameraView == null)
            return;

        if (isVertical == true) {
            cameraView.fitWidth(screenWidth, screenHeight);
        }
        else {
            cameraView.fullscreen();
        }
    }

    /**
     * No selection or the temp row hides both buttons. Portrait pins fast forward at 48dp to the
     * bottom right of the camera view and keeps download hidden. Landscape centres download on the
     * right edge with fast forward below it.
     */
    public final void updateActionButtonLayout() {
        if (getContext() == null) {
            return;
        }

        Timber.d("selected file:" + ((selectedArchive == null) ? "null" : selectedArchive.toString()));

        if (isVertical) {
            if (selectedArchive == null || (selectedArchive.optString("key", "").equals("temp_archive"))) {
                downloadButton.setVisibility(View.GONE);
                fastForwardButton.setVisibility(View.GONE);
            }
            else {
                downloadButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utility.GetDP(getContext(), 48),
                        Utility.GetDP(getContext(), 48));
                param.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.recording_camera_view);
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param.bottomMargin = Utility.GetPX(getContext(), 56);
                param.setMarginEnd(Utility.GetPX(getContext(), 16));
                fastForwardButton.setLayoutParams(param);

                fastForwardButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (selectedArchive == null || selectedArchive.optString("key", "").equals("temp_archive")) {
                downloadButton.setVisibility(View.GONE);
                fastForwardButton.setVisibility(View.GONE);
            }
            else {
                {
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utility.GetDP(getContext(), 48),
                            Utility.GetDP(getContext(), 48));
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.setMarginEnd(Utility.GetPX(getContext(), 16));
                    param.bottomMargin = 0;
                    downloadButton.setLayoutParams(param);

                    downloadButton.setVisibility(View.VISIBLE);
                }

                {
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(Utility.GetDP(getContext(), 48),
                            Utility.GetDP(getContext(), 48));
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.addRule(RelativeLayout.BELOW, downloadButton.getId());
                    param.setMarginEnd(Utility.GetPX(getContext(), 16));
                    param.topMargin = Utility.GetPX(getContext(), 16);
                    fastForwardButton.setLayoutParams(param);

                    fastForwardButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // The icon follows the current mode, so it is set on every layout pass after the mode
        // flips.
        if (smartFastForward) {
            fastForwardButton.setImageResource(R.drawable.smart_ff_disable);
        }
        else {
            fastForwardButton.setImageResource(R.drawable.smart_ff_enable);
        }
    }

    /**
     * Implemented by the host activity to handle the player's full-screen button. The argument is
     * the fragment's current isVertical value.
     */
    public interface RecordingFragmentCallback {
        void onClickFullScreen(boolean is_portrait_mode);
    }

    /**
     * Keeps groups in display order in groupKeys and each group's rows in groupedChildren.
     * updateData adds a header key group_<name> with an empty list, then one key <name>-yyyy-MM-dd
     * per date, so group 0 is the header and the date groups start at 1.
     */
    public class MyAdapter extends BaseExpandableListAdapter {

        public ArrayList<String> groupKeys = new ArrayList<>();
        public HashMap<String, ArrayList<JSONObject>> groupedChildren = new HashMap<>();

        /**
         * Appends each item to the group for its date and adds the key the first time that date is
         * seen, so groups follow the order of the list, newest date first for a list sorted newest
         * first. A parse error in any item stops grouping the items after it, because the try
         * wraps the whole loop.
         */
        public final void groupItems(String key, ArrayList<JSONObject> list) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject item = list.get(i);
                    // The key is the name, a dash, then the yyyy-MM-dd date of the item's
                    // timestamp, for example cloud_archive-yyyy-MM-dd.
                    String timestamp = Utility.get_formatted_text(Long.parseLong(item.getString("timestamp")), "yyyy-MM-dd");
                    String groupKey = getGroupKey(key, timestamp);

                    if (groupKeys.contains(groupKey)) {
                        if (groupedChildren.containsKey(groupKey)) {
                            groupedChildren.get(groupKey).add(item);
                        }
                        else {
                            ArrayList<JSONObject> jsonList = new ArrayList<>();
                            jsonList.add(item);

                            groupedChildren.put(groupKey, jsonList);
                        }
                    }
                    else {
                        groupKeys.add(groupKey);

                        ArrayList<JSONObject> jsonList = new ArrayList<>();
                        jsonList.add(item);
                        groupedChildren.put(groupKey, jsonList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getGroupKey(String name, String key) {
            return name + "-" + key;
        }

        /**
         * A null map leaves the old data in place. Otherwise every group is rebuilt, and a key
         * with an empty list adds nothing, so empty input ends with zero groups. Each key must
         * have a list in the map, because size() is called on it.
         */
        public void updateData(ArrayList<String> keys, HashMap<String, ArrayList<JSONObject>> jsonGroups) {
            if (jsonGroups == null) {
                return;
            }

            groupKeys.clear();
            groupedChildren.clear();
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                ArrayList<JSONObject> jsons = jsonGroups.get(key);
                if (jsons.size() > 0) {
                    String groupKey = "group_" + key;
                    groupKeys.add("group_" + key);
                    groupedChildren.put(groupKey, new ArrayList<>());
                    groupItems(key, jsons);
                }
            }

            // Sorts each group newest first by timestamp, with a missing timestamp counting as 0.
            for (int i = 0; i < groupKeys.size(); i++) {
                ArrayList<JSONObject> jsonObjects = groupedChildren.get(groupKeys.get(i));
                if (jsonObjects != null && jsonObjects.size() > 0) {
                    Collections.sort(jsonObjects, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            try {
                                long timestamp1 = Long.parseLong(o1.optString("timestamp", "0"));
                                long timestamp2 = Long.parseLong(o2.optString("timestamp", "0"));
                                return (timestamp2 > timestamp1) ? 1 : -1;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                }
            }

            // Tells the list view to redraw with the new groups.
            this.notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return groupKeys.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the last group count as zero children.
            if (groupKeys.size() <= groupPosition) {
                return 0;
            }

            return groupedChildren.get(groupKeys.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupKeys.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupKeys.size() < groupPosition)
                return null;
            return groupedChildren.get(groupKeys.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id: group 2, child 5 gives 200005. Ids stay distinct
            // while a group has fewer than 100000 children.
            return groupPosition * 100000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Header keys start with group and show a title chosen by the name inside them, and an
         * unknown name gives a blank TextView. Date keys are split on dashes, so
         * cloud_archive-yyyy-MM-dd yields year, month and day at positions 1 to 3, which are
         * formatted again as yyyy-MM-dd, or shown as unknown date if parsing fails. A new TextView
         * is built on every call.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String tableName = (String) getGroup(groupPosition);
            if (tableName.startsWith("group")) {
                TextView textView = new TextView(getContext());
                textView.setTextColor(getResources().getColor(R.color.galmevel_blue));
                textView.setTextSize(20.0F);
                textView.setPadding(Utility.GetDP(getContext(), 16), 0, 0, 0);
                textView.setHeight(Utility.GetDP((getContext()), 48));
                textView.setGravity(Gravity.CENTER_VERTICAL);

                String title = "";
                if (tableName.contains("cloud_archive")) {
                    title += getString(R.string.galmevel_cr);
                }
                else if (tableName.contains("local_archive")) {
                    title += getString(R.string.galmevel_local);
                }
                else if (tableName.contains("boxe_archive")) {
                    title += getString(R.string.galmevel_boxe);
                }
                else {
                    Log.e("FileListFrag", "Get unknown file list!");
                    return new TextView(getContext());
                }

                textView.setText(title);
                return textView;
            }

            TextView dateText = new TextView(getContext());
            dateText.setTextColor(getResources().getColor(R.color.darker_grey));
            dateText.setTextSize(16.0F);
            dateText.setHeight(Utility.GetDP(getContext(), 48));
            dateText.setGravity(Gravity.CENTER_VERTICAL);
            dateText.setPadding(Utility.GetDP(getContext(), 16), 0, 0, 0);

            String key = (String)getGroup(groupPosition);
            try {
                String[] splits = key.split("-");
                int year = Integer.parseInt(splits[1]);
                int month = Integer.parseInt(splits[2]);
                int day = Integer.parseInt(splits[3]);

                Calendar calendar = Calendar.getInstance();
                // Calendar months start at 0, which is why one is subtracted from month.
                calendar.set(year, month - 1, day);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                tableName = format.format(calendar.getTime());
                dateText.setText(tableName);
            } catch (Exception e) {
                e.printStackTrace();
                dateText.setText("unknown date");
            }

            return dateText;
        }

        /**
         * Takes the row view and its ViewHolder from the tag when the view is recycled. Each bind
         * sets the click handlers, the highlight for the row at groupIndex and childIndex, a start
         * label for entries whose data contains patching, the time as HH:mm:ss a, and a download
         * action for every row except the temp row.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
            }
            else {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.view_recording_list, parent, false);
                ViewHolder.setContainerView(holder, convertView.findViewById(R.id.cr_list_container));
                ViewHolder.setIconView(holder, convertView.findViewById(R.id.cr_list_icon));
                ViewHolder.setContentView(holder, convertView.findViewById(R.id.cr_list_content));
                ViewHolder.setActionView(holder, convertView.findViewById(R.id.cr_list_action));
                ViewHolder.setStartView(holder, convertView.findViewById(R.id.cr_list_start));
                convertView.setTag(holder);
            }

            JSONObject json = (JSONObject)getChild(groupPosition, childPosition);
            ViewHolder.getContainerView(holder).setBackgroundColor(getResources().getColor(R.color.lightest_grey));
            ViewHolder.getContainerView(holder).setOnClickListener((View view) -> {
                selectChild(groupPosition, childPosition, json, view);
            });

            // Reset before the branches, because a recycled row still carries the state of the
            // entry it last showed.
            ViewHolder.getStartView(holder).setVisibility(View.GONE);

            // highlight the selected item
            if (childPosition == childIndex && groupPosition == groupIndex) {
                if (json.optString("key").equals("temp_archive")) {
                    ViewHolder.getIconView(holder).setImageResource(R.drawable.ic_replay_blue);
                    ViewHolder.getContentView(holder).setTextColor(getResources().getColor(R.color.galmevel_blue));
                }
                else {
                    ViewHolder.getIconView(holder).setImageResource(R.drawable.ic_movie_blue);
                    ViewHolder.getContentView(holder).setTextColor(getResources().getColor(R.color.galmevel_blue));
                }

                if (json.optString("data").contains("patching")) {
                    ViewHolder.getStartView(holder).setVisibility(View.VISIBLE);
                    ViewHolder.getStartView(holder).setTextColor(getResources().getColor(R.color.galmevel_blue));
                }
            }
            else {
                if (json.optString("key").equals("temp_archive")) {
                    ViewHolder.getIconView(holder).setImageResource(R.drawable.ic_replay_grey);
                }
                else {
                    ViewHolder.getIconView(holder).setImageResource(R.drawable.ic_movie);
                }

                ViewHolder.getContentView(holder).setTextColor(getResources().getColor(R.color.grey));

                if (json.optString("data").contains("patching")) {
                    ViewHolder.getStartView(holder).setVisibility(View.VISIBLE);
                    ViewHolder.getStartView(holder).setTextColor(getResources().getColor(R.color.grey));
                }
            }

            // timestamp must parse as a long, or binding the row throws.
            long timestamp = Long.parseLong(json.optString("timestamp"));

            ViewHolder.getContentView(holder).setText(Utility.get_formatted_text(timestamp, "HH:mm:ss a"));
            if (json.optString("key").equals("temp_archive")) {
                // INVISIBLE instead of GONE keeps the space of the action icon, so temp rows line
                // up with the download rows.
                ViewHolder.getActionView(holder).setVisibility(View.INVISIBLE);
            }
            else {
                ViewHolder.getActionView(holder).setVisibility(View.VISIBLE);
                ViewHolder.getActionView(holder).setImageResource(R.drawable.ic_cloud_download);
                ViewHolder.getActionView(holder).setOnClickListener((View view) -> {
                    downloadChild(json, view);
                });
            }

            return convertView;
        }

        // the archive item is clickable
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children of header groups, whose keys start with group, are not selectable, and
            // children of date groups are.
            String tableName = (String)getGroup(groupPosition);

            return !(tableName.startsWith("group"));
        }

        /**
         * Stores the position and the entry in the fragment's shared fields, then posts events
         * that play the entry and redraw the highlight.
         */
        private void selectChild(int groupPosition, int childPosition, JSONObject json, View view) {
            // update global data
            groupIndex = groupPosition;
            childIndex = childPosition;
            selectedArchive = json;

            Observable.just("event_select_archive_file").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);

            Observable.just("event_update_delected_item").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(eventObserver);
        }

        /**
         * Targets this row directly, not the current selection. The confirmation dialog then opens
         * on the main thread.
         */
        private void downloadChild(JSONObject json, View view) {
            pendingDownload = json;

            Observable.just("event_download_file").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }

        /**
         * Caches a row's views, so a recycled row skips findViewById. The static accessors only
         * read and write these fields.
         */
        public class ViewHolder {
            public RelativeLayout container;
            public ImageView icon;
            public ImageView action;
            public TextView content;
            public TextView start;

            public static ImageView getActionView(ViewHolder viewHolder) {
                return viewHolder.action;
            }

            public static ImageView getIconView(ViewHolder viewHolder) {
                return viewHolder.icon;
            }

            public static RelativeLayout getContainerView(ViewHolder viewHolder) {
                return viewHolder.container;
            }

            public static void setIconView(ViewHolder viewHolder, ImageView view) {
                viewHolder.icon = view;
            }

            public static TextView getStartView(ViewHolder viewHolder) {
                return viewHolder.start;
            }

            public static void setContainerView(ViewHolder viewHolder, RelativeLayout view) {
                viewHolder.container = view;
            }

            public static TextView getContentView(ViewHolder viewHolder) {
                return viewHolder.content;
            }

            public static void setActionView(ViewHolder viewHolder, ImageView view) {
                viewHolder.action = view;
            }

            public static void setStartView(ViewHolder viewHolder, TextView view) {
                viewHolder.start = view;
            }

            public static void setContentView(ViewHolder viewHolder, TextView view) {
                viewHolder.content = view;
            }
        }
    }
}
