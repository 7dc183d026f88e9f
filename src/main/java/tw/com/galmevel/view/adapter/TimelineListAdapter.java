/*
 * Feeds a paged RecyclerView with timeline entries held as JSONObjects and turns each one into one
 * of four row kinds. getItemViewType picks the kind: position 0 is always an UpcomingView header,
 * and other rows depend on whether "image" is empty and on the "system" flag. onCreateViewHolder
 * inflates the matching layout and keeps its RelativeLayout container. On each bind the container
 * is emptied and rebuilt in code, with pixel sizes derived from the screen width read in the
 * constructor. Taps go out through TimelineListCallback, header thumbnail taps go to the
 * ThumbnailCallback, and a failed preview load asks for the same position to be rebound 24 seconds
 * later.
 */
package tw.com.galmevel.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.view.UpcomingView;

/**
 * Items are raw JSONObjects, so item identity and change detection come entirely from the
 * DiffUtil.ItemCallback the caller passes to the constructor.
 */
public class TimelineListAdapter extends PagedListAdapter<JSONObject, RecyclerView.ViewHolder> {

    /**
     * Implemented by the host. playVideo is reached from a tap on a preview image whose "video" is
     * non-empty. editRule is reached from the settings icon of preview rows and of bindSystemRow
     * rows, only when "system" is "0".
     */
    public interface TimelineListCallback {
        void playVideo(String device_id, JSONObject json);
        void editRule(String rule_id, JSONObject json);
    }

    /**
     * Used by the failed-load retry to post back to the main thread, and returned by getActivity.
     */
    public Activity activity;
    /**
     * The application context taken from the activity; every child view built in the bind methods
     * is created with it.
     */
    public Context context;
    public TimelineListCallback callback;
    /**
     * Handed to each UpcomingView header when it is created, so thumbnail taps in the header go
     * there and not to callback.
     */
    public UpcomingThumbnailAdapter.ThumbnailCallback thumbnailCallback;

    /**
     * One tenth of screenWidth in pixels, added to the height of preview and bindSystemRow rows.
     */
    public int gutter;
    /**
     * Display width in pixels, read once in the constructor; later width changes only take effect
     * in a new adapter.
     */
    public int screenWidth;

    /**
     * The header holder wraps an UpcomingView built in code; the upcomingView field is filled in
     * by onCreateViewHolder right after construction.
     */
    public class UpcomingViewHolder extends RecyclerView.ViewHolder {
        public UpcomingView upcomingView;

        public UpcomingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holders for the three inflated row kinds share one pattern. onCreateViewHolder fills
     * container from the layout, and each bind clears it and adds freshly built children.
     */
    public class SystemRowHolder  extends RecyclerView.ViewHolder {
        public RelativeLayout container;

        public SystemRowHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class UserRowHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;

        public UserRowHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class PreviewRowHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;

        public PreviewRowHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // constructor
    public TimelineListAdapter(Activity activity, TimelineListCallback callback, UpcomingThumbnailAdapter.ThumbnailCallback thumbnailCallback, @NonNull DiffUtil.ItemCallback<JSONObject> diffCallback) {
        // PagedListAdapter uses diffCallback to work out which rows to rebind when a new page list
        // is submitted.
        super(diffCallback);

        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.callback = callback;
        this.thumbnailCallback = thumbnailCallback;

        // Example: with a display 1080 px wide, screenWidth is 1080 and gutter is 108.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.screenWidth = metrics.widthPixels;
        this.gutter = screenWidth/10;
    }

