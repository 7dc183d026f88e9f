package tw.com.galmevel.view;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Robolectric has no EGL, so GLSurfaceView's GL thread never draws. This shadow stands in for
 * that thread: each requestRender() makes a thread of its own call the renderer's onDrawFrame
 * (the renderer skips the GL calls while it has no surface), and the drawn frames are counted.
 */
@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowGLSurfaceView {
    /**
     * Written by the drawing thread and read by tests, hence volatile.
     */
    public static volatile int frames;
    private GLSurfaceView.Renderer renderer;
    private boolean dirty;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        renderer = r;
        // One daemon drawing thread per setRenderer() call. It waits on this shadow's monitor
        // until requestRender() marks it dirty, so several requests made before a draw result in a
        // single frame.
        Thread t = new Thread(() -> {
            while (true) {
                synchronized (this) {
                    while (!dirty) {
                        try { wait(); } catch (InterruptedException e) { return; }
                    }
                    // The flag is cleared under the lock before drawing, so a request that arrives
                    // during onDrawFrame() causes one more frame.
                    dirty = false;
                }
                renderer.onDrawFrame(null);
                frames++;
            }
        }, "GLThreadShadow");
        t.setDaemon(true);
        t.start();
    }

    @Implementation
    protected synchronized void requestRender() {
        dirty = true;
        notifyAll();
    }

    /**
     * A no-op: render mode is ignored, and frames are drawn only on requestRender().
     */
    @Implementation
    protected void setRenderMode(int mode) {
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }
}
