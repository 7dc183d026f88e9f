/*
 * Plays one archived camera clip in a full-screen GL view, with a play/pause button, a seek bar
 * and elapsed and total time labels. The clip is chosen by the camera_id, event_id and offset
 * query parameters of the launching URI, kept in static fields and turned into a download URL.
 * create_player builds a MediaPlayer and opens it on a PlayerThread, and FrameListener posts the
 * player's status code after each frame to eventHandler. The handler's switch drives the UI: a
 * connect seeks once to offset, time ticks refresh progress, end of file closes the player, and
 * repeated disconnects offer sign-out. The player field is replaced when playback is reopened
 * after the end.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.privalin.MediaPlayer;

public class SmartDailyActivity extends AppCompatActivity
{
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper; the
     * frame listener and the notification thread report here.
     */
    public Handler eventHandler = null;
    public MyProgressDialog progressDialog = null;
    public GLView glView = null;
    public MediaPlayer player = null;
    /**
     * Set by startPlayback, flipped by the play/pause button, cleared at end of file.
     */
    public boolean playing = false;
    /**
     * Clip length in seconds from the last STATUS_TIME tick; the seek bar scales its percentage by
     * it, and it stays 0 until the first tick.
     */
    public float duration = 0;
    /**
     * Limits the seek to offset to one per player; cleared when the player is rebuilt.
     */
    public boolean seekDone = false;
    /**
     * Disconnects since the last successful connect; showReconnectDialog acts only once this
     * exceeds 2.
     */
    public int retryCount = 0;
    public ImageView playPauseButton = null;
    public SeekBar seekBar = null;
    public TextView currentTimeView = null;
    public TextView totalTimeView = null;
    public String mediaUrl = "";
    public double bgRed, bgGreen, bgBlue;
    public boolean drawableFlag;
    public int screenWidth;
    public int screenHeight;
    /**
     * True after the clip ended and the player was closed; play and seek then rebuild the player
     * instead of using the closed one.
     */
    private boolean endReached = false;

    public final int lowThreshold = 70;
    public final int highThreshold = 120;
    public final int maxLevel = 100;
    public final String activityClassName = "tw.com.galmevel.view.SmartDailyActivity";
    public final String logTag = "SmartDaily";

    /**
     * Values of player.getCurrentStatus() that arrive as msg.what; STATUS_DECODE_ERROR is dropped
     * by FrameListener before reaching the handler.
     */
    public final static int STATUS_DISCONNECTED = -1;
    public final static int STATUS_CONNECTING = 0;
    public final static int STATUS_CONNECTED = 1;
    public final static int STATUS_TIME = -5;
    public final static int STATUS_EOF = -4;
    public final static int STATUS_DECODE_ERROR = -2;

    /**
     * Static, so they outlive this instance: a launch without a data URI reuses the previous
     * launch's values, and reopenAfterEnd overwrites offset.
     */
    public static String cameraId;
    public static String eventId;
    public static String offset;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_smart_daily);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In landscape the two metrics are swapped, so screenWidth always holds the
        // portrait-orientation width; the seek bar below is sized from it minus 200 pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } else
        {
            screenWidth = dm.heightPixels;
            screenHeight = dm.widthPixels;
        }

        eventHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (!Thread.currentThread().isInterrupted())
                {
                    switch (msg.what)
                    {
                        // The dialog appears only from the third disconnect in a row, because
                        // STATUS_CONNECTED resets the count.
                        case STATUS_DISCONNECTED:
                            retryCount++;
                            showReconnectDialog();
                            break;

                        case STATUS_CONNECTING:
                            progressDialog.show();
                            break;

                        // These locals shadow the fields of the same names; updateProgress stores
                        // the duration into the field.
                        case STATUS_TIME:
                            float duration = player.getDuration();
                            float offset = player.getCurrentTime();
                            updateProgress(offset, duration);
                            break;

                        case STATUS_EOF:
                            onEndOfFile();
                            break;

                        // This runs on every connect, but seekDone limits the seek to the first
                        // one.
                        case STATUS_CONNECTED:
                            retryCount = 0;
                            progressDialog.hide();
                            startPlayback();
                            break;

                        // Reply from the notification thread started by the reconnect dialog's Yes
                        // button: the saved credentials are cleared and stored, then login opens
                        // with this class name under activity_after_login, and CLEAR_TOP closes
                        // activities above an existing login.
                        case doUpdateNotificationThread.CHANGE_NOTIFY_OK:
                            UserData.set_api_key(""); // remove user id in local
                            UserData.set_username("");
                            UserData.set_password("");
                            UserData.save_user_data(SmartDailyActivity.this);
                            progressDialog.hide();
                            progressDialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(SmartDailyActivity.this, LoginActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("activity_after_login", activityClassName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            SmartDailyActivity.this.finish();
                            break;
                    }
                }
            }
        };

        // Registers this activity as the base activity that GalmevelService checks on a fresh
        // start.
        UserData.set_base_activity(this);
        String api_key = UserData.get_api_key();
        // An empty in-memory key triggers a load from storage; if it is still empty, login is
        // started while the setup below carries on.
        if (api_key.length() == 0)
        {
            UserData.load_user_data(this);
            api_key = UserData.get_api_key();
        }
        if (api_key.length() == 0)
        {
            Log.wtf(logTag, "api key is null");
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("activity_after_login", activityClassName);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        Intent intent = getIntent();
        String scheme = intent.getScheme();
        Uri uri = (intent.getData() != null) ? intent.getData() : null;
        this.drawableFlag = false;
        this.bgBlue = 0.0;
        this.bgGreen = 0.0;
        this.bgRed = 0.0;

        progressDialog = new MyProgressDialog(SmartDailyActivity.this);
        RelativeLayout view = (RelativeLayout) this.findViewById(R.id.videoview);
        glView = new GLView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT);
        glView.setLayoutParams(params);

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Any exception thrown here skips the toggle of playing at the end.
                        try
                        {
                            if (!playing)
                            {
                                playPauseButton.setBackgroundResource(R.drawable.camera_play_04);
                                // After the end the closed player is replaced by a new one
                                // starting at time 0; otherwise output is switched back on.
                                if (endReached) reopenAfterEnd(0); else resumePlayback();
                            } else
                            {
                                playPauseButton.setBackgroundResource(R.drawable.camera_play_01);
                                pausePlayback();
                            }
                            playing = !playing;
                        } catch (Exception ex)
                        { }
                    }
                }
        );

        seekBar = findViewById(R.id.seek_bar);
        RelativeLayout.LayoutParams params1 =
                new RelativeLayout.LayoutParams(screenWidth - 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        seekBar.setLayoutParams(params1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Progress is a percentage of duration: with duration 300 and progress 25, time =
                // 300 * 25 / 100 = 75 seconds.
                float time = (float) (duration * seekBar.getProgress() / 100.0f);
                // A finished clip is reopened at that time instead of seeking the closed player.
                if (endReached) reopenAfterEnd(time); else player.seekMedia(time);
            }
        });

        currentTimeView = (TextView) findViewById(R.id.current_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);

        try
        {
            // Without a data URI the static ids from an earlier launch are used; a URI lacking
            // event_id or offset throws, which the catch turns into an error toast and finish,
            // while camera_id is not checked.
            if(uri != null) {
                cameraId = uri.getQueryParameter("camera_id");
                eventId = uri.getQueryParameter("event_id");
                offset = uri.getQueryParameter("offset");
                if(eventId==null || offset==null)
                    throw new NullPointerException();
            }
            // The string from get_restful_api_url is extended with archive_id and scope parameters
            // joined by ampersands.
            mediaUrl = GalmevelAPI.get_restful_api_url("devices/" + cameraId + "/archives/download") +
                    "&archive_id=" + eventId + "&scope=CloudArchives";
            // The player is attached to glView before glView is added to the layout.
            create_player(glView);
            view.addView(glView);
        } catch (Exception ex)
        {
            Toast.makeText(getBaseContext(),
                    getResources().getString(R.string.ErrorOccur),
                    Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Amplitude receives Stop_ plus the simple class name, e.g. Stop_SmartDailyActivity;
        // onResume sends the matching Start_ event.
        String className = this.getClass().getSimpleName();
        String eventName = "Stop_" + className;
        Amplitude.getInstance().logEvent(eventName);
        // Pausing only turns audio and video output off; the stream stays open.
        pausePlayback();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        String className = this.getClass().getSimpleName();
        String eventName = "Start_" + className;
        Amplitude.getInstance().logEvent(eventName);
        resumePlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // player is still null when onCreate failed before create_player; any exception from
        // closing is ignored.
        try
        {
            player.close();
        } catch (Exception ex)
        {
        }
    }

    /**
     * Each call makes a new MediaPlayer drawing into the given view with the background colour and
     * flag set in onCreate, and registers a FrameListener on eventHandler. It then opens the
     * stream on a new PlayerThread, so the open call does not run on the calling thread.
     */
    public void create_player(GLView drawable)
    {
        player = new MediaPlayer(this);
        player.setDrawable(drawable, new double[]{bgRed, bgGreen, bgBlue}, drawableFlag);
        player.addListener(new SmartDailyActivity.FrameListener(eventHandler));

        new PlayerThread(eventHandler, player, mediaUrl).start();
    }

    public class PlayerThread extends Thread
    {
        public Handler handler = null;
        public MediaPlayer player = null;
        public String url = null;

        public PlayerThread(Handler handler, MediaPlayer player, String url)
        {
            this.handler = handler;
            this.player = player;
            this.url = url;

            Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
        }

        public void run()
        {
            try
            {
                // Opens with the current API key; a failure is only printed, so the UI learns of
                // it solely through statuses the player reports.
                player.open(UserData.get_api_key(), url, 0, true);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Acts only from the third consecutive disconnect. It tears down the progress dialog and the
     * player, then asks the user: Yes disables notifications and signs out through
     * CHANGE_NOTIFY_OK, No finishes and exits the process.
     */
    public void showReconnectDialog()
    {
        if(retryCount <= 2) return;
        try {
            progressDialog.hide();
            progressDialog.dismiss();
        } catch(Exception ex) {

        }

        try {
            pausePlayback();
            player.close();
        } catch(Exception ex) {

        }

        String msg = getResources().getString(R.string.SmartDailyAlert);
        new AlertDialog.Builder(SmartDailyActivity.this)
                .setMessage(msg)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The thread answers eventHandler with CHANGE_NOTIFY_OK, which signs out.
                                new doUpdateNotificationThread(eventHandler, doUpdateNotificationThread.DISABLE_NOTIFY, UserData.get_api_key()).start();
                                // The earlier dialog was dismissed above, so a new one is shown
                                // while the notification request runs.
                                progressDialog = new MyProgressDialog(SmartDailyActivity.this);
                                progressDialog.show();
                            }
                        }
                )
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                } catch (Exception ex)
                                {
                                }
                                SmartDailyActivity.this.finish();
                                Utility.ExitProcess(SmartDailyActivity.this);
                            }
                        }
                )
                .show();
    }

    /**
     * Called on STATUS_EOF: shows the play icon and closes the player, and endReached makes the
     * next play or seek rebuild it.
     */
    public void onEndOfFile() {
        playPauseButton.setBackgroundResource(R.drawable.camera_play_01);
        playing = false;
        endReached = true;
        try
        {
            player.close();
        } catch (Exception ex)
        { }
    }

    /**
     * offset takes the string form of time, e.g. 75.0 becomes "75.0"; clearing seekDone lets
     * startPlayback seek there once the new player reports STATUS_CONNECTED.
     */
    private void reopenAfterEnd(float time)
    {
        endReached = false;
        offset = String.valueOf(time);
        seekDone = false;
        create_player(glView);
    }

    public void pausePlayback()
    {
        // Exceptions, such as from a null player, are ignored here and in resumePlayback.
        try
        {
            player.useAudio(false);
            player.useVideo(false);
        } catch (Exception ex)
        {
        }
     }

    public void resumePlayback()
    {
        try
        {
            player.useAudio(true);
            player.useVideo(true);
        } catch (Exception ex)
        {
        }
    }

    public void startPlayback()
    {
        playPauseButton.setBackgroundResource(R.drawable.camera_play_04);
        playing = true;
        try {
            // A null or non-numeric offset throws and is ignored, so playback starts without a
            // seek; seekDone is set before seeking, so a failing seek is not retried.
            float time = Float.parseFloat(offset);
            if(!seekDone) {
                seekDone = true;
                player.seekMedia(time);
                Log.wtf(logTag, "seek to " + time);
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Formats seconds as mm:ss and sets the bar to a percentage: total 125.7 gives 02:05, time 61
     * gives 01:01, and progress (int)(61 / 125.7 * 100) = 48. With total 0 the division gives NaN
     * or infinity, which the int cast turns into 0 or Integer.MAX_VALUE, and setProgress clamps
     * that to the bar's range.
     */
    public void updateProgress(float time, float total)
    {
        duration = total;
        String total_time = String.format("%02d:%02d", (int) (total / 60.0), (int) (total % 60));
        String current_time = String.format("%02d:%02d", (int) (time / 60.0), (int) (time % 60));
        totalTimeView.setText(total_time);
        currentTimeView.setText(current_time);

        int progress = (int) (time / total * 100.0);
        seekBar.setProgress(progress);
    }

    public class FrameListener implements MediaPlayer.Listener
    {
        public Handler handler = null;

        public FrameListener(Handler handler)
        {
            this.handler = handler;
        }

        public void onOpen(boolean success)
        {
        }

        public void onBeforeFrameReceived()
        {
        }

        public void onAfterFrameReceived()
        {
            // Reads the activity's current player field rather than a stored reference, so after a
            // rebuild it reports the new player; every code except decode errors becomes msg.what
            // for the handler.
            int state = player.getCurrentStatus();
            if (state == -2)
            {
                return;
            }
            handler.sendEmptyMessage(state);
         }
     }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys go to the superclass's onKeyUp and Back finishes the activity; every other
        // key returns true and is thereby consumed without default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return super.onKeyUp(keyCode, event);
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return false;
        }
        return true;
    }
}
