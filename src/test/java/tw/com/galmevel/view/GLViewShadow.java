package tw.com.galmevel.view;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The JVM's javax.microedition.khronos.egl.EGLContext cannot load without the native EGL
 * library, so the app's EGL probe answers "no config" (GLSurfaceView's defaults stay), as on a
 * device without a matching ES2 config.
 */
@Implements(value = GLView.class, isInAndroidSdk = false)
public class GLViewShadow extends GLThreadShadow {
    /**
     * Always false, so GLView keeps GLSurfaceView's default EGL config.
     */
    @Implementation
    public final boolean isEglConfigAvailable() {
        return false;
    }
}
