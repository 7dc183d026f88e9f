package tw.com.galmevel.view.factory;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;

import timber.log.Timber;

import tw.com.galmevel.view.view.BasicCameraPreviewView;
import tw.com.galmevel.view.view.CameraPreviewView;
import tw.com.galmevel.view.viewmodel.CameraPreviewViewModel;

/**
 * Builds a camera tile of the given class (a BasicCameraPreviewView with a (Context) constructor),
 * hands it its model, disposables and device id, then lets it build its UI.
 */
public class CameraPreviewViewFactory {
    public static CameraPreviewView get(Context context, String deviceId, CameraPreviewViewModel model, CompositeDisposable disposables, Class cls) {
        try {
            // cls needs a public (Context) constructor and must be a BasicCameraPreviewView;
            // otherwise the catch returns null.
            BasicCameraPreviewView view = (BasicCameraPreviewView) cls.getConstructor(Context.class).newInstance(context);
            view.setCamera(model);
            view.setCompositeDisposable(disposables);
            view.setDeviceId(deviceId);
            // Last, so the UI is built with the model, disposables and device id already set.
            view.init();
            return view;
        } catch (Exception e) {
            Timber.e(e, "cannot build camera preview %s", cls);
            // Callers must handle null.
            return null;
        }
    }
}
