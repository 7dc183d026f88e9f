package tw.com.galmevel.view;

import android.os.Process;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the rule trigger templates (GET triggers) in static fields. Each run fetches the list and
 * the template images not yet in ImageCache (cached under the template's "image" path, the key the
 * rule screens read), then notifies the observers with update(null, null), also when the fetch
 * failed and the old list stays.
 */
public class doUpdateTriggerListThread extends Thread {
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock  = new ReentrantLock();
    public static ReentrantLock dataLock = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    /**
     * run replaces it whole under dataLock; the getters hand out copies.
     */
    public static JSONArray triggers = new JSONArray();
    public static Thread thread = null;

	static public void add_observer(Observer ob, String imgID, String imgType) {
		observersLock.lock();
		if (!observers.contains(ob)) observers.add(ob);
        observersLock.unlock();
	}

	static public boolean isUpdating() {
		boolean isUpdating = false;
		try {
			if(thread!=null)
				isUpdating = thread.isAlive();
		} catch (Exception e) { }
		return isUpdating;
	}

	/**
	 * Walks a copy, so an observer may remove itself while it is notified.
	 */
	static public void notifyObservers() {
		observersLock.lock();
		for(Observer ob: new ArrayList<Observer>(observers)) {
            try {
	            ob.update(null, null);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
		observersLock.unlock();
	}

	/**
	 * While a run is alive nothing new starts; its notification reaches observers added meanwhile.
	 */
	static public void fire_update() {
		fireLock.lock();
		if(!isUpdating()) {
			thread = new doUpdateTriggerListThread();
			thread.start();
		}
		fireLock.unlock();
	}

	/**
	 * Returns a copy of the template with that id, or null when there is none (yet).
	 */
	static public JSONObject get_trigger_data(String id) {
		JSONObject jRecord = null;
		dataLock.lock();
		try {
			for(int i=0; i<triggers.length(); i++) {
				JSONObject jTmp = triggers.getJSONObject(i);
				if(jTmp.getString("id").equalsIgnoreCase(id)) {
					// Copied through its text, so the caller's changes never reach the stored
					// list.
					jRecord = new JSONObject(jTmp.toString());
					break;
				}
			}
		} catch (Exception e) { }
		dataLock.unlock();
		return jRecord;
	}

	static public JSONArray get_trigger_list() {
		JSONArray jList = new JSONArray();
		dataLock.lock();
		try {
			// A full copy with no filter, unlike get_action_list.
			jList = new JSONArray(triggers.toString());
		} catch (Exception e) { }
		dataLock.unlock();
		return jList;
	}

	/**
	 * Groups the templates by "template_name", in the order each name first appears.
	 */
	static public ArrayList<Pair<String, JSONArray>> group_by_template_name(JSONArray list) {
		// Shares the action list's rules, so triggers and actions group and key images the same
		// way.
		return doUpdateActionListThread.group_by_template_name(list);
	}

	/**
	 * The "image" paths of the templates, in order; they are the ImageCache keys.
	 */
	static public ArrayList<String> get_image_uri_from_template_item(JSONArray items) {
		return doUpdateActionListThread.get_image_uri_from_template_item(items);
	}

	static public void remove_observer(Observer o) {
		observersLock.lock();
		observers.remove(o);
		observersLock.unlock();
	}

    @Override
    public void run() {
    	Process.setThreadPriority(10);
    	runLock.lock();
    	String result = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("triggers"), 5000, 15000, new String(""));
    	try {
    		JSONArray jList = new JSONArray(result);
    		dataLock.lock();
    		triggers = jList;
    		dataLock.unlock();
    	} catch (Exception e) {
    		Log.wtf("UpdateTriggerList", "trigger list not updated: " + result);
    	}

    	// Works on a copy taken under dataLock, fetching outside the lock; after a failed fetch
    	// this is the old list.
    	doUpdateActionListThread.fetch_template_images(get_trigger_list());
    	// After the images are cached, so observers find them in ImageCache; also sent when the
    	// fetch failed.
    	notifyObservers();
    	runLock.unlock();
    }
}
