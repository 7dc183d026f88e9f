/*
 * Implements the BasicCameraPreviewView contract with a single text label. init adds a TextView
 * that reads "initial", and setCamera(JSONObject) replaces that text with the camera JSON. Every
 * other override does nothing or returns a fixed value, so callers see no playback, no snapshot
 * and no menu or image changes.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import org.json.JSONObject;

import tw.com.galmevel.view.viewmodel.CameraPreviewViewModel;

public class TestCameraPreviewViewImpl extends BasicCameraPreviewView {

    public TextView label;

    public TestCameraPreviewViewImpl(Context context) {
        super(context);
    }

    public TestCameraPreviewViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestCameraPreviewViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates label. setCamera(JSONObject) writes to it, so init must run before that call.
     */
    @Override
    public void init() {
        label = new TextView(getContext());
        label.setText("initial");
        addView(label);
    }

    @Override
    public void setCamera(CameraPreviewViewModel camera) {

    }

    @Override
    public void setThumbnail(Bitmap bitmap) {

    }

    @Override
    public void releasePlayer() {

    }

    /**
     * Always returns null, and isPlaying below always returns false, so callers must cope with
     * both.
     */
    @Override
    public Bitmap getCameraSnapshot() { return null; }

    @Override
    public void startUpdate() {

    }

    @Override
    public void startStream() {

    }

    @Override
    public boolean isPlaying() { return false; }

    @Override
    public void camera_handler(JSONObject jsonObject) {

    }

    /**
     * Shows the whole object as compact JSON text; for example, a camera with one name field
     * appears as {"name":"cam1"}.
     */
    @Override
    public void setCamera(JSONObject camera) {
        label.setText(camera.toString());
    }

    @Override
    public void setThumbnail(int res_id) {

    }

    @Override
    public void setAsofTime(int second) {

    }

    @Override
    public void invalidateMenu() {

    }

    @Override
    public void prepareOptionMenu(PopupMenu popup) {

    }

    @Override
    public void setDeviceName(String name) {

    }

    @Override
    public void updateDeviceBitmap(Bitmap bitmap, boolean isHlsDevice) {

    }

    @Override
    public void updateServiceImage(boolean cloud_is_service_developer, boolean cloud_is_service_best_shot, boolean cloud_is_service_hls) {

    }

    @Override
    public void disableMenu(boolean whatever, boolean is) {

    }

    @Override
    public void updateOwnerNameText(String name) {

    }

    @Override
    public void updateIsPlayingImage(boolean is) {

    }

}
