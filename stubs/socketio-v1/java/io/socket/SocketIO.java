// A small replacement of the old socket.io 0.9 client (io.socket, the Gson JsonElement variant),
// which is not served: only what websocket/WebsocketV1Client uses. It hands the real work on to
// the served socket.io-client 2.1.0 (io.socket.client), so it talks to current socket.io servers
// such as the stand-in's notify center, not to 0.9 servers.
package io.socket;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One connection. As with the 0.9 client it does not reconnect by itself: a failed or lost
 * connection is reported through onError / onDisconnect and the caller connects again.
 */
public class SocketIO {

    private static SSLContext sslContext = null;

    private String queryString = null;
    private Socket socket = null;

    public SocketIO() {
    }

    /** The TLS context used for https addresses by connections made afterwards. */
    public static void setDefaultSSLSocketFactory(SSLContext context) {
        sslContext = context;
    }

    /** The query sent with the handshake, e.g. "username=..&session_id=..". */
    public void setQueryString(String query) {
        queryString = query;
    }

    public void connect(String url, IOCallback callback) throws MalformedURLException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        // like the 0.9 client, websocket first
        options.transports = new String[]{"websocket", "polling"};
        options.query = queryString;
        if (sslContext != null && url.startsWith("https")) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), defaultTrustManager())
                    .build();
            options.callFactory = client;
            options.webSocketFactory = client;
        }
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException | RuntimeException e) {
            throw new MalformedURLException(url + ": " + e.getMessage());
        }

        socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect());
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onError(
                new SocketIOException("connect error: " + (args.length > 0 ? args[0] : ""),
                        args.length > 0 && args[0] instanceof Exception ? (Exception) args[0] : null)));
        // args[0] is the event name, the rest its arguments
        socket.onAnyIncoming(args -> {
            String event = String.valueOf(args[0]);
            Object[] rest = Arrays.copyOfRange(args, 1, args.length);
            // The 0.9 client called onMessage for its own message packets. Here only a "message"
            // event with exactly one argument does, a string going to the text form and anything
            // else to the JSON form. A "message" with other counts goes to on().
            if (event.equals("message") && rest.length == 1 && rest[0] instanceof String) {
                callback.onMessage((String) rest[0], null);
            } else if (event.equals("message") && rest.length == 1) {
                callback.onMessage(toJson(rest[0]), null);
            } else {
                JsonElement[] json = new JsonElement[rest.length];
                for (int i = 0; i < rest.length; i++) json[i] = toJson(rest[i]);
                callback.on(event, null, json);
            }
        });
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    private static JsonElement toJson(Object value) {
        if (value == null || value == JSONObject.NULL) return JsonNull.INSTANCE;
        if (value instanceof JSONObject || value instanceof JSONArray) return JsonParser.parseString(value.toString());
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        } catch (Exception e) {
            throw new IllegalStateException("No default trust manager", e);
        }
        throw new IllegalStateException("No default trust manager");
    }
}
