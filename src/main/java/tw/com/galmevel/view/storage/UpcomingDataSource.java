package tw.com.galmevel.view.storage;

import io.reactivex.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A source of upcoming events (GET upcoming): a page after an event uid, or the events of a time
 * window (epoch seconds).
 */
public interface UpcomingDataSource {

    /**
     * The paging key here is an event uid, not an offset as in the timeline.
     */
    Observable<JSONArray> getDataByLength(long last_uid, boolean starred);

    Observable<JSONObject> getUpcomingInfoByTime(long s_time, long e_time);
}
