/*
 * Builds the timeline screen: navigation bar, side menu and group list; a paged event list fed by
 * HeaderedEvents in pages of 20; and one request for the next week of upcoming events, whose reply
 * is kept in upcoming and pushed into any UpcomingView header. Adapter callbacks open the video
 * player, the rule editor or another section, and the add-group hooks show the progress bar and
 * refresh the groups. The upcoming subscription lives in disposables and is cleared in onDestroy.
 */
package tw.com.galmevel.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import tw.com.galmevel.view.ActionActivity;
import tw.com.galmevel.view.EditRuleActivity;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.RuleActivity;
import tw.com.galmevel.view.SettingViewActivity;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.Utility;
import tw.com.galmevel.view.VideoViewActivity;
import tw.com.galmevel.view.adapter.TimelineListAdapter;
import tw.com.galmevel.view.adapter.UpcomingThumbnailAdapter;
import tw.com.galmevel.view.doUpdateDeviceListThread;
import tw.com.galmevel.view.doUpdateRuleListThread;
import tw.com.galmevel.view.factory.EventDataSourceFactory;
import tw.com.galmevel.view.fragment.AddGroupDialogFragment;
import tw.com.galmevel.view.storage.RemoteUpcomingDataSource;
import tw.com.galmevel.view.util.Const;
import tw.com.galmevel.view.view.SideMenuView;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.view.UpcomingView;

/**
 * Every device's events, newest first, under a header of the coming week's scheduled events. A
 * camera event plays its clip; a rule's event opens the rule.
 */
