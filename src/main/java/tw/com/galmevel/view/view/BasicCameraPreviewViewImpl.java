/*
 * Renders one camera tile from the inherited view model. init inflates the layout and wires taps
 * on the thumbnail and the embedded player. It also subscribes the model's name, owner, online,
 * playing and snapshot streams on the main thread into compositeDisposable. Taps and menu choices
 * go to the listener, if one is set, with the model's device data or an empty object. startStream
 * and releasePlayer flip the local playing flag and post player changes to the main thread.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import org.json.JSONObject;

import privalin.com.tw.cameraview.CameraView;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.UserData;

/**
 * The camera tile of a group page: the latest thumbnail, the name, the owner of a shared camera,
 * an online mark and a menu of device actions. A tap opens the camera screen, a long press the
 * edit dialog. Its state comes from the CameraPreviewViewModel the factory hands in.
 */
public class BasicCameraPreviewViewImpl extends BasicCameraPreviewView {
    /**
     * The seven view fields are null until init has inflated the layout and looked them up.
     */
    public ImageView thumbnailView;
    public TextView nameView;
    public TextView ownerNameView;
    public ImageView onlineView;
    public ImageView playingView;
    public ImageView menuView;
    public CameraView playerView;

    /**
     * Holds the last bitmap passed to setThumbnail(Bitmap); a resource thumbnail leaves it
     * unchanged. startStream shows it as the player's preview image.
     */
    protected Bitmap snapshot;
    /**
     * Starts as an empty string rather than null, so a tap before the first name arrives passes
     * "".
     */
    protected String deviceName = "";
    /**
     * Set by startStream only for an online camera and cleared by releasePlayer. The model's
     * playing flag is set separately, by the player's startPlaying callback.
     */
    protected boolean playing = false;
    /**
     * readOnly and unavailable are set together by disableMenu. readOnly hides the menu button and
     * blocks the long press, and unavailable cuts the menu down to Remove.
     */
    protected boolean readOnly = false;
    protected boolean unavailable = false;

    public BasicCameraPreviewViewImpl(Context context) {
        super(context);
    }

    public BasicCameraPreviewViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicCameraPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        // attachToRoot is true, so the inflated views become children of this tile and the lookups
        // below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_camera_preview_view, this, true);
        thumbnailView = findViewById(R.id.camera_preview_thumbnail);
        nameView = findViewById(R.id.camera_preview_name);
        ownerNameView = findViewById(R.id.camera_preview_owner_name);
        onlineView = findViewById(R.id.camera_preview_online);
        playingView = findViewById(R.id.camera_preview_playing);
        menuView = findViewById(R.id.camera_preview_menu);
        playerView = findViewById(R.id.camera_preview_player);

        thumbnailView.setOnClickListener(v -> onClickPreview());
        thumbnailView.setOnLongClickListener(v -> onLongClickPreview());
        menuView.setOnClickListener(v -> showMenu());
        playerView.disableFullScreenButton();
        playerView.setCameraViewCallback(new CameraView.CameraViewCallback() {
            @Override
            public void onClickCameraView() {
                onClickPreview();
            }

            @Override
            public void onLongClickCameraView() {
                onLongClickPreview();
            }

            @Override
            public void startPlaying() {
                // Only a real start by the player marks the model as playing, which drives the
                // live mark through getIsPlaying.
                model.setPlaying(true);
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
        });

        // The handlers touch views, so each stream is observed on the main thread; the
        // subscriptions are collected in compositeDisposable.
        compositeDisposable.add(model.getCameraNameData().observeOn(AndroidSchedulers.mainThread()).subscribe(this::setDeviceName));
        compositeDisposable.add(model.getOwnerName().observeOn(AndroidSchedulers.mainThread()).subscribe(this::updateOwnerNameText));
        compositeDisposable.add(model.getCameraOnline().observeOn(AndroidSchedulers.mainThread()).subscribe(this::updateOnlineImage));
        compositeDisposable.add(model.getIsPlaying().observeOn(AndroidSchedulers.mainThread()).subscribe(this::updateIsPlayingImage));
        // Only the bitmap half of the pair is used, passed as non-HLS. A null bitmap leaves the
        // current thumbnail.
        compositeDisposable.add(model.getDeviceSnapshot().observeOn(AndroidSchedulers.mainThread()).subscribe(pair -> updateDeviceBitmap(pair.first, false)));
    }

    /**
     * Null model data becomes an empty object, so optString falls back to its defaults. For
     * example, device_type becomes "camera" and type becomes "", which hides the owner-only menu
     * items.
     */
    private JSONObject deviceData() {
        JSONObject data = model.getDeviceData();
        return data == null ? new JSONObject() : data;
    }

    private void onClickPreview() {
        if (listener != null) {
            listener.start_camera_view_activity(deviceData(), device_id, deviceName);
        }
    }

    private boolean onLongClickPreview() {
        // Returning false leaves the long press unconsumed when there is no listener or the tile
        // is read-only.
        if (listener == null || readOnly) return false;
        listener.show_edit_device_dialog(deviceData(), new ArrayList<>());
        return true;
    }

