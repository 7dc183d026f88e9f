/*
 * Binds paged JSON event records to timeline rows, each showing a date and time label, a snapshot
 * thumbnail loaded with Picasso and a small icon. The icon's size and image come from the record's
 * rule trigger and action ids. The icon and row backgrounds depend on the view model's live flag
 * and selected event, and the selected event is compared against adapter positions. Taps on the
 * thumbnail go to the EventListCallback given to the constructor.
 */
package tw.com.galmevel.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import com.squareup.picasso.Transformation;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.viewmodel.LiveViewFragmentViewModel;

public class EventListAdapter extends PagedListAdapter<JSONObject, EventListAdapter.EventViewHolder>
{

    /**
     * Receives the bound adapter position and the event record when a row's thumbnail is tapped.
     */
    public interface EventListCallback {
        public void onClickEventItem(int position, JSONObject item);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout listContainer;
        public ImageView imageView;
        public ImageView iconView;
        public TextView timeText;
        public RelativeLayout topLine;
        public RelativeLayout bottomLine;
        /**
         * Drawable taken from the freshly inflated layout, so rows that are not rule locks can get
         * the original image back after the holder is recycled.
         */
        public Drawable defaultIcon;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    public Context context;
    public EventListCallback callback;
    /**
     * Read on every bind for the live flag and the selected event position, so rows change their
     * look only when they are rebound after those values change.
     */
    public LiveViewFragmentViewModel viewModel;

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {

        JSONObject item = getItem(position);
        // PagedListAdapter yields null for positions whose page is not loaded yet, and such rows
        // are left untouched until they are rebound with data.
        if (item == null) {
            return;
        }
        String formated_text = null;
        String time = item.optString("timestamp", "");
        String archiveId = item.optString("image", "");
        String devid = item.optString("device");

        try {

            // An empty or non-numeric timestamp throws here and the catch below swallows it, so
            // the time text is not set on this bind while the icon and image steps still run.
            Long timestamp = Long.parseLong(time);
            formated_text = Utility.get_formatted_text(timestamp, "h:mm a");
            String date;

            // Times later than Utility.GetTimestampToday() show the localized Today string above a
            // time such as "9:05 AM"; older ones show their yyyy-MM-dd date above the time.
            if (timestamp > Utility.GetTimestampToday()) {
                date = this.context.getString(R.string.Today);
            } else {
                date = Utility.get_formatted_text(timestamp.longValue(), "yyyy-MM-dd");
            }

            holder.timeText.setText(date + "\n" + formated_text);

        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();

        // By default the icon is 16 dp with the layout's own image. Only a rule record whose
        // trigger id, action id and trigger value match one of the two checked combinations
        // switches to a 32 dp lock icon, mode 0 or 1.
        int size = 16;
        int ruleMode = -1;
        // A rule record missing any of the nested rule, trigger or action fields throws
        // JSONException, which is logged and leaves the defaults in place.
        if (item.optString("key","").equals("rule")) {
            try {
                String trigger = item.getJSONObject("rule").getJSONObject("trigger").getString("id");
                String action = item.getJSONObject("rule").getJSONObject("action").getString("id");
                String triggerValue = item.getJSONObject("rule").getJSONObject("trigger").getString("value");
                if(trigger.equals("25") && action.equals("16") && triggerValue.equals("0")){
                    size = 32;
                    ruleMode = 0;
                }
                else if(trigger.equals("25") && action.equals("16") && triggerValue.equals("1")){
                    size = 32;
                    ruleMode = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Width and height are set on every bind because a recycled holder may still carry the 32
        // dp size from an earlier rule row.
        layoutParams.width = Utility.GetDP(this.context, size);
        layoutParams.height = Utility.GetDP(this.context, size);
        holder.iconView.setLayoutParams(layoutParams);
        holder.iconView.invalidate();

        // For ruleMode -1 the image is restored to the icon the layout was inflated with.
        switch (ruleMode){
            case 0:
                holder.iconView.setImageResource(R.drawable.ic_lock_0);
                break;
            case 1:
                holder.iconView.setImageResource(R.drawable.ic_lock_1);
                break;
            default:
                holder.iconView.setImageDrawable(holder.defaultIcon);
                break;
        }

        // The icon is orange only when the list is not live and this position is the selected
        // event, and blue otherwise; the radius argument is half the size value, 8 or 16.
        holder.iconView.setBackground(Utility.getCornerBackground(this.context,
                (((boolean)this.viewModel.isLive().getValue())||(position != this.viewModel.getSelectEventId()))?
                        this.context.getResources().getColor(R.color.galmevel_blue):
                        this.context.getResources().getColor(R.color.galmevel_orange),
                size / 2, Color.WHITE, new boolean[]{true, true, true, true}));

        Timber.d("onBindViewHolder: %d %d", position,this.viewModel.getSelectEventId());
        // A selection of -1 means nothing is selected and gives the light grey; the slightly
        // darker grey marks the selected position only while not live.
        if(this.viewModel.getSelectEventId() == -1){
            holder.listContainer.setBackgroundColor(this.context.getResources().getColor(R.color.lightest_grey));
        }else if(! ((boolean)this.viewModel.isLive().getValue()) && position == this.viewModel.getSelectEventId()){
            holder.listContainer.setBackgroundColor(0xFFDFDFDF);
        }
        else{
            holder.listContainer.setBackgroundColor(this.context.getResources().getColor(R.color.lightest_grey));
        }


        // The archive id is appended as extra query parameters to the API URL for the device's
        // snapshot.
        String target_url = GalmevelAPI.get_restful_api_url("devices/" + devid + "/archives/snapshot") + String.format("&scope=CloudArchives&archive_id=%s", archiveId);
        // cache key
        String cacheKey = String.format("timeline_%s_%s", devid, archiveId);

        // Picasso applies the 640x360 resize with centerCrop before running the custom
        // transformation, so the crop below works on that size.
        Picasso.get()
            .load(target_url)
            .resize(640, 360)
            .transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    // Keeps the middle half in each direction: a 640x360 source yields a 320x180
                    // bitmap starting at x 160, y 90. The source is recycled because a new bitmap
                    // is returned.
                    Bitmap result = Bitmap.createBitmap(source, source.getWidth() / 4, source.getHeight() / 4, source.getWidth() / 2, source.getHeight() / 2);
                    source.recycle();

                    return result;
                }

                @Override
                public String key() {
                    // A fixed key keeps this cropped result apart from untransformed loads of the
                    // same URL in Picasso's cache.
                    return "crop";
                }
            })
            .centerCrop()
            .placeholder(new ColorDrawable(Color.LTGRAY))
            .error(new ColorDrawable(Color.LTGRAY))
            .into(holder.imageView, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(Exception e) {
                    // Drops any memory-cached image for this URL so that a later bind requests it
                    // again.
                    Picasso.get().invalidate(target_url);
                }
            });


        // The position and item captured at bind time are what the callback receives.
        holder.imageView.setOnClickListener((v)->{onItemClick(position, item, v);});
    }


    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_timeline_event, parent, false);
        EventViewHolder holder = new EventViewHolder(view);

        holder.listContainer = view.findViewById(R.id.event_list_container);
        holder.timeText = view.findViewById(R.id.event_view_text);
        holder.iconView = view.findViewById(R.id.event_view_icon);
        holder.defaultIcon = holder.iconView.getDrawable();
        holder.imageView = view.findViewById(R.id.event_view_image);
        holder.topLine = view.findViewById(R.id.event_view_topline);
        holder.bottomLine = view.findViewById(R.id.event_view_bottomline);

        return holder;
    }


    /**
     * The diff callback lets PagedListAdapter compare old and new records whenever a new paged
     * list is submitted.
     */
    public EventListAdapter(Context context, @NonNull DiffUtil.ItemCallback<JSONObject> diffCallback, EventListCallback callback, LiveViewFragmentViewModel viewModel) {
        super(diffCallback);
        this.context = context;
        this.callback = callback;
        this.viewModel = viewModel;
    }

    private void onItemClick(int position, JSONObject data, View view) {
        this.callback.onClickEventItem(position, data);
    }

}
