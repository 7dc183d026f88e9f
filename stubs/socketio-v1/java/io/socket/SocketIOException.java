// A small replacement of the old socket.io 0.9 client (io.socket, the Gson JsonElement variant),
// which is not served: only what websocket/WebsocketV1Client uses.
package io.socket;

/**
 * Passed to IOCallback.onError when the connection cannot be made or fails.
 */
public class SocketIOException extends Exception {

    public SocketIOException(String message) {
        super(message);
    }

    public SocketIOException(String message, Exception cause) {
        super(message, cause);
    }
}
