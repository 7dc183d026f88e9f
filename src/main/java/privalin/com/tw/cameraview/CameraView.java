/*
 * Plays live or archived camera video inside a RelativeLayout by pairing a native MediaPlayer with
 * a GLView surface, and stacks a preview background, seek bar, time label, play controls and a
 * status overlay on top of it. Public calls and player callbacks rarely touch views directly; they
 * post string events through RxJava so that the single eventObserver applies each UI change on the
 * main thread. Starting playback tears down and rebuilds the player through init, then opens the
 * stream on an OpenStreamThread, or first downloads the file with VideoDownloadTask and opens the
 * local copy. Optional JSON metadata maps player time to displayed values and supplies the
 * densities that DensityBarDrawable paints behind the seek bar. When VR parameters are set, touch
 * and rotation-sensor listeners drive the GL model, and double taps switch between the sphere and
 * plain models.
 */
package privalin.com.tw.cameraview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.privalin.MediaPlayer;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MediaPlayerCallback so the player can report status, video start and time ticks, and
 * IGLViewOnTouchListener so the touch listeners can forward taps, long presses and scale and
 * translation back here.
 */
public class CameraView extends RelativeLayout implements MediaPlayer.MediaPlayerCallback,
        OnTouchGLViewListener.IGLViewOnTouchListener {
    /**
     * Keys for setString; getString returns the stored text for one of them, or the English
     * fallback given at the call site.
     */
    public static final String STRING_DISCONNECT = "string_disconnect";
    public static final String STRING_CONNECTING = "string_connecting";
    public static final String STRING_LOADING = "string_loading";

    private Context context;

    /**
     * cameraId, videoUrl and openFlag keep the last archive request, so replayVideo and the
     * download task can reopen it.
     */
    private String cameraId;
    private String videoUrl;
    private boolean openFlag;
    /**
     * Written by the seek bar's stop-tracking handler and read later by the event_seek_time event
     * on the main thread, in the units of mediaPlayer.getDuration().
     */
    private float seekTarget;

    private GLView glView;
    private MediaPlayer mediaPlayer;
    /**
     * The thread running the latest open call; the play methods join the previous one before
     * starting their own.
     */
    private OpenStreamThread streamThread;

    /**
     * Seconds added to the playback position before it is formatted as the time label; an offset
     * above one hour also switches the label to HH:mm:ss.
     */
    private long timeOffset;

    private ImageView playButton;

    private ImageView fullscreenButton;
    private SeekBar durationBar;
    private TextView currentTimeText;
    private View controlsView;
    private ImageView nextVideoButton;
    private ImageView prevVideoButton;
    private ImageView overlayImage;
    private TextView statusText;

    private CameraViewCallback callback;
    /**
     * live selects live mode, where the seek bar stays hidden and taps don't toggle controls;
     * videoStarted is true from onVideoStart until playback ends or the player is released, and
     * decides between pause/resume and replay.
     */
    private boolean live;
    private boolean videoStarted;
    /**
     * Mirrors whether pausePlayback last paused the player; _seek and init clear it.
     */
    private boolean paused;
    /**
     * Only chooses the fullscreen button icon and is passed to the touch listeners; fullscreen(),
     * fitWidth and configuration changes set it.
     */
    private boolean fullscreen;
    /**
     * Tracks whether the play-button overlay is shown, so taps can toggle it.
     */
    private boolean controlsShown;
    /**
     * currentTime and duration hold the values from the last updateProgress, in metadata values
     * when metadata timing applies, else in player units.
     */
    private float currentTime;
    private Bitmap previewImage;
    private RelativeLayout backgroundLayout;

    private float duration;

    /**
     * Takes effect only while metaData is non-null; then the seek bar and time label follow
     * metadata values instead of raw player time.
     */
    private boolean useMetaTime;

    private ReentrantLock lock;

    private int previewImageId;

    private boolean nextVideoEnabled;
    private boolean fullscreenEnabled;

    /**
     * Single observer shared by every posted event; onNext runs on the main thread because each
     * posting chain uses observeOn(mainThread), and it maps each event string to one UI action.
     */
    private Observer<String> eventObserver;

    /**
     * Parsed metadata, or null when none was given or parsing failed; DensityBarDrawable also
     * reads it at each draw.
     */
    private MetaData metaData;
    /**
     * lastUpdateTime in milliseconds and trackedTime in player time support the metadata branch of
     * updateProgress, which advances trackedTime while the player's reported time stalls.
     */
    private long lastUpdateTime;
    private float trackedTime;

    /**
     * VR parameters handed to the player in init; vrEnabled also decides whether the rotation
     * sensor is registered for the sphere listener.
     */
    private boolean vrEnabled;
    private int vrWidth;
    private int vrHeight;
    private double vrParamX;
    private double vrParamY;
    private double vrParamZ;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * The touch listener attached to glView: either sphereTouchListener or plainTouchListener,
     * both built by setVRParams, and null until that is called.
     */
    private OnTouchGLViewListener activeTouchListener;
    private SphereOnTouchListener sphereTouchListener;
    private PlainModelOnTouchListener plainTouchListener;

    /**
     * When set, updateProgress still writes the label text but does not raise it or make it
     * visible.
     */
    private boolean currentTimeHidden;

    /**
     * Override texts for the status overlay, filled by setString.
     */
    private Map<String, String> strings;

    /**
     * The download started by downloadAndPlayArchive; each new archive request cancels it if it is
     * still running.
     */
    private VideoDownloadTask downloadTask = null;

    /**
     * Every constructor runs the same setup: initFields sets defaults and initEventObserver builds
     * the dispatcher, while the views and the player are only created later by init, which the
     * play methods call.
     */
    public CameraView(Context context) {
        super(context);
        this.context = context;
        initFields();
        initEventObserver();
    }

    public CameraView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initFields();
        initEventObserver();
    }

    public CameraView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initFields();
        initEventObserver();
    }

    /**
     * Used as the glView click handler when no touch listener is attached; it calls the callback
     * without a null check, so setCameraViewCallback must have been called first.
     */
    private void notifyCameraClick(View v) {
        callback.onClickCameraView();
    }

    /**
     * Runs on event_get_valid_frame, posted by onVideoStart, and hides the preview background once
     * video has started.
     */
    private void getValidFrame() {
        backgroundLayout.setVisibility(GONE);
    }

    /**
     * Converts dp to pixels with rounding, since 0.5 is added before the cast truncates: 24 at
     * density 2.625 gives 63.5, stored as 63.
     */
    public int GetDP(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Converts through TypedValue and truncates instead of rounding: 12 at density 2.625 gives
     * 31.5, stored as 31.
     */
    public int GetPX(Context context, int px) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics()));
    }

    private String previewImageUrl;
    /**
     * Created by the first init only, so setPreviewImageUrl needs init to have run before its
     * event is handled.
     */
    private RequestQueue  requestQueue = null;
    /**
     * Runs on the main thread through event_download_preview_image. An empty URL does nothing;
     * otherwise Volley fetches the bitmap at full size, since a max width and height of 0 impose
     * no limit, and on success stores it as previewImage and paints it as the background. Errors
     * are ignored, leaving any earlier preview in place.
     */
    private void loadPreviewImage() {
        if (previewImageUrl.equals("")) {
            return;
        }

        ImageRequest imageRequest = new ImageRequest(previewImageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        previewImage = bitmap;
                        backgroundLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                }, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        requestQueue.add(imageRequest);
    }

    /**
     * Builds the dispatcher that every posted event passes through. onSubscribe, onError and
     * onComplete do nothing, so the same Observer can be subscribed over and over; strings that
     * match no branch have no effect.
     */
    private void initEventObserver() {
        eventObserver = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String event) {
                Log.d("!!", "!! cameraview: " + event);

                if (event.equals("event_show_preview_image")) {
                    showPreviewBackground();
                } else if (event.equals("event_start_playing")) {
                    startPlayingView();
                } else if (event.equals("event_get_valid_frame")) {
                    getValidFrame();
                } else if (event.equals("event_stop_playing")) {
                    releasePlayer();
                } else if (event.equals("event_start_connecting")) {
                    showConnecting();
                } else if (event.equals("event_disconnected")) {
                    showDisconnected();
                } else if (event.equals("event_change_orientation")) {
                    updateDurationBar();
                } else if (event.equals("event_click_fullscreen_button")) {
                    notifyFullscreenClick();
                } else if (event.equals("event_pause_playing")) {
                    pausePlayback();
                } else if (event.equals("event_resume_playing")) {
                    resumePlayback();
                } else if (event.equals("event_show_controller")) {
                    showDurationBar();
                } else if (event.equals("event_hide_controller")) {
                    fadeOutDurationBar();
                } else if (event.equals("evnet_video_ended")) {
                    onPlaybackEnded();
                } else if (event.equals("event_update_fullscreen_image")) {
                    updateFullscreenButton();
                } else if (event.equals("event_play_pause")) {
                    resumeOrReplay();
                } else if (event.equals("event_hide_play_button")) {
                    hideControls();
                } else if (event.equals("event_show_play_button")) {
                    showControls();
                } else if (event.equals("event_replay")) {
                    replayVideo();
                } else if (event.equals("event_download_preview_image")) {
                    loadPreviewImage();
                } else if (event.equals("event_update_duration_bar")) {
                    updateProgress();
                } else if (event.equals("event_seek_time")) {
                    // seekTarget was stored by the seek bar handler before it posted this event.
                    _seek(seekTarget);
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Linear interpolation: f = 0 gives a, f = 1 gives b, and f = 0.25 between 10 and 30 gives 15.
     */
    private float lerp(float a, float b, float f) {
        return (a + f * (b - a));
    }

    /**
     * Mixes two colors in HSV space, interpolating hue, saturation and value separately with lerp;
     * ratio 0 returns color1 and ratio 1 returns color2. The result is written into hsvColor2 and
     * converted back, and Color.HSVToColor makes it fully opaque.
     */
    private int blendColors(int color1, int color2, float ratio) {
        float hsvColor1[] = new float[3];
        float hsvColor2[] = new float[3];
        Color.colorToHSV(color1, hsvColor1);
        Color.colorToHSV(color2, hsvColor2);
        for (int i = 0; i < 3; ++i) {
            hsvColor2[i] = lerp(hsvColor1[i], hsvColor2[i], ratio);
        }

        return Color.HSVToColor(hsvColor2);
    }

    /**
     * Once playback has ended (or before the first frame), seeking to under 3% of the duration
     * restarts the archive instead of seeking. For example, a 200 s clip and a position of 5 s
     * gives 2, which replays. The progress bar is set before the branch, so it shows the target
     * even when a replay follows.
     */
    public void _seek(float position) {
        if (mediaPlayer == null)
            return;
        // The percent is taken against the player's duration: position 50 of a 200 duration sets
        // 25.
        durationBar.setProgress((int) (position / mediaPlayer.getDuration() * 100.0f));

        // Clearing paused here means the next play-button tap takes the pause branch of
        // resumeOrReplay.
        paused = false;

        if (!videoStarted && ((int) (position / mediaPlayer.getDuration() * 100.0f)) < 3) {
            replay();
        } else {
            mediaPlayer.seekMedia(position);
        }
    }

    /**
     * Only this single-argument overload is guarded; init relies on it when it runs again with
     * views that are already children.
     */
    @Override
    public void addView(View child) {
        if (child.getParent() == null) { // Has no parent, then safely add itself.
            super.addView(child);
        }
    }

    /**
     * Shown for player status 0. The text reads Connecting in live mode and Loading for archives,
     * unless setString replaced either.
     */
    private void showConnecting() {
        overlayImage.setImageResource(R.drawable.overlay_camera_offline);
        overlayImage.setVisibility(View.VISIBLE);
        overlayImage.bringToFront();

        if (live) {
            statusText.setText(getString(CameraView.STRING_CONNECTING, "Connecting"));
        } else {
            statusText.setText(getString(CameraView.STRING_LOADING, "Loading"));
        }

        statusText.setVisibility(View.VISIBLE);
        statusText.bringToFront();
    }

    private void notifyFullscreenClick() {
        if (callback != null) {
            callback.onClickFullscreenButton();
        }
    }

    /**
     * Shown for status -1; the overlay and text are raised above the GL surface so they stay
     * visible.
     */
    private void showDisconnected() {
        overlayImage.setImageResource(R.drawable.overlay_camera_offline);
        overlayImage.setVisibility(View.VISIBLE);
        overlayImage.bringToFront();

        statusText.setText(getString(CameraView.STRING_DISCONNECT, "Disconnected"));
        statusText.setVisibility(View.VISIBLE);
        statusText.bringToFront();
    }

    /**
     * Posts event_update_duration_bar, so after an orientation change updateProgress places the
     * time label again for the new seek bar width.
     */
    private void updateDurationBar() {
        Observable.just("event_update_duration_bar")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Any orientation other than portrait counts as fullscreen, undefined included. The flag goes
     * to both touch listeners when they exist, and two posted events then refresh the progress
     * label and the fullscreen icon on the main thread.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreen = false;
        } else {
            fullscreen = true;
        }
        if (this.sphereTouchListener != null)
            this.sphereTouchListener.setFullScreen(this.fullscreen);
        if (this.plainTouchListener != null)
            this.plainTouchListener.setFullScreen(this.fullscreen);

        Observable.just("event_change_orientation")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Needs a player; before the first play method or after release, mediaPlayer is null.
     */
    public void captureImage() {
        mediaPlayer.captureImage();
    }

    /**
     * Swaps touch handling by the player's current show mode, which onDoubleTap reads before
     * calling switchModel: false moves to the sphere listener and registers the rotation sensor at
     * a 20000 microsecond (50 Hz) period, true moves to the plain listener and unregisters it.
     * Both listeners are reset so the new model starts unscaled. Needs setVRParams and init to
     * have run first, or the listeners or sensor manager are null.
     */
    public void changeOnTouchController() {
        if (vrEnabled) {
            if (!mediaPlayer.getShowMode()) {
                plainTouchListener.resetScaleAndTrans();
                activeTouchListener = sphereTouchListener;
                sphereTouchListener.resetScaleAndTrans();
                sensorManager.registerListener(sphereTouchListener, rotationSensor, 20000);
            } else {
                sphereTouchListener.resetScaleAndTrans();
                activeTouchListener = plainTouchListener;
                sensorManager.unregisterListener(sphereTouchListener);
                plainTouchListener.resetScaleAndTrans();
            }
        }
    }

    /**
     * Streams with no metadata and no metadata timing.
     */
    public void playArchive(String cameraId, String videoUrl, boolean openFlag) {
        playArchive(cameraId, videoUrl, openFlag, null, false);
    }

    public void downloadAndPlayArchive(String cameraId, String videoUrl, boolean openFlag, String metaData, boolean useMetaTime) {
        live = false;
        videoStarted = false;

        this.useMetaTime = useMetaTime;

        this.cameraId = cameraId;
        this.videoUrl = videoUrl;
        this.openFlag = openFlag;

        // Bad JSON, wrong element types or an empty object throw inside MetaData; the exception is
        // logged and playback goes on without metadata.
        if (metaData == null || metaData.equals("")) {
            this.metaData = null;
        } else {
            try {
                this.metaData = new MetaData(metaData);
            } catch (Exception e) {
                e.printStackTrace();
                this.metaData = null;
            }
        }

        if (mediaPlayer == null) {
            removeView(glView);
            glView = null;
            init(context);
        } else {
            // An existing player has audio and video turned off, then is closed and released
            // before init replaces it with a new instance.
            mediaPlayer.useAudio(false);
            mediaPlayer.useVideo(false);

            mediaPlayer.close();
            mediaPlayer.release();

            // glView is nulled so init creates a fresh surface for the new player.
            removeView(glView);
            glView = null;

            init(context);
        }

        // Blocks the calling thread until any earlier open has returned; an interrupt is logged
        // and otherwise ignored.
        if (streamThread != null) {
            try {
                streamThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // cancelDownload acts only on a running task; a finished one is simply replaced.
        if (downloadTask != null) {
            downloadTask.cancelDownload();
        }

        downloadTask = new VideoDownloadTask();
        downloadTask.execute(videoUrl);

        if (durationBar != null) {
            durationBar.setProgress(0);
        }

        // Archive mode shows the seek bar, refreshes the fullscreen icon and the progress, and
        // shows the preview until the first frame hides it.
        Observable.just("event_show_controller")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_update_duration_bar")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_show_preview_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Switches to archive mode, tears down any player and rebuilds the views through init, waits
     * for the previous open thread, cancels any download, then opens videoUrl on a new
     * OpenStreamThread. replayVideo calls this with the stored arguments to restart an ended
     * archive.
     */
    public void playArchive(String cameraId, String videoUrl, boolean openFlag, String metaData, boolean useMetaTime) {
        live = false;
        videoStarted = false;

        this.useMetaTime = useMetaTime;

        this.cameraId = cameraId;
        this.videoUrl = videoUrl;
        this.openFlag = openFlag;

        if (metaData == null || metaData.equals("")) {
            this.metaData = null;
        } else {
            try {
                this.metaData = new MetaData(metaData);
            } catch (Exception e) {
                e.printStackTrace();
                this.metaData = null;
            }
        }

        if (mediaPlayer == null) {
            removeView(glView);
            glView = null;
            init(context);
        } else {
            mediaPlayer.useAudio(false);
            mediaPlayer.useVideo(false);

            mediaPlayer.close();
            mediaPlayer.release();

            removeView(glView);
            glView = null;

            init(context);
        }

        if (streamThread != null) {
            try {
                streamThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (downloadTask != null) {
            downloadTask.cancelDownload();
        }

        Log.i("video_url: %s", videoUrl);

        // The thread reads mediaPlayer when it runs, so it opens the instance init just created.
        streamThread = new OpenStreamThread(cameraId, videoUrl, openFlag);
        streamThread.start();

        if (durationBar != null) {
            durationBar.setProgress(0);
        }

        Observable.just("event_show_controller")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_update_duration_bar")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_show_preview_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Passes openFlag false, which reaches the stream thread as true because the three-argument
     * form negates it.
     */
    public void playLive(String cameraId, String videoUrl) {
        playLive(cameraId, videoUrl, false);
    }

    /**
     * Unlike the archive path, the existing player is not told to drop audio and video before it
     * is closed, and the field is nulled before init recreates it.
     */
    public void playLive(String cameraId, String videoUrl, boolean openFlag) {
        if (mediaPlayer == null) {
            removeView(glView);
            glView = null;
            init(context);
        } else {
            mediaPlayer.close();
            mediaPlayer.release();
            mediaPlayer = null;

            removeView(glView);
            glView = null;

            init(context);
        }

        // Set after init, because init resets live to false; updateProgress and the tap handlers
        // read it.
        live = true;

        if (streamThread != null) {
            try {
                streamThread.join();
                streamThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The stream thread receives the negation of openFlag.
        streamThread = new OpenStreamThread(cameraId, videoUrl, !openFlag);
        streamThread.start();

        Observable.just("event_show_preview_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        // Live mode fades out the seek bar instead of showing it.
        Observable.just("event_hide_controller")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Fades the seek bar over one second; the bar is set GONE in the end callback rather than at
     * once, so the fade can be seen.
     */
    private void fadeOutDurationBar() {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                durationBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setRepeatCount(0);

        durationBar.setAnimation(fadeOut);
    }

    /**
     * Does nothing without a player or when already paused. Shows the controls with the play icon,
     * then posts event_hide_play_button after one second so the overlay hides itself.
     */
    private void pausePlayback() {
        if (mediaPlayer == null || paused) {
            return;
        }

        mediaPlayer.pause();

        paused = true;

        controlsView.setVisibility(View.VISIBLE);

        playButton.setImageResource(R.drawable.ic_play);

        Observable.just("event_hide_play_button")
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Hides the fullscreen button through the posted icon refresh; enableFullScreenButton brings
     * it back.
     */
    public void disableFullScreenButton() {
        fullscreenEnabled = false;

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Affects only later showControls calls.
     */
    public void disableNextVideoButton() {
        nextVideoEnabled = false;
    }

    /**
     * Hides the controls container and each button, and clears controlsShown so the next tap shows
     * them again.
     */
    private void hideControls() {
        if (controlsView == null) {
            return;
        }

        controlsView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);

        controlsShown = false;

        nextVideoButton.setVisibility(View.GONE);
        prevVideoButton.setVisibility(View.GONE);
    }

    /**
     * Play-button handler: does nothing in live mode; while playing it toggles pause and resume by
     * paused, and once videoStarted is false (never started, ended, or released) it replays.
     */
    private void resumeOrReplay() {
        if (!live) {
            if (videoStarted) {
                if (paused) {
                    resume();
                } else {
                    pause();
                }
            } else {
                replay();
            }
        }
    }

    /**
     * Handles status -4. Clearing videoStarted sends the next play-button tap, and a seek under 3
     * percent, through replay.
     */
    private void onPlaybackEnded() {
        durationBar.setProgress(100);
        playButton.setImageResource(R.drawable.ic_play);

        Observable.just("event_show_play_button")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        videoStarted = false;
    }

    /**
     * Resumes only an archive that has started; the overlay hides itself half a second later.
     */
    private void resumePlayback() {
        if (mediaPlayer != null && !live && videoStarted) {
            mediaPlayer.resume();

            paused = false;

            controlsView.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_pause);
            Observable.just("event_hide_play_button")
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }
    }

    /**
     * Sizes the view to the given width, with height from the player's aspect ratio or about 16:9
     * without a player: width 1080 gives 1080 / 1.7777778 = 607.5, truncated to 607. The view must
     * already have RelativeLayout.LayoutParams for the cast to hold.
     */
    public void fitWidth(int width, int height) {
        fullscreen = false;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        float aspect_ratio = mediaPlayer != null ? mediaPlayer.get_aspect_ratio() : 1.77777777f;
        params.width = width;
        params.height = (int) (width / aspect_ratio);
        this.setLayoutParams(params);

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Public entry that fades out the seek bar on the main thread.
     */
    public void hideControllers() {
        Observable.just("event_hide_controller")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Takes effect at the next updateProgress; enableCurrentTime reverses it.
     */
    public void hideCurrentTime() {
        this.currentTimeHidden = true;
    }

    public void hidePlayButton() {
        Observable.just("event_hide_play_button")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Runs on event_replay. When an archive is not playing, it reopens it through playArchive with
     * the stored arguments, passing the metadata back as its JSON text and keeping useMetaTime
     * only if metadata survived parsing. This path always streams, even for an archive started by
     * download. The overlay is hidden 200 ms later whenever controls exist.
     */
    private void replayVideo() {
        if (controlsView == null) {
            return;
        }

        if (!live && !videoStarted) {
            String cameraId = this.cameraId;
            String videoUrl = this.videoUrl;
            boolean openFlag = this.openFlag;
            String metaData = this.metaData == null ? null : this.metaData.toString();
            boolean useMetaTime = this.metaData == null ? false : this.useMetaTime;
            playArchive(cameraId, videoUrl, openFlag, metaData, useMetaTime);
        }

        Observable.just("event_hide_play_button")
                .delay(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Called by every constructor before any view exists. Views start null so init knows to create
     * them; vrWidth and vrHeight default to 1920 by 1080 until setVRParams replaces them.
     */
    private void initFields() {
        this.lock = new ReentrantLock();

        this.previewImageId = -1;

        this.nextVideoEnabled = false;
        this.fullscreenEnabled = true;

        this.timeOffset = 0;

        this.glView = null;
        this.backgroundLayout = null;
        this.fullscreenButton = null;
        this.durationBar = null;
        this.controlsView = null;
        this.currentTimeText = null;
        this.overlayImage = null;
        this.statusText = null;

        this.metaData = null;
        this.lastUpdateTime = 0;
        this.currentTimeHidden = false;

        this.strings = new HashMap<>();

        this.vrParamX = 0;
        this.vrParamY = 0;
        this.vrParamZ = 0;
        this.vrEnabled = false;
        this.vrWidth = 1920;
        this.vrHeight = 1080;
    }

    public boolean isLive() {
        return live;
    }

    /**
     * A key stored with a null value returns null, since containsKey, not the value, decides.
     */
    public String getString(String key, String fallback) {
        if (strings.containsKey(key))
            return strings.get(key);

        return fallback;
    }

    /**
     * time_secs counts seconds from the epoch and is formatted in the default locale and time
     * zone: 75 with mm:ss gives 01:15 in a whole-hour zone.
     */
    public String get_formatted_text(long time_secs, String format) {
        Date date = new Date(time_secs * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * This rebuilds the player, creates each child view only the first time, and resets layout on
     * every call. The overridden addView skips children that already have a parent, so calling
     * init again does not add duplicates. The Volley queue is created on the first call only.
     */
    public void init(Context context) {
        fullscreen = false;
        live = false;
        controlsShown = false;
        paused = false;

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.getContext());
        }

        if (backgroundLayout == null) {
            backgroundLayout = new RelativeLayout(context);
        }

        LayoutParams backgroundParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(backgroundParams);

        // Clicks on the preview background go straight to the callback.
        backgroundLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onClickCameraView();
            }
        });

        // A new player is made on each call and given this view as its callback; callers release
        // the old one before calling init.
        mediaPlayer = new MediaPlayer(context);
        mediaPlayer.setPlayerCallback(this);

        // glView is recreated only after a play method has nulled it. Its touch listener comes
        // from setVRParams, and without one a plain click handler is used instead.
        if (glView == null) {
            glView = new GLView(context);
            glView.setOnTouchListener(this.activeTouchListener);
            if (this.activeTouchListener == null)
                glView.setOnClickListener(v -> { notifyCameraClick(v); });
        }

        LayoutParams glParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        glView.setLayoutParams(glParams);
        // Stays invisible until event_start_playing shows it, so the preview stays visible
        // meanwhile.
        glView.setVisibility(INVISIBLE);

        // Passes the VR parameters held at this moment; later setVRParams calls reach the player
        // only through the next init.
        mediaPlayer.setDrawable(glView, new double[]{this.vrParamX, this.vrParamY, this.vrParamZ}, this.vrEnabled);

        if (fullscreenButton == null) {
            fullscreenButton = new ImageView(context);
        }

        LayoutParams fullscreenParams = new LayoutParams(GetDP(this.getContext(), 24), GetDP(this.getContext(), 24));
        fullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullscreenParams.bottomMargin = GetPX(this.getContext(), 12);
        fullscreenParams.rightMargin = GetPX(this.getContext(), 16);
        fullscreenButton.setLayoutParams(fullscreenParams);
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen);
        // The click goes through an event so notifyFullscreenClick runs on the main thread with
        // its null check.
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Observable.just("event_click_fullscreen_button")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        });

        if (durationBar == null) {
            durationBar = new SeekBar(context);
            // The listener is attached only when the bar is first created, so it carries over
            // across later init calls.
            durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mediaPlayer == null) {
                        return;
                    }

                    // Converts the bar's 0 to 100 percent into player time: progress 40 with
                    // duration 250 gives 100.
                    seekTarget = (float) seekBar.getProgress() * (float) mediaPlayer.getDuration() / 100.0f;

                    Observable.just("event_seek_time")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(eventObserver);

                    Observable.just("event_hide_play_button")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(eventObserver);
                }
            });
        }

        LayoutParams seekParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        seekParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seekParams.leftMargin = GetPX(this.getContext(), 24);
        seekParams.rightMargin = GetPX(this.getContext(), 48);
        seekParams.bottomMargin = GetPX(this.getContext(), 16);
        // Padding is in raw pixels, while the margins above are converted from dp.
        durationBar.setPadding(24, 0, 24, 0);
        durationBar.setLayoutParams(seekParams);
        durationBar.setVisibility(View.GONE);
        durationBar.setMinimumHeight(24);

        Drawable thumbDrawable = getResources().getDrawable(R.drawable.ic_durationbar_indicator);
        durationBar.setThumb(thumbDrawable);

        // The density drawable paints the track and reads metaData at every draw, so it follows
        // the current request.
        DensityBarDrawable densityBarDrawable = new DensityBarDrawable();
        durationBar.setProgressDrawable(densityBarDrawable);

        if (currentTimeText == null) {
            currentTimeText = new TextView(context);
        }

        LayoutParams currentTimeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        currentTimeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        currentTimeParams.bottomMargin = GetPX(this.getContext(), 30);
        currentTimeText.setTextSize(14f);
        currentTimeText.setLines(1);
        currentTimeText.setTextColor(Color.WHITE);
        currentTimeText.setLayoutParams(currentTimeParams);

        if (overlayImage == null) {
            overlayImage = new ImageView(context);
        }

        LayoutParams overlayParams = new LayoutParams(GetDP(context, 96), GetDP(context, 120));
        overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        overlayImage.setImageResource(R.drawable.overlay_camera_offline);
        overlayImage.setLayoutParams(overlayParams);
        overlayImage.setVisibility(View.GONE);

        if (statusText == null) {
            statusText = new TextView(context);
        }

        LayoutParams statusTextParams = new LayoutParams(GetDP(context, 96), GetDP(context, 144));
        statusTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        statusText.setText(getString(CameraView.STRING_CONNECTING, "Connecting"));
        statusText.setLayoutParams(statusTextParams);
        statusText.setTextSize(12f);
        statusText.setTextColor(Color.WHITE);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        statusText.setVisibility(View.GONE);

        if (controlsView == null) {
            // Inflated only once; the buttons are looked up and bound again on every init.
            controlsView = LayoutInflater.from(context).inflate(R.layout.playbutton, null);
        }

        playButton = controlsView.findViewById(R.id.playbutton);
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Observable.just("event_play_pause")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        });

        nextVideoButton = controlsView.findViewById(R.id.next_video_button);
        nextVideoButton.setImageResource(R.drawable.ic_next_video);
        nextVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClickNextVideoButton();
                }
            }
        });

        prevVideoButton = controlsView.findViewById(R.id.prev_video_button);
        prevVideoButton.setImageResource(R.drawable.ic_prev_video);
        prevVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClickPrevVideoButton();
                }
            }
        });

        LayoutParams controlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        controlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        controlsView.setLayoutParams(controlParams);
        controlsView.setVisibility(View.GONE);

        // Added bottom to top in z order, so the status text starts above the rest; children that
        // already have a parent are skipped by addView.
        this.addView(backgroundLayout);
        this.addView(glView);
        this.addView(fullscreenButton);
        this.addView(durationBar);
        this.addView(controlsView);
        this.addView(currentTimeText);
        this.addView(overlayImage);
        this.addView(statusText);

        // Taps on the container toggle the play controls, for archives only.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (live) {
                    return;
                } else {
                    if (controlsShown) {
                        Observable.just("event_hide_play_button")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(eventObserver);
                    } else {
                        Observable.just("event_show_play_button")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(eventObserver);
                    }
                }
            }
        });

        // Unregisters before registering, so repeated init calls don't leave the sphere listener
        // registered twice.
        this.sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (this.vrEnabled) {
            try {
                sensorManager.unregisterListener(sphereTouchListener);
            } catch (Exception ignored) {
            }

            sensorManager.registerListener(sphereTouchListener, rotationSensor, 20000);
        } else {
            sensorManager.unregisterListener(sphereTouchListener);
        }
    }

    /**
     * Runs on event_update_duration_bar. It sets visibility by mode, takes currentTime and
     * duration from metadata or from the player, sets the progress to their percentage, then
     * writes the time label and slides it to sit over the thumb.
     */
    private void updateProgress() {
        // lastUpdateTime advances only in the metadata branch below, so this 40 ms gate limits
        // only metadata-timed updates.
        if (System.currentTimeMillis() - lastUpdateTime < 40) {
            return;
        }

        if (mediaPlayer == null) {
            return;
        }

        if (live) {
            durationBar.setVisibility(View.GONE);
            currentTimeText.setVisibility(View.GONE);
        } else {
            durationBar.bringToFront();
            durationBar.setVisibility(View.VISIBLE);

            if (!currentTimeHidden) {
                currentTimeText.bringToFront();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }

        // When not playing and the bar is already at 99 or more, it is pinned to 100 instead of
        // being recomputed from a stale position.
        if (!videoStarted && durationBar.getProgress() >= 99) {
            durationBar.setProgress(100);
        } else if (mediaPlayer.getReader() != null) {
            if (metaData != null && useMetaTime) {
                duration = metaData.getMaxValue();

                // Zero means trackedTime was never set, so it starts from the player's time.
                if (trackedTime == 0) {
                    trackedTime = mediaPlayer.getCurrentTime();
                }

                // If the player's time has not moved since the last update, the gap is added in
                // seconds, but only when it is under 100 ms: a 60 ms gap with the time stuck at
                // 12.0 gives 12.06. Longer stalls add nothing.
                if (mediaPlayer.getCurrentTime() == trackedTime) {
                    trackedTime += System.currentTimeMillis() - lastUpdateTime < 100
                            ? (System.currentTimeMillis() - lastUpdateTime) / 1000.0f
                            : 0.0f;
                }

                // The metadata turns tracked player time into the displayed value, after which
                // trackedTime is synced back to the player.
                currentTime = metaData.getCurrentValue(trackedTime);

                lastUpdateTime = System.currentTimeMillis();
                trackedTime = mediaPlayer.getCurrentTime();
            } else {
                duration = mediaPlayer.getDuration();
                currentTime = mediaPlayer.getCurrentTime();
            }

            // The percent is rounded: 30 of 120 gives 25. A result of 0 leaves the bar where it
            // was.
            if (Math.round(currentTime * 100 / duration) > 0) {
                durationBar.setProgress(Math.round(currentTime * 100 / duration));
            }
        }

        // Only the offset picks the format: an offset above 3600 seconds uses HH:mm:ss, otherwise
        // mm:ss.
        int hour = 60 * 60;
        String timeFormat = (float) timeOffset > hour ? "HH:mm:ss" : "mm:ss";
        currentTimeText.setText(get_formatted_text(timeOffset + (int) currentTime, timeFormat));

        // Centers the label over the thumb: a bar from 40 to 1040 at a quarter of the duration
        // gives 290, and a 100-pixel label gives 290 - 50 + 20 = 260.
        RelativeLayout.LayoutParams currentTimeParams = (RelativeLayout.LayoutParams) currentTimeText.getLayoutParams();
        int left = durationBar.getLeft();
        int right = durationBar.getRight();
        int width = right - left;
        int totalMargin = left + ((int) (width * (currentTime / duration)));
        int textPadding = 20;
        int centerMargin = totalMargin - (currentTimeText.getWidth() / 2) + textPadding;

        // Clamps the label between the bar's left edge and its right edge minus the label width,
        // 40 to 940 in that example.
        if (centerMargin > durationBar.getRight() - currentTimeText.getWidth()) {
            centerMargin = durationBar.getRight() - currentTimeText.getWidth();
        }

        if (centerMargin < durationBar.getLeft()) {
            centerMargin = durationBar.getLeft();
        }

        // Mutates the label's existing layout params in place.
        currentTimeParams.leftMargin = centerMargin;
    }

    /**
     * Runs on event_stop_playing: turns off video and audio, closes and releases the player and
     * drops it, leaving the views in place.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.useVideo(false);
            mediaPlayer.useAudio(false);

            mediaPlayer.close();
            mediaPlayer.release();

            mediaPlayer = null;
        }

        live = false;
        videoStarted = false;
    }

    public void enableCurrentTime() {
        this.currentTimeHidden = false;
    }

    public void enableFullScreenButton() {
        fullscreenEnabled = true;

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    public void enableNextVideoButton() {
        nextVideoEnabled = true;
    }

    /**
     * Stretches the view to its parent and refreshes the icon; the view must already have
     * RelativeLayout.LayoutParams.
     */
    public void fullscreen() {
        fullscreen = true;

        LayoutParams params = (LayoutParams) this.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);

        Observable.just("event_update_fullscreen_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Runs on event_update_fullscreen_image: visibility follows fullscreenEnabled and the icon
     * follows fullscreen.
     */
    private void updateFullscreenButton() {
        if (fullscreenButton == null) {
            return;
        }

        if (fullscreenEnabled) {
            fullscreenButton.setVisibility(View.VISIBLE);
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }

        fullscreenButton.bringToFront();

        if (fullscreen) {
            fullscreenButton.setImageResource(R.drawable.ic_normal_screen);
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen);
        }
    }

    /**
     * Called back by the touch listeners with gesture scale and translation; ignored without a
     * player.
     */
    @Override
    public void onScaleAndTrans(float[] scale, float[] trans) {
        if (mediaPlayer != null) {
            mediaPlayer.setScaleAndTrans(scale, trans);
        }
    }

    /**
     * Toggles controls for archives like a container click, and also notifies the callback in both
     * modes.
     */
    @Override
    public void onSingleTap(float x, float y) {
        if (live) {
            // pass
        } else {
            if (controlsShown) {
                Observable.just("event_hide_play_button")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            } else {
                Observable.just("event_show_play_button")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        }

        if (callback != null) {
            callback.onClickCameraView();
        }
    }

    /**
     * Only with VR on: changeOnTouchController picks the listener from the mode before switchModel
     * flips it, then the new listener is attached to glView and reset, and the player redraws.
     */
    @Override
    public void onDoubleTap(float x, float y) {
        if (vrEnabled && mediaPlayer != null) {
            changeOnTouchController();

            glView.setOnTouchListener(this.activeTouchListener);

            mediaPlayer.switchModel();
            activeTouchListener.resetScaleAndTrans();
            mediaPlayer.invalidate();
        }
    }

    /**
     * Registers the rotation sensor again when the sphere listener is active, unregistering first
     * so it is not registered twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (vrEnabled && sensorManager != null && activeTouchListener == sphereTouchListener) {
            sensorManager.unregisterListener(sphereTouchListener);
            sensorManager.registerListener(sphereTouchListener, rotationSensor, 20000);
        }
    }

    /**
     * Stops sensor updates while the view is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sphereTouchListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onLongPress(float x, float y) {
        if (callback != null) {
            callback.onLongClickCameraView();
        }
    }

    /**
     * Called from the player. Only the message code chooses the event, and each known code is
     * posted so the UI work happens on the main thread; other codes do nothing.
     */
    @Override
    public void onStatusChanged(int status, int message) {
        // message: 1 playing, 0 opening, -1 open failure, -4 ended
        switch (message) {
            case 1:
                Observable.just("event_start_playing")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
                break;
            case 0:
                Observable.just("event_start_connecting")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
                break;
            case -1:
                Observable.just("event_disconnected")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
                break;
            case -4:
                Observable.just("evnet_video_ended")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
                break;
        }
    }

    @Override
    public void onVideoEnded() {
    }

    /**
     * videoStarted is set at once on the calling thread, before the posted event hides the preview
     * on the main thread.
     */
    @Override
    public void onVideoStart() {
        videoStarted = true;

        Observable.just("event_get_valid_frame")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Posts to pausePlayback, so the pause takes effect later on the main thread.
     */
    public void pause() {
        Observable.just("event_pause_playing")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Unregisters the sensor and releases the player through releasePlayer; the views stay
     * attached, so a play method can start playback again.
     */
    public void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sphereTouchListener);
        }
        if (mediaPlayer != null) {
            releasePlayer();
            mediaPlayer = null;
        }

        live = false;
        videoStarted = false;
    }

    /**
     * The three events come from one Observable, so they reach the observer in this order: hide
     * controls, rebuild and reopen in replayVideo, then show the preview.
     */
    public void replay() {
        Observable.just("event_hide_play_button", "event_replay", "event_show_preview_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    public void resume() {
        Observable.just("event_resume_playing")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    public void setCameraViewCallback(CameraViewCallback cameraViewCallback) {
        this.callback = cameraViewCallback;
    }

    /**
     * Only stored; it is painted on the next event_show_preview_image.
     */
    public void setPreviewImage(Bitmap image) {
        previewImage = image;
    }

    /**
     * Decodes the resource on the calling thread.
     */
    public void setPreviewImageId(int id) {
        previewImageId = id;
        previewImage = BitmapFactory.decodeResource(this.context.getResources(), id);
    }

    /**
     * The URL is stored before the event is posted, so the download uses this one; init must
     * already have created the request queue.
     */
    public void setPreviewImageUrl(String url) {
        previewImageUrl = url;

        Observable.just("event_download_preview_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    public void setString(String key, String value) {
        strings.put(key, value);
    }

    /**
     * Not applied to the label until the next updateProgress.
     */
    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void showControllers() {
        Observable.just("event_show_controller")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    public void showPlayButton() {
        Observable.just("event_show_play_button")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Shows the play button and raises the controls; the next and previous buttons follow
     * nextVideoEnabled.
     */
    private void showControls() {
        if (controlsView == null) {
            return;
        }

        playButton.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.VISIBLE);
        controlsView.bringToFront();

        if (nextVideoEnabled) {
            nextVideoButton.setVisibility(VISIBLE);
            prevVideoButton.setVisibility(VISIBLE);
        } else {
            nextVideoButton.setVisibility(GONE);
            prevVideoButton.setVisibility(GONE);
        }

        controlsShown = true;
    }

    /**
     * Runs for status 1: shows the GL surface and the view, hides the status overlay and tells the
     * callback; the preview is hidden separately by onVideoStart.
     */
    private void startPlayingView() {
        glView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        overlayImage.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        if (callback != null) {
            callback.startPlaying();
        }
    }

    private void showDurationBar() {
        durationBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before init or without a preview bitmap. The background is raised above the GL
     * surface, and the overlay and status text are raised again so they stay on top.
     */
    public void showPreviewBackground() {
        if (this.backgroundLayout == null) {
            return;
        }

        if (previewImage != null) {
            this.backgroundLayout.setBackground(new BitmapDrawable(getResources(), previewImage));
            this.backgroundLayout.setVisibility(VISIBLE);

            this.backgroundLayout.bringToFront();

            overlayImage.bringToFront();
            statusText.bringToFront();
        }
    }

    public void showPreviewImage() {
        Observable.just("event_show_preview_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    public void stop() {
        Observable.just("event_stop_playing")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Player time ticks refresh the progress for archives only.
     */
    @Override
    public void timeUpdated() {
        if (!live) {
            Observable.just("event_update_duration_bar")
                    .debounce(40, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }
    }

    /**
     * Builds fresh sphere and plain listeners on every call and picks the active one by enabled.
     * Call it before a play method: init is where glView takes its touch listener and the player
     * its VR parameters.
     */
    public void setVRParams(int width, int height, double param_x, double param_y, double param_z, boolean enabled) {
        this.vrParamX = param_x;
        this.vrParamY = param_y;
        this.vrParamZ = param_z;
        this.vrEnabled = enabled;
        this.vrWidth = width;
        this.vrHeight = height;

        this.sphereTouchListener = new SphereOnTouchListener(getContext(), this, new double[]{vrParamX, vrParamY, vrParamZ}, width, height);
        this.plainTouchListener = new PlainModelOnTouchListener(getContext(), this, new double[]{}, width, height);
        this.activeTouchListener = enabled ? this.sphereTouchListener : this.plainTouchListener;
    }

    /**
     * Carries the open arguments so the player's open runs off the caller's thread. run reads the
     * view's mediaPlayer field when it executes, so it opens whichever player is current then and
     * does nothing if the player has been released.
     */
    public class OpenStreamThread extends Thread {
        private String cameraId;
        private String videoUrl;
        private boolean openFlag;

        public OpenStreamThread(String cameraId, String videoUrl, boolean openFlag) {
            android.os.Process.setThreadPriority(-10);

            this.cameraId = cameraId;
            this.videoUrl = videoUrl;
            this.openFlag = openFlag;
        }

        @Override
        public void run() {
            super.run();
            if (mediaPlayer != null) {
                // Opens from position 0.
                mediaPlayer.open(cameraId, videoUrl, 0, openFlag);
            }
        }
    }

    /**
     * Notifications to the host: clicks on the background, the GL surface or a single tap, long
     * presses, the first playing status, the previous and next buttons, and the fullscreen button.
     */
    public interface CameraViewCallback {
        void onClickCameraView();

        void onLongClickCameraView();

        void startPlaying();

        void onClickPrevVideoButton();

        void onClickNextVideoButton();

        void onClickFullscreenButton();
    }

    /**
     * Parsed from a JSON object whose keys are numeric display values and whose entries are
     * two-element arrays: a numeric string compared against player time, and an integer density.
     * Entries are kept in the object's key order, so the last entry supplies maxValue and
     * maxToValue.
     */
    public class MetaData {
        private ArrayList<Float> values;
        private ArrayList<Pair<Float, Float>> densityPoints;
        private float maxValue;
        private float maxToValue;
        private int size;
        private String json;
        private float maxDensity;

        public MetaData(String json) throws JSONException {
            this.json = json;
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();

            values = new ArrayList<>();
            densityPoints = new ArrayList<>();
            size = 0;
            maxDensity = 0;

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray valueArray = jsonObject.getJSONArray(key);
                // Element 0 must be a String and element 1 an Integer; other types throw
                // ClassCastException, which the play methods catch.
                float to = Float.parseFloat((String) valueArray.get(0));
                float density = ((Integer) valueArray.get(1)).intValue();
                Pair<Float, Float> densityPoint = new Pair<>(to, density);

                size++;

                values.add(Float.parseFloat(key));
                densityPoints.add(densityPoint);

                if (density > maxDensity) {
                    maxDensity = density;
                }
            }

            // An empty object leaves size 0 and get(-1) throws, which the play methods also treat
            // as no metadata.
            maxValue = values.get(size - 1);
            maxToValue = densityPoints.get(size - 1).first;
        }

        /**
         * Floored at 5, so small densities stay in the lower bands: with a maximum of 2, density 2
         * maps to round(2 / 5 * 20) = 8 instead of 20.
         */
        public float getMaxDensity() {
            return maxDensity < 5 ? 5 : maxDensity;
        }

        public float getDensityValue(int index) {
            return (float) densityPoints.get(index).second;
        }

        public float getMaxValue() {
            return maxValue;
        }

        public float getMaxToValue() {
            return maxToValue;
        }

        /**
         * Interpolates between the values of the two entries around currentTime: with thresholds
         * 0, 10, 20 and values 100, 150, 300, time 15 gives 150 + 0.5 * 150 = 225. Times past the
         * last threshold return maxValue.
         */
        public float getCurrentValue(float currentTime) {
            if (currentTime > maxToValue) {
                return maxValue;
            }

            for (int i = 1; i < densityPoints.size(); i++) {
                float t = densityPoints.get(i).first;

                if (t > currentTime) {
                    float t1 = densityPoints.get(i - 1).first;
                    float v1 = values.get(i - 1);
                    float v2 = values.get(i);

                    return lerp(v1, v2, (currentTime - t1) / (t - t1));
                }
            }

            return maxValue;
        }

        /**
         * Returns the original JSON so replayVideo can pass it back to playArchive.
         */
        public String toString() {
            return this.json;
        }

        public int getSize() {
            return this.size;
        }
    }

    /**
     * Downloads the archive to app storage on a background thread, then starts an OpenStreamThread
     * on the local file from the main thread.
     */
    private class VideoDownloadTask extends AsyncTask<String, Void, File> {
        private OkHttpClient httpClient;

        public VideoDownloadTask() {
            super();

            httpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .build();
        }

        /**
         * Acts only while running: cancel(true) interrupts the worker and cancelAll aborts the
         * OkHttp call, and a cancelled AsyncTask skips onPostExecute.
         */
        public void cancelDownload() {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
                httpClient.dispatcher().cancelAll();
            }
        }

        @Override
        protected File doInBackground(String... inputs) {
            String url = inputs[0];

            // Three attempts in total; an unsuccessful response and an exception each use one.
            int retryCount = 3;
            while (retryCount > 0) {
                try {
                    Request request = new Request.Builder().url(url).build();

                    okhttp3.Response response = httpClient.newCall(request).execute();

                    if (response.isSuccessful()) {
                        // Every download writes the same file name, replacing the previous one.
                        File outputFile = new File(context.getFilesDir(), "video.mp4");
                        BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                        sink.writeAll(response.body().source());
                        sink.close();

                        return outputFile;
                    }

                    retryCount--;
                } catch (Exception e) {
                    retryCount--;
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(File inputFile) {
            if (inputFile != null) {
                Log.i("Demon", "localfile://" + inputFile.getAbsolutePath());
                streamThread = new OpenStreamThread(cameraId, "localfile://" + inputFile.getAbsolutePath(), openFlag);
                streamThread.start();
            }
        }
    }

    /**
     * Track drawable for the seek bar: with metadata it paints one band per entry, colored by
     * density, in the middle third of the height; without it a single strip.
     */
    private class DensityBarDrawable extends Drawable {
        private int pointCount;
        private Paint linePaint;
        private Paint[] bandPaints = new Paint[20];
        public int bandCount = 20;

        public DensityBarDrawable() {
            linePaint = new Paint();
            linePaint.setColor(Integer.MAX_VALUE);

            // Bands 0 to 18 blend between the two given colors at ratio i / 20; the last band uses
            // a separate fixed color for the highest densities.
            for (int i = 0; i < bandCount - 1; i++) {
                bandPaints[i] = new Paint();

                int color = blendColors(0xFF76FAC2, 0xFF108D46, i / (float) bandCount);
                bandPaints[i].setColor(color);
            }

            bandPaints[bandCount - 1] = new Paint();
            bandPaints[bandCount - 1].setColor(0xFFF3E641);
        }

        /**
         * Scales density against getMaxDensity onto 20 bands and clamps: with a maximum of 10,
         * density 7 gives 14 and density 10 gives 20, clamped to 19.
         */
        private int indexFor(float density) {
            int index = Math.round(density / metaData.getMaxDensity() * bandCount);

            if (index < 0) {
                index = 0;
            } else if (index >= bandCount) {
                index = bandCount - 1;
            }

            return index;
        }

        @Override
        public void draw(Canvas canvas) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // Without metadata the strip ends two thirds of the height short of the right edge,
            // the same end point as the last band below.
            if (metaData == null) {
                canvas.drawRect(0, height / 3f, width - height / 3f * 2, height / 3f * 2, linePaint);
            } else {
                pointCount = metaData.getSize();

                // Each metadata point gets an equal-width segment. This divides by pointCount - 1,
                // or by 1 for a single-entry metadata. Integer division can
                // leave a remainder of pixels, which the final rectangle absorbs.
                int unitWidth = width / Math.max(pointCount - 1, 1);

                // Draws every band but the last: width 1000 with 5 entries gives a unit of 250 and
                // bands 0 to 250, 250 to 500 and 500 to 750, each colored by its own entry.
                for (int i = 0; i < pointCount - 2; i++) {
                    int colorIndex = indexFor(metaData.getDensityValue(i));

                    canvas.drawRect((i + 0) * unitWidth, height / 3f, (i + 1) * unitWidth, height / 3f * 2, bandPaints[colorIndex]);
                }

                // The final band takes the last entry's density and runs from the next unit
                // boundary to the shortened right edge.
                int colorIndex = indexFor(metaData.getDensityValue(pointCount - 1));

                canvas.drawRect((pointCount - 2) * unitWidth, height / 3f, width - height / 3f * 2, height / 3f * 2, bandPaints[colorIndex]);
            }
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter colorFilter) {
        }

        public int getOpacity() {
            return 0;
        }
    }
}
