package privalin.com.tw.cameraview;

import android.content.Context;

/** CameraView's video surface: the app's GLView (ES2 context and exact-size config chooser). */
public class GLView extends tw.com.galmevel.view.GLView {
    /**
     * Only passes the context on; all setup is in the superclass.
     */
    public GLView(Context context) {
        super(context);
    }
}
