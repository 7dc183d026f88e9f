/*
 * Abstract camera preview view that holds a preview view model, a click listener, an RxJava
 * CompositeDisposable and a device id, each set through its own setter. The setters only store
 * references in protected fields for subclasses; init is left to subclasses, and nothing here
 * calls it.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import io.reactivex.disposables.CompositeDisposable;

import tw.com.galmevel.view.callback.OnClickCameraPreviewListener;
import tw.com.galmevel.view.viewmodel.CameraPreviewViewModel;

public abstract class BasicCameraPreviewView extends RelativeLayout implements CameraPreviewView {
    protected CameraPreviewViewModel model;
    protected OnClickCameraPreviewListener listener;
    protected CompositeDisposable compositeDisposable;
    protected String device_id;

    public BasicCameraPreviewView(Context context) {
        super(context);
    }

    public BasicCameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicCameraPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void init();

    public void setCamera(CameraPreviewViewModel model){
        this.model = model;
    }

    /**
     * The container is passed in rather than created here, so disposing of it stays with whoever
     * supplies it.
     */
    public void setCompositeDisposable(CompositeDisposable compositeDisposable){
        this.compositeDisposable = compositeDisposable;
    }

    public void setDeviceId(String device_id){
        this.device_id = device_id;
    }

    public void setOnClickCameraPreviewListener(OnClickCameraPreviewListener listener){
        this.listener = listener;
    }
}
