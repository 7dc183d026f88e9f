/*
 * Adapter in two states: after setLoading it reports a single row bound as a spinner with empty
 * texts and no click; after updateData it binds one row per event, with an icon chosen by passcode
 * type, the start time, the passcode alias and the device name, and it forwards clicks to the
 * callback. Each state change redraws all rows through notifyDataSetChanged.
 */
package tw.com.galmevel.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.util.PasscodeUtil;

/**
 * Thumbnails of the upcoming events (GET upcoming: start_time, end_time, device_name and the
 * passcode under "data"). Until updateData is called after setLoading, one loading thumbnail is
 * shown instead.
 */
public class UpcomingThumbnailAdapter extends RecyclerView.Adapter<UpcomingThumbnailAdapter.ThumbnailViewHolder> {

    public interface ThumbnailCallback {
        void onClickThumbnail(JSONObject json);
    }

    /**
     * Its fields are filled in onCreateViewHolder, not in the constructor.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView icon;
        public TextView timeText;
        public TextView nameText;
        public TextView deviceText;
        public ProgressBar loading;

        public ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public Context context;
    public ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * False at first, so a new adapter shows no rows until setLoading or updateData.
     */
    public boolean isLoading;
    public ThumbnailCallback callback;

    public UpcomingThumbnailAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Clears items too, so the list is empty when loading ends without data.
     */
    public void setLoading() {
        this.isLoading = true;
        this.items.clear();
        notifyDataSetChanged();
    }

    public void setCallback(ThumbnailCallback callback) {
        this.callback = callback;
    }

    /**
     * Copies the given list, so the caller may reuse its own.
     */
    public void updateData(ArrayList<JSONObject> datas) {
        // Leaving loading first makes getItemCount switch from 1 to the new list's size.
        this.isLoading = false;
        this.items = new ArrayList<>();
        this.items.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 5 events and isLoading set this gives 1; after updateData it gives 5, and an empty
        // list gives 0.
        return isLoading ? 1 : items.size();
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_upcoming_thumbnail, parent, false);
        ThumbnailViewHolder holder = new ThumbnailViewHolder(view);

        holder.container = view.findViewById(R.id.upcoming_thumbnail_content);
        holder.icon = view.findViewById(R.id.upcoming_thumbnail_icon);
        holder.timeText = view.findViewById(R.id.upcoming_thumbnail_time);
        holder.nameText = view.findViewById(R.id.upcoming_thumbnail_name);
        holder.deviceText = view.findViewById(R.id.upcoming_thumbnail_device);
        holder.loading = view.findViewById(R.id.upcoming_thumbnail_loading);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        // Every field is reset because holders are recycled; a holder last bound to an event would
        // otherwise keep its texts, icon and click.
        if (isLoading) {
            holder.loading.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.INVISIBLE);
            holder.timeText.setText("");
            holder.nameText.setText("");
            holder.deviceText.setText("");
            holder.container.setOnClickListener(null);
            return;
        }
        JSONObject item = items.get(position);
        // The event's "data" object is its passcode; a missing one becomes empty JSON, so the
        // PasscodeUtil calls always get an object.
        JSONObject passcode = item.optJSONObject("data");
        if (passcode == null) {
            passcode = new JSONObject();
        }

        // GONE frees the spinner's space; in loading the icon is INVISIBLE, so it keeps its space
        // and the row keeps its size.
        holder.loading.setVisibility(View.GONE);
        holder.icon.setVisibility(View.VISIBLE);
        // Recurring passcodes get the recurring icon, every other type the schedule icon.
        holder.icon.setImageResource(PasscodeUtil.getPasscodeType(passcode) == PasscodeUtil.RecurringCode ? R.drawable.ic_recurring : R.drawable.ic_schedule);
        // A missing start_time gives 0 through optLong.
        holder.timeText.setText(Utility.get_formatted_text(item.optLong("start_time"), "MM/dd HH:mm"));
        holder.nameText.setText(PasscodeUtil.getPasscodeAlias(this.context, passcode));
        holder.deviceText.setText(item.optString("device_name"));
        // The lambda holds this row's event; callback is read at click time, so a later
        // setCallback still applies.
        holder.container.setOnClickListener((v) -> {
            if (callback != null) {
                callback.onClickThumbnail(item);
            }
        });
    }
}
