/*
 * Lists the recordings stored on a device's memory card, grouped by day, and plays or downloads
 * the one the user picks. On each resume a paging thread fetches the device's local archives, and
 * each page arrives in update. update buckets the recordings into dates and recordingsByDate,
 * sorts both newest first and asks the expandable list to redraw. UI work is sent as an action
 * string through Observable.just to statusObserver on the main thread, which calls the matching
 * method. The selected group and child indices are shared by the adapter, the playback methods and
 * the camera view's next and previous buttons, and rotation switches between a list-with-video
 * layout and fullscreen video.
 */
package tw.com.galmevel.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.amplitude.api.Amplitude;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalin.com.tw.cameraview.CameraView;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.thread.doGetPagingApiThread;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class SdcardActivity extends DialogActivity implements doGetPagingApiThread.PagingApiCallback, CameraView.CameraViewCallback
{
	/**
	 * Exposes each date as a group and that day's recordings as its children, reading the
	 * activity's dates and recordingsByDate directly, so every entry in dates must also be a key
	 * in recordingsByDate.
	 */
	public class MyAdapter extends BaseExpandableListAdapter
	{
		public class ViewHolder
		{
			public ImageView action;

			public ImageView icon;
			public TextView content;
			public RelativeLayout container;
		}

		/**
		 * Holder of the row last tapped, greyed out when another row is tapped; because row views
		 * are recycled it can by then be showing a different recording.
		 */
		public ViewHolder selectedHolder = null;

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// Resolves the group position to its date key, then the child position to a recording
			// in that day's list; an out-of-range position throws rather than returning null.
			return ((ArrayList) recordingsByDate.get(dates.get(groupPosition))).get(childPosition);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Packs both positions into one id, e.g. group 2, child 5 gives 20005; the ids stay
			// distinct only while a day has fewer than 10000 recordings.
			return groupPosition * 10000 + childPosition;
		}
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup)
		{
			ViewHolder viewHolder;

			// A recycled row keeps its holder in the view tag, so only newly inflated rows look up
			// their four subviews.
			if(view != null)
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			else
			{
				view = getLayoutInflater().inflate(R.layout.view_recording_list, null);

				viewHolder = new ViewHolder();
				viewHolder.container = (RelativeLayout) view.findViewById(R.id.cr_list_container);
				viewHolder.icon = (ImageView) view.findViewById(R.id.cr_list_icon);
				viewHolder.content = (TextView) view.findViewById(R.id.cr_list_content);
				viewHolder.action = (ImageView) view.findViewById(R.id.cr_list_action);

				view.setTag(viewHolder);
			}

			String date = dates.get(groupPosition);

			viewHolder.icon.setImageResource(R.drawable.ic_sdcard);

			JSONObject recording = ((ArrayList<JSONObject>) recordingsByDate.get(date)).get(childPosition);

			// Timestamps arrive as strings; a missing one falls back to "0", which formats as the
			// epoch.
			long timestamp = Long.parseLong(recording.optString("timestamp", "0"));
			String time = Utility.get_formatted_text(timestamp, "HH:mm:ss a");

			viewHolder.content.setText(time);

			// The highlight is decided from both selected indices on every bind, which is what
			// moves it after playNextFile or playPrevFile call notifyDataSetChanged.
			if(childPosition == selectedChildIndex && groupPosition == selectedGroupIndex)
			{
				viewHolder.content.setTextColor(getResources().getColor(R.color.galmevel_blue));
			}
			else
			{
				viewHolder.content.setTextColor(getResources().getColor(R.color.grey));
			}

			viewHolder.action.setImageResource(R.drawable.ic_cloud_download);
			viewHolder.action.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The download icon only sets selectedRecording; the selected indices and
					// highlight stay as they were, so the next and previous buttons still step
					// from the last played row.
					selectedRecording = (JSONObject) getChild(groupPosition, childPosition);

					Observable.just("download_file")
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(statusObserver);
				}
			});

			final ViewHolder finalViewHolder = viewHolder;

			viewHolder.container.setOnClickListener(new View.OnClickListener()
			{
                @Override
                public void onClick(View v)
				{
                    // Recolours the holders directly instead of rebinding the list, so the tap is
                    // visible at once.
                    if(selectedHolder != null)
					{
						selectedHolder.content.setTextColor(getResources().getColor(R.color.grey));
					}

					finalViewHolder.content.setTextColor(getResources().getColor(R.color.galmevel_blue));
					selectedHolder = finalViewHolder;

					// Tapping the row that is already selected only restores its highlight and
					// does not restart playback.
					if(selectedChildIndex == childPosition && selectedGroupIndex == groupPosition)
					{
						return;
					}

					selectedRecording = (JSONObject) getChild(groupPosition, childPosition);
					selectedChildIndex = childPosition;
					selectedGroupIndex = groupPosition;

                    onClickArchiveFile();
                }
			});

			return view;
		}
		@Override
		public int getChildrenCount(int i)
		{
			// A group position at or past the end of dates yields 0 children instead of an index
			// error.
			if(dates.size() <= i)
			{
				return 0;
			}

			return recordingsByDate.get(dates.get(i)).size();
		}
		@Override
		public Object getGroup(int i)
		{
			return recordingsByDate.get(dates.get(i));
		}
		@Override
		public int getGroupCount()
		{
			// Matches dates.size() only while update adds each new day to both collections
			// together.
			return recordingsByDate.size();
		}
		@Override
		public long getGroupId(int i)
		{
			return i;
		}
		@Override
		public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup)
		{
			// Each header is a fresh 48dp-high TextView with 16dp side padding; the recycled view
			// argument is not reused.
			int padding = Utility.GetDP(getApplicationContext(), 16);

			TextView date = new TextView(getApplicationContext());
			date.setText(dates.get(i));
			date.setTextColor(getResources().getColor(R.color.darker_grey));
			date.setTextSize(16);
			date.setHeight(Utility.GetDP(getApplicationContext(), 48));
			date.setPadding(padding, 0, padding, 0);
			date.setGravity(Gravity.CENTER_VERTICAL);

			return date;
		}
		@Override
		public boolean hasStableIds()
		{
			return false;
		}
		@Override
		public boolean isChildSelectable(int i, int i1)
		{
			// Rows are never selectable by the list itself; taps are handled by the container
			// listener bound in getChildView.
			return false;
		}
	}

	public doGetPagingApiThread pagingThread;

	public String deviceId;
	public String deviceName;

	public JSONObject deviceInfo;

	public ExpandableListView recordingList;

	public ArrayList<String> dates;
	/**
	 * Keyed by a "yyyy-MM-dd" day string; each recording is the JSON object from an "archives"
	 * page, read here for "timestamp" and "viewPath".
	 */
	public HashMap<String, ArrayList<JSONObject>> recordingsByDate;
 	public SdcardActivity.MyAdapter adapter;
	/**
	 * Both indices are -1 while nothing is selected, as set in onCreate and onDestroy.
	 */
	public int selectedChildIndex;
	public int selectedGroupIndex;
	public JSONObject selectedRecording;

	/**
	 * Rebuilt on each onResume; everything posted through Observable.just with
	 * observeOn(mainThread) lands in its onNext on the main thread.
	 */
	public Observer<String> statusObserver;

	/**
	 * These fields are final and set from string literals, which makes them constants that the
	 * switch in statusObserver can use as case labels.
	 */
	public final String actionStartUpdate = "start_update";
	public final String actionUpdating = "updating";
	public final String actionUpdateFinished = "update_finished";
	public final String actionDownloadFile = "download_file";
	public final String actionPlayArchive = "play_archive";
	public final String actionPlayNextFile = "play_next_file";
	public final String actionPlayPrevFile = "play_prev_file";
	public final String actionUpdateButton = "update_button";

	/**
	 * Flipped by each tap on the camera view and cleared on pause and on turning to portrait; it
	 * decides whether the download button shows.
	 */
	public boolean controlsVisible;
	// true in portrait, where the fullscreen button switches to landscape
	public boolean fullscreen;
	public ProgressBar spinner;

	public CameraView cameraView;

	public ImageView downloadButton;

	public int screenWidth;
	public int screenHeight;

	public SimpleNavigationBar navBar;

	public final void createStatusObserver()
	{
		statusObserver = new Observer<String>()
		{
			@Override
			public void onSubscribe(Disposable d)
			{

			}

			@Override
			public void onNext(String action)
			{
				Log.d("!!", "!! sdcard: " + action);

				// Each action maps to one method, and a string with no case is ignored.
				switch(action)
				{
					case actionStartUpdate:
						showSpinner();
						break;
					case actionUpdating:
						refreshRecordingList();
						break;
					case actionUpdateFinished:
						hideSpinner();
						break;
					case actionUpdateButton:
						updateDownloadButton();
						break;
					case actionDownloadFile:
						_downloadFile();
						break;
					case actionPlayArchive:
						_playArchiveFile();
						break;
					case actionPlayNextFile:
						playNextFile();
						break;
					case actionPlayPrevFile:
						playPrevFile();
						break;
				}
			}

			@Override
			public void onError(Throwable e)
			{

			}

			@Override
			public void onComplete()
			{

			}
		};
	}

	public final void _downloadFile()
	{
		// Without a selected recording no confirmation dialog is shown.
		if(selectedRecording == null)
		{
			return;
		}

		try
		{
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.DownloadVideo))
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int i)
						{
							try
							{
								// The saved file is named after the device id and the recording
								// time, as deviceId-yyyy-MM-dd-HH-mm-ss.mp4.
								long timestamp = Long.parseLong(selectedRecording.optString("timestamp", "0"));
								String text = Utility.get_formatted_text(timestamp, "yyyy-MM-dd-HH-mm-ss");
								String video_name = deviceId + "-" + text + ".mp4";
								Utility.do_download_sd_archive(getApplicationContext(), deviceId, selectedRecording, video_name);
								Toast.makeText(getApplicationContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

							// The analytics event is logged once Yes is tapped, even if the
							// download call above threw.
							Amplitude.getInstance().logEvent("Download_Local_Archive");
						}
					})
					.setNegativeButton(R.string.No, null)
					.show();

			// AlertDialog.getButton only returns the buttons after show(), so the colours are set
			// after the builder's show call.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.text_grey));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.text_grey));
		}
		catch(Exception e)
		{
			Log.e("warning", "SdcardActivity::_downloadFile exception");
			e.printStackTrace();

			Toast.makeText(getApplicationContext(), getString(R.string.oops_something_error), Toast.LENGTH_SHORT).show();
		}
	}

	public final void _playArchiveFile()
	{
		// Playback can still be queued through the observer while the activity is closing; this
		// returns early then.
		if(isFinishing())
		{
			return;
		}

		if(cameraView == null || selectedRecording == null)
		{
			return;
		}

		String video_url = buildArchiveUrl(deviceInfo, selectedRecording);

		Timber.d("video_url: %s", video_url);

		// An empty URL shows an error toast and leaves the camera view as it was.
		if(video_url.isEmpty())
		{
			Log.e("warning", "SdcardActivity::_playArchiveFile video_url is empty");
			Toast.makeText(getApplicationContext(), getString(R.string.oops_something_error), Toast.LENGTH_SHORT).show();
		}
		else
		{
			cameraView.setVisibility(View.VISIBLE);
			cameraView.enableNextVideoButton();

			// The recording's timestamp is given to the camera view as its time offset before the
			// archive is downloaded and played.
			cameraView.setTimeOffset(Long.parseLong(selectedRecording.optString("timestamp")));
			cameraView.downloadAndPlayArchive(UserData.get_api_key(), video_url, true, null, false);

			Amplitude.getInstance().logEvent("Play_Local_Archive");
		}
	}

	public final void playNextFile()
	{
		// Steps to the following row, which is an older recording because both lists are sorted
		// newest first. E.g. with 3 rows in group 0 and child 2 selected, the selection moves to
		// group 1, child 0; at the last row of the last group it shows EarliestRecording and keeps
		// the selection.
		int groupCount = adapter.getChildrenCount(selectedGroupIndex);

		if(selectedChildIndex + 1 >= groupCount)
		{
			if(selectedGroupIndex + 1 >= adapter.getGroupCount())
			{
				Toast.makeText(getApplicationContext(), getString(R.string.EarliestRecording), Toast.LENGTH_SHORT).show();
				return;
			}

			selectedGroupIndex += 1;
			selectedChildIndex = 0;
		}
		else
		{
			selectedChildIndex += 1;
		}

		selectedRecording = (JSONObject) adapter.getChild(selectedGroupIndex, selectedChildIndex);

		if(selectedRecording == null)
		{
			return;
		}

		// Redraws the list so the highlight follows the new indices before playback starts.
		adapter.notifyDataSetChanged();
		_playArchiveFile();
	}

	public final void playPrevFile()
	{
		// Steps to the preceding, newer row. E.g. from group 1, child 0, with 4 rows in group 0,
		// it moves to group 0, child 3; from group 0, child 0 it shows LatestRecording and keeps
		// the selection.
		if(selectedChildIndex - 1 < 0)
		{
			if(selectedGroupIndex == 0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.LatestRecording), Toast.LENGTH_SHORT).show();
				return;
			}

			selectedGroupIndex -= 1;
			selectedChildIndex = adapter.getChildrenCount(selectedGroupIndex) - 1;
		}
		else
		{
			selectedChildIndex -= 1;
		}

		selectedRecording = (JSONObject) adapter.getChild(selectedGroupIndex, selectedChildIndex);

		if(selectedRecording == null)
		{
			return;
		}

		adapter.notifyDataSetChanged();
		_playArchiveFile();
	}

	public final void showSpinner()
	{
		spinner.setVisibility(View.VISIBLE);
	}

	public final void updateDownloadButton()
	{
		// The icon and its 24dp end margin are reset only in portrait, while visibility follows
		// controlsVisible in either orientation.
		if(!fullscreen)
		{
			downloadButton.setImageResource(R.drawable.ic_download);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
			layoutParams.setMarginEnd(Utility.GetDP(getApplicationContext(), 24));
			downloadButton.setLayoutParams(layoutParams);
		}

		if(controlsVisible)
		{
			downloadButton.setVisibility(View.VISIBLE);
		}
		else
		{
			downloadButton.setVisibility(View.GONE);
		}
	}

	public final void hideSpinner()
	{
		spinner.setVisibility(View.GONE);
	}

	public final void refreshRecordingList()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Ignored until a recording has been selected; otherwise it takes the same route as a row's
	 * download icon.
	 */
	private void onDownloadButtonClicked(View view)
	{
		if(selectedRecording == null)
		{
			return;
		}

		Observable.just(actionDownloadFile)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	public final void setFullscreenOrientation(boolean enable)
	{
		// true lets the sensor rotate the screen so a playing video can go fullscreen; false locks
		// it to portrait.
		if(enable)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void GetDisplayParams()
	{
		// The cached size feeds cameraView.fitWidth and is read again on resume and after each
		// configuration change, since width and height swap when the screen turns.
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		this.screenWidth = size.x;
		this.screenHeight = size.y;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		GetDisplayParams();

		// Portrait brings back the navigation bar and the list, fits the video to the screen
		// width, hides the controls and refreshes the download button; landscape hides the bar and
		// the list and makes the video fullscreen.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			fullscreen = true;

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			navBar.show();

			recordingList.setVisibility(View.VISIBLE);

			cameraView.fitWidth(screenWidth, screenHeight);

			controlsVisible = false;

			Observable.just(actionUpdateButton)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(statusObserver);
		}
		else
		{
			fullscreen = false;

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			navBar.hide();

			recordingList.setVisibility(View.GONE);

			cameraView.fullscreen();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdcard);

		// Extras must be present; a device_info string that is not valid JSON leaves deviceInfo
		// null.
		deviceId = getIntent().getExtras().getString("device_id", "");
		deviceName = getIntent().getExtras().getString("device_name", "");

		try
		{
			deviceInfo = new JSONObject(getIntent().getExtras().getString("device_info", ""));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			deviceInfo = null;
		}

		navBar = (SimpleNavigationBar) findViewById(R.id.sdcard_navbar);
		navBar.initialize(this);
		navBar.enableBackButton();
		navBar.setTitle(deviceName);

		dates = new ArrayList<>();
 		recordingsByDate = new HashMap<>();
		selectedRecording = null;
		controlsVisible = false;

		recordingList = (ExpandableListView) findViewById(R.id.local_recording_list);
		adapter = new MyAdapter();
		recordingList.setAdapter(adapter);

		spinner = (ProgressBar) findViewById(R.id.sdcard_spinner);

		cameraView = (CameraView) findViewById(R.id.sdcard_camera_view);
		cameraView.setCameraViewCallback(this);
		// Labels for the camera view's connecting, disconnected and loading states, passed by key.
		cameraView.setString("string_connecting", "   " + getString(R.string.Connecting) + "...");
		cameraView.setString("string_disconnect", getString(R.string.Disconnected));
		cameraView.setString("string_loading", "   " + getString(R.string.Loading) + "...");

		downloadButton = (ImageView) findViewById(R.id.sdcard_download_button);
		downloadButton.setOnClickListener(view -> onDownloadButtonClicked(view));

		selectedRecording = null;
		// -1 for both indices means no row is highlighted until the user taps one.
		selectedChildIndex = -1;
		selectedGroupIndex = -1;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Stops the paging thread created by the last onResume.
		pagingThread.stopRunning();

		try
		{
			cameraView.release();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		selectedRecording = null;
		selectedChildIndex = -1;
		selectedGroupIndex = -1;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		controlsVisible = false;

		// onResume starts a new paging thread, so this one stops with the screen.
		pagingThread.stopRunning();

		Observable.just(actionUpdateButton)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// statusObserver is first created here, so no action can be posted before the first
		// onResume.
		createStatusObserver();

		GetDisplayParams();

		// In portrait the controls start hidden and the download button is refreshed; otherwise
		// only the fullscreen flag is cleared.
		if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			fullscreen = true;
			controlsVisible = false;

			Observable.just(actionUpdateButton)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(statusObserver);
		}
		else
		{
			fullscreen = false;
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("api_key", UserData.get_api_key());
		// Queries from 30 days before today through one day after it, e.g. today minus 2592000
		// seconds up to today plus 86400 seconds. Each resume starts a new paging thread (onPause
		// stops the last one), so the lists are emptied first and filled again from its pages.
		params.put("start_time", Utility.GetTimestampToday() - 30 * 24 * 60 * 60 + "");
		params.put("end_time", Utility.GetTimestampToday() + 24 * 60 * 60 + "");
		params.put("scope", "LocalArchives");

		dates.clear();
		recordingsByDate.clear();
		adapter.notifyDataSetChanged();

		// The thread reports back through this activity's startUpdate, update and finished
		// callbacks.
		pagingThread = new doGetPagingApiThread(getApplicationContext(),"devices/" + deviceId + "/archives", params, this);
		pagingThread.start();
	}

	@Override
	public void startUpdate()
	{
		// Posting through the observer moves the spinner change onto the main thread.
		Observable.just(actionStartUpdate)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	@Override
	public void update(String data)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			// A page without an "archives" array, or with a recording lacking "timestamp", raises
			// JSONException and is dropped without refreshing the list.
			JSONArray recordings = jsonObject.getJSONArray("archives");

			for(int i = 0; i < recordings.length(); i += 1)
			{
				JSONObject recording = recordings.getJSONObject(i);
				long timestamp = Long.parseLong(recording.getString("timestamp"));
				String date = Utility.get_formatted_text(timestamp, "yyyy-MM-dd");

				// A day already seen gets the recording appended to its list; a new day is added
				// to both dates and recordingsByDate.
				if(dates.contains(date))
				{
					recordingsByDate.get(date).add(recording);
				}
				else
				{
					dates.add(date);

					ArrayList<JSONObject> recordings_by_date = new ArrayList<>();
					recordings_by_date.add(recording);
					recordingsByDate.put(date, recordings_by_date);
				}
			}

			// Orders days latest first by their parsed timestamps; if parsing throws
			// NumberFormatException the two days compare as equal.
			Collections.sort(dates, new Comparator<String>() {
				public int compare(String o1, String o2) {
					try {
						long value1 = Utility.GetTimestampByDate(o1, "yyyy-MM-dd");
						long value2 = Utility.GetTimestampByDate(o2, "yyyy-MM-dd");

						return Long.compare(value2, value1);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					return 0;
				}
			});

			// Every page re-sorts each day's recordings newest first, so the order holds however
			// the pages split the results.
			for(int i = 0; i < dates.size(); i += 1)
			{
				String date = dates.get(i);
				ArrayList<JSONObject> recordings_by_date = recordingsByDate.get(date);

				if(recordings_by_date != null)
				{
					try
					{
						Collections.sort(recordings_by_date, new Comparator<JSONObject>() {
							public int compare(JSONObject o1, JSONObject o2) {
								long value1 = Long.parseLong(o1.optString("timestamp", "0"));
								long value2 = Long.parseLong(o2.optString("timestamp", "0"));

								return Long.compare(value2, value1);
							}
						});
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			Observable.just(actionUpdating)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(statusObserver);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void finished()
	{
		Observable.just(actionUpdateFinished)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	public final String buildArchiveUrl(JSONObject connInfo, JSONObject archiveInfo)
	{
		// The archive id is the recording's "viewPath", or an empty string when that key is
		// missing.
		String archive_id = archiveInfo.optString("viewPath", "");

		HashMap<String, String> params = new HashMap<>();
		params.put("scope", "LocalArchives");
		params.put("archive_id", archive_id);
		params.put("smart_ff", "0");
		params.put("from", "galmevel");

		// The download path is built from this activity's deviceId together with the query
		// parameters above.
		String api_path = String.format("devices/%s/archives/download", deviceId);

		return GalmevelAPI.get_restful_api_url(api_path, params);
	}

	@Override
	public void startPlaying()
	{

	}

	@Override
	public void onClickCameraView()
	{
		Log.d("!!", "!! sdcard: onClickCameraView");
		// Each tap on the video toggles the controls and refreshes the download button through the
		// observer.
		controlsVisible = !controlsVisible;

		Observable.just(actionUpdateButton)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	@Override public void onLongClickCameraView()
	{

	}

	@Override
	public void onClickFullscreenButton()
	{
		// fullscreen is true in portrait, so this turns to landscape fullscreen, otherwise back to
		// portrait. The forced orientation is released to the sensor 5000 ms later so the device
		// can rotate freely again.
		if(fullscreen)
		{
			cameraView.fullscreen();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 5000);
		}
		else
		{
			cameraView.fitWidth(screenWidth, screenHeight);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 5000);
		}
	}

	// the list is sorted newest first, so the next video is the previous entry and vice versa
	@Override public void onClickNextVideoButton()
	{
		Observable.just(actionPlayPrevFile)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	@Override
	public void onClickPrevVideoButton()
	{
		Observable.just(actionPlayNextFile)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}

	/**
	 * Reached from a row tap after the selection changes; it lets the screen rotate and queues
	 * playback of selectedRecording.
	 */
	public void onClickArchiveFile()
	{
		setFullscreenOrientation(true);

		Observable.just(actionPlayArchive)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(statusObserver);
	}
}
