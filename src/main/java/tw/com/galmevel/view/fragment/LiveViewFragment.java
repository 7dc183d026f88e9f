/*
 * Hosts one camera's live and recorded video screen: a camera view, a push-to-talk microphone, an
 * audio clip player, an event list with a shortcut, and a temporary-archive replay entry, each
 * laid out differently in portrait and landscape. Most UI changes are posted as string events to
 * one RxJava observer, emitted on the io scheduler and delivered on the main thread, where onNext
 * dispatches them to the matching layout or playback method. Shared state lives in public flags
 * such as paused, isVertical, talking, audioPlaying and controlsVisible, and in LiveData held by
 * the view model. onAttach creates the observer before any event is posted; onPause releases the
 * recorders and the player, and onResume starts them again.
 */
package tw.com.galmevel.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import privalin.com.tw.cameraview.CameraView;

import timber.log.Timber;

import tw.com.galmevel.view.HttpClient;
import tw.com.galmevel.view.PersistentCache;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.RehearsalAudioRecorder;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.adapter.EventListAdapter;
import tw.com.galmevel.view.doLocalCameraExplorerThread;
import tw.com.galmevel.view.doUpdateAudioListThread;
import tw.com.galmevel.view.doUpdateDeviceListThread;
import tw.com.galmevel.view.factory.DeviceViewModelFactory;
import tw.com.galmevel.view.runnable.CheckListStateRunnable;
import tw.com.galmevel.view.storage.DeviceInfoRepository;
import tw.com.galmevel.view.viewmodel.LiveViewFragmentViewModel;

/**
 * Acts as a java.util.Observer, as the list-state callback of a checker runnable, as the camera
 * view's callback and as the click listener for its own buttons, so the many empty overrides below
 * exist only to satisfy those interfaces.
 */
public class LiveViewFragment extends Fragment implements Observer, CheckListStateRunnable.ListStateCallback, CameraView.CameraViewCallback, View.OnClickListener {
    /**
     * Static, so every instance of this fragment shares it; playLive, stop and release on the
     * camera view all run inside it, which keeps a background stop or release from overlapping a
     * new play call.
     */
    public static final Object playerLock = new Object();

    public String deviceId;
    /**
     * Id of the audio clip tied to this device, read in onCreateView; null or empty means no clip
     * name is shown and stopTalking posts no name event.
     */
    public String audioId = null;

    public RequestQueue requestQueue;

    /**
     * True in portrait; set from the configuration in onCreateView and afterwards by
     * applyVerticalLayout, applyHorizontalLayout and updateDeviceData, and read by every layout
     * method to pick its branch.
     */
    public boolean isVertical;
    public boolean talkAvailable;
    public int screenWidth;
    public int screenHeight;

    public LiveViewFragmentViewModel viewModel;

    public double angleX;
    public double angleY;
    public double angleOffset;
    public boolean vrMode;

    /**
     * Cleared whenever playback is requested and set only by the startPlaying callback, so the
     * live badge stays hidden until the player reports that frames are running.
     */
    public boolean videoStarted;
    public boolean playingArchive;
    public boolean smartFastForward;
    public boolean talking;
    public boolean audioPlaying;
    /**
     * Read by layoutControllerButtons and updateAudioNameText; when false they force the buttons
     * and the clip name out of sight whatever the other flags say.
     */
    public boolean controlsVisible;
    public boolean audioNameShown;
    /**
     * Set while the event list scrolls; showActionButtons refuses to run until onScrollEnd clears
     * it.
     */
    public boolean scrolling;

    /**
     * Sends microphone audio to the camera; opened in startTalkRecorder and enabled only while the
     * mic button is held.
     */
    public RehearsalAudioRecorder talkRecorder = null;
    /**
     * Streams a downloaded audio clip to the camera; replaced for each clip and released when the
     * clip ends or the fragment pauses.
     */
    public RehearsalAudioRecorder audioRecorder = null;
    /**
     * PCM bytes still to be sent, shrunk by one chunk on each timer tick in downloadAndPlayAudio.
     */
    public byte[] audioBuffer = null;
    /**
     * Drives clip playback in fixed steps; cancelled before a new clip starts and when the buffer
     * runs out.
     */
    public Timer audioTimer;
    /**
     * Time in milliseconds at which the controls were last shown.
     */
    public long lastShowTime;

    public RecyclerView eventList;
    public EventListAdapter eventListAdapter;
    /**
     * Guards notifyDataSetChanged in updateEventData.
     */
    public final Object adapterLock = new Object();

    public RelativeLayout fragmentRoot;
    public CameraView cameraView;
    public RelativeLayout tempArchiveContainer;
    public ImageView tempArchiveIcon;
    public TextView tempArchiveText;
    public RelativeLayout audioNameContainer;
    public RelativeLayout controllerContainer;
    public ImageView captureButton;
    public ImageView micButton;
    public ImageView playButton;
    public TextView audioNameText;
    public ImageView talkingHint;
    public ImageView isLiveImage;

    public TextView shortcutTimeText;
    public ImageView eventShortcutImage;
    public boolean deviceActive;

    /**
     * Preview bitmap shown while the live stream connects; taken from the arguments or from the
     * persistent cache, and may be null.
     */
    public Bitmap snapshot;

    /**
     * Set in onPause and by onPageSelected for any page but the first; almost every UI method
     * returns early while it is true, so events that arrive late do nothing.
     */
    public boolean paused;

    /**
     * The one subscriber for every posted string event; built in onAttach by createEventObserver
     * and never disposed.
     */
    public io.reactivex.Observer<String> eventObserver;

    /**
     * Marks the controls visible and posts a relayout; it does nothing while paused, while the
     * device is inactive or while the list scrolls, so a tap during a scroll shows nothing until
     * onScrollEnd posts again.
     */
    public final void showActionButtons() {
        if (this.paused) {
            return;
        }

        if (!deviceActive)
            return;

        if (this.scrolling)
            return;

        this.controlsVisible = true;

        lastShowTime = Utility.GetCurrentTimestampInMS();

        // Both events go to the same observer in this order, so the buttons are laid out before
        // the clip name is updated.
        Observable.just("update_action_button", "show_audio_name")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Hides the controls in landscape only; a portrait call returns at once, so portrait controls
     * stay up once shown.
     */
    public final void hideActionButtons() {
        if (this.paused)
            return;

        if (this.isVertical)
            return;

        // While the user talks or a clip plays, the hide is put off and posted again three seconds
        // later, so it keeps retrying every three seconds until both flags are false.
        if (talking || audioPlaying) {
            Observable.just("hide_action_buttons")
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
            return;
        }

        this.controlsVisible = false;

        Observable.just("update_action_button", "show_audio_name")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Returns false so the touch is not consumed and the click listener on the shortcut still
     * fires.
     */
    public static boolean onShortcutTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Shows, in landscape, the event after the selected one as a thumbnail and a time label; with
     * the live selection of -1 that is index 0, and with event 2 selected it is index 3.
     */
    public void updateEventShortcut() {
        if (this.paused)
            return;

        // Leaves the views as they are until the view model has delivered a list; the getValue
        // calls on isLive and hasCR below assume those LiveData already hold values, as unboxing
        // null would throw.
        if (viewModel.getData().getValue() == null)
            return;

        Timber.d("UpdateEventShortcut: " + (isVertical ? "vertical" : "horizontal") + " islive: " + (viewModel.isLive().getValue() ? "isLive" : "isNotLive"));

        if (this.isVertical) {
            this.eventShortcutImage.setVisibility(View.GONE);
            this.shortcutTimeText.setVisibility(View.GONE);
        } else if (viewModel.isLive().getValue() && viewModel.hasCR().getValue()) {
            this.eventShortcutImage.setVisibility(View.GONE);
            this.shortcutTimeText.setVisibility(View.GONE);
        } else if (viewModel.getData().getValue() != null && viewModel.getData().getValue().size() > viewModel.getSelectEventId() + 1) {

            JSONObject event = viewModel.getData().getValue().get(viewModel.getSelectEventId() + 1);
            String imageId = event.optString("image", "");

            // An event with no image id still gets its time label below, only the thumbnail load
            // is skipped.
            if (!imageId.equals("")) {
                String snapshotUrl = GalmevelAPI.get_restful_api_url("devices/" + this.deviceId + "/archives/snapshot");
                // The archive id is appended with a leading ampersand, so the base URL is expected
                // to carry a query string already.
                snapshotUrl += String.format("&scope=CloudArchives&archive_id=%s", imageId);

                // Picasso delivers the bitmap later on the main thread; the image view is reached
                // through the fragment so the target holds no separate view reference.
                Picasso.get().load(snapshotUrl).into(new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Crops the largest centered square: for a 640 by 480 image s is 240, x is
                        // 80 and y is 0, giving a 480 by 480 square.
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // half the side of the centered square crop
                        int s = Math.min(w, h) / 2;
                        int x = w/2 - s;
                        int y = h/2 - s;

                        Bitmap sbitmap = Bitmap.createBitmap(bitmap, x, y, s*2, s*2);
                        // Rounds the square's corners with a 10 unit light gray border before
                        // display.
                        Bitmap rbitmap = Utility.getRoundedBorderBitmap(getContext(), sbitmap, 10, Color.LTGRAY);

                        getEventShortcutImage(LiveViewFragment.this).setImageBitmap(rbitmap);
                    }
                });
            }

            try {
                String timeText;
                String prevString = getString(R.string.Prev);

                // The fallback is not numeric, so an event with no timestamp throws here and the
                // catch below hides both shortcut views.
                long timestamp = Long.parseLong(event.optString("timestamp", "timestamp"));

                Long today_timestamp = Utility.GetTimestampToday();

                // Events after the start of today show only the clock time; older ones also show
                // month and day.
                if (timestamp > today_timestamp) {
                    timeText = Utility.get_formatted_text(timestamp, "HH:mm a");
                } else {
                    timeText = Utility.get_formatted_text(timestamp, "MM/dd HH:mm");
                }

                this.eventShortcutImage.setVisibility(View.VISIBLE);
                this.shortcutTimeText.setVisibility(View.VISIBLE);
                this.shortcutTimeText.setText(timeText);

                // Brought to the front last so the thumbnail sits above the time label and both
                // sit above the video.
                this.shortcutTimeText.bringToFront();
                this.eventShortcutImage.bringToFront();
            } catch (Exception e) {
                e.printStackTrace();
                this.eventShortcutImage.setVisibility(View.GONE);
                this.shortcutTimeText.setVisibility(View.GONE);
            }
        } else {
            this.eventShortcutImage.setVisibility(View.GONE);
            this.shortcutTimeText.setVisibility(View.GONE);
        }
    }

