package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.squareup.picasso.PicassoProvider;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.galmevel.view.factory.CameraPreviewViewFactory;
import tw.com.galmevel.view.factory.GroupFragmentViewModelFactory;
import tw.com.galmevel.view.fragment.AddGroupDialogFragment;
import tw.com.galmevel.view.fragment.EditDeviceDialogFragment;
import tw.com.galmevel.view.fragment.RebootDeviceDialogFragment;
import tw.com.galmevel.view.fragment.RemoveDeviceDialogFragment;
import tw.com.galmevel.view.fragment.RenameDeviceDialogFragment;
import tw.com.galmevel.view.storage.DeviceStatusRepository;
import tw.com.galmevel.view.view.BasicCameraPreviewViewImpl;
import tw.com.galmevel.view.view.DefaultSensorPreviewView;
import tw.com.galmevel.view.view.GatewayPreviewView;
import tw.com.galmevel.view.viewmodel.CameraPreviewViewModel;
import tw.com.galmevel.view.viewmodel.GroupFragmentViewModel;
import tw.com.galmevel.view.viewmodel.GroupViewModel;

/**
 * The parts of a group page, built and called the way GroupViewFragmentImpl and DeviceViewActivity
 * build and call them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp", shadows = {GLThreadShadow.class, GLViewShadow.class}, instrumentedPackages = {"tw.com.galmevel.view.GLView"})
public class GroupPageTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Stands for DeviceViewActivity: the host of the device dialogs, recording what they ask. */
    public static class Host extends AppCompatActivity implements EditDeviceDialogFragment.OnSelectEditDeviceDialogListener,
            RenameDeviceDialogFragment.DialogListener, RemoveDeviceDialogFragment.DialogListener,
            RebootDeviceDialogFragment.DialogListener, AddGroupDialogFragment.OnClickAddGroupListener {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        public void showRemoveDeviceDialog(boolean isCamera, String deviceType, String deviceId, String deviceName, boolean isShared) {
            calls.add("remove " + deviceId + " " + deviceName + " " + isCamera);
        }
        public void showRenameDeviceDialog(String deviceId) { calls.add("rename " + deviceId); }
        public void showMoveDeviceDialog(ArrayList<JSONObject> deviceList, JSONObject deviceData) { calls.add("move " + deviceData.optString("id")); }
        public void startShareDeviceActivity(JSONObject deviceData, String deviceId, String deviceName) { calls.add("share " + deviceId); }
        public void showRebootDeviceDialog(String deviceId, String deviceName) { calls.add("reboot " + deviceId + " " + deviceName); }
        public void do_change_name_task(String deviceId, String newName) { calls.add("name " + deviceId + " " + newName); }
        public void do_delete_device_task(String deviceType, String deviceId, boolean share) { calls.add("delete " + deviceType + " " + deviceId); }
        public void do_reboot_device_task(String deviceId) { calls.add("do_reboot " + deviceId); }
        public void preAddGroup() { calls.add("preAddGroup"); }
        public void postAddGroup() { calls.add("postAddGroup"); }
    }

    @Before
    public void startProviders() {
        // Android creates the manifest's providers at start; Picasso takes its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "tw.com.galmevel.view.com.squareup.picasso");
    }

    private Host open() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void close() {
        disposables.clear();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** The arguments DeviceViewActivity gives the page of the group named name. */
    private GroupFragmentViewModel groupPage(String name) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        GroupViewModel groups = new GroupViewModel(app);
        groups.refreshGroupData(true);
        DataTest.await(() -> groups.getGroupData().getValue() != null && groups.getGroupData().getValue().length() > 0, "the groups");
        JSONArray all = groups.getGroupData().getValue();
        int position = -1;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("name").equals(name)) position = i;
        }
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("all_group_data", all.toString());
        return new GroupFragmentViewModelFactory(app, args).create(GroupFragmentViewModel.class);
    }

    /** As GroupViewFragmentImpl.createSensorView: the tile, then its status from the repository. */
    private DefaultSensorPreviewView sensorTile(Host host, GroupFragmentViewModel page, String id, boolean gatewayOnline) throws Exception {
        JSONObject sensor = page.getDeviceDataById(id);
        DefaultSensorPreviewView tile = new DefaultSensorPreviewView(host);
        tile.setActivity(host);
        tile.setCompositeDisposable(disposables);
        tile.setSensor(sensor, "Home Gateway", gatewayOnline, 0);
        DeviceStatusRepository.getInstance().getDeviceStatus(id, new DeviceStatusRepository.DeviceStatusCallback() {
            public void onDataReceived(JSONObject status) { tile.showSensorStatus(status); }
            public void onError() {}
        }, true);
        return tile;
    }

    @Test
    public void aGroupsTilesShowEachKindsState() throws Exception {
        Host host = open();
        GroupFragmentViewModel page = groupPage("Home");

        CameraPreviewViewModel cameraModel = new CameraPreviewViewModel();
        BasicCameraPreviewViewImpl camera = (BasicCameraPreviewViewImpl) CameraPreviewViewFactory.get(host, "102", cameraModel, disposables, BasicCameraPreviewViewImpl.class);
        page.getDeviceData("102").observe(host, data -> {
            cameraModel.setDeviceData(data);
            cameraModel.refreshDeviceSnapshot();
            page.refreshDeviceStatus("102");
        });
        page.getDeviceStatus("102").observe(host, cameraModel::setDeviceStatus);
        page.refreshDeviceData("102");
        DataTest.await(() -> camera.getCameraSnapshot() != null, "the camera thumbnail");
        assertEquals("Front Door Cam", camera.nameView.getText().toString());
        assertEquals("online", camera.onlineView.getTag());

        GatewayPreviewView gateway = new GatewayPreviewView(host);
        gateway.setDevice(page.getDeviceDataById("201"), new ArrayList<>(), true, false);
        assertEquals("Home Gateway", gateway.nameTextView.getText().toString());

        DefaultSensorPreviewView temperature = sensorTile(host, page, "303", true);
        DataTest.await(() -> DeviceStatusRepository.getInstance().getDeviceStatus("303") != null, "the sensor status");
        assertEquals("Bedroom Temperature", temperature.nameText.getText().toString());
        assertEquals("23.5 °C", temperature.statusText.getText().toString());

        List<String> opened = new ArrayList<>();
        temperature.setOnClickSensorPreviewListener(new tw.com.galmevel.view.view.SensorPreviewView.OnClickSensorPreviewListener() {
            public void onClickSensorPreview(JSONObject device, String device_id, String model_id, String share, String parentName,
                                             boolean is_online, JSONArray modes, JSONObject params, boolean enable) {
                opened.add(device_id + " " + model_id + " " + parentName);
            }
            public void show_edit_device_dialog(JSONObject device, ArrayList<JSONObject> children) {}
        });
        temperature.performClick();
        assertEquals(List.of("303 11 Home Gateway"), opened);
    }

    @Test
    public void thePagesStreamingCameraPlaysLiveInItsTileUntilReleased() throws Exception {
        Host host = open();
        GroupFragmentViewModel page = groupPage("Home");
        CameraPreviewViewModel cameraModel = new CameraPreviewViewModel();
        BasicCameraPreviewViewImpl camera = (BasicCameraPreviewViewImpl) CameraPreviewViewFactory.get(host, "102", cameraModel, disposables, BasicCameraPreviewViewImpl.class);
        host.setContentView(camera);
        page.getDeviceData("102").observe(host, data -> {
            cameraModel.setDeviceData(data);
            page.refreshDeviceStatus("102");
        });
        page.getDeviceStatus("102").observe(host, cameraModel::setDeviceStatus);
        page.refreshDeviceData("102");
        DataTest.await(cameraModel::isOnline, "the camera online");

        // As GroupViewFragmentImpl.startCameraStream and releaseOtherStreams: on a thread of their own.
        int before = GLThreadShadow.frames;
        new Thread(camera::startStream).start();
        DataTest.await(() -> GLThreadShadow.frames > before + 3 && camera.playingView.getVisibility() == View.VISIBLE, "the live stream in the tile");
        assertTrue(camera.isPlaying());

        new Thread(camera::releasePlayer).start();
        DataTest.await(() -> camera.playerView.getVisibility() == View.GONE && camera.playingView.getVisibility() == View.GONE, "the released player");
        int stopped = GLThreadShadow.frames;
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(stopped, GLThreadShadow.frames);
    }

    /** Clicks a button of the dialog on top (the framework's or appcompat's AlertDialog). */
    private void click(int button) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDeviceDialogReachesItsListener() throws Exception {
        Host host = open();
        JSONObject camera = groupPage("Home").getDeviceDataById("102");

        EditDeviceDialogFragment edit = new EditDeviceDialogFragment();
        Bundle args = new Bundle();
        args.putString("device_data", camera.toString());
        args.putStringArrayList("id_list", new ArrayList<>());
        edit.setArguments(args);
        edit.show(host.getSupportFragmentManager(), "main_dialog");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.edit_device_dialog_move_to, R.id.edit_device_dialog_rename, R.id.edit_device_dialog_share,
                R.id.edit_device_dialog_reboot, R.id.edit_device_dialog_remove}) {
            edit.getView().findViewById(id).performClick();
        }
        assertEquals(List.of("move 102", "rename 102", "share 102", "reboot 102 Front Door Cam", "remove 102 Front Door Cam true"), host.calls);

        host.calls.clear();
        RenameDeviceDialogFragment rename = new RenameDeviceDialogFragment();
        args = new Bundle();
        args.putString("device_id", "102");
        rename.setArguments(args);
        rename.show(host.getSupportFragmentManager(), "rename_device");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText input = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        input.setText("Porch Cam");
        click(DialogInterface.BUTTON_POSITIVE);

        RemoveDeviceDialogFragment remove = new RemoveDeviceDialogFragment();
        args = new Bundle();
        args.putBoolean("is_camera", true);
        args.putString("device_name", "Front Door Cam");
        args.putString("device_id", "102");
        args.putString("device_type", "camera");
        args.putBoolean("share", false);
        remove.setArguments(args);
        remove.show(host.getSupportFragmentManager(), "remove_device");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);

        RebootDeviceDialogFragment reboot = new RebootDeviceDialogFragment();
        args = new Bundle();
        args.putString("device_id", "102");
        args.putString("device_name", "Front Door Cam");
        reboot.setArguments(args);
        reboot.show(host.getSupportFragmentManager(), "reboot_device");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("name 102 Porch Cam", "delete camera 102", "do_reboot 102"), host.calls);
    }

    @Test
    public void theAddGroupDialogCreatesTheGroupAtTheStandIn() throws Exception {
        Host host = open();
        new AddGroupDialogFragment().show(host.getSupportFragmentManager(), "add_new_group");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Attic");
        click(DialogInterface.BUTTON_POSITIVE);
        DataTest.await(() -> host.calls.contains("postAddGroup"), "the new group");
        assertEquals(List.of("preAddGroup", "postAddGroup"), host.calls);
        assertTrue(standIn.server.state().snapshot().getAsJsonArray("groups").toString().contains("\"Attic\""));
    }

    private static android.widget.RelativeLayout row(EditGroupActivity screen, String name) {
        for (View row : screen.groupViews) {
            if (name.equals(row.getTag(R.id.GROUP_NAME_KEY))) return (android.widget.RelativeLayout) row;
        }
        return null;
    }

    private String groupsAtStandIn() {
        return standIn.server.state().snapshot().getAsJsonArray("groups").toString();
    }

    @Test
    public void editGroupsCreatesRenamesAndDeletesAGroup() throws Exception {
        assertTrue(doUpdateDeviceListThread.fire_update());
        DataTest.await(() -> !doUpdateDeviceListThread.isUpdating() && doUpdateDeviceListThread.get_group_list() != null
                && doUpdateDeviceListThread.get_group_list().length() > 0, "the group list");
        ActivityController<EditGroupActivity> controller = Robolectric.buildActivity(EditGroupActivity.class).setup();
        opened.add(controller);
        EditGroupActivity screen = controller.get();

        ((android.view.ViewGroup) screen.findViewById(100)).getChildAt(0).performClick();
        findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Attic");
        click(DialogInterface.BUTTON_POSITIVE);
        DataTest.await(() -> row(screen, "Attic") != null, "the new group's row");
        assertTrue(groupsAtStandIn().contains("\"Attic\""));

        row(screen, "Attic").getChildAt(2).performClick();
        ((EditText) row(screen, "Attic").getChildAt(1)).setText("Loft");
        row(screen, "Attic").getChildAt(2).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        DataTest.await(() -> row(screen, "Loft") != null, "the renamed row");
        assertTrue(groupsAtStandIn().contains("\"Loft\""));

        row(screen, "Loft").getChildAt(2).performClick();
        row(screen, "Loft").getChildAt(0).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        DataTest.await(() -> row(screen, "Loft") == null, "the deleted row");
        assertTrue(!groupsAtStandIn().contains("\"Loft\""));
    }

    @Test
    public void theSensorPageOpensInItsFirstModeAndSwitchesToTheSecond() throws Exception {
        JSONObject door = groupPage("Home").getDeviceDataById("301");
        android.content.Intent intent = new android.content.Intent(ApplicationProvider.getApplicationContext(), SensorViewActivity.class);
        intent.putExtra("device_id", "301");
        intent.putExtra("modes", door.getJSONArray("modes_available").toString());
        intent.putExtra("params", door.getJSONObject("params").toString());
        ActivityController<SensorViewActivity> controller = Robolectric.buildActivity(SensorViewActivity.class, intent).setup();
        opened.add(controller);
        SensorViewActivity screen = controller.get();

        assertEquals(2, screen.modeButtons.size());
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().endsWith("devices/301/sensorview?api_key=demo-api-key&lang=en&mode=door"));
        screen.modeButtons.get(1).performClick();
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().endsWith("&mode=window"));
        assertEquals("Window", ((android.widget.TextView) screen.modeButtons.get(1)).getText().toString());
    }

    private ChangePasswordActivity changePassword(String old, String fresh) {
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        opened.add(controller);
        ChangePasswordActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) screen.findViewById(R.id.repeat_new_password)).setText(fresh);
        screen.findViewById(R.id.done).performClick();
        return screen;
    }

    @Test
    public void thePasswordChangesAtTheStandIn() throws Exception {
        ChangePasswordActivity screen = changePassword("demo1234", "newpass99");
        DataTest.await(screen::isFinishing, "the screen to close");
        assertTrue(standIn.server.state().snapshot().toString().contains("\"newpass99\""));
        assertEquals("newpass99", UserData.get_password());
    }

    @Test
    public void aWrongCurrentPasswordShowsTheServersAnswer() throws Exception {
        ChangePasswordActivity screen = changePassword("wrong", "newpass99");
        DataTest.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog, "the answer");
        assertTrue(!screen.isFinishing());
        assertEquals("The old password is incorrect.",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private static String lastPageCall(WebActivity screen) {
        String url = shadowOf(screen.getWebView()).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    private static String encoded(String json) throws Exception {
        return java.net.URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void theAddDevicePageDrivesTheBridge() throws Exception {
        android.content.Intent intent = new android.content.Intent(ApplicationProvider.getApplicationContext(), WebActivity.class);
        intent.putExtra("Title", "Add device");
        intent.putExtra("URL", GalmevelAPI.get_page_url(ApplicationProvider.getApplicationContext(), "add_device") + "&group_id=1");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        opened.add(controller);
        WebActivity screen = controller.get();
        assertTrue(lastPageCall(screen).contains("/en/add_device?"));

        screen.webViewInterface.receiveCommand("get_initial_params", encoded("{}"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(lastPageCall(screen).startsWith("javascript:WebViewInterface.getResultFromMobile('get_initial_params', '"));
        assertTrue(java.net.URLDecoder.decode(lastPageCall(screen), "UTF-8").contains("\"can_set_mobile_wireless\":true"));

        String devices = standIn.server.siteRoot() + "/api/v2/devices";
        JSONObject request = new JSONObject().put("request_code", "camera_info").put("response_code", "camera_info")
                .put("command", new JSONArray().put(new JSONObject().put("type", "GET").put("url", devices)
                .put("params", new JSONObject().put("api_key", StandInRule.API_KEY).toString())).toString());
        screen.webViewInterface.receiveCommand("send_http_request", encoded(request.toString()));
        DataTest.await(() -> lastPageCall(screen).startsWith("javascript:WebViewInterface.getResultFromMobile('camera_info'"), "the camera answer");
        assertTrue(java.net.URLDecoder.decode(lastPageCall(screen), "UTF-8").contains("Front Door Cam"));

        screen.webViewInterface.receiveCommand("toast_message", encoded("{\"message\":\"Camera added\"}"));
        assertEquals("Camera added", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSideMenuNamesThePageItOpens() {
        tw.com.galmevel.view.view.SideMenuView menu = new tw.com.galmevel.view.view.SideMenuView(ApplicationProvider.getApplicationContext());
        List<String> pages = new ArrayList<>();
        menu.setSideMenuCallback(pages::add);
        menu.setUsername("demo@example.com");
        menu.findViewById(R.id.gear).performClick();
        for (int row : new int[]{R.id.timeline_row, R.id.rules_row, R.id.actions_row}) {
            View view = menu.findViewById(row);
            long t = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertEquals(List.of("setting", "timeline", "rule", "action"), pages);
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