    private void showMenu() {
        // The menu is rebuilt on each tap, so it reflects the current data, online state and
        // flags.
        PopupMenu popup = new PopupMenu(getContext(), menuView);
        prepareOptionMenu(popup);
        popup.setOnMenuItemClickListener(item -> {
            if (listener != null) {
                JSONObject data = deviceData();
                listener.on_menu_item_click(item.getItemId(), device_id, deviceName, data.optString("device_type", "camera"), data);
            }
            return true;
        });
        popup.show();
    }

    @Override
    public void prepareOptionMenu(PopupMenu popup) {
        Menu menu = popup.getMenu();
        JSONObject data = deviceData();
        boolean own = data.optString("type").equals("own");
        // Cases: an unavailable camera gets only Remove, and a shared camera gets Move to and
        // Remove. An owned camera adds Rename and Share, plus Reboot only while the model reports
        // it online.
        if (!unavailable) {
            menu.add(Menu.NONE, R.id.edit_device_menu_moveto, Menu.NONE, R.string.MoveTo);
            if (own) {
                menu.add(Menu.NONE, R.id.edit_device_menu_rename, Menu.NONE, R.string.Rename);
                menu.add(Menu.NONE, R.id.edit_device_menu_share, Menu.NONE, R.string.Share);
                if (model.isOnline()) {
                    menu.add(Menu.NONE, R.id.edit_device_menu_reboot, Menu.NONE, R.string.Reboot);
                }
            }
        }
        menu.add(Menu.NONE, R.id.edit_device_menu_remove, Menu.NONE, R.string.Remove);
    }

    @Override
    public void setCamera(JSONObject camera) {
        // The data goes only to the model; the views here change only through the streams
        // subscribed in init.
        model.setDeviceData(camera);
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        snapshot = bitmap;
        thumbnailView.setImageBitmap(bitmap);
    }

    @Override
    public void setThumbnail(int res_id) {
        thumbnailView.setImageResource(res_id);
    }

    @Override
    public void setAsofTime(int second) {
        model.setAsOfTime(second);
    }

    @Override
    public void setDeviceName(String name) {
        deviceName = name;
        nameView.setText(name);
    }

    public void updateOnlineImage(boolean online) {
        onlineView.setImageResource(online ? R.drawable.camera_online : R.drawable.camera_offline);
        // The tag records the shown state as the string "online" or "offline".
        onlineView.setTag(online ? "online" : "offline");
    }

    @Override
    public void releasePlayer() {
        playing = false;
        // Both flags are cleared at once, before the posted release of the player runs.
        model.setPlaying(false);
        // The page calls this from its own thread; the player's views change on the main thread.
        post(() -> {
            playerView.release();
            playerView.setVisibility(View.GONE);
        });
    }

    @Override
    public Bitmap getCameraSnapshot() {
        return snapshot;
    }

    @Override
    public void startUpdate() {
        model.refreshDeviceSnapshot();
    }

    /**
     * The page's streaming camera: its live stream plays over the thumbnail (the thumbnail shows
     * until the first frame), as the live view plays it. The live mark shows once it plays.
     */
    @Override
    public void startStream() {
        // An offline camera is not started, and playing keeps its previous value.
        if (!model.isOnline()) return;
        playing = true;
        post(() -> {
            playerView.setVisibility(View.VISIBLE);
            playerView.setPreviewImage(snapshot);
            // The live stream is requested with the signed-in user's API key and this tile's
            // device id.
            playerView.playLive(UserData.get_api_key(), device_id);
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * A status pushed for this camera (websocket or status refresh): online state and recordings
     * go to the model; a wrong password asks the host for the new one.
     */
    @Override
    public void camera_handler(JSONObject status) {
        model.setDeviceStatus(status);
        // The status reaches the model in every case. The password dialog opens only for the exact
        // string "1" and only when a listener is set.
        if (status.optString("wrong_password").equals("1") && listener != null) {
            listener.show_update_password_dialog(device_id, deviceData().optString("model_id"), this);
        }
    }

    @Override
    public void invalidateMenu() {
        // Read-only tiles hide the menu button. Unavailable ones keep it, with only Remove inside.
        menuView.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateDeviceBitmap(Bitmap bitmap, boolean isHlsDevice) {
        // isHlsDevice is ignored, and a null bitmap keeps the current thumbnail.
        if (bitmap != null) setThumbnail(bitmap);
    }

    @Override
    public void updateServiceImage(boolean cloud_is_service_developer, boolean cloud_is_service_best_shot, boolean cloud_is_service_hls) {
    }

    @Override
    public void disableMenu(boolean readOnly, boolean unavailable) {
        this.readOnly = readOnly;
        this.unavailable = unavailable;
        invalidateMenu();
    }

    @Override
    public void updateOwnerNameText(String name) {
        ownerNameView.setText(name);
        // The text is always set, but it shows only for a shared camera with a non-empty name.
        ownerNameView.setVisibility(model.isShare() && !name.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateIsPlayingImage(boolean is) {
        // Shows the live mark while the model reports the player as playing.
        playingView.setVisibility(is ? View.VISIBLE : View.GONE);
    }
}
