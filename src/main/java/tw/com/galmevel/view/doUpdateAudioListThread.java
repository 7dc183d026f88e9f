package tw.com.galmevel.view;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the audio clips a camera can play (GET audios: [{id, name, duration}], duration in
 * seconds) in static fields; each run fetches the list again. A failed fetch keeps the old list.
 */
public class doUpdateAudioListThread extends Thread {
    public static ReentrantLock dataLock = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    /**
     * run replaces it whole under dataLock; there are no observers, readers see the new list on
     * their next call.
     */
    public static JSONArray audios = new JSONArray();
    public static Thread thread = null;

	static public boolean isUpdating() {
		boolean isUpdating = false;
		try {
			if(thread!=null)
				isUpdating = thread.isAlive();
		} catch (Exception e) { }
		return isUpdating;
	}

	static public void fire_update() {
		fireLock.lock();
		if(!isUpdating()) {
			thread = new doUpdateAudioListThread();
			thread.start();
		}
		fireLock.unlock();
	}

	/**
	 * The clip with that id, or null.
	 */
	static private JSONObject get_audio_data(String id) {
		JSONObject jRecord = null;
		dataLock.lock();
		try {
			for(int i=0; i<audios.length(); i++) {
				JSONObject jTmp = audios.getJSONObject(i);
				// Ids match ignoring case.
				if(jTmp.getString("id").equalsIgnoreCase(id)) {
					// The stored object, not a copy; only the name and duration getters below read
					// it.
					jRecord = jTmp;
					break;
				}
			}
		} catch (Exception e) { }
		dataLock.unlock();
		return jRecord;
	}

	/**
	 * "" for an unknown clip.
	 */
	static public String get_audio_name(String id) {
		JSONObject jRecord = get_audio_data(id);
		return (jRecord == null) ? "" : jRecord.optString("name", "");
	}

	/**
	 * Seconds; 0 for an unknown clip.
	 */
	static public int get_audio_duration(String id) {
		JSONObject jRecord = get_audio_data(id);
		// A clip without a duration also gives 0.
		return (jRecord == null) ? 0 : jRecord.optInt("duration", 0);
	}

    @Override
    public void run() {
    	Process.setThreadPriority(10);
    	runLock.lock();
    	String result = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("audios"), 5000, 15000, new String(""));
    	try {
    		JSONArray jList = new JSONArray(result);
    		dataLock.lock();
    		audios = jList;
    		dataLock.unlock();
    	} catch (Exception e) {
    		Log.wtf("UpdateAudioList", "audio list not updated: " + result);
    	}
    	runLock.unlock();
    }
}