    // view types: 3 = upcoming event, 2 = system row, 1 = user row, 0 = preview row
    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested before json is read, so the header type does not depend on the item
        // there; every other position needs a non-null item.
        JSONObject json = getItem(position);
        if (position == 0) {
            return 3;
        } else
        if (json.optString("image", "").isEmpty()) {
            if (json.optString("system", "1").equals("1")) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        JSONObject json = getItem(position);
        // The type is read from the holder rather than recomputed, so the cast below matches the
        // holder onCreateViewHolder built for it.
        int view_type = holder.getItemViewType();

        // The header is not given the item here; only a debug line is logged.
        if (view_type == 3) {
            Timber.d("view_type == UPCOMING_EVENT");
        } else
        if (view_type == 2) {
            // Type 2 rows go to bindDeviceRow and type 1 rows to bindSystemRow. The instanceof
            // guards skip binding if a holder of another class ever arrives with that type. Each
            // bind method gets 8 dp as paddingTop.
            if (holder instanceof SystemRowHolder) {
                bindDeviceRow(((SystemRowHolder) holder).container, Utility.GetDP(context, 8), json, position);
            }
        } else
        if (view_type == 1) {
            if (holder instanceof UserRowHolder) {
                bindSystemRow(((UserRowHolder) holder).container, Utility.GetDP(context, 8), json, position);
            }
        } else {
            if (holder instanceof PreviewRowHolder) {
                bindPreviewRow(((PreviewRowHolder) holder).container, Utility.GetDP(context, 8), json, position);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 3) {
            // The header is built in code, not inflated, and gets its thumbnail callback once
            // here, not on each bind.
            UpcomingView upcomingView = new UpcomingView(parent.getContext());
            upcomingView.setThumbnailBtnCallback(thumbnailCallback);
            UpcomingViewHolder holder = new UpcomingViewHolder(upcomingView);
            holder.upcomingView = upcomingView;
            return holder;
        } else if (viewType == 2) {
            // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
            // only so layout params resolve.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_timeline_system_row, parent, false);
            SystemRowHolder holder = new SystemRowHolder(row);

            holder.container = row.findViewById(R.id.timeline_system_rule_container);
            return holder;
        } else if (viewType == 1) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_timeline_user_row, parent, false);
            UserRowHolder holder = new UserRowHolder(row);

            holder.container = row.findViewById(R.id.timeline_user_rule_container);
            return holder;
        } else {
            // Any view type other than 3, 2 or 1 falls through to the preview layout.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_timeline_preview_row, parent, false);
            PreviewRowHolder holder = new PreviewRowHolder(row);

            holder.container = row.findViewById(R.id.timeline_preview_container);
            return holder;
        }
    }

