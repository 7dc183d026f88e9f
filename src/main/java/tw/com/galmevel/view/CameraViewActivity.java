/*
 * One camera's screen, with a live view and a list of cloud or local archives below it. Tabs
 * switch between live view, cloud list and local list. Picking a list row posts a message to the
 * main-thread handler, which stops the live view and plays that archive in an ArchivePlayer placed
 * in the same container. Background list threads notify through update and the same handler, so
 * list and view changes happen on the main thread. The device's extras decide what is shown: a
 * device with cloud archives only has no live view, and an inactive device has no archive tabs.
 */
package tw.com.galmevel.view;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

import privalin.com.tw.cameraview.CameraView;
import privalin.com.tw.cameraview.PlainModelOnTouchListener;
import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.util.Const;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * The older camera screen (model "4"), started by DeviceViewActivity.startCameraViewActivity:
 * the live view on top, below it the cloud or local archive list; a picked archive plays in an
 * ArchivePlayer in place of the live view. A deleted device ("cloud_archive_only") shows only
 * its cloud archives, an inactive one only its live view.
 */
public class CameraViewActivity extends DialogActivity implements CameraView.CameraViewCallback, Observer {

    /** ArchivePlayer's and ArchiveExpandableList's messages, and the list threads' updates. */
    public static final int MSG_FULLSCREEN = 3, MSG_ARCHIVE_SELECTED = 5, MSG_CONTROLS_SHOWN = 6,
            MSG_CONTROLS_HIDDEN = 7, MSG_LIST_UPDATED = 20;

    public SimpleNavigationBar navigationBar;
    public CameraView cameraView;
    public RelativeLayout playerContainer;
    public FrameLayout archiveContainer;
    public View tabs;
    public TextView liveTab, cloudTab, localTab;
    public ArchivePlayer archivePlayer;
    public ArchiveExpandableList archiveList;
    public ArchiveViewAdapter archiveAdapter;

    public String deviceId;
    public String deviceName;
    public boolean active;
    public boolean cloudArchiveOnly;
    public boolean cloudScope = true;
    public boolean showingLive;
    public Bitmap snapshot;
    public int screenWidth, screenHeight;

    /**
     * Bound to the main looper so background senders can post here. Messages arriving after finish
     * are dropped, so they don't touch views being torn down.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing())
                return;
            switch (msg.what) {
                case MSG_FULLSCREEN:
                    toggleFullScreen();
                    break;
                case MSG_ARCHIVE_SELECTED:
                    playArchive(msg.getData().getString("tag"));
                    break;
                case MSG_CONTROLS_SHOWN:
                    navigationBar.show();
                    break;
                case MSG_CONTROLS_HIDDEN:
                    navigationBar.hide();
                    break;
                case MSG_LIST_UPDATED:
                    refreshList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, since they are read without a null check.
        deviceId = extras.getString("device_id");
        deviceName = extras.getString("device_name");
        active = extras.getBoolean("active", true);
        cloudArchiveOnly = extras.getBoolean("cloud_archive_only", false);
        byte[] bytes = extras.getByteArray("snapshot");
        if (bytes != null)
            snapshot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        navigationBar = findViewById(R.id.camera_view_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(deviceName);
        navigationBar.enableBackButton();

        playerContainer = findViewById(R.id.camera_view_player);
        archiveContainer = findViewById(R.id.camera_view_archives);
        tabs = findViewById(R.id.camera_view_tabs);
        liveTab = findViewById(R.id.camera_view_live_tab);
        cloudTab = findViewById(R.id.camera_view_cloud_tab);
        localTab = findViewById(R.id.camera_view_local_tab);
        liveTab.setOnClickListener(v -> goLive());
        cloudTab.setOnClickListener(v -> showArchives(true));
        localTab.setOnClickListener(v -> showArchives(false));

        // The device info can be null. sphereParams then returns an empty object, the view
        // parameters default to 0, and vr is false.
        JSONObject info = Utility.get_device_info(deviceId, false);
        boolean vr = info != null && info.optString("sphere_available").equals("1");
        JSONObject sphere = sphereParams(info);
        cameraView = findViewById(R.id.camera_view_live);
        cameraView.setVRParams(screenWidth, screenHeight, sphere.optDouble("x", 0), sphere.optDouble("y", 0),
                sphere.optDouble("offset", 0), vr);
        cameraView.setString(CameraView.STRING_CONNECTING, "   " + getString(R.string.Connecting) + "...");
        cameraView.setString(CameraView.STRING_DISCONNECT, getString(R.string.Disconnected));
        cameraView.setString(CameraView.STRING_LOADING, "   " + getString(R.string.Loading) + "...");
        cameraView.setCameraViewCallback(this);
        cameraView.hideCurrentTime();
        cameraView.disableFullScreenButton();
        cameraView.disableNextVideoButton();
        cameraView.fitWidth(screenWidth, screenHeight);

        if (cloudArchiveOnly) {
            liveTab.setVisibility(View.GONE);
            localTab.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
        }
        // For an inactive device, showArchives is never called, so archiveList and archivePlayer
        // stay null. That is why later code checks archivePlayer before using it.
        if (!active) {
            cloudTab.setVisibility(View.GONE);
            localTab.setVisibility(View.GONE);
        } else {
            showArchives(true);
        }
        // onResume reads this flag, so live playback starts after onCreate unless the device has
        // cloud archives only.
        showingLive = !cloudArchiveOnly;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showingLive)
            goLive();
    }

    @Override
    protected void onPause() {
        // The live stream and any archive playback stop while the screen is hidden. onResume
        // restarts live only if it was showing when the screen was left.
        cameraView.release();
        if (archivePlayer != null)
            archivePlayer.closePlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches from both list threads so they stop notifying an activity that is gone.
        doUpdateCloudListThread.remove_observer(this);
        doUpdateLocalListThread.remove_observer(this);
        if (archivePlayer != null)
            archivePlayer.release();
        super.onDestroy();
    }

    /** The live view takes the top again; a playing archive stops. */
    public void goLive() {
        showingLive = true;
        if (archivePlayer != null) {
            archivePlayer.closePlayer();
            archivePlayer.setVisibility(View.GONE);
        }
        cameraView.setVisibility(View.VISIBLE);
        if (snapshot != null)
            cameraView.setPreviewImage(snapshot);
        // The snapshot passed in the intent, if any, is set as the preview, so something shows
        // while playLive connects.
        cameraView.showPreviewImage();
        cameraView.playLive(UserData.get_api_key(), deviceId);
    }

