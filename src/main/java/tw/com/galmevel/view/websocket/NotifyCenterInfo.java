/*
 * Holds the host lookup reply, which Gson fills from its "host" and "version" keys, and picks the
 * websocket protocol from the version.
 */
package tw.com.galmevel.view.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class NotifyCenterInfo {

    @SerializedName("host")
    public String host;

    @SerializedName("version")
    public String version;

    public String getHost() {
        return host;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Null-safe: a missing version, or anything other than exactly "v2" (such as "V2"), selects
     * the older client.
     */
    public Boolean isWebsocketV2() {
        return (Objects.equals(getVersion(), "v2"));
    }
}
