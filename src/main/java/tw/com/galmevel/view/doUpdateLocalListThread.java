/*
 * Fetches a device's local archive list by polling one REST request over and over on a background
 * thread, and keeps the results in static collections shared by every caller. fire_update starts a
 * new doUpdateLocalListThread. Each reply in its run loop can tell it to stop or to clear the
 * data, and the reply's archives go through addRecords and addRecord into archiveList and the
 * per-day archiveData map. Observers hear progress every third reply and a final update when the
 * loop ends. Readers take dataLock and return copied containers.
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
import org.json.JSONObject;

public class doUpdateLocalListThread extends Thread {
	public final int limit = 3;
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock  = new ReentrantLock();;
    public static ReentrantLock dataLock = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    public static JSONArray archiveList = new JSONArray();
    public static Map<String, Boolean> seenIds = new HashMap<String, Boolean>();
    /**
     * The key is the day string, ordered by the TreeMap. Each value lists (id, datetime) pairs,
     * newest first.
     */
    public static Map< String, List<Pair<String, String>> > archiveData = new TreeMap< String, List<Pair<String, String>> >();
    /**
     * Static, so abort_update on another thread can abort the request that run is blocked on.
     */
    public static HttpGet request = null;
    public static int retryCount = 0;
    public static Thread updateThread = null;
    public static String deviceId = "";
    public static boolean abortRequested = false;
    public static DefaultHttpClient httpClient = null;
    
	/**
	 * Files one record under its date only. Callers must hold dataLock. A record missing id, date
	 * or datetime is dropped silently.
	 */
	public static void addRecord(JSONObject jRecord) {
		String id = "", creation_date = "", creation_datetime = "";
		try {
			id = jRecord.getString("id");
			creation_date = jRecord.getString("date");
			creation_datetime = jRecord.getString("datetime");
			if(archiveData.containsKey(creation_date)) {				
				archiveData.get(creation_date).add(new Pair<String, String>(id, creation_datetime));
				// The whole list is re-sorted on each insert, descending by datetime text.
				Collections.sort(archiveData.get(creation_date), new Comparator<Pair<String, String>>() {
				    @Override
				    public int compare(Pair<String, String> p1, Pair<String, String> p2) {
				        return p2.second.compareTo(p1.second);
				    }
				});			
			} else {
				List<Pair<String, String>> lst = new ArrayList<Pair<String, String>>();
				lst.add(new Pair<String, String>(id, creation_datetime));
				archiveData.put(creation_date, lst);
			}
		} catch (Exception e) { }				
	}
	
	/**
	 * Aborts the pending request, then interrupts and forgets the thread. With clean it also
	 * replaces the HTTP client and empties the data under dataLock.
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
			Log.wtf("UpdateLocalList", "[" + Thread.currentThread().getId() + "] Thread interrupt exception !");
		}
		if(clean) {
	    	dataLock.lock();
	    	httpClient = HttpClient.GetNewHttpClient();			
			archiveList = new JSONArray();
			seenIds = new HashMap<String, Boolean>();
			archiveData = new TreeMap< String, List<Pair<String, String>> >();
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

	/**
	 * An observer whose update throws is removed through the iterator, so the loop goes on.
	 */
	static public void notifyObservers(String tag) {
		observersLock.lock();
		Iterator<Observer> it = observers.iterator();
		while(it.hasNext()) {
			Observer ob = it.next();
            try {
	            ob.update(null, tag);
            } catch (Exception e) {
            	it.remove();
            }
		}
		observersLock.unlock();
	}
	
	public static void addRecords(JSONArray jRecords) {		
		if(jRecords==null)
			return;		
		// dataLock is held across the batch. seenIds persists between polls, so a record returned
		// again by a later reply is skipped.
		dataLock.lock();
		for(int i=0; i<jRecords.length(); i++) {
			try {
				JSONObject jRecord = jRecords.getJSONObject(i);
				String rtype = jRecord.getString("type");
				String id = jRecord.getString("id");
				if(!rtype.equalsIgnoreCase("record") || seenIds.containsKey(id))
					continue;
				// The id is marked seen before the timestamp is parsed, so a bad timestamp drops
				// that id until the data is cleared.
				seenIds.put(id, true);
				long timestamp = Long.parseLong(jRecord.getString("timestamp"));
				String creation_datetime = Utility.timestamp_to_str(timestamp);		
				String creation_date     = creation_datetime.split(" ")[0];
				jRecord.put("date", creation_date);
				jRecord.put("datetime", creation_datetime);
				addRecord(jRecord);				
				archiveList.put(jRecord);				
			} catch (Exception ee) { }
		}
		Log.wtf("UpdateLocalList", "list size: " + archiveList.length());
		dataLock.unlock();
	}
	
	/**
	 * Starts a new poll only when none is alive. clean is true unless devID is the same String
	 * object as deviceId.
	 */
	static public void fire_update(String devID) {
		fireLock.lock();
		if(!isUpdating()) {
			boolean clean = (deviceId!=devID) ? true : false;
			abortRequested = true;
			abort_update(clean);
			try {
				updateThread.join();
			} catch (Exception e) { }
			abortRequested = false;
			deviceId = devID;
			updateThread = new doUpdateLocalListThread();
			updateThread.start();
		}
		fireLock.unlock();
	}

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
	 * Does a case-insensitive search by id and returns a copy parsed from the record's text, or
	 * null if nothing matches.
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
	 * Removes the first matching pair from archiveData only. archiveList and seenIds still hold
	 * the record.
	 */
	static public void remove_archive(String id) {
		dataLock.lock();
		Iterator iter = archiveData.keySet().iterator();
		while(iter.hasNext()) {
			String from_date = (String) iter.next();
			List<Pair<String, String>> data = doUpdateLocalListThread.archiveData.get(from_date);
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
    	Process.setThreadPriority(10);
    	runLock.lock();    	    
         if(httpClient==null) {
         	httpClient = HttpClient.GetNewHttpClient();
         }
    	
        // The same request object is reused for every poll of this run.
        String    restful_api_url = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/archives");
		request					  = new HttpGet(restful_api_url + "&scope=LocalArchives");
    
    	JSONObject jQueryResult = null;
    	int count = 0;
    	while(!abortRequested) {   		
	        try {
	        	// On failure jQueryResult becomes null. Unless an abort was requested, the
	        	// getString call below then throws and the loop ends through its catch.
	        	String result = HttpClient.HTTPGetWithHttpClient(httpClient, request, 5000, 500000);
	        	jQueryResult = new JSONObject(result);
	        } catch (Exception e) {	
	        	jQueryResult = null;
	        	if(abortRequested)
	        		break;
	        }
	       	
	        JSONArray jRecords;
	        try {
		       	// Each reply must carry both stop and clean_archive. A missing key, a non-JSON
		       	// reply or a missing archives array is logged and ends the loop. When stop is
		       	// true, that reply's archives are not added.
		       	if(jQueryResult.getString("stop").equalsIgnoreCase("true")) {
		       		break;		       		
		        }
		       	// clean_archive empties all collections, so the following addRecords starts over
		       	// and ids seen before are accepted again.
		       	if(jQueryResult.getString("clean_archive").equalsIgnoreCase("true")) {
		    		dataLock.lock();
			       	archiveList 	= new JSONArray();
		    		seenIds 		= new HashMap<String, Boolean>();
		    		archiveData 	= new TreeMap< String, List<Pair<String, String>> >();
		    		dataLock.unlock();
		       	}
		       	jRecords = jQueryResult.getJSONArray("archives");
	        } catch (Exception e) {
				Log.wtf("UpdateLocalList", "json decode exception");
	        	break;
	        }
        	addRecords(jRecords);        		        	
 	        // count starts at 0, so observers hear after replies 1, 4, 7 and so on.
 	        if(count%3==0)	        	
 	        	notifyObservers("LocalListUpdating");
	        count++;
	    }
	    // Sent once whenever the loop ends, whatever the reason.
	    notifyObservers("LocalListUpdated");
        runLock.unlock();
    }
}
