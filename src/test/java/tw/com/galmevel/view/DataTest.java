/*
 * Exercises the app's background data workers (the device list, network check and cloud archive
 * list threads) and WebsocketMgr against the server that standIn runs, under Robolectric. Every
 * test attaches the one recorder observer, which turns each notification into a string in tags,
 * then uses await to poll a condition while draining the main looper so work posted there is
 * delivered. Assertions compare what the workers hold with the server's state and its logged
 * requests. Because the workers and the manager are static or singletons, removeRecorder detaches
 * the recorder from all four and disconnects after each test.
 */
package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tw.com.galmevel.view.storage.GroupRepository;
import tw.com.galmevel.view.websocket.WebsocketMgr;
import tw.com.galmevel.view.websocket.WebsocketV1Client;
import tw.com.galmevel.view.websocket.WebsocketV2Client;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Supplies standIn.server, whose state() snapshot and request log are what the tests compare
     * the app's data and traffic against.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Appended from whichever thread notifies and read by the polling test thread, so a list that
     * tolerates concurrent add and iteration is used.
     */
    private final List<String> tags = new CopyOnWriteArrayList<>();
    /**
     * String.valueOf turns each notification argument into text, so a null argument is recorded as
     * "null" and tags match constants such as GalmevelAPI.API_EXPIRED_TOKEN or "INTERNET_OK" by
     * equality.
     */
    private final Observer recorder = (o, arg) -> tags.add(String.valueOf(arg));

    @After
    public void removeRecorder() {
        // These observer lists are reached statically and outlive the test instance; without
        // removal a later test's recorder list would also be fed by this one's.
        doUpdateDeviceListThread.remove_observer(recorder);
        doCheckNetworkThread.remove_observer(recorder);
        doUpdateCloudListThread.remove_observer(recorder);
        WebsocketMgr.getInstance().remove_observer(recorder);
        // Leaves the manager unconnected, so the next test's connectedClients() == 1 wait sees
        // only its own connection.
        WebsocketMgr.getInstance().disconnect();
    }

    /**
     * Checks the condition first, so one already true returns without idling; otherwise it drains
     * the main looper, fails once 20000 ms have passed, and sleeps 20 ms before the next check.
     * Package-level and static so MainScreenTest reuses it.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Linear scan by id; returns null when no entry matches, which makes the "Garden" assertions
     * fail rather than throw.
     */
    private String groupName(JSONArray groups, String id) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("id").equals(id)) {
                return groups.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    @Test
    public void groupsModelsAndDevicesLoadThroughTheListThreadAndTheRepository() throws Exception {
        doUpdateDeviceListThread.add_observer(recorder, null, null);
        assertTrue(doUpdateDeviceListThread.fire_update());
        // Waiting for a tag alone is not enough: the lists are read only after isUpdating() turns
        // false, so the run has finished filling them.
        await(() -> !tags.isEmpty() && !doUpdateDeviceListThread.isUpdating(), "the device list");
        assertEquals(16, doUpdateDeviceListThread.get_device_list().length());
        // The expected model count comes from the server's own snapshot, so it tracks whatever
        // models the server serves.
        assertEquals(standIn.server.state().snapshot().getAsJsonArray("models").size(),
                doUpdateDeviceListThread.models.length());
        assertEquals("Garden", groupName(doUpdateDeviceListThread.groups, "3"));

        List<JSONArray> repositoryGroups = new CopyOnWriteArrayList<>();
        // Subscribed before the refresh so its emission is not missed; get(0) is the first list
        // delivered.
        GroupRepository.getInstance().getGroupInfo().subscribe(repositoryGroups::add);
        GroupRepository.getInstance().refreshGroupInfo();
        await(() -> !repositoryGroups.isEmpty(), "the group repository");
        assertEquals("Garden", groupName(repositoryGroups.get(0), "3"));
    }

    @Test
    public void anExpiredKeyIsReportedAndALaterRefreshStillRuns() throws Exception {
        doUpdateDeviceListThread.add_observer(recorder, null, null);
        UserData.set_api_key("expired-key");
        assertTrue(doUpdateDeviceListThread.fire_update());
        await(() -> tags.contains(GalmevelAPI.API_EXPIRED_TOKEN), "401");
        // Joining lets the failed run end before the key is restored, so the next fire_update must
        // start a fresh run for its assertTrue to hold.
        doUpdateDeviceListThread.updateThread.join();

        UserData.set_api_key(StandInRule.API_KEY);
        // Cleared so the assertFalse below sees only tags from the run with the valid key.
        tags.clear();
        assertTrue(doUpdateDeviceListThread.fire_update());
        await(() -> !tags.isEmpty() && !doUpdateDeviceListThread.isUpdating(), "a refresh after the 401");
        assertFalse(tags.contains(GalmevelAPI.API_EXPIRED_TOKEN));
        assertEquals(16, doUpdateDeviceListThread.get_device_list().length());
    }

    @Test
    public void aLostNetworkIsReported() throws Exception {
        doCheckNetworkThread.add_observer(recorder, null, null);
        doCheckNetworkThread.fire_update();
        await(() -> tags.contains("INTERNET_OK"), "INTERNET_OK");
        // The first check must have ended before the server stops, so the second fire_update
        // starts a new check rather than overlapping it.
        doCheckNetworkThread.thread.join();

        standIn.server.stop();
        doCheckNetworkThread.fire_update();
        await(() -> tags.contains("NO_INTERNET"), "NO_INTERNET");
    }

    @Test
    public void anAbortEndsTheCloudArchiveScan() throws Exception {
        doUpdateCloudListThread.add_observer(recorder, null, null);
        doUpdateCloudListThread.fire_update("101");
        await(() -> tags.contains(doUpdateCloudListThread.STATE_LIST_UPDATED), "the cloud list");
        assertTrue(doUpdateCloudListThread.get_archive_data_arr().length() > 0);
        // Baseline: the number of archive requests for device 101 made by one full scan.
        long whole = standIn.server.state().requests().stream().filter(r -> r.contains("/devices/101/archives")).count();

        doUpdateCloudListThread.fire_update("101");
        // Set after the second scan starts, because it is the running scan that must see the flag;
        // join then waits for it to stop.
        doUpdateCloudListThread.abortRequested = true;
        doUpdateCloudListThread.updateThread.join();
        // Subtracting the baseline leaves the second scan's requests; e.g. a full scan of 5 and 7
        // logged in total gives 2, which must be under 5.
        long aborted = standIn.server.state().requests().stream().filter(r -> r.contains("/devices/101/archives")).count() - whole;
        assertTrue(aborted + " of " + whole, aborted < whole);
    }

    @Test
    public void aLiveEventReachesAWebsocketMgrObserverOverEitherProtocol() throws Exception {
        WebsocketMgr manager = WebsocketMgr.getInstance();
        manager.add_observer(recorder);
        manager.connect();
        await(() -> standIn.server.connectedClients() == 1, "the notify center");
        // With the server's default notify version the manager picks the V2 client.
        assertTrue(manager.client instanceof WebsocketV2Client);
        standIn.server.reportSensor("304", "switch_control", "1", "On");
        await(() -> tags.contains(WebsocketMgr.TAG_STATUS_UPDATE), "a sensor event " + tags);
        manager.disconnect();
        // Waiting for zero clients ensures the next connect is a new connection that can pick its
        // client from the changed version.
        await(() -> standIn.server.connectedClients() == 0, "the disconnect");

        // A notify center of another version is reached through the V1 client.
        standIn.server.setNotifyVersion("v1");
        UserData.set_api_key(new String(StandInRule.API_KEY));
        tags.clear();
        manager.connect();
        await(() -> standIn.server.connectedClients() == 1, "the notify center over V1");
        assertTrue(manager.client instanceof WebsocketV1Client);
        standIn.server.reportSensor("304", "switch_control", "0", "Off");
        await(() -> tags.contains(WebsocketMgr.TAG_STATUS_UPDATE), "a sensor event over V1 " + tags);
    }
}
