/*
 * Shows the user's device groups as pages of a ViewPager and acts as the hub for work on devices
 * and groups. Group JSON arrives from GroupViewModel's LiveData into update_groups. That method
 * fills the static group_data and group_cameras lists and builds one GroupViewFragmentImpl per
 * shown group, and groupAt maps a page index back to its group. Worker threads and WebsocketMgr
 * report through update(), which passes UI work to the main thread via ui_handler or
 * streamingObserver. Device and group edits go out as HTTP requests, and group data is reloaded
 * afterwards. GroupRenameTask sends its progress messages to the same handler.
 */
package tw.com.galmevel.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.react.ReactApplication;
import com.jakewharton.rxbinding3.viewpager.RxViewPager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.activity.DrawerActivity;
import tw.com.galmevel.view.activity.RNShareDeviceActivity;
import tw.com.galmevel.view.activity.RNSwitchScheduleSetting;
import tw.com.galmevel.view.activity.TimelineActivity;
import tw.com.galmevel.view.adapter.GroupViewPagerAdapter;
import tw.com.galmevel.view.callback.GroupViewFragmentCallback;
import tw.com.galmevel.view.fragment.AddGroupDialogFragment;
import tw.com.galmevel.view.fragment.EditDeviceDialogFragment;
import tw.com.galmevel.view.fragment.GroupViewFragment;
import tw.com.galmevel.view.fragment.GroupViewFragmentImpl;
import tw.com.galmevel.view.fragment.MoveDeviceDialogFragment;
import tw.com.galmevel.view.fragment.RebootDeviceDialogFragment;
import tw.com.galmevel.view.fragment.RemoveDeviceDialogFragment;
import tw.com.galmevel.view.fragment.RenameDeviceDialogFragment;
import tw.com.galmevel.view.object.SimpleObservable;
import tw.com.galmevel.view.storage.AccountSettingDataSource;
import tw.com.galmevel.view.view.CameraPreviewView;
import tw.com.galmevel.view.view.DevicePreviewViewImpl;
import tw.com.galmevel.view.view.GroupListView;
import tw.com.galmevel.view.view.MySwipeRefreshLayout;
import tw.com.galmevel.view.view.SideMenuView;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.viewmodel.GroupViewModel;
import tw.com.galmevel.view.websocket.WebsocketMgr;

/**
 * Implements the listener interfaces of its dialogs, preview views, side menu and group fragments,
 * so each of them calls straight back into this activity; java.util.Observer lets the worker
 * threads deliver their notices to update().
 */
public class DeviceViewActivity extends DrawerActivity implements Observer, EditDeviceDialogFragment.OnSelectEditDeviceDialogListener, RemoveDeviceDialogFragment.DialogListener, RebootDeviceDialogFragment.DialogListener, DevicePreviewViewImpl.DevicePreviewViewListener, RenameDeviceDialogFragment.DialogListener, MoveDeviceDialogFragment.DialogListener, GroupViewFragmentCallback, AddGroupDialogFragment.OnClickAddGroupListener, SideMenuView.SideMenuCallback {
    /**
     * Set in onPause and cleared in onResume; while true, update() drops every notice, and the
     * progress and network views are not redrawn.
     */
    public boolean paused = false;

    public ViewPager viewPager;
    public GroupViewPagerAdapter<GroupViewFragmentImpl> pagerAdapter;
    public SimpleNavigationBar navigationBar;
    public ProgressBar spinner;
    public MySwipeRefreshLayout refreshLayout;

    /**
     * Static and shared through getGroupDatas: every group from the last load, shown or hidden, in
     * server order. update_groups clears and refills it on each load.
     */
    public static ArrayList<JSONObject> group_data = new ArrayList<JSONObject>();
    /**
     * The "cameras" array of each group, kept at the same index as its group in group_data;
     * do_delete_device_task searches it for a device.
     */
    public static ArrayList<JSONArray> group_cameras = new ArrayList<JSONArray>();

    /**
     * One fragment per shown group in page order, so a pager index indexes this list directly (see
     * getFragmentAt).
     */
    public List<GroupViewFragment> groupFragments;
    /**
     * Items for the side GroupListView: shown groups only, in the same order as the pages, which
     * lets goToSelectedGroup use a list position as a page index.
     */
    public List<GroupListView.GroupItem> group_list_data = new ArrayList<>();
    public CompositeDisposable disposables;
    public static final String TAG_ADD_GROUP_DIALOG = "add_new_group";

    /**
     * Receives string commands on the main thread. initStreamingObserver creates a new one on each
     * onResume, so the field is null until the first resume.
     */
    public io.reactivex.Observer<String> streamingObserver;
    /**
     * networkBad and progressVisible hold the last network and progress state; refreshNetworkView
     * and updateProgressView draw them.
     */
    public boolean networkBad;
    public boolean progressVisible;
    public long lastResumeTime;
    public int pendingPageIndex;
    /**
     * Last device passed to startCameraStreaming; reset to empty on each resume.
     */
    public String streamingDeviceId;
    /**
     * Page whose streams onGroupStayed last started. After a resume it is -1, which means none, so
     * the next stay starts streaming again even on the same page.
     */
    public int currentPageIndex;

    public final String _TAG = "DeviceView";
    /**
     * what codes handled by ui_handler. GroupRenameTask sends 13 and 14 as plain numbers, so these
     * values must stay as they are. MSG_NONE and MSG_VALUE_TWO are received but do nothing.
     */
    public final int MSG_NONE = 0;
    public final int MSG_VALUE_TWO = 2;
    public final int MSG_REFRESH_GROUPS = 4;
    /**
     * Request codes for startActivityForResult, read back in onActivityResult. REQUEST_REFRESH
     * fires a device list update, and REQUEST_PAGE_RELOAD selects the current page again.
     */
    public final int REQUEST_REFRESH = 7;
    public final int REQUEST_PAGE_RELOAD = 8;
    public final int MSG_REFRESH_DEVICE = 10;
    public final int MSG_SHOW_SPINNER = 11;
    public final int MSG_HIDE_SPINNER = 12;
    public final int MSG_SHOW_PROGRESS_ALT = 13;
    public final int MSG_HIDE_PROGRESS_ALT = 14;
    public final int MSG_UPDATE_PROMPT = 15;
    public final int MSG_STOP_SPINNER = 16;
    public final int MSG_PARTIAL_DATA = 17;
    public final int MSG_WEBSOCKET_DATA = 18;
    public static final int UPDATE_DEVICE_IMAGE = 1;
    /**
     * Assigned in onCreate with a Handler bound to the creating thread's looper, which is the main
     * thread. It is static so worker threads and GroupRenameTask can reach it through
     * getUiHandler; each new instance of the activity replaces it.
     */
    public static Handler ui_handler = null;

    /**
     * Page to show after a group reload. It starts from the "group_index" extra and is updated in
     * onPause, onGroupStayed, refreshAllDevices and goToSelectedGroup; update_groups and
     * onGroupDataChanged move the pager to it.
     */
    public int initial_page_index = 0;

    public GroupViewModel groupViewModel;

