/*
 * Pages backwards through the "timeline" REST endpoint on one background thread and collects the
 * events for the device chosen in fire_update whose timestamps fall in the last two days and that
 * pass one of the four event tests. All state is static and shared: fire_update starts a run only
 * when no update thread is alive, run fetches pages of 100 and hands each page to
 * addMatchingEvents under dataLock, and getData returns a copy of what has been gathered so far.
 * Observers added with add_observer get update(null, code) with the start, updating and finished
 * codes; abort_update and requestAbort end a run through abortFlag and by aborting the in-flight
 * request.
 */
package tw.com.galmevel.view.thread;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.HttpClient;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.Utility;

public class doGetDeviceEventThread extends Thread {
	
    /**
     * Guarded by observersLock; an observer whose update throws is dropped from this list.
     */
    public static ArrayList<Observer> 	observers = new ArrayList<Observer>();
    public static ReentrantLock 		observersLock = new ReentrantLock();
    /**
     * dataLock guards deviceEvents and the swap of httpClient, updateLock is held for the whole
     * body of run so two runs never overlap, and stateLock guards starting runs and setting
     * abortFlag.
     */
    public static ReentrantLock		dataLock = new ReentrantLock();
    public static ReentrantLock		updateLock = new ReentrantLock();
    public static ReentrantLock		stateLock = new ReentrantLock();
    
    /**
     * Holds the request HTTPGet is running so that abort_update can abort it from another thread.
     */
    public static HttpGet 				currentRequest = null;
    public static int					requestCount = 0;
    public static Thread				updateThread = null;
    public static String 				deviceId = "";
    /**
     * Checked before and after each page in run; run sets it again when it ends, and only
     * fire_update clears it.
     */
    public static boolean 				abortFlag = false;
    /**
     * Sent as the length and offset query parameters; the offset grows by pageLength after each
     * page and goes back to 0 on abort and at the end of a run.
     */
    public static int					pageLength;
    public static int					pageOffset;
    /**
     * Null until the first abort_update(true), which fire_update calls before each run it starts.
     */
    public static ArrayList<JSONObject> deviceEvents;
    public static DefaultHttpClient 	httpClient = null;
    
    // --- constant values ---
    public static final String STATE_LIST_START_UPDATING 	= "EventStartUpdate";
    /**
     * Passed as the control code to every observer's update.
     */
    public static final String STATE_LIST_UPDATING 		= "EventUpdating";
    public static final String STATE_LIST_UPDATED 		= "EventFinishUpdate";
    
    
    // --- constructor ---
    public doGetDeviceEventThread () {
    	// These fields are static, so creating an instance resets the paging of the shared state.
    	pageLength = 100;
    	pageOffset = 0;
    }
    
	// --- general http get function ---
    public static Object HTTPGet(String url, int connectTimeoutMs, int socketTimeoutMs, Object return_type){
        // Builds a fresh client for each call but reuses the global client's cookie store through
        // the context, so the request carries its cookies; returns whatever deal_with_response
        // makes of the body for return_type, or null on any exception.
        Object return_result = null;
        
        currentRequest = new HttpGet(url);
        DefaultHttpClient httpclient = HttpClient.GetNewHttpClient();
        
    	HttpContext httpcontext = new BasicHttpContext();
        // append stored cookies in galmevel api httpclient
        try { httpcontext.setAttribute("http.cookie-store", HttpClient.global_httpclient.getCookieStore()); } catch (Exception e) { }
		
        HttpParams params = new BasicHttpParams();
        // Timeouts are in milliseconds; run passes 5 s to connect and 20 s per socket read.
        HttpConnectionParams.setSoTimeout(params, socketTimeoutMs);
        HttpConnectionParams.setConnectionTimeout(params, connectTimeoutMs);
        httpclient.setParams(params);

       try {
        	HttpClient.SyncGlobalCookies(currentRequest);
            HttpResponse response = httpclient.execute(currentRequest, httpcontext);

            HttpEntity entity = response.getEntity();
            return_result = HttpClient.deal_with_response(entity, return_type);
        } catch (Exception e) {
            e.printStackTrace();
            return_result=null;
        }    
        
        try {
        	// Runs after success and failure alike; an exception here is printed and does not
        	// change the result.
        	currentRequest.abort();
        } catch (Exception e) { e.printStackTrace(); }
        
        return return_result;
    }
    
	/**
	 * request abort
	 */
	public static void requestAbort () {
		// Takes stateLock so it does not race with fire_update; the lock is reentrant, so the call
		// that fire_update makes through abort_update does not block.
		stateLock.lock();
		abortFlag = true;
		pageOffset = 0;
		stateLock.unlock();
	}
	
