/*
 * Connection states a websocket client reports through getStatus and setStatus.
 */
package tw.com.galmevel.view.websocket;

public enum ConnectStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECT
}
