/*
 * A card that holds a title and a horizontal list of upcoming-event thumbnails. initViews, run by
 * every constructor, inflates view_upcoming_list, styles the card and attaches an
 * UpcomingThumbnailAdapter in its loading state. Callers then pass a thumbnail callback and data
 * lists, which go straight to that adapter.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.adapter.UpcomingThumbnailAdapter;

public class UpcomingView extends LinearLayout {

    public RecyclerView thumbnailList;
    public TextView titleView;

    public UpcomingThumbnailAdapter thumbnailAdapter;
    public UpcomingView(Context context) {
        super(context);
        initViews();
    }

    public UpcomingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UpcomingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        View.inflate(getContext(), R.layout.view_upcoming_list,this);
        titleView = this.findViewById(R.id.upcoming_thumbnail_title);
        thumbnailList = this.findViewById(R.id.upcoming_thumbnail_list);

        // LayoutParams resolves to LinearLayout.LayoutParams here: full width, height wrapping
        // content, and 16 units converted by Utility.GetPX as the left, top and right margins,
        // with no bottom margin.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(Utility.GetPX(getContext(),16), Utility.GetPX(getContext(),16), Utility.GetPX(getContext(),16), 0);
        this.setLayoutParams(params);

        this.setBackground(Utility.getCornerBackground(getContext(), getContext().getColor(R.color.upcoming_blue),4, Color.WHITE));

        // The title is upper-cased at runtime with the default locale.
        titleView.setText(getContext().getString(R.string.upcoming_event_title).toUpperCase());

        thumbnailAdapter = new UpcomingThumbnailAdapter(getContext());

        // Starts the adapter in its loading state, where it stays until updateData supplies
        // entries.
        thumbnailAdapter.setLoading();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        // Side padding with clipToPadding off lets thumbnails scroll through the 16-unit gutters
        // instead of being cut off at the padding edge.
        thumbnailList.setPadding(Utility.GetPX(getContext(),16),0,Utility.GetPX(getContext(),16),0);
        thumbnailList.setClipToPadding(false);
        thumbnailList.setAdapter(thumbnailAdapter);

    }

    public void setThumbnailBtnCallback(UpcomingThumbnailAdapter.ThumbnailCallback callback) {
        thumbnailAdapter.setCallback(callback);
    }

    public void updateData(ArrayList<JSONObject> datas) {
        thumbnailAdapter.updateData(datas);
    }
}
