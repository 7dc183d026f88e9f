/*
 * Fetches a camera's cloud archive list on a background thread, two days per request, and keeps
 * the results in static collections shared by every caller. fire_update starts a new
 * doUpdateCloudListThread, whose run clears the data under dataLock and then queries one window
 * after another. Each reply goes through addRecords, which tags each record with date and
 * datetime, appends it to archiveList and files its id in archiveData through addRecord. Observers
 * hear STATE_LIST_UPDATING after each window and STATE_LIST_UPDATED once at the end. Most readers
 * take dataLock and return copied containers, so UI code does not iterate the live collections.
 */
package tw.com.galmevel.view;

import android.os.Process;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class doUpdateCloudListThread extends Thread {
	public static final String STATE_LIST_UPDATED = "CloudListUpdated";
	public static final String STATE_LIST_UPDATING = "CloudListUpdating";
	public final int limit = 30;	
	/**
	 * Notified in insertion order and guarded by observersLock.
	 */
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock  = new ReentrantLock();;
    /**
     * Guards archiveList, seenIds, archiveData and titles. Each run, and each clean abort,
     * replaces these references with new empty instances.
     */
    public static ReentrantLock dataLock = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    public static JSONArray archiveList = new JSONArray();
    /**
     * Ids already accepted by addRecords, so a record repeated in overlapping replies is filed
     * only once.
     */
    public static Map<String, Boolean> seenIds = new HashMap<String, Boolean>();
    /**
     * Maps a group title to its source. The first source seen for a title is kept.
     */
    public static Map<String, String> fromTitles = new HashMap<String, String>();
    /**
     * The key is the group title, an underscore, then the date, so the TreeMap orders keys by
     * title first and then by date string. Each value lists (id, datetime) pairs, newest first.
     */
    public static Map< String, List<Pair<String, String>> > archiveData = new TreeMap< String, List<Pair<String, String>> >();
    /**
     * Distinct group titles, in the order they were first seen.
     */
    public static List<String> titles = Collections.synchronizedList(new ArrayList<String>());
    public static HttpGet request = null;
    public static int retryCount = 0;
    public static Thread updateThread = null;
    public static String cameraId = "";
    /**
     * Set by fire_update before aborting and by run when the query loop ends. It stays true after
     * a run finishes until the next fire_update clears it.
     */
    public static boolean abortRequested = false;
    public static DefaultHttpClient httpClient = null;
    
	/**
	 * Files one record by group and day. It expects the date and datetime fields that addRecords
	 * adds and takes no lock itself, so callers must hold dataLock. A record missing id, date or
	 * datetime throws inside the try and is dropped silently.
	 */
	public static void addRecord(JSONObject jRecord) {
		String id = "", creation_date = "", creation_datetime = "";
		String from = "", from_title = "";
		try {
			id = jRecord.getString("id");
			creation_date = jRecord.getString("date");
			creation_datetime = jRecord.getString("datetime");
			// Records without a source fall into a "Galmevel" group.
			from	  = jRecord.optString("from", "Galmevel");
			from_title = jRecord.optString("from_title", "Galmevel");
			if(!fromTitles.containsKey(from_title))
				fromTitles.put(from_title, from);			
			if(!titles.contains(from_title))
				titles.add(from_title);
			// Example: from_title "Galmevel" with date D gives the key "Galmevel_D".
			String key = from_title + "_" + creation_date;
			if(archiveData.containsKey(key)) {
				archiveData.get(key).add(new Pair<String, String>(id, creation_datetime));
				// The whole list is re-sorted on each insert, descending by the datetime text, so
				// index 0 is the latest clip as long as that text sorts in time order.
				Collections.sort(archiveData.get(key), new Comparator<Pair<String, String>>() {
				    @Override
				    public int compare(Pair<String, String> p1, Pair<String, String> p2) {
				        return p2.second.compareTo(p1.second);
				    }
				});			
			} else {
				List<Pair<String, String>> lst = new ArrayList<Pair<String, String>>();
				lst.add(new Pair<String, String>(id, creation_datetime));
				archiveData.put(key, lst);
			}
		} catch (Exception e) { }				
	}
	
	/**
	 * Stops any running fetch: it aborts the pending HTTP request, interrupts the thread and drops
	 * the thread reference so isUpdating reports false. With clean it also installs a fresh HTTP
	 * client and empty collections under dataLock. fromTitles is kept.
	 */
	public static void abort_update(boolean clean) {
		try {
			if(request!=null) {
				try {
					request.abort();
				} catch (Exception e) { }
			}
			if(updateThread!=null) {
				updateThread.interrupt();
				updateThread = null;
			}
		} catch (Exception e) {
			Log.wtf("UpdateCloudList", "[" + Thread.currentThread().getId() + "] Thread interrupt exception !");
		}
		if(clean) {
	    	dataLock.lock();
	    	httpClient = HttpClient.GetNewHttpClient();			
			archiveList = new JSONArray();
			seenIds = new HashMap<String, Boolean>();
			archiveData = new TreeMap< String, List<Pair<String, String>> >();
			titles = Collections.synchronizedList(new ArrayList<String>());
			dataLock.unlock();			
		}
	}
	
	static public void add_observer(Observer ob, String imgID, String imgType) {
		observersLock.lock();
        observers.add(ob);
        observersLock.unlock();		
	}
	
	static public boolean isUpdating() {
		boolean isUpdating = false;
		try {
			if(updateThread!=null)
				isUpdating = updateThread.isAlive();		
		} catch (Exception e) { }
		return isUpdating;
	}
	
	static public void notifyObservers(String tag) {
		observersLock.lock();
		for(Observer ob: observers){
            try {
	            ob.update(null, tag);
            } catch (Exception e) {
                    e.printStackTrace();
            }
		}
		observersLock.unlock();
	}
	
	/**
	 * Called from run once per reply window. dataLock is held across the whole batch, so readers
	 * that take the lock never see half a window.
	 */
	public static void addRecords(JSONArray jRecords) {		
		if(jRecords==null)
			return;		
		dataLock.lock();
		for(int i=0; i<jRecords.length(); i++) {
			try {
				JSONObject jRecord = jRecords.getJSONObject(i);
				String rtype = jRecord.getString("type");
				String id = jRecord.getString("id");
				// Entries of other types and ids already seen are skipped. The id is marked seen
				// before the timestamp is parsed, so a record with a bad timestamp is dropped for
				// the rest of the run.
				if(!rtype.equalsIgnoreCase("record") || seenIds.containsKey(id))
					continue;
				seenIds.put(id, true);
				long timestamp = Long.parseLong(jRecord.getString("timestamp"));
				String creation_datetime = Utility.timestamp_to_str(timestamp);		
				// The date is the text before the first space of the formatted datetime. Both
				// values are written back into the caller's JSON object.
				String creation_date     = creation_datetime.split(" ")[0];
				jRecord.put("date", creation_date);
				jRecord.put("datetime", creation_datetime);
				addRecord(jRecord);				
				archiveList.put(jRecord);				
			} catch (Exception ee) { }
		}
		Log.wtf("UpdateCloudList", "list size: " + archiveList.length());
		dataLock.unlock();
	}
	
	/**
	 * Starts a fetch for camID only when no run is alive; a call made while a run is in progress
	 * does nothing. clean is true unless camID is the same String object as cameraId, and a clean
	 * abort empties the collections before the new thread starts.
	 */
	static public void fire_update(String camID) {
		fireLock.lock();
		if(!isUpdating()) {
			boolean clean = (cameraId!=camID) ? true : false;
			abortRequested = true;
			abort_update(clean);
			try {
				updateThread.join();
			} catch (Exception e) { }
			abortRequested = false;
			cameraId = camID;
			updateThread = new doUpdateCloudListThread();
			updateThread.start();
		}
		fireLock.unlock();
	}

	/**
	 * Returns a new TreeMap holding new lists, so callers may iterate or change them while
	 * fetching goes on. The Pair objects themselves are shared.
	 */
	static public TreeMap<String, List<Pair<String, String>>> get_archive_data() {
		TreeMap<String, List<Pair<String, String>>> cloneData = null;		
		dataLock.lock();
		cloneData = new TreeMap<String, List<Pair<String, String>>>();
		for(Map.Entry<String, List<Pair<String, String>>> entry : archiveData.entrySet())
			cloneData.put(entry.getKey(), new ArrayList<Pair<String, String>>(entry.getValue()));
		dataLock.unlock();
		return cloneData;
	}
	
	/**
	 * Copies the array under dataLock. The record objects inside are the same instances as in
	 * archiveList.
	 */
	static public JSONArray get_archive_data_arr() {
		dataLock.lock();
		JSONArray jList = new JSONArray();
		try {
			for(int i=0; i<archiveList.length(); i++)
				jList.put(archiveList.get(i));
		} catch (JSONException e) { 
			e.printStackTrace();			
		}
		dataLock.unlock();
		return jList;
	}
	
	/**
	 * Returns "" for an unknown group title, and reads without dataLock.
	 */
	static public String get_from(String group_name) {
		String from = "";
		if(fromTitles.containsKey(group_name))
			from = fromTitles.get(group_name);
		return from;
	}
	
	/**
	 * Does a linear, case-insensitive search by id. It returns a separate copy parsed from the
	 * record's text, or null if no record matches.
	 */
	static public JSONObject query_archive_info(String id) {
		JSONObject archive_info = null;
		dataLock.lock();		
		for(int i=0; i<archiveList.length(); i++) {
			try {
				JSONObject jRecord = archiveList.getJSONObject(i);
				String rid = jRecord.getString("id");
				if(rid.equalsIgnoreCase(id)) {
					archive_info = new JSONObject(jRecord.toString());
					break;
				}	
			} catch (Exception e) { }
		}
		dataLock.unlock();
		return archive_info;
	}

	/**
	 * Removes the first pair whose id matches, ignoring case, from archiveData only. archiveList
	 * and seenIds keep the record, so query_archive_info still finds it, and an emptied day stays
	 * as a key with an empty list.
	 */
	static public void remove_archive(String id) {
		dataLock.lock();
		Iterator iter = archiveData.keySet().iterator();
		while(iter.hasNext()) {
			String from_date = (String) iter.next();
			List<Pair<String, String>> data = doUpdateCloudListThread.archiveData.get(from_date);
			int pos     = -1;
			for(int i=0; i<data.size(); i++){
				if(data.get(i).first.equalsIgnoreCase(id)) {
					pos = i;
					break;
				}
			}
			if(pos!=-1) {
				data.remove(pos);
				break;
			}
		}
		dataLock.unlock();
	}	
	
	static public void remove_observer(Observer o) {
		observersLock.lock();
		observers.remove(o);
		observersLock.unlock();
	}
	
    @Override
    public void run() {
    	// Priority 10 is Android's background thread priority.
    	Process.setThreadPriority(10);
    	// runLock keeps two runs from overlapping, for example when a new thread starts while an
    	// interrupted one is still finishing.
    	runLock.lock();    	    
        if(httpClient==null) {
        	httpClient = HttpClient.GetNewHttpClient();
        }
        // Each run starts from empty data, so archive data holds only this run's replies.
        dataLock.lock();
    	archiveList	= new JSONArray();
        seenIds = new HashMap<String, Boolean>();
        archiveData = new TreeMap< String, List<Pair<String, String>> >();
        titles = Collections.synchronizedList(new ArrayList<String>());
        dataLock.unlock();

       // query two days per request, going back from today
       int i = 0;
       // The loop ends on an abort request, a null result, or through the i>30 check: with i
       // starting at 0 and stepping by 2, the windows begin 0, 2, ..., 30 days back, 16 requests
       // in all.
       while(!abortRequested) {
	        // For step i, the window starts i days before today and ends two days later. i=0
	        // covers today to today+2d, and i=2 covers today-2d to today.
	        long startTime = Utility.GetTimestampToday() - 86400*i;
	        long endTime   = startTime + 86400*2;
	        // isToday is set for windows starting no more than three days back. i=0 and i=2 pass;
	        // i=4 starts four days back and fails.
	        boolean isToday= startTime >= (Utility.GetTimestampToday() - 86400*3) ? true : false;
	       	JSONObject jQueryResult = Utility.get_camera_archive(cameraId, "CloudArchives", startTime, endTime, isToday);
	       	// A failed query ends the whole run, not just this window.
	       	if(jQueryResult==null) {
	       		abortRequested = true;
	       		break;
	       	}
	        try {
	        	JSONArray jRecords = jQueryResult.getJSONArray("archives");
	        	addRecords(jRecords);
	        	notifyObservers(STATE_LIST_UPDATING);
	        } catch (JSONException e1) { 
	        	e1.printStackTrace();
	        }
	        i += 2;
	        if(i>30) {
	       		abortRequested = true;
	        	break;
	        } 
       }
       
        notifyObservers(STATE_LIST_UPDATED);
        runLock.unlock();
    }
}
