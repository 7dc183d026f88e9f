/*
 * Plays a media stream, named by the "url" intent extra, onto a GLView through the privalin
 * MediaPlayer. The screen offers a play/pause button, an orientation toggle, a seek bar and
 * elapsed and duration labels. The stream is opened on a MediaOpenThread, and the FrameListener
 * forwards the player's current status code as a Message to handler. That handler runs on the main
 * thread and drives the progress bar, the paused state, the one-time jump seek, end of playback
 * and the time display. For sphere-capable devices a rotation sensor and two touch listeners are
 * prepared, and a double tap switches between them.
 */
package tw.com.galmevel.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privalin.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import privalin.com.tw.cameraview.OnTouchGLViewListener;
import privalin.com.tw.cameraview.PlainModelOnTouchListener;
import privalin.com.tw.cameraview.SphereOnTouchListener;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class VideoViewActivity extends DialogActivity implements OnTouchGLViewListener.IGLViewOnTouchListener{
	
	public String url = "";
	public String deviceId = "";
	/**
	 * Intent extra "jump", a start position in seconds as a string; it is applied once when the
	 * stream first connects, and only if it is above 3.
	 */
	public String jumpTime="";
	/**
	 * Holds the portrait (shorter) screen width in either orientation, because onCreate swaps the
	 * metrics when it starts in landscape.
	 */
	public int viewWidth;
	public int viewHeight;	
	public GLView glView = null;
	
	public MediaPlayer player = null;
	
	public Thread playerThread;
	public Handler handler = null;
	
    /**
     * These codes travel as Message.what from FrameListener to handler. STATUS_DECODE_ERROR is
     * never forwarded, and STATUS_TIME triggers a progress update.
     */
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECTED = -1;
    public static final int STATUS_DECODE_ERROR = -2;
    public static final int STATUS_EOF = -4;
    
    public static final int STATUS_TIME = -5;
    
    public LinearLayout controlsLayout = null;
    public final String tag = "VideoView";
    /**
     * Sizes in raw pixels, since LayoutParams take pixels and no density conversion is applied to
     * them.
     */
    public final int iconSize = 70;
    
    public final int iconSpacing = 120;
    public final int labelWidth = 100;
    
    public ImageView playButton = null;
    public ImageView orientationButton = null;
    public SeekBar seekBar = null;
    public TextView elapsedTimeView = null;
    public TextView durationView = null;
    
    public boolean isLandscape = false;
    /**
     * Going by the code, setPausedState sets this true when the stream connects. True goes with
     * icon camera_play_04 and resumed media, so a click while true pauses; false goes with
     * camera_play_01.
     */
    public boolean isPaused = false;
    /**
     * Set by onPlaybackEnded after the player is closed; the next play click then reopens the
     * stream on a new MediaOpenThread.
     */
    public boolean isStopped = false;
    
    /**
     * True until the first STATUS_CONNECTED is handled. It gates both the progress bar on
     * STATUS_CONNECTING and the jump seek, so a later reconnect neither shows the spinner nor
     * seeks again.
     */
    public boolean seekPending = true;
    /**
     * Last duration from updateProgress, in seconds; the seek bar uses it to turn a 0..100
     * position into a media time.
     */
    public float duration = 0.0f;
	
	//Sphere model
	public boolean hasSphere;
	/**
	 * Sphere model parameters read from the device's "sphere_model_params" JSON ("x", "y",
	 * "offset"). All three are reset to 0 if any of them is missing.
	 */
	public double sphereX;
	public double sphereY;
	public double sphereOffset;
	
    public SensorManager sensorManager;
    public Sensor rotationSensor;
    public SphereOnTouchListener sphereTouchListener;
    public PlainModelOnTouchListener plainTouchListener;
    //Current listener
    public OnTouchGLViewListener activeTouchListener;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity handles configuration changes itself here, so it resizes the video area
        // instead of rebuilding the views.
        updateLayout();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_video_view);
        
        SimpleNavigationBar navigationBar = (SimpleNavigationBar) findViewById(R.id.videoview_navbar);
        
        navigationBar.initialize(this);
        navigationBar.setTitle(this.getString(R.string.Video));
        navigationBar.enableBackButton();
        
        //Get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080x1920 screen gives viewWidth 1080 and viewHeight 1920 whether the
        // activity starts in portrait or in landscape.
        if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            viewWidth = metrics.widthPixels;
            viewHeight = metrics.heightPixels;
            isLandscape = false;
        } else {
            viewHeight = metrics.widthPixels;
            viewWidth = metrics.heightPixels;
            isLandscape = true;
        }
        
        //Get parameters
        Bundle params = getIntent().getExtras();
        url = params.getString("url");
        deviceId = params.getString("device_id");
        jumpTime = params.getString("jump","");
        
        if (url == null || url.isEmpty()) {
            // finish() only schedules closing, so the rest of onCreate still runs with the empty
            // url.
            finish();
        }
        
        //Check if device can use Sphere model
        try {
            // Any failure in this lookup or its parsing is swallowed, which leaves hasSphere at
            // its default of false and disables the sphere setup.
            JSONObject device = Utility.get_device_info(this.deviceId,false);
            if (device.getString("sphere_available").equalsIgnoreCase("1")) {
                hasSphere = true;
            } else {
                hasSphere = false;
            }
            
            if (hasSphere) {
                String sphereModelParams = device.getString("sphere_model_params");
                JSONObject json = new JSONObject(sphereModelParams);
                try {
                    sphereX = json.getDouble("x");
                    sphereY = json.getDouble("y");
                    sphereOffset = json.getDouble("offset");
                } catch (Exception e) {
                    sphereX = sphereY = sphereOffset = 0.0;
                }
            }
        } catch (Exception e) {
            
        }
         
        Log.wtf("Media", "URL: " + url);
        // The handler must exist before create_player, because FrameListener and MediaOpenThread
        // capture it at construction. It is bound to the main looper, so messages are handled only
        // after onCreate has built all the controls.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    int what = msg.what;
                    switch (what) {
                        case STATUS_CONNECTING: {
                            if (seekPending) {
                                showProgress(VideoViewActivity.this);
                            }
                            break;
                        }
                        case STATUS_CONNECTED: {
                            hideProgress(VideoViewActivity.this);
                            setPausedState();
                            try {
                                // A non-numeric jump makes parseFloat throw before seekPending is
                                // cleared, so the seek is attempted again on the next
                                // STATUS_CONNECTED. Example: "2" skips the seek, "12.5" seeks to
                                // 12.5.
                                if (seekPending&&getJumpTime(VideoViewActivity.this)!=null&&(!getJumpTime(VideoViewActivity.this).equals(""))) {
                                	float seekFloat=Float.parseFloat(getJumpTime(VideoViewActivity.this));
                                	if(seekFloat>3){
                                		getPlayer(VideoViewActivity.this).seekMedia(Float.parseFloat(getJumpTime(VideoViewActivity.this)));
                                	}
                                    
                                }
                                seekPending = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case STATUS_EOF: {
                            onPlaybackEnded();
                            break;
                        }
                        case STATUS_DISCONNECTED: {
                            hideProgress(VideoViewActivity.this);
                            break;
                        }
                        // The duration and the current time are both read fresh from the player,
                        // and updateProgress also caches the duration for the seek bar.
                        case STATUS_TIME: {
                            float duration = getPlayer(VideoViewActivity.this).getDuration();
                            float time = getPlayer(VideoViewActivity.this).getCurrentTime();
                            updateProgress(time, duration);
                            break;
                        }
                    }
                }
            }
        };
        
        // The sensor manager has to be ready before create_player, which registers the sphere
        // listener with it right away.
        if (hasSphere) {
            // Prepare sensor
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);   
        }
 
        RelativeLayout videoView = (RelativeLayout) findViewById(R.id.videoview);
        
        //Create GLView
        glView = new GLView(this);
        RelativeLayout.LayoutParams glViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        glView.setLayoutParams(glViewLp);
        
        create_player(glView);
        videoView.addView(glView);
        
        /***
         * Create the control panel which controls the pause/resume, screen
         * orientation and other operations
         */
        this.controlsLayout = new LinearLayout(this);
        this.controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.controlsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // This placeholder match-parent layout is replaced by updateLayout at the end of onCreate.
        this.controlsLayout.setLayoutParams(glViewLp);
        
        //Pause/Resume button
        this.playButton = new ImageView(this);
        LinearLayout.LayoutParams playButtonParams = new LinearLayout.LayoutParams(this.iconSize,
                                                                                   this.iconSize);
        this.playButton.setLayoutParams(playButtonParams);
        this.playButton.setBackgroundResource(R.drawable.camera_play_01);
        this.controlsLayout.addView(this.playButton);
        
        //Screen orientation button
        this.orientationButton = new ImageView(this);
        LinearLayout.LayoutParams rLayout = new LinearLayout.LayoutParams(this.iconSize,
                                                                          this.iconSize);
        rLayout.leftMargin = this.iconSpacing;
        this.orientationButton.setLayoutParams(rLayout);
        this.orientationButton.setBackgroundResource(R.drawable.camera_play_03);
        this.controlsLayout.addView(this.orientationButton);
        
        videoView.addView(this.controlsLayout);

        /**
         * Create progress bar
         */
        this.seekBar = new SeekBar(this);
        // Width leaves room for the two 100-pixel time labels on either side; for example 1080 -
        // 200 = 880 pixels. It is set only here and is not resized on rotation.
        RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams((int)(viewWidth - this.labelWidth*2),
                                                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seekBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.seekBar.setLayoutParams(seekBarParams);
        
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the 0..100 bar position to seconds; for example, progress 50 with a
                // duration of 120 seeks to 60.
                float position = (float)(seekBar.getProgress() * duration / 100.0f);
                getPlayer(VideoViewActivity.this).seekMedia(position);
            }
            
        });
        videoView.addView(this.seekBar);
        
        /**
         * Create elapsed time view
         */
        elapsedTimeView = new TextView(this);
        RelativeLayout.LayoutParams elapsedRLp = new RelativeLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        elapsedRLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        elapsedRLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        elapsedTimeView.setLayoutParams(elapsedRLp);
        this.elapsedTimeView.setTextSize(12.0f);
        elapsedTimeView.setTextColor(Color.WHITE);
        elapsedTimeView.setText("00:00");
        videoView.addView(elapsedTimeView);
        
        /**
         * Create duration view
         */
        durationView = new TextView(this);
        RelativeLayout.LayoutParams options = new RelativeLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        options.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        options.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        durationView.setLayoutParams(options);
        this.durationView.setTextSize(12.0f);
        durationView.setTextColor(Color.WHITE);
        durationView.setText("00:00");
        videoView.addView(durationView);
        
        //Set listeners of control panel
        this.playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (!isPaused) {
                        VideoViewActivity.this.playButton.setBackgroundResource(R.drawable.camera_play_04);
                        // After the end of the stream, the interrupted old thread is replaced by a
                        // new MediaOpenThread on the same player and url. setPausedState sets
                        // isPaused true here, so the toggle below leaves it false.
                        if (isStopped) {
                            if (playerThread.isAlive()) {
                                VideoViewActivity.this.playerThread.interrupt();
                            }
                            VideoViewActivity.this.playerThread = new VideoViewActivity.MediaOpenThread(
                                    getHandler(VideoViewActivity.this),
                                    getPlayer(VideoViewActivity.this),
                                    getUrl(VideoViewActivity.this));
                            VideoViewActivity.this.playerThread.start();
                            
                            setPausedState();
                        } else
                            resumeMedia();
                        
                    } else {
                        VideoViewActivity.this.playButton.setBackgroundResource(R.drawable.camera_play_01);
                        pauseMedia();
                    }
                    // A single toggle after either branch. In the stopped branch this flips the
                    // true set by setPausedState, so a following click resumes rather than pauses.
                    isPaused = !isPaused;

                } catch (Exception e){
                    
                }
            }
        });
        this.orientationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ^= flips isLandscape and tests the new value, so true forces landscape and false
                // forces portrait.
                if (isLandscape ^= true) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                // After 2 seconds the forced orientation is released back to sensor-driven
                // rotation. A new Timer is created on each click.
                Timer t = new Timer();
                t.schedule(new TimerTask(){
                    public void run(){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 2000);
            }
        });
        updateLayout();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.player.close();
        } catch (Exception e) {
            //Currently do nothing
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys are passed on through super.onKeyUp so the system still changes the
                // volume.
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_BACK:
                try {
                    // Back first dismisses a visible progress bar and only finishes the activity
                    // when none is showing.
                    if (!isProgressBarShowing()) {
                        VideoViewActivity.this.finish();
                    } else {
                        hideProgressBar();
                    }
                } catch (Exception e) {
                    finish();
                }
                return false;
            default:
                // Returning true marks every other key as consumed, so it gets no default
                // handling.
                return true;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        pauseMedia();
        // The rotation sensor is released while the activity is not visible; onResume registers it
        // again only when the sphere listener is active.
        if (hasSphere) {
            if (sensorManager != null) {
                if (sphereTouchListener != null) {
                    sensorManager.unregisterListener(sphereTouchListener);
                }
            } 
        }
    }
    
    public void pauseMedia() {
        try {
            // Playback is paused by turning off audio and video output. Any exception, such as
            // player not yet being created, is ignored.
            player.useAudio(false);
            player.useVideo(false);
        } catch (Exception e) {
            
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        resumeMedia();
        if (hasSphere && sensorManager != null && sphereTouchListener != null
                && activeTouchListener == sphereTouchListener) {
            // 20000 is the sampling period in microseconds, that is 20 ms or about 50 readings per
            // second.
            sensorManager.registerListener(sphereTouchListener, rotationSensor, 20000);
        }
    }
    
    public void resumeMedia() {
        try {
            player.useAudio(true);
            player.useVideo(true);
        } catch (Exception e) {
            
        }
    }
    
    @Override
    public void onScaleAndTrans(float[] scale, float[] trans) {
        if (this.player != null) player.setScaleAndTrans(scale, trans);
    }
    
    @Override
    public void onSingleTap(float x, float y) {
        
    }
    
    @Override
    public void onDoubleTap(float x, float y) {
        MediaPlayer player = getPlayer(this);
        // Double tap does nothing unless the device supports the sphere model.
        if (player != null && hasSphere) {
            // The listener is chosen from getShowMode before switchModel is called, then attached
            // to the GLView and reset, and the view is redrawn.
            this.changeOnTouchController(player);
            this.glView.setOnTouchListener(this.activeTouchListener);
            player.switchModel();
            this.activeTouchListener.resetScaleAndTrans();
            player.invalidate();
        }
    }
    
    @Override
    public void onLongPress(float x, float y) {
        
    }
    
    public final void changeOnTouchController(MediaPlayer player) {
        if (!hasSphere) return;
        // A false show mode selects the sphere listener and starts rotation updates; true selects
        // the plain listener and stops them, so the sensor runs only with sphere control.
        if (!player.getShowMode()) {
            this.activeTouchListener = this.sphereTouchListener;
            this.activeTouchListener.resetScaleAndTrans();
            //Sampling period in microseconds
            this.sensorManager.registerListener(this.sphereTouchListener, this.rotationSensor,
                                                20000);
        } else {
            this.activeTouchListener = this.plainTouchListener;
            this.sensorManager.unregisterListener(this.sphereTouchListener);
            this.activeTouchListener.resetScaleAndTrans();
        }
    }
    
    public void updateLayout() {
        int orientation = getResources().getConfiguration().orientation;
        RelativeLayout v = (RelativeLayout)findViewById(R.id.videoview);
        
        // This local shadows the viewHeight field and holds the computed height of the video area.
        int viewHeight = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // viewWidth is the short side of the screen, which is the screen height in landscape,
            // less Utility.GetDP(this, 56) and another 100 pixels.
            viewHeight = this.viewWidth - Utility.GetDP(this, 56)
                         - 100;
            v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.orientationButton.setBackgroundResource(R.drawable.camera_play_02);
        } else {
            // Portrait uses a 16:9 area; for example 1080 * 9 / 16 gives 607 with integer
            // division.
            viewHeight = this.viewWidth * 9 / 16;
            v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.getLayoutParams().height = viewHeight;
            this.orientationButton.setBackgroundResource(R.drawable.camera_play_03);
        }
        
        //Adjust bottom controls, show just above the bottom of the view
        int height = viewHeight - 170;
        RelativeLayout.LayoutParams controlsLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                  ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsLp.topMargin = height;
        this.controlsLayout.setLayoutParams(controlsLp);
    }
    
    public void onPlaybackEnded() {
        this.playButton.setBackgroundResource(R.drawable.camera_play_01);
        this.isPaused = false;
        this.isStopped = true;
        try {
            // Closing here means a later play click has to reopen the stream (see isStopped).
            this.player.close();
        } catch (Exception e) {
            
        }
    }
    
    public void setPausedState() {
        playButton.setBackgroundResource(R.drawable.camera_play_04);
        this.isPaused = true;
        this.isStopped = false;
    }
    
    public void updateProgress(float elapsed, float duration) {
        this.duration = duration;
        // Formats seconds as mm:ss; for example 125.7 gives "02:05", and durations of 100 minutes
        // or more show three minute digits.
        String max = String.format("%02d:%02d", (int)(duration/60), (int)(duration%60));
        String now = String.format("%02d:%02d", (int)(elapsed/60), (int)(elapsed%60));
        
        this.durationView.setText(max);
        this.elapsedTimeView.setText(now);
        // Example: 30 of 120 seconds gives 25. With a duration of 0, the float division yields NaN
        // (cast to 0) or Infinity (cast to Integer.MAX_VALUE, which the SeekBar clamps to its
        // maximum).
        this.seekBar.setProgress((int)(elapsed / duration * 100));
    }
    
    /**
     * These static helpers give the anonymous listener classes and the thread access to activity
     * state.
     */
    public static MediaPlayer getPlayer(VideoViewActivity activity) {
        return activity.player;
    }
    
    public static String getJumpTime(VideoViewActivity activity){
    	return activity.jumpTime;
    }
    
    public static Handler getHandler(VideoViewActivity activity) {
        return activity.handler;
    }
    
    public static String getUrl(VideoViewActivity activity) {
        return activity.url;
    }
    
    public static void showProgress(VideoViewActivity activity) {
        activity.showProgressBar();
    }
    
    public static void hideProgress(VideoViewActivity activity) {
        activity.hideProgressBar();
    }
    
    public void create_player(GLView glView){
        
        this.player = new MediaPlayer(VideoViewActivity.this);
        // The sphere parameters are passed even when hasSphere is false, in which case they remain
        // 0.
        this.player.setDrawable(glView, new double[] {this.sphereX, this.sphereY, this.sphereOffset},
                                hasSphere);
        this.player.addListener(new FrameListener(this.handler));
        if (hasSphere) {
            // The plain listener receives an empty parameter array, while the sphere listener gets
            // the x, y and offset values.
            this.plainTouchListener = new PlainModelOnTouchListener(getApplicationContext(), this,
                                                                    new double[0],
                                                                    VideoViewActivity.this.viewWidth,
                                                                    VideoViewActivity.this.viewHeight);
            this.sphereTouchListener = new SphereOnTouchListener(getApplicationContext(),
                                                                 VideoViewActivity.this,
                                                                 new double[] {VideoViewActivity.this.sphereX,
                                                                               VideoViewActivity.this.sphereY,
                                                                               VideoViewActivity.this.sphereOffset},
                                                                 VideoViewActivity.this.viewWidth,
                                                                 VideoViewActivity.this.viewHeight);
            this.activeTouchListener = (VideoViewActivity.this.hasSphere) ? this.sphereTouchListener : this.plainTouchListener;
            
            // This registration needs sensorManager, so it relies on onCreate having set it for
            // sphere devices before calling create_player.
            this.sensorManager.registerListener(VideoViewActivity.this.sphereTouchListener, VideoViewActivity.this.rotationSensor,
                                                20000);
            glView.setOnTouchListener(this.sphereTouchListener);
        }
        
        //Open the stream on a background thread
        this.playerThread = new VideoViewActivity.MediaOpenThread(this.handler, this.player, this.url);
        // The thread shares this player and handler, so status changes caused by open reach the UI
        // through FrameListener.
        this.playerThread.start();
        
        //Show progress bar while creating stream object
        showProgressBar();
        return;
    }
    
    /**
     * Inner class, so it reads the activity's player to get the status it posts.
     */
    public class FrameListener implements MediaPlayer.Listener {
        public Handler handler;
        
        public FrameListener(Handler handler) {
            this.handler = handler;
        }
        
        @Override
        public void onAfterFrameReceived() {
            int status = getPlayer(VideoViewActivity.this).getCurrentStatus();
            // Decode errors are dropped and never reach the handler; every other status is posted
            // as the message code.
            if (status == STATUS_DECODE_ERROR) return;
            this.handler.sendEmptyMessage(status);
        }
        
        @Override
        public void onBeforeFrameReceived() {
            //Do nothing
        }

        @Override
        public void onOpen(boolean success) {
        }
        
    }
    
    /**
     * Static nested class, so it holds only the handler, player and url it is given and no
     * reference to the activity.
     */
    public static class MediaOpenThread extends Thread {
        public Handler handler;
        public MediaPlayer player;
        public String url;
        
        public MediaOpenThread(Handler handler, MediaPlayer player, String url) {
            this.handler = handler;
            this.player = player;
            this.url = url;
            Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
        }
        
        /**
         * UserData's API key is read when the thread runs, so it uses the key current at that
         * moment.
         */
        @Override
        public void run() {
            try {
                // open() runs off the UI thread. On failure the trace is printed and
                // STATUS_DISCONNECTED is posted, so the progress bar is hidden.
                this.player.open(UserData.get_api_key(), this.url, 0, true);
            } catch (Exception e) {
                e.printStackTrace();
                this.handler.sendEmptyMessage(STATUS_DISCONNECTED);
                return;
            }
        }
    }
	
}
