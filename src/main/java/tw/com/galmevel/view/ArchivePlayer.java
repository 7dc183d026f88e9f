/*
 * Video playback panel for archived recordings. It lays out a GL video surface, loading spinner,
 * seek bar, density chart, time labels and a control row, builds a stream URL from camera JSON,
 * and opens a MediaPlayer on a background thread. Player status codes flow from PlayerListener
 * into eventHandler, which updates the spinner, icons and time labels on the thread that built
 * this view. Taps and full-screen state drive show and hide messages, and some user actions are
 * reported to callbackHandler by message number. setArchiveViews must be called before the
 * prev/next, full-screen or playVideoURL paths run, since all of them use archiveList or
 * archiveAdapter.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privalin.MediaPlayer;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import privalin.com.tw.cameraview.OnTouchGLViewListener;

public class ArchivePlayer extends RelativeLayout implements OnTouchGLViewListener.IGLViewOnTouchListener
{
	public Context context = null;
	public String baseUrl = "";
	public JSONObject cameraInfo = new JSONObject();
	
	/**
	 * started becomes true on the first playVideoURL and is not reset here. It decides whether the
	 * panel or the archive list is visible.
	 */
	public boolean started;
	public boolean released;
	public final String logTag = "ArchivePlayer";
	/**
	 * Message codes for eventHandler. 100 to 102 sit above the player status codes (-5 to 1), so
	 * both kinds share one switch.
	 */
	public final int msg_progress = 100, msg_time = 100, msg_show_controls = 101, msg_hide_controls = 102;
	/**
	 * Sizes in pixels as passed at construction. The full-screen layout uses them as the landscape
	 * height and width.
	 */
	public int screenWidth, screenHeight;
	public boolean fullScreen = false;
	public boolean isLocal;
	/**
	 * Toggled by the smart fast-forward button and appended to the local URL as smart_ff=1 or
	 * smart_ff=0.
	 */
	public boolean smartFf;
	
	public GLView glView = null;
	public MediaPlayer player = null;
	public Handler eventHandler = null;
	public Handler callbackHandler;
	public ArchiveExpandableList archiveList = null;
	public ArchiveViewAdapter archiveAdapter = null;
	
	public RelativeLayout videoContainer = null;
	public ProgressBar loadingBar = null;
	public SeekBar seekBar = null;
	
	public LinearLayout controlBar = null;
	public ImageView playButton = null;
	public ImageView audioButton = null;
	public ImageView recordButton = null;
	public ImageView prevButton = null;
	public ImageView nextButton = null;
	
	public TextView currentTimeText = null;
	public TextView durationText = null;
	public DensityChartView densityChart = null;
		
	public boolean audioOn = false;
	/**
	 * Duration in seconds from the last time update. The seek bar converts its 0 to 100 progress
	 * through it.
	 */
	public float durationSec = 0;
	
	/**
	 * Transform handed to each new MediaPlayer. Call setTransformParams before playVideoURL for it
	 * to take effect.
	 */
	public double transX, transY, transZ;
	public boolean mirrored;
	/**
	 * Pixel sizes for the square control buttons and the gap between them.
	 */
	public final int buttonSize = 70, buttonMargin = 120;
	
	public OnTouchGLViewListener glTouchListener;
	
	public ArchivePlayer(Context context, int width, int height, Handler p_handler, boolean local)
	{
		super(context);
		this.context = context;
		isLocal = local;
		
		released = false;
		screenWidth = width;
		screenHeight = height;
		callbackHandler = p_handler;
		
		// handles player status codes and control visibility messages
		eventHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Drops the message if the handler's thread has been interrupted.
				if (Thread.currentThread().isInterrupted()) return;
				
		    	switch (msg.what)
		    	{
		    	// These cases match the STATUS_ constants below: -1 disconnected, 0 connecting, 1
		    	// connected, -2 decode error, -4 end of stream.
		    	case -1:
		    		loadingBar.setVisibility(View.GONE);
		    		break;
		        case 0:
		        	loadingBar.setVisibility(View.VISIBLE);
		        	break;
		    	case 1:
		    		loadingBar.setVisibility(View.GONE);
		    		setPlayingIcon();
		    		break;
		        case -2:
		            break;
		        case -4:
		        	// End of stream closes the player and resets the play icon and audioOn.
		        	closePlayer();
		            break;
		        case STATUS_TIME:
					// Position and duration are read straight from the player. Any failure, such
					// as no player yet, is only printed.
					try
					{
						float playDur = getPlayerFrom(ArchivePlayer.this).getDuration();
						float playPos = getPlayerFrom(ArchivePlayer.this).getCurrentTime();
						updateTimeDisplay(playPos, playDur);
					}
					catch (Exception e) {e.printStackTrace();}
					break;
		        case msg_progress:
		        	// arg1 is minutes and arg2 seconds, e.g. 2 and 5 show "02:05" and set progress
		        	// 125.
		        	String str = String.format("%02d:%02d", msg.arg1, msg.arg2);
		        	currentTimeText.setText(str);
		        	seekBar.setProgress(msg.arg1 * 60 + msg.arg2);
		        	break;
		        case msg_show_controls:
		        	controlBar.setVisibility(View.VISIBLE);
		        	nextButton.setVisibility(View.VISIBLE);
		        	prevButton.setVisibility(View.VISIBLE);
		        	seekBar.setVisibility(View.VISIBLE);
		        	densityChart.setVisibility(View.VISIBLE);
		        	
		        	// Tells the owner the controls are shown (6). Hiding them sends 7.
		        	callbackHandler.sendEmptyMessage(6);
		        	break;
		        case msg_hide_controls:
		        	// Auto-hide applies only in full screen, so in windowed mode the controls stay
		        	// visible.
		        	if (!fullScreen)
		        		return;
		        	controlBar.setVisibility(View.GONE);
		        	nextButton.setVisibility(View.GONE);
		        	prevButton.setVisibility(View.GONE);
		        	seekBar.setVisibility(View.GONE);
		        	densityChart.setVisibility(View.GONE);
		        	callbackHandler.sendEmptyMessage(7);
		        	break;
		        }
		    }
		};
		
		//initialize player
		LayoutParams player_params;
		
		int margin = 50;
		int playerWidth = screenWidth;
		
		// 16:9 video height from the width, e.g. 1080 px wide gives 607.
		int playerHeight = playerWidth * 9 / 16;
			
		videoContainer = new RelativeLayout(context);
		player_params = new LayoutParams(LayoutParams.MATCH_PARENT, playerHeight);
		player_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		videoContainer.setLayoutParams(player_params);
		videoContainer.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) 
	        {
	            int action = event.getAction() & MotionEvent.ACTION_MASK;
	            // In full screen, a first or additional finger down shows the controls and
	            // schedules a hide 3 seconds later. Returning true consumes every touch on the
	            // container.
	            if (fullScreen && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN))
	            {
	            	eventHandler.sendEmptyMessage(msg_show_controls);
	            	eventHandler.sendEmptyMessageDelayed(msg_hide_controls, 3000);
	            }
	        	return true;
	        }
	    });
	    addView(videoContainer);
		
		loadingBar = new ProgressBar(context);
		player_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Places the spinner at mid-height of the video area.
		player_params.topMargin = playerHeight / 2;
		player_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadingBar.setLayoutParams(player_params);
		loadingBar.setIndeterminate(true);
		loadingBar.setVisibility(View.GONE);
	    addView(loadingBar);

		seekBar = new SeekBar(context);
		player_params = new LayoutParams(playerWidth - margin * 4, LayoutParams.WRAP_CONTENT);
		player_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		player_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		seekBar.setLayoutParams(player_params);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {            
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}           
			public void onStartTrackingTouch(SeekBar seekBar) {} 
			public void onStopTrackingTouch(SeekBar seekBar) {
	            // Progress is a percent of durationSec, e.g. 25 of 120 s seeks to 30 s.
	            float dur = seekBar.getProgress() * durationSec / 100;
	            getPlayerFrom(ArchivePlayer.this).seekMedia(dur);
	        }
	    });
	    addView(seekBar);
	    
	    densityChart = new DensityChartView(context);
	    // The chart is 300 px narrower than the screen and half the screen tall. Its 70 px bottom
	    // padding lifts the drawing off the bottom edge.
	    int length = screenWidth - 300;
		player_params = new LayoutParams(length, screenHeight / 2);
		player_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		player_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		densityChart.setLayoutParams(player_params);
		densityChart.setPadding(0, 0, 0, 70);
	    addView(densityChart);
		
	    currentTimeText = new TextView(context);
	    player_params = new LayoutParams(100, LayoutParams.WRAP_CONTENT);
		player_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		player_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    currentTimeText.setLayoutParams(player_params);
	    currentTimeText.setTextSize(12);
	    currentTimeText.setText("00:00");
	    addView(currentTimeText);
	    
	    durationText = new TextView(context);
	    player_params = new LayoutParams(100, LayoutParams.WRAP_CONTENT);
		player_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		player_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    durationText.setLayoutParams(player_params);
	    durationText.setTextSize(12);
	    durationText.setText("00:00");
	    addView(durationText);
	    
      //record play button
		controlBar = new LinearLayout(context);
		LinearLayout.LayoutParams button_params;
		player_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Puts the control row 100 px above the bottom of the video area.
		player_params.topMargin = playerHeight - 100;
		controlBar.setOrientation(LinearLayout.HORIZONTAL);
		controlBar.setGravity(Gravity.CENTER_HORIZONTAL);
		controlBar.setLayoutParams(player_params);
		
	    //play button
        playButton = new ImageView(context);
        button_params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        playButton.setLayoutParams(button_params);
        playButton.setBackgroundResource(R.drawable.camera_play_01);
        controlBar.addView(playButton);
        
      //smart fast-forward button
        audioButton = new ImageView(context);
        button_params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        button_params.leftMargin = buttonMargin;
        audioButton.setLayoutParams(button_params);
        audioButton.setBackgroundResource(R.drawable.camera_play_05);
        // The smart fast-forward button is added only for local playback, which is the only path
        // that reads smartFf.
        if (local)
        	controlBar.addView(audioButton);
        
      	recordButton = new ImageView(context);
        button_params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        button_params.leftMargin = buttonMargin;
        recordButton.setLayoutParams(button_params);
        recordButton.setBackgroundResource(R.drawable.camera_play_03);
        controlBar.addView(recordButton);
        
        addView(controlBar);
        
        //listeners
        playButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		try {
	        		// Toggles audio and video output together and swaps the icon. audioOn flips
	        		// after the call, and setPlayingIcon and closePlayer set it as well, so it
	        		// stays in step with the icon.
	        		if (!audioOn)
		        	{
	        			playButton.setBackgroundResource(R.drawable.camera_play_04);
	        			enableAudio();
		        	}
			        else
			        {
			        	playButton.setBackgroundResource(R.drawable.camera_play_01);
			        	disableAudio();
			        }
	        		
	        		audioOn = !audioOn;
        		} catch (Exception e) {}
	        }
        });
        
        audioButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				smartFf = !smartFf;
				// Reopens the current stream with the stored base URL and camera info so the new
				// smart_ff value is applied. The empty table name is not used on the local URL
				// path.
				playVideoURL(baseUrl, cameraInfo, "");
			}
		});
        
        recordButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v)
        	{
        		// Record requests are passed to the owner as message 3.
        		callbackHandler.sendEmptyMessage(3);
        	}
        });
        
        //choose record button
        prevButton = new ImageView(context);
        player_params = new LayoutParams(buttonSize, buttonSize);
        player_params.topMargin = playerHeight / 2;
        player_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(player_params);
        prevButton.setImageResource(R.drawable.camera_recording_02);
        addView(prevButton);
        
        nextButton = new ImageView(context);
        player_params = new LayoutParams(buttonSize, buttonSize);
        player_params.topMargin = playerHeight / 2;
        player_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(player_params);
        nextButton.setImageResource(R.drawable.camera_recording_01);
        addView(nextButton);
        
        prevButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Gets the adjacent row from the adapter, and null at either end does nothing.
        		// Otherwise the row goes through the same click path as a tap, which sends its tag
        		// and moves the selection.
        		View prev = archiveAdapter.getPrevView();
        		if (prev == null) return;
        		archiveList.handleChildClick(prev);
	        }
        });
        
        nextButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		View next = archiveAdapter.getNextView();
        		if (next == null) return;
        		archiveList.handleChildClick(next);
        	}
        });
	}
	
	public void enterFullScreen()
	{
		fullScreen = true;
		recordButton.setBackgroundResource(R.drawable.camera_play_02);
		// Screens narrower than 9:16 fit 16:9 to the short side, e.g. 720x1600 gives 1280x720.
		// Otherwise the width becomes screenHeight with 9/16 of it as height, e.g. 1080x1920 gives
		// 1920x1080.
		if ((float)screenWidth / screenHeight < 0.5625f)
		{
			getLayoutParams().width = (int)Math.ceil(screenWidth * 16 / 9);
			getLayoutParams().height = screenWidth;
		}
		else
		{
			getLayoutParams().width = screenHeight;
			getLayoutParams().height = (int)Math.ceil(screenHeight * 9 / 16);
		}
		((LayoutParams)this.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		videoContainer.getLayoutParams().width = screenHeight;
		// The video area leaves 100 dp beneath it, and the controls are pinned 40 dp above the
		// bottom.
		videoContainer.getLayoutParams().height = screenWidth - Utility.GetDP(context, 100);
		seekBar.setVisibility(View.GONE);
		densityChart.setVisibility(View.GONE);
		LayoutParams controls_params = (LayoutParams)controlBar.getLayoutParams();
		controls_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controls_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		controls_params.bottomMargin = Utility.GetDP(context, 40);
		
		// Before any video plays, full screen shows only the archive list. Once playing, it shows
		// the video and hides the controls and the list.
		if (!started)
		{
			eventHandler.sendEmptyMessage(101);
			setVisibility(View.GONE);
			archiveList.setVisibility(View.VISIBLE);
		}
		else
		{
			eventHandler.sendEmptyMessage(102);
			setVisibility(View.VISIBLE);
			archiveList.setVisibility(View.GONE);
		}
	}
	
	public void exitFullScreen()
	{
		fullScreen = false;
		
		// Restores the windowed layout: the panel is half the screen tall and the video area is
		// 16:9. Passing 0 clears ALIGN_PARENT_BOTTOM so the top margin places the controls again.
		int playerHeight = screenWidth * 9 / 16;
		recordButton.setBackgroundResource(R.drawable.camera_play_03);
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		getLayoutParams().height = screenHeight / 2;
		videoContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		videoContainer.getLayoutParams().height = playerHeight;
		seekBar.setVisibility(View.VISIBLE);
		densityChart.setVisibility(View.VISIBLE);
		LayoutParams controls_params = (LayoutParams)controlBar.getLayoutParams();
		controls_params.topMargin = playerHeight - 100;
		controls_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		controls_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Shows the controls without a delayed hide, since hide messages are ignored outside full
		// screen.
		eventHandler.sendEmptyMessage(msg_show_controls);
		archiveList.setVisibility(View.VISIBLE);
		if (!started)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
	}
	
	public void create_player(GLView player, String url)
	{
		// Any previous player is closed before the new one replaces the field.
		closePlayer();
		
		// The transform fields are read here, so setTransformParams must run earlier.
		double[] trans = new double[] {transX, transY, transZ};
		this.player = new MediaPlayer(context);
		this.player.setDrawable(player, trans, mirrored);
		// The parameter is the GL surface. The stored gesture listener is attached to it because
		// each playVideoURL creates a fresh GLView.
		player.setOnTouchListener(glTouchListener);
		
		this.player.addListener(new PlayerListener(eventHandler));
		// The stream opens off the UI thread, and its status comes back through PlayerListener
		// into eventHandler.
		StreamOpenThread thread = new StreamOpenThread(eventHandler, this.player, url);
		thread.start();
	}

	public void setTransformParams(boolean mirrored, double x, double y, double z)
	{
		this.mirrored = mirrored;
		transX = x;
		transY = y;
		transZ = z;
	}
	
	@Override
	public void onSingleTap(float x, float y) {
		// A single tap on the GL view shows hidden controls and schedules a hide after 3 s, which
		// only takes effect in full screen.
		if (controlBar.getVisibility() == View.GONE)
    	{
    		eventHandler.sendEmptyMessage(msg_show_controls);
    		eventHandler.sendEmptyMessageDelayed(msg_hide_controls, 3000);
    	}
	}

	@Override
	public void onDoubleTap(float x, float y) {}
	
	@Override
	public void onLongPress(float x, float y) {}
	
	@Override
	public void onScaleAndTrans(float[] scale, float[] trans) {
		if (player != null)
			player.setScaleAndTrans(scale, trans);
	}
	
	public String buildSmartFfUrl(String url, JSONObject info, String table_name)
	{
		// Ignores its arguments and appends the flag to baseUrl, which prepareUri sets first, e.g.
		// base + "&smart_ff=1".
		return baseUrl + (smartFf ? "&smart_ff=1" : "&smart_ff=0");
	}
	
	public String buildCameraUrl(String url, JSONObject info, String table_name)
	{
		String ret = "http://127.0.0.1/test.mp4";
		String host_ip = null;
		
		// A URL that already contains "http" is returned unchanged.
		if (url.contains("http"))
			return url;
		
		try {
			// Looks up the device by table name and resolves its MAC to a local IP. Any failure
			// falls back to the host in info.
			JSONObject dev = Utility.get_device_info(table_name, false);
			String pac = dev.getString("mac");
			host_ip = doLocalCameraExplorerThread.query_ip(pac);
		} catch (Exception e) {
			host_ip = null;
		}
	
		try {
			String username = info.getString("username");
			String password = info.getString("password");
			String host = info.getString("host");
			String port = info.getString("port");
			
			// A resolved local IP overrides the host and forces port 80.
			if (host_ip != null)
			{
				host = host_ip;
				port = "80";
			}
			
			ret = String.format("http://%s:%s@%s:%s/%s", username, password, host, port, url);
		} catch (Exception e) {}
		
		return ret;
	}
	
	public void playVideoURL(String url, JSONObject info, String table_name)
	{
		// Null camera info returns before any state changes.
		if (info == null) return;
		Uri uri = prepareUri(url, info, table_name);
		
		// On the first call, started is set before the layout is applied, so the full-screen or
		// windowed layout now makes the panel visible.
		if (!started)
		{
			started = true;

			if (fullScreen)
				enterFullScreen();
			else 
				exitFullScreen();
		}
		else
			started = true;
		
		videoContainer.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		
		int matParam = LayoutParams.MATCH_PARENT;
		// A new GLView is made for each call and replaces whatever the container held.
		glView = new GLView(context);
		LayoutParams player_params = new LayoutParams(matParam, matParam);
		glView.setLayoutParams(player_params);
		create_player(glView, uri.toString());
		videoContainer.removeAllViews();
		videoContainer.addView(glView);
		
		// Turns on audio and video output on the new player.
		start();
	}
	
	public Uri prepareUri(String url, JSONObject info, String table_name)
	{
		// Stores the URL and info so the smart fast-forward button can replay the same stream.
		cameraInfo = info;
		baseUrl = url;
		String s_url;
		
		if (isLocal)
			s_url = buildSmartFfUrl(url, info, table_name);
		else
			s_url = buildCameraUrl(url, info, table_name);
		
		// credentials in the URL are masked in the log
		Log.wtf("ArchivePlayer", "Play video: " + s_url.replaceFirst("://[^@]*@", "://***@"));
		Uri uri = Uri.parse(s_url);
		return uri;
	}
	
	public void release()
	{
		closePlayer();
		// Marks the panel released after closing the player.
		released = true;
	}
	
	public MediaPlayer getPlayer()
	{
		return this.player;
	}
	
	/**
	 * Density values keyed by integer, kept in ascending key order by the TreeMap for the chart.
	 */
	public Map<Integer, Integer> d_m = new TreeMap<Integer, Integer>();
	public void setDensityData(String data)
	{
		densityChart.cleanView();
		try
		{
			// The input is a JSON object whose values are arrays, and element 1 of each is the
			// value, e.g. {"3":[x,"12"]} maps 3 to 12. An entry that fails to parse is skipped on
			// its own.
			JSONObject dat = new JSONObject(data);
			d_m.clear();
			Iterator<String> keys = dat.keys();
			while (keys.hasNext())
			{
				String k = keys.next();
				try {
					String v = dat.getJSONArray(k).getString(1);
					int key = Integer.parseInt(k);
					int value = Integer.parseInt(v);
					d_m.put(key,  value);
				} catch (Exception e) {e.printStackTrace();}
			}
			
			int when_l = 100;
			int width = screenWidth;
			// The chart fits between the video and the bottom of the half-screen panel, e.g.
			// 1080x1920 gives 880 by 253 px.
			int height = screenHeight / 2 - screenWidth * 9 / 16 - 100;
			densityChart.setData(d_m, width - when_l * 2, height);
			densityChart.drawView(context);
		}
		catch (Exception e) {
			// If the whole string is not valid JSON, the map is emptied and the cleaned chart
			// stays blank.
			d_m.clear();
		}
	}
	
	public void setPlayingIcon()
	{
		// Runs on the connected status, bringing the icon and flag in line with the output that
		// start() already enabled.
		playButton.setBackgroundResource(R.drawable.camera_play_04);
		audioOn = true;
	}
	
	/**
	 * Status codes the player reports through getCurrentStatus; eventHandler switches on the same
	 * values.
	 */
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_DECODE_ERROR = -2;
	public static final int STATUS_DISCONNECTED = -1;
	public static final int STATUS_EOF = -4;
	public static final int STATUS_TIME = -5;
	
	public class StreamOpenThread extends Thread
	{
		public Handler handler;
		public MediaPlayer player;
		public String url;
		
		public StreamOpenThread(Handler handler, MediaPlayer player, String url)
		{
			this.handler = handler;
			this.player = player;
			this.url = url;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		}
		
		public void run()
		{
			try {
				int reversed = 0;
				// open receives the API key and the URL. Failures are only printed, and nothing is
				// posted to the handler from here.
				this.player.open(UserData.get_api_key(), url, reversed, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void updateTimeDisplay(float currentTime, float duration)
	{
		durationSec = duration;
		// Splits seconds into minutes and seconds, e.g. 125.4 s shows "02:05". The seek bar gets a
		// percent, e.g. 30 of 120 s gives 25.
		int duration_s = (int)(duration / 60.0);
		int duration_ms = (int)(duration % 60);
		int current_s = (int)(currentTime / 60.0);
		int current_ms = (int)(currentTime % 60);
		String dur_str = String.format("%02d:%02d", duration_s, duration_ms);
		String cur_str = String.format("%02d:%02d", current_s, current_ms);
		durationText.setText(dur_str);
		currentTimeText.setText(cur_str);
		int percent = (int)(currentTime / duration * 100.0);
		seekBar.setProgress(percent);
	}
	
	public class PlayerListener implements MediaPlayer.Listener
	{
		public Handler handler;
		/**
		 * Starts at a value no status matches, so the first status other than a decode error is
		 * always forwarded.
		 */
		public int lastStatus = Integer.MIN_VALUE;
		
		public PlayerListener(Handler handler)
		{
			this.handler = handler;
		}
		@Override
		public void onAfterFrameReceived() {
			int stt = getPlayerFrom(ArchivePlayer.this).getCurrentStatus();
			// Runs after every frame. Decode errors and repeated CONNECTED codes are dropped,
			// while other codes, including time updates, are sent each frame. A decode error
			// leaves lastStatus unchanged.
			if (stt == STATUS_DECODE_ERROR || (stt == STATUS_CONNECTED && lastStatus == STATUS_CONNECTED))
				return;
			else
			{
				lastStatus = stt;
				handler.sendEmptyMessage(stt);
			}
		}
		@Override
		public void onBeforeFrameReceived() {}
		@Override
		public void onOpen(boolean req) {}
	}
	
	public void closePlayer()
	{
		// Resets the icon and audioOn first. With no player yet, the close call throws and the
		// exception is swallowed.
		playButton.setBackgroundResource(R.drawable.camera_play_01);
		try {
			audioOn = false;
			player.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Static accessor the handler and listener use to read the player field at call time, so they
	 * see whichever player is current.
	 */
	public static MediaPlayer getPlayerFrom(ArchivePlayer archivePlayer) {
		return archivePlayer.player;
	}
	
	public void start()
	{
		enableAudio();
	}
	
	public void stop()
	{
		disableAudio();
	}

	public void disableAudio()
	{
		try
    	{
			// Audio and video output switch together. Errors, e.g. when no player exists, are
			// ignored.
			player.useAudio(false);
			player.useVideo(false);
    	} catch (Exception e) {}
	}
	
	public void enableAudio()
	{
		try {
			player.useAudio(true);
			player.useVideo(true);
		} catch (Exception e) {}	
	}

	public void setArchiveViews(ArchiveExpandableList elv, ArchiveViewAdapter av) {
		archiveList = elv;
		archiveAdapter = av;
	}

	public void setOnTouchListener(OnTouchGLViewListener glTouchListener)
	{
		// Keeps the gesture listener for surfaces created later and attaches it to the current one
		// if present.
		this.glTouchListener = glTouchListener;
		if (glView != null)
		{
			glView.setOnTouchListener(glTouchListener);	
		}
	}
}
