/*
 * Shared core of both websocket client versions: it holds the connection status, the credentials
 * and host a socket was opened with, the shared TLS context, and the observer that messages go to.
 * Subclasses implement connect and disconnect and feed each incoming message's tag and data into
 * parse, which refreshes device data for known tags and then forwards the message to the observer.
 */
package tw.com.galmevel.view.websocket;

import android.util.Log;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.doUpdateDeviceListThread;
import tw.com.galmevel.view.storage.GroupRepository;

public abstract class WebSocketBase {

    public final String logTag = "WebSocketBase";
    protected ConnectStatus status = ConnectStatus.DISCONNECT;
    protected SSLContext sslContext;
    protected DataObserver dataObserver;
    /**
     * Credentials the current socket was opened with; subclasses compare them with UserData to
     * notice a change of user or key.
     */
    protected String username = "";
    protected String session_id = "";
    /**
     * Address of the notify center as the host lookup names it; WebsocketMgr sets it before
     * connect().
     */
    protected String notifyHost = "";

    public WebSocketBase(DataObserver observer) {
        dataObserver = observer;
        try {
            // If this fails the error is only logged and sslContext stays null.
            sslContext = SSLContextHolder.getSSLContext();
        } catch (Exception ex) {
            Log.wtf(logTag, "Failed to get ssl context: " + ex.getMessage());
        }
    }

    public abstract void connect();
    public abstract void disconnect();

    public ConnectStatus getStatus() {
        return status;
    }

    /**
     * Each call that completes ends by passing the original tag and payload to the observer,
     * including for unknown or ignored tags; an exception while reading a status body propagates
     * to the caller before that.
     */
    public void parse(String tag, String payload) throws JSONException {

        JSONObject payload_json;

        Log.i(logTag,"tag is " + tag);
        Log.i(logTag,"payload: " + payload);
        // The add, delete, share and unshare camera tags all reload groups and then trigger a
        // device list update; tag matching ignores case.
        if (tag.equalsIgnoreCase("add_camera")) {
            GroupRepository.getInstance().refresh();
            doUpdateDeviceListThread.fire_update();
        } else if (tag.equalsIgnoreCase("delete_camera")) {
            //refresh device list
            GroupRepository.getInstance().refresh();
            doUpdateDeviceListThread.fire_update();
        } else if (tag.equalsIgnoreCase("share_camera")) {
            GroupRepository.getInstance().refresh();
            doUpdateDeviceListThread.fire_update();
        } else if (tag.equalsIgnoreCase("delete_sharing")) {
            GroupRepository.getInstance().refresh();
            doUpdateDeviceListThread.fire_update();
        } else if (tag.equalsIgnoreCase("update_camera")) {
        } else if (tag.equalsIgnoreCase(WebsocketMgr.TAG_CAMERA_STATUS)) {
            // Cuts from the first "{" to the last "}" and unescapes, since the data may arrive as
            // a quoted JSON string: "{\"camera_id\":\"7\"}" with its outer quotes becomes
            // {"camera_id":"7"}. A payload with no braces makes substring throw.
            String data = payload.substring(payload.indexOf("{"), payload.lastIndexOf("}") + 1).replace("\\\"","\"").replace("\\\\u","\\u");
            payload_json = new JSONObject(data);

            doUpdateDeviceListThread.update_device_params(payload_json.getString("camera_id"));
        } else if (tag.equalsIgnoreCase(WebsocketMgr.TAG_STATUS_UPDATE)) {
            String data = payload.substring(payload.indexOf("{"), payload.lastIndexOf("}") + 1).replace("\\\"","\"").replace("\\\\u","\\u");
            payload_json = new JSONObject(data);
            String device_id = payload_json.getString("id");
            // Without params only the final forward happens; with them, observers first get an
            // extra TAG_RECV_WEBSOCKET message holding device_id and params.
            if (payload_json.has("params")) {
                JSONObject params = payload_json.getJSONObject("params");
                doUpdateDeviceListThread.update_device_params(device_id, params);

                JSONObject msg = new JSONObject();
                msg.put("device_id", device_id);
                msg.put("params", params);
                dataObserver.update(WebsocketMgr.TAG_RECV_WEBSOCKET, msg.toString());
            }
        } else if (tag.equalsIgnoreCase(WebsocketMgr.TAG_UPDATE_PASSCODE)) {
            // Observers see the passcode tag twice: first with an empty payload, then with the
            // original payload at the end.
            dataObserver.update(WebsocketMgr.TAG_UPDATE_PASSCODE, "");
        } else {
            Log.wtf(logTag,"Ignore unknown tag : " + tag);
        }
        dataObserver.update(tag, payload);
    }

    public void setStatus(ConnectStatus status) {
        this.status = status;
    }

}