    /**
     * Builds a picture row: a timeline line with trigger icon and point, a timestamp, the snapshot
     * image, a description strip with settings icon and a notify icon. It needs "device",
     * "timestamp", "text", "rule_id" and "system" strings plus a "rule" object holding a "trigger"
     * object. Any exception is printed, and because brick_container is attached only at the end,
     * the cleared container stays empty.
     */
    public final void bindPreviewRow(RelativeLayout container, int paddingTop, final JSONObject json, final int position) {
        try {
            container.removeAllViews();

            String device_id = json.getString("device");
            String timestamp = json.getString("timestamp");
            String text = json.getString("text");
            String rule_id = json.getString("rule_id");
            boolean notify = json.optJSONObject("rule").optString("notification").equals("1");
            // "timestamp" is taken as seconds, and appending "000" turns "123" into "123000"
            // milliseconds. Today's date text is swapped for the localized Today string, which
            // getToday's text is matched as a regular expression. Spaces become newlines so the
            // parts stack in the 54 dp label.
            String timestamp_text = Utility.timestampToReadableTime(timestamp + "000").replaceAll(Utility.getToday(), context.getString(R.string.Today)).replaceAll(" ", "\n");
            String system = json.getString("system");
            try {
                json.getString("image");
            } catch (Exception ignore) {
            }

            // Stays null when "video" is absent. Only a non-empty id enables the play tap and the
            // overlay below.
            String video_id = null;
            try {
                video_id = json.getString("video");
            } catch (Exception ignore) {
            }

            container.measure(0,0);
            // A 16:9 box 80% of the screen wide, plus gutter and paddingTop. At 1080 px: (int)(864
            // * 0.5625) = 486, plus 108, gives 594 + paddingTop pixels.
            int container_height = (int)((screenWidth*0.8) * (0.5625)) + gutter + paddingTop;
            // x offset of the vertical timeline line. Round icons are centered on it by using a
            // left margin of split_width minus half their size.
            int split_width = Utility.GetDP(context, 72);

            //brick layer
            RelativeLayout brick_container = new RelativeLayout(context);
            RelativeLayout.LayoutParams container_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, container_height);
            brick_container.setLayoutParams(container_lp);
            //vertical line
            int line_width = Utility.GetDP(context, 2);
            ImageView line_iv = new ImageView(context);
            RelativeLayout.LayoutParams line_lp = new RelativeLayout.LayoutParams(line_width, RelativeLayout.LayoutParams.MATCH_PARENT);
            line_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            line_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            line_lp.setMargins(split_width, 0, 0, 0);
            line_iv.setBackgroundColor(Color.LTGRAY);
            line_iv.setLayoutParams(line_lp);
            brick_container.addView(line_iv);
            //trigger img
            int trigger_size = Utility.GetDP(context, 32);
            int rule_trigger_padding = Utility.GetDP(context, 4);
            int alert_margin = Utility.GetDP(context, 16);
            ImageView ruleIV = new ImageView(context);
            RelativeLayout.LayoutParams rulet_lp = new RelativeLayout.LayoutParams(trigger_size, trigger_size);
            rulet_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            rulet_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            // 72 dp minus 16 dp puts the 32 dp trigger icon's left edge at 56 dp, so it straddles
            // the line, 16 dp from the top.
            rulet_lp.setMargins(split_width - trigger_size/2, alert_margin, 0, 0);
            ruleIV.setPadding(rule_trigger_padding, rule_trigger_padding, rule_trigger_padding, rule_trigger_padding);
            // A corner radius of half the size makes the blue-on-white background a circle.
            ruleIV.setBackground(Utility.getCornerBackground(context, context.getResources().getColor(R.color.galmevel_blue), trigger_size/2, Color.WHITE));
            ruleIV.setLayoutParams(rulet_lp);
            // optJSONObject returns null when "rule" or "trigger" is missing, and the chained call
            // then throws into the outer catch, blanking the whole row. A missing "image" inside
            // trigger gives "", so the URL is the site root alone.
            String trigger_image = json.optJSONObject("rule").optJSONObject("trigger").optString("image");
            String image_url = GalmevelAPI.get_site_root() + trigger_image;
            Picasso.get().load(image_url).fit().into(ruleIV);
            brick_container.addView(ruleIV);
            //point img
            int point_size = Utility.GetDP(context, 32);
            ImageView point_iv = new ImageView(context);
            RelativeLayout.LayoutParams point_lp = new RelativeLayout.LayoutParams(point_size, point_size);
            point_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            point_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            // The left edge is 72 + 32 - 16 = 88 dp, so the point is centered 32 dp right of the
            // line, level with the trigger icon.
            point_lp.setMargins(split_width + trigger_size - point_size/2, alert_margin, 0, 0);
            point_iv.setBackgroundResource(R.drawable.point_timeline);
            point_iv.setLayoutParams(point_lp);
            point_iv.setAdjustViewBounds(true);
            point_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            brick_container.addView(point_iv);
            //timestamp
            int timestamp_width = Utility.GetDP(context, 54);
            TextView timestamp_tv = new TextView(context);
            // With no alignment rules, the timestamp label sits at the row's left edge, 54 dp wide
            // and 20 dp down, left of the line at 72 dp.
            RelativeLayout.LayoutParams timetv_lp = new RelativeLayout.LayoutParams(timestamp_width, trigger_size);
            timetv_lp.setMargins(0, Utility.GetDP(context, 20), 0, 0);
            timestamp_tv.setLayoutParams(timetv_lp);
            timestamp_tv.setTextSize(9);
            timestamp_tv.setText(timestamp_text);
            timestamp_tv.setTextColor(Color.GRAY);
            timestamp_tv.setGravity(Gravity.END);
            timestamp_tv.setPadding(0, 0, 4, 0);
            timestamp_tv.setLayoutParams(timetv_lp);
            timestamp_tv.setBackgroundColor(context.getResources().getColor(R.color.lightest_grey));
            brick_container.addView(timestamp_tv);

            // Width shared by the picture views: the screen width less the 72 dp line offset and
            // the 32 dp icon.
            int tv_width = screenWidth - trigger_size - split_width;

            //TODO: define SETTINGS_IMG_SIZE
            int settings_img_size = Utility.GetDP(context, 48);
            int edit_img_padding = Utility.GetDP(context, 12);

            //preview img
            ImageView previewIV = new ImageView(context);
            // The picture leaves a 48 dp strip at the bottom for the description and settings
            // icon. It starts paddingTop + 16 dp to the right of the line.
            RelativeLayout.LayoutParams picIV_lp = new RelativeLayout.LayoutParams(tv_width, container_height - settings_img_size - paddingTop);
            picIV_lp.setMargins(paddingTop + trigger_size/2 + split_width, paddingTop, 0, 0);
            previewIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            previewIV.setImageResource(R.drawable.btn_timeline_playback);
            // The playback overlay is added before downloadIV, so it lies beneath it; it is shown
            // and raised with bringToFront only when a video id exists.
            previewIV.setVisibility(View.INVISIBLE);
            previewIV.setLayoutParams(picIV_lp);
            brick_container.addView(previewIV);
            //download image
            ImageView downloadIV = new ImageView(context);
            RelativeLayout.LayoutParams downloadIV_lp = new RelativeLayout.LayoutParams(tv_width, container_height - settings_img_size - paddingTop);
            downloadIV_lp.setMargins(paddingTop + trigger_size/2 + split_width, paddingTop, 0, 0);
            downloadIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            downloadIV.setImageResource(R.drawable.bg_image_uploading);
            downloadIV.setLayoutParams(downloadIV_lp);
            String archiveId = json.optString("image");
            // The entry's "image" value is sent as archive_id. getItemViewType routes only entries
            // with a non-empty "image" here.
            String archive_url = GalmevelAPI.get_restful_api_url("devices/"+device_id+"/archives/snapshot") + String.format("&scope=CloudArchives&archive_id=%s", archiveId);
            // Picasso shows the uploading placeholder while fetching, then scales the snapshot to
            // 640x360 with a center crop before it fills the view.
            Picasso.get().load(archive_url)
                    .resize(640, 360)
                    .centerCrop()
                    .placeholder(R.drawable.bg_image_uploading)
                    .into(downloadIV, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            Log.d("!!", "!! load image error");
                            // retry the row after a delay
                            new Thread(() -> {
                                try {
                                    Thread.sleep(24000);
                                    Log.d("!!", "!! update again: " + position);
                                    // notifyItemChanged must run on the main thread, so it is
                                    // posted through the activity. The position is the one
                                    // captured when this row was bound.
                                    TimelineListAdapter.this.activity.runOnUiThread(() -> TimelineListAdapter.this.notifyItemChanged(position));

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }).start();
                        }
                    });
            brick_container.addView(downloadIV);
            if (video_id != null && !video_id.isEmpty()) {
                // The tap target is the downloaded image itself, and it gets a listener only when
                // a video id exists.
                downloadIV.setOnClickListener((v) -> {
                    onPlayClick(device_id, json, v);
                });
                previewIV.setVisibility(View.VISIBLE);
                previewIV.bringToFront();
            }

