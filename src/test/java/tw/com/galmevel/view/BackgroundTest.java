/*
 * Robolectric tests of the app's background parts, checked from the outside. They cover push
 * messages shown as toasts and in the notification browser, frame playback in the GIF view,
 * registration of the Firebase token with the server, the GPS setting that starts or stops the
 * location service, and connectivity changes that restart the LAN camera search. Some tests drive
 * the code through broadcasts or a Handler and then idle the main looper. Others poll with await,
 * or read standIn.server's state to see what reached the server.
 */
package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.galmevel.view.DataTest.await;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.galmevel.view.fcm.FcmMessageService;

/**
 * Work posted to the main looper runs only when a test idles it, hence the idle() after each step
 * that posts a toast, dialog or broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = ApplicationProvider.getApplicationContext();

    /** A message as Firebase hands it to the service: notification part plus data. */
    private static RemoteMessage push(String body, String dataMessage) {
        // Uses Firebase's own bundle keys. "gcm.n.e" set to "1" marks a notification message, so
        // the built RemoteMessage has a notification part with the given title and body.
        Bundle b = new Bundle();
        b.putString("from", "1234567890");
        if (body != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.notification.title", "Front door");
            b.putString("gcm.notification.body", body);
        }
        // The data entry is added only when given, so push(body, null) has no "message" key at
        // all.
        if (dataMessage != null) b.putString("message", dataMessage);
        return new RemoteMessage(b);
    }

    @Test
    public void pushMessageIsShown() {
        // setupService runs the service's onCreate before messages arrive.
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        service.onMessageReceived(push("Motion at the front door", null));
        // The toast is shown through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Motion at the front door", ShadowToast.getTextOfLatestToast());

        // the data entry "message" is what shows when there is one
        service.onMessageReceived(push("Motion", "Front door opened"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Front door opened", ShadowToast.getTextOfLatestToast());

        // a data-only message shows nothing
        ShadowToast.reset();
        service.onMessageReceived(push(null, "Back door opened"));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast was reset just before, so a null here means this message made no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // the notification browser starts at the newest push and steps back with Prev
        int n = NotificationMap.GetNotificationListSize();
        ActivityController<Dialog> browser = Robolectric.buildActivity(Dialog.class).setup();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("(" + n + "/" + n + ") Front door", shadowOf(shown).getTitle().toString());
        assertEquals("Front door opened", shadowOf(shown).getMessage().toString());
        // The positive button steps back one entry, to the earlier "Motion at the front door"
        // push.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("(" + (n - 1) + "/" + n + ") Front door", shadowOf(shown).getTitle().toString());
        assertEquals("Motion at the front door", shadowOf(shown).getMessage().toString());
        // The negative button closes the browser, which finishes its activity.
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.get().isFinishing());
        browser.destroy();
    }

    @Test
    public void gifViewPlaysItsFrames() throws Exception {
        // 4x4, two frames of 100 ms, looping: all red, then blue/red stripes over blue and green rows
        byte[] gif = Base64.getDecoder().decode("R0lGODlhBAAEAIEAAP8AAAAA/wD/AAAAACH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAABAAEAAACDQRBEARBEARBEARBEAUAIfkEAAoAAAAsAAAAAAQABAAAAgZEjKEqLQUAOw==");
        // The stream must be set before StartPlaying; the frame and loop counts are then read from
        // the decoder field.
        GifDecoderView view = new GifDecoderView(app);
        view.SetInputStream(new ByteArrayInputStream(gif));
        view.StartPlaying();
        assertEquals(2, view.decoder.getFrameCount());
        assertEquals(0, view.decoder.getLoopCount());
        // Pixel (0,0) red shows the first frame, and pixel (1,0) blue then shows that the second
        // frame has replaced it.
        await(() -> shownPixel(view, 0, 0) == Color.RED, "the first frame");
        await(() -> shownPixel(view, 1, 0) == Color.BLUE, "the second frame");
        assertEquals(Color.RED, shownPixel(view, 0, 0));
        assertEquals(Color.BLUE, shownPixel(view, 0, 2));
        assertEquals(Color.GREEN, shownPixel(view, 3, 3));
        view.StopPlaying();
        assertFalse(view.IsPlaying());
    }

    private static int shownPixel(GifDecoderView view, int x, int y) {
        // Returns 0 while no bitmap is shown or after it is recycled. 0 matches none of red, blue
        // or green, so await keeps polling instead of failing.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.isRecycled() ? 0 : b.getPixel(x, y);
    }

    /**
     * The Handler's callback adds on the main thread while the test reads, hence a copy-on-write
     * list.
     */
    private final List<Integer> replies = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(m.what));

    private void notifySetting(int mode) throws InterruptedException {
        // Counting first puts this call's reply at index before, whatever earlier calls left in
        // the list.
        int before = replies.size();
        new doUpdateNotificationThread(handler, mode, UserData.get_api_key()).start();
        await(() -> replies.size() > before, "the notification thread's reply");
        assertEquals(doUpdateNotificationThread.CHANGE_NOTIFY_OK, (int) replies.get(before));
    }

    private JsonArray serverTokens() {
        // The token list of the signed-in demo account as the server holds it.
        return standIn.server.state().account("demo@example.com").getAsJsonObject("notification").getAsJsonArray("tokens");
    }

    @Test
    public void aRestartedAppRegistersTheStoredTokenAndARefreshedOneReplacesIt() throws Exception {
        // Firebase issued a token; the app is signed in and starts again later (a new process)
        Robolectric.setupService(FcmMessageService.class).onNewToken("fcm-token-1");
        // Saving, clearing the in-memory token and loading again makes the token come back from
        // storage, as it would in a new process.
        UserData.save_user_data(app);
        UserData.set_current_gcm_token("");
        UserData.load_user_data(app);
        // ENABLE_NOTIFY must send the stored token, so the server's list holds just that one.
        notifySetting(doUpdateNotificationThread.ENABLE_NOTIFY);
        assertEquals("[\"fcm-token-1\"]", serverTokens().toString());

        // a refreshed token: re-enabling signs off the old one and registers the new one
        Robolectric.setupService(FcmMessageService.class).onNewToken("fcm-token-2");
        // After REENABLE_NOTIFY the old token is gone from the server and only the refreshed one
        // is left.
        notifySetting(doUpdateNotificationThread.REENABLE_NOTIFY);
        assertEquals("[\"fcm-token-2\"]", serverTokens().toString());
    }

    /** What the GPS setting does: store it, then have AlarmReceiver bring the service in line. */
    private void gpsSetting(boolean on) {
        UserData.set_use_gps(on);
        UserData.save_user_data(app);
        // An explicit broadcast to AlarmReceiver, run on idle, makes it act on the stored setting.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationServiceNeedsThePermissionKeepsFixesAndStartsOnce() {
        ShadowApplication shadowApp = shadowOf(app);
        // without the location permission the setting keeps the service stopped
        gpsSetting(true);
        // The setting is on, yet nothing started and a stop of LocationService was requested.
        assertNull(shadowApp.getNextStartedService());
        assertEquals(LocationService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsSetting(true);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // the running service keeps each fix and hands it to LocationReceiver
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
        // Provider, accuracy, time and elapsed-realtime are all set, so the platform accepts this
        // as a complete fix for delivery to listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Compared with a tolerance because latitude is a double.
        assertEquals(25.033, LocationService.getCurrentLocation().getLatitude(), 1e-9);
        // The first log line under the LocationReceiver tag must carry the fix's latitude.
        assertTrue(ShadowLog.getLogsForTag("LocationReceiver").get(0).msg.contains("25.033"));

        // while it runs, another alarm starts nothing
        gpsSetting(true);
        // The second alarm comes while the created service is still running, so no further start
        // appears.
        assertNull(shadowApp.getNextStartedService());
        service.destroy();
    }

    private void network(boolean wifi, boolean mobile) {
        // Sets the Wi-Fi and mobile entries, and makes Wi-Fi the active one over mobile, or none
        // when both are down. It then sends the system's connectivity broadcast so receivers
        // react.
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo m = ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
        cm.setActiveNetworkInfo(wifi ? w : mobile ? m : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangeRestartsTheLanCameraSearch() throws Exception {
        String mac = "00:11:22:aa:bb:cc";
        // Resets the static last type, so state left by an earlier test does not hide the first
        // change here.
        ConnectionChangeReceiver.lastConnectionType = -1;
        // a camera on the LAN answers the search with its MAC address
        try (DatagramSocket camera = new DatagramSocket(doLocalCameraExplorerThread.DISCOVERY_PORT)) {
            Thread answering = new Thread(() -> {
                try {
                    while (true) {
                        // Each query is read into a 64-byte buffer, and the answer goes back to
                        // the query's sender address.
                        DatagramPacket query = new DatagramPacket(new byte[64], 64);
                        camera.receive(query);
                        byte[] answer = mac.toUpperCase().getBytes();
                        camera.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    // test over
                }
            });
            // Daemon, so the thread cannot keep the test JVM running.
            answering.setDaemon(true);
            answering.start();

            // Both networks are up, with Wi-Fi active.
            network(true, true);
            await(() -> doLocalCameraExplorerThread.query_ip(mac) != null, "the camera found over Wi-Fi");

            // connection lost: the cameras found are forgotten and no search runs
            network(false, false);
            // The pause gives any search time to answer, so a null lookup afterwards means none
            // ran and the earlier result was dropped.
            Thread.sleep(300);
            assertNull(doLocalCameraExplorerThread.query_ip(mac));

            // mobile data: the search starts again
            network(false, true);
            await(() -> doLocalCameraExplorerThread.query_ip(mac) != null, "the camera found again");
        }
    }
}
