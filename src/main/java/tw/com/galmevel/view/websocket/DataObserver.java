/*
 * Callback through which parse hands each message's tag and payload text onward.
 */
package tw.com.galmevel.view.websocket;

public interface DataObserver {

    public void update(String tag, String payload);

}
