package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GLSurfaceView that asks for an OpenGL ES 2 context and picks an EGL config, preferring exact
 * colour sizes, only when isEglConfigAvailable finds an ES2-capable config.
 */
@SuppressWarnings("deprecation")
public class GLView extends GLSurfaceView {

	/*
	 * about EGL and GL context
	 */
	public class ContextFactory implements GLSurfaceView.EGLContextFactory {
		public final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			checkEglErrorOf(GLView.this, "Before eglCreateContext", egl);
			// Requests client version 2, which matches the ES2 renderable bit required by
			// ConfigChooser.
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
					attrib_list
					);
			checkEglErrorOf(GLView.this, "After eglCreateContext", egl);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	public static void checkEglErrorOf(GLView thisObject, String prompt, EGL10 egl) {
		thisObject.checkEglError(prompt, egl);
	}

	/**
	 * Reads EGL errors until EGL_SUCCESS comes back. The errors are discarded, not reported.
	 */
	public final void checkEglError(String prompt, EGL10 egl) {
		// drain pending EGL errors until EGL_SUCCESS is reported
		while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
		}
	}

	/*
     * EGL config chooser
     */
	public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		public final int[] attribValue;
		public final int configSpec[];
		public final int componentCount;

		public int redSize;
		public int greenSize;
		public int blueSize;
		public int alphaSize;
		public int depthSize;
		public int stencilSize;

		/**
		 * Configuration by bit(color size)
		 */
		public ConfigChooser(int r, int g, int b, int a, int depth,
				int stencil) {
			this.componentCount = 4;
			// This spec is only a floor of 4 bits per colour with ES2 support. The constructor
			// arguments are matched afterwards in findMatchingConfig.
			this.configSpec = new int[] {
					EGL10.EGL_RED_SIZE, 4,
					EGL10.EGL_GREEN_SIZE, 4,
					EGL10.EGL_BLUE_SIZE, 4,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE };
			this.attribValue = new int[1];

			this.redSize = r;
			this.greenSize = g;
			this.blueSize = b;
			this.alphaSize = a;
			this.depthSize = depth;
			this.stencilSize = stencil;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			// The first call passes no array and only counts matches, so the second call can size
			// configs exactly.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];
			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

			EGLConfig conf = findMatchingConfig(egl, display, configs);

			return conf;
		}

		public EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			EGLConfig closest = null;
			for (EGLConfig eglConfig : configs) {
				int d = getConfigAttrib(egl, display, eglConfig,
						EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, eglConfig,
						EGL10.EGL_STENCIL_SIZE, 0);
				// Depth and stencil must be at least the requested sizes, and RGBA should match
				// exactly. When nothing matches exactly, the first config with enough depth and
				// stencil is used, else the first config.
				if ((d >= depthSize) && (s >= stencilSize)) {
					if (closest == null) {
						closest = eglConfig;
					}
					int r = getConfigAttrib(egl, display, eglConfig,
							EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, eglConfig,
							EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, eglConfig,
							EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, eglConfig,
							EGL10.EGL_ALPHA_SIZE, 0);
					if ((r == redSize) && (g == greenSize)
							&& (b == blueSize) && (a == alphaSize)) {
						return eglConfig;
					}
				}
			}

			return (closest != null) ? closest : configs[0];
		}

		/**
		 * Get the EGL configuration attribute.
		 * @param egl EGL instance
		 * @param display EGL display
		 * @param config EGL configuration
		 * @param attribute EGL attribute
		 * @param defaultValue Default value
		 * @return Value
		 */
		public final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config,
				int attribute, int defaultValue) {

			// attribValue is a shared one-slot buffer, so calls on the same chooser must not
			// overlap.
			if (egl.eglGetConfigAttrib(display, config, attribute, this.attribValue)) {
				return this.attribValue[0];
			}

			return defaultValue;
		}
	}

	public GLView(Context context) {
		super(context);
		init(false, 0, 0);
	}

	public GLView(Context context, boolean translucent, int depth, int stencil) {
		super(context);
		init(translucent, depth, stencil);
	}

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false, 0, 0);
	}

	public void init(boolean translucent, int depth, int stencil) {
		/*
		 * A translucent surface needs the pixel format set explicitly.
		 */
		if (translucent) {
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		/*
		 * Setup the context factory for 2.0 rendering.
		 */
		if (isEglConfigAvailable()) {
			setEGLContextFactory(new ContextFactory());

			if (translucent) {
				// Translucent surfaces use RGBA8888; opaque ones use RGB565 with no alpha.
				setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depth, stencil));
			} else {
				setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
			}
		}
	}

	public void play() {
	}

	public void stop() {
	}

    /**
     * Probes the default display for any ES2-capable config of at least 4 bits per colour, then
     * terminates the display again. When none exists, init leaves GLSurfaceView's default factory
     * and chooser in place.
     */
    public final boolean isEglConfigAvailable() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version); // check EGL is initializable

        int configAttr[] = new int[] {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[10];
        int[] config_size = new int[1];
        egl.eglChooseConfig(display, configAttr, configs, 10, config_size); // check valid config exists
        egl.eglTerminate(display);

        return (config_size[0] > 0) ? true : false;
    }

}
