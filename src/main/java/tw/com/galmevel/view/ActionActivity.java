/*
 * Shows the user's button-triggered rules as "action" groups and lets the user run, edit or add
 * them. update() is notified by doUpdateRuleListThread and doCheckNetworkThread. It keeps only
 * valid button rules whose device is known and posts them to the Handler built in onCreate, which
 * swaps them into actions under dataLock and calls rebuildActionList. That method groups the rules
 * by group_id into rows, each with a play button that sends a rules/press request on its own
 * thread and an edit area that opens EditActionActivity. Edit and add screens are started for
 * result, and a reset_action result runs refreshRules again.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DrawerActivity;
import tw.com.galmevel.view.activity.TimelineActivity;
import tw.com.galmevel.view.fragment.AddGroupDialogFragment;
import tw.com.galmevel.view.view.SideMenuView;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Registered as an Observer in onCreate and removed in onDestroy; also takes the add-group dialog
 * callbacks and side menu page selections.
 */
public class ActionActivity extends DrawerActivity implements Observer, AddGroupDialogFragment.OnClickAddGroupListener, SideMenuView.SideMenuCallback {
    public SimpleNavigationBar navigationBar;
    public DrawerLayout drawerLayout;
    public final String logTag = "Actions";
    /**
     * Codes the Handler in onCreate switches on; MSG_ACTION_EDIT_RESULT and MSG_ACTION_ADD_RESULT
     * also serve as request codes for startActivityForResult, so onActivityResult matches on them.
     */
    public final int MSG_HIDE_PROGRESS_ADD = 0;
    public final int MSG_UPDATE_GROUPS = 1;
    public final int MSG_SET_IMAGE = 2;
    public final int MSG_SHOW_PROGRESS_ADD = 3;
    public final int MSG_POST_ADD_GROUP = 4;

    public final int MSG_NO_INTERNET = 8;
    public final int MSG_INTERNET_OK = 9;
    public final int MSG_ACTION_EDIT_RESULT = 10;
    public final int MSG_ACTION_ADD_RESULT = 11;
    public final String MY_DEVICE_ID_KEY= "MY_DEVICE_ID";
    public final String DELETED_DEVICE_ID_KEY ="DELETED_DEVICE_ID";

    /**
     * Stays null until onCreate assigns it, so refreshRules, update, preAddGroup and postAddGroup
     * depend on onCreate having run first.
     */
    public Handler handler = null;
    /**
     * Replaced as a whole by the MSG_UPDATE_GROUPS branch and read by rebuildActionList; it is
     * never edited in place.
     */
    public JSONArray actions = new JSONArray();
    public ReentrantLock dataLock = new ReentrantLock();

    /**
     * One instance per row; the loading flag makes further taps do nothing until the press request
     * has returned.
     */
    public class PlayButtonListener implements View.OnClickListener {
        public boolean  loading;
        public ImageView playButton;
        public ProgressBar progressBar;
        public Handler handler;
        public String groupId;

