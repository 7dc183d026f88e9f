/*
 * Drives DeviceViewActivity as reached after sign-in, checking its effects through the server's
 * recorded state and requests and through the intents and dialogs the shadows capture. Rule order
 * puts standIn outside screens, so the server is running before screens opens activities and
 * outlives them. The helpers reproduce user input: menu rebuilds and picks a toolbar item, click
 * presses a button of the latest dialog, edit long-presses a view and picks an entry of the
 * "main_dialog" fragment, and tap sends a real down/up touch through the root view so only what is
 * drawn at that spot receives it. Most steps end with a main-looper idle or an await, because the
 * app's results arrive through posted work and background requests.
 */
package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.galmevel.view.DataTest.await;
import static tw.com.galmevel.view.Screens.findEditText;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tw.com.galmevel.view.fragment.GroupViewFragmentImpl;
import tw.com.galmevel.view.view.BasicCameraPreviewViewImpl;
import tw.com.galmevel.view.view.CameraPreviewView;
import tw.com.galmevel.view.view.CustomToggleView;
import tw.com.galmevel.view.view.DefaultSensorPreviewView;
import tw.com.galmevel.view.view.GatewayPreviewView;
import tw.com.galmevel.view.view.GroupListView;
import tw.com.galmevel.view.websocket.WebsocketMgr;

