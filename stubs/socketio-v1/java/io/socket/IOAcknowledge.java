// A small replacement of the old socket.io 0.9 client (io.socket, the Gson JsonElement variant),
// which is not served: only what websocket/WebsocketV1Client uses. The callbacks get null for it.
package io.socket;

/**
 * The acknowledgement handed to IOCallback with a message or event. WebsocketV1Client never
 * acknowledges, so nothing is declared here.
 */
public interface IOAcknowledge {
}
