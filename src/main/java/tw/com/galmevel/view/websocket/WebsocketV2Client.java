/*
 * Connects to the newer notify-center server with the socket.io Java client, over websocket
 * transport only, through an OkHttp client that carries the shared TLS settings. Connect,
 * disconnect and connect-error events update the status, and incoming messages are routed through
 * onAnyIncoming to parse. After a drop the status reads DISCONNECT while the library keeps
 * retrying, so a later connect call replaces that socket: it removes the old listeners, closes it
 * and builds a fresh one.
 */
package tw.com.galmevel.view.websocket;

import android.util.Log;

import com.amplitude.api.Amplitude;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;

/**
 * Client for the newer Socket.IO server at the notify center the host lookup named; reconnection is
 * left to the library.
 */
public class WebsocketV2Client extends WebSocketBase {
    public final String logTag3 = "WebsocketV2Client";
    public Socket socket;
    public OkHttpClient httpClient = null;

    public WebsocketV2Client(DataObserver observer) {
        super(observer);

        // Needs the TLS context the base constructor fetched; if that lookup failed, sslContext is
        // null and this call throws. Reads time out after one minute.
        httpClient = new OkHttpClient.Builder()
                .hostnameVerifier(SSLContextHolder.getHostnameVerifier())
                .sslSocketFactory(sslContext.getSocketFactory(), SSLContextHolder.getX509TrustManager())
                .readTimeout(1, TimeUnit.MINUTES)
                .build();
    }

    private void onConnected(Object... args) {
        Log.wtf(logTag3, "Connection established");
        setStatus(ConnectStatus.CONNECTED);
    }

    private void onDisconnected(Object... args) {
        Log.wtf(logTag3, "Connection terminated");
        setStatus(ConnectStatus.DISCONNECT);
    }

    private void onConnectError(Object... args) {
        Log.wtf(logTag3, "Connection Error");
        setStatus(ConnectStatus.DISCONNECT);
    }

    private void onAnyIncoming(Object... args) {
        // Reads args[1] only after the length check, inside the try.
        String tag;
        String data;

        // The second argument is cast to JSONObject; any other type fails the cast and the message
        // is dropped.
        if((args.length > 1)) {
            try {
                JSONObject object  = (JSONObject) args[1];
                // org.json returns a string value as it is, so any quotes inside the tag are
                // removed; get throws if tag or data is absent, which drops the message.
                tag = object.get("tag").toString().replace("\"", "");
                data = object.get("data").toString();

                WebsocketV2Client.this.parse(tag, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public Emitter.Listener connectListener = args -> {
        this.onConnected(args);
    };

    public Emitter.Listener disconnectListener = args -> {
        this.onDisconnected(args);
    };

    public Emitter.Listener connectErrorListener = args -> {
        this.onConnectError(args);
    };

    public Emitter.Listener anyIncomingListener = args -> {
        this.onAnyIncoming(args);
    };

    @Override
    public void connect() {
        try {
            // A different user or key closes the current socket first, forcing the rebuild below.
            if (username != UserData.get_username() || session_id != UserData.get_api_key()) {
                disconnect();
            }

            // Runs when no socket exists or the status is DISCONNECT, which includes a socket the
            // library is still retrying after a drop.
            if (socket == null || getStatus() == ConnectStatus.DISCONNECT) {
                username = UserData.get_username();
                session_id = UserData.get_api_key();

                JSONObject usr_info = new JSONObject();
                usr_info.put("username", username);
                usr_info.put("API_KEY",session_id);
                Amplitude.getInstance().logEvent("RECONNECT_WEBSOCKET", usr_info);

                if (!username.isEmpty() && !session_id.isEmpty()) {
                    Log.wtf(logTag3 , "Try to connect websocket for {" + username + "}");
                    // Old listeners are detached before closing, so the old socket's disconnect
                    // event cannot reset the status of the new one.
                    if (socket != null) {
                        socket.off();
                        socket.disconnect();
                    }
                    setStatus(ConnectStatus.CONNECTING);

                    initSocket();

                    // The status moves to CONNECTED only when the connect event fires.
                    socket.connect();
                }
            }
        } catch (Exception ex) {
            setStatus(ConnectStatus.DISCONNECT);
            ex.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        try {
            setStatus(ConnectStatus.DISCONNECT);
            if (socket != null && socket.isActive()) {
                socket.disconnect();
            }
            // Clearing the socket makes the next connect build a new one.
            socket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.wtf(logTag3, "Try to disconnect websocket");
    }

    public final void initSocket () throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.secure = true;
        // Only the websocket transport is used, so HTTP long-polling is never tried first.
        options.transports = new String[]{"websocket"};
        options.query = "username=" + UserData.get_username() + "&session_id=" + UserData.get_api_key() + "&lang=" + UserData.get_language();
        options.reconnection = true;
        options.reconnectionDelay = 1000;
        // Reconnection retries without limit from a base delay of one second; the status stays
        // DISCONNECT until the connect event fires again.
        options.reconnectionAttempts = Integer.MAX_VALUE;

        // Using the same OkHttp client for both factories makes every transport use the hostname
        // verifier and trust settings from the constructor.
        options.callFactory = httpClient;
        options.webSocketFactory = httpClient;

        socket = IO.socket(notifyHost, options);
        socket.on(Socket.EVENT_CONNECT, connectListener);
        socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
        socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
        // Each incoming message, whatever its event name, reaches onAnyIncoming.
        socket.onAnyIncoming(anyIncomingListener);
    }
}