            //description
            TextView descTV = new TextView(context);
            // 48 dp narrower than the picture so the settings icon fits at its right; it is 48 dp
            // tall and aligned to the row bottom.
            RelativeLayout.LayoutParams desctv_lp = new RelativeLayout.LayoutParams(tv_width - settings_img_size, settings_img_size);
            desctv_lp.setMargins((paddingTop + trigger_size/2) + split_width, 0, 0, 0);
            desctv_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            descTV.setPadding(Utility.GetDP(context, 16), 0, 0, 0);
            descTV.setLayoutParams(desctv_lp);
            descTV.setTextSize(12);
            descTV.setText(text);
            descTV.setBackgroundColor(Color.WHITE);
            descTV.setTextColor(Color.GRAY);
            descTV.setGravity(Gravity.CENTER_VERTICAL);
            descTV.setLayoutParams(desctv_lp);
            descTV.setId(position);
            brick_container.addView(descTV);

            //settings icon
            ImageView settings_iv = new ImageView(context);
            RelativeLayout.LayoutParams settings_iv_lp = new RelativeLayout.LayoutParams(settings_img_size, settings_img_size);
            settings_iv_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            settings_iv_lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            settings_iv_lp.setMargins(0, 0, paddingTop, 0);
            settings_iv.setPadding(edit_img_padding, edit_img_padding, edit_img_padding, edit_img_padding);
            // Only a "system" value equal to "0", ignoring case, gets the settings image and a
            // listener; any other value leaves a blank white 48 dp square.
            if (system.equalsIgnoreCase("0")) {
                settings_iv.setImageResource(R.drawable.control_settings_01g);
                settings_iv.setOnClickListener((v) -> {
                    onEditClick(rule_id, json, v);
                });
            }
            settings_iv.setBackgroundColor(Color.WHITE);
            settings_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            settings_iv.setAdjustViewBounds(true);
            settings_iv.setLayoutParams(settings_iv_lp);
            brick_container.addView(settings_iv);