public class TimelineActivity extends DrawerActivity implements SideMenuView.SideMenuCallback,
        TimelineListAdapter.TimelineListCallback, UpcomingThumbnailAdapter.ThumbnailCallback,
        AddGroupDialogFragment.OnClickAddGroupListener {

    public RecyclerView list;
    public TimelineListAdapter adapter;
    /**
     * Null until the first reply; while null, the attach listener leaves headers untouched.
     */
    public ArrayList<JSONObject> upcoming = null;
    public final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);

        SimpleNavigationBar navigationBar = findViewById(R.id.timeline_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(getString(R.string.Timeline));
        navigationBar.addDrawer(this, findViewById(R.id.timeline_drawer));

        SideMenuView sideMenu = new SideMenuView(getApplicationContext());
        sideMenu.setSideMenuCallback(this);
        sideMenu.setUsername(UserData.get_username());
        ((RelativeLayout) findViewById(R.id.timeline_sideview)).addView(sideMenu);
        // Both the add button and its label open the add-group dialog.
        findViewById(R.id.sidemenu_add_group_button).setOnClickListener(v -> onClickAddGroupItem());
        findViewById(R.id.sidemenu_add_group_text).setOnClickListener(v -> onClickAddGroupItem());
        // The tag "timeline" names this screen's list for GroupListView; postAddGroup passes the
        // same tag.
        update_groups("timeline", doUpdateDeviceListThread.get_group_list());
        doUpdateRuleListThread.fire_update();

        list = findViewById(R.id.timeline_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Rows match by their "id" string and have equal contents when their whole JSON text is
        // equal, so any changed field rebinds the row; objects without "id" give "" and count as
        // the same item.
        adapter = new TimelineListAdapter(this, this, this, new DiffUtil.ItemCallback<JSONObject>() {
            @Override
            public boolean areItemsTheSame(@NonNull JSONObject a, @NonNull JSONObject b) {
                return a.optString("id").equals(b.optString("id"));
            }

            @Override
            public boolean areContentsTheSame(@NonNull JSONObject a, @NonNull JSONObject b) {
                return a.toString().equals(b.toString());
            }
        });
        list.setAdapter(adapter);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // A header scrolled back into view may be a new or recycled view, so it is
                // refilled from upcoming each time it attaches.
                if (view instanceof UpcomingView && upcoming != null) ((UpcomingView) view).updateData(upcoming);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        // The factory builds a fresh HeaderedEvents each time the paged list asks for a new
        // source; each new PagedList goes to submitList and is diffed with the callback above.
        new LivePagedListBuilder<>(new DataSource.Factory<Integer, JSONObject>() {
            @NonNull
            @Override
            public DataSource<Integer, JSONObject> create() {
                return new HeaderedEvents();
            }
        }, 20).build().observe(this, adapter::submitList);

        // 86400 is the seconds in a day, so the window runs from now to now + 604800; with now =
        // 1,000,000 that is 1,000,000 to 1,604,800.
        long now = Utility.GetCurrentTimestamp();
        // Subscribed before asking: the reply may come on another thread before the call returns.
        RemoteUpcomingDataSource upcoming = new RemoteUpcomingDataSource();
        // observeOn moves the reply to the main thread, since showUpcoming touches views.
        disposables.add(upcoming.objectObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showUpcoming, Throwable::printStackTrace));
        upcoming.getUpcomingInfoByTime(now, now + 7 * 86400);
    }

    @Override
    protected void onDestroy() {
        // clear disposes the subscription, so a late reply never reaches showUpcoming after
        // destroy.
        disposables.clear();
        super.onDestroy();
    }

    /**
     * The adapter keeps position 0 for the upcoming header, so the first page starts with a
     * placeholder item there.
     */
    public static class HeaderedEvents extends EventDataSourceFactory.EventDataSource {
        public HeaderedEvents() {
            super(null);
        }

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, JSONObject> callback) {
            // Wraps the callback so both onResult forms go through the plain one; position and
            // totalCount are dropped because the added header would make them off by one.
            super.loadInitial(params, new LoadInitialCallback<Integer, JSONObject>() {
                @Override
                public void onResult(@NonNull List<JSONObject> data, int position, int totalCount, Integer previousPageKey, Integer nextPageKey) {
                    onResult(data, previousPageKey, nextPageKey);
                }

                @Override
                public void onResult(@NonNull List<JSONObject> data, Integer previousPageKey, Integer nextPageKey) {
                    // An empty JSONObject takes position 0; 20 loaded events give 21 items. Only
                    // the initial load adds it, so later pages have no header.
                    List<JSONObject> withHeader = new ArrayList<>();
                    withHeader.add(new JSONObject());
                    withHeader.addAll(data);
                    callback.onResult(withHeader, previousPageKey, nextPageKey);
                }
            });
        }
    }

    /**
     * Keeps the coming events and shows them in the header, now if it is on screen, else when the
     * list attaches it.
     */
    public void showUpcoming(JSONObject result) {
        // A missing "data" array leaves an empty list, which still replaces the earlier one and
        // empties the shown headers.
        upcoming = new ArrayList<>();
        JSONArray data = result.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            upcoming.add(data.optJSONObject(i));
        }
        // Only children attached now are updated; a header off screen is filled by the attach
        // listener when it returns.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof UpcomingView) ((UpcomingView) list.getChildAt(i)).updateData(upcoming);
        }
    }

    @Override
    public void playVideo(String device_id, JSONObject json) {
        Intent intent = new Intent(this, VideoViewActivity.class);
        // The archive id and scope are appended with "&" after the URL that get_restful_api_url
        // returns.
        intent.putExtra("url", GalmevelAPI.get_restful_api_url("devices/" + device_id + "/archives/download")
                + "&archive_id=" + json.optString(Const.KEY_VIDEO) + "&scope=" + Const.CLOUD_ARCHIVE);
        intent.putExtra("device_id", device_id);
        intent.putExtra("jump", json.optString(Const.KEY_JUMP));
        startActivity(intent);
    }

    @Override
    public void editRule(String rule_id, JSONObject json) {
        // Finds the rule by id; with duplicate ids the last match wins, and with no match nothing
        // opens.
        JSONObject rule = null;
        JSONArray group = new JSONArray();
        JSONArray rules = doUpdateRuleListThread.rules;
        for (int i = 0; i < rules.length(); i++) {
            if (rules.optJSONObject(i).optString("id").equals(rule_id)) rule = rules.optJSONObject(i);
        }
        if (rule == null) return;
        // Collects every rule whose group_id matches, ignoring case, the chosen rule included.
        for (int i = 0; i < rules.length(); i++) {
            if (rules.optJSONObject(i).optString("group_id").equalsIgnoreCase(rule.optString("group_id"))) group.put(rules.optJSONObject(i));
        }
        Intent intent = new Intent(this, EditRuleActivity.class);
        intent.putExtra("rule_data", rule.toString());
        intent.putExtra("rule_group_data", group.toString());
        intent.putExtra("rule_type", getString(R.string.Rule));
        startActivity(intent);
    }

    @Override
    public void onClickThumbnail(JSONObject json) {
    }

    @Override
    public void onPageSelected(String page) {
        // "timeline" only closes the menu, as this screen is already that page; a page name not
        // listed here does nothing.
        switch (page) {
            case "timeline":
                toggleMenu(false);
                break;
            case "rule":
                startActivity(new Intent(getApplicationContext(), RuleActivity.class));
                break;
            case "action":
                startActivity(new Intent(getApplicationContext(), ActionActivity.class));
                break;
            case "setting":
                startActivity(new Intent(getApplicationContext(), SettingViewActivity.class));
                break;
        }
    }

    @Override
    public void preAddGroup() {
        // runOnUiThread lets these hooks be called from any thread; on the UI thread it runs at
        // once.
        runOnUiThread(this::showProgressBar);
    }

    @Override
    public void postAddGroup() {
        // The group list is read again after the add, so the new group appears in the menu.
        runOnUiThread(() -> {
            hideProgressBar();
            update_groups("timeline", doUpdateDeviceListThread.get_group_list());
        });
    }
}