	/**
	 * abort update
	 * @param abortAlways
	 */
	public static void abort_update (boolean abortAlways) {
		// Aborts the in-flight request, interrupts and forgets the update thread, then sets the
		// abort flag; with abortAlways it also swaps in a new HTTP client and empties the
		// collected events under dataLock, creating the list when it is still null.
		pageOffset = 0;
		abortFlag = true;
		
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
				pageOffset = 0;
			}
			requestAbort();
		
		if(abortAlways == true)
		{
			dataLock.lock();
			
			httpClient = HttpClient.GetNewHttpClient();
			
			if(deviceEvents != null)
				deviceEvents.clear();
			else deviceEvents = new ArrayList<JSONObject>();
		
			dataLock.unlock();
		}
	}
	
	
	/**
	 * add observer
	 * @param observer
	 */
	public static void add_observer (Observer observer, String code, String token) {
		// The code and token arguments are not used; adding an observer that is already present
		// has no effect.
		observersLock.lock();
		
		if(!observers.contains(observer))
			observers.add(observer);
		
		observersLock.unlock();
	}
	
	/**
	 * is push button video
	 * @param event
	 * @return
	 */
	public static boolean isPressVideoEvent (JSONObject event) {
		// Accepts "press" events with a non-empty video and a jump field that is present but
		// empty; a missing jump fails the has check, so {"key":"press","video":"v1"} is rejected.
		if ( event.optString("key").equals("press") &&
			 (event.has("video") == true) && (event.optString("video", "").equals("") == false) &&
			 (event.has("jump") == true) && (event.optString("jump").equals("") == true)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * is camera event
	 * @param event
	 * @return
	 */
	public static boolean isCameraEvent (JSONObject event) {
		// Same jump rule as isPressVideoEvent but for key "camera", with no video requirement.
		if ( event.optString("key").equals("camera") &&
				 (event.has("jump") == true) && (event.optString("jump").equals("") == true)) {
				return true;
			} else {
				return false;
			}
	}
	
	
	/**
	 * is rule video
	 * @param event
	 * @return
	 */
	public static boolean isRuleVideoEvent (JSONObject event) {
		// Same test as isPressVideoEvent but for key "rule".
		if ( event.optString("key").equals("rule") &&
			 (event.has("video") == true) && (event.optString("video", "").equals("") == false) &&
			 (event.has("jump") == true) && (event.optString("jump", "").equals("") == true)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * is update running ?
	 */
	public static boolean isUpdateRunning () {
		
		// False when no thread has been started or abort_update has forgotten it.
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

		// Calls each observer synchronously on the caller's thread while holding observersLock;
		// one observer that throws is removed and the rest still get the code.
		observersLock.lock();
		
		// Iterates over a copy, so removing a throwing observer from the list does not end the loop.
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
	 * fire update
	 */
	public static void fire_update (String did) {
		
		// The offset is reset even when a run is already alive; in that case nothing else happens
		// and the running update keeps its old device.
		stateLock.lock();
		
		pageOffset = 0;
		
		if((isUpdateRunning() == false)) {
			
			// Passing true empties the previous device's events before the new run starts;
			// abortFlag is cleared afterwards so the new run begins with the flag down.
			abort_update(true);
			
			try { updateThread.join(); } catch (Exception e) { }
			
			abortFlag = false;
			
			deviceId = did;
			updateThread = new doGetDeviceEventThread();
			updateThread.start();
		}
		
		stateLock.unlock();
	}
	
	
	/**
	 * add matching events
	 */
	public static void addMatchingEvents (JSONArray events, long startTimestamp, long endTimestamp) {
		
		// Keeps an event only if its device equals deviceId, its timestamp lies between the two
		// bounds inclusive, and it is a pointer rule, camera, rule video or press video event; an
		// element that is not an object, or whose timestamp is missing or not a number, throws and
		// is skipped alone.
		if(events == null)
			return;
			
		dataLock.lock();
		
		for(int i = 0; i < events.length(); i++) {
			
			try {
				
				JSONObject nextEvent = events.getJSONObject(i);
				
				String eventDeviceId = nextEvent.optString("device");
				long eventTimestamp = Long.parseLong(nextEvent.optString("timestamp"));
				
				if(eventDeviceId.equals(deviceId) && (eventTimestamp >= startTimestamp && eventTimestamp <= endTimestamp)) {
					
					if(	(isCRPointerRule(nextEvent) || 
						isCameraEvent(nextEvent) ||
						isRuleVideoEvent(nextEvent) ||
						isPressVideoEvent(nextEvent))
					) {
						deviceEvents.add(nextEvent);
					}
				}
				
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		dataLock.unlock();
	}
	
	
	/**
	 * getData
	 * @return
	 */
	public static ArrayList<JSONObject> getData () {
		
		// Returns a snapshot taken under dataLock, so callers can iterate while run keeps adding.
		ArrayList<JSONObject> nextDataList = new ArrayList<JSONObject>();
		
		dataLock.lock();
		
		nextDataList.addAll(deviceEvents);
		
		dataLock.unlock();
		return nextDataList;
	}
	
	/**
	 * is crpointer rule ?
	 * @param event
	 * @return
	 */
	public static boolean isCRPointerRule (JSONObject event) {
		
		// Matches "rule" or "press" events with a non-empty jump; the video tests require an empty
		// jump, so no event passes both this and one of them.
		if((event.optString("key").equals("rule") || event.optString("key").equals("press")) && event.optString("jump","").equals("") == false) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * remove observer
	 * @param observer
	 */
	public static void remove_observer (Observer observer) {
		// Removing an observer that is not registered has no effect.
		observersLock.lock();

		if(observers.contains(observer))
		{
			observers.remove(observer);
		}
		
		observersLock.unlock();
	}
	
	/**
	 * Holds updateLock for the whole run, notifies the start, then requests pages at offsets 0,
	 * 100, 200 and so on until abortFlag is set, a request fails, a page is empty or not a JSON
	 * array, or the oldest timestamp seen is earlier than the window start; it ends by setting
	 * abortFlag, resetting the offset and notifying the finished code.
	 */
	@Override
	public void run() {
		
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		 
		 updateLock.lock();
		 
		 if(httpClient == null) {
			 httpClient = HttpClient.GetNewHttpClient();
		 }
		 
		 notifyObservers(STATE_LIST_START_UPDATING);
		 
		 // With a current time of 1000000 the window runs from 827200 to 1000000, the same upper
		 // bound later passed to addMatchingEvents.
		 long windowEndTimestamp = Utility.GetCurrentTimestamp() - (60 * 60 * 24 * 2); // 2 days
		 
		try {
			pageLength = 100;
			pageOffset = 0;
			long nextTimestamp = Utility.GetCurrentTimestamp();
			
			// A failed request (null result), an empty page or a reply that is not a JSON array
			// ends the update.
			while(abortFlag == false) {
				
				// Stops once the oldest timestamp of the previous page is earlier than the window
				// start.
				if(nextTimestamp < windowEndTimestamp)
					break;
				
				HashMap<String, String> params = new HashMap<String, String>();	
				params.put("length", ""+doGetDeviceEventThread.pageLength);
				params.put("offset", ""+doGetDeviceEventThread.pageOffset);
				
		        String url = GalmevelAPI.get_restful_api_url("timeline", params);
		    
			    try {
					// 5 s connect and 20 s read timeouts; the result is the body as a String, or
					// null on failure.
					String result = (String) doGetDeviceEventThread.HTTPGet(url, 5 * 1000, 20 * 1000, new String());
					
					if(result == null)
						break;
					
					if(result != null)
					{
						JSONArray events = new JSONArray(result);
						if(events.length() == 0)
							break;
						// The last element gives the oldest timestamp, assuming pages are newest
						// first; an empty array ends the update.
						JSONObject firstEvent = events.getJSONObject(events.length() - 1);
						
						if(firstEvent != null)	
							nextTimestamp = Long.parseLong(firstEvent.optString("timestamp"));
						
						// An abort raised while this page was downloading discards it without
						// adding its events.
						if(abortFlag == true) {
							
							doGetDeviceEventThread.pageOffset = 0;
							break;
						}
						
						// timestamp in the unit of second
						addMatchingEvents(events, windowEndTimestamp, windowEndTimestamp + (60 * 60 * 24 * 2));
						
						// Sent after every page, whether or not it added any events.
						notifyObservers(STATE_LIST_UPDATING);
						
		                doGetDeviceEventThread.pageOffset += doGetDeviceEventThread.pageLength;
					}
				}
				catch (JSONException e) { e.printStackTrace(); break; }
			}	
		}
		catch (Exception e) { e.printStackTrace(); }
		
		// The flag stays set until the next fire_update clears it.
		abortFlag = true;
		
		pageOffset = 0;
		
		notifyObservers(STATE_LIST_UPDATED);
		
		updateLock.unlock();	
	}
}