            //alert icon
            int alert_size = paddingTop * 2;
            ImageView publicIV = new ImageView(context);
            RelativeLayout.LayoutParams public_lp = new RelativeLayout.LayoutParams(alert_size, alert_size);
            public_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            public_lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            int padding = (int)(paddingTop*1.5);
            public_lp.setMargins(0, padding, padding, 0);

            if (notify) {
                publicIV.setImageResource(R.drawable.icon_timeline_notify);
            } else {
                publicIV.setImageResource(R.drawable.icon_timeline_nonotify);
            }
            publicIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
            publicIV.setAdjustViewBounds(true);
            publicIV.setLayoutParams(public_lp);
            brick_container.addView(publicIV);

            // Added last, so any exception above leaves the row empty rather than half built.
            container.addView(brick_container);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed 64 dp grey bar with a device icon, a timestamp, the text and a notify icon.
     * "rule_id" is required: if it is missing, getString throws, and nothing is added.
     */
    public final void bindDeviceRow(RelativeLayout container, int paddingTop, final JSONObject json, final int position) {
        try {
            container.removeAllViews();
            String timestamp = json.getString("timestamp");
            String text = json.getString("text");
            String rule_id = json.getString("rule_id");
            // A missing "rule" object throws here and is caught below, leaving the cleared
            // container empty. "timestamp" and "text" are also required by getString.
            boolean notify = json.optJSONObject("rule").optString("notification").equals("1");
            String timestamp_text = Utility.timestampToReadableTime(timestamp + "000").replaceAll(Utility.getToday(), context.getResources().getString(R.string.Today)).replaceAll(" ", "\n");

            RelativeLayout brick_container = new RelativeLayout(context);
            // A fixed 64 dp grey bar pushed 8 dp down, so each such row spans 72 dp.
            RelativeLayout.LayoutParams container_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(context, 64));
            container_lp.setMargins(0, Utility.GetDP(context, 8), 0, 0);
            brick_container.setBackgroundColor(Color.LTGRAY);
            brick_container.setLayoutParams(container_lp);

            int device_size = Utility.GetDP(context, 32);
            int device_iv_padding = Utility.GetDP(context, 0);
            int alert_margin = Utility.GetDP(context, 16);
            ImageView deviceIV = new ImageView(context);
            RelativeLayout.LayoutParams devicet_lp = new RelativeLayout.LayoutParams(device_size, device_size);
            devicet_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            devicet_lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            // The 32 dp device icon is centered on x = 72 dp, the same line position the other row
            // kinds use, and centered vertically in the bar.
            devicet_lp.setMargins(Utility.GetDP(context, 72) - device_size/2, 0, 0, 0);
            deviceIV.setPadding(device_iv_padding, device_iv_padding, device_iv_padding, device_iv_padding);
            deviceIV.setImageResource(R.drawable.icon_timeline_device);
            deviceIV.setScaleType(ImageView.ScaleType.FIT_XY);
            deviceIV.setLayoutParams(devicet_lp);
            brick_container.addView(deviceIV);

            // timestamp
            TextView timestamp_tv = new TextView(context);
            int timestamp_width = Utility.GetDP(context, 54);
            RelativeLayout.LayoutParams timetv_lp = new RelativeLayout.LayoutParams(timestamp_width, device_size);
            timetv_lp.setMargins(0, Utility.GetDP(context, 20), 0, 0);
            timestamp_tv.setLayoutParams(timetv_lp);
            timestamp_tv.setTextSize(9);
            timestamp_tv.setText(timestamp_text);
            timestamp_tv.setTextColor(Color.GRAY);
            timestamp_tv.setGravity(Gravity.END);
            timestamp_tv.setPadding(0, 0, 4, 0);
            timestamp_tv.setLayoutParams(timetv_lp);
            timestamp_tv.setBackgroundColor(Color.LTGRAY);
            brick_container.addView(timestamp_tv);

            TextView descTV = new TextView(context);
            // -1 is MATCH_PARENT for both sides, so the text fills the bar to the right of its
            // left margin and is vertically centered.
            RelativeLayout.LayoutParams desctv_lp = new RelativeLayout.LayoutParams(-1,-1);
            desctv_lp.setMargins(Utility.GetPX(context, 64) + device_size/2, 0, 0, 0);

            descTV.setPadding(Utility.GetDP(context, 16), 0, Utility.GetDP(context, 8), 0);
            descTV.setLayoutParams(desctv_lp);
            descTV.setBackgroundColor(Color.LTGRAY);
            descTV.setTextSize(12);

            descTV.setText(text);
            descTV.setTextColor(Color.GRAY);
            descTV.setGravity(Gravity.CENTER_VERTICAL);
            descTV.setLayoutParams(desctv_lp);
            brick_container.addView(descTV);

            //alert icon
            int alert_size = paddingTop*2;
            ImageView publicIV = new ImageView(context);
            RelativeLayout.LayoutParams public_lp = new RelativeLayout.LayoutParams(alert_size, alert_size);
            public_lp.addRule(RelativeLayout.ALIGN_PARENT_END);

            public_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // Pinned to the top end of the bar, paddingTop in from each edge, at twice paddingTop
            // square.
            public_lp.setMargins(0, paddingTop, paddingTop, 0);

            if (notify) {
                publicIV.setImageResource(R.drawable.icon_timeline_notify);
            } else {
                publicIV.setImageResource(R.drawable.icon_timeline_nonotify);
            }
            publicIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
            publicIV.setAdjustViewBounds(true);
            publicIV.setLayoutParams(public_lp);
            brick_container.addView(publicIV);

            //vertical line
            int split_width = Utility.GetDP(context, 72);
            int line_width = Utility.GetDP(context, 2);
            // 72 dp tall, matching the 8 dp margin plus the 64 dp bar. It is added to container
            // before brick_container, so the grey bar draws over it.
            int line_height = Utility.GetDP(context, 72);
            ImageView line_iv = new ImageView(context);
            RelativeLayout.LayoutParams line_lp = new RelativeLayout.LayoutParams(line_width, line_height);
            line_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            line_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            line_lp.setMargins(split_width, 0, 0, 0);
            line_iv.setBackgroundColor(Color.LTGRAY);
            line_iv.setLayoutParams(line_lp);
            container.addView(line_iv);

            container.addView(brick_container);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a picture-less row with the same timeline line, trigger icon, point and timestamp as
     * bindPreviewRow, a white description box and an optional settings icon. It needs "device",
     * "timestamp", "text", "rule_id", "system" and the nested "rule"/"trigger" objects; any
     * exception leaves the cleared container empty.
     */
    public final void bindSystemRow(RelativeLayout container, int paddingTop, final JSONObject json, final int position) {
        try {
            container.removeAllViews();
            String device_id = json.getString("device");
            String timestamp = json.getString("timestamp");
            String text = json.getString("text");
            String rule_id = json.getString("rule_id");
            boolean notify = json.optJSONObject("rule").optString("notification").equals("1");
            String timestamp_text = Utility.timestampToReadableTime(timestamp + "000").replaceAll(Utility.getToday(), context.getResources().getString(R.string.Today)).replaceAll(" ", "\n");
            String system = json.getString("system");

            // Only the product is truncated before the gutter is added. At 1080 px: (int)(108 *
            // 0.5625) = 60, plus 108, gives 168 + paddingTop pixels.
            int container_height = (int)((screenWidth*0.1) * (0.5625)) + gutter + paddingTop;

            //brick layer
            RelativeLayout brick_container = new RelativeLayout(context);
            RelativeLayout.LayoutParams container_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, container_height);
            brick_container.setLayoutParams(container_lp);
            int split_width = Utility.GetDP(context, 72);
            //vertical line
            int line_width = Utility.GetDP(context, 2);
            ImageView line_iv = new ImageView(context);
            RelativeLayout.LayoutParams line_lp = new RelativeLayout.LayoutParams(line_width, RelativeLayout.LayoutParams.MATCH_PARENT);
            line_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            line_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            line_lp.setMargins(split_width, 0, 0, 0);
            line_iv.setBackgroundColor(Color.LTGRAY);
            line_iv.setLayoutParams(line_lp);
            brick_container.addView(line_iv);
            //trigger img
            int trigger_size = Utility.GetDP(context, 32);
            int rule_trigger_padding = Utility.GetDP(context, 4);
            int alert_margin = Utility.GetDP(context, 16);
            ImageView ruleIV = new ImageView(context);
            RelativeLayout.LayoutParams rulet_lp = new RelativeLayout.LayoutParams(trigger_size, trigger_size);
            rulet_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            rulet_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            rulet_lp.setMargins(split_width - trigger_size/2, alert_margin, 0, 0);
            ruleIV.setPadding(rule_trigger_padding, rule_trigger_padding, rule_trigger_padding, rule_trigger_padding);
            ruleIV.setBackground(Utility.getCornerBackground(context, context.getResources().getColor(R.color.galmevel_blue), trigger_size/2, Color.WHITE));
            ruleIV.setLayoutParams(rulet_lp);
            String trigger_image = json.optJSONObject("rule").optJSONObject("trigger").optString("image");
            String image_url = GalmevelAPI.get_site_root() + trigger_image;
            Picasso.get().load(image_url).fit().into(ruleIV);
            brick_container.addView(ruleIV);
            //point img
            int point_size = Utility.GetDP(context, 32);
            ImageView point_iv = new ImageView(context);
            RelativeLayout.LayoutParams point_lp = new RelativeLayout.LayoutParams(point_size, point_size);
            point_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            point_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            point_lp.setMargins(split_width + trigger_size - point_size/2, alert_margin, 0, 0);
            point_iv.setBackgroundResource(R.drawable.point_timeline);
            point_iv.setLayoutParams(point_lp);
            point_iv.setAdjustViewBounds(true);
            point_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            brick_container.addView(point_iv);
            //timestamp
            int timestamp_width = Utility.GetDP(context, 54);
            TextView timestamp_tv = new TextView(context);
            RelativeLayout.LayoutParams timetv_lp = new RelativeLayout.LayoutParams(timestamp_width, trigger_size);
            timetv_lp.setMargins(0, Utility.GetDP(context, 20), 0, 0);
            timestamp_tv.setLayoutParams(timetv_lp);
            timestamp_tv.setTextSize(9);
            timestamp_tv.setText(timestamp_text);
            timestamp_tv.setTextColor(Color.GRAY);
            timestamp_tv.setGravity(Gravity.END);
            timestamp_tv.setPadding(0, 0, 4, 0);
            timestamp_tv.setLayoutParams(timetv_lp);
            timestamp_tv.setBackgroundColor(context.getResources().getColor(R.color.lightest_grey));
            brick_container.addView(timestamp_tv);

            int tv_width = screenWidth - trigger_size - split_width;

            //TODO: define SETTINGS_IMG_SIZE
            int settings_img_size = Utility.GetDP(context, 48);
            int edit_img_padding = Utility.GetDP(context, 12);
            //description
            TextView descTV = new TextView(context);
            // As tall as the whole row and shifted paddingTop down and paddingTop + 16 dp right of
            // the line; the 32 dp right padding keeps text clear of the notify icon.
            RelativeLayout.LayoutParams desctv_lp = new RelativeLayout.LayoutParams(tv_width, container_height);
            desctv_lp.setMargins(paddingTop + trigger_size/2 + split_width, paddingTop, 0, 0);

            descTV.setPadding(Utility.GetDP(context, 16), 0, Utility.GetDP(context, 32), 0);
            descTV.setLayoutParams(desctv_lp);
            descTV.setTextSize(12);
            descTV.setText(text);
            descTV.setBackgroundColor(Color.WHITE);
            descTV.setTextColor(Color.GRAY);
            descTV.setGravity(Gravity.CENTER_VERTICAL);
            descTV.setLayoutParams(desctv_lp);
            // A generated id is needed because the notify icon is positioned with RIGHT_OF
            // relative to this view.
            descTV.setId(View.generateViewId());
            brick_container.addView(descTV);

            //settings icon
            ImageView settings_iv = new ImageView(context);
            RelativeLayout.LayoutParams settings_iv_lp = new RelativeLayout.LayoutParams(settings_img_size, settings_img_size);
            settings_iv_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            settings_iv_lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            // Bottom-right, paddingTop in from the end and half that from the bottom.
            settings_iv_lp.setMargins(0, 0, paddingTop, paddingTop/2);
            settings_iv.setPadding(edit_img_padding, edit_img_padding, edit_img_padding, edit_img_padding);
            // Same rule as the preview row: only "0" gets the image and a tap that goes to
            // editRule through onSettingsClick.
            if (system.equalsIgnoreCase("0")) {
                settings_iv.setImageResource(R.drawable.control_settings_01g);
                settings_iv.setOnClickListener((v) -> {
                    onSettingsClick(rule_id, json, v);
                });
            }
            settings_iv.setBackgroundColor(Color.WHITE);
            settings_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            settings_iv.setAdjustViewBounds(true);
            settings_iv.setLayoutParams(settings_iv_lp);
            brick_container.addView(settings_iv);

            //alert icon
            ImageView publicIV = new ImageView(context);
            RelativeLayout.LayoutParams public_lp = new RelativeLayout.LayoutParams(paddingTop*2, paddingTop*2);
            // Placed right of the description, then pulled back by a negative left margin of its
            // own width plus 12 dp. It ends up inside the description's right edge, 12 dp in and
            // 12 dp down.
            public_lp.addRule(RelativeLayout.RIGHT_OF, descTV.getId());
            public_lp.setMargins(-paddingTop*2 - Utility.GetDP(context, 12), Utility.GetDP(context, 12), 0, 0);

            if (notify) {
                publicIV.setImageResource(R.drawable.icon_timeline_notify);
            } else {
                publicIV.setImageResource(R.drawable.icon_timeline_nonotify);
            }
            publicIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
            publicIV.setAdjustViewBounds(true);
            publicIV.setLayoutParams(public_lp);
            brick_container.addView(publicIV);

            container.addView(brick_container);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The three click handlers only forward to callback, which must be non-null by the time a tap
     * occurs. The view argument is not used.
     */
    private void onPlayClick(String device_id, JSONObject json, View v) {
        callback.playVideo(device_id, json);
    }
    private void onEditClick(String rule_id, JSONObject json, View v){
        callback.editRule(rule_id, json);
    }
    private void onSettingsClick(String rule_id, JSONObject json, View v){
        callback.editRule(rule_id, json);
    }
    /**
     * Gives back the activity passed to the constructor.
     */
    public static Activity getActivity(TimelineListAdapter adapter) {
        return adapter.activity;
    }
}
