package tw.com.galmevel.view;

import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the rule action templates (GET actions) in static fields. Each run fetches the list and
 * the template images not yet in ImageCache (cached under the template's "image" path, the key the
 * rule screens read), then notifies the observers with update(null, null), also when the fetch
 * failed and the old list stays.
 */
public class doUpdateActionListThread extends Thread {
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock  = new ReentrantLock();
    public static ReentrantLock dataLock = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    /**
     * run replaces it whole under dataLock; the getters hand out copies, so callers' edits never
     * reach it.
     */
    public static JSONArray actions = new JSONArray();
    /**
     * Action ids get_action_list keeps (a trigger's available_action_list); empty keeps all.
     */
    public static JSONArray filterList = new JSONArray();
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
			thread = new doUpdateActionListThread();
			thread.start();
		}
		fireLock.unlock();
	}

	/**
	 * Returns a copy of the template with that id, or null when there is none (yet).
	 */
	static public JSONObject get_action_data(String id) {
		JSONObject jRecord = null;
		dataLock.lock();
		try {
			for(int i=0; i<actions.length(); i++) {
				JSONObject jTmp = actions.getJSONObject(i);
				// Ids match ignoring case.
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

	/**
	 * The templates whose id is in the filter list, or all of them when it is empty.
	 */
	static public JSONArray get_action_list() {
		JSONArray jList = new JSONArray();
		dataLock.lock();
		try {
			for(int i=0; i<actions.length(); i++) {
				JSONObject jTmp = actions.getJSONObject(i);
				// Empty filter keeps all; otherwise an entry stays when any filter id equals its
				// id ignoring case. Example: filter ["a1"] keeps "A1", drops "b2".
				boolean keep = filterList.length() == 0;
				for(int f=0; f<filterList.length() && !keep; f++)
					keep = filterList.optString(f).equalsIgnoreCase(jTmp.optString("id"));
				if(keep)
					jList.put(new JSONObject(jTmp.toString()));
			}
		} catch (Exception e) { }
		dataLock.unlock();
		return jList;
	}

	static public void setup_filter_list(JSONArray list) {
		dataLock.lock();
		// Keeps the caller's array itself, so later changes to it change what get_action_list
		// keeps.
		filterList = list;
		dataLock.unlock();
	}

	/**
	 * Groups the templates by "template_name", in the order each name first appears.
	 */
	static public ArrayList<Pair<String, JSONArray>> group_by_template_name(JSONArray list) {
		ArrayList<Pair<String, JSONArray>> groups = new ArrayList<Pair<String, JSONArray>>();
		for(int i=0; i<list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			if(item==null)
				continue;
			// Items without a name group under "". Example: names A, B, A give [(A, [1st, 3rd]),
			// (B, [2nd])].
			String name = item.optString("template_name", "");
			JSONArray group = null;
			for(Pair<String, JSONArray> p: groups) {
				if(p.first.equals(name)) {
					group = p.second;
					break;
				}
			}
			if(group==null) {
				group = new JSONArray();
				groups.add(new Pair<String, JSONArray>(name, group));
			}
			// The item itself goes in, not a copy.
			group.put(item);
		}
		return groups;
	}

	/**
	 * The "image" paths of the templates, in order; they are the ImageCache keys.
	 */
	static public ArrayList<String> get_image_uri_from_template_item(JSONArray items) {
		ArrayList<String> uris = new ArrayList<String>();
		for(int i=0; i<items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if(item!=null && item.optString("image", "").length() > 0)
				uris.add(item.optString("image"));
		}
		return uris;
	}

	/**
	 * Fetches the template images not yet in ImageCache, once each, under their "image" path.
	 */
	static void fetch_template_images(JSONArray jList) {
		for(int i=0; i<jList.length(); i++) {
			String image = jList.optJSONObject(i) == null ? "" : jList.optJSONObject(i).optString("image", "");
			// Skips entries without an image and images already cached, so each path is fetched
			// once.
			if(image.length() == 0 || ImageCache.getImage(image) != null)
				continue;
			// Example: "/i/a.png" gives root + "/i/a.png?api_key=<key>"; "/i/a.png?v=2" gives
			// "...&api_key=<key>".
			String imageUrl = GalmevelAPI.get_site_root() + image + (image.contains("?") ? "&" : "?") + "api_key=" + UserData.get_api_key();
			Bitmap bm = (Bitmap) HttpClient.HTTPGet(imageUrl, 5000, 15000, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
			// Keyed by the path, not the full URL, so the key does not depend on the api key.
			ImageCache.putImage(image, bm);
		}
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
    	String result = (String) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("actions"), 5000, 15000, new String(""));
    	try {
    		JSONArray jList = new JSONArray(result);
    		dataLock.lock();
    		actions = jList;
    		dataLock.unlock();
    	} catch (Exception e) {
    		// The old list stays; images and notification below still run for it.
    		Log.wtf("UpdateActionList", "action list not updated: " + result);
    	}

    	dataLock.lock();
    	// Reads the reference under the lock, then fetches images outside it so readers are not
    	// held up by the network.
    	JSONArray jList = actions;
    	dataLock.unlock();
    	fetch_template_images(jList);
    	// After the images are cached, so observers find them in ImageCache.
    	notifyObservers();
    	runLock.unlock();
    }
}
