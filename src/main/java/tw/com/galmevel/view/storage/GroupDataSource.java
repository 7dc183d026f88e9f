package tw.com.galmevel.view.storage;

import io.reactivex.Observable;

import org.json.JSONArray;

/**
 * A source of the group list (GET groups); refreshGroupInfo fetches it and the Observable delivers
 * each list fetched.
 */
public interface GroupDataSource {

    Observable<JSONArray> getGroupInfo();

    /**
     * The result arrives through getGroupInfo's Observable, not as a return value.
     */
    void refreshGroupInfo();

    // Drops whatever the source keeps locally.
    void refresh();
}
