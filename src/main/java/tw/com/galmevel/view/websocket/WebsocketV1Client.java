/*
 * Connects to the older notify-center server through a socket.io client that uses the shared TLS
 * context and sends the username, key and language in the query string. Incoming events whose
 * first argument is a JSON object carrying tag and data go to parse. The status field guards every
 * transition: disconnect sets DISCONNECT before closing, so the disconnect callback does not call
 * it again, and connect opens a new socket only when none exists or the status is DISCONNECT.
 */
package tw.com.galmevel.view.websocket;

import android.util.Log;

import com.amplitude.api.Amplitude;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.UserData;

/**
 * Client for the older Socket.IO server at the notify center the host lookup named, with its own
 * retry on error.
 */
public class WebsocketV1Client extends WebSocketBase {

    public final String logTag2 = "WebsocketV1Client";
    public SocketIO socket = null;
    /**
     * Counts consecutive errors up to 5; onConnect resets it, and onError uses it as the delay in
     * seconds.
     */
    public int retryCount = 0;

    public IOCallback callback = new IOCallback() {
        @Override
        public void onMessage(JsonElement json, IOAcknowledge ack) {
            try {
                Log.wtf(logTag2, "Server said: " + json.toString());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String data, IOAcknowledge ack) {
            Log.wtf(logTag2, "Server said: " + data);
        }

        // Closes the current socket unless it is already marked disconnected, so connect's
        // DISCONNECT check lets it open a fresh one.
        private void reconnect() {
            if (getStatus() != ConnectStatus.DISCONNECT) {
                disconnect();
            }
            connect();
        }

        @Override
        public void on(String event, IOAcknowledge ack, JsonElement... args) {

            // Events are dropped while the stored key is empty.
            if (UserData.get_api_key().isEmpty()) {
                return;
            }

            Log.wtf(logTag2, "Server triggered event : " + event);

            String tag;
            String data;

            // Only the first argument is read, and only when it is a JSON object; a missing tag or
            // data key, or a parse failure, is printed and the event dropped.
            if((args.length > 0) && args[0].isJsonObject()) {
                try {
                    JsonObject jsObject = args[0].getAsJsonObject();
                    // Gson's toString quotes string values, so the quotes are stripped from the
                    // tag; data keeps its quoting and escapes, which parse undoes for status
                    // messages.
                    tag = jsObject.get("tag").toString().replace("\"", "");
                    data = jsObject.get("data").toString();

                    WebsocketV1Client.this.parse(tag, data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onConnect () {
            Log.wtf(logTag2, "Connection established");
            setStatus(ConnectStatus.CONNECTED);
            retryCount = 0;
        }

        @Override
        public void onDisconnect() {
            Log.wtf(logTag2, "Connection terminated");
            // A drop from the server marks the client disconnected and clears the socket; no
            // reconnect is started here.
            if (getStatus() != ConnectStatus.DISCONNECT) {
                disconnect();
            }
        }

        @Override
        public void onError(SocketIOException socketIOException) {
            Log.wtf(logTag2, "An error occurred : " + socketIOException.toString());
            // The delay grows 1, 2, 3, 4, 5 seconds and stays at 5 until a connection succeeds.
            if (retryCount < 5) {
                retryCount++;
            }

            try {
                // Sleeps on the thread that delivered the error, then hands the reconnect to the
                // UI thread.
                Thread.sleep(retryCount * 1000);
            } catch (Exception ex) {

            }

            UiThreadUtil.runOnUiThread(()->{
                reconnect();
            });
        }
    };

    public WebsocketV1Client(DataObserver observer) {
        super(observer);
    }

    @Override
    public void connect() {

        try {
            // A change of user or key closes the old socket first, which also sets DISCONNECT so
            // the block below reopens.
            if (username != UserData.get_username() || session_id != UserData.get_api_key()) {
                disconnect();
            }

            if (socket == null || getStatus() == ConnectStatus.DISCONNECT) {
                username = UserData.get_username();
                session_id = UserData.get_api_key();

                JSONObject usr_info = new JSONObject();
                usr_info.put("username", username);
                usr_info.put("API_KEY",session_id);
                // The event is logged on every attempt that gets this far, even when the
                // credentials turn out to be empty.
                Amplitude.getInstance().logEvent("RECONNECT_WEBSOCKET", usr_info);

                // Without both a username and a key, nothing is opened and the status is left as
                // it was.
                if (!username.isEmpty() && !session_id.isEmpty()) {
                    Log.wtf(logTag2 , "Try to connect websocket for {" + username + "}");
                    setStatus(ConnectStatus.CONNECTING);
                    socket = new SocketIO();

                    socket.setDefaultSSLSocketFactory(sslContext);
                    socket.setQueryString("username=" + username + "&session_id=" + session_id + "&lang=" + UserData.get_language());
                    socket.connect(notifyHost, callback);
                }
            }
        } catch (Exception ex) {
            // Any failure leaves the client marked disconnected, so the next connect starts over.
            setStatus(ConnectStatus.DISCONNECT);
            ex.printStackTrace();
        }
    }

    @Override
    public void disconnect() {

        try {
            // Status is set first so the disconnect callback sees DISCONNECT and does not call
            // back into this method.
            setStatus(ConnectStatus.DISCONNECT);
            if (socket != null && socket.isConnected()) {
                socket.disconnect();
            }
            // The socket is dropped even when it was not connected, so the next connect builds a
            // new one.
            socket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.wtf(logTag2, "Try to disconnect websocket");
    }
}
