/*
 * Owns the app's single websocket connection to the notify center and fans its messages out to
 * registered java.util.Observer listeners. connect asks the server over HTTP, on an IO thread, for
 * the notify-center host and protocol version. Then, on the main thread, it replaces any existing
 * client with a V1 or V2 client for that host and connects it. Clients call back into update,
 * which passes each tag and payload to every observer under a read lock, while adding and removing
 * observers take the write lock. A connectivity receiver registered at construction disconnects
 * when the network drops and reconnects when it returns.
 */
package tw.com.galmevel.view.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tw.com.galmevel.view.HttpClient;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;
import tw.com.galmevel.view.object.SimpleObservable;

public class WebsocketMgr implements DataObserver {
    public static final String TAG_RECV_WEBSOCKET = "receive_websocket_data";
    public static final String TAG_CAMERA_STATUS = "update_camera_status_beta";
    public static final String TAG_STATUS_UPDATE = "sensor_status_update";
    public static final String TAG_UPDATE_PASSCODE = "update_passcode";

    public final String logTag = "Websocket";
    public final static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static WebsocketMgr instance = null;
    public ArrayList<Observer> observers = null;
    public WebSocketBase client = null;
    public ConnectivityReceiver receiver = new ConnectivityReceiver();
    /**
     * Key the current client was set up for; connect compares it with UserData to decide whether
     * the host lookup must run again.
     */
    public String apiKey = "";

    public WebsocketMgr() {
        observers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // Android 13 added the export flag for runtime receivers; the flag path is taken only when
        // both the device and the target SDK are at least 13.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                GalmevelApp.getInstance().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.TIRAMISU){
            ContextCompat.registerReceiver(GalmevelApp.getInstance(), receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }else{
            GalmevelApp.getInstance().registerReceiver(receiver, filter);
        }
    }

    /**
     * Lazily creates the singleton on first call, which also registers the connectivity receiver.
     */
    public static WebsocketMgr getInstance() {
        if (instance == null) {
            instance = new WebsocketMgr();
        }

        return instance;
    }

    private String fetchNotifyHost() {
        // Blocking HTTP GET; connect calls it only on the IO scheduler.
        return (String)HttpClient.HTTPGet(GalmevelAPI.get_site_root() + "/api/v2/notify-center/host?api_key=" + apiKey + "&source=android", 5000, 60000, new String(""));
    }

    private void handleNotifyCenterInfo(String res) {
        NotifyCenterInfo notifyCenter = new Gson().fromJson(res, NotifyCenterInfo.class);
        if (notifyCenter == null) {
            Log.e(logTag, "Empty notify host response");
            return;
        }

        // The previous client's socket is closed before the replacement opens its own.
        if (this.client != null) {
            this.client.disconnect();
        }

        // Gson returns null for empty input; that case returns early above.
        if (notifyCenter.isWebsocketV2()) {
            client = new WebsocketV2Client(this);
        } else {
            client = new WebsocketV1Client(this);
        }
        // The host must be set before connect, since both clients read notifyHost when opening
        // their socket.
        client.notifyHost = notifyCenter.getHost();
        client.connect();

    }

    public void add_observer(Observer observer) {
        lock.writeLock().lock();
        try {
            // Duplicates are ignored, so an observer is notified once per message however often it
            // registers.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void connect() {

        // With a client already built for the current key, that client reconnects without a new
        // host lookup; otherwise the new key is recorded first and the lookup runs.
        if (client != null && apiKey == UserData.get_api_key()) {
            client.connect();
            return;
        } else {
            apiKey = UserData.get_api_key();
        }

        // The lookup runs on an IO thread and its result is handled on the main thread, where the
        // client switch happens; failures are only logged, leaving any old client in place.
        Observable.fromCallable(() -> fetchNotifyHost())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        res -> handleNotifyCenterInfo(res),
                        err -> Log.e(logTag, "Failed to fetch notify host", err)
                );
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    public void remove_observer(Observer observer) {
        lock.writeLock().lock();
        try {
            observers.remove(observer);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void update(String tag, String payload) {

        // The read lock lets several deliveries run at once while blocking add_observer and
        // remove_observer during the loop.
        lock.readLock().lock();

        // A new SimpleObservable carrying the payload is built per message, and the tag is passed
        // as the Observer argument.
        SimpleObservable observable = new SimpleObservable();
        observable.setData(payload);

        for(Observer observer: observers) {
            try {
                observer.update(observable, tag);
            } catch (Exception ex) {
                Log.e(logTag, "Failed to update observer", ex);
            }
        }

        lock.readLock().unlock();
    }

    public class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Set when a broadcast finds no network; only then does a later connected broadcast call
         * connect, so a connected broadcast right after registration does nothing.
         */
        public boolean disconnected = false;

        public final boolean isNetworkConnected(Context context) {
            ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // disconnected.
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            return (networkInfo != null && networkInfo.isConnected());
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isNetworkConnected(context)) {
                if (disconnected) {
                    disconnected = false;
                    connect();
                }
            } else {
                disconnected = true;
                disconnect();
            }
        }
    }
}
