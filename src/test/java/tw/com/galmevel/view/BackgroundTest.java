package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.galmevel.view.DataTest.await;

import android.app.Application;
import android.os.Bundle;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.galmevel.view.fcm.FcmMessageService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = ApplicationProvider.getApplicationContext();

    /** A message as Firebase hands it to the service: notification part plus data. */
    private static RemoteMessage push(String body, String dataMessage) {
        Bundle b = new Bundle();
        b.putString("from", "1234567890");
        if (body != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.notification.title", "Galmevel");
            b.putString("gcm.notification.body", body);
        }
        if (dataMessage != null) b.putString("message", dataMessage);
        return new RemoteMessage(b);
    }

    @Test
    public void pushMessageIsShown() {
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        service.onMessageReceived(push("Motion at the front door", null));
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
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private final List<Integer> replies = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(m.what));

    private void notifySetting(int mode) throws InterruptedException {
        int before = replies.size();
        new doUpdateNotificationThread(handler, mode, UserData.get_api_key()).start();
        await(() -> replies.size() > before, "the notification thread's reply");
        assertEquals(doUpdateNotificationThread.CHANGE_NOTIFY_OK, (int) replies.get(before));
    }

    private JsonArray serverTokens() {
        return standIn.server.state().account("demo@example.com").getAsJsonObject("notification").getAsJsonArray("tokens");
    }

    @Test
    public void notificationSwitchRegistersTheFirebaseToken() throws Exception {
        // Firebase issues a token; the app is signed in and starts again later (a new process)
        Robolectric.setupService(FcmMessageService.class).onNewToken("fcm-token-1");
        UserData.save_user_data(app);
        UserData.set_current_gcm_token("");
        UserData.load_user_data(app);

        notifySetting(doUpdateNotificationThread.ENABLE_NOTIFY);
        assertEquals("[\"fcm-token-1\"]", serverTokens().toString());

        notifySetting(doUpdateNotificationThread.DISABLE_NOTIFY);
        assertEquals("[]", serverTokens().toString());

        // a refreshed token replaces the registered one
        notifySetting(doUpdateNotificationThread.ENABLE_NOTIFY);
        Robolectric.setupService(FcmMessageService.class).onNewToken("fcm-token-2");
        notifySetting(doUpdateNotificationThread.REENABLE_NOTIFY);
        assertEquals("[\"fcm-token-2\"]", serverTokens().toString());
    }
}
