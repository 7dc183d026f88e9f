package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tw.com.galmevel.view.adapter.TimelineListAdapter;
import tw.com.galmevel.view.adapter.UpcomingThumbnailAdapter;
import tw.com.galmevel.view.storage.RemoteUpcomingDataSource;

/**
 * The timeline's list (TimelineListAdapter with its UpcomingView header) filled from the stand-in's
 * timeline and upcoming passcodes, as the timeline screen fills it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TimelineTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private ActivityController<Host> controller;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public static class Host extends AppCompatActivity {
        RecyclerView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            setContentView(list);
        }
    }

    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "tw.com.galmevel.view.com.squareup.picasso");
    }

    @After
    public void close() {
        disposables.clear();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A fixed list as one page; row 0 is the header's place. */
    private static PagedList<JSONObject> pagedList(List<JSONObject> items) {
        PositionalDataSource<JSONObject> source = new PositionalDataSource<JSONObject>() {
            public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<JSONObject> callback) {
                callback.onResult(items, 0, items.size());
            }
            public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<JSONObject> callback) {
                callback.onResult(items.subList(params.startPosition, Math.min(items.size(), params.startPosition + params.loadSize)));
            }
        };
        return new PagedList.Builder<>(source, new PagedList.Config.Builder().setPageSize(20).setEnablePlaceholders(false).build())
                .setNotifyExecutor(Runnable::run).setFetchExecutor(Runnable::run).build();
    }

    private static void layout(View view) {
        layout(view, 1200);
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, height);
    }

    /** The stand-in's newest events (GET timeline), after a place for the header. */
    private static List<JSONObject> timeline(int length) throws Exception {
        JSONArray events = new JSONArray((String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("timeline", new java.util.HashMap<>(java.util.Map.of("length", "" + length))), 5000, 5000, ""));
        List<JSONObject> items = new ArrayList<>();
        items.add(new JSONObject());
        for (int i = 0; i < events.length(); i++) items.add(events.getJSONObject(i));
        return items;
    }

    private static final DiffUtil.ItemCallback<JSONObject> BY_ID = new DiffUtil.ItemCallback<JSONObject>() {
        public boolean areItemsTheSame(@NonNull JSONObject a, @NonNull JSONObject b) { return a.optString("id").equals(b.optString("id")); }
        public boolean areContentsTheSame(@NonNull JSONObject a, @NonNull JSONObject b) { return a.toString().equals(b.toString()); }
    };

    private static void collect(View view, List<View> clickable, StringBuilder texts) {
        if (view.hasOnClickListeners()) clickable.add(view);
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), clickable, texts);
        }
    }

    @Test
    public void rowsWithoutASnapshotShowOnlyTheirOwnEventWhenReused() throws Exception {
        controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        TimelineListAdapter adapter = new TimelineListAdapter(host, new TimelineListAdapter.TimelineListCallback() {
            public void playVideo(String device_id, JSONObject json) {}
            public void editRule(String rule_id, JSONObject json) {}
        }, json -> {}, BY_ID);
        host.list.setAdapter(adapter);
        // the camera's event (system) and the rule's event (a user's), without snapshots, over and over
        List<JSONObject> events = timeline(2);
        List<JSONObject> items = new ArrayList<>(List.of(events.get(0)));
        for (int i = 0; i < 12; i++) {
            JSONObject event = new JSONObject(events.get(1 + i % 2).toString());
            event.put("id", "e" + i).put("text", "Event " + i).put("image", "");
            items.add(event);
        }
        adapter.submitList(pagedList(items));
        layout(host.list, 300);
        for (int scroll = 0; scroll < 4; scroll++) {
            host.list.scrollBy(0, 250);
            layout(host.list, 300);
        }
        for (int i = 0; i < host.list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = host.list.getChildViewHolder(host.list.getChildAt(i));
            if (holder.getAdapterPosition() == 0) continue;
            StringBuilder texts = new StringBuilder();
            collect(holder.itemView, new ArrayList<>(), texts);
            String shown = texts.toString().replaceAll("[^|]*\\n[^|]*\\|", "");
            assertEquals("Event " + (holder.getAdapterPosition() - 1) + "|", shown);
        }
    }
}