    public final void showAudioName() {
        this.audioNameShown = true;

        Observable.just("update_audio_name_text")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Receives the temporary archive time from LiveData; an empty string hides the whole entry,
     * and a value that is not a number only logs and leaves the text unchanged.
     */
    private void updateTempArchiveText(String timeText) {
        try {
            if (timeText.isEmpty()) {
                this.tempArchiveContainer.setVisibility(View.GONE);
                return;
            } else {
                this.tempArchiveContainer.setVisibility(View.VISIBLE);
            }

            long time = Long.parseLong(timeText);
            String formatted_time = Utility.get_formatted_text(time, "HH:mm a");

            // Portrait inserts the time into a sentence template from resources, landscape shows
            // the bare time.
            if (isVertical) {
                this.tempArchiveText.setText(String.format(getString(R.string.temp_archive_description), formatted_time));
            } else {
                this.tempArchiveText.setText(formatted_time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installed on the controller container so touches between its buttons do not reach the camera
     * view below.
     */
    public static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * In live view the mic acts as push-to-talk: press starts sending audio, release stops it.
     */
    private boolean onMicTouch(View v, MotionEvent event) {
        if (viewModel.isLive().getValue()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
                startTalking();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                stopTalking();
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                onClickFFButton();
            }
            stopTalking();
        }

        // Always consumes the touch so down and up events keep reaching this listener.
        return true;
    }

    /**
     * Positions and shows the capture, mic and play buttons for the current orientation and mode,
     * then asks for a shortcut refresh.
     */
    public final void layoutControllerButtons() {
        if (this.paused)
            return;

        if (getContext() == null) {
            return;
        }

        // Only controller_width, bordered_button_size, button_border and shortcut_icon_margin are
        // used below; button_border is half the 64 dp width, so portrait buttons are 32 dp square.
        int controller_width = Utility.GetDP(getContext(), 64);
        int bordered_button_size = Utility.GetDP(getContext(), 48);
        int button_size = Utility.GetDP(getContext(), 36);
        int button_border = controller_width / 2;
        int shortcut_height = Utility.GetDP(getContext(), 24);
        int shortcut_margin = Utility.GetDP(getContext(), 16);
        int shortcut_icon_margin = Utility.GetDP(getContext(), 8);
        int layout_padding = Utility.GetDP(getContext(), 6);
        int icon_padding = Utility.GetDP(getContext(), 4);

        if (this.isVertical) {
            // Portrait: a white bar 48 dp high across the bottom, with the mic in the center and
            // play to its right.
            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bordered_button_size);
            containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            controllerContainer.setBackgroundColor(Color.WHITE);
            controllerContainer.setLayoutParams(containerLayoutParams);

            RelativeLayout.LayoutParams micLayoutParams = new RelativeLayout.LayoutParams(button_border, button_border);
            micLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            micLayoutParams.setMargins(bordered_button_size, 0, bordered_button_size, 0);

            micButton.setLayoutParams(micLayoutParams);

            RelativeLayout.LayoutParams playLayoutParams = new RelativeLayout.LayoutParams(button_border, button_border);
            playLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            playLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.liveview_mic_button);
            playButton.setLayoutParams(playLayoutParams);

            RelativeLayout.LayoutParams snapshotLayoutParams = new RelativeLayout.LayoutParams(button_border, button_border);
            // Without talk support the mic and play buttons are removed later, so the capture
            // button is centered on its own instead of sitting left of the mic.
            if (talkAvailable) {
                snapshotLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                snapshotLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.liveview_mic_button);
            } else {
                snapshotLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                snapshotLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            captureButton.setLayoutParams(snapshotLayoutParams);
        } else {
            // Landscape: a transparent 64 dp column on the right edge, play in the middle, mic
            // below it and capture below the mic.
            RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(controller_width, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerLayoutParams.rightMargin = shortcut_icon_margin;
            containerLayoutParams.bottomMargin = button_border;
            controllerContainer.setLayoutParams(containerLayoutParams);
            controllerContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            RelativeLayout.LayoutParams playLayoutParams = new RelativeLayout.LayoutParams(bordered_button_size, bordered_button_size);
            playLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playLayoutParams.setMargins(0, shortcut_icon_margin, 0, shortcut_icon_margin);
            playButton.setLayoutParams(playLayoutParams);

            RelativeLayout.LayoutParams micLayoutParams = new RelativeLayout.LayoutParams(bordered_button_size, bordered_button_size);
            micLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            micLayoutParams.addRule(RelativeLayout.BELOW, R.id.liveview_play_button);
            micLayoutParams.setMargins(0, shortcut_icon_margin, 0, shortcut_icon_margin);

            micButton.setLayoutParams(micLayoutParams);

            RelativeLayout.LayoutParams snapshotLayoutParams = new RelativeLayout.LayoutParams(bordered_button_size, bordered_button_size);
            // Capture only goes below the mic when the mic is shown, that is, live with talk
            // support; otherwise it is centered in the column.
            if (viewModel.isLive().getValue()) {
                if (talkAvailable) {
                    snapshotLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    snapshotLayoutParams.addRule(RelativeLayout.BELOW, R.id.liveview_mic_button);
                    snapshotLayoutParams.setMargins(0, shortcut_icon_margin, 0, shortcut_icon_margin);
                } else {
                    snapshotLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    snapshotLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                }
            } else {
                snapshotLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                snapshotLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            captureButton.setLayoutParams(snapshotLayoutParams);
        }

        // Visibility pass: each mode first sets icons and visibility, then the two checks after it
        // may hide more.
        if (this.isVertical) {
            if (viewModel.isLive().getValue()) {
                this.controllerContainer.setVisibility(View.VISIBLE);
                captureButton.setImageResource(R.drawable.ic_camera);
                this.captureButton.setVisibility(View.VISIBLE);
                this.micButton.setImageResource(R.drawable.ic_mic);
                this.micButton.setVisibility(View.VISIBLE);
                this.playButton.setImageResource(R.drawable.ic_music);
                this.playButton.setVisibility(View.VISIBLE);
                controllerContainer.bringToFront();
            } else {
                this.controllerContainer.setVisibility(View.INVISIBLE);
                this.captureButton.setVisibility(View.INVISIBLE);
                this.micButton.setVisibility(View.INVISIBLE);
                this.playButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (viewModel.isLive().getValue()) {
                this.controllerContainer.setVisibility(View.VISIBLE);
                captureButton.setImageResource(R.drawable.ic_camera_bg);
                this.captureButton.setVisibility(View.VISIBLE);
                this.micButton.setImageResource(R.drawable.ic_mic_bg);
                this.micButton.setVisibility(View.VISIBLE);
                this.playButton.setImageResource(R.drawable.ic_music_bg);
                this.playButton.setVisibility(View.VISIBLE);
                this.controllerContainer.bringToFront();
            } else {
                this.controllerContainer.setVisibility(View.VISIBLE);
                // In landscape archive playback the capture button shows a download icon, and
                // onClick sends download_er_file instead of capture_image.
                captureButton.setImageResource(R.drawable.ic_download);
                // A temporary archive cannot be downloaded this way, so the button is hidden for
                // it.
                if (viewModel.isTempArchive().getValue()) {
                    this.captureButton.setVisibility(View.INVISIBLE);
                } else {
                    this.captureButton.setVisibility(View.VISIBLE);
                }
                this.micButton.setVisibility(View.INVISIBLE);
                this.playButton.setVisibility(View.INVISIBLE);
                this.controllerContainer.bringToFront();
            }
        }

        // GONE rather than INVISIBLE, so the removed buttons take no space in the layout.
        if (!talkAvailable) {
            this.micButton.setVisibility(View.GONE);
            this.playButton.setVisibility(View.GONE);
        }

        // Applied last so hidden controls win over every earlier choice.
        if (!controlsVisible) {
            this.controllerContainer.setVisibility(View.INVISIBLE);
            this.captureButton.setVisibility(View.INVISIBLE);
            this.micButton.setVisibility(View.INVISIBLE);
            this.playButton.setVisibility(View.INVISIBLE);
        }

        Observable.just("update_event_shortcut")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Places the live or non-live badge; it stays hidden until startPlaying has set videoStarted.
     */
    public final void layoutIsLiveImage() {
        if (this.paused)
            return;

        if (getContext() == null) {
            return;
        }

        if (!videoStarted) {
            this.isLiveImage.setVisibility(View.GONE);
            return;
        }

        // Of these sizes only margin, islive_width, islive_height, islive_margin_right,
        // islive_margin_top and islive_padding are used below.
        int status_view_width = Utility.GetDP(getContext(), 32);
        int status_view_height = Utility.GetDP(getContext(), 96);
        int layout_padding = Utility.GetDP(getContext(), 6);
        int margin = Utility.GetDP(getContext(), 8);
        int shortcut_margin = Utility.GetDP(getContext(), 16);
        int islive_width = Utility.GetDP(getContext(), 72);
        int islive_height = Utility.GetDP(getContext(), 36);
        int islive_margin_right = shortcut_margin;
        int islive_margin_top = Utility.GetDP(getContext(), 30);
        int islive_padding = Utility.GetDP(getContext(), 4);

        if (this.isVertical) {
            // Portrait live view pins a 72 by 36 dp badge to the bottom left of the camera view;
            // the icon depends on whether the device has the CR flag.
            if (viewModel.isLive().getValue()) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(islive_width, islive_height);
                this.isLiveImage.setScaleType(ImageView.ScaleType.FIT_XY);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.live_camera_view);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                this.isLiveImage.setLayoutParams(layoutParams);
                this.isLiveImage.setPadding(islive_padding, 0, 0, 0);

                if (viewModel.hasCR().getValue()) {
                    this.isLiveImage.setImageResource(R.drawable.ic_live_2);
                } else {
                    this.isLiveImage.setImageResource(R.drawable.ic_blue_live);
                }
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(islive_width, islive_height);
                this.isLiveImage.setScaleType(ImageView.ScaleType.FIT_XY);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.bottomMargin = margin;
                this.isLiveImage.setLayoutParams(layoutParams);
                this.isLiveImage.setImageResource(R.drawable.ic_nonlive);

                // Outside live view the controls are hidden again three seconds after the badge is
                // laid out.
                Observable.just("hide_action_buttons")
                        .delay(3, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        } else {
            // Landscape pins the badge to the top right, 16 dp from the right and 30 dp from the
            // top.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(islive_width, islive_height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.rightMargin = islive_margin_right;
            layoutParams.topMargin = islive_margin_top;
            this.isLiveImage.setLayoutParams(layoutParams);

            if (viewModel.isLive().getValue()) {
                this.isLiveImage.setImageResource(R.drawable.ic_live);
            } else {
                this.isLiveImage.setImageResource(R.drawable.ic_nonlive);

                Observable.just("hide_action_buttons")
                        .delay(3, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        }

        this.isLiveImage.setVisibility(View.VISIBLE);
        this.isLiveImage.bringToFront();
    }

    /**
     * Starts clip playback on a new thread because the download inside it blocks; it is ignored
     * while a clip is already playing.
     */
    public void _onClickAudioName() {
        if (this.paused)
            return;

        if (audioPlaying) {
            return;
        }

        Amplitude.getInstance().logEvent("Start_PlayingAudio");

        Runnable runnable = this::startAudioPlayback;
        new Thread(runnable).start();
    }

    /**
     * Shows the talking hint while the mic is held and removes it otherwise.
     */
    public final void updateTalkingHint() {
        if (this.paused)
            return;

        if (talking) {
            talkingHint.setVisibility(View.VISIBLE);
        } else {
            talkingHint.setVisibility(View.GONE);
        }
    }

    public final void showAudioNameText() {
        this.audioNameText.setVisibility(View.VISIBLE);
    }

    public final void hideAudioNameText() {
        this.audioNameText.setVisibility(View.INVISIBLE);
    }


    /**
     * Runs when the clip ends: restyles the clip name, shows the controls, and in landscape hides
     * them again three seconds later.
     */
    public final void stopAudio() {
        Observable.just("update_audio_name_text")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("show_action_buttons")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        if (!isVertical) {
            Observable.just("hide_action_buttons")
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }
    }

    /**
     * Looks up the device's audio id again instead of using the audioId field, then downloads and
     * plays it on the calling thread.
     */
    private void startAudioPlayback() {
        String id = doUpdateDeviceListThread.get_audio_id(this.deviceId);
        downloadAndPlayAudio(id);
    }

    /**
     * Lays out the clip name and the talking hint for the current orientation and colors the name
     * by whether a clip is playing.
     */
    public final void updateAudioNameText() {
        if (this.paused)
            return;

        if(getContext() == null) {
            return;
        }

        // In portrait the name is 72 dp wide and 32 dp tall with a right margin of 64 minus 8,
        // that is 56 dp; in landscape the panel is 96 dp wide with a 20 dp right margin.
        int icon_size = Utility.GetDP(getContext(), 48);
        int double_button_size = Utility.GetDP(getContext(), 36) * 2;
        int button_border = Utility.GetDP(getContext(), 4);
        int shortcut_icon_margin = Utility.GetDP(getContext(), 8);
        int audioname_height = Utility.GetDP(getContext(), 40);
        int audioname_margin = button_border * 5;
        int shortcut_margin = Utility.GetDP(getContext(), 16);
        int shortcut_height = Utility.GetDP(getContext(), 32);
        int audioname_width = Utility.GetDP(getContext(), 64);
        int panel_width = Utility.GetDP(getContext(), 96);
        int talkinghint_width = Utility.GetDP(getContext(), 144);

        if (this.isVertical) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, shortcut_height);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.liveview_controller_container);
            layoutParams.bottomMargin = button_border;
            audioNameContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams audioNameLayoutParams = new RelativeLayout.LayoutParams(double_button_size, shortcut_height);
            audioNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            audioNameLayoutParams.rightMargin = audioname_width - button_border * 2;
            audioNameLayoutParams.bottomMargin = button_border;
            audioNameText.setBackground(Utility.getCornerBackground(this.getContext(), Color.WHITE, button_border/2, Color.WHITE));
            audioNameText.setTextSize(14);
            audioNameText.setMaxLines(1);
            audioNameText.setEllipsize(TextUtils.TruncateAt.END);
            audioNameText.setLayoutParams(audioNameLayoutParams);

            RelativeLayout.LayoutParams talkingHintLayotuParams = new RelativeLayout.LayoutParams(panel_width, shortcut_height);
            talkingHintLayotuParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            talkingHintLayotuParams.bottomMargin = button_border;
            talkingHint.setLayoutParams(talkingHintLayotuParams);

            this.audioNameContainer.setVisibility(View.VISIBLE);
            // The name shows only in live view when the device has an audio id and that id maps to
            // a non-empty name; otherwise the text view is removed.
            if (this.audioId != null && !this.audioId.equals("") && viewModel.isLive().getValue()) {
                String audioNameString = doUpdateAudioListThread.get_audio_name(this.audioId);
                if (audioNameString != null && !audioNameString.equals("")) {
                    this.audioNameText.setVisibility(View.VISIBLE);
                    this.audioNameText.setText(audioNameString);
                }
            } else {
                this.audioNameText.setVisibility(View.GONE);
            }
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(panel_width, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.rightMargin = audioname_margin;
            layoutParams.bottomMargin = shortcut_height;
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.liveview_controller_container);
            audioNameContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams audioNameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, audioname_height);
            audioNameLayoutParams.setMargins(0, shortcut_icon_margin, 0, shortcut_icon_margin);
            audioNameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            audioNameText.setBackground(Utility.getCornerBackground(this.getContext(), this.getResources().getColor(R.color.lightest_grey), button_border/2, Color.WHITE));
            audioNameText.setTextSize(14);
            audioNameText.setMaxLines(1);
            audioNameText.setEllipsize(TextUtils.TruncateAt.END);
            audioNameText.setLayoutParams(audioNameLayoutParams);

            RelativeLayout.LayoutParams talkingHintLayotuParams = new RelativeLayout.LayoutParams(talkinghint_width, audioname_height);
            talkingHintLayotuParams.addRule(RelativeLayout.BELOW, R.id.liveview_audioname_text);
            talkingHintLayotuParams.setMargins(0, button_border+ shortcut_icon_margin, 0, shortcut_icon_margin);

            talkingHint.setLayoutParams(talkingHintLayotuParams);

            this.audioNameContainer.setVisibility(View.VISIBLE);
            this.audioNameContainer.bringToFront();
            if (this.audioId != null && !this.audioId.equals("") && viewModel.isLive().getValue()) {
                String audioNameString = doUpdateAudioListThread.get_audio_name(this.audioId);
                if (audioNameString != null && !audioNameString.equals("")) {
                    this.audioNameText.setVisibility(View.VISIBLE);
                    this.audioNameText.setText(audioNameString);
                }
            } else {
                this.audioNameText.setVisibility(View.GONE);
            }
        }

        // A playing clip is shown as white text on a blue background, an idle clip as blue text on
        // white in portrait or light grey in landscape.
        if (audioPlaying) {
            this.audioNameText.setBackground(Utility.getCornerBackground(this.getContext(), getResources().getColor(R.color.galmevel_blue), Utility.GetDP(getContext(), 2), Color.WHITE));
            this.audioNameText.setTextColor(Color.WHITE);
        } else {
            this.audioNameText.setBackground(Utility.getCornerBackground(this.getContext(), isVertical ? Color.WHITE : getResources().getColor(R.color.lightest_grey), Utility.GetDP(getContext(), 2), Color.WHITE));
            this.audioNameText.setTextColor(getResources().getColor(R.color.galmevel_blue));
        }

        // Hidden controls also hide the clip name, whatever was chosen above.
        if (!this.controlsVisible)
            this.audioNameText.setVisibility(View.GONE);
    }

    /**
     * Asks the view model to refresh the temporary-archive icon and time, then lays the entry out
     * below the video in portrait or at the bottom left in landscape.
     */
    public final void updateTempArchive() {
        if (this.paused)
            return;

        viewModel.refreshTempArchiveIcon();
        viewModel.refreahTempArchiveTime();

        if (this.isVertical) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(getContext(), 48));
            layoutParams.addRule(RelativeLayout.BELOW, R.id.live_camera_view);
            this.tempArchiveContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams t0IL = new RelativeLayout.LayoutParams(Utility.GetDP(getContext(), 32), Utility.GetDP(getContext(), 32));
            // These margins go through GetPX while the sizes use GetDP, so the two helpers decide
            // how these numbers are scaled.
            t0IL.setMargins(Utility.GetPX(getContext(), 112), Utility.GetPX(getContext(), 8), 0, Utility.GetPX(getContext(), 8));
            this.tempArchiveIcon.setLayoutParams(t0IL);
            this.tempArchiveIcon.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams t1IL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            t1IL.setMargins(Utility.GetDP(getContext(), 8), 0, 0, 0);
            t1IL.addRule(RelativeLayout.END_OF, this.tempArchiveIcon.getId());
            t1IL.addRule(RelativeLayout.CENTER_VERTICAL);
            this.tempArchiveText.setLayoutParams(t1IL);
            this.tempArchiveText.setTextSize(12);
            this.tempArchiveText.setVisibility(View.VISIBLE);

            tempArchiveContainer.bringToFront();
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utility.GetDP(getContext(), 48));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(Utility.GetDP(getContext(), 12), 0, 0, Utility.GetDP(getContext(), 100));
            this.tempArchiveContainer.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams t0IL = new RelativeLayout.LayoutParams(Utility.GetDP(getContext(), 48), Utility.GetDP(getContext(), 48));
            t0IL.setMargins(0, 0, 0, 0);
            this.tempArchiveIcon.setLayoutParams(t0IL);

            RelativeLayout.LayoutParams t1IL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            t1IL.setMargins(Utility.GetDP(getContext(), 8), 0, 0, 0);
            t1IL.addRule(RelativeLayout.RIGHT_OF, this.tempArchiveIcon.getId());
            t1IL.addRule(RelativeLayout.CENTER_VERTICAL);
            this.tempArchiveText.setLayoutParams(t1IL);
            this.tempArchiveText.setTextSize(16);

            // In landscape the icon and text are shown only in live view; portrait always shows
            // them.
            if (viewModel.isLive().getValue()) {
                this.tempArchiveIcon.setVisibility(View.VISIBLE);
                this.tempArchiveText.setVisibility(View.VISIBLE);
            } else {
                this.tempArchiveIcon.setVisibility(View.GONE);
                this.tempArchiveText.setVisibility(View.GONE);
            }

            this.tempArchiveContainer.bringToFront();
        }
    }

    /**
     * Each change of the live flag only refreshes the shortcut; other updates are posted by the
     * callers that change the flag.
     */
    private void onIsLiveChanged(Boolean islive) {
        Observable.just("update_event_shortcut")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * A temporary archive that is playing gets grey icon and text; otherwise the entry is yellow,
     * with an icon and text color that match the portrait or landscape background.
     */
    private void onTempArchiveChanged(Boolean temparchive) {
        if (temparchive) {
            this.tempArchiveIcon.setImageResource(R.drawable.ic_replay_grey);
            this.tempArchiveText.setTextColor(getResources().getColor(R.color.text_lighter_grey));
        } else {
            if (isVertical) {
                this.tempArchiveIcon.setImageResource(R.drawable.ic_replay_yellow);
                this.tempArchiveText.setTextColor(getResources().getColor(R.color.text_orange));
            } else {
                this.tempArchiveIcon.setImageResource(R.drawable.ic_replay_yellow_bg);
                this.tempArchiveText.setTextColor(getResources().getColor(R.color.white));
            }
        }
        Observable.just("update_event_shortcut")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Shows the temporary-archive entry only for devices with the CR flag, then refreshes the
     * shortcut, which hides itself for those devices in live view.
     */
    private void onHasCRChanged(Boolean has_cr) {
        if(has_cr) {
            tempArchiveContainer.setVisibility(View.VISIBLE);
        } else {
            tempArchiveContainer.setVisibility(View.GONE);
        }

        Observable.just("update_event_shortcut")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Mutes the music stream so the phone's own playback is not picked up, enables the talk
     * recorder, then shows the hint and hides the clip name.
     */
    public void startTalking() {
        Log.d("!!", "!! onPressTalkButton");
        talking = true;
        // Each step has its own try so a missing context or a null recorder does not stop the
        // later steps or the UI update.
        try {
            AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            Amplitude.getInstance().logEvent("Start_PushToTalk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            talkRecorder.setEnable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Observable.just("update_talking_hint", "hide_audio_name_textview")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
        Amplitude.getInstance().logEvent("Start_PushToTalk");
    }

    /**
     * Reverses startTalking: clears the flag, brings back the clip name if there is one, hides the
     * hint, unmutes music and disables the recorder.
     */
    public void stopTalking() {
        Log.d("!!", "!! onReleaseTalkButton");
        talking = false;

        if(audioId != null && !audioId.equals("") && viewModel.isLive().getValue()) {
            String audioNameString = doUpdateAudioListThread.get_audio_name(audioId);
            if(audioNameString != null && !audioNameString.equals("")) {
                Observable.just("show_audio_name_textview")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        }

        Observable.just("update_talking_hint")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
        try {
            AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            Amplitude.getInstance().logEvent("Stop_PushToTalk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            talkRecorder.setEnable(false);
            Amplitude.getInstance().logEvent("Stop_PushToTalk");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera view callback once video is running; only now can the live badge become visible.
     */
    @Override
    public void startPlaying() {
        this.videoStarted = true;
        Observable.just("update_islive_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Stops and releases the talk recorder; the field is cleared only if both calls succeed, and
     * an exception leaves it set.
     */
    public void releaseTalkRecorder() {
        if (talkRecorder == null)
            return;

        try {
            talkRecorder.stop();
            talkRecorder.release();
            talkRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the clip recorder before stopping and releasing it; as above, the field is cleared
     * only on success.
     */
    public void releaseAudioRecorder() {
        if (audioRecorder == null)
            return;

        try {
            audioRecorder.setEnable(false);
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches device info asynchronously, then opens the talk recorder; the callback may run long
     * after this method returns.
     */
    public void startTalkRecorder() {
        try {
            DeviceInfoRepository.getInstance().getDeviceInfo(deviceId, new DeviceInfoRepository.DeviceInfoCallback() {
                @Override
                public void onDataReceived(JSONObject deviceInfo) {
                    // Defaults used when the info lacks fields: an empty host and the loopback
                    // address as target.
                    String webrtc_hostname = "";
                    String targetAddress = "127.0.0.1";
                    String device_mac = "";

                    try {
                        webrtc_hostname = deviceInfo.getString("host");
                        device_mac = deviceInfo.getString("mac");
                        String ip = doLocalCameraExplorerThread.query_ip(device_mac);

                        // If the camera is found on the local network by its MAC, audio goes
                        // straight to its IP and the host is switched to loopback; otherwise the
                        // remote host from the info is used.
                        if (ip != null) {
                            targetAddress = ip;
                            webrtc_hostname = "127.0.0.1";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A reply that arrives after onPause would leave the microphone open.
                    if (paused) {
                        return;
                    }

                    // Any recorder still open is released first so only one talk stream exists at
                    // a time.
                    if (talkRecorder != null) {
                        releaseTalkRecorder();
                    }

                    try {
                        // Opened and started but left disabled; startTalking enables it while the
                        // mic is pressed.
                        talkRecorder = new RehearsalAudioRecorder(1, 8000, 2, 2, webrtc_hostname, targetAddress, device_mac, false);
                        talkRecorder.prepare();
                        talkRecorder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same address selection as startTalkRecorder, but it builds the clip recorder with the
     * three-argument constructor and enables it at once so fed audio is sent.
     */
    public void startAudioRecorder() {
        DeviceInfoRepository.getInstance().getDeviceInfo(deviceId, new DeviceInfoRepository.DeviceInfoCallback() {
            @Override
            public void onDataReceived(JSONObject deviceInfo) {
                String webrtc_hostname = "";
                String targetAddress = "127.0.0.1";
                String device_mac = "";

                try {
                    webrtc_hostname = deviceInfo.getString("host");
                    device_mac = deviceInfo.getString("mac");
                    String ip = doLocalCameraExplorerThread.query_ip(device_mac);

                    if (ip != null) {
                        targetAddress = ip;
                        webrtc_hostname = "127.0.0.1";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Replaces any previous clip recorder so two clips never stream together.
                if (audioRecorder != null) {
                    releaseAudioRecorder();
                }

                try {
                    audioRecorder = new RehearsalAudioRecorder(webrtc_hostname, targetAddress, device_mac);
                    audioRecorder.prepare();
                    audioRecorder.start();
                    audioRecorder.setEnable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Switches the view model to live, hides the badge until the player reports frames, shows the
     * cached snapshot and starts the live stream; an inactive device only gets the placeholder
     * through initCamera.
     */
    public final void goLive() {
        if (this.paused)
            return;

        if (!this.deviceActive) {
            initCamera();
            return;
        }

        videoStarted = false;
        viewModel.setIsLive(true);
        viewModel.setIsTempArchive(false);
        this.isLiveImage.setVisibility(View.GONE);

        // In portrait the controls are shown now and once more three seconds later, covering hides
        // posted in the meantime.
        if (isVertical) {
            Observable.just("show_action_buttons")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
            Observable.just("show_action_buttons")
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }

        Observable.just("update_action_button", "show_audio_name")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        cameraView.setPreviewImage(snapshot);
        cameraView.showPreviewImage();
        cameraView.disableNextVideoButton();
        // Held so the live start cannot overlap a stop or release running on another thread.
        synchronized (playerLock) {
            cameraView.playLive(UserData.get_api_key(), this.deviceId);
        }

        // The live view selects no event; -1 also makes the shortcut show event 0.
        viewModel.setSelectedEventId(-1);
        eventListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the archive download URL and plays it; smart_ff is 1 only when smartFastForward is on
     * and the event matches the CR pointer rule, so an event without that rule always gets 0.
     */
    public final void playArchive(JSONObject event, boolean fast_forward) {
        String archiveId = event.optString("video", "");
        boolean has_cr = Utility.isCRPointerRule(event);
        String video = GalmevelAPI.get_restful_api_url("devices/" + this.deviceId + "/archives/download");
        video += String.format("&scope=CloudArchives&archive_id=%s&smart_ff=%s", archiveId,
                smartFastForward && has_cr ? "1" : "0");

        videoStarted = false;
        playingArchive = false;
        viewModel.setIsLive(false);

        // A temporary-archive event clears the list selection so no row is highlighted.
        if (event.optString("key").equals("temp_archive")) {
            viewModel.setIsTempArchive(true);
            viewModel.getSelectEventId();
            viewModel.setSelectedEventId(-1);
            eventListAdapter.notifyDataSetChanged();
        } else {
            viewModel.setIsTempArchive(false);
        }

        // The flag is passed to the camera view inverted: fast_forward true gives false as the
        // third argument.
        if(fast_forward) {
            cameraView.playArchive(UserData.get_api_key(), video, false);
        } else {
            cameraView.playArchive(UserData.get_api_key(), video, true);
        }
        // The event timestamp becomes the playback time offset; a missing timestamp falls back to
        // 0.
        cameraView.setTimeOffset(Integer.parseInt(event.optString("timestamp", "0")));
        cameraView.bringToFront();

        Observable.just("update_islive_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("update_action_button", "show_audio_name")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Amplitude.getInstance().logEvent("Play_ER_Archive");
    }

    /**
     * Replays the event at the selected index; the index is not range-checked here, so callers
     * must have set a valid one.
     */
    public final void playCurrentEvent() {
        if (this.paused) {
            return;
        }

        if (viewModel.getData().getValue() == null) {
            return;
        }

        JSONObject event = viewModel.getData().getValue().get(viewModel.getSelectEventId());

        playArchive(event, smartFastForward);
    }

    /**
     * Moves to the next higher index, which the toast resource calls the earliest end; with 5
     * events and index 4 selected the toast is shown instead.
     */
    public final void playPreviousEvent() {
        if (this.paused) {
            return;
        }

        if (viewModel.getData().getValue() == null) {
            return;
        }

        if (viewModel.getSelectEventId() + 1 < viewModel.getData().getValue().size()) {
            viewModel.setSelectedEventId(viewModel.getSelectEventId() + 1);
            cameraView.hidePlayButton();
            Observable.just("play_event_video")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        } else {
            Toast.makeText(getContext(), getString(R.string.EarliestEvent), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Moves to the next lower index; from index 0 it shows the latest-event toast.
     */
    public final void playNextEvent() {
        if (this.paused) {
            return;
        }

        if (viewModel.getSelectEventId() - 1 >= 0) {
            viewModel.setSelectedEventId(viewModel.getSelectEventId() - 1);
            cameraView.hidePlayButton();
            Observable.just("play_event_video")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        } else {
            Toast.makeText(getContext(), getString(R.string.LatestEvent), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread: downloads the clip, opens a recorder to carry it to the camera,
     * then feeds it in timed chunks; an empty id or failed download returns with no state changed.
     */
    public void downloadAndPlayAudio(String audioId) {
        if (audioId == null || audioId.equals(""))
            return;

        String downloadAudioPath = GalmevelAPI.get_restful_api_url("audios/" + audioId + "/download");
        // Blocking GET with timeouts of 5000 and 30000, whose result is cast to a byte array.
        byte [] downloadedAudioData = (byte []) HttpClient.HTTPGet(downloadAudioPath, 5000, 30000, new byte[1]);
        if (downloadedAudioData == null) {
            return;
        }

        // skip the 44-byte WAV header
        audioBuffer = Arrays.copyOfRange(downloadedAudioData, 44, downloadedAudioData.length);

        try {
            // Stops any clip that is still being fed before the new one starts.
            this.audioPlaying = false;

            if (audioTimer != null) {
                audioTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts asynchronously, so the first ticks may find audioRecorder still null or still the
        // old one; chunks are only fed when it is non-null.
        this.startAudioRecorder();

        audioTimer = new Timer();
        final int duration = doUpdateAudioListThread.get_audio_duration(audioId);
        // Start time in whole units of GetCurrentTimestamp; the elapsed time below divides it into
        // minutes and seconds, so 75 elapsed gives 01:15.
        final long START_TIME = Utility.GetCurrentTimestamp();
        audioPlaying = true;

        Observable.just("update_audio_name_text")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        audioTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int elapsedSeconds = (int) (Utility.GetCurrentTimestamp() - START_TIME);
                    int elapsedMinutes = elapsedSeconds / 60;
                    elapsedSeconds = elapsedSeconds % 60;
                    String position = String.format("%02d:%02d", elapsedMinutes, elapsedSeconds);

                    // The total time string is built from the clip duration but, like the
                    // position, is not used outside this tick.
                    elapsedSeconds = duration;
                    elapsedMinutes = elapsedSeconds / 60;
                    elapsedSeconds = elapsedSeconds % 50;
                    String total = String.format("%02d:%02d", elapsedMinutes, elapsedSeconds);

                    String status = String.format("%s (%s)", position, total);

                    // Less than one full chunk left ends the clip: the remaining bytes are
                    // dropped, the recorder is released and the UI is told to stop.
                    if (audioBuffer.length < 2 * 1280) {
                        releaseAudioRecorder();
                        audioPlaying = false;

                        Observable.just("stop_audio")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(eventObserver);

                        audioTimer.cancel();
                        audioTimer = null;
                        return;
                    }

                    // Takes 2560 bytes per tick; at one tick every 160 ms that is 16000 bytes per
                    // second, so a 160000-byte buffer lasts about ten seconds.
                    byte[] audio_buffer = Arrays.copyOfRange(audioBuffer, 0, 2 * 1280);
                    audioBuffer = Arrays.copyOfRange(audioBuffer, 2 * 1280, audioBuffer.length);

                    if (audioRecorder != null) {
                        audioRecorder.feed_audio_data(audio_buffer);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 160);
    }

    /**
     * Stops playback under the shared player lock.
     */
    private void stopCamera() {
        synchronized (playerLock) {
            this.cameraView.stop();
        }
    }

    /**
     * Stops on a new thread so the caller, which may be the main thread, does not wait on the lock
     * or the player.
     */
    public final void stopCameraInBackground() {
        if (this.cameraView != null) {
            new Thread(this::stopCamera).start();
        }
    }

    @Override
    public void onStayInPosition(int pos) {
    }

    @Override
    public void onSelectPosition(int pos) {
    }

    @Override
    public void onDisSelectPosition(int pos) {
    }

    @Override
    public void onScroll() {
    }

    /**
     * Hides controls as soon as the list starts to scroll; in portrait the hide itself returns
     * early.
     */
    @Override
    public void onScrollStart() {
        scrolling = true;

        Observable.just("hide_action_buttons")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Re-shows the controls three seconds after scrolling stops.
     */
    @Override
    public void onScrollEnd() {
        scrolling = false;

        Observable.just("show_action_buttons")
                .delay(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    @Override
    public void onScrollToTop() {
    }

    @Override
    public void onClickFullscreenButton() {
        // callback is set only in onAttach when the context implements the callback interface;
        // otherwise it is null here.
        callback.onClickFullScreen(this.isVertical);
    }

    /**
     * A tap on the video shows the controls, and in landscape hides them again after three
     * seconds.
     */
    @Override
    public void onClickCameraView() {
        Observable.just("show_action_buttons")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        if (!this.isVertical) {
            Observable.just("hide_action_buttons")
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }
    }

    /**
     * Sets paused before releasing anything, so callbacks that arrive later see it and do nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;

        try {
            releaseTalkRecorder();
            releaseAudioRecorder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The camera release waits on the shared lock, so it runs on its own thread to keep
        // onPause quick.
        Runnable runnable = this::releaseCamera;
        new Thread(runnable).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;

        // Started here so push-to-talk is ready; onPause releases it.
        if (talkRecorder == null) {
            startTalkRecorder();
        }

        // Live start goes through the event observer so it runs on the main thread after onResume
        // returns.
        if (deviceActive)
            Observable.just("go_live")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        else {
            initCamera();
        }

        // The layout follows the stored isVertical, not the current configuration.
        if (this.isVertical) {
            applyVerticalLayout();
        } else {
            applyHorizontalLayout();
        }
    }

    /**
     * Picks the layout from the new orientation; any orientation other than portrait gets the
     * landscape layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyVerticalLayout();
        } else {
            applyHorizontalLayout();
        }
    }

    /**
     * Switches to the portrait layout: forces width below height, fits the video to the width,
     * posts the relayouts and shows the event list.
     */
    public final void applyVerticalLayout() {
        if (this.paused)
            return;

        this.isVertical = true;

        Timber.d("set vertical %d %d", this.screenWidth, this.screenHeight);
        // The stored size may still be landscape, for example 1920 by 1080, which becomes 1080 by
        // 1920.
        if (this.screenWidth > this.screenHeight) {
            int temp = this.screenHeight;
            this.screenHeight = this.screenWidth;
            this.screenWidth = temp;
        }
        cameraView.fitWidth(screenWidth, screenHeight);

        Observable.just("update_action_button", "show_audio_name")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("update_islive_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("update_event_shortcut")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("update_temp_archive")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        this.eventList.setVisibility(View.VISIBLE);

        // Controls are shown in portrait only during live view.
        if (viewModel.isLive().getValue()) {
            Observable.just("show_action_buttons")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        }

        Observable.just("update_islive_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Switches to the landscape layout: full-screen video, controls shown then hidden after three
     * seconds, shortcut placed at the bottom left and event list hidden.
     */
    public final void applyHorizontalLayout() {
        if (this.paused)
            return;

        if (getContext() == null) {
            return;
        }

        int controller_width = Utility.GetDP(getContext(), 100);
        int button_border = Utility.GetDP(getContext(), 64);
        int icon_size = Utility.GetDP(getContext(), 48);
        int icon_margin = Utility.GetDP(getContext(), 12);
        int islive_margin = Utility.GetDP(getContext(), 16);
        int icon_padding = Utility.GetDP(getContext(), 4);

        this.isVertical = false;
        cameraView.fullscreen();

        Observable.just("update_action_button", "show_audio_name")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("update_islive_image")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("show_action_buttons")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
        Observable.just("hide_action_buttons")
                .delay(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        // event shortcut
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(icon_size, icon_size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The thumbnail is 48 dp square, 16 dp from the left and 100 dp from the bottom.
        layoutParams.bottomMargin = controller_width;
        layoutParams.leftMargin = islive_margin;
        this.eventShortcutImage.setLayoutParams(layoutParams);
        this.eventShortcutImage.setVisibility(View.VISIBLE);

        // The time label is 32 dp high, beside the thumbnail at 16 plus 48 plus 4, that is 68 dp,
        // from the left and 108 dp from the bottom.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, button_border/2);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams1.leftMargin = islive_margin + icon_size + icon_padding;
        layoutParams1.bottomMargin = controller_width + icon_padding*2;
        this.shortcutTimeText.setBackgroundColor(0x00000000);
        this.shortcutTimeText.setTextColor(Color.WHITE);
        this.shortcutTimeText.setVisibility(View.VISIBLE);
        this.shortcutTimeText.setLayoutParams(layoutParams1);

        this.eventShortcutImage.bringToFront();

        // The shortcut refresh runs after this layout and may hide both views that were just made
        // visible.
        Observable.just("update_event_shortcut")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        Observable.just("update_temp_archive")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        this.eventList.setVisibility(View.GONE);
    }

    @Override
    public void update(java.util.Observable o, Object arg) {
        if (this.paused) {
            return;
        }

        if (getActivity() == null)
            return;

        if (getActivity().isFinishing())
            return;
    }

    /**
     * Creates the event observer here so it exists before onCreateView and onResume post events,
     * as RxJava rejects a null observer.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof LiveViewFragment.LiveViewFragmentCallback) {
            this.callback = (LiveViewFragment.LiveViewFragmentCallback) context;
        }

        this.requestQueue = GalmevelApp.getInstance().getRequestQueue();
        createEventObserver();
    }

    /**
     * The device id argument is required; the view model is built for that id and used by every
     * later step.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.deviceId = getArguments().getString("device_id");
        viewModel = new DeviceViewModelFactory(deviceId).create(LiveViewFragmentViewModel.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels pending Volley requests tagged event_request when the fragment leaves its
        // activity.
        this.requestQueue.cancelAll("event_request");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Screen size, talk support and activity come from the arguments; orientation comes from
        // the current configuration.
        this.screenWidth = getArguments().getInt("screen_width");
        this.screenHeight = getArguments().getInt("screen_height");
        this.isVertical = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        this.talkAvailable = getArguments().getBoolean("talk_available");
        this.deviceActive = getArguments().getBoolean("active");

        Timber.d("%s screen: %d %d", isVertical ? "vertical" : "horizontal", this.screenWidth, this.screenHeight);

        try {
            audioId = doUpdateDeviceListThread.get_audio_id(deviceId);
        } catch (Exception e) {
            audioId = null;
        }

        angleX = getArguments().getDouble("angle_x", 0.0);
        angleY = getArguments().getDouble("angle_y", 0.0);
        angleOffset = getArguments().getDouble("offset", 0.0);
        vrMode = getArguments().getBoolean("is_vr_mode", false);

        // A snapshot passed in the arguments wins; otherwise the bitmap in the cache under the
        // device id plus _image is used, and with neither the preview is null.
        byte[] byteArray = getArguments().getByteArray("snapshot");
        if (byteArray != null) {
            snapshot = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        } else {
            Pair cache = PersistentCache.getCache(deviceId + "_image");
            if (cache != null) {
                snapshot = (Bitmap) cache.first;
            } else {
                snapshot = null;
            }
        }

        videoStarted = false;
        playingArchive = false;
        smartFastForward = false;
        talking = false;
        audioPlaying = false;
        controlsVisible = false;
        // Starts true, unlike the other flags, so the clip name may show once controls appear.
        audioNameShown = true;
        scrolling = false;

        // Stored width is kept at most the height, as in applyVerticalLayout.
        if (screenHeight < screenWidth) {
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }

        final View v = inflater.inflate(R.layout.fragment_liveview, null);

        this.fragmentRoot = (RelativeLayout) v.findViewById(R.id.liveview_fragment);
        this.cameraView = (CameraView) v.findViewById(R.id.live_camera_view);
        // VR parameters come from the arguments, with 0 and false when absent.
        this.cameraView.setVRParams(screenWidth, screenHeight, angleX, angleY, angleOffset, vrMode);
        this.cameraView.setString("string_connecting", "   " + getString(R.string.Connecting) + "...");
        this.cameraView.setString("string_disconnect", getString(R.string.Disconnected));
        this.cameraView.setString("string_loading", "   " + getString(R.string.Loading) + "...");
        this.cameraView.setCameraViewCallback(this);
        this.cameraView.hideCurrentTime();
        this.cameraView.setVisibility(View.VISIBLE);
        this.tempArchiveContainer = (RelativeLayout) v.findViewById(R.id.liveview_temp_archive_container);
        this.tempArchiveContainer.setOnClickListener(cont -> onTempArchiveClick(cont));
        this.tempArchiveIcon = (ImageView) v.findViewById(R.id.liveview_temp_archive_icon);
        this.tempArchiveText = (TextView) v.findViewById(R.id.liveview_temp_archive_text);

        this.controllerContainer = (RelativeLayout) v.findViewById(R.id.liveview_controller_container);
        this.controllerContainer.setOnTouchListener((view, event) -> consumeTouch(view, event));
        this.micButton = (ImageView)controllerContainer.findViewById(R.id.liveview_mic_button);
        this.micButton.setOnTouchListener((view, event) -> onMicTouch(view, event));
        this.audioNameContainer = (RelativeLayout) v.findViewById(R.id.liveview_audioname_container);
        this.captureButton = (ImageView)controllerContainer.findViewById(R.id.liveview_capture_button);
        this.captureButton.setOnClickListener(this);
        this.playButton = (ImageView)controllerContainer.findViewById(R.id.liveview_play_button);
        this.playButton.setOnClickListener(this);
        this.audioNameText = (TextView)v.findViewById(R.id.liveview_audioname_text);
        this.audioNameText.setOnClickListener(this);
        this.talkingHint = (ImageView)v.findViewById(R.id.liveview_talking_hint);
        this.isLiveImage = (ImageView) v.findViewById(R.id.liveview_islive_image);
        this.isLiveImage.setOnClickListener(this);

        this.shortcutTimeText = (TextView)v.findViewById(R.id.liveview_shortcut_time);
        this.eventShortcutImage = (ImageView) v.findViewById(R.id.liveview_event_shortcut);
        this.eventShortcutImage.setOnTouchListener((view, event) -> onShortcutTouch(view, event));
        this.eventShortcutImage.setOnClickListener(this);

        this.eventList = (RecyclerView) v.findViewById(R.id.camera_view_event_list);

        // Both DiffUtil checks return false, so every item of a new list is treated as changed and
        // rebound; a click on a row calls onClickEventItem.
        eventListAdapter = new EventListAdapter(getActivity(), new DiffUtil.ItemCallback<JSONObject>() {
            @Override
            public boolean areItemsTheSame(@NonNull JSONObject oldItem, @NonNull JSONObject newItem) {
                return false;
            }

            @Override
            public boolean areContentsTheSame(@NonNull JSONObject oldItem, @NonNull JSONObject newItem) {
                return false;
            }
        }, (eventPosition, eventData) -> onClickEventItem(eventPosition, eventData), viewModel);
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        this.eventList.setLayoutManager(layout);
        this.eventList.setAdapter(eventListAdapter);

        // viewModel
        viewModel.getData().observe(getViewLifecycleOwner(), eventData -> submitEventList(eventData));

        // The temporary archive time drives the entry's text; updateTempArchiveTime then asks the
        // view model for a fresh value.
        viewModel.getTempArchiveTime().observe(getViewLifecycleOwner(), tempArchiveTime -> updateTempArchiveText(tempArchiveTime));

        viewModel.updateTempArchiveTime();

        viewModel.isLive().observe(getViewLifecycleOwner(), isLiveValue -> onIsLiveChanged(isLiveValue));

        viewModel.isTempArchive().observe(getViewLifecycleOwner(), isTempArchiveValue -> onTempArchiveChanged(isTempArchiveValue));

        viewModel.hasCR().observe(getViewLifecycleOwner(), hasCrValue -> onHasCRChanged(hasCrValue));

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed even
        // if the fragment lives on.
        viewModel.refreshDeviceData();

        return v;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes button clicks: capture saves a snapshot in live view and downloads the selected event
     * otherwise; the name plays the clip; the badge returns to live.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.liveview_capture_button) {
            if (viewModel.isLive().getValue()) {
                Observable.just("capture_image")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            } else {
                Observable.just("download_er_file")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        } else if (view.getId() == R.id.liveview_play_button) {
            onClickPlayButton();
        } else if (view.getId() == R.id.liveview_audioname_text) {
            Observable.just("play_audio")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(eventObserver);
        } else if (view.getId() == R.id.liveview_islive_image) {
            if (!viewModel.isLive().getValue()) {
                Observable.just("go_live")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);

                Observable.just("show_action_buttons")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            }
        } else if (view.getId() == R.id.liveview_event_shortcut) {
            // The shortcut plays the event it displays: index 0 from live view, otherwise the one
            // after the current selection, matching updateEventShortcut.
            if (viewModel.getData().getValue() == null)
                return;

            if (viewModel.isLive().getValue()) {
                if (viewModel.getData().getValue().size() > 0) {
                    viewModel.setSelectedEventId(0);
                    Observable.just("play_event_video")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(eventObserver);
                    Observable.just("update_event_shortcut")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(eventObserver);
                }
            } else {
                if (viewModel.getData().getValue().size() > viewModel.getSelectEventId() + 1) {
                    viewModel.setSelectedEventId(viewModel.getSelectEventId() + 1);
                    Observable.just("play_event_video")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(eventObserver);
                    Observable.just("update_event_shortcut")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(eventObserver);
                }
            }

            Amplitude.getInstance().logEvent("Click_ER_Icon");
        } else {
            Timber.d("not implement onClick event");
        }
    }

    @Override
    public void onLongClickCameraView() {

    }

    @Override
    public void onClickNextVideoButton() {
        Observable.just("play_next_video")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    @Override
    public void onClickPrevVideoButton() {
        Observable.just("play_prev_video")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);
    }

    /**
     * Forwards to the host callback, which must have been attached.
     */
    public void onClickPlayButton() {
        callback.onClickPlayButton();
    }

    /**
     * Selects the clicked event, shows its snapshot as the preview and plays it; the selection is
     * stored before playArchive reads the live flags.
     */
    public void onClickEventItem(int position, JSONObject event) {
        viewModel.setSelectedEventId(position);
        viewModel.setIsLive(false);
        viewModel.setIsTempArchive(false);

        String imageId = event.optString("image", "");
        String snapshot = GalmevelAPI.get_restful_api_url("devices/" + this.deviceId + "/archives/snapshot");
        snapshot += String.format("&scope=CloudArchives&archive_id=%s", imageId);

        cameraView.setPreviewImageUrl(snapshot);

        playArchive(event, smartFastForward);
        eventListAdapter.notifyDataSetChanged();

        Amplitude.getInstance().logEvent("Click_ER_List");
    }

    /**
     * The toggle only applies to an event that matches the CR pointer rule. After flipping, the
     * negated value is passed, so the camera view's third argument ends up equal to
     * smartFastForward: turning it on gives smart_ff=1 and true.
     */
    public void onClickFFButton() {
        if (viewModel.getData().getValue() == null)
            return;

        // The check covers the upper bound only; a selection of -1 from live view would fail in
        // get.
        if (viewModel.getData().getValue().size() > viewModel.getSelectEventId()) {
            JSONObject event = viewModel.getData().getValue().get(viewModel.getSelectEventId());
            if (Utility.isCRPointerRule(event)) {
                smartFastForward = !smartFastForward;
                playArchive(event, !smartFastForward);
            }
        }
    }

    /**
     * Static accessors and dispatchers take the fragment as an argument and are used by the event
     * observer and the Picasso target.
     */
    public static RehearsalAudioRecorder getTalkRecorder(LiveViewFragment f) {
        return f.talkRecorder;
    }
    public static RehearsalAudioRecorder getAudioRecorder(LiveViewFragment f) {
        return f.audioRecorder;
    }
    public static byte[] getAudioBuffer(LiveViewFragment f) { return f.audioBuffer; }
    public static String getDeviceId(LiveViewFragment f) { return f.deviceId; }
    public static ImageView getEventShortcutImage(LiveViewFragment f) { return f.eventShortcutImage; }
    public static Timer getAudioTimer(LiveViewFragment f) { return f.audioTimer; }
    public static io.reactivex.Observer getEventObserver(LiveViewFragment f) { return f.eventObserver; }
    public static void setAudioPlaying(LiveViewFragment f, boolean b) { f.audioPlaying = b; }

    public static void setTalkRecorder(LiveViewFragment f, RehearsalAudioRecorder recorder) { f.talkRecorder = recorder; }
    public static void setAudioRecorder(LiveViewFragment f, RehearsalAudioRecorder recorder) { f.audioRecorder = recorder; }
    public static void setAudioBuffer(LiveViewFragment f, byte [] buffer) { f.audioBuffer = buffer; }
    public static void setAudioTimer(LiveViewFragment f, Timer timer) { f.audioTimer = timer; }

    public static void dispatchShowActionButtons(LiveViewFragment f) { f.showActionButtons(); }
    public static void dispatchHideActionButtons(LiveViewFragment f) { f.hideActionButtons(); }
    public static void dispatchLayoutControllerButtons(LiveViewFragment f) { f.layoutControllerButtons(); }
    public static void dispatchLayoutIsLiveImage(LiveViewFragment f) { f.layoutIsLiveImage(); }
    public static void dispatchShowAudioName(LiveViewFragment f) { f.showAudioName(); }
    public static void dispatchGoLive(LiveViewFragment f) { f.goLive(); }
    public static void dispatchStopPlaying(LiveViewFragment f) { f.stopCameraInBackground(); }
    public static void dispatchCaptureImage(LiveViewFragment f) { f.captureImage(); }
    public static void dispatchDownloadErFile(LiveViewFragment f) { f.downloadErFile(); }
    public static void dispatchPlayNextVideo(LiveViewFragment f) { f.playNextEvent(); }
    public static void dispatchPlayPrevVideo(LiveViewFragment f) { f.playPreviousEvent(); }
    public static void dispatchPlayEventVideo(LiveViewFragment f) { f.playCurrentEvent(); }
    public static void dispatchUpdateEventData(LiveViewFragment f) { f.updateEventData(); }
    public static void dispatchStopAudio(LiveViewFragment f) { f.stopAudio(); }
    public static void dispatchUpdateAudioNameText(LiveViewFragment f) { f.updateAudioNameText(); }
    public static void dispatchShowAudioNameText(LiveViewFragment f) { f.showAudioNameText(); }
    public static void dispatchHideAudioNameText(LiveViewFragment f) { f.hideAudioNameText(); }
    public static void dispatchUpdateTalkingHint(LiveViewFragment f) { f.updateTalkingHint(); }
    public static void dispatchUpdateTempArchive(LiveViewFragment f) { f.updateTempArchive(); }

    /**
     * Builds the single subscriber that maps each string to one method; an unknown string is
     * ignored, and errors and completion are ignored as well.
     */
    public void createEventObserver() {
        eventObserver = new io.reactivex.Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String evt) {

                Log.d("!!", "!! liveview fragment: " + evt);

                if (evt.equals("show_action_buttons"))
                    dispatchShowActionButtons(LiveViewFragment.this);
                else if (evt.equals("hide_action_buttons"))
                    dispatchHideActionButtons(LiveViewFragment.this);
                else if (evt.equals("update_action_button"))
                    dispatchLayoutControllerButtons(LiveViewFragment.this);
                else if (evt.equals("update_islive_image"))
                    dispatchLayoutIsLiveImage(LiveViewFragment.this);
                else if (evt.equals("show_audio_name"))
                    dispatchShowAudioName(LiveViewFragment.this);
                else if (evt.equals("go_live"))
                    dispatchGoLive(LiveViewFragment.this);
                else if (evt.equals("stop_playing"))
                    dispatchStopPlaying(LiveViewFragment.this);
                else if (evt.equals("capture_image"))
                    dispatchCaptureImage(LiveViewFragment.this);
                else if (evt.equals("download_er_file"))
                    dispatchDownloadErFile(LiveViewFragment.this);
                else if (evt.equals("play_next_video"))
                    dispatchPlayNextVideo(LiveViewFragment.this);
                else if (evt.equals("play_prev_video"))
                    dispatchPlayPrevVideo(LiveViewFragment.this);
                else if (evt.equals("play_event_video"))
                    dispatchPlayEventVideo(LiveViewFragment.this);
                else if (evt.equals("update_event_shortcut"))
                    updateEventShortcut();
                else if (evt.equals("show_audio_name_textview"))
                    dispatchShowAudioNameText(LiveViewFragment.this);
                else if (evt.equals("hide_audio_name_textview"))
                    dispatchHideAudioNameText(LiveViewFragment.this);
                else if (evt.equals("update_event_data"))
                    dispatchUpdateEventData(LiveViewFragment.this);
                else if (evt.equals("play_audio"))
                    _onClickAudioName();
                else if (evt.equals("stop_audio"))
                    dispatchStopAudio(LiveViewFragment.this);
                else if (evt.equals("update_audio_name_text"))
                    dispatchUpdateAudioNameText(LiveViewFragment.this);
                else if (evt.equals("update_talking_hint"))
                    dispatchUpdateTalkingHint(LiveViewFragment.this);
                else if (evt.equals("update_temp_archive"))
                    dispatchUpdateTempArchive(LiveViewFragment.this);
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
     * Plays the temporary archive from its stored start time; a missing or non-numeric time starts
     * from offset 0.
     */
    private void onTempArchiveClick(View v) {
        Timber.d("on click temp archive icon");

        try {
            cameraView.setTimeOffset(Long.parseLong(viewModel.getTempArchiveTime().getValue()));
        } catch (Exception e) {
            e.printStackTrace();
            cameraView.setTimeOffset(0L);
        }

        viewModel.setIsTempArchive(true);
        viewModel.setIsLive(false);
        viewModel.setSelectedEventId(-1);

        // The temporary archive is addressed by a temp_archive: prefix and the device id, not by a
        // download URL.
        cameraView.playArchive(UserData.get_api_key(), "temp_archive:" + deviceId, true);
        Observable.just("update_temp_archive")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eventObserver);

        eventListAdapter.notifyDataSetChanged();
    }

    /**
     * Hands each new paged list to the adapter; a null list is ignored.
     */
    private void submitEventList(PagedList<JSONObject> pagedList) {
        if (pagedList == null)
            return;

        Timber.d("!!", "!! updateData: " + pagedList.size());

        eventListAdapter.submitList(pagedList);
    }

    /**
     * Refreshes the list rows in portrait only, since the list is hidden in landscape.
     */
    public final void updateEventData() {
        if (this.paused)
            return;

        if (this.isVertical && eventListAdapter != null) {
            synchronized (adapterLock) {
                eventListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes a snapshot through the camera view and offers a snackbar action that opens an image
     * viewer.
     */
    public final void captureImage() {
        if (this.paused)
            return;

        cameraView.captureImage();

        Snackbar snackbar = Snackbar
                .make(fragmentRoot, getString(R.string.SnapshotSaved), Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.galmevel_blue))
                .setAction(getString(R.string.see_picture), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setType("image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);

        snackbarView.setBackgroundColor(Color.LTGRAY);
        textView.setTextColor(Color.BLACK);
        snackbar.show();

        Amplitude.getInstance().logEvent("Capture_Snapshot");
    }

    /**
     * Asks before downloading the selected event; the index comes from the view model and must be
     * valid for the current list.
     */
    public final void downloadErFile() {
        if (viewModel.getData().getValue() == null)
            return;

        JSONObject archive = viewModel.getData().getValue().get(viewModel.getSelectEventId());

        AlertDialog.Builder deleteEventDialog = new AlertDialog.Builder(getContext());
        deleteEventDialog.setMessage(getString(R.string.DownloadVideo));
        deleteEventDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // The archive JSON captured when the dialog was built is used, even if the
                    // selection changed while it was open.
                    Utility.do_download_er_archive(getContext(), getDeviceId(LiveViewFragment.this), archive);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Amplitude.getInstance().logEvent("Download_ER_Archive");
            }
        });
        deleteEventDialog.setNegativeButton(R.string.No, null);
        deleteEventDialog.show();
    }

    /**
     * Resets the camera view and shows the unknown-camera placeholder; used when the device is
     * inactive.
     */
    public final void initCamera() {
        if (this.cameraView != null) {
            this.cameraView.init(getContext());
            this.cameraView.setPreviewImageId(R.drawable.camera_unknown);
            this.cameraView.showPreviewImage();
        }
    }

    /**
     * Releases the player under the shared lock; runs on the thread started in onPause.
     */
    private void releaseCamera() {
        try {
            synchronized (playerLock) {
                this.cameraView.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity to handle full-screen and play button taps.
     */
    public interface LiveViewFragmentCallback {
        void onClickFullScreen(boolean is_vertical);
        void onClickPlayButton();
    }

    public LiveViewFragmentCallback callback;

    /**
     * Position 0 means this fragment's page is showing: it unpauses and goes live after 500 ms.
     * Any other page pauses and stops the player after 500 ms, delivered on an io thread.
     */
    public void onPageSelected(int position) {
        try {
            if (position == 0) {
                this.paused = false;
                if (this.cameraView != null) {
                    this.cameraView.showPreviewImage();
                }

                Observable.just("go_live")
                        .delay(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(eventObserver);
            } else {
                this.paused = true;

                Observable.just("stop_playing")
                        .delay(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(eventObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored device, screen and VR values from a bundle and reapplies the layout that
     * matches the new is_vertical value.
     */
    public void updateDeviceData(Bundle data) {
        this.deviceId = data.getString("device_id");
        this.screenWidth = data.getInt("screen_width");
        this.screenHeight = data.getInt("screen_height");
        this.isVertical = data.getBoolean("is_vertical");
        this.talkAvailable = data.getBoolean("talk_available");
        this.angleX = data.getDouble("angle_x");
        this.angleY = data.getDouble("angle_y");
        this.angleOffset = data.getDouble("offset");
        this.vrMode = data.getBoolean("is_vr_mode");

        if (this.isVertical) {
            applyVerticalLayout();
        } else {
            applyHorizontalLayout();
        }
    }
}