/**
 * The main screen as the launcher reaches it after sign-in: group pages, the side menu, the group
 * menu, the device dialogs, the tiles and live events, against the stand-in. The stand-in's group
 * list starts with a hidden group ("-1", only a spare gateway), so page i is group i+1 there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLThreadShadow.class, GLViewShadow.class}, qualifiers = "w360dp-h1200dp",
        instrumentedPackages = {"tw.com.galmevel.view.GLView"})
public class MainScreenTest {
    // Order 0 is the outer rule, so it wraps Screens and is torn down after it.
    @Rule(order = 0)
    public StandInRule standIn = new StandInRule();

    @Rule(order = 1)
    public Screens screens = new Screens();

    private DeviceViewActivity main;

    /** Signs in from the launcher, as a user with no stored key does, and waits for the pages. */
    private void signIn() throws Exception {
        main = screens.signInFromLauncher();
        awaitPages();
    }

    private void awaitPages() throws Exception {
        // Both conditions are needed: the adapter's count of 4 can be reached before the group
        // fragments are attached.
        await(() -> main.pagerAdapter.getCount() == 4 && !main.groupFragments.isEmpty(), "the group pages");
    }

    private String title() {
        return main.navigationBar.getToolbar().getTitle().toString();
    }

    // Returns null once the group is gone, which the delete test waits for.
    private JsonObject standInGroup(String id) {
        for (var group : standIn.server.state().groups()) {
            if (group.getAsJsonObject().get("id").getAsString().equals(id)) return group.getAsJsonObject();
        }
        return null;
    }

    private View tile(String deviceId) throws Exception {
        return Screens.tile(main, deviceId);
    }

    private GroupViewFragmentImpl page() {
        return Screens.page(main);
    }

    private void swipeTo(int page) throws Exception {
        Screens.swipeTo(main, page);
    }

    /** Picks an item of the options menu in the navigation bar. */
    private void menu(int id) {
        // Rebuilding the menu and idling first makes the items match the current page before the
        // item is looked up.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = main.navigationBar.getToolbar().getMenu();
        assertNotNull("menu item " + id, menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        // Dialogs are either the AndroidX or the framework AlertDialog; the cast picks the right
        // getButton, and the idle runs the work the click posts.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a camera tile and picks an entry of the edit dialog it opens. */
    private void editCamera(String deviceId, int entry) throws Exception {
        edit(((BasicCameraPreviewViewImpl) tile(deviceId)).thumbnailView, entry);
    }

    /** Long-presses a part of a tile and picks an entry of the edit dialog it opens. */
    private void edit(View pressed, int entry) {
        pressed.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press commits the dialog fragment asynchronously, so the looper must be idled
        // before findFragmentByTag can return it.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("main_dialog");
        dialog.getView().findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the screen at the middle of a view, as a finger does: only what is drawn there gets it. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates, e.g. a view at (20, 100) sized 40 by 30 gives (40,
        // 115).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatched to the root rather than the view, so hit testing decides the receiver; a
        // covered or zero-sized view gets nothing.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView rowNamed(View view, String text) {
        // Returns the first TextView in Screens.views order whose whole text equals the given
        // text, or null.
        for (View v : Screens.views(view)) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    @Test
    public void pagesThroughGroupsFromSwipesAndTheSideMenuAndRefreshes() throws Exception {
        signIn();
        assertEquals("Home", title());
        swipeTo(1);
        assertEquals("Office", title());

        GroupListView list = main.findViewById(R.id.items);
        assertEquals(4, list.getChildCount());
        // Row 2 of the side menu must move the pager to page 2 as well as change the title.
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals("Garden", title());

        // A change made elsewhere shows after a pull on the page.
        HttpClient.HTTPPost(GalmevelAPI.get_restful_api_url("groups/3"),
                new String[]{"method_type", "name"}, new String[]{"PUT", "Backyard"}, 5000, 5000, "");
        // Count taken after the direct server change, so only requests caused by the pull are
        // searched below.
        int before = standIn.server.state().requests().size();
        SwipeRefreshLayout.OnRefreshListener pull = pullListener(main.refreshLayout);
        pull.onRefresh();
        await(() -> title().equals("Backyard"), "the refreshed title");
        // The refresh must keep the page the user was on.
        assertEquals(2, main.viewPager.getCurrentItem());
        assertTrue(standIn.server.state().requests().subList(before, standIn.server.state().requests().size())
                .stream().anyMatch(r -> r.contains("/groups")));
    }

    /** What SwipeRefreshLayout calls when a pull ends past its trigger. */
    private static SwipeRefreshLayout.OnRefreshListener pullListener(SwipeRefreshLayout layout) throws Exception {
        // Reaches the layout's private mListener field; getDeclaredField throws
        // NoSuchFieldException if the library no longer has it.
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(layout);
    }

    @Test
    public void theSideMenusAddGroupRowCreatesAGroupPage() throws Exception {
        signIn();
        main.findViewById(R.id.sidemenu_add_group_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Attic");
        click(DialogInterface.BUTTON_POSITIVE);
        // Four pages plus the new group's.
        await(() -> main.pagerAdapter.getCount() == 5, "the new page");
        assertTrue(standIn.server.state().groups().toString().contains("\"Attic\""));
        GroupListView list = main.findViewById(R.id.items);
        assertNotNull(rowNamed(list, "Attic"));
    }

    @Test
    public void theGroupMenuActsOnThePagesOwnGroupBehindAHiddenOne() throws Exception {
        signIn();
        swipeTo(1);
        assertEquals("Office", title());

        menu(203);
        Intent addDevice = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), addDevice.getComponent().getClassName());
        // Page 1 shows group 2, so the add-device URL must carry group_id=2; taking the hidden
        // group's index into account wrongly would give 1.
        assertTrue(addDevice.getStringExtra("URL").endsWith("&group_id=2"));

        menu(202);
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Studio");
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Studio".equals(standInGroup("2").get("name").getAsString()), "the renamed group");
        // Group 1, the neighbour, keeps its name, showing the rename reached only the page's own
        // group.
        assertEquals("Home", standInGroup("1").get("name").getAsString());
        await(() -> title().equals("Studio"), "the renamed title");

        menu(200);
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> standInGroup("2") == null, "the deleted group");
        assertNotNull(standInGroup("1"));
        // Its devices go to the unassigned group, which now holds a camera and so gets a page.
        GroupListView list = main.findViewById(R.id.items);
        // Awaited because the side menu rebuilds after the list is fetched again.
        await(() -> rowNamed(list, "Studio") == null, "the group gone from the side menu");
        assertNotNull(rowNamed(list, main.getString(R.string.MyDevice)));
    }

    @Test
    public void aCameraIsRenamedAndRebootedFromItsEditDialog() throws Exception {
        signIn();
        editCamera("102", R.id.edit_device_dialog_rename);
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Porch Cam");
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> standIn.server.state().deviceRaw("102").get("name").getAsString().equals("Porch Cam"), "the new name");

        editCamera("102", R.id.edit_device_dialog_reboot);
        click(DialogInterface.BUTTON_POSITIVE);
        // The server marks a reboot by adding a _reboots entry to the device.
        await(() -> standIn.server.state().deviceRaw("102").has("_reboots"), "the reboot");
    }

    @Test
    public void aCameraIsMovedToAnotherGroupThenRemoved() throws Exception {
        signIn();
        editCamera("102", R.id.edit_device_dialog_move_to);
        // The move-to dialog lists groups as text rows, found by name.
        TextView garden = rowNamed(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Garden");
        assertNotNull(garden);
        garden.performClick();
        // The group's JSON must list the device id as a quoted string.
        await(() -> standInGroup("3").toString().contains("\"102\""), "the camera in Garden");
        assertFalse(standInGroup("1").toString().contains("\"102\""));

        // The camera now lives in Garden on page 2, so the page is changed before its tile is
        // pressed again.
        swipeTo(2);
        editCamera("102", R.id.edit_device_dialog_remove);
        click(DialogInterface.BUTTON_POSITIVE);
        // Removal asks for confirmation twice, hence two positive clicks.
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> standIn.server.state().deviceRaw("102") == null, "the removed camera");
    }

    @Test
    public void tilesOpenTheCameraSensorAndDoorLockScreens() throws Exception {
        signIn();
        ((BasicCameraPreviewViewImpl) tile("102")).thumbnailView.performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(NewCameraViewActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("102", camera.getStringExtra("device_id"));
        assertEquals("21", camera.getStringExtra("model_id"));
        assertTrue(camera.getBooleanExtra("active", false));
        assertFalse(camera.getBooleanExtra("cloud_archive_only", true));

        ((BasicCameraPreviewViewImpl) tile("101")).thumbnailView.performClick();
        // Camera 101 opens the older camera screen, not NewCameraViewActivity.
        assertEquals(CameraViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tile("303").performClick();
        Intent sensor = shadowOf(main).getNextStartedActivity();
        assertEquals(SensorViewActivity.class.getName(), sensor.getComponent().getClassName());
        assertEquals("303", sensor.getStringExtra("device_id"));

        // For the lock it is the header indicator, not the whole tile, that opens its screen.
        tile("401").findViewById(R.id.header_indicator_ctrl_view).performClick();
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(lock.toString(), DoorLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("401", lock.getStringExtra("device_id"));
        assertEquals("63", lock.getStringExtra("model_id"));
        assertEquals("74", lock.getStringExtra("gateway_model_id"));
    }

    @Test
    public void aLiveEventFromTheNotifyCenterChangesATileAfterAStartWithTheStoredKey() throws Exception {
        // Storing the key lets LoginActivity start without signing in; screens.follow picks up the
        // activity it starts.
        UserData.save_user_data(ApplicationProvider.getApplicationContext());
        main = (DeviceViewActivity) screens.follow(screens.open(LoginActivity.class, new Intent()));
        awaitPages();
        DefaultSensorPreviewView temperature = (DefaultSensorPreviewView) tile("303");
        // The first reading comes from the device list; only after the notify center connects can
        // the reported event change it.
        await(() -> temperature.statusText.getText().toString().equals("23.5 °C"), "the first reading");
        await(() -> standIn.server.connectedClients() == 1, "the notify center");
        standIn.server.reportSensor("303", "value_control", "25", "25.0 °C");
        await(() -> temperature.statusText.getText().toString().equals("25.0 °C"), "the live reading");
    }

    @Test
    public void aCameraReportingAWrongPasswordHasItAskedForOnTheMainScreenAndSaved() throws Exception {
        signIn();
        tile("102");
        await(() -> standIn.server.connectedClients() == 1, "the notify center");
        standIn.server.reportCamera("102", "_wrong_password", "1");
        // Both type and title are checked, because another dialog could be the latest one when the
        // wait begins.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && main.getString(R.string.UnableToAccess).equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()), "the password prompt");
        Screens.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("new-secret");
        click(DialogInterface.BUTTON_POSITIVE);
        // Saving the password clears the device's _wrong_password flag to "0".
        await(() -> standIn.server.state().deviceRaw("102").get("_wrong_password").getAsString().equals("0"), "the password at the stand-in");
        assertEquals("new-secret", standIn.server.state().deviceRaw("102").getAsJsonObject("_info").get("password").getAsString());
    }

    @Test
    public void theSwitchTileBesideAnotherIsSeenAndATapOnItsToggleTurnsTheSwitchOn() throws Exception {
        signIn();
        DefaultSensorPreviewView lamp = (DefaultSensorPreviewView) tile("304");
        // The tap uses the view's position and size, so it must be visible and laid out before a
        // touch can land on it.
        await(() -> lamp.toggleView.getVisibility() == View.VISIBLE && lamp.getHeight() > 0, "the switch's toggle");
        // A real touch rather than performClick, so a neighbouring tile drawn over the toggle
        // would take it instead.
        tap(lamp.toggleView);
        await(() -> standIn.server.state().deviceRaw("304").getAsJsonObject("params")
                .getAsJsonObject("switch_control").get("raw").getAsString().equals("1"), "the switch at the stand-in");
    }

    @Test
    public void thePreviewStreamTurnedOnInTheSettingsPlaysACameraTile() throws Exception {
        signIn();
        main.findViewById(R.id.gear).performClick();
        SettingViewActivity settings = (SettingViewActivity) screens.follow(main);
        ((CompoundButton) settings.findViewById(R.id.setting_streaming)).performClick();
        settings.finish();
        // Leaving page 0 and returning shows its tiles again after the setting changed.
        swipeTo(2);
        swipeTo(0);
        // Either camera tile may be the one playing.
        await(() -> ((CameraPreviewView) page().getDeviceViewById("101")).isPlaying()
                || ((CameraPreviewView) page().getDeviceViewById("102")).isPlaying(), "a camera tile's stream");
        // leaving the page releases its stream
        CameraPreviewView playing = (CameraPreviewView) page().getDeviceViewById(
                ((CameraPreviewView) page().getDeviceViewById("101")).isPlaying() ? "101" : "102");
        swipeTo(2);
        // Page 0 is off screen now, so its stream must stop.
        await(() -> !playing.isPlaying(), "the stream released");
    }

    @Test
    public void aLockIsSharedWithItsModelFromItsEditDialog() throws Exception {
        signIn();
        edit(tile("401").findViewById(R.id.header_indicator_ctrl_view), R.id.edit_device_dialog_share);
        Activity share = screens.follow(main);
        String shown = Screens.texts(share.findViewById(android.R.id.content)).toString();
        // The share screen's texts start with the share action and name the lock's device and
        // model ids.
        assertTrue(shown, shown.startsWith("[accessDeviceShare") && shown.contains("currentDeviceId=401") && shown.contains("currentModelId=63"));
    }

    private static CustomToggleView toggle(View root, String title) {
        // Matches on the toggle's title field, not on displayed text.
        for (View v : Screens.views(root)) if (v instanceof CustomToggleView && ((CustomToggleView) v).title.equals(title)) return (CustomToggleView) v;
        return null;
    }

    @Test
    public void aPasscodesLockNotificationIsTurnedOffAndSaved() throws Exception {
        signIn();
        tile("401").findViewById(R.id.header_indicator_ctrl_view).performClick();
        DoorLockActivity lock = (DoorLockActivity) screens.follow(main);
        lock.findViewById(R.id.door_lock_notification).performClick();
        View dialog = lock.lockNotificationDialog.getWindow().getDecorView();
        View save = lock.lockNotificationDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> toggle(dialog, "Family") != null, "the passcodes");
        // Save stays disabled until a setting changes.
        assertFalse(save.isEnabled());
        tap(toggle(dialog, "Key card").switchImage);
        tap(toggle(dialog, "Always").switchImage);
        tap(toggle(dialog, "Family").switchImage);
        tap(save);
        await(() -> standIn.server.state().deviceRaw("401").getAsJsonObject("_locknotification").get("keycard").getAsString().equals("1"), "the saved settings");
        // The turned-off passcode ids are stored as a JSON array in this order.
        assertEquals("[\"d4e5f6\",\"a1b2c3\"]", standIn.server.state().deviceRaw("401").getAsJsonObject("_locknotification").get("disable_passcode").toString());

        // Out of the service's reach, the dialog opened again keeps the passcodes, and a change
        // whose save fails can be saved again.
        System.setProperty("galmevel.site_root", "http://127.0.0.1:9");
        lock.findViewById(R.id.door_lock_notification).performClick();
        // The spinner turning false marks the end of the failed request.
        await(() -> Boolean.FALSE.equals(lock.lockNotificationViewModel.showSpinner().getValue()), "the failed request");
        View again = lock.lockNotificationDialog.getWindow().getDecorView();
        assertNotNull(toggle(again, "Family"));
        tap(toggle(again, "Other events").switchImage);
        tap(lock.lockNotificationDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> Boolean.FALSE.equals(lock.lockNotificationViewModel.showSpinner().getValue()), "the failed save");
        lock.findViewById(R.id.door_lock_notification).performClick();
        await(() -> Boolean.FALSE.equals(lock.lockNotificationViewModel.showSpinner().getValue()), "the failed request");
        // After a failed save the change is still pending, so reopening keeps Save enabled.
        assertTrue(lock.lockNotificationDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aCamerasCloudListReachesBackThirtyDays() throws Exception {
        signIn();
        ((BasicCameraPreviewViewImpl) tile("101")).thumbnailView.performClick();
        CameraViewActivity camera = (CameraViewActivity) screens.follow(main);
        // The date part of the record's timestamp is what the archive list groups by.
        var oldest = standIn.server.state().deviceRaw("101").getAsJsonArray("_archives").get(4).getAsJsonObject();
        String day = Utility.timestamp_to_str(oldest.get("timestamp").getAsLong()).split(" ")[0];
        MultiLevelArchiveViewAdapter adapter = (MultiLevelArchiveViewAdapter) camera.archiveAdapter;
        // Rebuilds each matching first-level group's second-level list and searches its date
        // groups; returns true once the day appears.
        await(() -> {
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                if (!adapter.getGroup(g).equals("Galmevel")) continue;
                var dates = ((MultiLevelArchiveViewAdapter.SecondLevelListView) adapter.getChildView(g, 0, true, null, camera.archiveList)).getExpandableListAdapter();
                for (int d = 0; d < dates.getGroupCount(); d++) if (dates.getGroup(d).equals(day)) return true;
            }
            return false;
        }, "the recording of " + day);
    }

    @Test
    public void aPagesTilesShowTheCamerasSnapshotAndStateAndTheGatewaysName() throws Exception {
        signIn();
        BasicCameraPreviewViewImpl camera = (BasicCameraPreviewViewImpl) tile("102");
        // The snapshot loads in the background, so it is awaited.
        await(() -> camera.getCameraSnapshot() != null, "the camera thumbnail");
        assertEquals("Front Door Cam", camera.nameView.getText().toString());
        // The online state is kept as the view's tag, not its text.
        assertEquals("online", camera.onlineView.getTag());
        assertEquals("Home Gateway", ((GatewayPreviewView) tile("201")).nameTextView.getText().toString());
    }

    @Test
    public void aDoorSensorsPageOpensInItsFirstModeAndSwitchesToTheSecond() throws Exception {
        signIn();
        tile("301").performClick();
        SensorViewActivity sensor = (SensorViewActivity) screens.follow(main);
        assertEquals(2, sensor.modeButtons.size());
        String url = shadowOf(sensor.webView).getLastLoadedUrl();
        // The first mode's URL carries the key, the language and mode=door; the second button
        // swaps the mode to window.
        assertTrue(url, url.contains("devices/301/sensorview?api_key=") && url.endsWith("&lang=en&mode=door"));
        sensor.modeButtons.get(1).performClick();
        assertTrue(shadowOf(sensor.webView).getLastLoadedUrl().endsWith("&mode=window"));
        assertEquals("Window", ((TextView) sensor.modeButtons.get(1)).getText().toString());
    }

    /** The last answer handed to the page's script, its percent escapes decoded for reading. */
    private static String lastPageCall(WebActivity page) {
        String script = shadowOf(page.getWebView()).getLastEvaluatedJavascript();
        // An empty string when nothing was evaluated yet, so the startsWith checks just fail while
        // awaiting.
        return script == null ? "" : java.net.URLDecoder.decode(script, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String encoded(String json) {
        // Percent-encodes the JSON as the page would; URLEncoder writes spaces as '+', which
        // URLDecoder turns back.
        return java.net.URLEncoder.encode(json, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static android.net.wifi.WifiInfo connectedTo(String ssid) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED marks the connection as established, not merely associating.
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        return info;
    }

    @Test
    public void theGroupMenusAddDevicePageDrivesTheBridge() throws Exception {
        signIn();
        menu(203);
        WebActivity page = (WebActivity) screens.follow(main);
        String addDevice = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertTrue(addDevice.contains("/en/add_device?"));

        // Called directly, as the page's script would call the bridge.
        page.webViewInterface.receiveCommand("get_initial_params", encoded("{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPageCall(page).startsWith("WebViewInterface.getResultFromMobile('get_initial_params', decodeURIComponent('"));
        assertTrue(lastPageCall(page).contains("\"can_set_mobile_wireless\":true"));

        // The command array and its params are nested as JSON strings inside the request, not as
        // objects.
        JSONObject request = new JSONObject().put("request_code", "camera_info").put("response_code", "camera_info")
                .put("command", new JSONArray().put(new JSONObject().put("type", "GET").put("url", standIn.server.siteRoot() + "/api/v2/devices")
                .put("params", new JSONObject().put("api_key", StandInRule.API_KEY).toString())).toString());
        page.webViewInterface.receiveCommand("send_http_request", encoded(request.toString()));
        await(() -> lastPageCall(page).startsWith("WebViewInterface.getResultFromMobile('camera_info'"), "the camera answer");
        assertTrue(lastPageCall(page).contains("Front Door Cam"));

        // The phone's network, named with a quote, stays inside the script's string: four quotes.
        shadowOf(page.wifiManager).setConnectionInfo(connectedTo("Joe's Home"));
        page.webViewInterface.receiveCommand("get_mobile_ssid", encoded("{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPageCall(page).contains("Joe's Home"));
        // The answer wraps the command name and the encoded payload in one pair of quotes each, so
        // the SSID's apostrophe must reach the script percent-encoded, not raw.
        assertEquals(4, shadowOf(page.getWebView()).getLastEvaluatedJavascript().chars().filter(c -> c == '\'').count());

        String setWifi = new JSONArray().put(new JSONObject().put("type", "post").put("url", standIn.server.siteRoot() + "/api/v2/devices/102/wifi")
                .put("params", new JSONObject().put("ssid", "Home").toString())).toString();
        page.webViewInterface.receiveCommand("set_camera_wifi", encoded(setWifi));
        await(() -> standIn.requested("POST /api/v2/devices/102/wifi"), "the camera's Wi-Fi sent by POST");

        // The phone joins the camera's network; the page hears of it once it is connected.
        page.webViewInterface.receiveCommand("set_mobile_wifi", encoded("{\"ssid\":\"Cam-Setup\",\"password\":\"12345678\",\"encrypt\":\"3\"}"));
        shadowOf(page.wifiManager).setConnectionInfo(connectedTo("Cam-Setup"));
        // The answer is only sent once the network-state broadcast reports the camera's network
        // connected.
        page.sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastPageCall(page), lastPageCall(page).startsWith("WebViewInterface.getResultFromMobile('set_mobile_wifi'") && lastPageCall(page).contains("Cam-Setup"));

        page.webViewInterface.receiveCommand("send_notification", encoded("{\"title\":\"Camera added\",\"message\":\"Kid's Cam is online\"}"));
        android.app.NotificationManager notifications = page.getSystemService(android.app.NotificationManager.class);
        // The notification is posted under the id settingsRequestCode, and the channel it names
        // must exist.
        android.app.Notification shown = shadowOf(notifications).getNotification(page.settingsRequestCode);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));

        // Only the service's pages open in the page's view; another site goes to the browser.
        android.webkit.WebViewClient client = shadowOf(page.getWebView()).getWebViewClient();
        client.shouldOverrideUrlLoading(page.getWebView(), "https://example.com/help");
        // The outside link must not replace the add-device page in the view.
        assertEquals(addDevice, shadowOf(page.getWebView()).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        client.shouldOverrideUrlLoading(page.getWebView(), standIn.server.siteRoot() + "/en/help");
        // A link on the service's own site loads in the view itself.
        assertEquals(standIn.server.siteRoot() + "/en/help", shadowOf(page.getWebView()).getLastLoadedUrl());

        page.webViewInterface.receiveCommand("toast_message", encoded("{\"message\":\"Camera added\"}"));
        // The bridge shows the message as a toast.
        assertEquals("Camera added", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
