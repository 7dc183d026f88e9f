/*
 * Declares the calls a camera tile answers. A tile is filled from a view model or from raw JSON,
 * shows a thumbnail from a bitmap or a resource id, updates its name, owner, service badges and
 * playing image, and starts, checks and releases a player. Implementations define each call's
 * effect and the order in which the calls are made.
 */
package tw.com.galmevel.view.view;

import android.graphics.Bitmap;

import androidx.appcompat.widget.PopupMenu;

import org.json.JSONObject;

import tw.com.galmevel.view.callback.OnClickCameraPreviewListener;
import tw.com.galmevel.view.viewmodel.CameraPreviewViewModel;

/**
 * A camera tile on a group page: thumbnail, name, online state, menu and its stream.
 */
public interface CameraPreviewView {
    void setCamera(CameraPreviewViewModel camera);

    /**
     * Overload for a camera given as the service's JSON object rather than as a
     * CameraPreviewViewModel.
     */
    void setCamera(JSONObject camera);

    void setThumbnail(Bitmap bitmap);

    void setThumbnail(int res_id);

    void setAsofTime(int second);

    void setDeviceName(String name);

    void releasePlayer();

    Bitmap getCameraSnapshot();

    void startUpdate();

    void startStream();

    boolean isPlaying();

    void camera_handler(JSONObject jsonObject);

    void invalidateMenu();

    void prepareOptionMenu(PopupMenu popup);

    void updateDeviceBitmap(Bitmap bitmap, boolean isHlsDevice);

    void updateServiceImage(boolean cloud_is_service_developer, boolean cloud_is_service_best_shot, boolean cloud_is_service_hls);

    void disableMenu(boolean readOnly, boolean unavailable);

    void updateOwnerNameText(String name);

    void updateIsPlayingImage(boolean is);

    void setOnClickCameraPreviewListener(OnClickCameraPreviewListener listener);
}
