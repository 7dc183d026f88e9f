// A small replacement of the old socket.io 0.9 client (io.socket, the Gson JsonElement variant),
// which is not served: only what websocket/WebsocketV1Client uses.
package io.socket;

import com.google.gson.JsonElement;

/**
 * What SocketIO reports. Calls come on the socket's event thread.
 */
public interface IOCallback {

    void onDisconnect();

    void onConnect();

    /** A "message" whose payload is text. */
    void onMessage(String data, IOAcknowledge ack);

    /** A "message" whose payload is JSON. */
    void onMessage(JsonElement json, IOAcknowledge ack);

    /** Any other event, with its arguments as JSON. */
    void on(String event, IOAcknowledge ack, JsonElement... args);

    void onError(SocketIOException socketIOException);
}