    /**
     * Wires up views, pager, handler and subscriptions, then requests group data and registers
     * with the notifying threads. ui_handler and groupViewModel must exist before the observers
     * are registered at the end, because update() uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_view);

        // With no API key in memory, user data is loaded from storage first, since later requests
        // and the side menu username read from UserData.
        if (UserData.get_api_key().isEmpty())
            UserData.load_user_data(getApplicationContext());

        Timber.d("update_group oncreate");

        groupViewModel = ViewModelProviders.of(this).get(GroupViewModel.class);

        groupFragments = new ArrayList<GroupViewFragment>();

        viewPager = findViewById(R.id.device_view_viewpager);
        // Keeps up to two pages on each side of the current one alive, so their fragments and
        // previews are not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = new GroupViewPagerAdapter<GroupViewFragmentImpl>(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        navigationBar = findViewById(R.id.device_view_navbar);
        navigationBar.initialize(this);

        navigationBar.setTitle(getString(R.string.MyDevice));

        drawerLayout = findViewById(R.id.device_view_drawer);

        navigationBar.addDrawer(this, drawerLayout);

        SideMenuView sideMenuView = new SideMenuView(getApplicationContext());
        sideMenuView.setSideMenuCallback(this);

        sideMenuView.setUsername(UserData.get_username());

        RelativeLayout sideMenu = findViewById(R.id.device_view_sideview);
        sideMenu.addView(sideMenuView);

        refreshLayout = findViewById(R.id.device_view_refresh);
        refreshLayout.setOnRefreshListener(this::onSwipeRefresh);
        spinner = findViewById(R.id.device_view_spinner);

        ImageView addGroupButton = findViewById(R.id.sidemenu_add_group_button);
        addGroupButton.setOnClickListener(this::onAddGroupIconClick);

        TextView addGroupText = findViewById(R.id.sidemenu_add_group_text);
        addGroupText.setOnClickListener(this::onAddGroupTextClick);

        ((ReactApplication) getApplication()).getReactNativeHost()
                .getReactInstanceManager()
                .createReactContextInBackground();

        // The Handler is created here without an explicit Looper, so it runs on the main thread;
        // background code sends what codes to it, and the cases touch views. The message is copied
        // first, and every case reads from the copy.
        ui_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Message msg_copy = new Message();
                msg_copy.copyFrom(msg);

                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg_copy.what) {
                        case MSG_NONE:
                            break;
                        case MSG_VALUE_TWO:
                            break;
                        // Sent by postAddGroup once a group has been added: the progress bar is
                        // hidden and group data reloaded.
                        case MSG_REFRESH_GROUPS:
                            hideProgressBar();
                            groupViewModel.refreshGroupData(true);
                            break;
                        case MSG_REFRESH_DEVICE:
                            refreshCurrentFragment();
                            break;
                        case MSG_SHOW_SPINNER:
                        case MSG_SHOW_PROGRESS_ALT:
                            showProgressBar();
                            break;
                        // Hiding the progress also fires a device list update. As a result, the
                        // end of a group delete or rename leads to a reload whether or not its
                        // request succeeded.
                        case MSG_HIDE_PROGRESS_ALT:
                        case MSG_HIDE_SPINNER:
                            hideProgressBar();
                            doUpdateDeviceListThread.fire_update();
                            break;
                        case MSG_UPDATE_PROMPT:
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceViewActivity.this);
                            builder.setMessage(getResources().getString(R.string.UpdateMessage))
                                    .setPositiveButton(R.string.UpdateNow, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                DeviceViewActivity.this.startActivity(intent);
                                            } catch (ActivityNotFoundException anfe) {
                                                anfe.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.Later, null)
                                    .show();
                            break;
                        case MSG_STOP_SPINNER:
                            stopSpinner();
                            break;
                        // obj holds the id of the single device to refresh; update() sets it for a
                        // PartialUpdate coming from a SimpleObservable.
                        case MSG_PARTIAL_DATA:
                            String device_id = (String) msg_copy.obj;
                            updateCurrentDevicePartial(device_id);
                            break;
                        // obj is a parsed websocket message with "device_id" and "params"; a
                        // message missing either key is logged and dropped.
                        case MSG_WEBSOCKET_DATA:
                            try {
                                JSONObject data = (JSONObject) msg_copy.obj;
                                String id = data.getString("device_id");
                                JSONObject params = data.getJSONObject("params");
                                updateCurrentDeviceParams(id, params);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        };

        // The optional "group_index" extra picks the first page; without extras the field keeps
        // its default of 0.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            initial_page_index = extra.getInt("group_index",0);
            Timber.d("bundle is not empty, initial_page_index: %d", initial_page_index);
        } else {
            Timber.d("bundle is empty, initial_page_index: %d", initial_page_index);
        }
        Timber.d("onCreate DeviceViewActivity, initial_page_index: %d", initial_page_index);

        ViewGroup tip_panel = findViewById(R.id.tip_panel);
        tip_panel.setVisibility(View.GONE);

        Timber.d("update_group: %d", groupViewModel.hashCode());
        // Each new group array from the view model rebuilds the pages through onGroupDataChanged;
        // the observation is bound to this activity's lifecycle.
        groupViewModel.getGroupData().observe(this, (groups) -> onGroupDataChanged(groups) );

        disposables = new CompositeDisposable();
        // Page selection has two subscriptions. The direct one updates title, stored index and
        // menu at once. The second uses throttleWithTimeout, which emits a position only after 1.5
        // s without a newer selection, so streaming starts only on a page the user stays on.
        // Example: swiping from page 0 to 1 to 2 within a second delivers only 2 to onGroupStayed.
        // onDestroy clears all three subscriptions.
        disposables.add(RxViewPager.pageSelections(viewPager)
                .subscribe((position) -> onViewPagerSelected(position)));
        disposables.add(RxViewPager.pageSelections(viewPager)
                .throttleWithTimeout(1500, TimeUnit.MILLISECONDS)
                .subscribe((position) -> onGroupStayed(position)));
        disposables.add(RxViewPager.pageScrollStateChanges(viewPager)
                .subscribe((scrollState) -> onScrollStateChanged(scrollState)));

        // First load; the result arrives through the LiveData observer registered above.
        groupViewModel.refreshGroupData(true);

        // From here on, notices from these three sources reach update(); onDestroy unregisters
        // from the device list and network threads.
        doUpdateDeviceListThread.add_observer(this, null, null);
        WebsocketMgr.getInstance().add_observer(this);
        doCheckNetworkThread.add_observer(this, null, null);
    }

    /**
     * Rebuilds the pages for a new group array and hides the spinner started by a refresh or a
     * device delete. After update_groups, the pager is moved to initial_page_index again and the
     * title is taken from that page's group.
     */
    private void onGroupDataChanged(JSONArray groups){
        // A null value leaves the current pages as they are.
        if (groups == null) return;
        startSpinner();
        Timber.d("update_group start %s", groups.toString().length());
        update_groups("deviceview", groups);
        Timber.d("update_group finish");
        stopSpinner();
        Timber.d("group data changed, initial_page_index: %d", initial_page_index);
        if (viewPager.getCurrentItem() != initial_page_index) {
            viewPager.setCurrentItem(initial_page_index);
        }
        String title;
        try {
            // A page without a group is caught and only logged.
            title = groupAt(viewPager.getCurrentItem()).optString("name");
            setTitle(title);

        } catch ( Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The superclass gets a new empty Bundle rather than outState, so nothing it writes ends up in
     * outState; onCreate loads group data afresh on every creation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(new Bundle());
    }

    /**
     * Resets the per-visit state, then restarts the background work. initStreamingObserver must
     * run first, because the updates fired below can lead update() to push commands into
     * streamingObserver.
     */
    @Override
    public void onResume() {
        super.onResume();

        Timber.d("update_group onResume");

        initStreamingObserver();

        paused = false;
        networkBad = false;
        progressVisible = false;
        lastResumeTime = 0L;
        // pendingPageIndex, streamingDeviceId and currentPageIndex return to their empty values.
        // With currentPageIndex at -1, the next onGroupStayed starts streaming again.
        pendingPageIndex = -1;
        streamingDeviceId = "";
        currentPageIndex = -1;

        doUpdateDeviceListThread.fire_update();
        // A new local camera explorer thread is started on every resume.
        new doLocalCameraExplorerThread().start();

        doCheckNetworkThread.fire_update();
        // Any group or device menu dialog still open is dismissed when the screen comes back.
        dismissDialogByTag("group_dialog");
        dismissDialogByTag("main_dialog");
        doUpdateTriggerListThread.fire_update();
        doUpdateActionListThread.fire_update();
        doUpdateAudioListThread.fire_update();
    }

    /**
     * Sets paused so update() ignores notices while hidden, closes the side menu, and remembers
     * the current page so the next group reload returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        toggleMenu(false);

        initial_page_index = viewPager.getCurrentItem();
    }

    /**
     * Unregisters from the two update threads and disposes the pager subscriptions before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        doUpdateDeviceListThread.remove_observer(this);
        doCheckNetworkThread.remove_observer(this);

        if (disposables != null) {
            disposables.clear();
        }
        super.onDestroy();
    }

    /**
     * Back closes the drawer if it is open; otherwise it hides the progress bar if shown;
     * otherwise it sends the user to the home screen and leaves this activity in place. For back
     * the superclass is never called, and other keys go to it unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            toggleMenu();
        } else if (isProgressBarShowing()) {
            hideProgressBar();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Both menu callbacks clear and rebuild the menu, so each invalidateOptionsMenu, for example
     * after a page change, reflects the current page's group. Group items are added only when the
     * page has a group; Add Device (id 203) is always added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        if (groupAt(viewPager.getCurrentItem()) != null) {
            prepareMenuItem(menu);
        }

        menu.add(Menu.NONE, 203, Menu.NONE, R.string.AddDevice);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        if (groupAt(viewPager.getCurrentItem()) != null) {
            prepareMenuItem(menu);
        }

        menu.add(Menu.NONE, 203, Menu.NONE, R.string.AddDevice);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds the group items for the current page; users whose keyholder value is "2" or missing get
     * none. Example: group id "-1" gets Arm Settings and one rule suggestion toggle but no Rename
     * or Delete; a normal id gets all four; "-999" gets nothing. The toggle is Disable (205) while
     * suggestions are on for the group and Enable (204) while off. Callers must make sure groupAt
     * for the current page is not null.
     */
    public Menu prepareMenuItem(Menu menu) {
        String keyholder = UserData.get_user_data().optString("keyholder", "");
        if(keyholder.equals("2") || (keyholder.equals(""))){
            return menu;
        }

        String group_id = groupAt(viewPager.getCurrentItem()).optString("id");

        Timber.d("group_id: %s", group_id);


        if (group_id.equals("-999")) {
            // 已刪除裝置
        } else {
            if(!group_id.equals("-1")){
                menu.add(Menu.NONE, 202, Menu.NONE, R.string.Rename);
            }
            menu.add(Menu.NONE, 201, Menu.NONE, R.string.ArmSettings);
            if(AccountSettingDataSource.getInstance(getApplicationContext()).getRuleSuggestionEnable(group_id)){
                menu.add(Menu.NONE, 205, Menu.NONE, getString(R.string.disable_rule_suggestion));
            } else {
                menu.add(Menu.NONE, 204, Menu.NONE, getString(R.string.enable_rule_suggestion));
            }
            if(!group_id.equals("-1")) menu.add(Menu.NONE, 200, Menu.NONE, R.string.delete_group);

        }
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reads the group of the current page. Empty values are used if there is none, for
        // example while groups are being cleared during a reload.
        JSONObject current_group = groupAt(viewPager.getCurrentItem());
        String group_id = current_group != null ? current_group.optString("id") : "";
        String group_name = current_group != null ? current_group.optString("name") : "";
        // Ids match those added in prepareMenuItem and the menu callbacks: 200 delete, 201 arm,
        // 202 rename, 203 add device, 204 and 205 toggle rule suggestion. After a toggle the menu
        // is rebuilt so the item flips.
        if (item.getItemId() == 200) {
            onClickDeleteGroup(group_id, group_name);
        }else if (item.getItemId() == 201) {
            onClickArmButton(group_id);
        } else if (item.getItemId() == 202) {
            onClickRenameGroup(group_id);
        } else if (item.getItemId() == 203) {
            onClickAddDevice(group_id);
        } else if (item.getItemId() == 204) {
            getFragmentAt(viewPager.getCurrentItem()).enableRuleSuggestion(true);
            invalidateOptionsMenu();
        } else if (item.getItemId() == 205) {
            getFragmentAt(viewPager.getCurrentItem()).enableRuleSuggestion(false);
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the ids for a move. When id_list has entries, every "id" in it is collected, and
     * entries without one are skipped silently; when id_list is empty, only current_data's id is
     * used. Example: [{id:"a"},{}] gives ["a"], and [] with current_data {id:"c"} gives ["c"].
     */
    public ArrayList<String> buildDeviceIdList(ArrayList<JSONObject> id_list, JSONObject current_data){
        ArrayList<String> device_id_list = new ArrayList<String>();

        if (id_list.size() > 0) {

            for(int i = 0;i<id_list.size();i++){
                try {
                    device_id_list.add(id_list.get(i).getString("id"));
                } catch (Exception e){

                }
            }
        } else {
            try {
                device_id_list.add(current_data.getString("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return device_id_list;
    }

    /**
     * Yes in the clear-settings prompt sends the delete with clear_settings 1, and No sends it
     * with 0; both close the prompt.
     */
    private void onConfirmClearDelete(String deviceId, DialogInterface dialog, int id){
        deleteDeviceRequest(true, deviceId);
        dialog.cancel();
    }

    private void onDeclineClearDelete(String deviceId, DialogInterface dialog, int id){
        deleteDeviceRequest(false, deviceId);
        dialog.cancel();
    }

    /**
     * Group deletion does blocking network I/O, so it runs on a new thread; deleteGroup reports
     * back through ui_handler.
     */
    private void onConfirmDeleteGroup(String groupId, DialogInterface dialog, int id){
        Runnable task = () -> deleteGroup(groupId);

        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Hands the name field and the group id to GroupRenameTask on a new thread.
     */
    private void onConfirmRenameGroup(EditText editText, String groupId, DialogInterface dialog, int id){
        Runnable task = new GroupRenameTask(this, editText, groupId);

        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Starts updateDevicePassword on a new thread. handler is the one created in
     * showUpdatePasswordDialog on the main thread, so the replies are handled there.
     */
    public static void onConfirmPasswordUpdate(EditText editText, String deviceId, Handler handler, DialogInterface dialog, int id){
        Runnable task = () -> updateDevicePassword(editText, deviceId, handler);

        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Runs off the main thread. An empty password returns at once without a message, so no result
     * prompt appears. Otherwise the password is POSTed with method_type POST; 0 goes to handler
     * when the call returns and 1 when it throws. The response body is not inspected.
     */
    public static void updateDevicePassword(EditText editText, String deviceId, Handler handler){
        String password = editText.getText().toString();
        if (password.length() <= 0)
            return;

        String url = GalmevelAPI.get_restful_api_url("devices/"+deviceId+"/password");
        try
        {
            String[] keys = {"password", "method_type"};
            String[] values = {password, "POST"};

            String response = (String) HttpClient.HTTPPost(url, keys, values, 5000, 10000, new String());
            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * The OK buttons of the result prompts need no action, since an AlertDialog closes itself when
     * a button is pressed.
     */
    public static void ignorePasswordUpdateOk(DialogInterface dialog, int id){
    }

    public static void ignorePasswordUpdateFailed(DialogInterface dialog, int id){
    }

    public static void cancelPasswordDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    public static void dismissDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    /**
     * Closes the open device menu (tag main_dialog) and shows RemoveDeviceDialogFragment under tag
     * remove_device with the device's camera flag, type, id, name and share flag.
     */
    public void showRemoveDeviceDialog(boolean is_camera, String device_type, String deviceId, String device_name, boolean share){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("main_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        RemoveDeviceDialogFragment newFragment = new RemoveDeviceDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_camera",is_camera);

        bundle.putString("device_name",device_name);
        bundle.putString("device_id",deviceId);
        bundle.putString("device_type",device_type);
        bundle.putBoolean("share", share);

        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "remove_device");
    }

    /**
     * Asks for a new device password. The two result prompts and the Handler are built up front on
     * the main thread. The worker started by OK sends 0 or 1 to that Handler, which shows the
     * success or failure prompt.
     */
    @Override
    public void showUpdatePasswordDialog(String deviceId, String modelId, View passwordDialog){
        AlertDialog.Builder promptOKBuilder = new AlertDialog.Builder(DeviceViewActivity.this);
        promptOKBuilder.setMessage(getResources().getString(R.string.UpdateDevicePasswordOK))
                .setPositiveButton(R.string.OK, (dialog, id) -> ignorePasswordUpdateOk(dialog, id) );


        AlertDialog.Builder promptFailedBuilder = new AlertDialog.Builder(DeviceViewActivity.this);
        promptFailedBuilder.setMessage(getResources().getString(R.string.UpdateDevicePasswordFailed))
                .setPositiveButton(R.string.OK, (dialog, id) ->  ignorePasswordUpdateFailed(dialog, id) );

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            promptOKBuilder.show();
                            break;
                        case 1:
                            promptFailedBuilder.show();
                            break;
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.UnableToAccess));
        int input_height = Utility.GetDP(this, 50);
        TextView tmp_view = new TextView(this);
        tmp_view.setHeight(input_height);
        tmp_view.setText(getString(R.string.UpdateDevicePassword));
        tmp_view.setPadding(Utility.GetDP(this, 20), Utility.GetDP(this, 10), 0, 0);
        final EditText input = new EditText(this);
        input.setHeight(input_height);
        // Masks the typed characters as a password field.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tmp_view);
        layout.addView(input);

        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> onConfirmPasswordUpdate(input, deviceId, handler, dialog, which) );
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> cancelPasswordDialog(dialog, which) );
        builder.show();
    }

    /**
     * Chooses how a device is removed, by type. A gateway is deleted directly. A sensor is deleted
     * directly when shared, and otherwise the server's unpair web page is opened. Any other shared
     * device is deleted directly. Any other device, such as a camera, gets a prompt asking whether
     * to clear its settings.
     */
    @Override
    public void do_delete_device_task(String device_type, String deviceId, boolean share) {
        if (device_type.equalsIgnoreCase("gateway")) {
            deleteDeviceRequest(false, deviceId);
        } else if (device_type.equalsIgnoreCase("sensor")) {
            // Finds the sensor's JSON in the loaded groups; the labelled break leaves both loops
            // at the first match. A sensor that is not found goes to the unpair page.
            JSONObject device = null;
            loop:
            for (int i = 0; i < group_cameras.size(); i++) {
                JSONArray cameras = group_cameras.get(i);
                for (int j = 0; j < cameras.length(); j++) {
                    try {
                        JSONObject d = cameras.getJSONObject(j);
                        if (d.optString("id").equals(deviceId)) {
                            device = d;
                            break loop;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // shared sensors are removed directly, owned ones go through the unpair page
            if (device != null && device.optString("type").equals("share")) {
                deleteDeviceRequest(false, deviceId);
                return;
            }

            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            Bundle b = new Bundle();
            b.putString("Title", getResources().getString(R.string.Unpair));
            b.putString("URL", GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/unpairview"));
            intent.putExtras(b);
            // When the unpair page returns, REQUEST_REFRESH fires a device list update.
            startActivityForResult(intent, REQUEST_REFRESH);
        } else if (share) {
            deleteDeviceRequest(false, deviceId);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ClearCameraSettings));
            builder.setPositiveButton(getString(R.string.Yes), (dialog, id) -> onConfirmClearDelete(deviceId, dialog, id));
            builder.setNeutralButton(getString(R.string.No), (dialog, id) -> onDeclineClearDelete(deviceId, dialog, id));
            // Cancel only closes the prompt; nothing is deleted.
            builder.setNegativeButton(getString(R.string.Cancel), (dialog, id) -> dismissDialog(dialog, id));
            builder.show();
        }
    }

    /**
     * Sends a POST that the server reads as DELETE through method_type. On success, the group data
     * is reloaded; errors are logged and hide the spinner.
     */
    public void deleteDeviceRequest(boolean clear_settings, String deviceId){
        String url = GalmevelAPI.get_restful_api_url("devices/"+deviceId);

        Request<String> request = new StringRequest(com.android.volley.Request.Method.POST, url,
                response -> refreshGroups(response),
                error -> { error.printStackTrace(); stopSpinner(); }
        ) {
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("api_key", UserData.get_api_key());
                // The device id is sent again as camera_index, alongside the id in the path.
                params.put("camera_index", deviceId);
                // Gateways, shared devices and sensors always arrive here with false, so for them
                // clear_settings is "0".
                params.put("clear_settings", clear_settings?"1":"0");
                params.put("method_type", "DELETE");
                return params;
            }
        };

        // 7000 ms timeout, no retries and a backoff multiplier of 1.0: a slow delete fails once
        // and is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(
                7000,
                0,
                1.0f));

        GalmevelApp.getInstance().getRequestQueue().add(request);
        // The spinner is hidden when the request fails, when the following group data arrives
        // or when a NoUpdatedData notice is received.
        startSpinner();
    }


    /**
     * The response body is ignored; a successful delete just reloads group data, and the arrival
     * of that data hides the spinner.
     */
    private void refreshGroups(String response) {
        groupViewModel.refreshGroupData(true);
    }

    /**
     * Goes through ui_handler, so the progress bar is hidden and groups reloaded on the main
     * thread whichever thread calls this.
     */
    @Override
    public void postAddGroup() {
        ui_handler.sendEmptyMessage(MSG_REFRESH_GROUPS);
    }

    /**
     * Shows the progress bar through streamingObserver on the main thread; postAddGroup hides it
     * again.
     */
    @Override
    public void preAddGroup() {
        Observable.just("show_progress_bar")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(streamingObserver);
    }

    /**
     * Closes any group dialog, then opens the add-device web page with the current group as
     * group_id. MY_DEVICE, DELETED_DEVICE and an empty id give the plain page. Example: group "12"
     * gives the add_device page URL plus "&group_id=12".
     */
    public void onClickAddDevice(String group_id){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("group_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        if (group_id.equalsIgnoreCase("MY_DEVICE") || group_id.equalsIgnoreCase("DELETED_DEVICE"))
            group_id = "";

        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        Bundle b = new Bundle();
        String url;
        if (group_id.length() > 0)
            url = GalmevelAPI.get_page_url(this, "add_device") + "&group_id=" + group_id;
        else
            url = GalmevelAPI.get_page_url(this, "add_device");
        b.putString("Title", getResources().getString(R.string.AddDevice));
        b.putString("URL", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Opens the detail screen for a tapped sensor, chosen by model id: 63, 83 and 84 open
     * DoorLockActivity; 97 and 99 open CardreaderActivity; 40 opens RNSwitchScheduleSetting after
     * the rules are fetched; every other model opens SensorViewActivity. Taps are ignored while
     * the drawer is open or when mobile_view_available is not "1". Every target is started with
     * REQUEST_PAGE_RELOAD.
     */
    @Override
    public void onClickSensorPreview(JSONObject device, String device_id, String model_id, String share, String parentName, boolean is_online, JSONArray modes, JSONObject params, boolean enable) {
        if(this.isDrawerOpen()){
            return;
        }
        if(!device.optString("mobile_view_available").equals("1")){
            return;
        }

        Timber.d("open sensor view: %s %s", model_id, device_id);
        Timber.d("open sensor view: %s", device.toString());
        Timber.d("open sensor view: %s", params.toString());

        if (model_id.equals("63") || model_id.equals("83") || model_id.equals("84")) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DoorLockActivity.class);
            Bundle b = new Bundle();
            try {
                // Searches every group's cameras for the parent device and uses its model_id as
                // gateway_model_id. The inner break stops at the match, and the outer loop stops
                // once modelId is set. With no parent id, or no match, the default "74" is used.
                String parent_id = device.optString("parent", "");
                String modelId = "";

                JSONArray groups = groupViewModel.getGroupData().getValue();
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray jsonArray = groups.getJSONObject(i).getJSONArray("cameras");
                    for ( int j = 0 ; j < jsonArray.length(); j++ ) {
                        JSONObject d = jsonArray.getJSONObject(j);
                        if (parent_id.isEmpty() || !d.optString("id").equals(parent_id))
                            continue;

                        modelId = d.optString("model_id");
                        Timber.d("find parent: %s", modelId);
                        break;
                    }

                    if (!modelId.isEmpty())
                        break;
                }


                if (modelId.isEmpty())
                    modelId = "74";

                b.putString("device_id", device_id);
                b.putString("device_name", device.optString("name", "Doorlock"));
                b.putString("model_id", model_id);
                b.putString("gateway_model_id", modelId);
                b.putString("params", params.toString());
                b.putString("parent_name", parentName);
                b.putBoolean("is_online", is_online);
                b.putString("share", device.optString("type"));

                // The next screen also gets the full device JSON and the id-keyed group map from
                // getSimplifyGroupData.
                b.putString("device_data", device.toString());
                b.putString("group_list", getSimplifyGroupData(getGroupDatas()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            intent.putExtras(b);
            startActivityForResult(intent, REQUEST_PAGE_RELOAD);
        }
        else if (model_id.equals("97") || model_id.equals("99")) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), CardreaderActivity.class);
            Bundle b = new Bundle();
            try {
                String parent_id = device.optString("parent", "");
                String modelId = "";

                JSONArray groups = groupViewModel.getGroupData().getValue();
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray jsonArray = groups.getJSONObject(i).getJSONArray("cameras");
                    for ( int j = 0 ; j < jsonArray.length(); j++ ) {
                        JSONObject d = jsonArray.getJSONObject(j);
                        if (parent_id.isEmpty() || !d.optString("id").equals(parent_id))
                            continue;

                        modelId = d.optString("model_id");
                        Timber.d("find parent: %s", modelId);
                        break;
                    }

                    if (!modelId.isEmpty())
                        break;
                }

                // Card readers also get the id of the group that holds the device itself; it stays
                // empty when the device is not found.
                String groupId = "";
                for(int i=0;i<groups.length();i++){
                    JSONObject group = groups.getJSONObject(i);
                    JSONArray jsonArray = group.getJSONArray("cameras");
                    for(int j=0;j<jsonArray.length();j++){
                        JSONObject d = jsonArray.getJSONObject(j);
                        if(d.optString("id").equals(device_id)){
                            groupId = group.optString("id");
                            Timber.d("find group: %s", groupId);
                            break;
                        }
                    }
                    if(!groupId.isEmpty()) break;
                }


                if (modelId.isEmpty())
                    modelId = "74";
                b.putString("device_id", device_id);
                b.putString("device_name", device.optString("name", "Doorlock"));
                b.putString("model_id", model_id);
                b.putString("gateway_model_id", modelId);
                b.putString("params", params.toString());
                b.putString("parent_name", parentName);
                b.putBoolean("is_online", is_online);
                b.putString("share", device.optString("type"));
                b.putString("device_data", device.toString());
                b.putString("group_id",groupId);
                b.putString("group_list", getSimplifyGroupData(getGroupDatas()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            intent.putExtras(b);
            startActivityForResult(intent, REQUEST_PAGE_RELOAD);
        }
        else if (model_id.equals("40")) {
            try {
                String parent_id = device.optString("parent", "");
                String modelId = "";

                JSONArray groups = groupViewModel.getGroupData().getValue();
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray jsonArray = groups.getJSONObject(i).getJSONArray("cameras");
                    for ( int j = 0 ; j < jsonArray.length(); j++ ) {
                        JSONObject d = jsonArray.getJSONObject(j);
                        if (parent_id.isEmpty() || !d.optString("id").equals(parent_id))
                            continue;

                        modelId = d.optString("model_id");
                        Timber.d("find parent: %s", modelId);
                        break;
                    }

                    if (!modelId.isEmpty())
                        break;
                }
                if (modelId.isEmpty()){
                    // TODO doesn't find sensor's parent
                }

                // Model 40 first fetches the rules list with a Volley GET. The schedule screen
                // opens only once the list arrives, with the raw response passed as "rule"; a
                // failed fetch is only logged and nothing opens.
                String url = GalmevelAPI.get_restful_api_url("rules");

                StringRequest stringRequest = new StringRequest(url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String string_response) {
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), RNSwitchScheduleSetting.class);

                                Bundle b = new Bundle();
                                b.putString("device_id",device_id);
                                b.putString("rule",string_response);
                                // parent_device_id is the raw parent id from the device JSON; the
                                // parent's model found above is not passed on.
                                b.putString("parent_device_id", parent_id);
                                b.putString("device_name",device.optString("name","PowerSwitch"));
                                b.putString("mac",device.optString("mac"));
                                b.putString("group_list", getSimplifyGroupData(getGroupDatas()).toString());
                                b.putBoolean("is_online", is_online);
                                b.putString("model_id",model_id);
                                b.putString("device_data", device.toString());

                                intent.putExtras(b);
                                startActivityForResult(intent, REQUEST_PAGE_RELOAD);
                            }
                        },
                        error -> logVolleyError(error)) ;
                GalmevelApp.getInstance().getRequestQueue().add(stringRequest) ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SensorViewActivity.class);
            Bundle b = new Bundle();
            b.putString("device_id", device_id);
            // The generic sensor screen gets only the id, modes and params.
            b.putString("modes", modes.toString());
            b.putString("params", params.toString());
            intent.putExtras(b);
            startActivityForResult(intent, REQUEST_PAGE_RELOAD);
        }
    }

    /**
     * Opens ArmActivity for a group; the Arm Settings menu item and onClickArmView both come here.
     */
    public void onClickArmButton(String group_id)
    {
        Intent intent = new Intent();
        intent.putExtra("group_id", group_id);
        intent.setClass(this, ArmActivity.class);
        startActivityForResult(intent, REQUEST_PAGE_RELOAD);
    }

    @Override
    public void onClickArmView(String groupId) {
        onClickArmButton(groupId);
    }

    /**
     * Turns rule suggestions off for the group in AccountSettingDataSource and rebuilds the menu,
     * so the toggle shows Enable.
     */
    @Override
    public void onClickRuleSuggestionSetting(String group_id) {
        AccountSettingDataSource.getInstance(getApplicationContext()).updateRuleSuggestionEnableList(group_id, false);
        invalidateOptionsMenu();
    }

    /**
     * Blocking POST to the device's reboot endpoint, so it runs on the thread started by
     * do_reboot_device_task. The result is not checked, and a failure is only logged.
     */
    public static void rebootDevice(String deviceId){
        try
        {
            String[] keys = { "camera_index" };
            String[] values = { deviceId};

            String url = GalmevelAPI.get_restful_api_url("devices/"+deviceId+"/reboot");
            HttpClient.HTTPPostStatusCode(url, keys, values, 5000,15000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void do_reboot_device_task(String deviceId) {
        Runnable task = () -> rebootDevice(deviceId);

        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Renames on a new thread; renameDevice fires a device list update once its POST returns.
     */
    @Override
    public void do_change_name_task(String deviceId, String name){
        Runnable task = () -> renameDevice(deviceId, name);

        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Sends the new name as params[name] to the device's settings endpoint and ignores the
     * response. The device list update fires only when the call does not throw; an exception only
     * prints a stack trace.
     */
    public static void renameDevice(String deviceId, String name) {
        try
        {
            String url = GalmevelAPI.get_restful_api_url("devices/"+deviceId+"/settings");

            String[] keys = { "camera_index", "params[name]" };
            String[] values = { deviceId, name };

            String response = (String) HttpClient.HTTPPost(url, keys, values, 5000, 50000, new String());
            doUpdateDeviceListThread.fire_update();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a name, then has createGroup make a new group holding the devices in id_list.
     * Cancel closes the prompt without changes.
     */
    @Override
    public void do_move_to_new_group_task(ArrayList<String> id_list){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        alert.setView(input);
        alert.setTitle(getString(R.string.InputDeviceName));
        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                String name = input.getText().toString();
                createGroup(name, id_list);
            }
        });

        alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Creates a group on a new thread and closes the move dialog at once, without waiting. An
     * empty name sends nothing and fires no update. Otherwise the POST form is name, method_type
     * and one cameras[i][id] per device. Example: ids ["a","b"] give keys name, method_type,
     * cameras[0][id], cameras[1][id]. The device list update fires after the attempt, even when
     * the request threw.
     */
    public void createGroup(String group_name, ArrayList<String> id_list) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (group_name.length() <= 0)
                    return;

                try {
                    String url = GalmevelAPI.get_restful_api_url("groups");
                    String[] keys = new String[2 + id_list.size()];
                    String[] values = new String[2 + id_list.size()];

                    keys[0] = "name";
                    values[0] = group_name;

                    keys[1] = "method_type";
                    values[1] = "POST";

                    for (int i = 0; i < id_list.size(); i++) {
                        keys[2 + i] = String.format("cameras[%d][id]", i);
                        values[2 + i] = id_list.get(i);
                    }

                    String response = (String) HttpClient.HTTPPost(url, keys, values, 5000, 10000, new String());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doUpdateDeviceListThread.fire_update();
            }
        };

        Thread t = new Thread(task);
        t.start();
        dismissDialogByTag("move_device");
    }

    /**
     * A group gets a page unless its name is MY_DEVICE; such a group gets one only if it holds at
     * least one camera or sensor. A group without a "cameras" array is never shown. Example:
     * MY_DEVICE with a single "gateway" entry is hidden, and the same group with a "sensor" entry
     * is shown.
     */
    public static boolean shouldShowGroup(JSONObject group) {
        try {
            JSONArray cameras = group.getJSONArray("cameras");
            boolean ret = !group.optString("name").equals("MY_DEVICE");
            for ( int i = 0 ; i < cameras.length() && !ret; i++ ) {
                JSONObject d = cameras.getJSONObject(i);
                String device_type = d.optString("device_type");
                if ( device_type.equals("camera") || device_type.equals("sensor") ) {
                    ret = true;
                    break;
                }
            }
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds all group state from a server group array, where null counts as empty. The three
     * lists are cleared and refilled, and a new fragment per shown group goes to the pager
     * adapter. Then the pager moves to initial_page_index, the title is set and the side list is
     * refilled. A JSON error stops the fill partway and keeps only the groups read so far.
     */
    @Override
    public void update_groups(String tag, JSONArray result) {
        JSONArray group_list = result;
        Log.d("!!", "!! " + "GroupView update_groups");
        if ( group_list == null ) {
            group_list = new JSONArray();
        }

        group_list_data.clear();
        group_data.clear();
        group_cameras.clear();
        Log.d("!!", "!! gpl: " + group_list.length());
        try {
            for (int i = 0; i < group_list.length(); i++) {
                JSONObject group_data_entry = group_list.getJSONObject(i);
                group_data.add(group_data_entry);
                group_cameras.add(group_data_entry.getJSONArray("cameras"));

                String group_id = group_data_entry.optString("id");
                String group_name = group_data_entry.optString("name");
                // The side list uses placeholder ids and localized names for the built-in groups:
                // id "-1" becomes MY_DEVICE and "-999" becomes DELETED_DEVICE. group_data keeps
                // the server values.
                if(group_id.equals("-1")) {
                    group_name = getString(R.string.MyDevice);
                    group_id = "MY_DEVICE";
                } else if(group_id.equals("-999")) {
                    group_name = getString(R.string.DeletedDevice);
                    group_id = "DELETED_DEVICE";
                }
                if ( shouldShowGroup(group_data_entry) ) {
                    GroupListView.GroupItem item = new GroupListView.GroupItem(group_id, group_name);
                    group_list_data.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("!!", "!! group_data: " + group_data.size());
        groupFragments.clear();
        for (int i = 0; i < group_data.size(); i++) {
            if (!shouldShowGroup(group_data.get(i))) continue;
            GroupViewFragmentImpl groupViewFragment = new GroupViewFragmentImpl();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            // position is the group's index in group_data, not its page index, and a hidden group
            // before it makes the two differ. Example: with group_data [hidden, A], A's fragment
            // gets position 1 but sits on page 0. isScrollViewAtTop relies on this. The whole
            // group list is passed along as a JSON string.
            args.putInt("position", i);
            args.putString("all_group_data", group_data.toString());
            groupViewFragment.setArguments(args);
            groupFragments.add(groupViewFragment);
        }
        pagerAdapter.updateGroup(groupFragments);

        viewPager.setCurrentItem(initial_page_index);
        String group_name;
        // The title comes from the group on the target page, with placeholder names mapped to
        // their localized labels; with no group there, My Device is shown.
        if (groupAt(initial_page_index) != null) {
            group_name = groupAt(initial_page_index).optString("name", getString(R.string.MyDevice));
            if ("MY_DEVICE".equals(group_name)) {
                group_name = getString(R.string.MyDevice);
            } else if ("DELETED_DEVICE".equals(group_name)) {
                group_name = getString(R.string.DeletedDevice);
            }
            navigationBar.setTitle(group_name);
        }
        else
            navigationBar.setTitle(getString(R.string.MyDevice));

        GroupListView listView = (GroupListView) this.findViewById(R.id.items);
        listView.setGroupList(tag, group_list_data);
        listView.setListener(this);
    }

    /**
     * The group on pager page `page`, or null. Hidden groups stay in group_data but have no page.
     */
    public JSONObject groupAt(int page) {
        // Walks group_data counting only shown groups; the post-decrement matches when page
        // reaches 0. Example: for [A shown, B hidden, C shown] and page 1, A decrements page to 0,
        // B is skipped without decrementing, and C matches. Pages past the last shown group, and
        // negative pages, give null.
        for (JSONObject group : group_data) {
            if (shouldShowGroup(group) && page-- == 0) return group;
        }
        return null;
    }

    /**
     * Returns the static list itself, which the next update_groups clears and refills.
     */
    public static ArrayList getGroupDatas() {
        return group_data;
    }

    /**
     * Returns an object keyed by group id, with each group's id, name and a slim camera list. A
     * group without "cameras" gets an empty list.
     */
    public static JSONObject getSimplifyGroupData(ArrayList<JSONObject> list) {
        JSONObject ret = new JSONObject();
        try {
            for ( JSONObject group : list ) {
                Timber.d("group_data: %s", group.toString());
                JSONObject group_info = new JSONObject();
                group_info.put("id", group.optString("id"));
                group_info.put("name", group.optString("name"));
                JSONArray cameras = group.optJSONArray("cameras");
                if (cameras == null) cameras = new JSONArray();
                JSONArray output_cameras = new JSONArray();
                for ( int i = 0 ; i < cameras.length() ; i++ ) {
                    JSONObject camera = cameras.getJSONObject(i);
                    JSONObject simplifyCameraData = new JSONObject();
                    simplifyCameraData.put("id",camera.optString("id"));
                    simplifyCameraData.put("model_id", camera.optString("model_id"));
                    simplifyCameraData.put("mac", camera.optString("mac"));
                    simplifyCameraData.put("device_type", camera.optString("device_type"));
                    output_cameras.put(simplifyCameraData);
                }
                group_info.put("cameras", output_cameras);
                // Keyed by group id, so a later group with the same id replaces an earlier one.
                // Example: a group with id "5" and one camera becomes key "5" holding id, name and
                // a cameras list whose entry has only id, model_id, mac and device_type; every
                // other camera field is dropped.
                ret.put(group.optString("id"), group_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Static access to the current instance's handler, used by GroupRenameTask.
     */
    public static Handler getUiHandler() {
        return DeviceViewActivity.ui_handler;
    }

    /**
     * Runs on a worker thread. It shows the progress bar, then sends a POST that the server reads
     * as DELETE through method_type. On success it asks the device list thread for a new group
     * list. In both outcomes it sends MSG_HIDE_SPINNER, which hides the progress bar and fires a
     * device list update.
     */
    private void deleteGroup(String groupId)
    {
        ui_handler.sendEmptyMessage(MSG_SHOW_SPINNER);
        String url = GalmevelAPI.get_restful_api_url("groups/"+groupId);

        try
        {
            String[] keys = {"method_type"};
            String[] values = {"DELETE"};

            String response = (String) HttpClient.HTTPPost(url, keys, values, 5000,10000, new String());

            doUpdateDeviceListThread.request_group_list();
            ui_handler.sendEmptyMessage(MSG_HIDE_SPINNER);
        }
        catch (Exception e) {
            ui_handler.sendEmptyMessage(MSG_HIDE_SPINNER);
        }

    }

    /**
     * False until onCreate has found the drawer.
     */
    public boolean isDrawerOpen(){
        if(drawerLayout == null) return false;
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Asks to confirm deleting the group, with its name filled into the DeleteGroupConfirm text.
     * Yes runs deleteGroup on a new thread, and No only closes the prompt.
     */
    public void onClickDeleteGroup(String group_id, String group_name) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("group_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setTitle(String.format(getString(R.string.DeleteGroupConfirm),group_name));
        builder.setPositiveButton(getString(R.string.Yes), (dialog, id) -> onConfirmDeleteGroup(group_id, dialog, id) );
        builder.setNegativeButton(getString(R.string.No), (dialog, id) -> dismissDeleteGroupDialog(dialog, id));
        builder.show();
    }

    public static void dismissDeleteGroupDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    /**
     * Prompts for a new group name; OK hands the field to GroupRenameTask, which ignores an empty
     * name.
     */
    public void onClickRenameGroup(String group_id) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("group_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final EditText input = new EditText(this);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(input);
        builder.setTitle(getString(R.string.ChangeName));
        builder.setPositiveButton(getString(R.string.OK), (dialog, id) -> onConfirmRenameGroup(input, group_id, dialog, id) );
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, id) -> dismissRenameDialog(dialog, id) );
        builder.show();
    }

    public static void dismissRenameDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    /**
     * Dismisses the DialogFragment registered under tag, if there is one; an unknown tag does
     * nothing.
     */
    public final void dismissDialogByTag(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
    }

    /**
     * While the loading spinner shows, the empty-group image is hidden, so the two never appear
     * together; a null view is ignored.
     */
    @Override
    public void onLoadEmptyGroup(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (spinner.getVisibility() == View.VISIBLE)
            imageView.setVisibility(View.GONE);
        else
            imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Routes a device menu choice to its dialog or screen. For Remove, the device counts as a
     * camera by its type and as shared when its "type" is "share".
     */
    @Override
    public void on_menu_item_click(int menu_item_id, String deviceId, String deviceName, String deviceType, ArrayList<JSONObject> id_list, JSONObject current_data) {
        if (menu_item_id == R.id.edit_device_menu_remove) {
            showRemoveDeviceDialog(deviceType.equalsIgnoreCase("camera"), deviceType, deviceId, deviceName, current_data.optString("type", "").equals("share"));
        } else if (menu_item_id == R.id.edit_device_menu_moveto) {
            showMoveDeviceDialog(id_list, current_data);
        } else if (menu_item_id == R.id.edit_device_menu_reboot) {
            showRebootDeviceDialog(deviceId, deviceName);
        } else if (menu_item_id == R.id.edit_device_menu_rename) {
            showRenameDeviceDialog(deviceId);
        } else if (menu_item_id == R.id.edit_device_menu_share) {
            startShareDeviceActivity(current_data, deviceId, deviceName);
        }
    }

    @Override
    public void onDeviceStatusUpdated(String deviceId, JSONObject result) {
    }

    @Override
    public void onClickGatewayPreview(String gatewayId){
    }

    /**
     * Handles side menu page choices: the menu closes first, then the matching screen starts; an
     * unknown name only closes the menu.
     */
    @Override
    public void onPageSelected(String page) {
        toggleMenu(false);
        switch (page) {
            case "timeline": {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), TimelineActivity.class);
                startActivity(intent);
                break;
            }
            case "action": {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ActionActivity.class);
                startActivity(intent);
                break;
            }
            case "rule": {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), RuleActivity.class);
                startActivity(intent);
                break;
            }
            case "setting": {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingViewActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Receives notices from the worker threads and WebsocketMgr, which may arrive off the main
     * thread, so every UI effect goes through ui_handler or a main-thread Observable. Notices are
     * dropped while the activity is finishing or paused. The tag in o is matched
     * case-insensitively, and a null tag sends a message that does nothing.
     */
    @Override
    public void update(java.util.Observable observable, Object o) {

        Log.wtf(_TAG, "Got notified");
        if(this.isFinishing()) {
            return;
        }
        if(paused) {
            return;
        }

        if (o == null) {
            ui_handler.sendEmptyMessage(MSG_NONE);
        }
        else {
            String tag = (String) o;

            // Network state changes reach streamingObserver on the main thread, which updates
            // networkBad and redraws the bad-network banner.
            if (tag.equalsIgnoreCase("INTERNET_OK")) {
                Observable.just("internet_ok")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(streamingObserver);
            } else if (tag.equalsIgnoreCase("NO_INTERNET")) {
                Observable.just("no_internet")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(streamingObserver);
            } else if (tag.equalsIgnoreCase("PartialUpdate")) {
                // A PartialUpdate from a SimpleObservable refreshes only the device whose id it
                // carries; one from any other source refreshes the whole current page.
                if (observable instanceof SimpleObservable) {
                    Message msg = new Message();
                    msg.what = MSG_PARTIAL_DATA;
                    msg.obj = ((SimpleObservable) observable).getData();
                    ui_handler.sendMessage(msg);
                }
                else
                    ui_handler.sendEmptyMessage(MSG_REFRESH_DEVICE);
            } else if (tag.equalsIgnoreCase("NoUpdatedData")) {
                // NoUpdatedData means nothing changed, so only the spinner is hidden.
                ui_handler.sendEmptyMessage(MSG_STOP_SPINNER);
            } else if (tag.equalsIgnoreCase("receive_websocket_data")) {
                try {
                    Message msg = new Message();
                    msg.what = MSG_WEBSOCKET_DATA;
                    // The websocket payload is parsed here, and the JSON object travels in the
                    // message; a payload that fails to parse is logged and dropped.
                    msg.obj = new JSONObject(((SimpleObservable) observable).getData());
                    ui_handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (tag.equalsIgnoreCase("delete_camera")) {
                // Each add, delete, share, group or status change tag reloads all group data.
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("add_camera")) {
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("share_camera")) {
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("delete_sharing")) {
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("delete_group")) {
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("add_group")) {
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("update_group")) {
                groupViewModel.refreshGroupData(true);
            } else if (tag.equalsIgnoreCase("update_camera_status_beta")) {
                groupViewModel.refreshGroupData(true);
                try {
                    JSONObject data = new JSONObject(((SimpleObservable) observable).getData());
                    Timber.d("device online/offline message: ", data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (tag.contains("401") || tag.contains("Unauthorized")) {
                //代表 api_key 過期
                try {
                    // Tags containing 401 or Unauthorized are checked only after all the named
                    // tags. Such a tag is logged to Amplitude as KEY_EXPIRED and opens
                    // SettingViewActivity with key_expired set. FLAG_ACTIVITY_CLEAR_TOP removes
                    // any activities above an existing SettingViewActivity in the task.
                    JSONObject info = new JSONObject();
                    info.put("TAG", tag);
                    Amplitude.getInstance().logEvent("KEY_EXPIRED", info);

                    Intent intent = new Intent();
                    intent.setClass(this, SettingViewActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("key_expired", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(b);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // 其他沒處理到的 tag 全部記錄起來作為分析用
                try {
                    JSONObject info = new JSONObject();
                    info.put("TAG", tag);
                    Amplitude.getInstance().logEvent("UNKNOWN_TAG", info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void logVolleyError(VolleyError error) {
        error.printStackTrace();
    }

    /**
     * Opens the device menu dialog under tag main_dialog, which the other device dialogs close
     * before they show. Each entry of id_list is passed as a JSON string. Ignored while the drawer
     * is open.
     */
    @Override
    public void showEditDeviceDialog(JSONObject deviceData, ArrayList<JSONObject> id_list) {
        if (isDrawerOpen()) {
            return;
        }
        EditDeviceDialogFragment fragment = new EditDeviceDialogFragment();

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("device_data", deviceData.toString());
        ArrayList<String> list = new ArrayList<>();
        for (JSONObject datum : id_list) {
            list.add(datum.toString());
        }
        fragmentArgs.putStringArrayList("id_list", list);
        fragment.setArguments(fragmentArgs);

        fragment.show(getSupportFragmentManager(), "main_dialog");
    }

    /**
     * Replaces the device menu with MoveDeviceDialogFragment under tag move_device. It passes the
     * device id, the ids from buildDeviceIdList and the group id the view model reports for the
     * device. createGroup and do_move_group_task_internal close it by that tag.
     */
    @Override
    public void showMoveDeviceDialog(ArrayList<JSONObject> id_list, JSONObject c_data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("main_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        MoveDeviceDialogFragment newFragment = new MoveDeviceDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("device_id", c_data.optString("id"));
        ArrayList<String> deviceIdList = buildDeviceIdList(id_list, c_data);
        bundle.putStringArrayList("id_list", deviceIdList);
        bundle.putString("group_id", groupViewModel.get_group_id(c_data.optString("id")));
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "move_device");
    }

    /**
     * Moves devices by sending a group's complete member list with method_type PUT. The target's
     * current members are read on the calling thread, the request runs on a new thread, and the
     * move dialog closes at once.
     */
    @Override
    public void do_move_group_task_internal(String new_group_id, String new_group_name, ArrayList<String> device_id_list) {
        try
        {
            JSONArray new_group_members = doUpdateDeviceListThread.get_group_member_ids(new_group_id);
            Timber.d("new_group_members: %s", new_group_members.toString());

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        String url;
                        Timber.d("new_group_id: %s", new_group_id);
                        // Target "-1" gets no request of its own. Instead the devices' current
                        // group is sent again under its current name with its members minus the
                        // moved devices.
                        if(new_group_id.equals("-1")){
                            String current_group_id = doUpdateDeviceListThread.get_device_current_group_id(device_id_list);
                            String current_group_name = doUpdateDeviceListThread.get_device_current_group_name(device_id_list);
                            JSONArray current_group_members = doUpdateDeviceListThread.get_group_member_ids_exclude(current_group_id, device_id_list);
                            Timber.d("current_group_id: %s", current_group_id);
                            Timber.d("current_group_name: %s", current_group_name);
                            Timber.d("next_group_members: %s", current_group_members.toString());
                            url = GalmevelAPI.get_restful_api_url("groups/"+current_group_id);
                            String[] keys = new String[2 + current_group_members.length()];
                            String[] values = new String[2 + current_group_members.length()];

                            keys[0] = "name";
                            values[0] = current_group_name;

                            keys[1] = "method_type";
                            values[1] = "PUT";

                            for(int i=0;i<current_group_members.length();i++){
                                keys[2+i] = String.format("cameras[%d][id]", i);
                                values[2+i] = current_group_members.getString(i);
                            }

                            String response = (String) HttpClient.HTTPPost(url, keys, values, 5000, 10000, new String());

                            for(int i=0;i<keys.length;i++){
                                Timber.d("move_to_new_group : %s: %s",keys[i], values[i]);
                            }
                        } else {
                            url = GalmevelAPI.get_restful_api_url("groups/"+new_group_id);
                            // For any other target, the existing members come first and the moved
                            // ids follow with indices continuing after them. Example: members
                            // ["a","b"] plus moving ["c"] give cameras[0][id]=a, cameras[1][id]=b,
                            // cameras[2][id]=c.
                            String[] keys = new String[2 + new_group_members.length() + device_id_list.size()];
                            String[] values = new String[2 + new_group_members.length() + device_id_list.size()];
                            keys[0] = "name";
                            values[0] = new_group_name;

                            keys[1] = "method_type";
                            values[1] = "PUT";

                            for(int i=0;i<new_group_members.length();i++){
                                keys[2+i] = String.format("cameras[%d][id]", i);
                                values[2+i] = new_group_members.getString(i);
                            }

                            for(int i=0;i<device_id_list.size();i++){
                                keys[2+new_group_members.length()+i] = String.format("cameras[%d][id]", new_group_members.length()+i);
                                values[2+i+new_group_members.length()] = device_id_list.get(i);
                            }

                            String response = (String) HttpClient.HTTPPost(url, keys, values, 5000, 10000, new String());

                            for(int i=0;i<keys.length;i++){
                                Timber.d("move_to_new_group: %s: %s",keys[i], values[i]);
                            }
                        }
                        // After either request, both the device list thread and the view model
                        // reload; an exception skips both reloads.
                        doUpdateDeviceListThread.fire_update();
                        groupViewModel.refreshGroupData(true);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            };

            Thread t = new Thread(task);
            t.start();
            dismissDialogByTag("move_device");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the device menu with RebootDeviceDialogFragment under tag reboot_device;
     * do_reboot_device_task sends the reboot on a new thread.
     */
    @Override
    public void showRebootDeviceDialog(String deviceId, String deviceName){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("main_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        RebootDeviceDialogFragment newFragment = new RebootDeviceDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("device_id",deviceId);
        bundle.putString("device_name", deviceName);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "reboot_device");
    }

    /**
     * Replaces the device menu with RenameDeviceDialogFragment under tag rename_device, which gets
     * only the device id.
     */
    public void showRenameDeviceDialog(String deviceId){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("main_dialog");
        if (prev != null) {
            if (prev instanceof DialogFragment) {
                ((DialogFragment)prev).dismiss();
            }
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        RenameDeviceDialogFragment newFragment = new RenameDeviceDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("device_id",deviceId);

        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "rename_device");
    }


    /**
     * Called by the throttled subscription once a page has stayed selected for 1.5 s. On a new
     * page, streaming on the previously playing page is released. Then, if the stored streaming
     * settings have "enable" true, start_streaming goes to streamingObserver. Example: stored
     * settings {"enable":true,"1":"d7"} on page 1 make startStreamingCurrent play d7. Selecting
     * the same page twice in a row does nothing the second time.
     */
    private void onGroupStayed(Integer position){
        Timber.d("GroupView stay in position: " + position + " more than 1.5 secs, start playing");
        initial_page_index = position;
        if(currentPageIndex != position){
            if(currentPageIndex != -1){
                GroupViewFragment fragment = getFragmentAt(currentPageIndex);
                if(fragment != null){
                    fragment.releaseStreamingExcludingDevice("");
                }
            }
            SharedPreferences preferences = getSharedPreferences("GALMEVEL_VIEW", 0);
            // Settings live in the GALMEVEL_VIEW preferences under a per-user key; missing
            // settings read as "{}", which leaves streaming off.
            String setting = preferences.getString(getStreamingPrefsKey(), "{}");
            try {
                JSONObject obj = new JSONObject(setting);
                if (obj.optBoolean("enable", false)) {
                    Observable.just("start_streaming")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(streamingObserver);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            currentPageIndex = position;
        }
    }

    /**
     * Remembers which camera streams on the current page by storing page index to device id in the
     * per-user settings object, keeping other keys such as "enable". Missing or unparseable
     * settings start a new object. Example: on page 2 with device d7, {"enable":true} becomes
     * {"enable":true,"2":"d7"}.
     */
    @Override
    public void startCameraStreaming(String device_id) {
        streamingDeviceId = device_id;
        try {
            SharedPreferences preferences = getSharedPreferences("GALMEVEL_VIEW", 0);
            String setting = preferences.getString(getStreamingPrefsKey(), "");
            JSONObject obj = null;
            if (setting.isEmpty())
                obj = new JSONObject();
            else {
                try {
                    obj = new JSONObject(setting);
                } catch (JSONException e) {
                    obj = new JSONObject();
                }
            }
            obj.put("" + viewPager.getCurrentItem(),device_id);
            preferences.edit().putString(getStreamingPrefsKey(), obj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera screen. Model "4" gets CameraViewActivity; any other model, or none (read
     * as "0"), gets NewCameraViewActivity. Devices on the deleted list open with
     * cloud_archive_only. Without a preview view no snapshot key is set, and a preview without a
     * snapshot stores null.
     */
    @Override
    public void startCameraViewActivity(JSONObject device, String device_id, String device_name, CameraPreviewView previewView) {
        if (isDrawerOpen()) {
            return;
        }
        Intent intent = new Intent();
        String model_id = device.optString("model_id", "0");
        if (model_id.equals("4"))
            intent.setClass(getApplicationContext(), CameraViewActivity.class);
        else
            intent.setClass(getApplicationContext(), NewCameraViewActivity.class);

        Bundle b = new Bundle();
        if (doUpdateDeviceListThread.is_deleted_device(device_id))
            b.putBoolean("cloud_archive_only", true);
        else
            b.putBoolean("cloud_archive_only", false);

        if (previewView != null) {
            Bitmap snapshot = previewView.getCameraSnapshot();
            if (snapshot != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 is ignored.
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
                b.putByteArray("snapshot", stream.toByteArray());
            } else {
                b.putByteArray("snapshot", null);
            }
        }

        boolean active = device.optString("active").equals("1");
        b.putString("device_id", device_id);
        b.putString("device_name", device_name);
        b.putString("type", device.optString("type"));
        b.putBoolean("active", active);
        b.putString("model_id", model_id);
        intent.putExtras(b);
        startActivityForResult(intent, REQUEST_PAGE_RELOAD);
    }

    /**
     * Devices that Utility.isLock accepts are shared through the React Native screen; all others
     * go to the server's shareview web page, titled with the device name.
     */
    @Override
    public void startShareDeviceActivity(JSONObject device, String device_id, String device_name) {
        Timber.d("device_data: %s", device.toString());
        if (Utility.isLock(device.optString("model_id"))) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), RNShareDeviceActivity.class);
            Bundle b = new Bundle();
            b.putString("device_id", device_id);
            b.putString("model_id", device.optString("model_id"));
            intent.putExtras(b);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            Bundle b = new Bundle();
            String url = GalmevelAPI.get_restful_api_url("devices/" + device_id + "/shareview");
            b.putString("Title", getResources().getString(R.string.Share) + " " + device_name);
            b.putString("URL", url);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * The user id plus "_streaming", so each account keeps its own streaming settings in
     * GALMEVEL_VIEW.
     */
    public static String getStreamingPrefsKey() {
        return UserData.get_user_id() + "_streaming";
    }

    /**
     * A pull while the spinner shows is ignored. Otherwise the refresh runs and the swipe
     * indicator stops at once, and the spinner started by refreshAllDevices shows progress
     * instead.
     */
    private void onSwipeRefresh(){
        if (spinner.getVisibility() != View.VISIBLE) {
            refreshAllDevices();
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void isScrollViewAtTop(int currentPosition, boolean atTop) {
        // Only the visible page may enable pull-to-refresh; currentPosition indexes group_data.
        if(currentPosition >= group_data.size() || group_data.get(currentPosition) != groupAt(viewPager.getCurrentItem())) return;
        refreshLayout.setCanRefresh(atTop);
    }

    /**
     * Maps a page index to its fragment; an index past the end gives null.
     */
    public final GroupViewFragment getFragmentAt(int position) {
        if (position >= groupFragments.size()) {
            return null;
        }
        return groupFragments.get(position);
    }

    /**
     * Reacts at once to a page selection; pages without a group are ignored. Otherwise the index
     * is stored in the group_index preferences and the switch is logged to Amplitude. The title is
     * set, with placeholder names mapped to labels, and the menu is rebuilt for the new group.
     */
    private void onViewPagerSelected(Integer position){
        Timber.d("viewpager pageselection: %d", position);

        if (groupAt(position) == null) {
            return;
        }

        getSharedPreferences("group_index", 0)
                .edit()
                .putInt("index", position.intValue())
                .apply();

        Amplitude.getInstance().logEvent("SwitchGroup");

        try
        {
            String group_name = groupAt(position).getString("name");
            if ("MY_DEVICE".equals(group_name))
                group_name = getString(R.string.MyDevice);
            else if ("DELETED_DEVICE".equals(group_name))
                group_name = getString(R.string.DeletedDevice);

            Timber.d("set title: %s", group_name);
            setTitle(group_name);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        invalidateOptionsMenu();

    }

    /**
     * Logs ScrollGroup once per drag start; settling and idle states are not logged.
     */
    public static void onScrollStateChanged(Integer scrollState) {
        if(scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            Amplitude.getInstance().logEvent("ScrollGroup");
        }
    }

    /**
     * Reloads everything while keeping the current page. The page is saved so update_groups
     * returns to it, the spinner shows until the new group data arrives, and the current fragment
     * refreshes its devices at once.
     */
    public void refreshAllDevices() {
        initial_page_index = viewPager.getCurrentItem();
        groupViewModel.refreshGroupData(true);
        dismissDialogByTag("group_dialog");
        startSpinner();
        GroupViewFragment fragment = getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.updateDevice();
        }
    }

    private void onAddGroupIconClick(View view) {
        onClickAddGroupItem();
    }

    private void onAddGroupTextClick(View view) {
        onClickAddGroupItem();
    }

    @Override
    public void invalidateMenu(){
        invalidateOptionsMenu();
    }

    /**
     * Side list positions equal page indices, because the list holds only shown groups in page
     * order. The position is also saved as initial_page_index, so later reloads stay on it.
     */
    @Override
    public void goToSelectedGroup(int position) {
        toggleMenu(false);
        Timber.d("go to selected group, initial_page_index: %d", position);
        initial_page_index = position;
        viewPager.setCurrentItem(position);
    }

    /**
     * Shows the loading spinner above the other views and turns off pull-to-refresh until
     * stopSpinner, so no swipe can start a second refresh in the meantime. Does nothing before the
     * spinner view is found.
     */
    public void startSpinner() {
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
            spinner.bringToFront();
            refreshLayout.setEnabled(false);
        }
    }

    public void stopSpinner() {
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * The activity title keeps the raw text; only the navigation bar shows localized labels for
     * the MY_DEVICE and DELETED_DEVICE placeholders. The bar is null until onCreate finds it.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        Timber.d("set title:: %s", title);
        if (title.equals("MY_DEVICE"))
            title = getString(R.string.MyDevice);
        else if (title.equals("DELETED_DEVICE"))
            title = getString(R.string.DeletedDevice);

        if (navigationBar != null) {
            navigationBar.setTitle(title.toString());
        }
    }

    /**
     * Refreshes one device on the visible page only; other pages are not told.
     */
    public final void updateCurrentDevicePartial(String deviceId) {
        Log.d("!!", "!! updateDeviceParital: " + deviceId);
        GroupViewFragment fragment = getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.updateDevice(deviceId);
        } else {
            Log.d("!!", "!! get fragment is null");
        }
    }

    /**
     * Pushes websocket params for one device to the visible page's fragment.
     */
    public final void updateCurrentDeviceParams(String deviceId, JSONObject params) {
        GroupViewFragment fragment = getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.updateDevice(deviceId, params);
        }
    }

    public final void refreshCurrentFragment() {
        GroupViewFragment fragment = getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.updateDevice();
        }
    }

    /**
     * Starts streaming in the fragment for initial_page_index, which onGroupStayed has just set to
     * the current page. A camera remembered for this page in the settings is played; otherwise the
     * fragment picks one itself. Unparseable settings are logged and treated as none.
     */
    public final void startStreamingCurrent() {
        GroupViewFragment fragment = getFragmentAt(initial_page_index);

        if(fragment == null) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("GALMEVEL_VIEW", 0);
        String setting = preferences.getString(getStreamingPrefsKey(), "");
        String device_id = "";
        try {
            if (!setting.isEmpty()) {
                JSONObject obj = new JSONObject(setting);
                if (obj.has("" + viewPager.getCurrentItem()))
                    device_id = obj.getString("" + viewPager.getCurrentItem());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (device_id.isEmpty())
            fragment.startStreaming();
        else
            fragment.startStreaming(device_id);
    }

    /**
     * Shows the bad-network banner on top when networkBad is set and hides it otherwise. While
     * paused or finishing, the flag is kept but nothing is drawn.
     */
    public final void refreshNetworkView() {
        if (!paused && !this.isFinishing()) {
            if (networkBad) {
                findViewById(R.id.bad_network).setVisibility(View.VISIBLE);
                findViewById(R.id.bad_network).bringToFront();
            } else {
                findViewById(R.id.bad_network).setVisibility(View.GONE);
            }
        }
    }

    public final void updateProgressView() {
        if (!paused && !this.isFinishing()) {
            if (progressVisible) {
                showProgressBar();
            } else {
                hideProgressBar();
            }
        }
    }

    /**
     * Commands arrive on the main thread through observeOn, so each case may touch views. Unknown
     * strings are ignored, and onError and onComplete do nothing.
     */
    public final void initStreamingObserver() {
        streamingObserver = new io.reactivex.Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                switch(s) {
                    case "start_streaming":
                        startStreamingCurrent();
                        break;
                    case "show_progress_bar":
                        progressVisible = true;
                        updateProgressView();
                        break;
                    case "hide_progress_bar":
                        progressVisible = false;
                        updateProgressView();
                        break;
                    case "internet_ok":
                        networkBad = false;
                        refreshNetworkView();
                        break;
                    case "no_internet":
                        networkBad = true;
                        refreshNetworkView();
                        break;
                }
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
     * After a child screen closes, REQUEST_PAGE_RELOAD rebuilds the current page's view, and
     * REQUEST_REFRESH from the unpair page fires a device list update. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PAGE_RELOAD:
                // Posted so it runs after the current main-thread work. The pager is hidden while
                // it jumps to page 0 and back, so the jump is not seen. The jump makes the pager
                // report the current page as selected again, which reruns onViewPagerSelected and,
                // after 1.5 s, onGroupStayed. When the current page is 0, nothing changes and
                // nothing is reported.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        int currentPage = viewPager.getCurrentItem();
                        viewPager.setVisibility(View.GONE);
                        viewPager.setCurrentItem(0);
                        viewPager.setCurrentItem(currentPage);
                        viewPager.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case REQUEST_REFRESH:
                doUpdateDeviceListThread.fire_update();
                break;
            default:
                break;
        }
    }
}