    /** A new list and player for the scope; the scope's list thread fills the list. */
    public void showArchives(boolean cloud) {
        cloudScope = cloud;
        // Detaches from both threads first, so only the newly chosen scope's thread will call
        // update.
        doUpdateCloudListThread.remove_observer(this);
        doUpdateLocalListThread.remove_observer(this);
        if (archivePlayer != null) {
            // The old player is released and removed, so playerContainer never holds more than one
            // ArchivePlayer.
            archivePlayer.release();
            playerContainer.removeView(archivePlayer);
        }
        cloudTab.setSelected(cloud);
        localTab.setSelected(!cloud);

        archiveList = new ArchiveExpandableList(this, handler);
        if (cloud) {
            // cloud archives come grouped by source title, then by date
            MultiLevelArchiveViewAdapter multiLevel = new MultiLevelArchiveViewAdapter(this, deviceId, true);
            multiLevel.setChildNodeListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Child clicks go to the list, which is built with the same handler and leads
                    // to MSG_ARCHIVE_SELECTED and playArchive.
                    archiveList.handleChildClick(v);
                    return true;
                }
            });
            archiveAdapter = multiLevel;
            // Filled first with the thread's current data, so the list shows something before
            // fire_update finishes.
            archiveAdapter.setData(doUpdateCloudListThread.get_archive_data());
        } else {
            archiveAdapter = new ArchiveViewAdapter(this, deviceId, false);
            archiveAdapter.setData(doUpdateLocalListThread.get_archive_data());
        }
        archiveList.setAdapter(archiveAdapter);
        archiveContainer.removeAllViews();
        archiveContainer.addView(archiveList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // ArchivePlayer's "local" mode plays the service's download URL (with smart fast-forward);
        // otherwise it plays from the camera itself.
        archivePlayer = new ArchivePlayer(this, screenWidth, screenHeight, handler, cloud);
        archivePlayer.setArchiveViews(archiveList, archiveAdapter);
        archivePlayer.setOnTouchListener(new PlainModelOnTouchListener(this, archivePlayer, new double[]{0, 0, 0}, screenWidth, screenHeight));
        archivePlayer.setVisibility(View.GONE);
        // The player takes half the screen height and stays hidden until playArchive shows it.
        playerContainer.addView(archivePlayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenHeight / 2));

        if (cloud) {
            // Registers before firing the update, so the result of this request reaches update.
            doUpdateCloudListThread.add_observer(this, deviceId, "");
            doUpdateCloudListThread.fire_update(deviceId);
        } else {
            doUpdateLocalListThread.add_observer(this, deviceId, "");
            doUpdateLocalListThread.fire_update(deviceId);
        }
    }

    /** The list threads call this on their own thread. */
    @Override
    public void update(Observable o, Object tag) {
        // update runs on a list thread, so only a message is sent; refreshList then touches the
        // adapter on the main thread.
        handler.sendEmptyMessage(MSG_LIST_UPDATED);
    }

    public void refreshList() {
        if (archiveAdapter == null)
            return;
        // cloudScope picks which thread's data to read, so a late notice after switching tabs
        // still loads the list now on screen.
        archiveAdapter.setData(cloudScope ? doUpdateCloudListThread.get_archive_data() : doUpdateLocalListThread.get_archive_data());
        archiveAdapter.notifyDataSetChanged();
    }

    /**
     * Plays the picked archive: a cloud archive through the service's download URL; a local one
     * from the camera when it is reachable on the LAN, else through the service.
     */
    public void playArchive(String archiveId) {
        if (archiveId == null || archivePlayer == null)
            return;
        JSONObject info = Utility.get_device_info(deviceId, false);
        String url = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/archives/download");
        if (cloudScope) {
            // the multi-level list tags a row "id@source title"
            String[] parts = archiveId.split("@");
            JSONObject archive = doUpdateCloudListThread.query_archive_info(parts[0]);
            url = url + "&archive_id=" + parts[0] + "&scope=" + Const.CLOUD_ARCHIVE;
            if (parts.length > 1)
                url = url + "&from=" + doUpdateCloudListThread.get_from(parts[1]);
            // The density chart gets the archive's meta string, or "" when the id is unknown.
            archivePlayer.setDensityData(archive == null ? "" : archive.optString("meta"));
        } else {
            JSONObject archive = doUpdateLocalListThread.query_archive_info(archiveId);
            // An unknown local archive leaves the current view as it is.
            if (archive == null)
                return;
            String viewPath = archive.optString("viewPath").trim();
            // Any value other than "0", including a missing key, plays viewPath directly. Null
            // info falls back to the service URL.
            if (info != null && !info.optString("local_archive_lan_available").equals("0"))
                url = viewPath;
            else
                url = url + "&archive_id=" + viewPath + "&scope=" + Const.LOCAL_ARCHIVE;
        }
        showingLive = false;
        // The live stream is released before the archive starts, so only one stream plays at a
        // time.
        cameraView.release();
        cameraView.setVisibility(View.GONE);
        archivePlayer.setVisibility(View.VISIBLE);
        archivePlayer.playVideoURL(url, info, deviceId);
    }

    /** ArchivePlayer's full-screen button: landscape without the bar and the tabs, and back. */
    public void toggleFullScreen() {
        if (archivePlayer == null)
            return;
        // fullScreen is read again after the switch, so the touch listener receives the new state.
        if (archivePlayer.fullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            archivePlayer.exitFullScreen();
            navigationBar.show();
            tabs.setVisibility(View.VISIBLE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            archivePlayer.enterFullScreen();
            navigationBar.hide();
            tabs.setVisibility(View.GONE);
        }
        if (archivePlayer.glTouchListener != null)
            archivePlayer.glTouchListener.setFullScreen(archivePlayer.fullScreen);
    }

    /**
     * Nothing to do for these CameraView callbacks here; the full-screen and next buttons are
     * disabled in onCreate.
     */
    @Override
    public void onClickCameraView() {
    }

    @Override
    public void onLongClickCameraView() {
    }

    @Override
    public void startPlaying() {
    }

    @Override
    public void onClickPrevVideoButton() {
    }

    @Override
    public void onClickNextVideoButton() {
    }

    @Override
    public void onClickFullscreenButton() {
    }

    /** A sphere camera's view parameters (x, y, offset) from its info, empty when it has none. */
    static JSONObject sphereParams(JSONObject info) {
        // A null info throws inside optString, and text that is not valid JSON throws in the
        // constructor. Both cases fall to the empty object.
        try {
            return new JSONObject(info.optString("sphere_model_params"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
