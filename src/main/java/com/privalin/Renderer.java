/*
 * Shows decoded YUV 4:2:0 video frames on a GLSurfaceView. Each plane is uploaded as its own
 * single-channel texture, and a fragment shader turns them into RGB on a full-screen quad.
 * onSurfaceCreated builds the program and textures, and onSurfaceChanged records the view size.
 * onDrawFrame then takes the player's current frame between beginRender and endRender. The quad is
 * scaled to the video's aspect ratio and then multiplied by the scale and translation matrices set
 * from the UI thread. Those matrices are guarded by the matrix array's lock.
 */
package com.privalin;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws MediaPlayer's YUV420 frames: three luminance textures and a YUV to RGB shader on a quad,
 * moved by the scale and translation matrices of the touch listeners. The quad keeps the video's
 * aspect ratio. Every drawn frame is taken between player.beginRender() and player.endRender(),
 * which lets the decoder thread go on to the next frame.
 */
public class Renderer implements GLSurfaceView.Renderer {
    /**
     * Passes texture coordinates through unchanged and places the quad with uMatrix, which draw
     * recomputes every frame.
     */
    private static final String VERTEX = "uniform mat4 uMatrix;attribute vec4 aPos;attribute vec2 aTex;"
            + "varying vec2 vTex;void main(){gl_Position=uMatrix*aPos;vTex=aTex;}";
    /**
     * Each plane is read from the red channel of its luminance texture. Y has an offset removed
     * and is scaled; U and V are centred on 0.5 and mixed into R, G and B.
     */
    private static final String FRAGMENT = "precision mediump float;varying vec2 vTex;"
            + "uniform sampler2D sY;uniform sampler2D sU;uniform sampler2D sV;void main(){"
            + "float y=1.164*(texture2D(sY,vTex).r-0.0625);float u=texture2D(sU,vTex).r-0.5;"
            + "float v=texture2D(sV,vTex).r-0.5;"
            + "gl_FragColor=vec4(y+1.596*v,y-0.391*u-0.813*v,y+2.018*u,1.0);}";

    private final MediaPlayer player;
    private final double[] sprites;
    /** Whether the sphere view can be shown at all (mode) and whether it is shown (show mode). */
    private final boolean mode;
    /**
     * Volatile because the UI thread sets these and the GL thread reads them in onDrawFrame.
     */
    private volatile boolean showMode;
    private volatile boolean paused;
    /**
     * scale and trans are written by setScaleAndTrans, and matrix holds their product with the fit
     * matrix. The matrix array doubles as the lock for all three.
     */
    private final float[] scale = new float[16], trans = new float[16], matrix = new float[16];
    private int program;
    private final int[] textures = new int[3];
    private int viewWidth, viewHeight;
    private final FloatBuffer quad;

    public Renderer(MediaPlayer player, double[] sprites, boolean useLut) {
        this.player = player;
        this.sprites = sprites;
        this.mode = useLut;
        this.showMode = useLut;
        Matrix.setIdentityM(scale, 0);
        Matrix.setIdentityM(trans, 0);
        // Four interleaved vertices of x, y, s, t, ordered bottom-left, bottom-right, top-left,
        // top-right for a triangle strip. t is 1 at the bottom and 0 at the top, so the first
        // image row appears at the top of the screen.
        float[] v = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
        // Vertex arrays need a direct buffer in native byte order. It is 16 floats × 4 bytes, 64
        // bytes in all.
        quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(v).position(0);
    }

    public boolean getMode() {
        return mode;
    }

    public boolean getShowMode() {
        return showMode;
    }

    public void setMode(boolean show) {
        showMode = show;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Copies under the same lock that draw holds while multiplying, so a frame never mixes an old
     * scale with a new translation. A null array, or one shorter than 16, leaves that matrix
     * unchanged.
     */
    public void setScaleAndTrans(float[] s, float[] t) {
        synchronized (matrix) {
            if (s != null && s.length >= 16) System.arraycopy(s, 0, scale, 0, 16);
            if (t != null && t.length >= 16) System.arraycopy(t, 0, trans, 0, 16);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        // Textures 0, 1 and 2 hold Y, U and V; draw binds them to texture units 0 to 2 in the same
        // order.
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Plane sizes are generally not powers of two, and ES 2.0 requires clamp-to-edge and
            // no mipmaps for such textures, hence these settings and GL_LINEAR.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Only the size is needed for the aspect fit, which reads viewWidth and viewHeight on
        // every draw.
        if (program != 0) GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // endRender sits in the finally block, so the decoder thread is released even when drawing
        // throws or the frame is skipped while paused.
        player.beginRender();
        try {
            MediaPlayer.YUVFrame frame = player.getCurrentVideoFrame();
            if (frame != null && !paused && program != 0) {
                draw(frame);
            }
        } finally {
            player.endRender();
        }
    }

    private void draw(MediaPlayer.YUVFrame f) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Chroma rows are stride/2 bytes wide and need not be a multiple of 4, so unpack alignment
        // is set to 1 to read the rows tightly packed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, f.y, f.stride, f.height);
        // 4:2:0 chroma is half size both ways. For example, stride 1280 and height 720 give a
        // 1280×720 Y texture and 640×360 U and V textures.
        upload(1, f.u, f.stride / 2, f.height / 2);
        upload(2, f.v, f.stride / 2, f.height / 2);
        String[] names = {"sY", "sU", "sV"};
        // Binds sY, sU and sV to texture units 0, 1 and 2, matching the units chosen in upload.
        for (int i = 0; i < 3; i++) GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), i);

        float aspect = player.get_aspect_ratio();
        // With no size yet (viewHeight 0), viewAspect equals aspect, and the fit matrix stays the
        // identity.
        float viewAspect = viewHeight == 0 ? aspect : (float) viewWidth / viewHeight;
        float[] fit = new float[16];
        Matrix.setIdentityM(fit, 0);
        // A view wider than the video shrinks x. For example, a 1920×960 view (2.0) with 16:9
        // video (1.778) scales x by 0.889. Otherwise y shrinks: a 1080×1920 portrait view (0.5625)
        // scales y by about 0.316.
        if (viewAspect > aspect) Matrix.scaleM(fit, 0, aspect / viewAspect, 1, 1);
        else Matrix.scaleM(fit, 0, 1, viewAspect / aspect, 1);
        synchronized (matrix) {
            float[] st = new float[16];
            Matrix.multiplyMM(st, 0, trans, 0, scale, 0);
            // The result is trans × scale × fit: the aspect fit applies to the vertices first,
            // then the user's zoom, then the pan.
            Matrix.multiplyMM(matrix, 0, st, 0, fit, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        }
        int pos = GLES20.glGetAttribLocation(program, "aPos"), tex = GLES20.glGetAttribLocation(program, "aTex");
        // Both attributes read the same buffer with a 16-byte stride. Position starts at float 0
        // and the texture coordinate at float 2.
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int i, ByteBuffer data, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
        // Rewinds the plane so the upload reads from its first byte. glTexImage2D reallocates the
        // texture at the given size on every frame.
        data.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }
}