        public PlayButtonListener(ImageView button, ProgressBar bar, String groupId) {
            playButton = button;
            progressBar = bar;
            this.groupId = groupId;
            loading = false;
            // Created in the constructor, so it is bound to the Looper of the thread that builds
            // the row (the UI thread in rebuildActionList), and resetPlayButton runs there rather
            // than on the request thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    resetPlayButton();
                }
            };
        }

        public void showLoading() {
            loading = true;
            playButton.setImageResource(R.drawable.status_play_loading);
            progressBar.setVisibility(View.VISIBLE);
        }

        public void resetPlayButton() {
            loading = false;
            playButton.setImageResource(R.drawable.btn_action_play);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (loading)
                return;
            showLoading();
            // The request runs on a new thread so the network call does not block the UI thread;
            // its response is read into result but never inspected.
            Runnable playThread = new Runnable() {
                @Override
                public void run() {
                    String result = new String();
                    // The group is named by appending a group_id parameter to the rules/press API
                    // URL.
                    String url = GalmevelAPI.get_restful_api_url("rules/press")+"&group_id=" + groupId;
                    result = (String) HttpClient.HTTPGet(url, 5000, 60000, result);
                    Message msg = new Message();
                    // The message is empty because the Handler resets the button on any message,
                    // whatever the request returned.
                    handler.sendMessage(msg);
                }
            };
            new Thread(playThread).start();
        }
    }

    /**
     * Hands the group id and its rules, serialized as a JSON string, to EditActionActivity under
     * request code MSG_ACTION_EDIT_RESULT, so a reset_action result from that screen leads
     * onActivityResult to refresh the list.
     */
    public class EditGroupListener implements View.OnClickListener {
        public String groupId;
        public JSONArray groupActions;
        public EditGroupListener(String groupId, JSONArray groupActions) {
            this.groupId = groupId;
            this.groupActions = groupActions;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("action_group_id", groupId);
            bundle.putString("action_group_data", groupActions.toString());
            intent.putExtras(bundle);
            intent.setClass(ActionActivity.this, EditActionActivity.class);
            startActivityForResult(intent, MSG_ACTION_EDIT_RESULT);

        }
    }

    /**
     * True only when the rule has action.device_id and if_contain_device reports that id; a
     * missing field or any thrown exception yields false, so update() drops such rules.
     */
    public boolean containsDevice(JSONObject action){
        boolean isContain = false;
        try {
            String deviceId = action.getJSONObject("action").getString("device_id");
            isContain = doUpdateDeviceListThread.if_contain_device(deviceId);
        }catch (Exception e){}
        return isContain;
    }
    /**
     * All four progress methods drive the same progress bar inherited from the superclass, so the
     * "message" and "add" pairs can hide each other's indicator.
     */
    public void showProgressMessage() {
        showProgressBar();
    }

    public void hideProgressMessage() {
        hideProgressBar();
    }

    public void showProgressForAdd() {
        showProgressBar();
    }

    public void hideProgressForAdd() {
        hideProgressBar();
    }

    /**
     * When the progress bar is already showing, a refresh is taken to be pending and the call
     * returns; if that check throws, the refresh goes ahead anyway.
     */
    public void refreshRules() {

        try
        {
            if (isProgressBarShowing())
                return;
        } catch (Exception ex) {}
        // The Handler answers MSG_HIDE_PROGRESS_ADD by showing the progress bar; the
        // MSG_UPDATE_GROUPS branch hides it again once update() posts the new list.
        handler.sendEmptyMessage(MSG_HIDE_PROGRESS_ADD);
        doUpdateRuleListThread.fire_update();
    }

    /**
     * Delegates to the inherited update_groups; onCreate and the post-add-group message both pass
     * the type "action".
     */
    public void refreshGroups(String type, JSONArray groups) {
        update_groups(type, groups);
    }

    /**
     * Rebuilds every row from actions each time; nothing is reused between calls, so view ids and
     * listeners are created anew.
     */
    public void rebuildActionList() {
        ScrollView scrollContainer = (ScrollView)findViewById(R.id.scroll);

        LinearLayout actionListView = (LinearLayout)findViewById(R.id.actions);
        // Children of each RelativeLayout row are removed before the rows themselves; children of
        // any other type throw ClassCastException and are skipped.
        for (int i=0; i<actionListView.getChildCount(); i++) {
            try {
                RelativeLayout row = (RelativeLayout) actionListView.getChildAt(i);
                row.removeAllViews();
            }
            catch (ClassCastException ex) {}
        }
        actionListView.removeAllViews();
        // With no actions both the list and its scroll container are hidden and no rows are built.
        if (actions.length() == 0) {
            actionListView.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.GONE);
            return;
        }
        else {
            actionListView.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.VISIBLE);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Groups rules by group_id, keeping each group's rules in list order; a rule with no
        // group_id throws and is left out. HashMap iteration order sets the row order, so rows
        // need not follow the order of actions.
        Map<String,JSONArray> groups = new HashMap<String,JSONArray>();
        for (int i=0; i<actions.length(); i++) {
            try {
                JSONObject rule = actions.getJSONObject(i);
                String groupId = rule.getString("group_id");
                if (groups.containsKey(groupId)) {
                    groups.get(groupId).put(rule);
                }
                else {
                    groups.put(groupId,new JSONArray());
                    groups.get(groupId).put(rule);
                }
            }
            catch (Exception ex) {}
        }
        int actionRowHeight = Utility.GetDP(this, 150);
        // View id counter shared by all groups in one rebuild; it is incremented before each
        // setId, so the first device label gets id 2, the next 3, and so on.
        int id = 1;
        for (Map.Entry<String,JSONArray> entry: groups.entrySet()) {
            String groupId = entry.getKey();
            JSONArray rules = entry.getValue();
            RelativeLayout item = new RelativeLayout(this);
            LinearLayout.LayoutParams ruleItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionRowHeight);
            ruleItemParams.setMargins(0, 20, 0, 0);
            item.setBackgroundColor(Color.LTGRAY);
            item.setLayoutParams(ruleItemParams);
            // The weight sum of 1 with two children at 0.5 splits each row into equal halves: the
            // picture with the play button on the left, the text on the right.
            TableRow tagRow = new TableRow(this);
            TableRow.LayoutParams tagRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tagRow.setWeightSum(1.0f);
            tagRow.setLayoutParams(tagRowParams);
            item.addView(tagRow);

            RelativeLayout picBlock = new RelativeLayout(this);
            picBlock.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
            tagRow.addView(picBlock);
            ImageView picRule;
            picRule = new ImageView(this);
            picRule.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            // Every row shows the same drawable; nothing here picks an image per group.
            picRule.setImageResource(R.drawable.light_dark_bed_lamp);
            picRule.setScaleType(ImageView.ScaleType.FIT_XY);
            picBlock.addView(picRule);

            // The progress bar and the play button are both centred; the bar is added after the
            // button, so it is drawn on top while loading.
            ProgressBar progressPlay = new ProgressBar(this);
            RelativeLayout.LayoutParams progressPlayParams = new RelativeLayout.LayoutParams(Utility.GetDP(this, 32), Utility.GetDP(this, 32));
            progressPlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            progressPlay.setLayoutParams(progressPlayParams);
            progressPlay.setVisibility(View.GONE);

            ImageView playButton = new ImageView(this);
            RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(Utility.GetDP(this, 64), Utility.GetDP(this, 64));
            playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            playButton.setLayoutParams(playButtonParams);
            playButton.setImageResource(R.drawable.btn_action_play);
            playButton.setOnClickListener(new PlayButtonListener(playButton, progressPlay, groupId));
            picBlock.addView(playButton);
            picBlock.addView(progressPlay);

            RelativeLayout contentBlock = new RelativeLayout(this);
            TableRow.LayoutParams contentBlockParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
            contentBlock.setBackgroundColor(Color.WHITE);
            contentBlock.setLayoutParams(contentBlockParams);
            // Tapping anywhere in the right half opens the editor for the whole group, with all of
            // its rules.
            contentBlock.setOnClickListener(new EditGroupListener(groupId, rules));
            tagRow.addView(contentBlock);

            TextView name = new TextView(this);
            int margin = Utility.GetDP(this, 16);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(this, 48));

            nameParams.setMargins(margin, margin, 0, 0);
            name.setLayoutParams(nameParams);
            // The row title is the name of the group's first rule; if that field is missing the
            // title stays empty.
            try {
                name.setText(rules.getJSONObject(0).getString("name"));
            }
            catch (Exception ex) {}
            name.setTextSize(16);
            name.setTypeface(null, Typeface.BOLD);
            name.setSingleLine(false);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setLines(2);

            contentBlock.addView(name);

            ImageView bar = new ImageView(this);

            RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(5, (int)(actionRowHeight*0.6));
            barParams.setMargins(margin, margin+Utility.GetDP(this, 48), 0,0);
            bar.setLayoutParams(barParams);
            bar.setBackgroundColor(Color.LTGRAY);

            contentBlock.addView(bar);

            boolean firstDevice = true;
            int deviceCount = 0;
            int maxDevice = 4;
            // Lists at most maxDevice (4) device names. A rule whose device name is empty is
            // skipped without counting, so later rules can still fill the four slots.
            for (int i=0; i< rules.length() && deviceCount < maxDevice; i++) {
                try {
                    JSONObject rule = rules.getJSONObject(i);
                    String deviceId = rule.getJSONObject("action").getString("device_id");
                    JSONObject deviceData = doUpdateDeviceListThread.get_device_data(deviceId);
                    String name_text = deviceData.getString("name");

                    if (name_text.isEmpty())
                        continue;
                    TextView device = new TextView(this);

                    RelativeLayout.LayoutParams deviceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // The first label is placed by a top margin equal to the title height plus
                    // margin; each later label is set BELOW the previous label's id. 30 / 2 is
                    // integer division, giving a 15 dp indent past the bar.
                    if (firstDevice == false) {
                        deviceParams.addRule(RelativeLayout.BELOW, id);
                        deviceParams.setMargins(margin + Utility.GetDP(this, 30 / 2), 0, 0, 0);
                    } else {
                        deviceParams.setMargins(margin + Utility.GetDP(this, 30 / 2), margin + Utility.GetDP(this, 48), 0, 0);
                    }
                    id = id + 1;
                    device.setId(id);
                    device.setLayoutParams(deviceParams);
                    device.setText(name_text);
                    device.setTextSize(12);
                    device.setSingleLine(true);
                    device.setEllipsize(TextUtils.TruncateAt.END);

                    contentBlock.addView(device);

                    deviceCount++;
                    firstDevice = false;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (deviceCount >= maxDevice+1) {
                TextView device = new TextView(this);

                RelativeLayout.LayoutParams deviceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                deviceParams.addRule(RelativeLayout.BELOW, id);
                deviceParams.setMargins(margin + Utility.GetDP(this, 30 / 2), 0, 0, 0);
                id = id + 1;
                device.setId(id);
                device.setLayoutParams(deviceParams);
                device.setText("...");
                device.setTextSize(12);
                device.setSingleLine(true);
                device.setEllipsize(TextUtils.TruncateAt.END);

                contentBlock.addView(device);
            }

            actionListView.addView(item);
        }
    }

    /**
     * Both request codes refresh only when reset_action is true. If data is null, as when the
     * child finishes without a result intent, getBooleanExtra throws and the catch refreshes
     * anyway. Other request codes are ignored.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MSG_ACTION_EDIT_RESULT:
                try {
                    boolean reset = data.getBooleanExtra("reset_action", false);
                    if (reset) {
                        refreshRules();
                    }
                }
                catch(Exception ex) {
                    refreshRules();
            }
                break;
            case MSG_ACTION_ADD_RESULT:
                try {
                    boolean reset = data.getBooleanExtra("reset_action", false);
                    if (reset) {
                        refreshRules();
                    }
                }
                catch(Exception ex) {
                    refreshRules();
                }
                break;
        }
    }

    /**
     * The order matters: the Handler is created before refreshRules and before the observers are
     * registered, since both send messages to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        navigationBar = findViewById(R.id.action_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(getString(R.string.Actions));

        drawerLayout = findViewById(R.id.action_drawer);
        navigationBar.addDrawer(this, drawerLayout);
        SideMenuView sideMenu = new SideMenuView(getApplicationContext());
        sideMenu.setUsername(UserData.get_username());
        sideMenu.setSideMenuCallback(this);
        RelativeLayout sideMenuLayout = findViewById(R.id.action_sideview);
        sideMenuLayout.addView(sideMenu);

        // The side menu's add-group icon and its text label both open the same inherited add-group
        // flow, whose dialog reports back through preAddGroup and postAddGroup.
        ImageView addGroupButton = (ImageView)findViewById(R.id.sidemenu_add_group_button);
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddGroupItem();
            }
        });
        TextView addGroupText = (TextView)findViewById(R.id.sidemenu_add_group_text);
        addGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddGroupItem();
            }
        });
        // Created on the UI thread, so all branches below run there, whichever thread sent the
        // message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case MSG_HIDE_PROGRESS_ADD:
                            showProgressMessage();
                            break;
                        case MSG_UPDATE_GROUPS:
                            hideProgressMessage();
                            // The lock keeps the swap of actions from overlapping with other code
                            // that holds dataLock; rebuildActionList runs after the lock is
                            // released.
                            dataLock.lock();
                            actions = (JSONArray) msg.obj;
                            dataLock.unlock();
                            rebuildActionList();
                            break;
                        // The target ImageView travels in obj and the cache key in the data
                        // Bundle; a failure while setting the bitmap is ignored.
                        case MSG_SET_IMAGE:
                            ImageView imageView = (ImageView) msg.obj;
                            String key = msg.getData().getString("image_key");
                            Bitmap bm = ImageCache.getImage(key);
                            try {
                                imageView.setImageBitmap(bm);
                            } catch (Exception ex) {
                            }
                            break;
                        case MSG_SHOW_PROGRESS_ADD:
                            showProgressForAdd();
                            break;
                        // After a group is added, the progress bar is hidden and the inherited
                        // group list is refreshed from the device list's groups.
                        case MSG_POST_ADD_GROUP:
                            hideProgressForAdd();
                            refreshGroups("action", doUpdateDeviceListThread.get_group_list());
                            break;
                        // Shows the bad_network view and brings it above sibling views so it is
                        // not hidden by the rule list; MSG_INTERNET_OK hides it again.
                        case MSG_NO_INTERNET:
                            View networkErrorView = findViewById(R.id.bad_network);
                            networkErrorView.setVisibility(View.VISIBLE);
                            networkErrorView.bringToFront();
                            break;
                        case MSG_INTERNET_OK:
                            networkErrorView = findViewById(R.id.bad_network);
                            networkErrorView.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };
        // Loads the groups and fetches the rules before the network observer is registered; the
        // network state is checked again in onResume.
        refreshGroups("action", doUpdateDeviceListThread.get_group_list());
        doUpdateRuleListThread.add_observer(this, null, null);
        refreshRules();
        doCheckNetworkThread.add_observer(this, null, null);
    }

    /**
     * Side menu navigation: "action" only calls toggleMenu(false), since this screen is that page;
     * the other three names start their activity, and any other name does nothing.
     */
    @Override public void onPageSelected(String name) {
        switch (name) {
            case "rule": {
                Intent rule = new Intent();
                rule.setClass(getApplicationContext(), RuleActivity.class);
                startActivity(rule);
            }
            break;
            case "action":
                toggleMenu(false);
                break;
            case "setting": {
                Intent setting = new Intent();
                setting.setClass(getApplicationContext(), SettingViewActivity.class);
                startActivity(setting);
            }
            break;
            case "timeline": {
                Intent timeline = new Intent();
                timeline.setClass(getApplicationContext(), TimelineActivity.class);
                startActivity(timeline);
            }
            break;
        }
    }

    /**
     * The add menu is inflated only when the user data's keyholder field equals "1", ignoring
     * case; missing user data or a missing field leaves the menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        try {
            JSONObject userData = UserData.get_user_data();
            boolean access = userData.getString("keyholder").equalsIgnoreCase("1") ? true: false;
            if (access == false) {
                menu.clear();
            }
            else {
                getMenuInflater().inflate(R.menu.menu_add, menu);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty group id and data tell EditActionDetailActivity to start a new group; its result
     * arrives under MSG_ACTION_ADD_RESULT.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_action_add) {
            Intent actionDetail = new Intent();
            Bundle groupData = new Bundle();
            groupData.putString("action_group_id", "");
            groupData.putString("action_group_data", "");
            actionDetail.putExtras(groupData);
            actionDetail.setClass(this, EditActionDetailActivity.class);
            startActivityForResult(actionDetail, MSG_ACTION_ADD_RESULT);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same keyholder rule each time the menu is prepared, so the invalidateOptionsMenu
     * call in onResume brings the menu up to date with the current user data.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        try {
            JSONObject userData = UserData.get_user_data();
            boolean access = userData.getString("keyholder").equalsIgnoreCase("1") ? true: false;
            if (access == false) {
                menu.clear();
            }
            else {
                getMenuInflater().inflate(R.menu.menu_add, menu);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Asks for a new network check each time the screen returns; the result comes back through
        // update() as INTERNET_OK or NO_INTERNET.
        doCheckNetworkThread.fire_update();
        invalidateOptionsMenu();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Removing both observers stops update() from posting to this Handler after the activity
        // is gone.
        doUpdateRuleListThread.remove_observer(this);
        doCheckNetworkThread.remove_observer(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to DeviceViewActivity at the group index saved in "group_index" (default 0)
        // and finishes this screen. Every other key is passed to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                SharedPreferences spf = getSharedPreferences("group_index",0);
                int groupId = spf.getInt("index", 0);

                Intent intent = new Intent();
                Bundle groupData = new Bundle();
                groupData.putInt("group_index", groupId);
                intent.setClass(getApplicationContext(), DeviceViewActivity.class);
                intent.putExtras(groupData);

                startActivity(intent);
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Back is handled here, so false is returned only after starting DeviceViewActivity and
        // finishing this screen.
        return false;
    }
    @Override
    public void preAddGroup() {
        // The dialog callbacks go through the Handler, so the progress bar changes run on the UI
        // thread whatever thread calls them.
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS_ADD);
    }

    @Override
    public void postAddGroup() {
        handler.sendEmptyMessage(MSG_POST_ADD_GROUP);
    }

    /**
     * A non-null argument is taken as a String network status; any value other than INTERNET_OK or
     * NO_INTERNET (ignoring case) is ignored, and a non-String value throws ClassCastException. A
     * null argument means the rule list has changed.
     */
    @Override
    public void update(Observable observable, Object o) {
        JSONArray ruleList;
        Log.wtf(logTag, "Got notified");
        if (o != null) {
            if (((String)o).equalsIgnoreCase("INTERNET_OK")) {
                handler.sendEmptyMessage(MSG_INTERNET_OK);
            }
            else if (((String)o).equalsIgnoreCase("NO_INTERNET")) {
                handler.sendEmptyMessage(MSG_NO_INTERNET);
            }
        }
        else {
            ruleList = doUpdateRuleListThread.get_rule_list();
            // A new local array is built and then handed off, so the actions field is replaced
            // only on the UI thread in the MSG_UPDATE_GROUPS branch.
            JSONArray actions = new JSONArray();

            for (int i=0; i<ruleList.length(); i++) {
                try {
                    JSONObject rule = ruleList.getJSONObject(i);
                    // A rule is kept only if its trigger's button field is "1", its valid field is
                    // "1" and containsDevice is true. For example, a valid rule whose trigger has
                    // button "0" is dropped; a missing trigger or field throws and drops the rule
                    // silently.
                    JSONObject triggerData = doUpdateTriggerListThread.get_trigger_data(rule.getJSONObject("trigger").getString("id"));
                    String button = triggerData.getString("button");
                    if (button.equalsIgnoreCase("1") && rule.getString("valid").equalsIgnoreCase("1") && containsDevice(rule) == true) {
                        actions.put(rule);
                    }
                } catch (Exception ex) {
                }
            }
            // The filtered list travels in obj and is not touched after sending, so the Handler
            // can use it without copying.
            Message msg = new Message();
            msg.what = MSG_UPDATE_GROUPS;
            msg.obj = actions;
            handler.sendMessage(msg);
        }
    }

}
