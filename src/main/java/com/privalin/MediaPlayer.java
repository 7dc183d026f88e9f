/*
 * Plays a stream through a Streaming.MediaReader. open() starts a LocalLooper thread and an
 * OpenWorker on a new cached thread pool, and the worker calls startMedia again and again until
 * the player is closed. The reader calls back through a Streaming.Listener: notifications update
 * _status and the MediaPlayerCallback, PCM chunks are posted to the looper thread and written to
 * an AudioTrack, and each YUV frame is published and drawn on a GLSurfaceView. For each frame the
 * decoding thread blocks on _renderLock until the render thread brackets its drawing with
 * beginRender and endRender. setDrawable must run before frames arrive, because renderVideo calls
 * _view.requestRender.
 */
package com.privalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MediaPlayer {
    /**
     * Sends reader log messages to logcat under the tag "MediaReader". The static block installs
     * it once per class load, so every instance shares it.
     */
    private static Streaming.Logger _logger = new Streaming.Logger() {
        @Override
        public void log(String paramValue) {
            Log.d("MediaReader", paramValue);
        }
    };

    static {
        Streaming.setLogger(_logger);
    }

    /**
     * These are the values of _status and the arguments passed to onStatusChanged. STATUS_IDLE
     * holds only until the first open().
     */
    public static final int STATUS_CONNECTING = 0, STATUS_CONNECTED = 1, STATUS_DISCONNECTED = -1, STATUS_DECODE_ERROR = -2, STATUS_IDLE = -999, STATUS_EOF = -4, STATUS_AUTH_FAILED = 401, STATUS_TIME = -5;

    // Notification codes delivered to Streaming.Listener.renderNotify
    private static final int AV_NOTIFY_VIDEO_CODEC = 0, AV_NOTIFY_AUDIO_CODEC = 1, AV_NOTIFY_CONNECTED = 4, AV_NOTIFY_EOF = 5,
            AV_NOTIFY_DISCONNECTED = 6, AV_NOTIFY_WAITING = 7, AV_NOTIFY_RENDER = 8, AV_NOTIFY_CAPTURE = 9, AV_NOTIFY_CONNECTING = 2, AV_AUTH_FAILED = 10;

    public interface Listener {

        void onOpen(boolean open);

        void onBeforeFrameReceived();

        void onAfterFrameReceived();
    }

    public interface MediaPlayerCallback {
        void onVideoStart();
        void onVideoEnded();
        void onStatusChanged(int version, int additional);
        void timeUpdated();
    }


    /**
     * Holds references to the three planes of a decoded frame together with its size and stride.
     * Each open() creates one instance inside its listener, and renderVideo overwrites its fields
     * for every frame.
     */
    public class YUVFrame {
        public ByteBuffer y;
        public ByteBuffer u;
        public ByteBuffer v;
        public int width;
        public int height;
        public int stride;

    }

    private Context _context;
    private int _current_width, _current_height;
    private LocalLooper _looper;

    private ExecutorService _threadPool;
    private Streaming.MediaReader _reader = null;
    private MediaPlayerCallback callback = null;
    private int _status;
    private AudioTrack _audio;
    private GLSurfaceView _view;
    private Renderer _renderer;
    /**
     * Both are volatile because the worker, decoder, looper and caller threads read them.
     * _can_seek is set by a render notification and cleared by seekMedia, so one seek is accepted
     * per such notification.
     */
    private volatile boolean _closed, _can_seek;
    /**
     * This is a condition of _videoLock. renderVideo waits on it and endRender signals it.
     */
    private Condition _renderLock;
    /**
     * _closeLock serializes open() and the teardown in close(). _frameLock guards
     * _currentVideoFrame.
     */
    private ReentrantLock _videoLock, _closeLock, _frameLock;
    private ArrayList<Listener> _listeners;
    private YUVFrame _currentVideoFrame;

    public MediaPlayer(Context context) {
        _context = context;
        _listeners = new ArrayList<Listener>();
        _closeLock = new ReentrantLock();
        _videoLock = new ReentrantLock();
        _frameLock = new ReentrantLock();
        _renderLock = _videoLock.newCondition();
        callback = null;
        isFirstFrame = true;
        _status = STATUS_IDLE;
    }

    /**
     * Runs on the looper thread. It drops the chunk, with a warning, when no track exists yet
     * (before the audio codec notification) or when the track has been stopped, for example by
     * pause().
     */
    private void feedAudio(final byte[] data) {
        if (_audio == null) {
            Log.w("audio", "a is null");
            return;
        }

        if (_audio.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Log.w("audio", String.format("a is stop %d", _audio.getPlayState()));
            return;
        }

        _audio.write(data, 0, data.length);
    }

    /**
     * Builds a 16-bit PCM stream track from the reader's frequency and channel count, with a
     * buffer four times the platform minimum. If getMinBufferSize returned 3528, the buffer would
     * be 14112 bytes. Any earlier track is released first, so a repeated audio codec notification
     * replaces the track.
     */
    private void setupAudio() {
        int freq = _reader.getFrequency();
        int channelConfig = _reader.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO :
                AudioFormat.CHANNEL_OUT_MONO;
        int minSize = AudioTrack.getMinBufferSize(freq, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 4;
        if (_audio != null) {
            _audio.release();
        }
        _audio = new AudioTrack(AudioManager.STREAM_MUSIC, freq, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                minSize, AudioTrack.MODE_STREAM);
        _audio.play();
    }

    private void setupVideo() {
        _reader.useVideo(true);
    }

    /**
     * Clears the list before adding, so only the most recently added listener receives callbacks.
     */
    public void addListener(Listener r) {
        _listeners.clear();
        _listeners.add(r);
    }

    /**
     * The render thread calls this before drawing. The decoder thread's await releases _videoLock,
     * so this call can acquire it. endRender must follow on the same thread, because signalling a
     * Condition requires holding its lock.
     */
    public void beginRender() {
        _videoLock.lock();
    }

    public void captureImage() {
        _reader.captureImage();
    }

    /**
     * The unlocked check returns quickly. The second check under _closeLock makes concurrent
     * callers run the teardown only once. Each release step has its own try block, so a failure in
     * the audio step does not stop the reader from being released.
     */
    public void close() {
        if (_closed) return;

        _closeLock.lock();
        if (!_closed) {
            _closed = true;

            try {
                if (_audio != null) {
                    _audio.stop();
                    _audio.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(_reader != null){
                    _reader.useAudio(false);
                    _reader.useVideo(false);
                    _reader.release();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (_looper != null) {
                _looper.quit();
            }

            if (_threadPool != null) {
                // Waits up to 800 ms for tasks to finish, then interrupts them and waits up to 800
                // ms more.
                shutdownAndAwaitTermination(_threadPool);
            }

            _audio = null;
            _looper = null;
            _threadPool = null;

        }
        _closeLock.unlock();
    }

    public void endRender() {
        _renderLock.signal();
        _videoLock.unlock();
    }

    public int getCurrentStatus() {
        return _status;
    }

    public float getCurrentTime() {
        return _reader.getCurrentTime();
    }

    /**
     * Returns the frame and clears it, so each published frame is handed out at most once. The
     * result is null when no new frame has arrived since the last call.
     */
    public YUVFrame getCurrentVideoFrame() {
        try {
            _frameLock.lock();
            YUVFrame frame = _currentVideoFrame;
            _currentVideoFrame = null;
            return frame;
        } finally {
            _frameLock.unlock();
        }
    }

    public float getDuration() {
        return _reader.getDuration();
    }

    public boolean getMode() {
        return _renderer.getMode();
    }

    public Streaming.MediaReader getReader(){
        return _reader;
    }

    public boolean getShowMode() {
        return _renderer.getShowMode();
    }

    /**
     * A dimension is zero until the first video frame arrives, so a fixed ratio is returned until
     * then. After a 1280x720 frame, the result is 1280/720 = 1.7777778.
     */
    public float get_aspect_ratio() {
        if (_current_width == 0 || _current_height == 0) {
            return 1.7777778f;
        } else {
            return (float) _current_width / (float) _current_height;
        }
    }

    public void invalidate() {
        _view.requestRender();
        _view.invalidate();
    }

    public boolean isUsingAudio() {
        return _reader.isUsingAudio();
    }

    public boolean isUsingVideo() {
        return _reader.isUsingVideo();
    }

    /**
     * Holds _closeLock during setup so a concurrent close() cannot run between the creation of the
     * reader, looper and pool. The callback first receives the previous status and then
     * STATUS_CONNECTING.
     */
    public void open(final String url, final String device, final int deviceChannel, final boolean evs ) {
        _closeLock.lock();
        isFirstFrame = true;
        _reader = new Streaming.MediaReader();
        _threadPool = Executors.newCachedThreadPool();

        if ( null != callback )
            callback.onStatusChanged(_status, STATUS_CONNECTING);
        _status = STATUS_CONNECTING;

        // The looper thread sets up its Handler asynchronously; post() waits for it.
        _looper = new LocalLooper();
        _threadPool.execute(_looper);

        _closed = false;
        _reader.useAudio(evs);
        // All of these callbacks run on the reader's threads, not on the UI thread.
        worker = new OpenWorker(new Streaming.Listener() {
            YUVFrame frame = new YUVFrame();

            @Override
            public void renderNotify(int noti) {
                for(Listener l: _listeners) {
                    l.onBeforeFrameReceived();
                }
                // preStatus is captured so that a disconnect arriving after an authentication
                // failure keeps STATUS_AUTH_FAILED and skips the callback. That early return also
                // skips the onAfterFrameReceived calls.
                int preStatus = _status;
                if ( noti == AV_NOTIFY_CONNECTED ) { // AV_NOTIFY_CONNECTED
                    Log.d("MediaPlayer", "notify connected");
                    _status = STATUS_CONNECTED;
                    if ( null != callback )
                        callback.onStatusChanged(_status, STATUS_CONNECTED);
                } else if ( noti == AV_NOTIFY_CONNECTING ) { // AV NOTIFY CONNECTING
                    Log.d("MediaPlayer", "notify connecting");
                    _status = STATUS_CONNECTING;
                    if ( null != callback )
                        callback.onStatusChanged(_status, STATUS_CONNECTING);
                } else if ( noti == AV_NOTIFY_DISCONNECTED ) { // AV NOTIFY DISCONNECTED
                    if ( preStatus == STATUS_AUTH_FAILED ) {
                        return;
                    }

                    Log.d("MediaPlayer", "notify disconnected");
                    _status = STATUS_DISCONNECTED;
                    if ( null != callback )
                        callback.onStatusChanged(_status, STATUS_DISCONNECTED);
                } else if ( noti == AV_NOTIFY_EOF ) {
                    Log.d("MediaPlayer", "notify eof");
                    _status = STATUS_EOF;
                    if ( null != callback )
                        callback.onStatusChanged(_status, STATUS_EOF);
                } else if ( noti == AV_NOTIFY_WAITING ) { // AV NOTIFY WAITING
                    Log.d("MediaPlayer", "notify waiting");
                } else if ( noti == AV_NOTIFY_RENDER ) {
                    Log.d("MediaPlayer", "notify rendering");
                    _can_seek = true;
                } else if ( noti == AV_AUTH_FAILED ) {
                    Log.d("MediaPlayer", "auth failed");
                    _status = STATUS_AUTH_FAILED;
                } else if ( noti == AV_NOTIFY_CAPTURE ) {
                    _status = STATUS_TIME;

                    if ( null != callback )
                        callback.timeUpdated();
                } else if ( noti == AV_NOTIFY_VIDEO_CODEC ) {
                    Log.d("MediaPlayer", "notify video codec");

                    // If the player was closed while connecting, close() runs again, which returns
                    // at once, and no output is set up.
                    if (_closed) {
                        close();
                    }
                    else {
                        setupVideo();
                    }
                } else if ( noti == AV_NOTIFY_AUDIO_CODEC ) {
                    Log.d("MediaPlayer", "notify audio codec");
                    if (_closed) {
                        close();
                    }
                    else {
                        setupAudio();
                    }
                } else {
                    Log.d("MediaPlayer", "notify unknown");
                }

                for(Listener l: _listeners) {
                    l.onAfterFrameReceived();
                }
            }

            @Override
            public void renderAudio(final byte[] data) {
                // AudioTrack.write in stream mode can block, so chunks are queued on the looper
                // thread rather than written on the decoder thread. init() hands the array to the
                // anonymous Runnable.
                _looper.post(new Runnable() {
                    public Runnable init(final byte[] data) {
                        _data = data;
                        return this;
                    }

                    @Override
                    public void run() {
                        feedAudio(_data);
                    }

                    private byte[] _data;
                }.init(data));
            }

            @Override
            public void renderVideo(int frameWidth, int frameHeight, int stride, ByteBuffer y, ByteBuffer u, ByteBuffer v) {
                    MediaPlayer self = MediaPlayer.this;
                long s = System.nanoTime() / 1000;

                // The lock is held while the frame is published and the render is requested. await
                // releases the lock so the render thread's beginRender can take it, then
                // reacquires it when endRender signals.
                self._videoLock.lock();
                try {
                    if (_closed) {
                        close();
                        return;
                    }

                    _current_width = frameWidth;
                    _current_height = frameHeight;
                    frame.width = frameWidth;
                    frame.height = frameHeight;
                    frame.stride = stride;
                    frame.y = y;
                    frame.u = u;
                    frame.v = v;

                    setCurrentVideoFrame( frame );

                    for(Listener l: _listeners) {
                        l.onBeforeFrameReceived();
                    }

                    self._view.requestRender();
                    try {
                        // Waits in 800 ms slices and checks _closed between them, so a close()
                        // issued during the wait is noticed within about 800 ms.
                        while(!self._renderLock.await(800, TimeUnit.MILLISECONDS)){
                            if (_closed) {
                                close();
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (self._closed) {
                        return;
                    }

                    for(Listener l: _listeners) {
                        l.onAfterFrameReceived();
                    }
                } finally {
                    self._videoLock.unlock();
                }
                long e = System.nanoTime() / 1000 - s;
                // isFirstFrame is reset in open(), so onVideoStart fires once per open(), after
                // the first frame has been drawn.
                if ( isFirstFrame == true ){
                    if ( null != callback )
                        callback.onVideoStart();
                    isFirstFrame = false;
                }
            }

            @Override
            public void renderImage(int frameWidth, int frameHeight, ByteBuffer rgb, int stride){
                try {
                    // Converts packed 3-byte RGB rows with the given stride into an RGB_565 bitmap
                    // and saves it through CapturePhotoUtils. With a stride of 1920, pixel (row 2,
                    // column 5) starts at byte 2*1920+15 = 3855.
                    Bitmap bitmap = Bitmap.createBitmap(frameWidth,frameHeight, Bitmap.Config.RGB_565);
                    byte buffer[] = new byte[rgb.remaining()];
                    rgb.get( buffer );

                    for(int i = 0; i < frameHeight; ++i )
                    {
                        for(int j = 0; j < frameWidth; ++j )
                        {
                            int c = i * stride + j * 3;
                            int r = buffer[c+0] & 0xFF;
                            int g = buffer[c+1] & 0xFF;
                            int b = buffer[c+2] & 0xFF;
                            //R. G. B 값을 추출하고 비트 연산자로 옮김 0xFFFFFFFF형태로 반환하기 위해.
                            int color = (r << 16) + (g << 8) + b + 0xFF000000;
                            //추출된 rgb 값으로 픽셀 색 설정 | 가로 좌표, 세로 좌표, color
                            bitmap.setPixel(j, i, color);
                        }
                    }

                    // Exceptions are swallowed, so a failed capture produces no image and no
                    // notice.
                    CapturePhotoUtils.insertImage(_context.getContentResolver(), bitmap, "", "");
                } catch(Exception e) {

                }
            }
        }, url, device, deviceChannel);
        _threadPool.execute(worker);
        _closeLock.unlock();
    }

    /**
     * Stops drawing and turns off both outputs. resume() turns video on before audio.
     */
    public void pause() {
        _renderer.pause();
        useAudio(false);
        useVideo(false);
    }

    /**
     * Only quits the looper thread. The reader, the audio track and the pool are left as they are.
     */
    public void release() {
        if (_looper != null) {
            _looper.quit();
        }
    }

    public void resume() {
        _renderer.resume();

        useVideo(true);
        useAudio(true);
    }

    /**
     * Calls made before the next render notification are ignored, because _can_seek is cleared
     * here.
     */
    public void seekMedia(float time){
        if ( _can_seek == true ) {
            _reader.seekMedia(time);
            _can_seek = false;
        }
    }

    public void setCurrentVideoFrame( YUVFrame frame )
    {
        try {
            _frameLock.lock();
            _currentVideoFrame = frame;
        }
        finally {
            _frameLock.unlock();
        }
    }

    /**
     * Requests an OpenGL ES 2 context. In when-dirty mode a frame is drawn only after
     * requestRender, which renderVideo, invalidate and setScaleAndTrans issue.
     */
    public void setDrawable(GLSurfaceView view, double[] sprites, boolean use_lut) {
        _view = view;
        _renderer = new Renderer(MediaPlayer.this, sprites, use_lut);
        view.setEGLContextClientVersion(2);
        view.setRenderer(_renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setPlayerCallback(MediaPlayerCallback callback){
        this.callback = callback;
    }

    public void setScaleAndTrans(float[] s, float[] t) {
        _renderer.setScaleAndTrans(s, t);
        _view.requestRender();
        _view.invalidate();
    }

    public void setVolume(float volume)
    {
        _reader.setVolume( volume );
    }

    /**
     * Two-phase shutdown. If the calling thread is interrupted while waiting, the pool is
     * cancelled and the interrupt flag is restored.
     */
    public void shutdownAndAwaitTermination( ExecutorService pool ) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if ( ! pool.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if ( ! pool.awaitTermination(800, TimeUnit.MILLISECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * When the renderer's mode is true, the mode is set to the opposite of the show mode.
     * Otherwise nothing changes.
     */
    public void switchModel(){
        boolean mode = getMode();
        boolean showmode = getShowMode();
        if ( mode == true ) {
            _renderer.setMode(!showmode);
        }
    }

    /**
     * Starts or stops the track at once on the caller's thread. The reader is told on the looper
     * thread, so that change is ordered after any audio chunks already queued. When no track
     * exists, the method returns early and the reader is not told.
     */
    public void useAudio(boolean use) {
        if (_audio == null) {
            return;
        }

        if (use)
            _audio.play();
        else
            _audio.stop();

        _looper.post(new Runnable() {
            public Runnable init(final boolean u) {
                _use = u;
                return this;
            }

            @Override
            public void run() {
                _reader.useAudio(_use);
            }

            private boolean _use;
        }.init(use));
    }

    public void useVideo(boolean use) {
        if (_reader != null)
            _reader.useVideo(use);
    }

    /**
     * Runs on a pool thread. It prepares a Looper, creates the Handler, releases the latch and
     * loops until quit(). Its _looper field is its own and is separate from the player's _looper.
     */
    public class LocalLooper implements Runnable {
        private LocalLooper() {
        }

        @Override
        public void run() {
            Looper.prepare();
            _handler = new Handler();
            _looper = Looper.myLooper();
            _ready.countDown();
            Looper.loop();
        }

        /** Waits (up to a second) for run() to have created the Handler. */
        public void post(Runnable r) {
            // Blocks only until run() has counted the latch down. After that, await returns
            // immediately for every later post.
            try {
                _ready.await(1, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            _handler.post(r);
        }

        public void quit() {
            try {
                // The NullPointerException is caught for the case where quit() runs before run()
                // has set _looper.
                _looper.quit();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        private Looper _looper;
        private Handler _handler;
        private final java.util.concurrent.CountDownLatch _ready = new java.util.concurrent.CountDownLatch(1);
    }

    /**
     * Calls startMedia, and each time it returns, sleeps 800 ms and calls it again with the status
     * set to connecting, until _closed is set. It then closes the player and reports
     * STATUS_DISCONNECTED. The _closed check after the sleep stops a reconnect once close() has
     * already run.
     */
    public class OpenWorker implements Runnable {
        @Override
        public void run() {
            long mStart = System.currentTimeMillis();
            MediaPlayer self = MediaPlayer.this;

            if ( self._reader == null ) {
                return;
            }

            self._reader.startMedia( _listener, _key, _device_id, _stream_index );

            while( !self._closed){
                try {
                    Thread.sleep(800);
                } catch ( Exception e){}
                if (self._closed) {
                    break;
                }
                self._status = STATUS_CONNECTING;
                self._reader.startMedia( _listener, _key, _device_id, _stream_index );
            }

            MediaPlayer.this.close();

            self._status = STATUS_DISCONNECTED;
            if ( null != callback )
                callback.onStatusChanged(self._status, STATUS_CONNECTING);
        }

        public OpenWorker(Streaming.Listener listener, String url, String devie_id, int stream_index ) {
            _listener = listener;
            _key = url;
            _device_id = devie_id;
            _stream_index = stream_index;
        }

        private Streaming.Listener _listener;
        private String _key, _device_id;
        private int _stream_index;
    }
    /**
     * Holds the worker created by the most recent open().
     */
    private OpenWorker worker;
    private boolean isFirstFrame;
}
