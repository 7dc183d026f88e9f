/*
 * Builds a device's history by calling Utility.get_device_history for one day at a time, from
 * today back over 30 days, on a single background thread, and appending every returned event to a
 * shared list. All state is static: fire_update starts a run only when no update thread is alive
 * and empties the list first, run notifies registered observers with start, updating and finished
 * codes, and getData returns a copy. abort_update and requestAbort stop a run through abortFlag,
 * which run checks before each day.
 */
package tw.com.galmevel.view.thread;

import android.util.Log;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.HttpClient;
import tw.com.galmevel.view.Utility;

public class doUpdateHistoryThread extends Thread {
	
    public static ArrayList<Observer> 	observers = new ArrayList<Observer>();
    public static ReentrantLock 		observersLock = new ReentrantLock();
    public static ReentrantLock		dataLock = new ReentrantLock();
    /**
     * dataLock guards historyData and the swap of httpClient, updateLock is held across run, and
     * stateLock guards starting runs and setting abortFlag.
     */
    public static ReentrantLock		updateLock = new ReentrantLock();
    public static ReentrantLock		stateLock = new ReentrantLock();
    
    public static HttpGet 				currentRequest = null;
    public static int					requestCount = 0;
    public static Thread				updateThread = null;
    public static String 				deviceId = "";
    public static boolean 				abortFlag = false;
    /**
     * Null until fire_update or abort_update(true) assigns a new list.
     */
    public static ArrayList<JSONObject> historyData;
    public static DefaultHttpClient 	httpClient = null;
    
    // --- constant values ---
    public static final String STATE_LIST_START_UPDATE 	= "HistoryStartUpdate";
    public static final String STATE_LIST_UPDATING 		= "HistoryUpdating";
    public static final String STATE_LIST_UPDATED 		= "HistoryFinishUpdate";
    
    // --- options ---
    public final int windowDays = 3;
    
    
    // --- constructor ---
    public doUpdateHistoryThread () { }
    
	/**
	 * request abort
	 */
	public static void requestAbort () {
		
		stateLock.lock();
		abortFlag = true;
		stateLock.unlock();
	}
	
	/**
	 * abort update
	 * @param abortAlways
	 */
	public static void abort_update (boolean abortAlways) {
			
		// Aborts any in-flight request, interrupts and forgets the update thread, then sets
		// abortFlag; with abortAlways it also creates a new HTTP client and a new empty history
		// list under dataLock.
		try {
			
			if(currentRequest != null)
			{
				try { currentRequest.abort(); } catch (Exception e) { }
			}
	        
	        if(updateThread != null)
	        {
	        	updateThread.interrupt();
	        	updateThread = null;
	        }
			}catch(Exception e)
			{
				Log.wtf("UpdateThread", "[" + Thread.currentThread().getId() + "] Thread interrupt exception !");
			}
			requestAbort();
		
		if(abortAlways == true)
		{
			dataLock.lock();
			
			httpClient = HttpClient.GetNewHttpClient();
			historyData = new ArrayList<JSONObject>();
			
			dataLock.unlock();
		}
	}
	
	
	/**
	 * add observer
	 * @param observer
	 */
	public static void add_observer (Observer observer, String code, String token) {
		observersLock.lock();
		
		if(!observers.contains(observer))
			observers.add(observer);
		
		observersLock.unlock();
	}
	
	
	/**
	 * is update running ?
	 */
	public static boolean isUpdateRunning () {
		
		boolean state = false;
		
		try {
			if(updateThread != null)
				state = updateThread.isAlive();
		} catch (Exception e) {}
		
		return state;
	}
	
	
	/**
	 * notify observers
	 * @param controlCode
	 */
	public static void notifyObservers (String controlCode) {

		observersLock.lock();
		
		for (Observer observer : new ArrayList<Observer>(observers)) {
			
			try {
				observer.update(null, controlCode);
			}
			catch (Exception e) {
				observers.remove(observer);
			}
		}
		observersLock.unlock();
	}
	
	/**
	 * add history events
	 */
	public static void addHistoryEvents (JSONArray events) {
		
		// Appends every element in order without filtering; an element that is not an object is
		// skipped with a printed stack trace.
		if(events == null)
			return;
			
		dataLock.lock();
		
		for(int i = 0; i < events.length(); i++) {
			
			try {
				JSONObject nextEvent = events.getJSONObject(i);
				historyData.add(nextEvent);
				
			} catch (JSONException e) { e.printStackTrace(); }
		}
		
		dataLock.unlock();
	}
	
	/**
	 * fire update
	 */
	public static void fire_update (String did) {
		
		stateLock.lock();
	
		if((isUpdateRunning() == false)) {
			
			// Compares by reference, so an equal but different String still counts as a new device
			// and gets a fresh HTTP client; the history itself is emptied below on every update.
			boolean isNewDevice = (deviceId != did);

			
			abortFlag = true;
			
			abort_update(isNewDevice);
			
			try { updateThread.join(); } catch (Exception e) { }
			
			abortFlag = false;
			
			dataLock.lock();
			historyData = new ArrayList<JSONObject>();
			dataLock.unlock();
			
			deviceId = did;
			updateThread = new doUpdateHistoryThread();
			updateThread.start();
		}
		
		stateLock.unlock();
	}


	/**
	 * getData
	 * @return
	 */
	public static ArrayList<JSONObject> getData () {
		
		// Copies under dataLock so callers can iterate while run keeps appending.
		ArrayList<JSONObject> nextDataList = new ArrayList<JSONObject>();
		
		dataLock.lock();

		for(int i = 0; i < historyData.size(); i++)
			nextDataList.add(historyData.get(i));
		
		dataLock.unlock();
		return nextDataList;
	}
	
	
	/**
	 * remove observer
	 * @param observer
	 */
	public static void remove_observer (Observer observer) {
		observersLock.lock();

		if(observers.contains(observer))
		{
			observers.remove(observer);
		}
		
		observersLock.unlock();
	}
	
	@Override
	public void run() {
		
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		 
		 int mv_day = 0;
		 
		 // Held for the whole run so two runs never overlap.
		 updateLock.lock();
		 
		 if(httpClient == null) {
			 httpClient = HttpClient.GetNewHttpClient();
		 }
		 
		 notifyObservers(STATE_LIST_START_UPDATE);
		 
		 while(true) {
			 	
			 // Checked once per day, so an abort takes effect only after the current day's request
			 // returns.
			 if(abortFlag == true)
				 break;
			 
			 // Day n covers today minus n*86400 up to one day later, so day 2 covers today-172800
			 // to today-86400.
			 long targetTimestamp = Utility.GetTimestampToday() - (mv_day * 60 * 60 * 24);
			 
			 // The last argument is true only for mv_day 0, the current day.
			 addHistoryEvents(Utility.get_device_history(deviceId, targetTimestamp, targetTimestamp + (60 * 60 * 24), (mv_day == 0)));
			 
			 // UPDATING goes out on days 0, 3, 6 and so on up to 27, so observers see ten progress
			 // notices in a full run.
			 if((mv_day % windowDays) == 0)
				 notifyObservers(STATE_LIST_UPDATING);
			 
			 mv_day += 1;
			 
			 // Ends after 30 days, 0 to 29, by raising the same flag an abort uses; it stays set
			 // until the next fire_update clears it.
			 if(mv_day == 30)
				 abortFlag = true;
		 }
		 
		notifyObservers(STATE_LIST_UPDATED);
		
		updateLock.unlock();	
	}
}
